// Stand-in for Firebase Realtime Database's snapshot of one path; see FirebaseDatabase.
// Children come in key order, or by the query's child (null < false < true < numbers < strings
// < objects, then by key), keeping only the last n when the query has limitToLast(n).
package com.google.firebase.database;

import com.google.firebase.internal.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;
    private final List<DataSnapshot> children = new ArrayList<>();

    DataSnapshot(String key, Object value, String orderBy, int limitToLast) {
        this.key = key;
        this.value = value;
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(value).entrySet()) {
                children.add(new DataSnapshot(e.getKey(), e.getValue(), null, 0));
            }
        }
        children.sort((a, b) -> {
            int c = orderBy == null ? 0 : compareValues(a.childValue(orderBy), b.childValue(orderBy));
            return c != 0 ? c : compareKeys(a.key, b.key);
        });
        if (limitToLast > 0 && children.size() > limitToLast) {
            children.subList(0, children.size() - limitToLast).clear();
        }
    }

    public String getKey() {
        return key;
    }

    /** The stored value: a Map, String, Long, Double or Boolean; null when nothing is there. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.toBean(value, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        return children;
    }

    private Object childValue(String child) {
        Object node = value;
        for (String k : Query.split(new ArrayList<>(), child)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        }
        return node;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return Integer.compare(x, y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
