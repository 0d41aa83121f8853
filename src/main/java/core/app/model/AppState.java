package core.app.model;

import org.json.JSONObject;

/**
 * Feature flags and state the screens share, filled from the shipped settings file at start.
 */
public class AppState {
    public static JSONObject addonConfigJson = new JSONObject();
    public static boolean telrivelDeliveryOptionsEnabled = false;
    public static boolean instorePickupLocalDeliveryEnabled = false;
    public static boolean productVideoEnabled = false;
    public static int currencyDecimalPlaces = 2;
    public static String priceFormat = "{{amount}}";

    public static void setPriceFormat(String format) {
        priceFormat = format;
    }
}
