/*
 * Checks the product image pager of ProductDetailsActivity against a small HTTP server started
 * once on a loopback port. For each path the server draws a blank image of the width and format
 * named there and records the path, so tests can see which pages loaded and at what size. Each
 * test opens the activity from a product JSON string in its intent, turns the pager with turnTo,
 * and then taps images, video overlays and player controls. Glide.tearDown after every test clears
 * Glide's shared instance, so no loads or caches pass from one test to the next.
 */
package com.qualaro.robin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import store.brandsonsale.R;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {
    /**
     * The server thread appends while the test thread reads, hence a thread-safe list; it is
     * static, and only the test that checks it clears it.
     */
    private static final List<String> requested = new CopyOnWriteArrayList<>();
    private static String base;

    /** Serves "/W.png" or "/W.gif" as a W x 10 image on loopback and notes each path asked for. */
    @BeforeClass
    public static void serveImages() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            requested.add(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // "40.png" splits into 40 and png and yields a 40 x 10 PNG; "clip.mp4", and any name
            // without exactly one dot, yields no body and a 404.
            String[] parts = name.split("\\.");
            if (parts.length == 2 && !parts[1].equals("mp4")) {
                BufferedImage image = new BufferedImage(Integer.parseInt(parts[0]), 10, BufferedImage.TYPE_INT_RGB);
                ImageIO.write(image, parts[1], out);
            }
            // A length of -1 tells HttpServer that no body follows, as in the 404 case.
            exchange.sendResponseHeaders(out.size() > 0 ? 200 : 404, out.size() > 0 ? out.size() : -1);
            exchange.getResponseBody().write(out.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void resetGlide() {
        Glide.tearDown();
    }

    /**
     * Three extra images: a plain GIF, a PNG whose alt names an mp4 after "Video ", and a PNG
     * whose alt is a short YouTube link. Pages 1 and 2 are therefore the video pages.
     */
    private String threeImages() {
        return "[{\"url\":\"" + base + "20.gif\"},"
                + "{\"url\":\"" + base + "40.png\",\"alt\":\"Video " + base + "clip.mp4\"},"
                + "{\"url\":\"" + base + "30.png\",\"alt\":\"https://youtu.be/abcdefghijk\"}]";
    }

    /**
     * extraImages is pasted in raw, so it must already be a JSON array.
     */
    private ProductDetailsActivity open(String imageUrl, String extraImages) {
        String product = "{\"id\":\"7\",\"title\":\"Canvas Tote\",\"image_url\":\"" + imageUrl
                + "\",\"extra_images\":" + extraImages + "}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra(ProductDetailsActivity.EXTRA_PRODUCT, product);
        return Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
    }

    /**
     * Each round idles 10 ms of looper time and sleeps 30 ms of real time, up to 100 rounds, so
     * image loads on background threads can finish and post back.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(30);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Turns the pager to the position and gives back the page shown. */
    private static View turnTo(ViewPager pager, int position) {
        // false turns the page without animation, so a short idle is enough to put it in place.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children too, so the page shown is found as
            // the child whose left edge equals the scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page at " + position);
    }

    @Test
    public void onePagePerExtraImageOrOneWithTheMainImage() throws Exception {
        requested.clear();
        // Turning to page 2 makes the pager create the later pages, which request their images.
        // With an empty array, the main image fills the one page.
        ViewPager pager = open(base + "50.png", threeImages()).findViewById(R.id.product_images_pager);
        assertEquals(3, pager.getAdapter().getCount());
        turnTo(pager, 2);
        waitFor(() -> requested.containsAll(Arrays.asList("20.gif", "40.png", "30.png")));

        ViewPager single = open(base + "50.png", "[]").findViewById(R.id.product_images_pager);
        assertEquals(1, single.getAdapter().getCount());
        waitFor(() -> requested.contains("50.png"));
    }

    @Test
    public void tappingAnImageZoomsItUntilClosed() throws Exception {
        ViewPager pager = open(base + "50.png", threeImages()).findViewById(R.id.product_images_pager);
        turnTo(pager, 1).findViewById(R.id.product_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView zoomed = dialog.findViewById(R.id.selected_image);
        // The zoomed copy loads from the server, so its drawable is awaited before its size is
        // compared.
        waitFor(() -> zoomed.getDrawable() != null);
        // That page's 40 x 10 image, scaled to the screen.
        assertEquals(4 * zoomed.getDrawable().getIntrinsicHeight(), zoomed.getDrawable().getIntrinsicWidth());
        dialog.findViewById(R.id.close_img).performClick();
        assertFalse(dialog.isShowing());

        // A URL without a dot shows no dialog.
        ViewPager noDot = open("photo", "[]").findViewById(R.id.product_images_pager);
        turnTo(noDot, 0).findViewById(R.id.product_image).performClick();
        // The latest dialog is still the same object, so the tap on the dot-less URL showed no new
        // one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Turns to page 1, whose alt names an mp4, checks that its play overlay shows, and taps it;
     * idle() runs everything queued so the player is set up on return.
     */
    private View playVideoPage(ViewPager pager) {
        View page = turnTo(pager, 1);
        View overlay = page.findViewById(R.id.video_overlay_image);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    @Test
    public void videoPagesPlayInlineMutedOrOpenYouTube() {
        ProductDetailsActivity activity = open(base + "50.png", threeImages());
        ViewPager pager = activity.findViewById(R.id.product_images_pager);
        View page = playVideoPage(pager);
        SimpleExoPlayer player = (SimpleExoPlayer) ((PlayerView) page.findViewById(R.id.player_view)).getPlayer();
        assertEquals(View.VISIBLE, page.findViewById(R.id.aspectratiolayout).getVisibility());
        assertTrue(player.getPlayWhenReady());
        ImageView mute = page.findViewById(R.id.mute_unmute_image);
        assertEquals(0f, player.getVolume(), 0f);
        assertEquals(R.drawable.ic_baseline_volume_off_36, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, player.getVolume(), 0f);
        mute.performClick();
        assertEquals(0f, player.getVolume(), 0f);
        View playPause = page.findViewById(R.id.refresh_image);
        playPause.performClick();
        assertFalse(player.getPlayWhenReady());
        playPause.performClick();
        assertTrue(player.getPlayWhenReady());

        turnTo(pager, 2).findViewById(R.id.video_overlay_image).performClick();
        Intent youtube = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, youtube.getAction());
        assertEquals("https://www.youtube.com/watch?v=abcdefghijk", youtube.getDataString());
    }

    @Test
    public void turningThePagePausesTheVideoAndHandsOnThePlayers() throws Exception {
        // A fourth image page is appended so that turning to page 3 makes the pager drop page 1.
        ProductDetailsActivity activity = open(base + "50.png", threeImages().replace("]", ",{\"url\":\"" + base + "60.png\"}]"));
        ViewPager pager = activity.findViewById(R.id.product_images_pager);
        PlayerView playerView = playVideoPage(pager).findViewById(R.id.player_view);
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        turnTo(pager, 0);
        assertFalse(playerView.getPlayer().getPlayWhenReady());
        // playerViews is keyed by page position and still holds page 1 while that page stays
        // attached next to page 0.
        assertSame(playerView, activity.playerViews.get(1));

        // A page the pager lets go of releases its player.
        Thread playback = ((SimpleExoPlayer) playerView.getPlayer()).getPlaybackLooper().getThread();
        turnTo(pager, 3);
        assertFalse(activity.playerViews.containsKey(1));
        // Releasing a SimpleExoPlayer ends its playback thread, so the thread's death shows the
        // release.
        waitFor(() -> !playback.isAlive());
    }
}
