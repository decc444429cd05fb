/*
 * Robolectric tests for the app's messaging: patient–doctor chat in MessageActivity and the chat
 * list, the patient's tips, reminders and notification lists opened from the home page's second
 * tab, and push handling in MyFirebaseMessagingService. Each test starts the test server through
 * TestSupport, signs in accounts made by Accounts, builds activities and drives them by clicks.
 * After each step it calls TestSupport.settle so pending work finishes before views are read.
 * Shared helpers open a tab tile and return the activity it started, type and send a chat message,
 * collect list rows and their texts, and feed a payload to the messaging service to get back the
 * intent its notification would start.
 */
package com.ixnefen.mobicare.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.messaging.RemoteMessage;
import com.ixnefen.mobicare.Accounts;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.TestSupport;
import com.ixnefen.mobicare.activities.doctor.doctorshomepage;
import com.ixnefen.mobicare.activities.doctor.ui.reminders.RemindersFragment;
import com.ixnefen.mobicare.activities.messaging.HealthTips;
import com.ixnefen.mobicare.activities.messaging.NotificationMessages;
import com.ixnefen.mobicare.activities.messaging.Reminders;
import com.ixnefen.mobicare.activities.messaging.chat;
import com.ixnefen.mobicare.activities.patient.patienthomepage;
import com.ixnefen.mobicare.activities.patient.ui.tips.TipsFragment;
import com.ixnefen.mobicare.fchat.MessageActivity;
import com.ixnefen.mobicare.noti.service.MyFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Robolectric's application, fetched again before every test; used as the context for intents,
     * sign-ins and the notification manager.
     */
    private Application app;

    @Before
    public void setUp() {
        // The server must be running before any account is created or signed in, so this comes
        // first.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A patient writes twice, then the doctor signs in, finds the patient in the chat list and
     * replies. Both chat screens end up with the same three messages in order.
     */
    @Test
    public void patientWritesAndDoctorAnswersFromMessagesTab() {
        Accounts doctor = Accounts.newDoctor();
        Accounts patient = Accounts.newPatient().signIn(app);
        // The "userid" extra names the chat partner by its uid, and the header then shows that
        // partner's name.
        MessageActivity toDoctor = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("userid", doctor.uid)).setup().get();
        TestSupport.settle();
        assertEquals(doctor.name, ((TextView) toDoctor.findViewById(R.id.username)).getText().toString());
        send(toDoctor, "Hello doctor");
        send(toDoctor, "I have a headache");

        doctor.signIn(app);
        doctorshomepage home = Robolectric.buildActivity(doctorshomepage.class).setup().get();
        TestSupport.settle();
        // On the doctor's home page the second tab holds RemindersFragment, and its chats tile
        // opens the chat list.
        chat list = (chat) openTile(home, RemindersFragment.class, R.id.chats);
        assertEquals(Collections.singletonList(patient.name), texts(list, R.id.recycler_view, R.id.username));
        rows(list, R.id.recycler_view).get(0).performClick();
        // TestSupport.next hands back the activity that the row click started.
        MessageActivity toPatient = TestSupport.next(list);
        assertEquals(patient.name, ((TextView) toPatient.findViewById(R.id.username)).getText().toString());
        send(toPatient, "Rest and drink water");

        List<String> all = Arrays.asList("Hello doctor", "I have a headache", "Rest and drink water");
        assertEquals(all, texts(toPatient, R.id.recycler_view, R.id.show_message));
        assertEquals(all, texts(toDoctor, R.id.recycler_view, R.id.show_message));
    }

    @Test
    public void chatListHoldsEachPartnerOnceNewestFirst() {
        Accounts a = Accounts.newDoctor();
        Accounts b = Accounts.newDoctor();
        Accounts patient = Accounts.newPatient().signIn(app);
        sendTo(a);
        sendTo(b);
        chat list = Robolectric.buildActivity(chat.class).setup().get();
        TestSupport.settle();
        // b was messaged last, so b comes before a.
        assertEquals(Arrays.asList(b.name, a.name), texts(list, R.id.recycler_view, R.id.username));
        sendTo(a);
        // Messaging a again reorders the open list to a, b without adding a second row for a.
        assertEquals(Arrays.asList(a.name, b.name), texts(list, R.id.recycler_view, R.id.username));
        assertEquals(View.GONE, list.findViewById(R.id.es_layout).getVisibility());
        a.signIn(app);
        chat other = Robolectric.buildActivity(chat.class).setup().get();
        TestSupport.settle();
        // From a's side the list shows only the patient, even though b also received messages.
        assertEquals(Collections.singletonList(patient.name), texts(other, R.id.recycler_view, R.id.username));
    }

    @Test
    public void patientReadsTipsRemindersAndMessagesFromMessagingTab() {
        String uid = samplePatient();
        patienthomepage home = Robolectric.buildActivity(patienthomepage.class).setup().get();
        TestSupport.settle();

        HealthTips tips = (HealthTips) openTile(home, TipsFragment.class, R.id.healthtips);
        assertEquals(3, texts(tips, R.id.recyclerview, R.id.item1).size());
        assertEquals("Drink at least eight glasses of water a day.", texts(tips, R.id.recyclerview, R.id.item1).get(0));
        // item3 is the marker that openFirstUnread expects on an unread row, and tips show none.
        assertEquals(View.GONE, rows(tips, R.id.recyclerview).get(0).findViewById(R.id.item3).getVisibility());

        Reminders reminders = (Reminders) openTile(home, TipsFragment.class, R.id.reminders);
        assertEquals(Arrays.asList("Take your blood pressure tablet after breakfast.", "Your appointment is tomorrow at 10:00."),
                texts(reminders, R.id.recyclerview, R.id.item1));
        openFirstUnread(reminders);
        // Opening the reminder sets the read field of its Firestore document to true.
        assertEquals(true, read("messages/" + uid + "/reminders", "rem1"));

        NotificationMessages messages = (NotificationMessages) openTile(home, TipsFragment.class, R.id.notificationmessages);
        assertEquals("Your appointment request has been confirmed.", texts(messages, R.id.recyclerview, R.id.item1).get(0));
        openFirstUnread(messages);
        assertEquals(true, read("messages/" + uid + "/notificationmessages", "msg1"));
    }

    @Test
    public void pushPostsNotificationThatOpensPatientHomeWithReminders() {
        Accounts.newPatient().signIn(app);
        Intent target = push("{\"title\":\"Reminder\",\"message\":\"Take your tablet\",\"image\":\"\","
                + "\"timestamp\":\"2024-05-03 07:30\",\"payload\":{\"issueID\":\"rem1\"}}");
        assertEquals(patienthomepage.class.getName(), target.getComponent().getClassName());
        assertEquals("rem1", target.getStringExtra("notidata"));
        patienthomepage home = Robolectric.buildActivity(patienthomepage.class, target).setup().get();
        TestSupport.settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof RemindersFragment);
        assertTrue(TestSupport.next(home) instanceof Reminders);
    }

    @Test
    public void notificationTargetFollowsUserType() {
        Accounts.newDoctor().signIn(app);
        Intent target = push("{\"title\":\"T\",\"message\":\"M\",\"image\":\"\",\"timestamp\":\"t\",\"payload\":{\"issueID\":\"9\"}}");
        assertEquals(doctorshomepage.class.getName(), target.getComponent().getClassName());
        assertEquals("9", target.getStringExtra("notidata"));
        // a second push, the first unopened, opens its own issue
        assertEquals("10", push("{\"title\":\"T\",\"message\":\"M\",\"image\":\"\",\"timestamp\":\"t\",\"payload\":{\"issueID\":\"10\"}}")
                .getStringExtra("notidata"));
        // without issueID, or with a notification body only, nothing is posted
        assertNull(push("{\"title\":\"T\",\"message\":\"M\",\"image\":\"\",\"timestamp\":\"t\",\"payload\":{}}"));
        assertNull(push(null));
    }

    /**
     * Clears earlier notifications, hands one message to the service and returns the intent the
     * posted notification would start, or null when nothing was posted.
     */
    private Intent push(String data) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Without the cancel, a notification from an earlier push in the same test would be read
        // back as this one's.
        nm.cancelAll();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A non-null payload goes in under the "data" key. With null, the message has no data map
        // and only the text "Hello", which is the body-only case.
        service.onMessageReceived(new RemoteMessage("server",
                data == null ? null : Collections.singletonMap("data", data), data == null ? "Hello" : null));
        // Reads the notification posted with id 0. The method returns null when none was posted.
        Notification n = shadowOf(nm).getNotification(0);
        return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Opens a new chat screen with the given account and sends "Hi". Each call builds its own
     * activity.
     */
    private void sendTo(Accounts to) {
        send(Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("userid", to.uid)).setup().get(), "Hi");
    }

    private static void send(MessageActivity chat, String text) {
        // Robolectric's clock stands still between steps: let a second pass, as between two messages typed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) chat.findViewById(R.id.text_send)).setText(text);
        // The settle lets the sent message be stored and shown before the caller reads the list.
        chat.findViewById(R.id.btn_send).performClick();
        TestSupport.settle();
    }

    /** Shows the given tab fragment of the home page (tab 1) and taps one of its tiles. */
    private static Activity openTile(AppCompatActivity home, Class<? extends Fragment> tab, int tile) {
        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        // The settle lets the tab switch commit before the fragment is looked up.
        TestSupport.settle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Fails early when the tab shows another fragment than the test expects.
        assertTrue(tab.isInstance(shown));
        shown.getView().findViewById(tile).performClick();
        Activity next = TestSupport.next(home);
        assertNotNull(next);
        return next;
    }

    /**
     * Expects the first row to be unread and the second read. Opening the first shows a dialog,
     * and once the dialog is closed the row must lose its unread marker.
     */
    private static void openFirstUnread(Activity list) {
        View row = rows(list, R.id.recyclerview).get(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.item3).getVisibility());
        // The list needs at least two rows, or get(1) throws.
        assertEquals(View.GONE, rows(list, R.id.recyclerview).get(1).findViewById(R.id.item3).getVisibility());
        row.performClick();
        TestSupport.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Advances the clock two seconds so that work posted with a delay after the dialog closes
        // can run before the row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, rows(list, R.id.recyclerview).get(0).findViewById(R.id.item3).getVisibility());
    }

    /**
     * Scans the collection's documents and returns the read field of the one whose id matches, or
     * null when no document has that id.
     */
    private static Object read(String collection, String id) {
        for (QueryDocumentSnapshot d : FirebaseFirestore.getInstance().collection(collection).get().getResult()) {
            if (d.getId().equals(id)) {
                return d.get("read");
            }
        }
        return null;
    }

    /** Signs in the user whose reminders and messages the sample Firestore file holds. */
    private static String samplePatient() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // If signing in does not succeed, the account is created instead. A current user must
        // exist by the next line in either case.
        if (!auth.signInWithEmailAndPassword("patient@example.com", "secret12").isSuccessful()) {
            auth.createUserWithEmailAndPassword("patient@example.com", "secret12");
        }
        String uid = auth.getCurrentUser().getUid();
        Map<String, String> user = new HashMap<>();
        user.put("id", uid);
        user.put("username", "Sample Patient");
        user.put("imageURL", "default");
        // Writes a Users record for this uid so that screens looking the user up find a name and a
        // picture value.
        FirebaseDatabase.getInstance().getReference("Users").child(uid).setValue(user);
        TestSupport.settle();
        return uid;
    }

    /**
     * Collects only the rows currently attached to the RecyclerView, in child order. Nothing here
     * forces a layout.
     */
    private static List<View> rows(Activity activity, int list) {
        RecyclerView rv = activity.findViewById(list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    /**
     * Reads one TextView per row. A row without that id, or with a view of another type, makes the
     * call throw.
     */
    private static List<String> texts(Activity activity, int list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity, list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
