/*
 * Checks AudienceLiveVideoActivity against a platform server. The setup starts a live broadcast
 * with a POST, reads the stream URL the server reports for the current live, then opens the
 * activity and waits for its player. The tests drive the back button, which first leaves
 * full-screen video and otherwise asks for confirmation in an alert. Yes in that alert stops the
 * player and finishes; no keeps it playing.
 */
package com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.fragment.AudienceLiveVideoFragment;

import core.app.model.AppConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import store.brandsonsale.R;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AudienceLiveVideoActivityTest {

    private String streamUrl;
    private AudienceLiveVideoActivity activity;
    private PlayerView playerView;

    @Before
    public void openWhileTheMerchantIsLive() throws Exception {
        PlatformServer.start();
        // The live is started first, so the current-live read below has a stream URL to report.
        server("POST", "/qualaro/live_video/start?appid=" + AppConfig.APP_ID + "&agora_uid=5&live_id=live-1001");
        streamUrl = server("GET", "/v1/live_video/current_live?appid=" + AppConfig.APP_ID)
                .getJSONObject("data").getJSONObject("live_video").getString("cdn_stream_url");
        activity = Robolectric.buildActivity(AudienceLiveVideoActivity.class).setup().get();
        playerView = activity.findViewById(R.id.pvAudienceLiveVideo);
        // The player is attached after the activity's own request, so the loop waits up to 200
        // rounds of 20 ms, idling each round; no assert follows, so the tests' first use of the
        // player fails if it never came.
        for (int i = 0; i < 200 && playerView.getPlayer() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playsTheCurrentLiveAndYesStopsIt() {
        Player player = playerView.getPlayer();
        assertEquals(streamUrl, player.getCurrentMediaItem().playbackProperties.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());

        // Back while the video is not full screen goes straight to the exit alert; yes stops the
        // player to idle, detaches it from the view and finishes the activity.
        activity.onBackPressed();
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(playerView.getPlayer());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesFullScreenFirstAndNoStays() {
        AudienceLiveVideoFragment fragment = (AudienceLiveVideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frAudienceLiveVideo);
        // A tap on the player view switches to full screen, setting the view's height to
        // MATCH_PARENT.
        playerView.performClick();
        assertTrue(fragment.isShowingVideo());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, playerView.getLayoutParams().height);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isShowingVideo());
        // Back restores a fixed positive height and shows no alert; only the next back asks to
        // exit.
        assertTrue(playerView.getLayoutParams().height > 0);
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        pressAlertButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(playerView.getPlayer().getPlayWhenReady());
    }

    /**
     * Idles first so the alert posted by back is showing, checks that it asks the exit question,
     * then clicks the chosen button and idles again so its effects run.
     */
    private void pressAlertButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.str_ask_exit), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject server(String method, String path) throws Exception {
        // A plain HttpURLConnection on the test thread; getInputStream throws on an error status,
        // which fails the setup.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.BASE_API_URL + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
