package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's FirebaseApp (not served): named apps in the process. Initializing a name
 * again gives a new app, with its own sign-in and its own in-memory database.
 */
public class FirebaseApp {

    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    public static synchronized FirebaseApp initializeApp(Context context, String name) {
        FirebaseApp app = new FirebaseApp();
        apps.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance(String name) {
        FirebaseApp app = apps.get(name);
        if (app == null) {
            throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
        }
        return app;
    }
}
