package com.qualaro.integrations.agora.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import core.app.model.BlockedUser;

import java.util.ArrayList;
import java.util.List;

import store.brandsonsale.R;

/**
 * Lists the users blocked from a live video's chat (name and email), or says there are none. The
 * caller hands over the list it keeps for the live video of the given ids.
 */
public class LiveVideoBlockUserFragment extends DialogFragment {
    private final List<BlockedUser> blockedUsers;

    public LiveVideoBlockUserFragment(String liveVideoId, String merchantId, String appId, List<BlockedUser> blockedUsers) {
        this.blockedUsers = blockedUsers;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.str_blocked_users)
                .setPositiveButton(R.string.ok_button_title, null);
        if (blockedUsers.isEmpty()) {
            return builder.setMessage(R.string.str_no_blocked_users).create();
        }
        String[] rows = new String[blockedUsers.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = blockedUsers.get(i).name + "\n" + blockedUsers.get(i).email;
        }
        return builder.setItems(rows, null).create();
    }
}
