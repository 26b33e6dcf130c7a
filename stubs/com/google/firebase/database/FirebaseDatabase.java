/*
 * Stand-in for the Firebase Realtime Database, a server that can't be had here. One in-process
 * tree is shared by every screen: writes are applied at once, and the listeners of every path that
 * a write touches are called on the main thread with the new data, as the app expects.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Keys that are 32-bit integers sort first, by value; all other keys sort as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }

        private Integer asInt(String key) {
            try {
                return Integer.valueOf(key);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    };

    /** The whole tree. Nodes are never changed in place: a write builds new maps along its path. */
    private Object root = null;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // ---- reading and writing the tree ----

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized Object read(List<String> path) {
        return valueAt(root, path);
    }

    /** Applies each path → value pair (null removes), then tells the listeners what changed. */
    synchronized void write(Map<List<String>, Object> changes) {
        long now = System.currentTimeMillis();
        Object newRoot = root;
        for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
            newRoot = put(newRoot, change.getKey(), 0, normalize(change.getValue(), now));
        }
        root = newRoot;
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.update(root);
        }
    }

    private static Object put(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        String key = path.get(depth);
        Object child = put(copy.get(key), path, depth + 1, value);
        if (child == null) copy.remove(key);
        else copy.put(key, child);
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /** Turns what the app writes into stored values: maps sorted by key, whole numbers as Long,
     * ServerValue.TIMESTAMP as the server's time; nulls and empty maps are left out. */
    static Object normalize(Object value, long now) {
        if (value == null) return null;
        // The time comes from this device's clock, read once per write, so every timestamp in one
        // write is equal; in the Firebase SDK the server puts in its own time.
        if (ServerValue.TIMESTAMP.equals(value)) return now;
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : Collections.unmodifiableMap(map);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof String || value instanceof Long || value instanceof Double || value instanceof Boolean) {
            return value;
        }
        // Unlike the Firebase SDK, which turns Lists and plain Java objects with getters or public
        // fields into child nodes, this stub takes only maps, strings, numbers and booleans and
        // throws for anything else.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    // ---- listeners ----

    synchronized void register(Registration registration) {
        registrations.add(registration);
        registration.start(root);
    }

    synchronized void unregister(List<String> path, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    void post(Runnable runnable) {
        mainThread.post(runnable);
    }

    /** A listener attached to a query, with the data it was last told about. */
    abstract static class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;
        Object last;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        abstract void start(Object root);

        abstract void update(Object root);

        /** Delivers on the main thread, unless the listener was removed in the meantime. */
        void deliver(final Runnable call) {
            query.database.post(new Runnable() {
                @Override
                public void run() {
                    if (active) call.run();
                }
            });
        }
    }

    static final class ValueRegistration extends Registration {
        private final boolean once;

        ValueRegistration(Query query, ValueEventListener listener, boolean once) {
            super(query, listener);
            this.once = once;
        }

        @Override
        void start(Object root) {
            last = query.view(root);
            send(last);
            if (once) query.database.registrations.remove(this);
        }

        @Override
        void update(Object root) {
            Object now = query.view(root);
            if (!Objects.equals(now, last)) {
                last = now;
                send(now);
            }
        }

        private void send(Object value) {
            final DataSnapshot snapshot = new DataSnapshot(query.ref(), value);
            deliver(new Runnable() {
                @Override
                public void run() {
                    ((ValueEventListener) listener).onDataChange(snapshot);
                }
            });
        }
    }

    static final class ChildRegistration extends Registration {
        ChildRegistration(Query query, ChildEventListener listener) {
            super(query, listener);
        }

        @Override
        void start(Object root) {
            last = null;
            update(root);
        }

        @Override
        void update(Object root) {
            Object now = query.view(root);
            Map<String, Object> before = children(last), after = children(now);
            last = now;
            final ChildEventListener l = (ChildEventListener) listener;
            DatabaseReference ref = query.ref();
            for (Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) {
                    final DataSnapshot removed = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildRemoved(removed);
                        }
                    });
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                final DataSnapshot child = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                final String previousKey = previous;
                if (!before.containsKey(e.getKey())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildAdded(child, previousKey);
                        }
                    });
                } else if (!Objects.equals(before.get(e.getKey()), e.getValue())) {
                    deliver(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildChanged(child, previousKey);
                        }
                    });
                }
                previous = e.getKey();
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> children(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        }
    }
}
