/*
 * Shows the signed-in patient's doctors in a list and lets the patient start an audio or video
 * call with one of them. Each time the screen is created or resumed, getMyDoctors asks the API for
 * the doctors of the session user and builds a mydoctorAdaptor whose call callback is
 * onViewCallOptions. That callback turns the tapped row into a QBUser, checks the chat login and
 * permissions, and then startCall creates a QuickBlox WebRTC session. startCall registers the
 * session with WebRtcSessionManager, pushes a notification to the opponent and opens CallActivity.
 * The chat login starts in onCreate from the user stored in SharedPrefsHelper, and it starts again
 * when a call is tapped while logged out.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.mydoctorAdaptor;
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

public class mydoctors extends AppCompatActivity implements mydoctorAdaptor.CallListner {
    DatalistValidator datalistValidator;
    /**
     * Static, so the list view is shared by every instance of this activity and is reassigned in
     * each onCreate.
     */
    private static RecyclerView recyclerView;
    private SessionManager session;
    /**
     * Public and static, and replaced with the server's list on each non-empty response rather
     * than filled in place.
     */
    public static ArrayList<pojocontitem_main> secondlayerItems = new ArrayList<pojocontitem_main>();
    mydoctorAdaptor myDoctorsAdaptor;
   /**
    * The logged-in QuickBlox user read in onCreate; startCall puts it first in the participant
    * lists and takes the push sender name from it.
    */
   private QBUser currentUser;
    protected SharedPrefsHelper sharedPrefsHelper;
    /**
     * Set by onViewCallOptions to a one-element list just before startCall reads it.
     */
    List<QBUser> selectedUsers;
    private PermissionsChecker checker;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mydoctors);


        // The back arrow runs the normal back handling and then finishes the activity explicitly.
        findViewById(R.id.go_back).setOnClickListener(v -> {
            mydoctors.this.onBackPressed();
            finish();
        });
        View rootview = findViewById(R.id.vcontainer);
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper= SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(mydoctors.this);
        datalistValidator = new DatalistValidator(rootview);
        session = new SessionManager(getApplicationContext());
        recyclerView = rootview.findViewById(R.id.lvalle_insurances);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.smoothScrollToPosition(0);
        // Clears any adapter so no rows appear until the first response builds a new one.
        recyclerView.setAdapter(null);
        // The doctor fetch and the chat login both run asynchronously, so the list can appear
        // before or after login completes.
        getMyDoctors(mydoctors.this);
        startLoginService();
    }
    @Override
    protected void onResume() {
        // Fetches again on every resume, so the list reloads whenever the screen returns to the
        // foreground, including right after onCreate.
        getMyDoctors(mydoctors.this);
        super.onResume();

    }


    /**
     * Enqueues the request so the UI thread is not blocked; Retrofit on Android delivers the
     * callbacks on the main thread, where touching the views is allowed.
     */
    public void getMyDoctors(final Activity activity ){
        Call<ServerResponse> call = RetroClient.getApiService(activity).myDoctors(session.userid());
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                // A non-2xx response falls through with no UI change.
                if (response.isSuccessful()) {
                    // Marks the request as succeeded before the empty check, so the empty message
                    // replaces the success state when there are no rows.
                    datalistValidator.Datalist_SuccessResult();
                    if(response.body().getDatalist().isEmpty()){
                        datalistValidator.DatalistEmpty("No Doctors Available");
                    } else {
                        secondlayerItems = response.body().getDatalist();
                        // A new adapter is built on each load, with this activity's
                        // onViewCallOptions as the row call callback.
                        mydoctors.this.myDoctorsAdaptor = new mydoctorAdaptor(activity, secondlayerItems, mydoctors.this::onViewCallOptions);
                        recyclerView.setAdapter(mydoctors.this.myDoctorsAdaptor);
                        recyclerView.smoothScrollToPosition(0);

                    }
                }



            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Only timeouts and unknown-host errors update the view; any other failure leaves
                // the screen as it was.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }

            }
        });

    }
    @Override
    public void onViewCallOptions(pojocontitem_main item, String type) {
        QBUser user = new QBUser();
        ArrayList<QBUser> selectedone = new ArrayList<>();
        user.setFullName(item.getItem11());
        user.setLogin(item.getItem9());
        // Integer.parseInt throws NumberFormatException if item8 is not a whole number, so the id
        // field must be numeric.
        user.setId(Integer.parseInt(item.getItem8()));
        user.setPassword(item.getItem10());
        selectedone.add(user);
        this.selectedUsers = selectedone;
        // When not logged in, the tap only triggers a relogin and a toast, and the user must tap
        // again afterwards.
        if (checkIsLoggedInChat()) {
            // Type "1" starts an audio call; any other value starts a video call.
            if(type.equals("1")) {
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                } else {
                    startCall(false);
                }
            }
            else{
                if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                    startPermissionsActivity(false);
                } else {
                    startCall(true);
                }
            }
        }


    }
    /**
     * Opens the permission screen for Consts.PERMISSIONS; both call types pass false, so the full
     * permission set is requested.
     */
    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(this, checkOnlyAudio, Consts.PERMISSIONS);
    }


    /**
     * Starts the login service only when a QuickBlox user has been saved in shared preferences.
     */
    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(this, qbUser);
        }
    }


    /**
     * Scans the running services reported by ActivityManager and compares their class names with
     * the given class.
     */
    private boolean isCallServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels every notification this app has posted, if the notification service is available.
     */
    private void clearAppNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Reports whether the QuickBlox chat session is logged in, and kicks off a new login with a
     * wait toast when it is not.
     */
    private boolean checkIsLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");
        // Calls with more than 6 opponents are refused with a toast that inserts 6 into the error
        // text.
        if (selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }
        // The opponent ids are taken before the current user is added below, so the session and
        // the push go only to the other participants.
        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        Log.d("TAG", "conferenceType = " + conferenceType);

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());

        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);
        // Stores the session in the shared manager so that CallActivity can pick it up after it
        // starts.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        String sessionId = newQbRtcSession.getSessionID();

        // collect all occupants ids
        ArrayList<String> opponentsIdsList = new ArrayList<>();
        ArrayList<String> opponentsUserNamesList = new ArrayList<>();
        List<QBUser> allUsersInTheCall = selectedUsers;
        // Puts the caller first in the same list, so the joined ids and names begin with the
        // current user.
        allUsersInTheCall.add(0, currentUser);

        for (QBUser user : allUsersInTheCall) {
            String id = user.getId().toString();
            // Falls back to the login when the full name is empty; for example, a user with full
            // name "" and login "x" is listed as "x".
            String name = TextUtils.isEmpty(user.getFullName()) ? user.getLogin() : user.getFullName();
            opponentsIdsList.add(id);
            opponentsUserNamesList.add(name);
        }
        // For a caller with id 5 and a doctor with id 9, the joined id string is "5,9", with names
        // joined in the same order.
        String meetingUserIDs = TextUtils.join(",", opponentsIdsList);
        String meetingUserNames = TextUtils.join(",", opponentsUserNamesList);

        Log.d("TAG", "New Session with ID: " + sessionId + "\n Users in Call: \n" + meetingUserIDs + "\n" + meetingUserNames);
        // Send push notification
        String userName = currentUser.getFullName();
        // Sends the session id and the participant ids and names to the opponents so their devices
        // can join the same session.
        PushNotificationSender.sendPushMessage(opponentsList, userName,
                sessionId, meetingUserIDs, meetingUserNames, isVideoCall);

        // Opens the call screen with false, the same flag an outgoing call passes here.
        CallActivity.start(this, false);

    }
}
