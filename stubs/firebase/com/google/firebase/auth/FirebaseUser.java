// Stand-in for Firebase Authentication's signed-in user; see FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String email;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String email, String uid) {
        this.auth = auth;
        this.email = email;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Succeeds when the credential names this user's email and its current password. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (auth) {
            String stored = auth.passwords.get(FirebaseAuth.key(email));
            if (credential == null || !FirebaseAuth.key(credential.email).equals(FirebaseAuth.key(email))
                    || stored == null || !stored.equals(credential.password)) {
                return Tasks.forException(new Exception("The credential is wrong for this user."));
            }
            return Tasks.forResult(null);
        }
    }

    /** Deletes the account; the signed-in user is then signed out. */
    public Task<Void> delete() {
        synchronized (auth) {
            auth.passwords.remove(FirebaseAuth.key(email));
            if (auth.getCurrentUser() == this) {
                auth.signOut();
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Unlike the SDK, which can fail with FirebaseAuthRecentLoginRequiredException after an old
     * sign-in, no recent sign-in is needed here.
     */
    public Task<Void> updatePassword(String password) {
        if (password == null || password.length() < 6) {
            return Tasks.forException(new Exception("The password must be at least 6 characters."));
        }
        synchronized (auth) {
            auth.passwords.put(FirebaseAuth.key(email), password);
        }
        return Tasks.forResult(null);
    }
}
