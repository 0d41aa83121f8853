package com.qualaro.utils;

import android.content.Context;

import com.qualaro.robin.kotlin.data.preferences.AppPreferences;

/**
 * Sets up the shared helpers a screen uses; MyApplication hands over the application context.
 */
public class AppUtils {
    public static Context applicationContext;

    public static void initialize() {
        AppPreferences.instance = new AppPreferences(applicationContext);
    }
}
