package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Query (see FirebaseDatabase): the node at a path, its children taken in
 * key order, optionally up to an end key (inclusive) and only the last few.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String endAtKey;
    private final int lastCount;

    Query(FirebaseDatabase database, List<String> path, String endAtKey, int lastCount) {
        this.database = database;
        this.path = path;
        this.endAtKey = endAtKey;
        this.lastCount = lastCount;
    }

    /** Children are always in key order here. */
    public Query orderByKey() {
        return new Query(database, path, endAtKey, lastCount);
    }

    public Query endAt(String key) {
        return new Query(database, path, key, lastCount);
    }

    public Query limitToLast(int count) {
        // A count of zero or less means no limit here, whereas Firebase's limitToLast rejects any
        // count that is not positive.
        return new Query(database, path, endAtKey, count);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    /** The listener gets the query's value once, then is removed. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                removeEventListener(this);
                listener.onDataChange(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                removeEventListener(this);
                listener.onCancelled(error);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    @SuppressWarnings("unchecked")
    Object select(Object root) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<String, Object>) node).get(key) : null;
        }
        if (!(node instanceof Map) || (endAtKey == null && lastCount == 0)) {
            return node;
        }
        TreeMap<String, Object> children = new TreeMap<>((Map<String, Object>) node);
        if (endAtKey != null) {
            children = new TreeMap<>(children.headMap(endAtKey, true));
        }
        while (lastCount > 0 && children.size() > lastCount) {
            children.pollFirstEntry();
        }
        return children.isEmpty() ? null : children;
    }
}
