package core.app.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import core.app.model.CartItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Product videos named in an extra image's alt text: a YouTube link, or a direct video URL
 * (mp4, m3u8, webm, mov).
 */
public class VideoHelper {
    private static final Pattern YOUTUBE = Pattern.compile(
            "(?:youtube\\.com/(?:watch\\?v=|embed/|shorts/)|youtu\\.be/)([\\w-]{11})");
    private static final Pattern DIRECT_VIDEO = Pattern.compile(
            "https?://\\S+\\.(?:mp4|m3u8|webm|mov)(?:\\?\\S*)?", Pattern.CASE_INSENSITIVE);

    public static boolean isValidVideo(String altText) {
        return youtubeId(altText) != null || directVideoUrl(altText) != null;
    }

    /**
     * Shows the play overlay and fills the video source of the product's extra image with this
     * alt text (its YouTube id, else its direct video URL) where the product data left it empty.
     */
    public static void setupVideoOverlay(JSONObject productJson, ImageView videoOverlayImage,
                                         Context context, CartItem product, String altText) {
        videoOverlayImage.setVisibility(View.VISIBLE);
        String youtubeId = youtubeId(altText);
        for (CartItem.ExtraImage image : product.getExtraImages()) {
            if (!altText.equals(image.altString)) continue;
            if (youtubeId != null) {
                if (isEmpty(image.youtube_id)) image.youtube_id = youtubeId;
            } else if (isEmpty(image.video_src)) {
                image.video_src = directVideoUrl(altText);
            }
        }
    }

    /** Opens the YouTube video named by the alt text (or its extra image) outside the app. */
    public static void playVideo(String altText, Context context, CartItem product) {
        String id = youtubeId(altText);
        for (CartItem.ExtraImage image : product.getExtraImages()) {
            if (id == null && altText.equals(image.altString) && !isEmpty(image.youtube_id)) {
                id = image.youtube_id;
            }
        }
        if (id != null) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + id)));
        }
    }

    private static String youtubeId(String altText) {
        Matcher m = YOUTUBE.matcher(altText == null ? "" : altText);
        return m.find() ? m.group(1) : null;
    }

    private static String directVideoUrl(String altText) {
        Matcher m = DIRECT_VIDEO.matcher(altText == null ? "" : altText);
        return m.find() ? m.group() : null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
