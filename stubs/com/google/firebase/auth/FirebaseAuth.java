package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Firebase Authentication (not served): a plain sign-in per app. A non-empty custom
 * token signs in; an empty one fails.
 */
public class FirebaseAuth {

    private static final Map<FirebaseApp, FirebaseAuth> instances = new WeakHashMap<>();
    private String signedInToken;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = instances.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            instances.put(app, auth);
        }
        return auth;
    }

    public Task<Void> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The custom token is empty."));
        }
        signedInToken = token;
        return Tasks.forResult(null);
    }

    public void signOut() {
        signedInToken = null;
    }
}
