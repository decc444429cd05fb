/*
 * Builds uniquely numbered test accounts and registers each one the way the sign-up screens do. A
 * static factory first creates a Firebase user and its Users record, then posts the sign-up to the
 * server API and keeps the ids the server returns. signIn relies on those ids (useridmain above
 * all), so it only works on accounts made by newPatient or newDoctor.
 */
package com.ixnefen.mobicare;

import android.content.Context;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.utils.ApiService;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;
import com.quickblox.users.model.QBUser;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Test accounts, registered on the server and in Firebase the way the sign-up screens register them. */
public final class Accounts {

    /**
     * Seeded from nanoTime modulo 100000 so each run starts at a varying point. incrementAndGet
     * keeps every account in one run distinct, even across threads.
     */
    private static final AtomicInteger COUNT = new AtomicInteger((int) (System.nanoTime() % 100000));

    public final String name;
    public final String phone;
    public final String password = "secret12";
    public final String email;
    public final String type;
    public String uid;
    public String userid;
    public String useridmain;

    private Accounts(String type, String name) {
        int n = COUNT.incrementAndGet();
        this.type = type;
        this.name = name + " " + n;
        // Eight zero-padded digits follow "+2567". For example, n = 42 gives "+256700000042", and
        // substring(4) later strips "+256" to leave "700000042".
        this.phone = "+2567" + String.format("%08d", n);
        // Type "0" gives a patient address; any other type gives a doctor address.
        this.email = (type.equals("0") ? "patient" : "doctor") + n + "@example.com";
    }

    public static Accounts newPatient() {
        Accounts a = new Accounts("0", "Pat");
        // The fields are joined with "?::?" in the order the sign-up endpoint reads them.
        // createFirebaseUser runs while the arguments are built, so uid is already set when the
        // request is made.
        a.register(a.api().signUpasPatient(String.join("?::?", a.name, "0", "2", "1",
                a.phone.substring(4), a.password, "+256", a.email, a.createFirebaseUser())));
        return a;
    }

    /** A doctor in category 1 whose account type is set, so the home tiles open. */
    public static Accounts newDoctor() {
        Accounts a = new Accounts("1", "Dr");
        a.register(a.api().signUpasDoctor(String.join("?::?", a.name, "1", a.phone.substring(4), "",
                a.email, "1", "REG" + a.phone.substring(4), a.password, "+256", "+256",
                a.createFirebaseUser(), "Bio one|Bio two|Bio three", "")));
        // Runs after register, because the request needs the server-issued userid.
        a.call(a.api().setaccount(a.userid + "?::?1"));
        return a;
    }

    /** What the login screen leaves behind: Firebase signed in, the session and the QuickBlox user stored. */
    public Accounts signIn(Context context) {
        ServerResponse r = call(api().login(phone + "?::?" + password));
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        // The Firebase sign-in call does not wait for its task, so settle runs before the session
        // is written.
        TestSupport.settle();
        new SessionManager(context).login(r.getUserType(), r.getUserid(), r.getUser(), r.getFirebaseid(), email, password);
        QBUser qbUser = new QBUser();
        // Throws NumberFormatException if register never stored a numeric useridmain.
        qbUser.setId(Integer.parseInt(useridmain));
        qbUser.setLogin(phone);
        qbUser.setPassword("qb-" + useridmain);
        qbUser.setFullName(name);
        SharedPrefsHelper.getInstance().saveQbUser(qbUser);
        return this;
    }

    private String createFirebaseUser() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        TestSupport.settle();
        // A successful createUserWithEmailAndPassword leaves the new user signed in, which is
        // where uid is read from.
        uid = auth.getCurrentUser().getUid();
        HashMap<String, String> user = new HashMap<>();
        user.put("id", uid);
        user.put("username", name);
        user.put("imageURL", "default");
        user.put("status", "offline");
        user.put("bio", "");
        user.put("search", name.toLowerCase());
        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(user);
        // Signs out so no user stays signed in; signIn signs in again later.
        auth.signOut();
        TestSupport.settle();
        return uid;
    }

    private void register(retrofit2.Call<ServerResponse> signUp) {
        ServerResponse r = call(signUp);
        userid = r.getUserid();
        useridmain = r.getUser();
    }

    private ApiService api() {
        TestSupport.startServer();
        // The server is started on every api() call, before the client is built.
        return RetroClient.getApiService(RuntimeEnvironment.getApplication());
    }

    private ServerResponse call(retrofit2.Call<ServerResponse> call) {
        try {
            // Retrofit's body() is null for a non-2xx response.
            return call.execute().body();
        } catch (IOException e) {
            // Turns an IOException into an AssertionError, so callers don't handle checked
            // exceptions and the test fails at this point.
            throw new AssertionError(e);
        }
    }
}
