// Stand-in for Cloud Firestore's collection; see FirebaseFirestore.
package com.google.firebase.firestore;

/**
 * Unlike Firestore, this id goes unvalidated.
 */
public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null, null, null);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(firestore, path, id);
    }
}
