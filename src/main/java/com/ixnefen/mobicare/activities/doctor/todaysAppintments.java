/*
 * Shows today's appointments for the signed-in doctor and lets them complete, cancel or reschedule
 * each one, or call the patient by audio or video. init rebuilds the list and fetches it. It runs
 * on creation, on every resume and after each successful complete, cancel or time change, so the
 * list is reloaded after any change. Tapping a row opens a dialog whose options lead to
 * completeNow, cancelNow or a time picker that calls changeTime. Each of these sends a single
 * string whose fields are joined by "?::?". Calls use QuickBlox: the row's patient becomes the
 * only opponent, a WebRTC session is created and stored, a push is sent, and CallActivity opens.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.confirmedAdaptor;
import com.ixnefen.mobicare.quickblox.activities.CallActivity;
import com.ixnefen.mobicare.quickblox.activities.PermissionsActivity;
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
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is the adaptor's listener for row taps, call buttons and time changes, and the
 * rating bar's listener inside the dialog.
 */
public class todaysAppintments extends AppCompatActivity implements confirmedAdaptor.getCompleteListner, RatingBar.OnRatingBarChangeListener, 
        confirmedAdaptor.CallListner, confirmedAdaptor.Changetime{

    private RecyclerView recyclerView;
    static confirmedAdaptor adaptor;
    /**
     * Static; init replaces it with a new empty list, and each non-empty response reassigns it to
     * the server's list.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<>();
    View view;
    DatalistValidator datalistValidator;
    ProgressBar progressBar;
    private SessionManager session;
    /**
     * The dialog most recently built by confirmOptions; the cancel, complete and time-change paths
     * dismiss it.
     */
    AlertDialog alertDialog;

    RatingBar ratingbar;
    String appointmenttime;
    /**
     * Bound when the dialog is built; onRatingChanged writes the rating into it, and the complete
     * button reads it back as text.
     */
    TextView ratingText;

    /**
     * The last picked time, used as the picker's starting value next time; both start at 0, which
     * the 12-hour picker shows as 12:00 AM.
     */
    private int mHour, mMinute;
    
    private QBUser currentUser;
    /**
     * The opponents of the next call; onViewCallOptions sets it to a new list holding only the
     * patient.
     */
    List<QBUser> selectedUsers;
    protected SharedPrefsHelper sharedPrefsHelper;
    private PermissionsChecker checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todays_appintments);

        findViewById(R.id.back).setOnClickListener((v) -> {
            onBackPressed();
            finish();
        });

        init();
        
        // The QuickBlox user kept in shared preferences; startCall uses it as the caller and as
        // the push sender's name.
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(this);
        datalistValidator = new DatalistValidator(view);
        // Starts the chat login service only when a user is stored; onViewCallOptions places no
        // call until chat is logged in.
        startLoginService();
    }

    /**
     * Finds the views again, creates a new session and list, and refetches; onResume and the three
     * success callbacks also call it, so each step must be safe to repeat.
     */
    private void init(){

        view = findViewById(R.id.container);
        datalistValidator = new DatalistValidator(view);

        progressBar = findViewById(R.id.icdoc2);
        recyclerView = findViewById(R.id.listview);
        session=new SessionManager(this);

        patientitem = new ArrayList<>();

        RecyclerView.LayoutManager recyclerViewLayoutManager = new LinearLayoutManager(todaysAppintments.this);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        // Attaches the static adaptor's current value until the fetch installs a new one.
        recyclerView.setAdapter(adaptor);
        patientitem.clear();
        getTodaysAppointments(todaysAppintments.this);
    }

    /**
     * Reloads the list whenever the activity returns to the foreground, for example after
     * CallActivity closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    /**
     * Builds and shows the dialog for one appointment; itemid and facilityId are item fields 5 and
     * 6. The complete option shows the comment area and hides the rating area, and the cancel
     * option does the reverse.
     */
    private void confirmOptions(View view, String itemid, String facilityId){
        ViewGroup viewGroup = view.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_complete_schedule, viewGroup, false);
        final RadioButton completeOption = dialogView.findViewById(R.id.radio1);
        final RadioButton cancelOption = dialogView.findViewById(R.id.radio2);
        final RadioButton rescheduleOption = dialogView.findViewById(R.id.radio5);
        final LinearLayout ratingArea=dialogView.findViewById(R.id.ratingarea);
        final LinearLayout commentArea=dialogView.findViewById(R.id.commentarea);

        MaterialButton cancelButton = dialogView.findViewById(R.id.cancel_appointment);
        MaterialButton completeButton = dialogView.findViewById(R.id.complete_appointment);
        EditText ccmessage = dialogView.findViewById(R.id.ccmessage);

        EditText notes = dialogView.findViewById(R.id.notes);
        ratingText=dialogView.findViewById(R.id.ratingtxt);
        ratingbar=dialogView.findViewById(R.id.ratingbar);

        //set listener for ratingBar
        ratingbar.setOnRatingBarChangeListener(this);

        completeOption.setOnClickListener(v -> {
            ratingArea.setVisibility(View.GONE);
            commentArea.setVisibility(View.VISIBLE);
        });

        cancelOption.setOnClickListener(v -> {
            if(cancelOption.isChecked()){
                ratingArea.setVisibility(View.VISIBLE);
                commentArea.setVisibility(View.GONE);
            }
        });

        // Does nothing unless the cancel option is checked; the payload is the item id and the
        // typed message, so item 42 with "sick" sends "42?::?sick".
        cancelButton.setOnClickListener(v -> {
            if(cancelOption.isChecked()){
                cancelNow(todaysAppintments.this,itemid+"?::?"+ccmessage.getText());
                alertDialog.dismiss();
            }
        });

        // Does nothing unless the complete option is checked; the payload is item id, rating text,
        // facility id and notes, for example "42?::?4.0?::?7?::?ok".
        completeButton.setOnClickListener(v -> {
            if(completeOption.isChecked()){
                completeNow(todaysAppintments.this,itemid+"?::?"+ratingText.getText()+"?::?"+ facilityId+"?::?"+notes.getText().toString());
                alertDialog.dismiss();
            }
        });

        //rescheduling
        rescheduleOption.setOnClickListener(v -> {
            // Opens the time picker at once; the dialog stays open until changeTime succeeds and
            // dismisses it.
            show_TimepickerForDoctor(itemid);
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        alertDialog = builder.create();
        // A transparent background inset by 20 pixels on each side lets the dialog's own layout
        // show with a margin around it.
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 20);
        alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        alertDialog.show();
    }


    //Way to create a timepicker pop up dialog

    private void show_TimepickerForDoctor(String itemid) {
        // The chosen time is kept for the next opening, formatted, and sent at once as
        // "itemid?::?hh:mm AM/PM".
        TimePickerDialog timePickerDialog=new TimePickerDialog(this, (timePicker, hourOfDay, minute) -> {
                mHour = hourOfDay;
                mMinute = minute;
                 appointmenttime = format(hourOfDay,minute);
                changeTime(todaysAppintments.this,itemid+"?::?"+appointmenttime);
        }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    // Formats a 24-hour time as "hh:mm AM/PM"
    public String format(final int hourValue, final int minuteValue) {
        // Hours 12 to 23 are PM, and hours 0 and 12 both display as 12, so 0:05 gives "12:05 AM"
        // and 13:30 gives "01:30 PM".
        String am_pm = hourValue>11 ? "PM" : "AM";
        int hourValueformatted = hourValue%12==0 ? 12 : hourValue%12;
        return String.format("%02d:%02d %s", hourValueformatted, minuteValue, am_pm);
    }




    @SuppressLint("NotifyDataSetChanged")
    public void getTodaysAppointments(final Activity context) {
        // The request string is a literal "1" followed by the user id, joined with "?::?".
        String data="1?::?"+session.userid();

        Call<ServerResponse> req = RetroClient.getApiService(context).todaysAppoints(data);
        req.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {
                // Non-successful HTTP responses change nothing on screen.
                if (response.isSuccessful()){
                    datalistValidator.Datalist_SuccessResult();
                    if (response.body().getDatalist().isEmpty()){
                        datalistValidator.DatalistEmpty("No Appointments Today");
                    }else {patientitem = response.body().getDatalist();
                    // Declared locally, so the static adaptor field keeps its previous value; the
                    // activity is passed as all three listeners.
                    confirmedAdaptor adaptor = new confirmedAdaptor(context, patientitem, todaysAppintments.this, todaysAppintments.this, todaysAppintments.this);
                    recyclerView.setAdapter(adaptor);
                    recyclerView.smoothScrollToPosition(0);
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                // Only timeouts and unknown hosts give feedback, through the validator's static
                // methods.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });
    }

    /**
     * Sends the four-field completion string from confirmOptions. Only a body whose register field
     * equals "success" shows the banner and reloads the list; any other value leaves the screen
     * unchanged.
     */
    public void completeNow(final Activity context, String data) {
        Call<ServerResponse> req = RetroClient.getApiService(context).completeappointment(data);
        req.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {

                if (response.isSuccessful()){
                    ServerResponse resp = response.body();
                    if(resp.getRegister().equals("success")) {
                        Banner.make(view, todaysAppintments.this, Banner.SUCCESS, "Appointment Completed, Remind the patient to rate.", Banner.TOP, 4000).show();
                        init();

                    }

                }


            }
            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    /**
     * Sends "itemid?::?time" from the time picker; on success it closes the dialog that stayed
     * open during rescheduling and then reloads the list.
     */
    public void changeTime(final Activity context,String data) {

        Call<ServerResponse> req = RetroClient.getApiService(context).changeappointment(data);
        req.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {

                if (response.isSuccessful()){
                    ServerResponse resp = response.body();
                    if(resp.getRegister().equals("success")) {
                        alertDialog.dismiss();
                        init();
                        Banner.make(view, todaysAppintments.this, Banner.SUCCESS, "Appointment Time Changed, Patient will be notified.", Banner.TOP, 4000).show();
                    }

                }


            }
            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }


    /**
     * Follows the same flow as completeNow for the two-field cancel string, with its own success
     * banner.
     */
    public void cancelNow(final Activity context, String data) {
        Call<ServerResponse> req = RetroClient.getApiService(context).cancelappointment(data);
        req.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(@NonNull Call<ServerResponse> call, @NonNull Response<ServerResponse> response) {

                if (response.isSuccessful()){
                    ServerResponse resp = response.body();
                    if(resp.getRegister().equals("success")) {
                        Banner.make(view, todaysAppintments.this, Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP, 4000).show();
                        init();

                    }

                }


            }
            @Override
            public void onFailure(@NonNull Call<ServerResponse> call, @NonNull Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (t instanceof UnknownHostException) {
                    Banner.make(view, todaysAppintments.this, Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }



    @Override
    public void onCompleteViewDetails(pojocontitem_main item) {
        // Passes item fields 5 and 6 as the appointment id and facility id.
        confirmOptions(view,item.getItem5(), item.getItem6());
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Stores the rating as text, so 3.5 stars becomes "3.5", which the complete button then
        // sends.
        ratingText.setText(String.valueOf(rating));
    }


    /**
     * Builds the patient as a QuickBlox user from item fields 8 to 11, and field 8 must parse as
     * an integer or parseInt throws. Calltype "1" starts an audio call, and any other value starts
     * a video call. With chat logged out or permissions missing, no call is placed: login restarts
     * or the permissions screen opens, and the user must tap again.
     */
    @Override
    public void onViewCallOptions(pojocontitem_main item, String calltype) {
        //quikblox
        QBUser patient = new QBUser();
        ArrayList<QBUser> users;
        users = new ArrayList<>();
        patient.setFullName(item.getItem11());
        patient.setLogin(item.getItem9());
        patient.setId(Integer.parseInt(item.getItem8())); //qbid
        patient.setPassword(item.getItem10());
        users.add(patient);
        selectedUsers=users;

        if (checkIsLoggedInChat()){

            if (calltype.equals("1")){
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                } else {
                    startCall(false);
                }
            }else {
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                } else {
                    startCall(true);
                }
            }
        }
    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }

    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(this, qbUser);
        }
    }

    private boolean isCallServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /** Clears all notifications of the app. */
    private void clearAppNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }


    /**
     * When chat is not logged in, restarts the login service, shows a wait toast and returns
     * false.
     */
    private boolean checkIsLoggedInChat(){
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }


    @SuppressLint("LongLogTag")
    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");

        // More than 6 opponents are refused with a toast; onViewCallOptions always supplies
        // exactly one.
        if (selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }

        // Get Opponents from Selected Users
        ArrayList<Integer> opponentsIds = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);

        //generate QBRTCClient instance then create new session with opponents and call type
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        Log.d("TAG", "conferenceType = " + conferenceType);


        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());

        // Creates the WebRTC session whose opponents are the patient ids and whose type is the
        // audio or video choice.
        QBRTCSession newQbRtcSession = qbrtcClient
                .createNewSessionWithOpponents(opponentsIds, conferenceType);

        // Registers the new session as the current one before the call screen starts.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        // Make Users In Call List
        String newSessionID = newQbRtcSession.getSessionID();
        ArrayList<String> opponentIds = new ArrayList<>();
        ArrayList<String> opponentNames = new ArrayList<>();
        // Refers to the same list as selectedUsers, so inserting the current user also changes
        // that list; opponentsIds was taken earlier, so the session and push target only the
        // patient.
        List<QBUser> usersInCall = selectedUsers;

        // Insert Myself to Top of List
        usersInCall.add(0, currentUser);
        for (QBUser user : usersInCall) {
            String userId = user.getId().toString();
            final String userName;

            // Falls back to the login when the full name is null or empty.
            if(TextUtils.isEmpty(user.getFullName())){
                userName = user.getLogin();
            }else{
                userName = user.getFullName();
            }

            opponentIds.add(userId);
            opponentNames.add(userName);
        }

        // Comma-joined ids and names in matching order with the caller first, so ids 101 and 202
        // give "101,202".
        String idsInCall = TextUtils.join(",",opponentIds);
        String namesInCall = TextUtils.join(",",opponentNames);

        Log.d("TAG","New Session with ID: " + newSessionID
                +"\n Users in Call: \n"
                + idsInCall +"\n"
                + namesInCall+"");

        // Send Push Notification to Users
        PushNotificationSender.sendPushMessage(opponentsIds, currentUser.getFullName(),newSessionID, idsInCall,namesInCall, isVideoCall);

        // Opens the call screen after the push has been sent.
        CallActivity.start(this, false);

    }

    @Override
    public void onChangeTime(pojocontitem_main item, String patientreschedule) {

    }
}
