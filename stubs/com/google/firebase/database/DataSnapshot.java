/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): the data at
 * a path when an event was raised. A missing node reads null.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, FirebaseDatabase.valueAt(value, childRef.path.subList(ref.path.size(), childRef.path.size())));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    /** String, Long, Double, Boolean, or a HashMap of them for a node with children. */
    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> type) {
        if (value == null || type.isInstance(value)) return type.cast(copy(value));
        throw new IllegalStateException("Failed to convert value of type " + value.getClass().getName() + " to " + type.getName());
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }
}
