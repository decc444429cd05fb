/*
 * Shows a patient's completed appointments from the server, lets the patient rate one through a
 * dialog, and starts audio or video calls with the doctor. getConfirmedList sends a "?::?"-joined
 * request, and each successful response installs a new adapter with this fragment as its
 * listeners. init runs again on view restore, on resume, on every page scroll state change and
 * after a cancellation, so each of those issues a fresh fetch. A call needs the chat login first:
 * checkIsLoggedInChat starts LoginService and refuses until logged in. startCall then creates a
 * session, registers it with WebRtcSessionManager, sends a push to the opponents and opens
 * CallActivity.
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
import android.widget.RatingBar;
import android.widget.TextView;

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
import com.ixnefen.mobicare.adapters.myCompletedAppointmentsAdaptor;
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

public class MyCompletedFragment extends Fragment implements ViewPager.OnPageChangeListener, RatingBar.OnRatingBarChangeListener, myCompletedAppointmentsAdaptor.CallListner, myCompletedAppointmentsAdaptor.Changetime, myCompletedAppointmentsAdaptor.RateNow{

    private RecyclerView recyclerView;
    FrameLayout frameLayout;
    private SessionManager session;
    static confirmedAdaptor adaptor;
    DatalistValidator datalistValidator;
    View view;
    /**
     * Static, so it is shared by every instance of this fragment; init resets it to a new empty
     * list and each non-empty response replaces it with the server list.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<>();
    /**
     * Set each time the rating dialog opens; onRatingChanged writes the chosen value here and the
     * rate button reads it back as the submitted rating.
     */
    TextView ratingText;

    private PermissionsChecker checker;
    private QBUser currentUser;
    protected SharedPrefsHelper sharedPrefsHelper;
    /**
     * Set by onViewCallOptions just before startCall, which then inserts the current user at index
     * 0 so the list holds the caller followed by the opponents.
     */
    List<QBUser> selectedUsers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_completed, container, false);
        recyclerView=view.findViewById(R.id.recyclerview);
        TextView textView = view.findViewById(R.id.section_label);
        textView.setText("Completed Appointments");
        frameLayout=view.findViewById(R.id.errorFrame);
        // The stored chat user acts as the caller: startCall puts it first in the participant
        // strings and uses its full name as the caller name in the push.
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();

        // Checked right after a call is started, to open the permissions screen when required
        // permissions are missing.
        this.checker = new PermissionsChecker(getContext());

        datalistValidator=new DatalistValidator(view);

        // init starts the list fetch; startLoginService signs in to chat when a stored user
        // exists, which call options depend on.
        init();
        startLoginService();
        return view;
    }
    /**
     * Recreates the session helper and an empty list, prepares the RecyclerView and requests the
     * completed list; whatever adapter is set here is replaced once a non-empty response arrives.
     */
    private void init(){
        session=new SessionManager(getActivity());
        patientitem=new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);
        patientitem.clear();

        getConfirmedList(getActivity());

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs init again after onCreateView, so the list is requested a second time when the view
        // is restored.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        init();

        // Read with a default of false and passed to CallActivity as whether the call is incoming.
        boolean isIncomingCall = SharedPrefsHelper.getInstance().get("conversation_reason", false);

        // If CallService is still running, the call screen is reopened so an ongoing call is shown
        // again on return.
        if (isCallServiceRunning(CallService.class)) {
            Log.d("TAG", "CallService is running now");
            CallActivity.start(getActivity(), isIncomingCall);
        }
        clearAppNotifications();
    }
    public void getConfirmedList(Activity activity){
        // Request format is "3?::?<user id>"; for user id 42 this sends "3?::?42".
        String data=3+"?::?"+session.userid();
        Call<ServerResponse> call =RetroClient.getApiService(activity).getMyAppointments(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    // An empty list shows the error frame and leaves the previously set adapter in
                    // place.
                    if(response.body().getDatalist().isEmpty()) {
                        frameLayout.setVisibility(View.VISIBLE);
                    }else{
                        frameLayout.setVisibility(View.GONE);
                        patientitem = response.body().getDatalist();
                        // The fragment is passed for all three listener arguments because it
                        // implements the adapter's call, change-time and rate interfaces.
                        myCompletedAppointmentsAdaptor adaptor = new myCompletedAppointmentsAdaptor(activity, patientitem, MyCompletedFragment.this, MyCompletedFragment.this, MyCompletedFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                    }

                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Fetch failures show nothing to the user; the list stays as it was.
                if (t instanceof SocketTimeoutException) {

                } else if (t instanceof UnknownHostException) {

                }
            }
        });
    }

    /**
     * Sends the rating request; when the server's register field equals "success" it shows a 4000
     * ms banner and refetches so the list reflects the rating. A timeout or unknown host shows a
     * banner, and any other failure is silent.
     */
    public void RateNow(Activity activity, String data) {
        Call<ServerResponse> call = RetroClient.getApiService(activity).Rateappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body().getRegister().equals("success")) {
                        Banner.make(getView(), getActivity(), Banner.SUCCESS, "Successfully Rated Doctor.", Banner.TOP, 4000).show();
                        getConfirmedList(activity);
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
    /**
     * Sends a cancellation; getView is checked before showing the banner, and on "success" init
     * refetches the list.
     */
    public void cancelNow(Activity activity, String data){
        Call<ServerResponse> call =RetroClient.getApiService(activity).cancelappointment(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful() && getView() != null) {
                    if(response.body().getRegister().equals("success")){
                        Banner.make(getView(), getActivity(),Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP, 4000).show();
                        init();
                    }

                }

            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if(t instanceof SocketTimeoutException) {

                    Banner.make(getView(), getActivity(), Banner.INFO, "Connectivity Failure", Banner.TOP).show();

                } else if(t instanceof UnknownHostException){

                    Banner.make(getView(), getActivity(), Banner.INFO, "No Network Connection", Banner.TOP).show();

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

    @Override
    public void onPageScrollStateChanged(int state) {
        // Every scroll state change re-runs init, so one swipe through dragging, settling and idle
        // can trigger several fetches.
        init();
    }

    @Override
    public void onPatientrate(pojocontitem_main item) {
        // Base of the rating request; the button appends rating and comment, e.g. item fields "A"
        // and "B", rating "4.5" and comment "Great" give "A?::?B?::?4.5?::?Great".
        String data=item.getItem13()+"?::?"+item.getItem14();

        // Used only as the layout parent for inflation parameters; with attachToRoot false the
        // dialog view is not added to it.
        ViewGroup viewGroup = getView().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_rate, viewGroup, false);
        MaterialButton rateNow= dialogView.findViewById(R.id.rateNow);
        EditText comment=dialogView.findViewById(R.id.comment);
         ratingText=dialogView.findViewById(R.id.ratingtxt);
         ratingbar=dialogView.findViewById(R.id.ratingbar);
         // This fragment receives rating changes and copies each value into ratingText.
         ratingbar.setOnRatingBarChangeListener(this);
        rateNow.setOnClickListener(v -> {
            String commentText=comment.getText().toString();
            // The rating comes from the label text, not from the bar; if the bar is never touched,
            // the label's initial layout text is sent.
            String user_rating=ratingText.getText().toString();
            String ratingData=data+"?::?"+user_rating+"?::?"+commentText;
            RateNow(getActivity(),ratingData);
            // alertDialog is assigned below before show, so it is set by the time the button can
            // be clicked.
            alertDialog.dismiss();

        });
        /// CREATE AN ALERT DIALOG
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        //// SET DIALOG VIEW
        builder.setView(dialogView);
        alertDialog = builder.create();
        //// MAKE DIALOG BACKGROUND TRANSPARENT
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        // Inset of 20 pixels on every side around the transparent background.
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();
    }

    @Override
    public void onChangeTime(pojocontitem_main item, String time) {

    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // String.valueOf on the float gives e.g. "4.5" for four and a half stars and "3.0" for
        // three.
        ratingText.setText(String.valueOf(rating));
    }
    AlertDialog alertDialog;
    RatingBar ratingbar;

    @Override
    public void onViewCallOptions(pojocontitem_main item, String call_mode, String call_type) {
        System.out.println("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
        if(call_type.equals("0"))
        {

            QBUser user = new QBUser();
            ArrayList<QBUser> selectedUsers = new ArrayList<>();
            user.setFullName(item.getItem11());
            user.setLogin(item.getItem9());
            user.setId(Integer.parseInt(item.getItem8()));
            user.setPassword(item.getItem10());
            selectedUsers.add(user);
            this.selectedUsers=selectedUsers;

            // When chat is not logged in, only a login attempt and a toast happen; the user has to
            // choose the call option again.
            if (checkIsLoggedInChat()) {
                if(call_mode.equals("1"))
                {
                    startCall(false);

                    // Permissions are checked after the call has started; both branches open the
                    // permissions screen with checkOnlyAudio false.
                    if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                        startPermissionsActivity(false);
                    }
                }else {
                    startCall(true);

                    if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                        startPermissionsActivity(false);
                    }
                }
            }
        }
    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(getActivity(), checkOnlyAudio, Consts.PERMISSIONS);
    }


    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(getContext(), qbUser);
        }
    }
    private boolean isCallServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's class name with the requested class, returning true at
        // the first match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void clearAppNotifications() {
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // cancelAll removes every notification this app has posted, including call
            // notifications.
            notificationManager.cancelAll();
        }
    }

    private boolean checkIsLoggedInChat() {
        // Returns false after starting the login, so the caller must retry once login completes.
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    private void startCall(boolean isVideoCall) {

        Log.d("TAG", "Starting Call");

        // More than 6 participants are rejected with a toast; from onViewCallOptions the list
        // holds one user, so this passes.
        if(selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count), 6));
            return;
        }

        // Opponent ids are taken before the current user is added, so the session and the push
        // target only the opponents.
        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        Log.d("TAG", "conferenceType = " + conferenceType);

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(ContextUtils.getApplicationContext());

        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

        // Stored as the current session so CallActivity can pick it up.
        WebRtcSessionManager.getInstance(getContext()).setCurrentSession(newQbRtcSession);


        String sessionId = newQbRtcSession.getSessionID();

        // Places people in the call
        List<String> opponentsIdsList = new ArrayList<>();
        List<String> opponentsNamesList = new ArrayList<>();

        // Current user goes first, e.g. caller 10 "Ann" and opponent 20 "Bob" give "10,20" and
        // "Ann,Bob".
        selectedUsers.add(0, currentUser);
        for(QBUser user: selectedUsers){

            String userId = user.getId().toString();
            String userFullName = user.getFullName();

            // A blank full name falls back to the login so each name slot stays filled.
            if (TextUtils.isEmpty(user.getFullName())) {
                userFullName = user.getLogin();
            }

            opponentsIdsList.add(userId);
            opponentsNamesList.add(userFullName);

        }

        String opponentsIdsFinalString = TextUtils.join(",", opponentsIdsList);
        String opponentsNamesFinalString = TextUtils.join(",", opponentsNamesList);

        Log.d("TAG", "New Session with ID: " + sessionId + "\n Users in Call: \n" + opponentsIdsFinalString + "\n" + opponentsNamesFinalString);

        // Send push about new call
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName(),sessionId, opponentsIdsFinalString, opponentsNamesFinalString, isVideoCall);
        // Opened with isIncomingCall false because this side places the call.
        CallActivity.start(getActivity(), false);

    }

}
