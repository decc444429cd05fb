// Stand-in for Firebase Realtime Database's query: a path with an optional child to order by and a
// limit on the last entries; see FirebaseDatabase.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderBy;
    final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value, orderBy, limitToLast);
    }

    static List<String> split(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                out.add(key);
            }
        }
        return out;
    }
}
