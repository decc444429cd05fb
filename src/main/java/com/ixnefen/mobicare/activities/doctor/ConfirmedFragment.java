/*
 * Shows the doctor's confirmed appointments, fetched through Retrofit and fetched again 15 seconds
 * after each non-empty result while the fragment is resumed. It also handles the actions the list
 * adapter reports back: an options dialog for completing, cancelling, referring, approving cash
 * payment or rescheduling, answers to patient reschedule requests, and QuickBlox audio or video
 * calls. Each server action sends one string of fields joined by "?::?", and on a "success" reply
 * calls init() to reload the list. The dialog's listeners and network callbacks share the fields
 * alertDialog, ratingText and reviewdate, so confirmOptions must build the dialog before any of
 * them run.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.activities.patient.DoctorsListPatientSide;
import com.ixnefen.mobicare.adapters.confirmedAdaptor;
import com.ixnefen.mobicare.quickblox.activities.CallActivity;
import com.ixnefen.mobicare.quickblox.activities.PermissionsActivity;
import com.ixnefen.mobicare.quickblox.services.CallService;
import com.ixnefen.mobicare.quickblox.services.LoginService;
import com.ixnefen.mobicare.quickblox.utils.CollectionsUtils;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.PermissionsChecker;
import com.ixnefen.mobicare.quickblox.utils.PushNotificationSender;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.quickblox.utils.ToastUtils;
import com.ixnefen.mobicare.quickblox.utils.WebRtcSessionManager;
import com.ixnefen.mobicare.utils.Banner;
import com.ixnefen.mobicare.utils.DatalistValidator;
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.webrtc.ContextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The adapter is given this fragment as its completion, call and time-change listener, and each
 * options dialog uses it as its rating bar's listener, so every callback from a row lands in one
 * of the interface methods below.
 */
public class ConfirmedFragment extends Fragment implements confirmedAdaptor.getCompleteListner, RatingBar.OnRatingBarChangeListener, confirmedAdaptor.CallListner, confirmedAdaptor.Changetime {

    private RecyclerView recyclerView;
    private SessionManager session;
    static confirmedAdaptor adaptor;
    /**
     * Replaced with a fresh empty list by each init() and with the server's list by each non-empty
     * fetch. It is static, so all instances of this fragment share it.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<pojocontitem_main>();
    DatalistValidator datalistValidator;
    RatingBar ratingBar;
    AlertDialog alertDialog;
    TextView ratingText;
    /**
     * reviewdate is cleared each time an options dialog opens and is set only by the review date
     * picker. appointmenttime holds the last time picked in either time picker.
     */
    String reviewdate, appointmenttime;

    List<QBUser> selectedUsers;
    private QBUser currentUser;
    protected SharedPrefsHelper sharedPrefsHelper;
    private PermissionsChecker checker;
    /**
     * Both pickers share these. They start at 0, so the first picker opens at 12:00 AM, and later
     * pickers open at the last time chosen.
     */
    private int mHour, mMinute;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * holds the delayed polls that refreshdata posts.
     */
    private final Handler handler = new Handler();

    //Date Picker Start
    private TextView dateView;
    private int year, month, day;
    private Calendar calendar;
    private DatePicker datePicker;

    public ConfirmedFragment() {
    }


    /*
        Lifecycle methods Started
    */
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_confirmed, container, false);
        // For RTC Service ( QuickBlox )
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        // Must be set before startLoginService at the end of this method, which reads it to find
        // the stored QuickBlox user.
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        // Checked before every call so that a call is placed only when Consts.PERMISSIONS are
        // granted.
        checker = new PermissionsChecker(getContext());
        // Initialising Lists
        datalistValidator = new DatalistValidator(view);
        // init() configures this view, so it has to be looked up first.
        recyclerView = view.findViewById(R.id.recyclerView);
        // Starts the first fetch. onViewStateRestored and onResume also call init(), so opening
        // the screen issues up to three fetches.
        init();
        // Logs in to QuickBlox in the background when a user is stored, so calls can be placed
        // from this list later.
        startLoginService();
        return view;
    }

    /**
     * Resets the list, prepares the RecyclerView and requests the list from the server. The
     * success callbacks of the actions also call it, so any finished action reloads the data.
     */
    private void init() {
        // Rebuilt on each call. It supplies the user id that getConfirmedList sends.
        session = new SessionManager(getActivity());
        patientitem = new ArrayList<pojocontitem_main>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        // Shows whatever the static adaptor holds until the fetch returns and installs a fresh
        // adapter.
        recyclerView.setAdapter(adaptor);
        patientitem.clear();
        getConfirmedList(getActivity());
    }

    public void refreshdata() {
        // Polls again after 15000 ms while the fragment is resumed. getConfirmedList calls this
        // only after a successful, non-empty response. An empty list, an HTTP error or a network
        // failure therefore ends the chain, and each call to init() starts a chain of its own.
        // onPause removes the pending polls, and onResume starts again through init().
        if (isResumed()) handler.postDelayed(() -> getConfirmedList(getActivity()), 15000);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reloads after a restored view state so the list reflects the server rather than the
        // saved state.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts fetching and polling, which onPause stopped by clearing the handler.
        init();
        // Defaults to false when the key was never stored. It is passed on unchanged to
        // CallActivity.
        boolean conversationReason = SharedPrefsHelper.getInstance().get("conversation_reason", false);

        // When a call is still held by CallService, returning to this screen reopens the call
        // screen instead of leaving the call in the background.
        if (isCallServiceRunning()) {
            Log.d("TAG", "CallService is running now");
            CallActivity.start(getActivity(), conversationReason);
        }

        // Runs on every resume and removes all of this app's notifications, not only call ones.
        clearAppNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A null token removes every pending callback and message on this handler, which cancels
        // the queued poll.
        handler.removeCallbacksAndMessages(null);
    }

    // Confirmed Options
    private void confirmOptions(View view, String itemid, String facilityId, String item17) {

        // Cleared so that a date picked in an earlier dialog is not sent with this completion.
        reviewdate = null;
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_complete_schedule, null, false);
        RadioButton radio1 = dialogView.findViewById(R.id.radio1);
        RadioButton radio2 = dialogView.findViewById(R.id.radio2);
        RadioButton radio3 = dialogView.findViewById(R.id.radio3);
        RadioButton radio5 = dialogView.findViewById(R.id.radio5);
        LinearLayout complete_layout = dialogView.findViewById(R.id.complete_layout);
        LinearLayout cancel_layout = dialogView.findViewById(R.id.cancel_layout);
        MaterialButton cancel_layout_cancelbut = dialogView.findViewById(R.id.cancel_layout_cancelbut);
        MaterialButton cancel_layout_submitbut = dialogView.findViewById(R.id.cancel_layout_submitbut);
        EditText reason = dialogView.findViewById(R.id.reason);
        EditText notes = dialogView.findViewById(R.id.notes);
        EditText comment = dialogView.findViewById(R.id.comment);
        RadioButton refer_patient = dialogView.findViewById(R.id.refer_patient);
        ratingText = dialogView.findViewById(R.id.ratingtxt);
        ratingBar = dialogView.findViewById(R.id.ratingbar);
        // Mirrors the star value into ratingText, and the submit button sends that text as the
        // rating field.
        ratingBar.setOnRatingBarChangeListener(this);

        // item17 "0" hides radio1, while "1" and "2" show it. Any other value leaves radio1 as the
        // layout defines it. Only "2" also reveals radio3, further down.
        if (item17.equals("0"))
        {
            radio1.setVisibility(View.GONE);

        }if (item17.equals("1"))
    {
        radio1.setVisibility(View.VISIBLE);

    }if (item17.equals("2"))
    {
        radio1.setVisibility(View.VISIBLE);

    }
        // Opens a date picker. The chosen date is written to this dialog's reviewdate view and to
        // the reviewdate field that the submit button sends.
        dialogView.findViewById(R.id.reveiwbut).setOnClickListener(v -> show_TimepickerForReviewVisit(dialogView));

        // Switches the dialog to cancel_layout, which holds the submit button, and hides
        // complete_layout.
        radio1.setOnClickListener((v) -> {
            complete_layout.setVisibility(View.GONE);
            cancel_layout.setVisibility(View.VISIBLE);


        });
        // Shows complete_layout only when radio2 ends up checked.
        radio2.setOnClickListener((v) -> {

            if (radio2.isChecked()) {
                complete_layout.setVisibility(View.VISIBLE);
                cancel_layout.setVisibility(View.GONE);
            }
        });
        // Acts only while radio2 is checked. It sends the id and the typed reason, for example
        // "42?::?patient unavailable" for id 42, then closes the dialog without waiting for the
        // reply.
        cancel_layout_cancelbut.setOnClickListener((v) -> {

            if (radio2.isChecked()) {
                cancelNow(getActivity(), itemid + "?::?" + reason.getText());
                alertDialog.dismiss();
            }

        });


        cancel_layout_submitbut.setOnClickListener((v) -> {

            // Acts only while radio1 is checked. Sends six fields joined by "?::?": id, rating
            // text, facilityId, notes, comment and review date. If no review date was picked,
            // reviewdate is null, and string concatenation writes it as "null".
            if (radio1.isChecked()) {
                completeNow(getActivity(), itemid + "?::?" + ratingText.getText() + "?::?" + facilityId + "?::?" + notes.getText().toString() + "?::?" +comment.getText().toString()+"?::?"+reviewdate );
                alertDialog.dismiss();

            }
        });

        // Hands the appointment to the doctor list as "1|" plus the id, for example "1|42", and
        // closes this dialog as that screen opens.
        refer_patient.setOnClickListener((v) -> {
            if (refer_patient.isChecked()) {
                Intent intent = new Intent(getActivity(), DoctorsListPatientSide.class);
                intent.putExtra("appointmentType", "1|" + itemid);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });

        // Sends only the appointment id. The dialog stays open until approveCashPaymentBypatient
        // gets an HTTP success.
        radio3.setOnClickListener((v) -> approveCashPaymentBypatient(itemid));
        radio5.setOnClickListener((v) -> {


            // The time picked here is sent through changeTime, whose success callback dismisses
            // this options dialog.
            show_TimepickerForDoctor(itemid);


        });


        // radio3 is shown only for item17 "2". For other values it keeps the layout's default
        // visibility.
        if (item17.equals("2"))
        {
            dialogView.findViewById(R.id.radio3).setVisibility(View.VISIBLE);

        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        // Assigned before show(), so the listeners above and the network callbacks dismiss this
        // dialog and not an earlier one.
        alertDialog = builder.create();
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // A transparent background inset by 20 pixels lets the layout's own background show, with
        // a margin around it.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();

    }

    /**
     * Opens in 12-hour mode (false). The payload is the id plus the formatted time: picking 14:30
     * for id 42 sends "42?::?02:30 PM".
     */
    private void show_TimepickerForDoctor(String itemid) {
        // Launch Time Picker Dialog, starting from the last picked time
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (view, hourOfDay, minute) -> {
                    // Assign Picked Values to Variables
                    this.mHour = hourOfDay;
                    this.mMinute = minute;

                    // Format String to API
                    appointmenttime = format(hourOfDay, minute);
                    changeTime(getActivity(), itemid+"?::?"+appointmenttime);
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }
    /**
     * Here itemid already carries the id and the patient flag from onChangeTime, so the payload
     * has three fields, for example "42?::?1?::?09:05 AM".
     */
    private void show_TimepickerForPatientRequest(String itemid) {
        // Launch Time Picker Dialog, starting from the last picked time
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (view, hourOfDay, minute) -> {
                    // Assign Picked Values to Variables
                    this.mHour = hourOfDay;
                    this.mMinute = minute;

                    // Format String to API
                    appointmenttime = format(hourOfDay, minute);
                    changeTimeForPatientRequest(getActivity(), itemid+"?::?"+appointmenttime);
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    /**
     * Opens on today's date. The picker's month is zero-based like Calendar's and goes straight
     * back into calendar.set, so no adjustment is needed. Day 5 with month index 2 is formatted as
     * "05/03/" followed by the four-digit year.
     */
    private void show_TimepickerForReviewVisit(View dialogView) {

        // Current Date
        final Calendar c = Calendar.getInstance();


        // Launch Date Picker Dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),  (picker, year, month, day) ->{
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            TextView textView = dialogView.findViewById(R.id.reviewdate);
            textView.setText(dateFormat.format(calendar.getTime()));
            reviewdate = dateFormat.format(calendar.getTime());
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>> "+dateFormat.format(calendar.getTime()));

        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));


        datePickerDialog.show();
    }

    // Helper to format a 24-hour time as 12-hour time with AM/PM
    public String format(int hour, int minute) {
        String amPm;
        // Hours 12 to 23 are PM and 0 to 11 are AM.
        if (hour > 11) {
            amPm = "PM";
        } else {
            amPm = "AM";
        }
        // Maps 13 to 1 and 0 or 12 to 0, and the check below turns 0 into 12. So (0, 7) gives
        // "12:07 AM", (12, 0) gives "12:00 PM" and (13, 5) gives "01:05 PM".
        hour = hour % 12;
        if (hour == 0) {
            hour = 12;
        }
        // %02d pads to two digits, so the hour is always two characters wide.
        return String.format("%02d:%02d %s", hour, minute, amPm);
    }

    // Retrofit to fill the confirmed appointments list
    public void getConfirmedList(Activity activity) {
        // A fixed "1" field followed by the logged-in user's id. For user 7 the query is "1?::?7".
        String check = "1?::?" + session.userid();
        Call<ServerResponse> call = RetroClient.getApiService(activity).getDoctorsAppointments(check);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {
                    // Resets the list area before either the empty message or the new list is
                    // shown.
                    datalistValidator.Datalist_SuccessResult();
                    if (response.body().getDatalist().isEmpty()) {
                        datalistValidator.DatalistEmpty("No Confirmed Appointment");
                    } else {
                        // Each non-empty response builds a new adapter over the returned list, so
                        // every poll replaces the rows and scrolls back to the top.
                        patientitem = response.body().getDatalist();
                        confirmedAdaptor adaptor = new confirmedAdaptor(activity, patientitem, ConfirmedFragment.this, ConfirmedFragment.this, ConfirmedFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                        refreshdata();
                    }
                }

            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                // Only timeouts and unknown hosts change the screen. Any other failure, like an
                // unsuccessful HTTP status above, leaves the old list shown and queues no further
                // poll.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });

    }

    // Retrofit to complete appointment
    public void completeNow(Activity activity, String data) {
        // Sends the six-field string built by the submit button. The dialog was already dismissed
        // there, so this callback only reports the outcome.
        Call<ServerResponse> call = RetroClient.getApiService(activity).completeappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    // Success is read from the register field. Any other value shows nothing and
                    // does not reload.
                    if (serverResponse.getRegister().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Completed, Remind the patient to rate.", Banner.TOP, 4000).show();
                        ConfirmedFragment.this.init();

                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                // Failure handling matches the other actions: a banner for a timeout or an unknown
                // host, and silence for any other error.
                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    // Retrofit to cancel appointment
    public void cancelNow(Activity activity, String data) {
        // The data is "id?::?reason" from the cancel button. Like completeNow, it checks the
        // register field and reloads on "success".
        Call<ServerResponse> call = RetroClient.getApiService(activity).cancelappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    if (serverResponse.getRegister().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP, 4000).show();
                        ConfirmedFragment.this.init();

                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    // Retrofit to approve the patient's cash payment
    public void approveCashPaymentBypatient(String data) {
        // Uses getActivity() instead of a passed activity, and reads success from the result field
        // rather than the register field.
        Call<ServerResponse> call = RetroClient.getApiService(getActivity()).approvecashpayment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    // Dismissed on any HTTP success, before the result is checked, so the dialog
                    // closes even when approval is not confirmed.
                    alertDialog.dismiss();
                    if (serverResponse.getResult().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Cash Payment Approved, Patient Will Be Notified.", Banner.TOP, 4000).show();
                        ConfirmedFragment.this.init();

                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    // Retrofit to refund booking fees
    public void refundBookingFeesNow(String data) {
        // Follows approveCashPaymentBypatient. It dismisses alertDialog on HTTP success, so a
        // dialog must already have been built by confirmOptions.
        Call<ServerResponse> call = RetroClient.getApiService(getActivity()).refundBookingFees(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    alertDialog.dismiss();
                    if (serverResponse.getResult().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Booking Fees Refunded, Patient Will Be Notified.", Banner.TOP, 4000).show();
                        ConfirmedFragment.this.init();

                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    // Retrofit to reschedule appointment
    public void changeTime(Activity activity, String data) {
        // Unlike completeNow, this dismisses the options dialog itself, and only after a "success"
        // reply. On any other reply the dialog stays open for another attempt.
        Call<ServerResponse> call = RetroClient.getApiService(activity).changeappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    if (serverResponse.getRegister().equals("success")) {
                        alertDialog.dismiss();
                        ConfirmedFragment.this.init();
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Time Changed, Patient will be notified.", Banner.TOP, 4000).show();


                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    // Retrofit to answer a patient's reschedule request
    public void changeTimeForPatientRequest(Activity activity, String data) {
        // Reached from a list row through onChangeTime and not from the options dialog, so it
        // leaves alertDialog alone.
        Call<ServerResponse> call = RetroClient.getApiService(activity).changeappointmentRequest(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful()) {

                    final ServerResponse serverResponse = response.body();
                    if (serverResponse.getRegister().equals("success")) {

                        ConfirmedFragment.this.init();
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Time Changed, Patient will be notified.", Banner.TOP, 4000).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {

                if (t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });

    }

    // Interface Methods
    @Override
    public void onCompleteViewDetails(pojocontitem_main item) {

        // The item's fields map to these parameters: item5 becomes the appointment id, item6
        // becomes facilityId, and item17 controls which options are shown.
        confirmOptions(getView(), item.getItem5(), item.getItem6(), item.getItem17());
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // ratingText belongs to the most recently built dialog. A rating of 3.5 is written as
        // "3.5".
        ratingText.setText(String.valueOf(rating));
    }

    @Override
    public void onViewCallOptions(pojocontitem_main item, String callType) {

        // Builds the other party from the row: item11 as full name, item9 as login, item8 parsed
        // as the numeric id and item10 as password. A non-numeric item8 makes parseInt throw
        // NumberFormatException.
        QBUser user = new QBUser();
        List<QBUser> usersList = new ArrayList<>();
        user.setFullName(item.getItem11());
        user.setLogin(item.getItem9());
        user.setId(Integer.parseInt(item.getItem8()));
        user.setPassword(item.getItem10());
        usersList.add(user);
        // Replaced on every tap. startCall later inserts the current user at its front.
        selectedUsers = usersList;
        // When the chat session is not logged in, this starts the login and shows a wait toast,
        // and no call is placed.
        if (checkIsLoggedInChat()) {
            // "1" starts an audio call. Every other value starts a video call. Missing permissions
            // are asked for instead, and no call is placed. The user has to tap again.
            if (callType.equals("1")) {
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity();
                } else {
                    startCall(false);
                }

            } else {
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity();
                } else {
                    startCall(true);
                }
            }

        }

    }

    private void startPermissionsActivity() {
        // Opens the permission request screen for the same Consts.PERMISSIONS that checker tests.
        PermissionsActivity.startActivity(getActivity(), false, Consts.PERMISSIONS);
    }

    private void startLoginService() {

        // Without a stored QuickBlox user, no login is attempted.
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(getContext(), qbUser);
        }
    }

    private boolean isCallServiceRunning() {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches CallService by class name among running services. On recent Android versions
        // getRunningServices lists only the caller's own services, which is enough to find this
        // app's CallService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void clearAppNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, so cancelAll is guarded.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    private boolean checkIsLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    /**
     * The opponent IDs are taken before the current user is added, so the session and the push go
     * only to the other party, while the participant strings list the caller first. For caller 10
     * and opponent 25 the ID string is "10,25".
     */
    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");

        // Limits a call to six opponents. The list built in onViewCallOptions always holds one, so
        // this check passes from that path.
        if (selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count), 6));
            return;
        }

        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        Log.d("TAG", "conferenceType = " + conferenceType);

        // Uses the application context so the RTC client does not hold on to this fragment's
        // activity.
        QBRTCClient qbrtcClient = QBRTCClient.getInstance(ContextUtils.getApplicationContext());
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

        // Stores the new session where CallActivity can pick it up once it is started below.
        WebRtcSessionManager.getInstance(getContext()).setCurrentSession(newQbRtcSession);

        String sessionID = newQbRtcSession.getSessionID();
        ArrayList<String> participantsIDList = new ArrayList();
        ArrayList<String> participantsNameList = new ArrayList();

        // Mutates selectedUsers. A second startCall on the same list would include the current
        // user among the opponents.
        selectedUsers.add(0, currentUser);
        for (QBUser user : selectedUsers) {
            String userId = user.getId().toString();
            // Falls back to the login when the full name is empty, so each participant has a
            // non-empty display name.
            String name = TextUtils.isEmpty(user.getFullName())
                    ? user.getLogin()
                    : user.getFullName();

            participantsIDList.add(userId);
            participantsNameList.add(name);
        }

        String participantsString = TextUtils.join(",", participantsIDList);
        String participantsNameString = TextUtils.join(",", participantsNameList);


        Log.d("TAG", "New Session with ID: " + sessionID + "\n Users in Call: \n" + participantsString + "\n" + participantsNameString);
        // Notifies the opponents of the session id and participant lists before the local call
        // screen opens.
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName(), sessionID, participantsString, participantsNameString, isVideoCall);

        CallActivity.start(getActivity(), false);
    }

    @Override
    public void onChangeTime(pojocontitem_main item,String patientreschedule) {

        // A "0" flag is answered at once with "0" in place of a time, for example "42?::?0?::?0".
        // Any other flag opens the time picker, which appends the chosen time as the third field.
        if (patientreschedule.equals("0"))
        {
            changeTimeForPatientRequest(getActivity(), item.getItem5()+"?::?"+patientreschedule+"?::?0");
        }else{
            show_TimepickerForPatientRequest(item.getItem5()+"?::?"+patientreschedule);
        }

    }
}
