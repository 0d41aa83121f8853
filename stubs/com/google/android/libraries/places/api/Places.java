package com.google.android.libraries.places.api;

import android.content.Context;

/**
 * Stand-in for Google Places' entry point (the Places SDK is not served here): remembers that the
 * app initialised it with its API key. The autocomplete stand-in needs no key.
 */
public class Places {
    private static String apiKey;

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
