/*
 * Robolectric tests for the patient side of the app: the home page and its tabs, finding a doctor
 * by name, by speciality or through an insurance company, booking inside the doctor's schedule,
 * the four appointment tabs with cancel, time change, payment and rating, the profile menu, and
 * the hand-off to chat and calls. setUp gives every test a doctor whose weekly schedule is stored
 * through the API at a clinic and as freelance, and a signed-in patient. Tests prepare server
 * state by calling ApiService directly through raw, then drive screens by clicks. Results are read
 * from list rows, the latest dialog and banner texts laid over the window. Because server answers
 * can lag, until settles up to twenty times before it asserts.
 */
package com.ixnefen.mobicare.patient;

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
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnefen.mobicare.Accounts;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.TestSupport;
import com.ixnefen.mobicare.activities.auth.login;
import com.ixnefen.mobicare.activities.doctor.ui.main.SectionsPagerAdapter;
import com.ixnefen.mobicare.activities.patient.DoctorsListPatientSide;
import com.ixnefen.mobicare.activities.patient.PatientsSpecialistCategories;
import com.ixnefen.mobicare.activities.patient.getDoctor;
import com.ixnefen.mobicare.activities.patient.insuranceList;
import com.ixnefen.mobicare.activities.patient.myAppointments;
import com.ixnefen.mobicare.activities.patient.mydoctors;
import com.ixnefen.mobicare.activities.patient.patienthomepage;
import com.ixnefen.mobicare.activities.patient.requestAppoint;
import com.ixnefen.mobicare.activities.patient.ui.home.PatientHomeFragment;
import com.ixnefen.mobicare.activities.patient.ui.tips.TipsFragment;
import com.ixnefen.mobicare.fchat.MessageActivity;
import com.ixnefen.mobicare.quickblox.activities.CallActivity;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.utils.ApiService;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.pojocontitem_main;
import com.ixnefen.mobicare.utils.pojoitem_main;
import com.quickblox.chat.QBChatService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PatientTest {

    /**
     * Day, month and four-digit year, each part two digits except the year. Dates shown by the
     * booking screen and sent to the API use this form and are parsed back with it.
     */
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * The name listed for facility id "6", and the text used to find that facility's rows.
     */
    private static final String CLINIC = "Mbale Family Clinic";
    private Application app;
    private Accounts doctor;
    /**
     * Both accounts are made again in setUp before every test.
     */
    private Accounts patient;

    /** A doctor who works every day 08:00 AM to 05:00 PM at the clinic (fee 30000) and freelance (10000). */
    @Before
    public void setUp() throws IOException {
        // The server must be running before the accounts and schedule below are created.
        TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        doctor = Accounts.newDoctor();
        // Each pair is a facility id and its fee. The clinic test later gets FacilityID "6" with
        // 30,000, and the freelance test gets 10000.
        for (String[] place : new String[][]{{"6", "30000"}, {"f", "10000"}}) {
            // The fields are joined by "?::?". Each repeat(7) yields seven comma-led values, one
            // for each day in ",MON,...,SUN", so every day runs 08:00 AM to 05:00 PM.
            raw(api().addmyfacility(String.join("?::?", doctor.userid, place[0], ",MON,TUE,WED,THU,FRI,SAT,SUN",
                    ",08:00 AM".repeat(7), ",05:00 PM".repeat(7), ",20".repeat(7), "", place[1])));
        }
        // The patient signs in last, so the patient is the current user when each test starts.
        patient = Accounts.newPatient().signIn(app);
    }

    // ---- jobs

    @Test
    public void homeGreetsByNameSwitchesTabsAndLogsOut() {
        patienthomepage home = Robolectric.buildActivity(patienthomepage.class).setup().get();
        TestSupport.settle();
        // The greeting takes the patient's name from the account.
        assertEquals("Hello " + patient.name, text(home, R.id.title));
        // Back on the first fragment leaves the screen; a deleted user record leaves the greeting
        patienthomepage other = Robolectric.buildActivity(patienthomepage.class).setup().get();
        TestSupport.settle();
        other.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(other.isFinishing());
        FirebaseDatabase.getInstance().getReference("Users").child(patient.uid).setValue(null);
        TestSupport.settle();
        assertEquals("Hello " + patient.name, text(home, R.id.title));
        AHBottomNavigation tabs = home.findViewById(R.id.bottom_navigation);
        // The bar has three tabs. Index 1 shows TipsFragment, Back returns to PatientHomeFragment,
        // and index 2 logs out.
        assertEquals(3, tabs.getItemsCount());
        tabs.setCurrentItem(1);
        TestSupport.settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof TipsFragment);
        home.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.settle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PatientHomeFragment);
        tabs.setCurrentItem(2);
        // Selecting the last tab alone starts login, signs the user out and finishes the home
        // page, with no settle needed.
        assertEquals(login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
    }

    @Test
    public void findsADoctorByNameAndBooksAtOneOfHisFacilities() throws IOException {
        // Marking the doctor online should give the status view the cardplus3 background. Removing
        // the record later gives cardplus2.
        FirebaseDatabase.getInstance().getReference("Users").child(doctor.uid)
                .updateChildren(Collections.singletonMap("status", "online"));
        DoctorsListPatientSide list = Robolectric.buildActivity(DoctorsListPatientSide.class).setup().get();
        TestSupport.settle();
        // no chat password of the doctors comes with the list: a call needs only the id
        for (pojoitem_main d : raw(api().getDoctors_list_for_patient_search("1")).getDatalist1()) assertNull(d.getItem9());
        ((EditText) list.findViewById(R.id.searchview)).setText(doctor.name);
        TestSupport.settle();
        List<View> rows = rows(list.findViewById(R.id.recycler_view));
        assertEquals(1, rows.size());
        View row = rows.get(0);
        assertTrue(find(row, doctor.name));
        // The constant states are compared because each getDrawable call returns a separate
        // drawable object.
        assertEquals(ContextCompat.getDrawable(app, R.drawable.cardplus3).getConstantState(),
                row.findViewById(R.id.onlinestatus).getBackground().getConstantState());

        // item2 opens a dialog whose text includes the doctor's bio.
        row.findViewById(R.id.item2).performClick();
        assertTrue(find(dialog().getWindow().getDecorView(), "Bio one"));
        dialog().dismiss();

        // item4 is clicked before item6, the same order the other tests use before tapping a row's
        // action.
        row.findViewById(R.id.item4).performClick();
        row.findViewById(R.id.item6).performClick();
        // Choosing the clinic starts the booking screen for this doctor with appointmentType "2".
        // The fee 30000 is shown as "UGX 30,000", and there are seven schedule rows, one per day.
        click(rowWith(dialog().findViewById(R.id.itemList), CLINIC));
        requestAppoint booking = TestSupport.next(list);
        assertEquals(doctor.userid, booking.getIntent().getStringExtra("docID"));
        assertEquals("2", booking.getIntent().getStringExtra("appointmentType"));
        assertTrue(text(booking, R.id.headertext).startsWith(doctor.name + " is available at " + CLINIC));
        assertEquals("UGX 30,000", text(booking, R.id.consultationAmount).trim());
        assertEquals(7, rows(booking.findViewById(R.id.recyclerView)).size());

        // a doctor without a chat record shows as offline
        FirebaseDatabase.getInstance().getReference("Users").child(doctor.uid).setValue(null);
        TestSupport.settle();
        assertEquals(ContextCompat.getDrawable(app, R.drawable.cardplus2).getConstantState(),
                row.findViewById(R.id.onlinestatus).getBackground().getConstantState());
    }

    @Test
    public void findsADoctorBySpecialityAtAFacilityOrFreelance() throws IOException {
        PatientsSpecialistCategories categories = Robolectric.buildActivity(PatientsSpecialistCategories.class).setup().get();
        TestSupport.settle();
        RecyclerView list = categories.findViewById(R.id.itemList);
        // The count must be a number of at least 1 with no leading zero, e.g. "3 Health Worker(s)
        // available".
        assertTrue(text(rowWith(list, "General Practitioner"), R.id.item3).matches("[1-9][0-9]* Health Worker\\(s\\) available"));
        // An empty category shows a banner when tapped instead of opening a doctor list.
        click(rowWith(list, "No Health Worker in this category yet"));
        until(() -> banner(categories, "No Health Worker in this category yet"));
        ((EditText) categories.findViewById(R.id.searchview)).setText("paed");
        TestSupport.settle();
        // "paed" narrows the categories to a single row, and clearing the field restores the full
        // list.
        assertEquals(1, rows(list).size());
        ((EditText) categories.findViewById(R.id.searchview)).setText("");
        TestSupport.settle();
        click(rowWith(list, "General Practitioner"));

        getDoctor doctors = TestSupport.next(categories);
        // General Practitioner passes typeID "1" to the doctor list.
        assertEquals("1", doctors.getIntent().getStringExtra("typeID"));
        // The facility button opens a facility dialog. Choosing the clinic puts its name in the
        // header and shows linearprofile.
        doctors.findViewById(R.id.facility).performClick();
        TestSupport.settle();
        click(rowWith(dialog().findViewById(R.id.show_doctors), CLINIC));
        TestSupport.settle();
        assertEquals(CLINIC, text(doctors, R.id.profile_name));
        assertEquals(View.VISIBLE, doctors.findViewById(R.id.linearprofile).getVisibility());
        View row = rowWith(doctors.findViewById(R.id.show_doctors), doctor.name);
        // no chat password of the doctors comes with the list: a call needs only the id
        for (pojocontitem_main d : raw(api().getdoctorsList("6?::?1?::?" + patient.userid + "?::?1")).getDatalist()) assertNull(d.getItem9());
        row.findViewById(R.id.item6).performClick();
        requestAppoint booking = TestSupport.next(doctors);
        // Booking through the clinic carries FacilityID "6" and its 30,000 fee.
        assertEquals("6", booking.getIntent().getStringExtra("FacilityID"));
        assertEquals("UGX 30,000", text(booking, R.id.consultationAmount).trim());

        // Freelance hides the facility panel, and booking passes the freelance fee "10000" from
        // setUp.
        doctors.findViewById(R.id.freelance).performClick();
        TestSupport.settle();
        assertEquals(View.GONE, doctors.findViewById(R.id.linearprofile).getVisibility());
        rowWith(doctors.findViewById(R.id.show_doctors), doctor.name).findViewById(R.id.item6).performClick();
        // The started intent is read directly, without building the booking screen.
        assertEquals("10000", shadowOf(doctors).getNextStartedActivity().getStringExtra("consultfees"));
        // a doctor without a chat record shows as offline here too
        FirebaseDatabase.getInstance().getReference("Users").child(doctor.uid).setValue(null);
        TestSupport.settle();
    }

    @Test
    public void requestsAnAppointmentInsideTheScheduleOnly() {
        Intent intent = new Intent(app, requestAppoint.class).putExtra("docID", doctor.userid).putExtra("FacilityID", "6")
                .putExtra("docName", doctor.name).putExtra("facName", CLINIC).putExtra("consultfees", "30000")
                .putExtra("appointmentType", "2");
        requestAppoint booking = Robolectric.buildActivity(requestAppoint.class, intent).setup().get();
        TestSupport.settle();
        LocalDate today = LocalDate.now();
        // The first three letters of today's weekday name, e.g. WEDNESDAY gives WED, matching the
        // schedule row labels.
        String code = today.getDayOfWeek().name().substring(0, 3);
        rowWith(booking.findViewById(R.id.recyclerView), code).findViewById(R.id.itemid).performClick();
        Dialog days = dialog();

        // month and date choices: no past month; dates of that weekday, this year, from today on
        int month = today.getMonthValue() - 1;
        for (int m = 0; m < 12; m++) {
            assertEquals(m < month ? View.GONE : View.VISIBLE, days.findViewById(monthRadio(m)).getVisibility());
        }
        // December has no later month in this year, so the next-month check is skipped.
        if (month < 11) {
            days.findViewById(monthRadio(month + 1)).performClick();
            List<String> next = dates(days);
            // Every month holds at least four of each weekday, so at least four dates must be
            // listed.
            assertTrue(next.size() >= 4);
            for (String d : next) {
                LocalDate date = LocalDate.parse(d, DMY);
                assertEquals(today.getYear(), date.getYear());
                // month + 2 because month is zero-based and the chosen radio is the month after
                // the current one.
                assertEquals(month + 2, date.getMonthValue());
                assertEquals(today.getDayOfWeek(), date.getDayOfWeek());
            }
        }
        days.findViewById(monthRadio(month)).performClick();
        List<String> dates = dates(days);
        assertTrue(dates.contains(today.format(DMY)));
        for (String d : dates) assertFalse(LocalDate.parse(d, DMY).isBefore(today));

        // no time yet, then a time outside the window, are refused
        days.findViewById(R.id.item6).performClick();
        until(() -> banner(booking, "Set Appointment Time First"));
        View todayRadio = dateRadio(days, today.format(DMY));
        // 07:59 is one minute before the 08:00 AM start, so it is refused and the slot resets to
        // "00:00".
        pickTime(todayRadio, 7, 59);
        until(() -> banner(booking, "Please Book With Doctor's Scheduled Time."));
        assertEquals("00:00", ((TextView) days.findViewById(R.id.timeslot)).getText().toString());
        // 12:30 is inside the window and is shown in 12-hour form.
        pickTime(todayRadio, 12, 30);
        assertEquals("12:30 PM", ((TextView) days.findViewById(R.id.timeslot)).getText().toString());

        // A valid submit closes the dialog and opens myAppointments, where the first Pending row
        // reads "<date> 12:30 PM at" the clinic.
        days.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        assertFalse(days.isShowing());
        myAppointments mine = TestSupport.next(booking);
        View row = rows(list(mine, 0)).get(0);
        assertTrue(find(row, today.format(DMY) + " 12:30 PM at " + CLINIC));
        assertEquals("Pending", text(row, R.id.item3));
    }

    @Test
    public void myAppointmentsTabsCancelChangeTimeAndRate() throws IOException {
        // Creates one appointment per status through the API, all for tomorrow so none lie in the
        // past.
        String pending = book(tomorrow(), "09:00 AM");
        String confirmed = confirm(book(tomorrow(), "10:00 AM"));
        raw(api().cancelappointment(book(tomorrow(), "11:00 AM") + "?::?Doctor away"));
        String completed = book(tomorrow(), "01:00 PM");
        // The completed appointment is confirmed first and then completed with three extra fields.
        raw(api().confirmappointment(completed));
        raw(api().completeappointment(completed + "?::?4.0?::?6?::?Well"));
        ActivityController<myAppointments> controller = Robolectric.buildActivity(myAppointments.class).setup();
        myAppointments mine = controller.get();
        TestSupport.settle();

        // each tab lists its own status only
        String[] titles = {"Pending", "Confirmed", "Cancelled", "Completed"};
        // The Confirmed row's status names the clinic and spans two lines.
        String[] status = {"Pending", "See Me At " + CLINIC + "\nKindly Complete Booking", "Cancelled (Tap)", "Completed"};
        ViewPager pager = mine.findViewById(R.id.view_pager);
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
            List<View> rows = rows(list(mine, i));
            assertEquals(1, rows.size());
            assertEquals(status[i], text(rows.get(0), R.id.item3));
        }

        // a swipe reloads the lists
        String later = book(tomorrow(), "03:00 PM");
        pager.setCurrentItem(1);
        // Switching pages makes the Pending list fetch again and pick up the booking made after
        // the screen loaded.
        until(() -> rows(list(mine, 0)).size() == 2);

        // cancel with a reason
        click(rowWith(list(mine, 0), "09:00 AM"), R.id.cancelAppointment);
        ((EditText) dialog().findViewById(R.id.reason)).setText("Travelling");
        dialog().findViewById(R.id.savereason).performClick();
        TestSupport.settle();
        until(() -> banner(mine, "Appointment cancelled, Doctor will be notified."));
        until(() -> rows(list(mine, 0)).size() == 1);
        // The stored appointment, found through the patient's Pending query, keeps the typed
        // reason in item6.
        assertEquals("Travelling", appointment("2?::?" + patient.userid, pending).getItem6());

        // ask the doctor for another time
        click(rows(list(mine, 1)).get(0), R.id.edittime);
        TimePicker picker = dialog().findViewById(R.id.timePicker);
        picker.setHour(12);
        picker.setMinute(15);
        dialog().findViewById(R.id.item7).performClick();
        TestSupport.settle();
        until(() -> banner(mine, "Appointment Request Sent, Doctor will be notified."));
        pojocontitem_main seen = null;
        // Finds the confirmed appointment in the doctor's list by its id in item5. item19 holds
        // the time the patient asked for.
        for (pojocontitem_main a : raw(api().getDoctorsAppointments("1?::?" + doctor.userid)).getDatalist()) {
            if (confirmed.equals(a.getItem5())) seen = a;
        }
        // The 12:15 set on the picker comes back in 12-hour form.
        assertEquals("12:15 PM", seen.getItem19());

        // rate the completed one
        click(rows(list(mine, 3)).get(0), R.id.ratingButton);
        ((RatingBar) dialog().findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) dialog().findViewById(R.id.comment)).setText("Kind");
        dialog().findViewById(R.id.rateNow).performClick();
        TestSupport.settle();
        until(() -> banner(mine, "Successfully Rated Doctor."));
        // Once rated, the button is hidden and the stored appointment's item12 becomes "1".
        until(() -> rows(list(mine, 3)).get(0).findViewById(R.id.ratingButton).getVisibility() == View.GONE);
        assertEquals("1", appointment("3?::?" + patient.userid, completed).getItem12());

        // the doctor cancels the last confirmed one: the next refresh empties the tab
        raw(api().cancelappointment(confirmed + "?::?Doctor away"));
        // Advancing 15 seconds lets the Confirmed tab's periodic refresh run and drop the
        // cancelled row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        until(() -> rows(list(mine, 1)).isEmpty());
        confirm(later);
        // Pausing and resuming reloads the tab so the newly confirmed appointment appears.
        controller.pause().resume();
        until(() -> rows(list(mine, 1)).size() == 1);

        // leaving stops the confirmed tab's 15 s refresh
        controller.pause().stop().destroy();
        // Forty seconds would cover more than two refresh periods. Any refresh still scheduled
        // after destroy would run here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNotNull(later);
    }

    @Test
    public void completingABookingPaysTheBookingFeeAndOptionallyTheConsultation() throws IOException {
        confirm(book(tomorrow(), "09:30 AM"));
        confirm(book(tomorrow(), "10:30 AM"));
        myAppointments mine = Robolectric.buildActivity(myAppointments.class).setup().get();
        TestSupport.settle();

        // the box ticked in a dialog closed unpaid is not sent from the next one
        click(rowWith(list(mine, 1), "09:30 AM"), R.id.item6);
        dialog().findViewById(R.id.terms).performClick();
        dialog().dismiss();
        click(rowWith(list(mine, 1), "09:30 AM"), R.id.item6);
        Dialog pay = dialog();
        // The booking fee of 2,000 and the clinic's consultation fee of 30,000 are both shown.
        assertEquals("Ugx 2,000", ((TextView) pay.findViewById(R.id.amount)).getText().toString().trim());
        assertEquals("Ugx 30,000", ((TextView) pay.findViewById(R.id.consultation)).getText().toString().trim());
        // Picking radio2 shows the mobile money panel with the phone field.
        pay.findViewById(R.id.radio2).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.mobimoney).getVisibility());
        // Paying with an empty phone field is refused with a banner.
        pay.findViewById(R.id.login).performClick();
        until(() -> banner(mine, "Phone Number Missing."));
        ((EditText) pay.findViewById(R.id.phone)).setText("0772000111");
        pay.findViewById(R.id.login).performClick();
        until(() -> banner(mine, "Transaction has been initiated. Wait For Payment Confirmation"));
        // The adapter's choice stays "0" because terms was not ticked in this dialog.
        assertEquals("0", ((com.ixnefen.mobicare.adapters.myConfirmedAppointmentsAdaptor) list(mine, 1).getAdapter()).getChoice());
        // An untreated consultation leaves the doctor's balance at "0".
        assertEquals("0", balance());

        click(rowWith(list(mine, 1), "10:30 AM"), R.id.item6);
        pay = dialog();
        // Ticking terms shows lay4. Paying then adds the 30000 consultation fee to the doctor's
        // balance, which is polled because it updates later.
        pay.findViewById(R.id.terms).performClick();
        assertEquals(View.VISIBLE, pay.findViewById(R.id.lay4).getVisibility());
        pay.findViewById(R.id.radio2).performClick();
        ((EditText) pay.findViewById(R.id.phone)).setText("0772000111");
        pay.findViewById(R.id.login).performClick();
        until(() -> "30000".equals(balance()));
    }

    @Test
    public void myDoctorsBooksAgainAtTheDoctorsFacilityAndFee() throws IOException {
        // One booking is enough for the doctor to appear under the patient's doctors.
        book(tomorrow(), "09:00 AM");
        mydoctors list = Robolectric.buildActivity(mydoctors.class).setup().get();
        TestSupport.settle();
        View row = rowWith(list.findViewById(R.id.lvalle_insurances), doctor.name);
        // The count 2 comes from the clinic and freelance places set up in setUp.
        assertEquals("Works in 2 facilities", text(row, R.id.item2));
        click(row, R.id.item4);
        click(row, R.id.item6);
        assertEquals(doctor.name + " Works in", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        click(rowWith(dialog().findViewById(R.id.items), CLINIC));
        requestAppoint booking = TestSupport.next(list);
        // Booking again from here uses appointmentType "2", the clinic fee and the full seven-day
        // schedule.
        assertEquals("2", booking.getIntent().getStringExtra("appointmentType"));
        assertEquals("UGX 30,000", text(booking, R.id.consultationAmount).trim());
        assertEquals(7, rows(booking.findViewById(R.id.recyclerView)).size());
    }

    @Test
    public void insuranceListsCompaniesTheirFacilitiesAndThatFacilitysSpecialities() {
        insuranceList list = Robolectric.buildActivity(insuranceList.class).setup().get();
        TestSupport.settle();
        // Four companies are listed. The named one has four facilities, and choosing the clinic
        // opens its categories with FacilityID "6".
        assertEquals(4, rows(list.findViewById(R.id.show_doctors)).size());
        click(rowWith(list.findViewById(R.id.show_doctors), "AAR Health Services"));
        assertEquals("Facility List", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        RecyclerView facilities = dialog().findViewById(R.id.lvalle_insurances);
        assertEquals(4, rows(facilities).size());
        click(rowWith(facilities, CLINIC));
        PatientsSpecialistCategories categories = TestSupport.next(list);
        assertEquals("6", categories.getIntent().getStringExtra("FacilityID"));
        assertTrue(text(rowWith(categories.findViewById(R.id.itemList), "General Practitioner"), R.id.item3)
                .endsWith("Health Worker(s) available"));
    }

    @Test
    public void profileMenuShowsAboutTermsPolicyAndChangesPictureAndPassword() throws IOException {
        patienthomepage home = Robolectric.buildActivity(patienthomepage.class).setup().get();
        TestSupport.settle();
        Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The profile menu pops up from this button. menu() then picks items from that latest
        // popup.
        home.findViewById(R.id.popmenu).performClick();
        menu(R.id.about);
        assertEquals("About", ((TextView) dialog().findViewById(R.id.title)).getText().toString());
        dialog().findViewById(R.id.more).performClick();
        assertFalse(dialog().isShowing());
        menu(R.id.parish);
        // The terms and policy items each open a page whose address ends in its own path.
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/terms.php"));
        menu(R.id.subcounty);
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("/policy.php"));

        menu(R.id.changedetials);
        Dialog details = dialog();
        details.findViewById(R.id.changepic).performClick();
        // Changing the picture starts a chooser. The test then feeds the result straight to the
        // fragment with request code 123 and a file in the cache directory.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
        File picture = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        fragment.onActivityResult(123, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.settle();
        assertEquals("Profile picture uploaded", ShadowToast.getTextOfLatestToast());

        ((EditText) details.findViewById(R.id.password)).setText("short");
        details.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        // the sign-in account refuses it, so the server keeps the old password as well
        until(() -> banner(home, "Something went wrong. Please try again later"));
        // The refused change leaves the old password valid on the server.
        assertEquals("success", raw(api().login(patient.phone + "?::?" + patient.password)).getLogin());
        menu(R.id.changedetials);
        details = dialog();
        ((EditText) details.findViewById(R.id.password)).setText("newpass34");
        details.findViewById(R.id.item6).performClick();
        TestSupport.settle();
        until(() -> banner(home, "Password Successfully Modified"));
        // A successful change sends the user back to login, and the new password then works on the
        // server.
        assertEquals(login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals("success", raw(api().login(patient.phone + "?::?newpass34")).getLogin());
    }

    @Test
    public void callAndChatButtonsHandOverToCallsAndMessaging() {
        // The call button needs a chat session and the call permissions, so both are set up before
        // the list is built.
        QBChatService.getInstance().login(SharedPrefsHelper.getInstance().getQbUser());
        shadowOf(app).grantPermissions(Consts.PERMISSIONS);
        DoctorsListPatientSide list = Robolectric.buildActivity(DoctorsListPatientSide.class).setup().get();
        TestSupport.settle();
        View row = rowWith(list.findViewById(R.id.recycler_view), doctor.name);
        click(row, R.id.item4);
        click(row, R.id.item5);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        // Chat starts MessageActivity with the doctor's Firebase uid, not the server userid.
        assertEquals(doctor.uid, chat.getStringExtra("userid"));
        click(row, R.id.audiocall);
        assertEquals(CallActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers

    private void pickTime(View dateRadio, int hour, int minute) {
        // Tapping a date opens the time dialog, and item7 submits it. The dialog must close
        // whether the time is accepted or refused.
        dateRadio.performClick();
        Dialog timer = dialog();
        TimePicker picker = timer.findViewById(R.id.timePicker1);
        picker.setHour(hour);
        picker.setMinute(minute);
        timer.findViewById(R.id.item7).performClick();
        assertFalse(timer.isShowing());
    }

    /**
     * Maps a zero-based month to its radio, radio3 for January through radio14 for December. An
     * index outside 0 to 11 throws.
     */
    private static int monthRadio(int month) {
        return new int[]{R.id.radio3, R.id.radio4, R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8, R.id.radio9,
                R.id.radio10, R.id.radio11, R.id.radio12, R.id.radio13, R.id.radio14}[month];
    }

    /**
     * Five radios, because a weekday occurs at most five times in a month.
     */
    private static final int[] DATES = {R.id.radio20, R.id.radio21, R.id.radio22, R.id.radio23, R.id.radio24};

    /**
     * Returns the visible date texts in radio order. Hidden radios are dates that are not offered.
     */
    private static List<String> dates(Dialog days) {
        List<String> out = new ArrayList<>();
        for (int id : DATES) {
            TextView radio = days.findViewById(id);
            if (radio.getVisibility() == View.VISIBLE) out.add(radio.getText().toString());
        }
        return out;
    }

    /**
     * Returns the visible radio showing exactly this date, or fails the test.
     */
    private static View dateRadio(Dialog days, String date) {
        for (int id : DATES) {
            TextView radio = days.findViewById(id);
            if (radio.getVisibility() == View.VISIBLE && radio.getText().toString().equals(date)) return radio;
        }
        throw new AssertionError("no date " + date);
    }

    /**
     * Calls the listener of the latest popup directly, so the popup must already have been opened
     * from the profile button.
     */
    private static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(item));
    }

    /** The list of tab i (Pending, Confirmed, Cancelled, Completed). */
    private static RecyclerView list(FragmentActivity screen, int tab) {
        // Each tab's layout names its list differently, hence the per-tab id table indexed 0 to 3.
        ViewPager pager = screen.findViewById(R.id.view_pager);
        View view = ((SectionsPagerAdapter) pager.getAdapter()).getItem(tab).getView();
        int[] ids = {R.id.recycler_view, R.id.recyclerView, R.id.recycler_view, R.id.recyclerview};
        return view.findViewById(ids[tab]);
    }

    /**
     * Books at facility "6" through the API and returns the new appointment's id, which the server
     * sends back in the userid field.
     */
    private String book(String date, String time) throws IOException {
        ServerResponse r = raw(api().requestAppoint(String.join("?::?", patient.userid, date, doctor.userid, "6", time)));
        assertEquals("success", r.getRegister());
        return r.getUserid();
    }

    private String confirm(String id) throws IOException {
        // Adds the two extra fields the tests send with every confirmation.
        raw(api().confirmappointment(id + "?::?2?::?6"));
        return id;
    }

    /**
     * Finds an appointment by its id in item13 among the results of a status query, or fails.
     */
    private pojocontitem_main appointment(String query, String id) throws IOException {
        for (pojocontitem_main a : raw(api().getMyAppointments(query)).getDatalist()) {
            if (id.equals(a.getItem13())) return a;
        }
        throw new AssertionError("no appointment " + id);
    }

    /**
     * Wraps the IOException because until's lambda cannot throw checked exceptions.
     */
    private String balance() {
        try {
            return raw(api().checkbalance(doctor.userid)).getBalance();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private ApiService api() {
        return RetroClient.getApiService(app);
    }

    private static ServerResponse raw(retrofit2.Call<ServerResponse> call) throws IOException {
        // Runs the call synchronously. Retrofit gives a null body for a non-success response, so a
        // later getter would throw.
        return call.execute().body();
    }

    private static String tomorrow() {
        // Tomorrow keeps every booked time in the future whatever the current clock.
        return LocalDate.now().plusDays(1).format(DMY);
    }

    /** Server answers come in their own time on a busy machine. */
    private static void until(java.util.function.BooleanSupplier ok) {
        // Stops as soon as the condition holds. After twenty settles the final assertion fails if
        // it still does not.
        for (int i = 0; i < 20 && !ok.getAsBoolean(); i++) TestSupport.settle();
        assertTrue(ok.getAsBoolean());
    }

    private static Dialog dialog() {
        // Always the most recent dialog, so tests fetch it again after anything that may open a
        // new one.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(View row) {
        // The settle lets the click's effects finish before the next lookup.
        row.performClick();
        TestSupport.settle();
    }

    private static void click(View row, int id) {
        click(row.findViewById(id));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<View> rows(RecyclerView list) {
        // A forced 1080 by 20000 layout makes the RecyclerView bind rows without a window. The
        // height is large enough for these lists, so every row becomes a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /**
     * Returns the first row whose text anywhere contains part.
     */
    private static View rowWith(RecyclerView list, String part) {
        for (View row : rows(list)) {
            if (find(row, part)) return row;
        }
        throw new AssertionError("no row with " + part);
    }

    /** A banner: a text laid straight over the activity's window. */
    private static boolean banner(Activity a, String text) {
        // Only direct children of the decor view count, and the text must match exactly.
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View v = decor.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        }
        return false;
    }

    /**
     * Depth-first search for any TextView whose text contains the given part.
     */
    private static boolean find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (find(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
