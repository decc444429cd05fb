// Stand-in for Cloud Firestore's document reference; see FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.Values;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collection;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    /** Sets one field of an existing document (null removes it); fails when there is no document. */
    public Task<Void> update(String field, Object value) {
        synchronized (firestore) {
            Map<String, Object> fields = firestore.documents(collection).get(id);
            if (fields == null) {
                return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + collection + "/" + id));
            }
            Map<String, Object> updated = new LinkedHashMap<>(fields);
            // Null or an empty map removes the field here; Firestore would store it instead.
            Object plain = Values.toPlain(value);
            if (plain == null) {
                updated.remove(field);
            } else {
                // Dotted names stay one literal key here, unlike Firestore's nested field paths.
                updated.put(field, plain);
            }
            firestore.documents(collection).put(id, updated);
        }
        return Tasks.forResult(null);
    }
}
