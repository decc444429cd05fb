// Stand-in for Firebase Realtime Database: one JSON tree kept in memory for the life of the process,
// like the SDK's local cache of one project. Writes apply at once; value listeners are called on the
// main looper, first with the current value, then after each write that changes the value at their path.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.internal.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    /** Never changed in place: each write swaps in new maps along the written path. */
    private Map<String, Object> root = new HashMap<>();
    private final List<Query> queries = new ArrayList<>();
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastPushRandom = new int[12];
    private long lastPushTime;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * 8 characters of milliseconds then 12 random ones, from an alphabet in ASCII order; within one
     * millisecond the random part of the last key is counted up, so keys sort in the order made.
     */
    synchronized String pushKey() {
        String alphabet = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = lastPushRandom.length - 1;
            while (lastPushRandom[i] == 63) {
                lastPushRandom[i--] = 0;
            }
            lastPushRandom[i]++;
        } else {
            for (int i = 0; i < lastPushRandom.length; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        lastPushTime = now;
        StringBuilder key = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6) {
            key.append(alphabet.charAt((int) (now >>> shift) & 63));
        }
        for (int r : lastPushRandom) {
            key.append(alphabet.charAt(r));
        }
        return key.toString();
    }

    synchronized void listen(Query query, ValueEventListener listener) {
        queries.add(query);
        listeners.add(listener);
        deliver(query, listener);
    }

    /** Stops calling the listener for changes at the query's path. */
    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == listener && queries.get(i).path.equals(query.path)) {
                queries.remove(i);
                listeners.remove(i);
            }
        }
    }

    /** Writes each value (plain-mapped) at its path, then tells the listeners whose value changed. */
    synchronized void write(Map<List<String>, Object> updates) {
        List<Object> before = new ArrayList<>();
        for (Query q : queries) {
            before.add(read(q.path));
        }
        for (Map.Entry<List<String>, Object> e : updates.entrySet()) {
            Object updated = with(root, e.getKey(), 0, Values.toPlain(e.getValue()));
            root = updated instanceof Map ? castMap(updated) : new HashMap<>();
        }
        for (int i = 0; i < queries.size(); i++) {
            if (!Objects.equals(before.get(i), read(queries.get(i).path))) {
                deliver(queries.get(i), listeners.get(i));
            }
        }
    }

    private void deliver(Query query, ValueEventListener listener) {
        DataSnapshot snapshot = query.snapshot(read(query.path));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    private Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>(castMap(node)) : new HashMap<>();
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) {
            copy.remove(path.get(i));
        } else {
            copy.put(path.get(i), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
