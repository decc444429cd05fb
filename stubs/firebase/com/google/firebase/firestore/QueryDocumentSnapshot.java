// Stand-in for Cloud Firestore's document in a query result; see FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.firebase.internal.Values;

import java.util.Map;

public class QueryDocumentSnapshot {
    private final String id;
    private final Map<String, Object> fields;

    QueryDocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    /** The field's value (String, Long, Double, Boolean or Map), or null when it is absent. */
    public Object get(String field) {
        return fields.get(field);
    }

    public <T> T toObject(Class<T> valueType) {
        return Values.toBean(fields, valueType);
    }

    boolean has(String field) {
        return fields.containsKey(field);
    }
}
