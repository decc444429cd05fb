/*
 * Loads the signed-in user's appointments into a pull-to-refresh list and lets the user confirm,
 * cancel or start an audio or video call from a row. A load runs init, then getPendingList, which
 * installs a new myPendingAppointmentsAdaptor whose callbacks all come back to this fragment.
 * confirmNow and cancelNow send the choice made in the confirmOptions dialog and call init again
 * after a success. A call request builds a one-user opponent list from the row and needs a
 * logged-in chat session; startCall then creates the WebRTC session, sends a push and opens
 * CallActivity. onCreateView must run first, because it sets session, sharedPrefsHelper, checker
 * and currentUser, which the rest reads.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.myPendingAppointmentsAdaptor;
import com.ixnefen.mobicare.adapters.pendingAdaptor;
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
 * One fragment receives row taps, call requests and cancellation notices from the adapter that
 * getPendingList installs; the rate and change-time callbacks are accepted and do nothing.
 */
public class PendingFragment extends Fragment implements ViewPager.OnPageChangeListener, pendingAdaptor.getPendingListner,myPendingAppointmentsAdaptor.CallListner,myPendingAppointmentsAdaptor.Changetime,myPendingAppointmentsAdaptor.RateNow,myPendingAppointmentsAdaptor.CancelAppointmentPatientSide {

    /**
     * Static, so every instance shares one list; init replaces it with an empty list, and a
     * non-empty response replaces it with the server's datalist.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<>();
    static pendingAdaptor adaptor;
View v;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeContainer;
    private SessionManager session;
    FrameLayout frameLayout;
    /**
     * Holds the most recently built confirm dialog so the click listeners inside confirmOptions
     * can dismiss it; opening another dialog overwrites it.
     */
    AlertDialog alertDialog;

    public PendingFragment() {

    }


    /**
     * Order matters here: session must exist before init, because getPendingList reads
     * session.userid(), and sharedPrefsHelper must be assigned before startLoginService, which
     * reads it.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_pending, container, false);
        recyclerView = v.findViewById(R.id.recycler_view);
        swipeContainer=v.findViewById(R.id.constraintLayout);
        frameLayout=v.findViewById(R.id.frame_layout);
        session = new SessionManager(getActivity());
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(getContext());

        // Pulling down reruns init, which restarts the whole fetch; the spinner is stopped in
        // getPendingList's callbacks.
        swipeContainer.setOnRefreshListener(() ->  init());

        // LoginService starts only when a chat user is stored in preferences; without one the list
        // still loads.
        startLoginService();
         init();


        return v;
    }


        /**
         * Called from onCreateView, onResume, pull-to-refresh, page scroll-state changes and after
         * a successful confirm, cancel or patient-side cancel. The adapter set here is the static
         * field; the rows on screen come from the adapter that getPendingList installs when its
         * response arrives.
         */
        private void init(){
            swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            // A new list object is made before clearing, so the clear two lines down empties only
            // the new list and never a list an earlier adapter still holds.
            patientitem = new ArrayList<>();
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(true);
            recyclerView.smoothScrollToPosition(0);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(adaptor);
            patientitem.clear();
            getPendingList(getActivity());

        }

    /**
     * Each return to the screen refetches. If CallService is still running, CallActivity is
     * reopened with the stored conversation_reason flag (false when none is stored) as its
     * incoming-call argument, and then all of this app's notifications are cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
         init();
        boolean isIncomingCall = SharedPrefsHelper.getInstance().get("conversation_reason", false);

        if (isCallServiceRunning(CallService.class)) {
            Log.d("TAG", "CallService is running now");
            CallActivity.start(getActivity(), isIncomingCall);
        }

        clearAppNotifications();
    }


    /**
     * Shows the confirm-or-cancel dialog for appointmentId. radio1 confirms at once. radio2
     * reveals the reason field, and OK then cancels with that reason.
     */
    private void confirmOptions(View v, String appointmentId) {
        // Because the dialog view is inflated with attachToRoot false, this parent only supplies
        // layout parameters and nothing is added to it.
        ViewGroup viewGroup = v.findViewById(android.R.id.content);

        //then we will inflate the custom alert dialog xml that we created
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_schedule, viewGroup, false);

        RadioButton radioButton = dialogView.findViewById(R.id.radio1);
        RadioButton radioButton2 = dialogView.findViewById(R.id.radio2);
        LinearLayout linearLayout=dialogView.findViewById(R.id.sub_view);
        MaterialButton materialButton = dialogView.findViewById(R.id.Ok);
        EditText editText=dialogView.findViewById(R.id.edit_text);


        //Now we need an Alert Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

//now we set the custom view dialog view to the alert dialog builder
        builder.setView(dialogView);

//now we initialize the alert dialog we created in the class variables
        alertDialog = builder.create();

        // radio1 confirms at once and closes the dialog without waiting for OK.
        radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    linearLayout.setVisibility(View.GONE);
                    confirmNow(getActivity(),appointmentId);
                    alertDialog.dismiss();
                }
            });
        // radio2 only reveals the reason field; the cancel request waits for OK.
        radioButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((radioButton2.isChecked())) {
                            linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        // OK acts only while radio2 is checked; with nothing checked, a tap leaves the dialog
        // open.
        materialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((radioButton2.isChecked())) {

                        // The payload joins the id and the typed reason with ?::?, so id 15 with
                        // reason "Feeling better" gives 15?::?Feeling better, and an empty field
                        // gives 15?::?.
                        cancelNow(getActivity(),appointmentId+"?::?"+editText.getText());
                        alertDialog.dismiss();
                    }
                }
            });

        //next to remove background of alertdialog we use
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        //and we finally add that color drawable to alertdialog window
        InsetDrawable insetDrawable = new InsetDrawable(colorDrawable, 20);
        alertDialog.getWindow().setBackgroundDrawable(insetDrawable);

        alertDialog.show();

    }

    /**
     * The key joins 0 and the user id with ?::?, so user id 42 sends 0?::?42. The request is
     * asynchronous, and the list changes only inside the callback.
     */
    public void getPendingList(Activity activity) {

        Call<ServerResponse> call = RetroClient.getApiService(activity).getMyAppointments("0?::?"+session.userid());
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Only a successful HTTP status stops the spinner on this path; any other status
                // leaves the list and the spinner as they are.
                if (response.isSuccessful()) {
                    swipeContainer.setRefreshing(false);
                    // An empty datalist shows frame_layout and keeps the adapter already set; a
                    // non-empty one hides it and installs a fresh adapter built on the returned
                    // list, with this fragment in all four callback slots.
                    if (response.body().getDatalist().isEmpty()) {
                        frameLayout.setVisibility(View.VISIBLE);
                    } else {
                        frameLayout.setVisibility(View.GONE);
                        patientitem = response.body().getDatalist();
                        myPendingAppointmentsAdaptor  adaptor = new myPendingAppointmentsAdaptor (activity, patientitem,PendingFragment.this,PendingFragment.this,PendingFragment.this,PendingFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                    }

                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
               // Every failure stops the spinner, whatever its type.
               swipeContainer.setRefreshing(false);
                if (t instanceof SocketTimeoutException) {

                } else if (t instanceof UnknownHostException) {


                }
            }
        });

    }
    public void confirmNow(Activity activity,String appid) {


        Call<ServerResponse> call = RetroClient.getApiService(activity).confirmappointment(appid);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // Only a body whose register value is "success" counts, and only while the screen
                // is still shown. Any other body shows nothing and leaves the list unchanged.
                if (getView() != null && response.isSuccessful() && response.body().getRegister().equals("success")) {
                      Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment Confirmed, Patient will be notified." , Banner.TOP,4000).show();
                      init();

                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure" , Banner.TOP).show();

                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection" , Banner.TOP).show();

                }
            }
        });

    }
    /**
     * Receives the id-and-reason payload built in confirmOptions. On a success register value,
     * while the view still exists, it shows a banner and reloads through init.
     */
    public void cancelNow(Activity activity,String appid) {


        Call<ServerResponse> call = RetroClient.getApiService(activity).cancelappointment(appid);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (getView() != null && response.isSuccessful() && response.body().getRegister().equals("success")) {
                    Banner.make(getView(), getActivity(), Banner.SUCCESS, "Appointment cancelled, Patient will be notified." , Banner.TOP,4000).show();
                    init();

                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure" , Banner.TOP).show();

                } else if (t instanceof UnknownHostException) {
                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection" , Banner.TOP).show();

                }
            }
        });

    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Every scroll-state change reloads, so one swipe that reports dragging, settling and idle
     * starts three fetches.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        init();
    }

    /**
     * item5 of the tapped row is taken as the appointment id handed to the dialog.
     */
    @Override
    public void onGetPendingDetails(pojocontitem_main appointment,String id) {
        String appointmentId= appointment.getItem5();
        confirmOptions(getView(),appointmentId);
    }

    /**
     * Builds the opponent from the row: full name from item11, login from item9, numeric id from
     * item8 and password from item10. Integer.parseInt throws on a non-numeric item8. Flag "1"
     * starts an audio call and any other value a video call. The permission screen opens after the
     * call has started, when Consts.PERMISSIONS are lacking.
     */
    @Override
    public void onViewCallOptions(pojocontitem_main appointment, String flag,String cv) {
        QBUser qbUser = new QBUser();
        List<QBUser> usersList = new ArrayList<>();
        qbUser.setFullName(appointment.getItem11());
        qbUser.setLogin(appointment.getItem9());
        qbUser.setId(Integer.parseInt(appointment.getItem8()));
        qbUser.setPassword(appointment.getItem10());
        usersList.add(qbUser);

        this.selectedUsers = usersList;
        Integer audioCallFlag = 1;
        // When chat is not logged in, checkIsLoggedInChat starts a login and shows a wait toast,
        // and no call starts; the user has to request the call again.
        if (checkIsLoggedInChat()) {
            if (flag.equals(audioCallFlag.toString())) {
                startCall(false);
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
    public void onCancelAppointmentPatientSide() {
// Reloads only while the view exists, since init uses widgets found in it.
if (getView() != null) init();
    }

    @Override
    public void onPatientrate(pojocontitem_main appointment) {

    }

    @Override
    public void onChangeTime(pojocontitem_main appointment, String pid) {

    }

    /**
     * All four are set in onCreateView except selectedUsers, which onViewCallOptions replaces
     * before each startCall; currentUser is placed first in every outgoing user list.
     */
    private QBUser currentUser;
    List<QBUser> selectedUsers;
    protected SharedPrefsHelper sharedPrefsHelper;
    private PermissionsChecker checker;

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(getActivity(), checkOnlyAudio, Consts.PERMISSIONS);
    }


    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(getContext(), qbUser);
        }
    }

    /**
     * Matches by class name against the full list returned by getRunningServices.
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
    /**
     * cancelAll removes every notification this app posted, not only call notifications.
     */
    private void clearAppNotifications() {
        NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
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
     * More than six selected users ends here with a toast. The opponent ids are taken before
     * currentUser is inserted, while userIds and opponentsNames start with the caller. The session
     * is stored in WebRtcSessionManager before the push is sent and CallActivity is opened as
     * outgoing.
     */
    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");

        if (this.selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }
        ArrayList<Integer> ids = CollectionsUtils.getIdsSelectedOpponents(this.selectedUsers);

        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        Log.d("TAG", "conferenceType = " + conferenceType);

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(ContextUtils.getApplicationContext());
        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(ids, conferenceType);
        WebRtcSessionManager.getInstance(getContext()).setCurrentSession(newQbRtcSession);

        // make users string ids from opponents list
        String sessionID = newQbRtcSession.getSessionID();
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> opponentsNames = new ArrayList<>();

        // This changes selectedUsers itself; onViewCallOptions builds a new list per request, so
        // the caller is inserted once. Caller 7 named Ann and opponent 12 with an empty full name
        // and login bob give userIds 7,12 and names Ann,bob.
        this.selectedUsers.add(0, currentUser);

        for (QBUser user : this.selectedUsers) {


            String opID = user.getId().toString();

            // display name, falling back to the login
            String opName = TextUtils.isEmpty(user.getFullName())
                    ? user.getLogin()
                    : user.getFullName();

            userIds.add(opID);
            opponentsNames.add(opName);
        }

        String outgoingOpponentsNames = TextUtils.join(",", opponentsNames);
        String outgoingUserIds = TextUtils.join(",", userIds);

        // let's log user ids
        Log.d("TAG", "New Session with ID: " + sessionID + "\n"
                + " Users in Call: \n"
                + outgoingUserIds + "\n"
                + outgoingOpponentsNames);

        // Send push about new call
        PushNotificationSender.sendPushMessage(ids, currentUser.getFullName(), sessionID, outgoingUserIds, outgoingOpponentsNames, isVideoCall);

        CallActivity.start(getActivity(), false);
    }

}
