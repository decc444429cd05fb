// Stand-in for Firebase Realtime Database's error. The in-memory tree never cancels a listener, so
// none is ever made; the type exists for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
