// Stand-in for Cloud Storage for Firebase: uploaded files are kept in memory for the life of the
// process; a download URL is a file:// Uri of a copy written to the app's cache directory.
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    /** File contents by path. */
    final Map<String, byte[]> files = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
