/*
 * Drives the app's sign-in, sign-up, password-reset and reactivation screens under Robolectric
 * against the local server that TestSupport starts before each test. Each test builds a screen,
 * types and clicks through helpers that settle the main looper after every action, and follows
 * each started intent with TestSupport.next to the screen that comes after it. Results are read
 * from the class name of the started activity, from text anywhere in the window, from
 * SessionManager, from FirebaseAuth's current user and from the QuickBlox user kept by
 * SharedPrefsHelper. The field n makes the phone numbers and emails differ between runs, so
 * sign-ups against the same server do not collide.
 */
package com.ixnefen.mobicare.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.hbb20.CountryCodePicker;
import com.ixnefen.mobicare.Accounts;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.TestSupport;
import com.ixnefen.mobicare.activities.Districts;
import com.ixnefen.mobicare.activities.MainActivity;
import com.ixnefen.mobicare.activities.auth.HealthSpecialistCategories;
import com.ixnefen.mobicare.activities.auth.StartPage;
import com.ixnefen.mobicare.activities.auth.changepassword;
import com.ixnefen.mobicare.activities.auth.forgotPassword;
import com.ixnefen.mobicare.activities.auth.login;
import com.ixnefen.mobicare.activities.auth.reactivate;
import com.ixnefen.mobicare.activities.auth.signupAsdoctor;
import com.ixnefen.mobicare.activities.auth.signupAspatient;
import com.ixnefen.mobicare.activities.auth.verificationCode;
import com.ixnefen.mobicare.activities.doctor.doctorshomepage;
import com.ixnefen.mobicare.activities.patient.patienthomepage;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.utils.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    private Application app;
    /**
     * System.nanoTime() modulo 100 000 000 keeps n to at most eight digits, so "07" + n stays a
     * ten-digit local number at most, e.g. n = 12345678 gives "0712345678".
     */
    private final long n = System.nanoTime() % 100_000_000L;

    @Before
    public void setUp() {
        // Must come first: it points RetroClient at the server and sets up Picasso's provider for
        // this test's application.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Each test starts with no Firebase user, which routed() and the null checks on
        // getCurrentUser rely on.
        FirebaseAuth.getInstance().signOut();
    }

    // ---- jobs

    @Test
    public void splashRoutesByUserType() {
        // Each routed() builds a fresh splash, so it reads the sign-in state at that moment: none
        // goes to StartPage, a patient to patienthomepage, a doctor to doctorshomepage.
        assertEquals(StartPage.class.getName(), routed());
        Accounts.newPatient().signIn(app);
        assertEquals(patienthomepage.class.getName(), routed());
        Accounts.newDoctor().signIn(app);
        assertEquals(doctorshomepage.class.getName(), routed());
    }

    @Test
    public void patientSignsUpAndLogsIn() {
        // The cast in open() is fixed by the declared type, so the button must start
        // signupAspatient.
        signupAspatient signup = open(R.id.signuppatient);
        type(signup, R.id.item14, "Ann Patient");
        ((CountryCodePicker) signup.findViewById(R.id.ccp1)).setCountryForPhoneCode(256);
        // Typed with its leading zero while the picker holds country code 256.
        type(signup, R.id.item15, "07" + n);
        type(signup, R.id.item11, "ann" + n + "@example.com");
        // With step one filled in, "next" shows step two.
        click(signup, R.id.itemnext);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.steptwo).getVisibility());

        click(signup, R.id.termstxt);
        // The terms link starts a viewing intent; only its data is checked, and nothing is opened.
        assertEquals("http://203.0.113.10/mobicare/dashboard/terms.php",
                shadowOf(signup).getNextStartedActivity().getData().toString());

        click(signup, R.id.chooseDistrict);
        // The picker is started for a result; the test builds it from the recorded intent and
        // passes its result back with receiveResult under code 1, the code the picker set.
        ShadowActivity.IntentForResult pick = shadowOf(signup).getNextStartedActivityForResult();
        Districts districts = Robolectric.buildActivity(Districts.class, pick.intent).setup().get();
        TestSupport.settle();
        // Typing "jin" filters the districts; row() lays the list out so the Jinja row exists
        // before it is clicked.
        type(districts, R.id.searchview, "jin");
        row(districts.findViewById(R.id.recycler_view), "Jinja").performClick();
        assertEquals(1, shadowOf(districts).getResultCode());
        shadowOf(signup).receiveResult(pick.intent, 1, shadowOf(districts).getResultIntent());
        assertEquals("Jinja", text(signup, R.id.chooseDistrict));

        click(signup, R.id.radio5);
        // Only the last radio clicked counts: radio5 gives bracket "3", then radio6 replaces it
        // with "4".
        assertEquals("3", signup.getAge_bracket());
        click(signup, R.id.radio6);
        assertEquals("4", signup.getAge_bracket());
        type(signup, R.id.item8, "pass1234");
        type(signup, R.id.item10, "pass1234");
        // Without the terms box ticked, finishing shows the message and creates no Firebase user.
        click(signup, R.id.finalizeme);
        assertTrue(shows(signup, "Agree to the Terms of Use"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        click(signup, R.id.terms);
        // With terms ticked, the account is created; settle() waits for the server before the
        // success dialog is read.
        click(signup, R.id.finalizeme);
        TestSupport.settle();
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(R.id.terms_text_view)).getText().toString().contains("created successfully"));
        // The dialog's done button starts the login screen, which next() picks up.
        done.findViewById(R.id.done).performClick();

        login screen = TestSupport.next(signup);
        logIn(screen, "07" + n, "pass1234");
        assertEquals(patienthomepage.class.getName(), started(screen));
        // Patients are stored with user type "0"; doctors get "1".
        assertEquals("0", new SessionManager(app).usertype());
        assertEquals("ann" + n + "@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void doctorSignsUpWithSpecialityAndLogsIn() {
        // A patient created only so that its phone is already taken when the doctor first tries to
        // sign up.
        Accounts used = Accounts.newPatient();
        signupAsdoctor signup = open(R.id.signupdoctor);
        type(signup, R.id.item1, "Dr Bea");
        ((CountryCodePicker) signup.findViewById(R.id.ccp1)).setCountryForPhoneCode(256);
        // The phone without its first four characters, typed under country code 256.
        type(signup, R.id.item3, used.phone.substring(4));
        type(signup, R.id.item5, "bea" + n + "@example.com");
        click(signup, R.id.itemnext);
        // "next" with terms unticked keeps the second part hidden; ticking terms and pressing
        // again shows it, so the order of these clicks matters.
        assertEquals(View.GONE, signup.findViewById(R.id.lay2).getVisibility());
        click(signup, R.id.terms);
        click(signup, R.id.itemnext);
        assertEquals(View.VISIBLE, signup.findViewById(R.id.lay2).getVisibility());

        // item6 opens the speciality picker for a result.
        click(signup, R.id.item6);
        ShadowActivity.IntentForResult pick = shadowOf(signup).getNextStartedActivityForResult();
        HealthSpecialistCategories categories =
                Robolectric.buildActivity(HealthSpecialistCategories.class, pick.intent).setup().get();
        TestSupport.settle();
        RecyclerView list = categories.findViewById(R.id.recycler_view);
        // "neonat" leaves one row, the one showing Paediatrics, so the search matches more than
        // the visible category name; "surg" likewise leaves only Surgery.
        type(categories, R.id.searchview, "neonat");
        row(list, "Paediatrics");
        assertEquals(1, list.getAdapter().getItemCount());
        type(categories, R.id.searchview, "surg");
        row(list, "Surgery");
        assertEquals(1, list.getAdapter().getItemCount());
        // Clicking a category opens a dialog of its specialists; picking one sets the picker's
        // result, here subcatid "104".
        row(list, "Surgery").performClick();
        Dialog specialists = ShadowDialog.getLatestDialog();
        assertEquals("Specialist Doctors", ((TextView) specialists.findViewById(R.id.title)).getText().toString());
        row(specialists.findViewById(R.id.rvSpecialist), "Neurosurgeon").performClick();
        Intent picked = shadowOf(categories).getResultIntent();
        assertEquals("104", picked.getStringExtra("subcatid"));
        shadowOf(signup).receiveResult(pick.intent, 1, picked);
        assertEquals("Neurosurgeon", text(signup, R.id.item6));

        type(signup, R.id.item7, "REG-" + n);
        type(signup, R.id.item8, "pass1234");
        type(signup, R.id.item10, "pass1234");
        // First try uses the taken phone and must be refused; the retry uses "7" + n with no
        // leading zero.
        click(signup, R.id.itemfinish);
        TestSupport.settle();
        assertTrue(shows(signup, "already exits"));
        type(signup, R.id.item3, "7" + n);
        click(signup, R.id.itemfinish);
        TestSupport.settle();
        // In the dialog after the successful sign-up, item6 leads on to the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.item6).performClick();

        login screen = TestSupport.next(signup);
        logIn(screen, "7" + n, "pass1234");
        assertEquals(doctorshomepage.class.getName(), started(screen));
        SessionManager session = new SessionManager(app);
        assertEquals("1", session.usertype());
        // The Firebase uid is stored as the chat id, and the QuickBlox login is the full number,
        // e.g. "+256" + "7" + n, with password "qb-" plus the main user id.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), session.getKeyFirebasechatid());
        assertEquals("+2567" + n, SharedPrefsHelper.getInstance().getQbUser().getLogin());
        assertEquals("qb-" + session.usermainid(), SharedPrefsHelper.getInstance().getQbUser().getPassword());
    }

    /** The wrong password leaves the user signed out; the number typed with its leading zero signs in. */
    @Test
    public void loginRefusesWrongPassword() {
        Accounts patient = Accounts.newPatient();
        login screen = open(R.id.signin);
        // The phone minus its first four characters, with a leading zero typed back in front.
        logIn(screen, "0" + patient.phone.substring(4), "wrong-pass");
        // A refused login starts no screen, signs nobody into Firebase and stores no user id.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(new SessionManager(app).userid());
        assertTrue(shows(screen, "Wrong phone number or password"));
        logIn(screen, "0" + patient.phone.substring(4), patient.password);
        assertEquals(patienthomepage.class.getName(), started(screen));
        assertEquals(patient.userid, new SessionManager(app).userid());
    }

    /**
     * The code comes by mail only, and the app gets neither it nor the password before the server has
     * checked it: a wrong code is refused; the right one leads to the new password, which then signs
     * in. A new password that the auth account refuses leaves the old one in force on the server too.
     */
    @Test
    public void forgottenPasswordIsReplaced() {
        Accounts patient = Accounts.newPatient();
        login screen = open(R.id.signin);
        click(screen, R.id.forgot);
        forgotPassword forgot = TestSupport.next(screen);
        // The reset is asked for by the account's email.
        type(forgot, R.id.email, patient.email);
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // System.out is swapped for a buffer while the request runs, so the mail text the server
        // prints can be read; finally restores it even if the click or settle throws.
        System.setOut(new PrintStream(mail, true));
        try {
            click(forgot, R.id.sendrequest);
            TestSupport.settle();
        } finally {
            System.setOut(out);
        }
        // Keeps only the digits after "reset code is"; with no such text the whole output is left
        // and the steps below fail.
        String code = mail.toString().replaceAll("(?s).*reset code is (\\d+).*", "$1");
        // peek leaves the intent queued, so next(forgot) can still open it.
        Intent sent = shadowOf(forgot).peekNextStartedActivity();
        assertNull(sent.getStringExtra("code"));
        assertNull(sent.getStringExtra("pass"));
        verificationCode verify = TestSupport.next(forgot);
        // Prefixing "x" makes the code wrong: no screen starts and an error is shown.
        type(verify, R.id.verificationcode, "x" + code);
        click(verify, R.id.sendrequest);
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertTrue(shows(verify, "Incorrect Code"));
        type(verify, R.id.verificationcode, code);
        click(verify, R.id.sendrequest);
        changepassword change = TestSupport.next(verify);
        // "abc" is refused; a separate login screen is built so that the change screen stays open
        // for the retry.
        type(change, R.id.password, "abc");
        click(change, R.id.sendrequest);
        TestSupport.settle();
        assertTrue(shows(change, "Something went wrong"));
        login check = Robolectric.buildActivity(login.class).setup().get();
        logIn(check, patient.phone.substring(4), patient.password);
        assertEquals(patienthomepage.class.getName(), started(check));
        type(change, R.id.password, "newpass99");
        click(change, R.id.sendrequest);
        TestSupport.settle();

        login again = TestSupport.next(change);
        // After the change, the old password no longer starts a home screen and the new one does.
        logIn(again, patient.phone.substring(4), patient.password);
        assertNull(shadowOf(again).getNextStartedActivity());
        logIn(again, patient.phone.substring(4), "newpass99");
        assertEquals(patienthomepage.class.getName(), started(again));
    }

    @Test
    public void oldDoctorAccountIsReactivated() {
        Accounts doctor = Accounts.newDoctor().signIn(app);
        // Dates the doctor's activation 200 days back, so opening the home screen leads to the
        // reactivation screen.
        TestSupport.setActivationDate(doctor.useridmain, LocalDate.now().minusDays(200).toString());
        doctorshomepage old = Robolectric.buildActivity(doctorshomepage.class).setup().get();
        TestSupport.settle();
        reactivate screen = TestSupport.next(old);
        click(screen, R.id.reactivatebutton);
        TestSupport.settle();
        doctorshomepage home = TestSupport.next(screen);
        assertNotNull(home);
        // After reactivating, the new home screen neither starts another screen nor finishes
        // itself.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    /** A phone number already registered is refused, and no account dialog appears; another number then signs up. */
    @Test
    public void signupRefusesUsedPhone() {
        Accounts existing = Accounts.newPatient();
        // Built directly rather than through StartPage, since the start page is not under test
        // here.
        signupAspatient signup = Robolectric.buildActivity(signupAspatient.class).setup().get();
        type(signup, R.id.item14, "Copy Cat");
        ((CountryCodePicker) signup.findViewById(R.id.ccp1)).setCountryForPhoneCode(256);
        type(signup, R.id.item15, "0" + existing.phone.substring(4));
        type(signup, R.id.item11, "copy" + n + "@example.com");
        click(signup, R.id.itemnext);
        // Hands the district result in directly with code 1, skipping the picker.
        signup.onActivityResult(1, 1, new Intent().putExtra("facilityid", "1").putExtra("facilityname", "Kampala"));
        type(signup, R.id.item8, "pass1234");
        type(signup, R.id.item10, "pass1234");
        click(signup, R.id.terms);
        click(signup, R.id.finalizeme);
        TestSupport.settle();
        // The taken number is refused and no screen is started; the retry on the same screen with
        // "07" + n then succeeds.
        assertTrue(shows(signup, "already exits"));
        assertNull(shadowOf(signup).getNextStartedActivity());
        type(signup, R.id.item15, "07" + n);
        click(signup, R.id.finalizeme);
        TestSupport.settle();
        Dialog done = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(R.id.terms_text_view)).getText().toString().contains("created successfully"));
    }

    // ---- helpers

    private String routed() {
        // The splash's wait has to fit in the 3000 ms the looper's clock is moved on; it must then
        // have finished and started one screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(main.isFinishing());
        return started(main);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(int button) {
        StartPage start = Robolectric.buildActivity(StartPage.class).setup().get();
        click(start, button);
        return (T) TestSupport.next(start);
    }

    private static void logIn(login screen, String phone, String password) {
        ((CountryCodePicker) screen.findViewById(R.id.ccp)).setCountryForPhoneCode(256);
        type(screen, R.id.phone, phone);
        type(screen, R.id.password, password);
        click(screen, R.id.signin);
        TestSupport.settle();
    }

    private static String started(Activity from) {
        // Takes the started intent off the queue; with none started it throws
        // NullPointerException, so it is used only where a start is expected.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        // Each action settles the looper so posted work and server answers have finished before
        // the next step.
        TestSupport.settle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.settle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String part) {
        // RecyclerView creates its row views only during layout, so the list is measured and laid
        // out at 1080 by 4000 px first; only rows that fit are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), part)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + part);
    }

    private static boolean shows(Activity a, String part) {
        // Searches the activity's own window from its decor view down.
        return find(a.getWindow().getDecorView(), part);
    }

    /**
     * Depth-first; a TextView matches when its text contains part, and the first match ends the
     * search.
     */
    private static boolean find(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), part)) return true;
            }
        }
        return false;
    }
}
