/*
 * Opens the app-private preferences file named rtc_preferences through the given context.
 */
package lib.common.agora.live.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The broadcast's saved engine settings (pref_profile_index, pref_enable_stats).
 */
public class RtcPreferences {
    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("rtc_preferences", Context.MODE_PRIVATE);
    }
}
