/*
 * Shows a list of chat messages that it shares with its creator, binding each row's sender and
 * text. Each row's side and colour come from a case-insensitive match of the message email against
 * the user's. Older messages are inserted from position 0, so the rows already shown keep their
 * order below them.
 */
package lib.common.agora.live.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import core.app.model.ChatMessage;

import java.util.List;

import store.brandsonsale.R;

/**
 * The live video chat: sender and text per row, the user's own messages (told apart by email) on
 * the right in their own colour. Older messages page in at the top.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {
    /**
     * This is the caller's list itself, not a copy, so the adapter and the caller see the same
     * additions.
     */
    private final List<ChatMessage> messages;
    private final Context context;
    private final String userEmail;
    private final Activity activity;

    public ChatAdapter(List<ChatMessage> messages, Context context, String userEmail, Activity activity) {
        this.messages = messages;
        this.context = context;
        this.userEmail = userEmail;
        this.activity = activity;
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout bubble;
        final TextView name;
        final TextView message;

        MessageHolder(View view) {
            super(view);
            bubble = view.findViewById(R.id.llChatBubble);
            name = view.findViewById(R.id.tvChatName);
            message = view.findViewById(R.id.tvChatMessage);
        }
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_live_chat_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        ChatMessage chatMessage = messages.get(position);
        // An empty user email marks no message as own, so a user without an email sees every row
        // on the left.
        boolean own = !userEmail.isEmpty() && userEmail.equalsIgnoreCase(chatMessage.email);
        // Rows are reused, so side and colour are set on every bind. The item layout's root must
        // be a LinearLayout for the gravity cast below to work.
        holder.name.setText(chatMessage.name);
        holder.message.setText(chatMessage.message);
        ((LinearLayout) holder.itemView).setGravity(own ? Gravity.END : Gravity.START);
        holder.bubble.setBackgroundResource(own ? R.color.chat_own_message : R.color.chat_other_message);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /** Puts the older messages above the ones shown. */
    public void loadOlderMessages(List<ChatMessage> olderMessages, boolean scrollToBottom) {
        int count = olderMessages.size();
        // With 15 rows shown and 5 older messages, the older ones take rows 0 to 4 and the former
        // first row moves to 5. The list changes at once, while the notice runs on the UI thread.
        messages.addAll(0, olderMessages);
        activity.runOnUiThread(() -> notifyItemRangeInserted(0, count));
    }
}
