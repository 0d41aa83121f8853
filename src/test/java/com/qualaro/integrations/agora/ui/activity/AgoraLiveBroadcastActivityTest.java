/*
 * Drives the live broadcast screen under Robolectric against a local platform server and database.
 * Each test opens the screen, which previews and shows a setup dialog, then writes broadcast
 * settings into the database. It then checks the engine state, dialogs, views and server records
 * that result. Private activity fields are read by reflection. Waits mix virtual main-looper time
 * with short real sleeps, because some answers come from outside the main looper. The platform
 * server is started before each test, and the teardown destroys the screen and closes any RTMP
 * listener a test kept.
 */
package com.qualaro.integrations.agora.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.preferences.AppPreferences;

import core.app.model.AppConfig;
import core.app.model.BlockedUser;
import core.app.model.ChatMessage;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraImage;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.brandsonsale.R;
import stubserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AgoraLiveBroadcastActivityTest {

    /**
     * Used as the live id in both database paths and, once the broadcast is live, as the engine
     * channel.
     */
    private static final String LIVE_ID = "live-1001";

    private ActivityController<AgoraLiveBroadcastActivity> controller;
    private AgoraLiveBroadcastActivity activity;
    private DatabaseReference liveInfo;
    private DatabaseReference chats;
    /**
     * Set only while a test keeps a listening RTMP socket, and closed in the teardown so its port
     * is freed.
     */
    private ServerSocket rtmpServer;

    @Before
    public void startThePlatform() throws Exception {
        PlatformServer.start();
        DatabaseReference root = MyApplicationKt.databaseHolder.getDatabase().getReference();
        // Both paths are keyed by app id, then live id. A test that changes APP_ID does so after
        // they are built, so they keep the original id.
        liveInfo = root.child("live_video_info").child(AppConfig.APP_ID).child(LIVE_ID);
        chats = root.child("live_video_chats").child(AppConfig.APP_ID).child(LIVE_ID);
    }

    @After
    public void closeTheScreenAndTheRtmpServer() throws Exception {
        // This is null when a test has already destroyed the screen itself, which avoids a second
        // destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (rtmpServer != null) {
            rtmpServer.close();
        }
    }

    @Test
    public void openingShowsThePreviewAndTheSetupDialog() {
        open();
        assertTrue(engine().previewing);
        // Before anyone joins, only the local preview view is in the grid.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.live_video_grid_layout)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_container).getVisibility());
        assertEquals(activity.getString(R.string.str_live_video_setup_desc), message(latestDialog()));

        // A remote user's video is set up when they join and released when they leave.
        IRtcEngineEventHandler events = (IRtcEngineEventHandler) field("rtcEventHandler");
        events.onUserJoined(7, 0);
        idle();
        assertTrue(engine().remoteCanvases.containsKey(7));
        events.onUserOffline(7, 0);
        idle();
        assertFalse(engine().remoteCanvases.containsKey(7));
    }

    @Test
    public void aPendingLiveFailureShowsTheErrorAndOkClosesTheScreen() {
        String appId = AppConfig.APP_ID;
        // The app id is static and shared by every test, so it is restored in finally even when an
        // assertion fails. The platform answers the unknown id with the error text checked below.
        AppConfig.APP_ID = "unknown-shop";
        try {
            open();
            AlertDialog error = latestDialog();
            assertEquals("Unknown app unknown-shop", message(error));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
        } finally {
            AppConfig.APP_ID = appId;
        }
    }

    @Test
    public void goingLiveJoinsPushesPostsStartAndRunsTheTimer() throws Exception {
        open();
        // Passing true keeps an RTMP listener on the stream port, so the push can connect.
        String rtmpUrl = goLive(true);
        waitFor(() -> engine().rtmpStreams.containsKey(rtmpUrl));
        assertEquals(LIVE_ID, engine().channel);
        assertEquals(activity.getString(R.string.str_fb_stream_success), message(latestDialog()));
        assertEquals(field("agoraUid"), PlatformServer.live(AppConfig.APP_ID, LIVE_ID).getString("agora_uid"));
        TextView timer = activity.findViewById(R.id.tvLiveVideoTimer);
        // The pattern accepts 2 to 9 seconds, so the clock has ticked at least twice without tying
        // the test to exact timing.
        waitFor(() -> timer.getText().toString().matches("00 : 0[2-9]"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_btn_chat).getVisibility());
    }

    @Test
    public void chatSendsShowsTheNewest15PagesOlderOnesAndCountsViewers() throws Exception {
        open();
        goLive(false);
        DatabaseReference third = null;
        // Each comment carries its index as its last value. The third is kept so it can be edited
        // later.
        for (int i = 1; i <= 20; i++) {
            DatabaseReference comment = chats.child("comments").push();
            comment.setValue(new ChatMessage("Viewer", "viewer@mail.test", "shop", "comment " + i, "Audience", i));
            third = i == 3 ? comment : third;
        }
        chats.child("viewer_count").setValue(12);
        RecyclerView list = activity.findViewById(R.id.rvChatList);
        // There are twenty comments but only the newest 15 are loaded, so the first shown is
        // comment 6 (20 − 15 + 1).
        waitFor(() -> list.getAdapter().getItemCount() == 15);
        assertEquals("comment 6", shownComments().get(0).message);
        assertEquals("12", ((TextView) activity.findViewById(R.id.live_count)).getText().toString());

        // Sending with an empty input only raises the type-a-message toast.
        activity.findViewById(R.id.imgSend).performClick();
        assertEquals(activity.getString(R.string.str_toast_type_msg), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.live_btn_chat).performClick();
        idle();
        // A drag to the top, a little down and back up: one page is read, once.
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10);
        list.scrollBy(0, -10);
        // Loading the one page of the 5 remaining comments brings the total to 20, not 25, so the
        // second arrival at the top did not read again.
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("comment 1", shownComments().get(0).message);
        // Changing a comment that is already shown must not add a row.
        third.child("message").setValue("comment 3 (edited)");
        idle();
        assertEquals(20, list.getAdapter().getItemCount());

        // With an owner email saved, the sent message is stored as the owner's. After sending, the
        // list is back to 15 rows with it last.
        AppPreferences.instance.put("EMAIL", "owner@shop.test");
        ((EditText) activity.findViewById(R.id.etTextMessage)).setText("Welcome!");
        activity.findViewById(R.id.imgSend).performClick();
        waitFor(() -> "Welcome!".equals(shownComments().get(14).message));
        assertEquals("Owner", shownComments().get(14).userType);
        assertEquals(15, list.getAdapter().getItemCount());
    }

    @Test
    public void aRisingApiCallVersionShowsTheProductPriceRangeAndTheBannerSnapsToAnEdge() throws Exception {
        open();
        goLive(false);
        // Raising apiCallVersion is what makes the banner appear with the price range asserted
        // below.
        liveInfo.child("apiCallVersion").setValue(1);
        View banner = activity.findViewById(R.id.rlBroadcastDragNDrop);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getWidth() > 0);
        assertEquals("$24.00-$29.50", ((TextView) activity.findViewById(R.id.tvBroadcastPrice)).getText().toString());
        assertEquals(activity.getString(R.string.price_range), ((TextView) activity.findViewById(R.id.tvBroadcastPriceText)).getText().toString());

        View parent = (View) banner.getParent();
        int margin = ((ViewGroup.MarginLayoutParams) banner.getLayoutParams()).rightMargin;
        // With parent 1080, banner 300 and margin 16, the right edge is 764. The same margin is
        // also the expected left edge.
        float rightEdge = parent.getWidth() - banner.getWidth() - margin;
        // Released at 60% of the width the banner snaps right; released at 30% it snaps left.
        drag(banner, parent.getWidth() * 0.6f);
        assertEquals(rightEdge, banner.getX(), 0.5f);
        drag(banner, parent.getWidth() * 0.3f);
        assertEquals(margin, banner.getX(), 0.5f);
    }

    @Test
    public void aNewOverlayImageChangesTheWatermark() throws Exception {
        open();
        String rtmpUrl = goLive(true);
        waitFor(() -> engine().rtmpStreams.containsKey(rtmpUrl));
        Map<String, Object> overlay = new HashMap<>();
        overlay.put("x", "10");
        overlay.put("y", "20");
        overlay.put("height", "100");
        overlay.put("width", "80");
        // The values are text, as OverlayImage holds them, and the watermark must carry them as
        // the numbers asserted below.
        overlay.put("image_url", "http://127.0.0.1:18080/images/logo.png");
        liveInfo.child("overlay_images").push().setValue(overlay);
        // The wait keys on the watermark url, which changes only once the overlay has been applied
        // to this stream.
        waitFor(() -> "http://127.0.0.1:18080/images/logo.png".equals(engine().rtmpStreams.get(rtmpUrl).watermark.url));
        AgoraImage watermark = engine().rtmpStreams.get(rtmpUrl).watermark;
        assertEquals(10, watermark.x);
        assertEquals(20, watermark.y);
        assertEquals(100, watermark.height);
        assertEquals(80, watermark.width);
    }

    @Test
    public void theBeautyPanelAppliesAndSavesDefaultsThenFollowsTheSlidersAndTheSwitch() {
        open();
        activity.findViewById(R.id.live_btn_beauty_filter).performClick();
        // The first open applies the default levels and saves them; lightening is checked in the
        // preferences as an example.
        assertTrue(engine().beautyEnabled);
        assertEquals(1, engine().beautyOptions.lighteningContrastLevel);
        assertEquals(0.7f, engine().beautyOptions.lighteningLevel, 0f);
        assertEquals(0.5f, engine().beautyOptions.smoothnessLevel, 0f);
        assertEquals(0.1f, engine().beautyOptions.rednessLevel, 0f);
        assertEquals(0.3f, engine().beautyOptions.sharpnessLevel, 0f);
        assertEquals(0.7f, AppPreferences.instance.preferences().getFloat("LIVE_VIDEO_BEAUTY_FILTER_LIGHTENING", -1f), 0f);

        SeekBar smoothness = activity.findViewById(R.id.seekbarSmoothness);
        // Progress 9 gives 0.9, while the other levels stay as they were.
        smoothness.setProgress(9);
        assertEquals(0.9f, engine().beautyOptions.smoothnessLevel, 0f);
        assertEquals(0.7f, engine().beautyOptions.lighteningLevel, 0f);

        ((SwitchCompat) activity.findViewById(R.id.btnSwitchBeautyEnable)).setChecked(false);
        // Switching off turns the effect off, disables the sliders and saves the choice.
        assertFalse(engine().beautyEnabled);
        assertFalse(smoothness.isEnabled());
        assertEquals(false, AppPreferences.instance.get("LIVE_VIDEO_BEAUTY_FILTER_ENABLE", true));
    }

    @Test
    public void networkQualityShowsItsCardAndAFailedPushCanBeRetried() throws Exception {
        open();
        IRtcEngineEventHandler events = (IRtcEngineEventHandler) field("rtcEventHandler");
        TextView status = activity.findViewById(R.id.network_quality_status_text);
        // The arguments are uid 0, upload quality 6 and download quality 1, and the bad text
        // follows. Qualities 2 and 2 then give the good text.
        events.onNetworkQuality(0, 6, 1);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.network_status_quality_bar).getVisibility());
        assertEquals(activity.getString(R.string.bad_network_quality), status.getText().toString());
        events.onNetworkQuality(0, 2, 2);
        idle();
        assertEquals(activity.getString(R.string.good_network_quality), status.getText().toString());

        // With no listener on the port, the push fails and the failure dialog appears.
        String rtmpUrl = goLive(false);
        waitFor(() -> activity.getString(R.string.str_fb_stream_failure).equals(message(latestDialog())));
        rtmpServer = new ServerSocket(Integer.parseInt(rtmpUrl.replaceAll(".*:(\\d+)/.*", "$1")), 50, InetAddress.getLoopbackAddress());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> engine().rtmpStreams.containsKey(rtmpUrl));
    }

    @Test
    public void stoppingLeavesPostsStopAndTheSurveyAnswerClosesTheScreen() throws Exception {
        open();
        goLive(false);
        // Stop asks for confirmation first; yes leaves the channel and the platform records the
        // state as ended.
        activity.findViewById(R.id.live_btn_stop).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(engine().channel);
        waitFor(() -> latestDialog().findViewById(R.id.emoji_for_yes) != null);
        assertEquals("ended", PlatformServer.live(AppConfig.APP_ID, LIVE_ID).getString("state"));
        TextView timer = activity.findViewById(R.id.tvLiveVideoTimer);
        String stoppedAt = timer.getText().toString();
        // A real 1.5 s pause followed by an idle shows that the timer no longer counts.
        Thread.sleep(1500);
        idle();
        assertEquals(stoppedAt, timer.getText().toString());

        // The yes emoji is recorded as the review "happy"; a second of looper time then lets the
        // screen finish.
        latestDialog().findViewById(R.id.emoji_for_yes).performClick();
        waitFor(() -> PlatformServer.live(AppConfig.APP_ID, LIVE_ID).has("reviews"));
        assertEquals("happy", PlatformServer.live(AppConfig.APP_ID, LIVE_ID).getJSONArray("reviews").getJSONObject(0).getString("review"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingAsksFirstResumingAlertsMuteTogglesAndBlockedUsersAreListed() throws Exception {
        open();
        // Back asks before leaving, and answering no keeps the screen open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.str_ask_exit), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Pausing and resuming before going live brings up the exit alert.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.str_live_video_broadcast_exit_alert), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        View mute = activity.findViewById(R.id.live_btn_mute_audio);
        // Each press flips the local mute.
        mute.performClick();
        assertTrue(engine().localAudioMuted);
        mute.performClick();
        assertFalse(engine().localAudioMuted);

        goLive(false);
        BlockedUser blocked = new BlockedUser();
        blocked.name = "Spammer";
        blocked.email = "spam@mail.test";
        MyApplicationKt.databaseHolder.getDatabase().getReference().child("blocked_users").child("live_video")
                .child(AppConfig.APP_ID).child("email_id").push().setValue(blocked);
        idle();
        activity.showBlockedUsers(LIVE_ID, "merchant", AppConfig.APP_ID);
        idle();
        // Each entry shows the name and the email on two lines.
        assertEquals("Spammer\nspam@mail.test", latestDialog().getListView().getAdapter().getItem(0));

        // Once the screen is destroyed, none of its listeners answers.
        Dialog shown = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        // Cleared so the teardown does not destroy the screen a second time.
        controller = null;
        // setup_done goes false, then true, to give the listener a change it would otherwise react
        // to.
        liveInfo.child("setup_done").setValue(false);
        liveInfo.child("setup_done").setValue(true);
        MyApplicationKt.databaseHolder.getDatabase().getReference().child("blocked_users").child("live_video")
                .child(AppConfig.APP_ID).child("email_id").push().setValue(blocked);
        idle();
        assertSame(shown, ShadowDialog.getLatestDialog());
        // The list still holds only the user added while the screen was alive.
        assertEquals(1, ((List<?>) field("blockedUsers")).size());
    }

    private void open() {
        // setup runs create, start and resume, so the preview starts; the wait covers the first
        // dialog arriving later.
        controller = Robolectric.buildActivity(AgoraLiveBroadcastActivity.class).setup();
        activity = controller.get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }

    /** Writes the stream target (to a listening RTMP server when asked) and setup_done, then confirms. */
    private String goLive(boolean rtmpListening) throws Exception {
        // Port 0 picks a free loopback port. Keeping the socket listens there; closing it leaves a
        // port that refuses the push.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        String streamUrl = "rtmp://127.0.0.1:" + socket.getLocalPort() + "/live";
        if (rtmpListening) {
            rtmpServer = socket;
        } else {
            socket.close();
        }
        liveInfo.child("stream_url").setValue(streamUrl);
        liveInfo.child("stream_key").setValue("key-1001");
        liveInfo.child("setup_done").setValue(true);
        // The product-adding dialog follows setup_done, and confirming it starts the broadcast.
        // The broadcast counts as started once the platform records the state as live.
        waitFor(() -> activity.getString(R.string.str_product_adding_description).equals(message(latestDialog())));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitFor(() -> "live".equals(PlatformServer.live(AppConfig.APP_ID, LIVE_ID).optString("state")));
        idle();
        return streamUrl + "/key-1001";
    }

    /** A finger's drag through the screen's window, from the view's position to toX. */
    private void drag(View view, float toX) {
        long time = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The touch starts 5 px inside the view's left edge, at its vertical middle. Down, move
        // and up share one timestamp, so the move is a single jump.
        float fromX = at[0] + 5;
        float y = at[1] + view.getHeight() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, toX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, y, 0));
        // A second of looper time lets the snap run to its end before the position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The comments the chat list shows, as the database listener gave them. */
    @SuppressWarnings("unchecked")
    private List<ChatMessage> shownComments() {
        // This is the live list behind the chat adapter, read by reflection.
        return (List<ChatMessage>) field("chatComments");
    }

    private RtcEngine engine() {
        return (RtcEngine) field("rtcEngine");
    }

    /**
     * Reads a private field of the screen by name, so renaming that field in the activity makes
     * these tests fail with an AssertionError.
     */
    private Object field(String name) {
        try {
            Field field = AgoraLiveBroadcastActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog; message() accepts that null.
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static String message(AlertDialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void idle() {
        // Advances the main looper's virtual clock by 20 ms and runs what is due, without waiting
        // any real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    private static void waitFor(Check check) {
        try {
            // Runs up to 500 rounds of 20 ms looper time plus 20 ms real sleep, about 10 s of real
            // waiting. It then makes one last check that fails with a message.
            for (int i = 0; i < 500; i++) {
                idle();
                if (check.holds()) {
                    return;
                }
                Thread.sleep(20);
            }
            assertTrue("condition not met in time", check.holds());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
