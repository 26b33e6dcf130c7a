/*
 * Stand-in for the Firebase Realtime Database's Query (see FirebaseDatabase): a path with the
 * ordering and limits that the app asks for, and the listeners attached to it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String endAt;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String endAt, int limitToLast) {
        this.database = database;
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    DatabaseReference ref() {
        return new DatabaseReference(database, path);
    }

    /** The part of the tree that this query sees. */
    Object view(Object root) {
        Object node = FirebaseDatabase.valueAt(root, path);
        if (!(node instanceof Map) || (endAt == null && limitToLast == 0)) return node;
        TreeMap<String, Object> children = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String key = (String) e.getKey();
            if (endAt == null || FirebaseDatabase.KEY_ORDER.compare(key, endAt) <= 0) children.put(key, e.getValue());
        }
        while (limitToLast > 0 && children.size() > limitToLast) children.pollFirstEntry();
        return children.isEmpty() ? null : Collections.unmodifiableMap(children);
    }

    /**
     * Every query in this stub already sorts children by key, so this returns the same query
     * rather than a new key-ordered one as the Firebase SDK does.
     */
    public Query orderByKey() {
        return this;
    }

    public Query endAt(String key) {
        return new Query(database, path, key, limitToLast);
    }

    public Query limitToLast(int limit) {
        // No check on the limit: zero or a negative number leaves the children unlimited here,
        // where the Firebase SDK throws IllegalArgumentException.
        return new Query(database, path, endAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new FirebaseDatabase.ValueRegistration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new FirebaseDatabase.ValueRegistration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new FirebaseDatabase.ChildRegistration(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(path, listener);
    }
}
