package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Stand-in for the Firebase Realtime Database (not served): one in-memory tree per app, in the
 * process. Nodes are Strings, Booleans, Longs (every whole number), Doubles or maps of children in
 * key order. A listener gets its query's value on the main thread when it is added and after every
 * change of that value.
 */
public class FirebaseDatabase {

    private static final Map<FirebaseApp, FirebaseDatabase> instances = new WeakHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushTime;
    private int pushCount;

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object value;
        boolean delivered;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = instances.get(app);
        if (database == null) {
            database = new FirebaseDatabase();
            instances.put(app, database);
        }
        return database;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(path));
    }

    synchronized void set(List<String> path, Object value) {
        root = replace(root, path, 0, value);
        for (Registration registration : registrations) {
            deliver(registration);
        }
    }

    /** Push keys: the time in milliseconds, then a count among keys made in the same millisecond. */
    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCount = 0;
        } else {
            pushCount++;
        }
        return String.format(Locale.US, "-%013d%05d", lastPushTime, pushCount);
    }

    /** A copy of node with value at path; maps on the path are copied, so snapshots never change. */
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = replace(children.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            children.remove(path.get(index));
        } else {
            children.put(path.get(index), child);
        }
        return children.isEmpty() ? null : children;
    }

    private void deliver(Registration registration) {
        Object value = registration.query.select(root);
        if (registration.delivered && Objects.equals(value, registration.value)) {
            return;
        }
        registration.delivered = true;
        registration.value = value;
        List<String> path = registration.query.path;
        DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (this) {
                registered = registrations.contains(registration);
            }
            if (registered) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }
}
