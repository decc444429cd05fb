/*
 * Robolectric tests that drive the doctor screens of the app against a test server, clicking
 * views, answering dialogs and pickers, then checking both what each screen shows and what the
 * server returns through direct ApiService calls. setUp starts the server and signs in a new
 * doctor for every test. Helpers seed facility schedules and appointments straight through the
 * API, so each test begins from a known server state before any screen is opened. Rows are found
 * by laying out a RecyclerView and searching its children's text. Dialogs are read as the latest
 * one Robolectric recorded, so each step acts on the dialog its click just opened, with
 * TestSupport.settle called before the next assertion reads the result.
 */
package com.ixnefen.mobicare.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixnefen.mobicare.Accounts;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.TestSupport;
import com.ixnefen.mobicare.activities.auth.login;
import com.ixnefen.mobicare.activities.auth.reactivate;
import com.ixnefen.mobicare.activities.doctor.FacilityList;
import com.ixnefen.mobicare.activities.doctor.PatientHistory;
import com.ixnefen.mobicare.activities.doctor.doctorshomepage;
import com.ixnefen.mobicare.activities.doctor.mypatients;
import com.ixnefen.mobicare.activities.doctor.myfacilities;
import com.ixnefen.mobicare.activities.doctor.paymentmethods;
import com.ixnefen.mobicare.activities.doctor.seepatienthere;
import com.ixnefen.mobicare.activities.doctor.settings;
import com.ixnefen.mobicare.activities.doctor.todaysAppintments;
import com.ixnefen.mobicare.activities.doctor.transactions;
import com.ixnefen.mobicare.activities.patient.DoctorsListPatientSide;
import com.ixnefen.mobicare.utils.ApiService;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.pojocontitem_main;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DoctorTest {

    /**
     * Seven day names, each led by a comma; it pairs with the ",08:00 AM".repeat(7), ",05:00
     * PM".repeat(7) and ",20".repeat(7) strings so that each day has a start, an end and a limit
     * at the same position.
     */
    private static final String ALL = ",MON,TUE,WED,THU,FRI,SAT,SUN";
    private Application app;
    /**
     * The signed-in doctor; its userid, name, phone and password feed every request and assertion.
     */
    private Accounts doctor;

    @Before
    public void setUp() {
        // Each test gets a fresh doctor account, so appointment counts and facility schedules seen
        // by one test never include another test's data.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        doctor = Accounts.newDoctor().signIn(app);
    }

    // ---- jobs

    @Test
    public void homeGreetsOpensTilesMenuAndLogsOut() {
        doctorshomepage home = home();
        // The greeting is built from the doctor's account name.
        assertEquals("Hello " + doctor.name, text(home, R.id.title));
        // Tile v11 is expected to start the settings screen.
        home.findViewById(R.id.v11).performClick();
        TestSupport.settle();
        assertEquals(settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The popup's click listener is invoked directly with the about item, rather than by
        // clicking a rendered menu entry.
        home.findViewById(R.id.popmenu).performClick();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.about));
        // The bord view in the about dialog closes it, which the next line checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.bord).performClick();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // Back after switching tabs leaves the home page, not an empty screen
        doctorshomepage.Companion.getBottomNavigation().setCurrentItem(1);
        // Settling after the tab switch lets the switch finish before back is pressed.
        TestSupport.settle();
        home.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(home.isFinishing());
        // Selecting the third bottom tab logs out and starts the login screen.
        doctorshomepage.Companion.getBottomNavigation().setCurrentItem(2);
        assertEquals(login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pendingRequestsConfirmPostponeReferDecline() throws IOException {
        // Gives facility "1" a schedule on every day from 08:00 AM to 05:00 PM, so the bookings
        // below can be made for tomorrow.
        schedule();
        // Each patient is booked at a distinct time so its row can be located by that time text.
        String confirm = book(Accounts.newPatient(), tomorrow(), "09:00 AM");
        String postpone = book(Accounts.newPatient(), tomorrow(), "09:15 AM");
        String decline = book(Accounts.newPatient(), tomorrow(), "09:30 AM");
        mypatients patients = (mypatients) openTile(R.id.v3);
        RecyclerView list = patients.findViewById(R.id.pendingview);

        // Confirming starts seepatienthere for a result; the test builds that activity with the
        // same intent, taps a facility row, then hands its result back to mypatients with
        // receiveResult.
        row(list, "09:00 AM").findViewById(R.id.acceptbut).performClick();
        dialog().findViewById(R.id.confirm_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(patients).getNextStartedActivityForResult();
        seepatienthere where = Robolectric.buildActivity(seepatienthere.class, pick.intent).setup().get();
        TestSupport.settle();
        row(where.findViewById(R.id.listview), "Mulago").performClick();
        shadowOf(patients).receiveResult(pick.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());
        TestSupport.settle();
        assertTrue(shows(patients, "Appointment Confirmed, Patient will be notified."));
        // After confirming, the appointment is looked up in the status "1" list and its item6 is
        // expected to be "1".
        assertEquals("1", appointment("1", confirm).getItem6());

        row(list, "09:15 AM").findViewById(R.id.acceptbut).performClick();
        dialog().findViewById(R.id.postpone_button).performClick();
        // 15:30 on the picker appears as "03:30 PM", and the appointment stays in the status "0"
        // list.
        pickTime(15, 30);
        assertTrue(appointment("0", postpone).getItem2().contains("03:30 PM"));

        row(list, "09:30 AM").findViewById(R.id.acceptbut).performClick();
        // Clearing started activities first ensures the intent read next is the referral, not the
        // earlier seepatienthere launch.
        shadowOf(patients).clearNextStartedActivities();
        dialog().findViewById(R.id.refer_patient).performClick();
        Intent refer = shadowOf(patients).getNextStartedActivity();
        assertEquals(DoctorsListPatientSide.class.getName(), refer.getComponent().getClassName());
        // The referral passes "1|" followed by the appointment id as the appointmentType extra.
        assertEquals("1|" + decline, refer.getStringExtra("appointmentType"));

        row(list, "09:30 AM").findViewById(R.id.declinebtn).performClick();
        Dialog d = dialog();
        // The same dialog reference d is still used after cancelbutton is pressed, both to type
        // the reason and to submit it.
        d.findViewById(R.id.cancelbutton).performClick();
        ((EditText) d.findViewById(R.id.reason)).setText("Away that day");
        d.findViewById(R.id.cancelappointment).performClick();
        TestSupport.settle();
        assertTrue(shows(patients, "Appointment cancelled, Patient will be notified."));
        // The typed decline reason is stored in item21 of the appointment, now in the status "2"
        // list.
        assertEquals("Away that day", appointment("2", decline).getItem21());
    }

    @Test
    public void confirmedCompleteWithReviewDateThenCancel() throws IOException {
        schedule();
        String first = confirmed(Accounts.newPatient(), "10:00 AM");
        confirmed(Accounts.newPatient(), "10:15 AM");
        String third = confirmed(Accounts.newPatient(), "10:30 AM");
        // Opens mypatients on its second page, where confirmed appointments are listed.
        mypatients patients = confirmed();
        RecyclerView list = patients.findViewById(R.id.recyclerView);
        // the list is no longer polled once the screen has gone
        ActivityController<mypatients> gone = Robolectric.buildActivity(mypatients.class).setup();
        ((ViewPager) gone.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.settle();
        RecyclerView goneList = gone.get().findViewById(R.id.recyclerView);
        RecyclerView.Adapter<?> shown = goneList.getAdapter();
        // A second mypatients screen is destroyed after its adapter is captured. Sixteen seconds
        // of main-looper time then pass, and assertSame checks that no new adapter was attached to
        // the dead list.
        gone.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        TestSupport.settle();
        assertSame(shown, goneList.getAdapter());

        // The first completion picks a review date; the second does not, so a leftover value from
        // the first would show up on the second.
        complete(list, "10:00 AM", true);
        assertTrue(shows(patients, "Appointment Completed, Remind the patient to rate."));
        // Completed appointments are looked up with status "3"; item20 holds the typed notes.
        pojocontitem_main done = appointment("3", first);
        assertEquals("Fever, malaria test", done.getItem20());
        complete(list, "10:15 AM", false);
        // the review date picked for the first appointment is not sent with the second
        assertNull(raw(api().getMyAppointments("3?::?" + patientOf("10:15 AM"))).getDatalist().get(0).getItem22());

        // Cancelling a confirmed appointment goes through its item6 menu (radio2), a reason field
        // and cancel_layout_cancelbut.
        row(list, "10:30 AM").findViewById(R.id.item6).performClick();
        Dialog d = dialog();
        d.findViewById(R.id.radio2).performClick();
        ((EditText) d.findViewById(R.id.reason)).setText("Emergency");
        d.findViewById(R.id.cancel_layout_cancelbut).performClick();
        TestSupport.settle();
        assertEquals("Emergency", appointment("2", third).getItem21());
    }

    @Test
    public void confirmedRescheduleReferApproveCashAndChangeTimeRequests() throws IOException {
        schedule();
        Accounts cash = Accounts.newPatient();
        String paid = confirmed(cash, "11:00 AM");
        // A booking request is sent for the first patient's appointment, giving radio3 a cash
        // payment to approve; the result is checked through item17.
        raw(api().requestBooking(cash.userid + "?::?" + paid));
        Accounts asks = Accounts.newPatient();
        String approve = confirmed(asks, "11:15 AM");
        // The second and third patients ask to move their appointments to 04:00 PM and 05:00 PM;
        // one request is approved and one declined below.
        raw(api().changeappointmentRequestPatient(approve + "?::?04:00 PM"));
        Accounts asks2 = Accounts.newPatient();
        String refuse = confirmed(asks2, "11:30 AM");
        raw(api().changeappointmentRequestPatient(refuse + "?::?05:00 PM"));
        mypatients patients = confirmed();
        RecyclerView list = patients.findViewById(R.id.recyclerView);

        row(list, "11:00 AM").findViewById(R.id.item6).performClick();
        dialog().findViewById(R.id.radio3).performClick();
        TestSupport.settle();
        assertTrue(shows(patients, "Cash Payment Approved, Patient Will Be Notified."));
        assertEquals("1", appointment("1", paid).getItem17());

        row(list, "11:00 AM").findViewById(R.id.item6).performClick();
        // radio5 reschedules through a time picker; 8:45 becomes "08:45 AM" in item2.
        dialog().findViewById(R.id.radio5).performClick();
        pickTime(8, 45);
        assertTrue(appointment("1", paid).getItem2().contains("08:45 AM"));

        // The row is now found by its new time, because rescheduling changed the text it shows.
        row(list, "08:45 AM").findViewById(R.id.item6).performClick();
        shadowOf(patients).clearNextStartedActivities();
        dialog().findViewById(R.id.refer_patient).performClick();
        assertEquals("1|" + paid, shadowOf(patients).getNextStartedActivity().getStringExtra("appointmentType"));

        row(list, "11:15 AM").findViewById(R.id.approve).performClick();
        pickTime(16, 0);
        assertTrue(appointment("1", approve).getItem2().contains("04:00 PM"));
        // Approving moves the time to what the picker sets and leaves item18 at "0".
        assertEquals("0", appointment("1", approve).getItem18());
        row(list, "11:30 AM").findViewById(R.id.decline).performClick();
        TestSupport.settle();
        // Declining keeps the original 11:30 AM time, and item18 also ends at "0".
        assertTrue(appointment("1", refuse).getItem2().contains("11:30 AM"));
        assertEquals("0", appointment("1", refuse).getItem18());
    }

    @Test
    public void todaysAppointmentsCompleteCancelReschedule() throws IOException {
        schedule();
        // These three are confirmed for today rather than tomorrow so the v10 screen lists them.
        String done = confirmed(Accounts.newPatient(), today(), "07:00 AM");
        String moved = confirmed(Accounts.newPatient(), today(), "07:15 AM");
        String dropped = confirmed(Accounts.newPatient(), today(), "07:30 AM");
        todaysAppintments screen = (todaysAppintments) openTile(R.id.v10);
        RecyclerView list = screen.findViewById(R.id.listview);
        // The account is new, so the count is exactly the three appointments made above.
        assertEquals(3, list.getAdapter().getItemCount());

        row(list, "07:00 AM").findViewById(R.id.item6).performClick();
        Dialog d = dialog();
        d.findViewById(R.id.radio1).performClick();
        ((RatingBar) d.findViewById(R.id.ratingbar)).setRating(5);
        ((EditText) d.findViewById(R.id.notes)).setText("Recovered");
        d.findViewById(R.id.complete_appointment).performClick();
        TestSupport.settle();
        assertTrue(shows(screen, "Appointment Completed, Remind the patient to rate."));
        assertEquals("Recovered", appointment("3", done).getItem20());

        row(list, "07:15 AM").findViewById(R.id.item6).performClick();
        dialog().findViewById(R.id.radio5).performClick();
        pickTime(13, 5);
        assertTrue(appointment("1", moved).getItem2().contains("01:05 PM"));

        row(list, "07:30 AM").findViewById(R.id.item6).performClick();
        d = dialog();
        // This screen's cancel dialog uses ccmessage and cancel_appointment, not the reason and
        // cancel_layout_cancelbut ids of the mypatients dialog.
        d.findViewById(R.id.radio2).performClick();
        ((EditText) d.findViewById(R.id.ccmessage)).setText("Clinic closed");
        d.findViewById(R.id.cancel_appointment).performClick();
        TestSupport.settle();
        assertEquals("Clinic closed", appointment("2", dropped).getItem21());
    }

    @Test
    public void patientHistoryShowsReasonsAndNotes() throws IOException {
        schedule();
        String cancelled = confirmed(Accounts.newPatient(), "12:00 PM");
        // The cancel and completion are made directly through the API, with fields joined by
        // "?::?", so that only the history screen is under test.
        raw(api().cancelappointment(cancelled + "?::?Doctor travelling"));
        String completed = confirmed(Accounts.newPatient(), "12:15 PM");
        raw(api().completeappointment(completed + "?::?4.0?::?1?::?Rest and fluids?::?ok?::?null"));
        PatientHistory history = (PatientHistory) openTile(R.id.v12);
        RecyclerView list = history.findViewById(R.id.listview);
        // Both the cancelled and the completed appointment appear in the history list.
        assertEquals(2, list.getAdapter().getItemCount());

        View row = row(list, "12:00 PM");
        assertEquals("Cancelled", ((TextView) row.findViewById(R.id.item3)).getText().toString());
        row.findViewById(R.id.diagnosisbtn).performClick();
        // For a cancelled row, the diagnosis dialog shows the cancel reason in cancelreason and
        // labels it as the doctor's reason in cancetype.
        assertEquals("Doctor travelling", ((TextView) dialog().findViewById(R.id.cancelreason)).getText().toString());
        assertEquals("Doctors Reason", ((TextView) dialog().findViewById(R.id.cancetype)).getText().toString());
        row = row(list, "12:15 PM");
        assertEquals("Completed", ((TextView) row.findViewById(R.id.item3)).getText().toString());
        row.findViewById(R.id.diagnosisbtn).performClick();
        // For a completed row, the same cancelreason view holds the completion notes.
        assertEquals("Rest and fluids", ((TextView) dialog().findViewById(R.id.cancelreason)).getText().toString());
    }

    @Test
    public void settingsProfileBalanceMethodsAccountTypeAndPassword() throws IOException {
        // create() alone leaves the screen un-resumed, so profile is clicked before the profile
        // data has loaded; a dialog must still appear.
        settings early = Robolectric.buildActivity(settings.class).create().get();
        early.findViewById(R.id.profile).performClick(); // before the profile has come
        assertTrue(dialog().isShowing());
        settings screen = (settings) openTile(R.id.v11);
        screen.findViewById(R.id.profile).performClick();
        Dialog d = dialog();
        // bio2 shows the second "|" part of the stored code.
        assertEquals("Bio two", ((TextView) d.findViewById(R.id.bio2)).getText().toString());
        ((EditText) d.findViewById(R.id.full_name)).setText("Dr Renamed");
        ((EditText) d.findViewById(R.id.bio3)).setText("Surgeon");
        ((EditText) d.findViewById(R.id.phone2)).setText("772000111");
        d.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        ServerResponse profile = raw(api().getProfile(doctor.userid));
        assertEquals("Dr Renamed", profile.getFullname());
        // Editing bio3 replaces only the third "|" part of the code; the first two parts keep
        // their values.
        assertEquals("Bio one|Bio two|Surgeon", profile.getCode());
        // endsWith is used because the stored phone may carry something before the typed digits.
        assertTrue(profile.getPhone2().endsWith("772000111"));

        screen.findViewById(R.id.accountbalance).performClick();
        TestSupport.settle();
        // A new doctor's balance reads "0".
        assertEquals("0", ((TextView) dialog().findViewById(R.id.balance)).getText().toString());

        // A schedule is added first so that facility "1" appears in the payment methods list.
        schedule();
        screen.findViewById(R.id.paymethods).performClick();
        // TestSupport.next returns the activity the click started, typed to the receiving
        // variable.
        paymentmethods methods = TestSupport.next(screen);
        TestSupport.settle();
        row(methods.findViewById(R.id.listview), "Mulago").performClick();
        assertEquals("Mulago Hospital Collections", ((TextView) dialog().findViewById(R.id.accountname)).getText().toString());
        screen.findViewById(R.id.transactions).performClick();
        assertNotNull(TestSupport.<transactions>next(screen));

        screen.findViewById(R.id.accounttype).performClick();
        d = dialog();
        d.findViewById(R.id.radio3).performClick();
        ((EditText) d.findViewById(R.id.full_name)).setText("Mulago");
        d.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        assertTrue(shows(screen, "Account Has Been Successfully Setup."));
        // Choosing radio3 with a name makes checkaccount report "3".
        assertEquals("3", raw(api().checkaccount(doctor.userid)).getResult());

        screen.findViewById(R.id.password).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.full_name)).setText("short");
        d.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        // the sign-in account refuses it, so the server keeps the old password as well
        assertTrue(shows(screen, "Something went wrong. Please try again later"));
        // Logging in with the old password confirms it still works after the refused change.
        assertEquals("success", raw(api().login(doctor.phone + "?::?" + doctor.password)).getLogin());
        screen.findViewById(R.id.password).performClick();
        d = dialog();
        ((EditText) d.findViewById(R.id.full_name)).setText("newsecret34");
        d.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        assertTrue(shows(screen, "Password Successfully Modified"));
        assertEquals("success", raw(api().login(doctor.phone + "?::?newsecret34")).getLogin());
    }

    @Test
    public void facilityScheduleEditFreelanceAndStatus() throws IOException {
        // With the account set to type "3", the freelance button fab1 is expected to be visible.
        raw(api().setaccount(doctor.userid + "?::?3?::?Mulago"));
        myfacilities screen = facilities();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fab1).getVisibility());
        addSchedule(screen);
        RecyclerView list = screen.findViewById(R.id.recyclerview);
        View row = row(list, "Nsambya Hospital");
        RecyclerView days = row.findViewById(R.id.weekdays);
        // The schedule saved by addSchedule has two days, so the weekday list inside the facility
        // row has two entries.
        assertEquals(2, days.getAdapter().getItemCount());
        View monday = row(days, "MON");
        assertEquals("09:00 AM - 12:30 PM", ((TextView) monday.findViewById(R.id.time)).getText().toString());
        // The limit 10 was never typed; it comes from the daily-limit dialog that pickRange
        // closes.
        assertEquals("Limit 10", ((TextView) monday.findViewById(R.id.limit)).getText().toString());

        row.findViewById(R.id.item4).performClick();
        Dialog edit = dialog();
        // The day ticked earlier with radio5 comes back checked when the edit dialog opens.
        assertTrue(((android.widget.CheckBox) edit.findViewById(R.id.radio5)).isChecked());
        edit.findViewById(R.id.radio7).performClick();
        pickRange(10, 0, 11, 0);
        edit.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        pojocontitem_main saved = schedule("2");
        assertEquals(",MON,WED,FRI", saved.getItem3());
        // Adding radio7 gives three days, and each one receives the same 10 limit.
        assertEquals(",10,10,10", saved.getItem6());
        // The record is changed locally only. Both the edit dialog and a fresh adapter are
        // expected to cope with one limit for three days: radio7 stays checked, and three weekday
        // rows are still drawn.
        saved.setItem6(",10"); // a saved schedule with fewer limits than days
        screen.onEditFacilityScheduleDetails(saved);
        assertTrue(((android.widget.CheckBox) dialog().findViewById(R.id.radio7)).isChecked());
        dialog().dismiss();
        list.setAdapter(new com.ixnefen.mobicare.adapters.doctorsfacilitiesAdaptor(screen,
                new java.util.ArrayList<>(java.util.List.of(saved)), screen, screen));
        // measure(0, 0) passes an unspecified spec for both sides; layout then gives the list a
        // 1080 by 2000 area to bind its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        assertEquals(3, ((RecyclerView) list.getChildAt(0).findViewById(R.id.weekdays)).getAdapter().getItemCount());

        screen.findViewById(R.id.fab1).performClick();
        Dialog lancer = dialog();
        lancer.findViewById(R.id.radio4).performClick();
        pickRange(18, 0, 20, 0);
        ((EditText) lancer.findViewById(R.id.consultationfees)).setText("10000");
        lancer.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        // Freelance schedules are stored under facility "f"; radio4 is saved as TUE.
        assertEquals(",TUE", schedule("f").getItem3());
        pojocontitem_main shown = null;
        // The doctor is located in the public freelance list by item7, and the fee typed above is
        // read from item12.
        for (pojocontitem_main d : raw(api().getdoctorsList("f?::?1?::?x")).getDatalist()) {
            if (doctor.userid.equals(d.getItem7())) shown = d;
        }
        assertEquals("10000", shown.getItem12());

        row(list, "Nsambya Hospital").findViewById(R.id.item6).performClick();
        // radio1 toggles the facility's disabled state: item8 becomes "1", the menu label switches
        // to re-activate, and a second press returns item8 to "0".
        dialog().findViewById(R.id.radio1).performClick();
        TestSupport.settle();
        assertTrue(shows(screen, "Health Facility has been disabled successfully."));
        assertEquals("1", schedule("2").getItem8());
        row(list, "Nsambya Hospital").findViewById(R.id.item6).performClick();
        assertEquals("Re-activate Health Facility", ((TextView) dialog().findViewById(R.id.radio1)).getText().toString());
        dialog().findViewById(R.id.radio1).performClick();
        TestSupport.settle();
        assertEquals("0", schedule("2").getItem8());
        row(list, "Nsambya Hospital").findViewById(R.id.item6).performClick();
        dialog().findViewById(R.id.radio2).performClick();
        TestSupport.settle();
        assertTrue(shows(screen, "Health Facility has been deactivated successfully."));
        // Deactivating with radio2 removes the schedule, so the lookup returns null.
        assertNull(schedule("2"));

        // with a schedule at every facility the list comes back empty; typing a search then does nothing
        for (int f = 1; f <= 8; f++) {
            // Same schedule fields as schedule(), repeated for facility ids 1 to 8.
            raw(api().addmyfacility(String.join("?::?", doctor.userid, "" + f, ALL, ",08:00 AM".repeat(7),
                    ",05:00 PM".repeat(7), ",20".repeat(7), "", "5000")));
        }
        FacilityList none = Robolectric.buildActivity(FacilityList.class).setup().get();
        TestSupport.settle();
        ((EditText) none.findViewById(R.id.searchview)).setText("N");
        // The adapter stays null both before and after a search is typed.
        assertNull(((RecyclerView) none.findViewById(R.id.recycler_view)).getAdapter());
    }

    // ---- rules

    @Test
    public void accountStatusGatesTheTiles() {
        doctorshomepage home = home();
        home.findViewById(R.id.v3).performClick();
        TestSupport.settle();
        // While the account is in good standing, the v3 tile opens mypatients.
        assertEquals(mypatients.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The home screen is not rebuilt after this change, so the status check for v12 must
        // happen when the tile is clicked.
        TestSupport.setActivationDate(doctor.userid, LocalDate.now().minusDays(200).toString());
        home.findViewById(R.id.v12).performClick();
        TestSupport.settle();
        assertTrue(shows(home, "Please, Reactivate Your Account"));
        // A blocked tile shows a message and starts no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void activationOlderThan180DaysAsksForReactivation() {
        // 179 days stays just under the threshold; 180 days is the first age that redirects to
        // reactivate and finishes the home screen.
        TestSupport.setActivationDate(doctor.useridmain, LocalDate.now().minusDays(179).toString());
        doctorshomepage young = home();
        assertNull(shadowOf(young).getNextStartedActivity());
        assertTrue(!young.isFinishing());
        TestSupport.setActivationDate(doctor.useridmain, LocalDate.now().minusDays(180).toString());
        doctorshomepage old = home();
        assertEquals(reactivate.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
        assertTrue(old.isFinishing());
    }

    /** Ticking "all days" and unticking it leaves no day behind; single days then keep their own times and shown limit. */
    @Test
    public void scheduleSendsOnlyTheChosenDaysTimesAndLimits() throws IOException {
        myfacilities screen = facilities();
        addSchedule(screen);
        pojocontitem_main s = schedule("2");
        // Trace through addSchedule: radio10 ticked with 9 to 17, then unticked; radio3 with 9:00
        // to 12:30; radio5 with 12:00 to 14:00. Only two days are saved, and each start, end and
        // limit sits at its day's position.
        assertEquals(",MON,WED", s.getItem3());
        assertEquals(",09:00 AM,12:00 PM", s.getItem4());
        assertEquals(",12:30 PM,02:00 PM", s.getItem5());
        assertEquals(",10,10", s.getItem6());
        // The fee typed in addSchedule is stored in item11.
        assertEquals("20000", s.getItem11());
    }

    // ---- helpers

    private void addSchedule(myfacilities screen) {
        // fab starts FacilityList for a result; the test builds that activity with the same intent
        // and passes its result back to myfacilities.
        screen.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        FacilityList list = Robolectric.buildActivity(FacilityList.class, pick.intent).setup().get();
        TestSupport.settle();
        ((EditText) list.findViewById(R.id.searchview)).setText("Nsambya");
        TestSupport.settle();
        RecyclerView facilities = list.findViewById(R.id.recycler_view);
        // The search text narrows the list to exactly one facility.
        assertEquals(1, facilities.getAdapter().getItemCount());
        row(facilities, "Nsambya").performClick();
        shadowOf(screen).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestSupport.settle();
        Dialog d = dialog();
        assertEquals("Nsambya Hospital", ((TextView) d.findViewById(R.id.facility)).getText().toString());
        // The first radio10 click opens the range picker. The second click, which unticks it, is
        // followed by no picker, so the next pickRange call belongs to radio3.
        d.findViewById(R.id.radio10).performClick();
        pickRange(9, 0, 17, 0);
        d.findViewById(R.id.radio10).performClick();
        d.findViewById(R.id.radio3).performClick();
        pickRange(9, 0, 12, 30);
        d.findViewById(R.id.radio5).performClick();
        pickRange(12, 0, 14, 0);
        ((EditText) d.findViewById(R.id.consultationfees)).setText("20000");
        d.findViewById(R.id.item6).performClick();
        TestSupport.settle();
    }

    /** Sets the range picker's start and end, presses OK, and closes the daily-limit dialog it opens. */
    private void pickRange(int h1, int m1, int h2, int m2) {
        TestSupport.settle();
        // The latest dialog here is the range dialog. Its two TimePickers are gathered in layout
        // order: the first sets the start and the second the end.
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        List<TimePicker> pickers = new ArrayList<>();
        collect(range.getWindow().getDecorView(), TimePicker.class, pickers);
        pickers.get(0).setHour(h1);
        pickers.get(0).setMinute(m1);
        pickers.get(1).setHour(h2);
        pickers.get(1).setMinute(m2);
        range.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // Confirming the range opens a daily-limit dialog, which is closed with item6 without
        // typing a limit.
        dialog().findViewById(R.id.item6).performClick();
        TestSupport.settle();
    }

    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker's values without any UI input, and the positive button then
        // confirms them.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
    }

    private void complete(RecyclerView list, String time, boolean withReviewDate) throws IOException {
        // Completion goes through the item6 menu, radio1, a rating, notes and a comment, and an
        // optional review date.
        row(list, time).findViewById(R.id.item6).performClick();
        Dialog d = dialog();
        d.findViewById(R.id.radio1).performClick();
        ((RatingBar) d.findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) d.findViewById(R.id.notes)).setText("Fever, malaria test");
        ((EditText) d.findViewById(R.id.comment)).setText("Come back");
        if (withReviewDate) {
            d.findViewById(R.id.reveiwbut).performClick();
            DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog months are zero-based, so 0 selects January; the review field is
            // expected in day/month/year form.
            date.updateDate(2031, 0, 15);
            date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.settle();
            assertEquals("15/01/2031", ((TextView) d.findViewById(R.id.reviewdate)).getText().toString());
        }
        d.findViewById(R.id.cancel_layout_submitbut).performClick();
        TestSupport.settle();
        if (withReviewDate) {
            // The review date is read back from the patient's own completed list, found through
            // patientOf.
            assertEquals("15/01/2031", raw(api().getMyAppointments("3?::?" + patientOf(time))).getDatalist().get(0).getItem22());
        }
    }

    private doctorshomepage home() {
        doctor.signIn(app); // making patients signs Firebase over to them
        // setup() runs the activity through create, start and resume, so the home screen is fully
        // shown.
        doctorshomepage home = Robolectric.buildActivity(doctorshomepage.class).setup().get();
        TestSupport.settle();
        return home;
    }

    private Activity openTile(int tile) {
        doctorshomepage home = home();
        home.findViewById(tile).performClick();
        TestSupport.settle();
        // Settle runs both before and after reading the started activity, so the click's work and
        // the new screen's loading both complete.
        Activity next = TestSupport.next(home);
        TestSupport.settle();
        return next;
    }

    private mypatients confirmed() {
        mypatients patients = (mypatients) openTile(R.id.v3);
        ((ViewPager) patients.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.settle();
        return patients;
    }

    private myfacilities facilities() {
        settings s = (settings) openTile(R.id.v11);
        // The myfacilities screen is reached through the facility entry on the settings screen.
        s.findViewById(R.id.facility).performClick();
        TestSupport.settle();
        myfacilities next = TestSupport.next(s);
        TestSupport.settle();
        return next;
    }

    /** The doctor's schedule at a facility ("f" freelance), as the server lists it, or null. */
    private pojocontitem_main schedule(String facility) throws IOException {
        // Facility schedules are matched by item7, the facility id, or "f" for freelance.
        for (pojocontitem_main s : raw(api().getmyfacility(doctor.userid)).getFacilitylist()) {
            if (facility.equals(s.getItem7())) return s;
        }
        return null;
    }

    private void schedule() throws IOException {
        // Fields in order: doctor id, facility "1", all seven days, seven start times, seven end
        // times, seven limits of 20, an empty field, and a fee of 5000.
        raw(api().addmyfacility(String.join("?::?", doctor.userid, "1", ALL, ",08:00 AM".repeat(7),
                ",05:00 PM".repeat(7), ",20".repeat(7), "", "5000")));
    }

    private String book(Accounts patient, String date, String time) throws IOException {
        // The new appointment's id is read from the response's userid field.
        return raw(api().requestAppoint(String.join("?::?", patient.userid, date, doctor.userid, "1", time))).getUserid();
    }

    private String confirmed(Accounts patient, String time) throws IOException {
        return confirmed(patient, tomorrow(), time);
    }

    private String confirmed(Accounts patient, String date, String time) throws IOException {
        String id = book(patient, date, time);
        // The appointment is confirmed directly through the API with two fixed values after its
        // id, skipping the confirm dialog.
        raw(api().confirmappointment(id + "?::?2?::?1"));
        return id;
    }

    /** The doctor's appointment with that id in the list of that status. */
    private pojocontitem_main appointment(String status, String id) throws IOException {
        // item5 holds the appointment id; if no entry matches, an AssertionError names the id and
        // the status so the test fails with context.
        for (pojocontitem_main a : raw(api().getDoctorsAppointments(status + "?::?" + doctor.userid)).getDatalist()) {
            if (id.equals(a.getItem5())) return a;
        }
        throw new AssertionError("no appointment " + id + " with status " + status);
    }

    /** The patient of the doctor's completed appointment at that time. */
    private String patientOf(String time) throws IOException {
        for (pojocontitem_main a : raw(api().getDoctorsAppointments("3?::?" + doctor.userid)).getDatalist()) {
            // item2 carries the time text and item8 the patient id; the first completed
            // appointment whose time contains the given text wins.
            if (a.getItem2().contains(time)) return a.getItem8();
        }
        throw new AssertionError(time);
    }


    private ApiService api() {
        return RetroClient.getApiService(app);
    }

    private static ServerResponse raw(retrofit2.Call<ServerResponse> call) throws IOException {
        // Runs the call synchronously on the test thread. Retrofit's body() is null for an
        // unsuccessful response, so a failing request surfaces where callers dereference the
        // result.
        return call.execute().body();
    }

    private static Dialog dialog() {
        // Robolectric's most recently shown dialog, which can still be read after it is dismissed.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The list row holding a text that contains {@code part}. */
    private static View row(RecyclerView list, String part) {
        // An exact 1080 by 6000 layout makes the list create and bind child views for its items;
        // only those laid-out children are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching is by containment and the first hit wins, so "Nsambya" finds the "Nsambya
            // Hospital" row.
            if (find(list.getChildAt(i), part, false)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + part);
    }

    private static boolean shows(Activity a, String text) {
        // Unlike row, this needs an exact text match anywhere in the activity's window.
        return find(a.getWindow().getDecorView(), text, true);
    }

    /**
     * Depth-first search; EditText and Button extend TextView, so their text is checked too.
     */
    private static boolean find(View v, String text, boolean exact) {
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text, exact)) return true;
            }
        }
        return false;
    }

    private static <T> void collect(View v, Class<T> type, List<T> out) {
        // Adds matches in pre-order, so views end up in the order they appear in the layout tree.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    private static String tomorrow() {
        // Dates are sent in dd/MM/yyyy form; tomorrow is today plus one day.
        return LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static String today() {
        // Used for appointments that the today's-appointments screen should list.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }
}
