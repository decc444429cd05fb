// Stand-in for Cloud Firestore's query over one collection; see FirebaseFirestore. orderBy keeps only
// documents that have the field, ordered null < booleans < numbers < strings < maps, ties by id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String path;
    private final String orderBy;
    private final Direction direction;
    private final Query previous;

    Query(FirebaseFirestore firestore, String path, Query previous, String orderBy, Direction direction) {
        this.firestore = firestore;
        this.path = path;
        this.previous = previous;
        this.orderBy = orderBy;
        this.direction = direction;
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, this, field, direction);
    }

    /** Completes with a copy of the matching documents; its listeners run on the main looper. */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> d : firestore.documents(path).entrySet()) {
                docs.add(new QueryDocumentSnapshot(d.getKey(), d.getValue()));
            }
        }
        Comparator<QueryDocumentSnapshot> order = null;
        for (Query q = this; q.orderBy != null; q = q.previous) {
            String field = q.orderBy;
            docs.removeIf(doc -> !doc.has(field));
            Comparator<QueryDocumentSnapshot> c = (a, b) -> compare(a.get(field), b.get(field));
            c = q.direction == Direction.DESCENDING ? c.reversed() : c;
            order = order == null ? c : c.thenComparing(order);
        }
        // Ties go by ascending id even after a descending orderBy; Firestore breaks them in the
        // last orderBy's direction.
        Comparator<QueryDocumentSnapshot> byId = Comparator.comparing(QueryDocumentSnapshot::getId);
        docs.sort(order == null ? byId : order.thenComparing(byId));
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        // Every other value, maps included, shares the top rank and compares equal here; Firestore
        // orders maps by their contents.
        return v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    private static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            // NaN sorts after every number here, but before them in Firestore.
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }
}
