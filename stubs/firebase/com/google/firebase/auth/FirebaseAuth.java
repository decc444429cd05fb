// Stand-in for Firebase Authentication (email and password accounts only). Accounts and the
// signed-in user live in memory for the life of the process.
// The uid of an account is reproducible from its email: the first 28 hex digits of the SHA-256
// digest of the trimmed, lower-cased email (UTF-8). patient@example.com -> aadb1f244eee72906a90778d0642.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    /** Password by lower-cased email. */
    final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (passwords.containsKey(key(email))) {
            // Errors here are plain Exceptions, unlike the SDK's typed ones such as
            // FirebaseAuthUserCollisionException.
            return Tasks.forException(new Exception("The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return Tasks.forException(new Exception("The password must be at least 6 characters."));
        }
        passwords.put(key(email), password);
        return signIn(email);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String stored = passwords.get(key(email));
        if (stored == null || !stored.equals(password)) {
            return Tasks.forException(new Exception("The email or the password is wrong."));
        }
        return signIn(email);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(String email) {
        FirebaseUser user = new FirebaseUser(this, email.trim(), uidFor(email));
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The SDK's server assigns uids, but here each uid comes from the email, so an account that is
     * deleted and made again gets the same uid.
     */
    static String uidFor(String email) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key(email).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
