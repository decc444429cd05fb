/*
 * Exercises audio and video calls between patients and doctors under Robolectric: placing a call
 * from the patient's list of doctors, receiving one through a push, and the checks before a call
 * starts, namely chat login, permissions and at most six opponents. Setup logs out of chat and
 * clears the current WebRTC session so each test starts with neither; patientOf books an
 * appointment through the API so the doctor shows in the patient's list. Services the app starts
 * are run with TestSupport.runServices, and started intents are followed with TestSupport.next or
 * built directly. Private members of mydoctors are reached by reflection to read and set the users
 * chosen for a call.
 */
package com.ixnefen.mobicare.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnefen.mobicare.Accounts;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.TestSupport;
import com.ixnefen.mobicare.activities.doctor.mypatients;
import com.ixnefen.mobicare.activities.patient.mydoctors;
import com.ixnefen.mobicare.quickblox.activities.CallActivity;
import com.ixnefen.mobicare.quickblox.activities.PermissionsActivity;
import com.ixnefen.mobicare.quickblox.services.CallService;
import com.ixnefen.mobicare.quickblox.services.LoginService;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.PushNotificationSender;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.quickblox.utils.WebRtcSessionManager;
import com.ixnefen.mobicare.utils.RetroClient;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Application app;

    @Before
    public void setUp() {
        // Must run before patientOf uses RetroClient.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Logging out and clearing the session keeps a chat login or call from an earlier test
        // from leaking in.
        LoginService.logout(app);
        WebRtcSessionManager.getInstance(app).setCurrentSession(null);
    }

    @Test
    public void patientCallsDoctorFromMyDoctorsAndHangsUp() throws Exception {
        Accounts doctor = Accounts.newDoctor();
        patientOf(doctor);
        // All call permissions granted, so the call starts without PermissionsActivity.
        shadowOf(app).grantPermissions(Consts.PERMISSIONS);
        mydoctors list = Robolectric.buildActivity(mydoctors.class).setup().get();
        // Runs the services the screen started while opening, so chat is logged in before the call
        // button is pressed; unlike the third test, where the click itself has to log in.
        TestSupport.runServices();
        TestSupport.settle();
        // row() also asserts that the list holds exactly the one doctor.
        row(list).findViewById(R.id.audiocall).performClick();

        CallActivity call = TestSupport.next(list);
        assertNotNull(call);
        // next() took the call screen off the queue; a second null shows only one screen was
        // started.
        assertNull(TestSupport.next(list));
        assertEquals(doctor.name, text(call, R.id.call_opponent_name));
        assertEquals("Audio call", text(call, R.id.call_type));
        // An outgoing call has no accept button.
        assertEquals(View.GONE, call.findViewById(R.id.call_accept).getVisibility());
        // CallService is the first service started after the click.
        assertEquals(CallService.class.getName(), TestSupport.runServices().get(0));
        QBRTCSession session = WebRtcSessionManager.getInstance(app).getCurrentSession();
        // The session's only opponent is the doctor's main user id.
        assertEquals(Arrays.asList(Integer.valueOf(doctor.useridmain)), session.getOpponents());
        Field selected = mydoctors.class.getDeclaredField("selectedUsers");
        selected.setAccessible(true);
        // The entry at index 1 of selectedUsers carries no password.
        assertNull(((List<QBUser>) selected.get(list)).get(1).getPassword());

        // Hanging up finishes the screen, closes the session and clears it from the manager.
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(call.isFinishing());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
        Intent stopped;
        List<String> stoppedNames = new ArrayList<>();
        // Drains the stopped-service queue so CallService is found wherever it stands in it.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            stoppedNames.add(stopped.getComponent().getClassName());
        }
        assertTrue(stoppedNames.contains(CallService.class.getName()));
    }

    @Test
    public void doctorAcceptsIncomingCall() {
        Accounts doctor = Accounts.newDoctor().signIn(app);
        // Starts chat login with the QuickBlox user stored at sign-in, then runs it, so the doctor
        // can receive.
        LoginService.start(app, SharedPrefsHelper.getInstance().getQbUser());
        TestSupport.runServices();
        Accounts patient = Accounts.newPatient();

        // ring(callee, caller, video): here the patient video-calls the doctor.
        CallActivity call = ring(doctor, patient, true);
        assertEquals(patient.name, text(call, R.id.call_opponent_name));
        assertEquals("Video call", text(call, R.id.call_type));
        assertEquals("Incoming call", text(call, R.id.call_status));
        assertEquals(View.GONE, call.findViewById(R.id.call_hangup).getVisibility());
        // The flag is read with the opposite default each time, so a missing key fails both
        // checks: true only if stored true, later false only if stored false.
        assertTrue(SharedPrefsHelper.getInstance().get("conversation_reason", false));

        // Accepting connects the session and swaps accept for hangup.
        call.findViewById(R.id.call_accept).performClick();
        QBRTCSession session = WebRtcSessionManager.getInstance(app).getCurrentSession();
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CONNECTED, session.getState());
        assertEquals(View.VISIBLE, call.findViewById(R.id.call_hangup).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.call_accept).getVisibility());
        assertEquals("In call", text(call, R.id.call_status));
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(call.isFinishing());
        assertFalse(SharedPrefsHelper.getInstance().get("conversation_reason", true));

        // a second call is rejected; a call for someone else never rings here
        call = ring(doctor, patient, false);
        assertEquals("Audio call", text(call, R.id.call_type));
        // The session is read before reject, so its state can be checked after the screen closes.
        session = WebRtcSessionManager.getInstance(app).getCurrentSession();
        call.findViewById(R.id.call_reject).performClick();
        assertTrue(call.isFinishing());
        assertEquals(QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
        // This push is addressed to the patient while the doctor is signed in, so no call screen
        // starts and ring returns null.
        assertNull(ring(patient, doctor, true));
    }

    @Test
    public void callNeedsChatLoginPermissionsAndAtMostSixOpponents() throws Exception {
        Accounts doctor = Accounts.newDoctor();
        patientOf(doctor);
        mydoctors list = Robolectric.buildActivity(mydoctors.class).setup().get();
        TestSupport.settle();
        // No services were run, so chat is not logged in; clearing the queue makes the
        // LoginService started by the click the first one runServices returns.
        shadowOf(app).clearStartedServices();

        // not logged into chat yet: log in again and say so, no call
        row(list).findViewById(R.id.videocall).performClick();
        assertEquals(app.getString(R.string.dlg_relogin_wait), ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.next(list));
        assertEquals(LoginService.class.getName(), TestSupport.runServices().get(0));
        assertTrue(QBChatService.getInstance().isLoggedIn());

        // permissions missing: they are asked for, and no call starts
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        row(list).findViewById(R.id.videocall).performClick();
        Intent ask = shadowOf(list).getNextStartedActivity();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
        // Built from the recorded intent, it asks for both permissions.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions));
        // A denied answer finishes the screen with a toast.
        permissions.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        assertEquals(app.getString(R.string.permissions_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With camera now granted, only RECORD_AUDIO is asked for.
        PermissionsActivity.startActivity(list, false, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        permissions = TestSupport.next(list);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(permissions).getLastRequestedPermission().requestedPermissions));

        // more than six opponents are refused
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        List<QBUser> seven = new ArrayList<>();
        // Seven users with ids 1 to 7, one over the limit of six.
        for (int i = 1; i <= 7; i++) {
            QBUser user = new QBUser();
            user.setId(i);
            seven.add(user);
        }
        Field selected = mydoctors.class.getDeclaredField("selectedUsers");
        selected.setAccessible(true);
        selected.set(list, seven);
        Method startCall = mydoctors.class.getDeclaredMethod("startCall", boolean.class);
        startCall.setAccessible(true);
        // startCall is invoked directly, bypassing the row click, on the seven users set above.
        startCall.invoke(list, false);
        assertEquals("A call can have at most 6 people", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
    }

    @Test
    public void doctorCallAsksForPermissionsBeforeStarting() throws Exception {
        Accounts doctor = Accounts.newDoctor();
        patientOf(doctor);
        doctor.signIn(app);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        mypatients screen = Robolectric.buildActivity(mypatients.class).setup().get();
        // Runs the chat login the screen started, so the click reaches the permission check.
        TestSupport.runServices();
        TestSupport.settle();
        RecyclerView rows = screen.findViewById(R.id.pendingview);
        rows.getChildAt(0).findViewById(R.id.videocall).performClick();
        assertEquals(PermissionsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(WebRtcSessionManager.getInstance(app).getCurrentSession());
    }

    /** A patient, signed in, with one appointment with the doctor (who works freelance every day). */
    private Accounts patientOf(Accounts doctor) throws Exception {
        Accounts patient = Accounts.newPatient();
        String all = "MON,TUE,WED,THU,FRI,SAT,SUN";
        // Fields joined with "?::?": doctor id, "f", all seven days, 08:00 AM to 05:00 PM each
        // day, "9" per day, an empty field and "1000".
        RetroClient.getApiService(app).addmyfacility(String.join("?::?", doctor.userid, "f", all,
                "08:00 AM,08:00 AM,08:00 AM,08:00 AM,08:00 AM,08:00 AM,08:00 AM",
                "05:00 PM,05:00 PM,05:00 PM,05:00 PM,05:00 PM,05:00 PM,05:00 PM", "9,9,9,9,9,9,9", "", "1000"))
                .execute();
        // Tomorrow in dd/MM/yyyy, as the request expects; the 10:00 AM slot falls inside the hours
        // above.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        assertEquals("success", RetroClient.getApiService(app).requestAppoint(String.join("?::?",
                patient.userid, tomorrow, doctor.userid, "f", "10:00 AM")).execute().body().getRegister());
        // Signed in last, so the session belongs to the patient.
        return patient.signIn(app);
    }

    /** The caller's app sends the push; the callee's side opens the call screen, or nothing. */
    private CallActivity ring(Accounts callee, Accounts caller, boolean video) {
        ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(Integer.valueOf(callee.useridmain)));
        // Ids and names are given caller first, then callee; a fresh random UUID goes with each
        // ring.
        PushNotificationSender.sendPushMessage(ids, caller.name, UUID.randomUUID().toString(),
                caller.useridmain + "," + callee.useridmain, caller.name + "," + callee.name, video);
        TestSupport.settle();
        // The call screen is started from the application, so the app's queue is read rather than
        // an activity's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // An incoming call must carry conversation_reason set to true.
        assertTrue(intent.getBooleanExtra("conversation_reason", false));
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** Runs the LoginService starts as Android would; returns the class names of all started services. */
    private static View row(mydoctors list) {
        // Asserts the list holds exactly one row, the doctor from patientOf, and returns its first
        // child view.
        RecyclerView rows = list.findViewById(R.id.lvalle_insurances);
        assertEquals(1, rows.getAdapter().getItemCount());
        return rows.getChildAt(0);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
