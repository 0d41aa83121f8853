/*
 * MyApplication overwrites all fields except TYPEFACE_DEFAULT and SHOULD_USE_STORE_ADDRESS from
 * settings.json at start. Before that, the id and URLs are empty and the colours are black.
 */
package core.app.model;

import android.graphics.Typeface;

import org.json.JSONObject;

/**
 * The app's configuration, filled from the shipped settings file by MyApplication at start.
 */
public class AppConfig {
    public static String APP_ID = "";
    public static String BASE_API_URL = "";
    public static String TELRIVEL_API_URL = "";
    public static String ACCENT_COLOR = "#000000";
    public static String PRIMARY_TEXT_COLOR = "#000000";
    /**
     * Read by FontTextView and FontEditText when they are constructed.
     */
    public static Typeface TYPEFACE_DEFAULT = Typeface.DEFAULT;
    public static JSONObject ADD_ON_CONFIG = new JSONObject();
    public static boolean SHOULD_USE_STORE_ADDRESS = false;
    public static boolean PRODUCT_IMG_ASPECT_FILL = false;
    public static boolean PRODUCT_VIDEO_ASPECT_FILL = false;
}
