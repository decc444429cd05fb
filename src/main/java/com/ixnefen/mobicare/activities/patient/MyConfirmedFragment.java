/*
 * Shows the patient's confirmed appointments in a list loaded from the server. From each row the
 * patient can start an audio or video call, complete the appointment with a rating or cancel it
 * with a reason, or request a new time. getConfirmedList() fills the list and, while the fragment
 * is resumed, keeps rescheduling itself through refreshdata(). init() resets the list and starts
 * that load, and it runs again after every successful server action and on several lifecycle
 * events. Each request sends its fields joined by "?::?" into one string. Calls need an active
 * QuickBlox chat login; the code creates a WebRTC session for the chosen user, sends a push
 * notification and opens CallActivity.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.confirmedAdaptor;
import com.ixnefen.mobicare.adapters.myConfirmedAppointmentsAdaptor;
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
import java.util.ArrayList;
import java.util.List;

import org.webrtc.ContextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the listener for both adapters and for the rating bar. The rating bar callback writes
 * into ratingText, and the rate button later reads it.
 */
public class MyConfirmedFragment extends Fragment implements ViewPager.OnPageChangeListener, confirmedAdaptor.getCompleteListner, RatingBar.OnRatingBarChangeListener, myConfirmedAppointmentsAdaptor.CallListner, myConfirmedAppointmentsAdaptor.RateNow, myConfirmedAppointmentsAdaptor.CancelAppointmentPatientSide, myConfirmedAppointmentsAdaptor.Changetime {
    FrameLayout frameLayout;
    TextView ratingText;
    AlertDialog alertDialog;
    RatingBar ratingbar;
    DatalistValidator datalistValidator;
    String appointmenttime;
    private RecyclerView recyclerView;
    private SessionManager session;
    /**
     * Static, so every instance of this fragment shares it. init() replaces it with an empty list,
     * and getConfirmedList() swaps in the server's list.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<pojocontitem_main>();
    /**
     * Last time chosen in the picker. Both fields start at 0, so the first picker opens at 12:00
     * AM and later ones open at the previous choice.
     */
    private int mHour;
    private int mMinute;
    static confirmedAdaptor adaptor;

    protected SharedPrefsHelper sharedPrefsHelper;
    private QBUser currentUser;
    private PermissionsChecker checker;
    /**
     * Opponents for the next call, set by onViewCallOptions(). startCall() inserts the current
     * user at index 0 of this same list.
     */
    List<QBUser> selectedUsers;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmed, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        frameLayout = view.findViewById(R.id.frame);
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(getContext());
        datalistValidator = new DatalistValidator(view);
        // Must run after recyclerView and frameLayout are found, because the load callback writes
        // to both.
        init();
        // Starts the chat login service only when a QuickBlox user is stored.
        startLoginService();
        return view;
    }

    private void init() {
        session = new SessionManager(getActivity());
        patientitem = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);
        patientitem.clear();
        // Every init() sends a new request. onCreateView, onViewStateRestored and onResume each
        // call init(), so opening the screen issues several loads, and each non-empty answer
        // rebuilds the adapter.
        getConfirmedList(getActivity());
    }

    /**
     * Schedules one reload 15 seconds later, replacing any pending one. getConfirmedList() calls
     * this again after each non-empty result, so polling continues every 15 s while the fragment
     * is resumed, until a fetch returns an empty list, fails or is unsuccessful.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Calls getActivity() when it runs, not when it is posted. onPause removes it, so it never
     * fires while the fragment is paused.
     */
    private final Runnable poll = () -> getConfirmedList(getActivity());

    public void refreshdata() {
        handler.removeCallbacks(poll);
        // The isResumed() check stops a response that arrives after onPause from rescheduling the
        // poll.
        if (isResumed()) handler.postDelayed(poll, 15000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling. onResume restarts it through init().
        handler.removeCallbacks(poll);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
        // Stored flag read as whether the pending call is incoming. It is false when the key is
        // absent.
        boolean isIncomingCall = SharedPrefsHelper.getInstance().get("conversation_reason", false);

        // If CallService still holds a call, the user is taken back to the call screen instead of
        // the list.
        if (isCallServiceRunning(CallService.class)) {
            Log.d("TAG", "CallService is running now");
            CallActivity.start(getActivity(), isIncomingCall);
        }
        // Cancels every notification this app has posted.
        clearAppNotifications();
    }

    /**
     * Builds a dialog with two radio choices: completing shows the rating section, and cancelling
     * shows the reason box. The cancel button posts "id?::?reason" and the rate button posts
     * "id?::?rating?::?orderdate". For example, id 57 with rating 4.5 gives "57?::?4.5?::?"
     * followed by the order date. Each button acts only when its own radio is checked; otherwise
     * the click is ignored and the dialog stays open.
     */
    private void confirmOptions(View view, String id, String orderdate) {
        ViewGroup viewGroup = view.findViewById(android.R.id.content);
        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_complete_schedule, viewGroup, false);
        final RadioButton completeschedule = dialog.findViewById(R.id.radio1);
        final RadioButton cancelschedulet = dialog.findViewById(R.id.radio2);
        final LinearLayout cancelcase = dialog.findViewById(R.id.cancelCase);
        final LinearLayout ratingcase = dialog.findViewById(R.id.ratingCase);
        final MaterialButton backnow = dialog.findViewById(R.id.back);
        final MaterialButton ratenow = dialog.findViewById(R.id.rate);
        final EditText editText = dialog.findViewById(R.id.textarea);

        // Kept in fields because onRatingChanged(), a separate callback, writes the chosen rating
        // into ratingText.
        ratingText = dialog.findViewById(R.id.ratingtxt);
        ratingbar = dialog.findViewById(R.id.ratingbar);
        ratingbar.setOnRatingBarChangeListener(this);

        completeschedule.setOnClickListener(v -> {
            cancelcase.setVisibility(View.GONE);
            ratingcase.setVisibility(View.VISIBLE);
        });
        cancelschedulet.setOnClickListener(v -> {
            if (cancelschedulet.isChecked()) {
                cancelcase.setVisibility(View.VISIBLE);
                ratingcase.setVisibility(View.GONE);
            }
        });
        backnow.setOnClickListener(v -> {
            if (cancelschedulet.isChecked()) {
                Activity activity = getActivity();
                String data = id + "?::?" + editText.getText();
                cancelNow(activity, data);
                // alertDialog is assigned below before show(), so it is set by the time any button
                // can be pressed.
                alertDialog.dismiss();
            }
        });

        ratenow.setOnClickListener(v -> {
            if (completeschedule.isChecked()) {
                Activity activity = getActivity();
                String data = id + "?::?" + ratingText.getText() + "?::?" + orderdate;
                completeNow(activity, data);
                alertDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialog);
        alertDialog = builder.create();
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        // Transparent background inset by 20 pixels on every side, so the custom layout shows with
        // a margin.
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 20);
        alertDialog.getWindow().setBackgroundDrawable(insetDrawable);
        alertDialog.show();
    }

    /**
     * Requests the list with "1?::?userId"; for a user id 42 it sends "1?::?42". Because the call
     * is asynchronous, the views change only when the response arrives.
     */
    public void getConfirmedList(Activity activity) {
        String userId = session.userid();
        Call<ServerResponse> call = RetroClient.getApiService(activity).getMyAppointments("1" + "?::?" + userId);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // An unsuccessful HTTP response leaves the list and the empty-state frame exactly
                // as they were.
                if (response.isSuccessful()) {
                    // An empty list shows the empty-state frame and removes the previous rows.
                    // Polling stops here because refreshdata() is not called.
                    if (response.body().getDatalist().isEmpty()) {
                        frameLayout.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(null);
                    } else {
                        frameLayout.setVisibility(View.GONE);
                        patientitem = response.body().getDatalist();
                        // A new adapter is built for each result, with this fragment passed as
                        // every listener, so call, rating, cancel and time-change events all come
                        // back here.
                        myConfirmedAppointmentsAdaptor adaptor = new myConfirmedAppointmentsAdaptor(activity, patientitem, MyConfirmedFragment.this,
                                MyConfirmedFragment.this, MyConfirmedFragment.this, MyConfirmedFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                        refreshdata();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable e) {
                // Failures produce no message and leave the current list on screen.
                if (e instanceof SocketTimeoutException) {
                } else if (e instanceof UnknownHostException) {
                }
            }
        });
    }

    /**
     * Posts the completion string built in confirmOptions(). When the register value is "success",
     * it shows a 4-second banner and reloads the list through init(). Any other value does
     * nothing.
     */
    public void completeNow(Activity activity, String data) {
        Call<ServerResponse> call = RetroClient.getApiService(activity).completeappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                // The getView() check avoids touching the views of a fragment whose view was
                // destroyed while the request was in flight.
                if (response.isSuccessful() && getView() != null) {
                    if (response.body().getRegister().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Completed, Remind the patient to rate.", Banner.TOP, 4000).show();
                        init();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable e) {
                // Only timeouts and unknown-host errors produce a banner; other failures are
                // silent.
                if (e instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (e instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    /**
     * Same handling as completeNow(), but it uses the cancel endpoint and the "id?::?reason"
     * string.
     */
    public void cancelNow(Activity activity, String data) {
        Call<ServerResponse> call = RetroClient.getApiService(activity).cancelappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful() && getView() != null) {
                    if (response.body().getRegister().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP, 4000).show();
                        init();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (e instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }

    @Override
    public void onCompleteViewDetails(pojocontitem_main item) {
        View root = getView();
        confirmOptions(root, item.getItem5(), item.getItem6());

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Stores the rating as text; for example, 3.5 stars become "3.5". The rate button sends
        // this text, so it carries whatever the bar last reported.
        ratingText.setText(String.valueOf(rating));
    }

    @Override
    public void onViewCallOptions(pojocontitem_main item, String types, String owner) {
        QBUser user = new QBUser();
        ArrayList<QBUser> users = new ArrayList<>();
        user.setFullName(item.getItem11());
        user.setLogin(item.getItem9());
        user.setId(Integer.parseInt(item.getItem8()));
        user.setPassword(item.getItem10());
        users.add(user);
        selectedUsers = users;

        if (checkIsLoggedInChat()) {
            if (types.equals("1")) {
                startCall(false);
                // Permissions are checked after the call has started. In both branches the
                // permission screen is opened for audio and video.
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                }
            } else {
                startCall(true);
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                }
            }
        }
    }

    @Override
    public void onPatientrate(pojocontitem_main item) {

    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this.getActivity(), checkOnlyAudio, Consts.PERMISSIONS);
    }

    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(getContext(), qbUser);
        }
    }

    /**
     * Matches running services by their fully qualified class name.
     */
    private boolean isCallServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void clearAppNotifications() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService
                (Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

    }

    private boolean checkIsLoggedInChat() {
        // Starts the login service again, asks the user to wait and returns false. The caller does
        // not retry, so the user must tap the call option again.
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    /**
     * Creates the WebRTC session and stores it as current in WebRtcSessionManager. It then
     * notifies the opponents by push and opens the outgoing call screen.
     */
    private void startCall(boolean isVideoCall) {

        Log.d("TAG", "Starting Call");

        // At most 6 opponents are allowed; the list built by onViewCallOptions() holds one.
        if (selectedUsers.size() > 6) {
            String text = String.format(getString(R.string.error_max_opponents_count), 6);
            ToastUtils.longToast(text);
            return;
        }

        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO : QBRTCTypes
                .QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        Log.d("TAG", "conferenceType = " + conferenceType);

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(ContextUtils.getApplicationContext());
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
        WebRtcSessionManager.getInstance(getContext()).setCurrentSession(newQbRtcSession);

        String sessionID = newQbRtcSession.getSessionID();
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> userNames = new ArrayList<>();
        // The caller goes first in the id and name lists, so caller 10 calling user 42 gives
        // "10,42". This also adds the current user to selectedUsers itself, after the opponent ids
        // were taken from it.
        selectedUsers.add(0, currentUser);
        for (QBUser qbUser : selectedUsers) {
            String id = qbUser.getId().toString();
            // The login is used when the full name is empty.
            String name = TextUtils.isEmpty(qbUser.getFullName()) ? qbUser.getLogin() : qbUser.getFullName();
            userIds.add(id);
            userNames.add(name);
        }
        String idString = TextUtils.join(",", userIds);
        String names = TextUtils.join(",", userNames);
        Log.d("TAG", "New Session with ID: " + sessionID + "\n" + " Users in Call: " + "\n" + idString + "\n" + names);

        // The push goes only to the opponent ids, which do not include the caller.
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName(), sessionID, idString, names, isVideoCall);
        // false marks the call as outgoing, matching the incoming flag that onResume() passes.
        CallActivity.start(getActivity(), false);

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Each scroll-state change of the pager reloads the list.
        init();
    }

    @Override
    public void onCancelAppointmentPatientSide() {

    }

    @Override
    public void onChangeTime(pojocontitem_main item, String order) {
        // item13 identifies the appointment in the time-change request.
        show_Timepicker(item.getItem13());

    }

    private void show_Timepicker(String itemID) {
        // 12-hour picker that opens at the last chosen time. Choosing a time sends "id?::?hh:mm
        // AM/PM" at once, with no confirmation step.
        TimePickerDialog picker = new TimePickerDialog(getActivity(),
                (tp, sHour, sMinute) -> {
                    mHour = sHour;
                    mMinute = sMinute;
                    appointmenttime = format(sHour, sMinute);
                    Activity activity = getActivity();
                    String data = itemID + "?::?" + appointmenttime;
                    changeTime(activity, data);
                }, mHour, mMinute, false);
        picker.show();
    }

    /**
     * Converts 24-hour input to a padded 12-hour string. For example, (0, 5) gives "12:05 AM",
     * (12, 0) gives "12:00 PM" and (13, 7) gives "01:07 PM".
     */
    public String format(int hour, int min) {
        String pm_am = "AM";
        if (hour > 11) pm_am = "PM";
        // Midnight and noon become 0 here and are then turned into 12.
        hour = hour % 12;
        if (hour == 0) hour = 12;
        return String.format("%02d:%02d %s", hour, min, pm_am);
    }

    /**
     * Reloads before showing the banner; otherwise it handles responses and failures the same way
     * as completeNow().
     */
    public void changeTime(Activity activity, String data) {
        Call<ServerResponse> call = RetroClient.getApiService(activity).changeappointmentRequestPatient(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                if (response.isSuccessful() && getView() != null) {
                    if (response.body().getRegister().equals("success")) {
                        init();
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Request Sent, Doctor will be notified.", Banner.TOP, 4000).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable e) {
                if (e instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();
                } else if (e instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();
                }
            }
        });
    }


}
