// Stand-in for Firebase Realtime Database's reference to one path; see FirebaseDatabase.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, split(this.path, path));
    }

    /** A child under a new unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(database.pushKey());
    }

    /** Replaces the value here; null removes it. */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    /** Sets each value at its path (relative to this one) in one write. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            updates.put(split(path, e.getKey()), e.getValue());
        }
        database.write(updates);
        return Tasks.forResult(null);
    }
}
