/*
 * Lists a doctor's past appointments and lets the doctor call a patient from the list. The history
 * is built by two chained requests, status "2" then status "3", into one list that goes to
 * historyAdaptor, with this activity as its call listener. A call option turns the row into a
 * QuickBlox user. Once chat login and permissions are in place, it creates a WebRTC session,
 * notifies the patient by push and opens CallActivity. The QuickBlox user saved at sign-in is read
 * once in onCreate and acts as the caller.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.ixnefen.mobicare.adapters.historyAdaptor;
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

/**
 * The doctor's patient history: cancelled (status "2") and completed (status "3") appointments.
 */
public class PatientHistory extends AppCompatActivity implements historyAdaptor.CallListner {

    private RecyclerView recyclerView;
    private SessionManager session;
    DatalistValidator datalistValidator;
    View view;
    /**
     * Rebuilt on every call option; startCall puts the caller in front of the patient.
     */
    List<QBUser> selectedUsers;
    private QBUser currentUser;
    private PermissionsChecker checker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_history);
        findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
            finish();
        });
        view = findViewById(R.id.container);
        datalistValidator = new DatalistValidator(view);
        recyclerView = findViewById(R.id.listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        session = new SessionManager(this);
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        checker = new PermissionsChecker(this);
        // The chain starts with cancelled appointments and an empty list that both responses fill.
        getHistory(this, "2", new ArrayList<>());
    }

    // Cancelled appointments first, then the completed ones, in one list.
    public void getHistory(final Activity context, String status, ArrayList<pojocontitem_main> history) {
        // The request key joins status and user id with "?::?", for example "2?::?15".
        RetroClient.getApiService(context).getDoctorsAppointments(status + "?::?" + session.userid()).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    history.addAll(response.body().getDatalist());
                    // Only a successful "2" response leads to the "3" request, so an error status
                    // or a failure on the first call means the completed ones are never asked for.
                    if (status.equals("2")) {
                        getHistory(context, "3", history);
                    } else if (history.isEmpty()) {
                        datalistValidator.DatalistEmpty("No Patient History");
                    } else {
                        datalistValidator.Datalist_SuccessResult();
                        recyclerView.setAdapter(new historyAdaptor(context, history, PatientHistory.this));
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Failures of either request land here; failure types other than these two show
                // nothing.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });
    }

    /**
     * Row fields map to the patient: item11 is the name, item9 the login, item8 the numeric id
     * (parseInt throws otherwise) and item10 the password. Call type "1" is audio; any other value
     * starts a video call.
     */
    @Override
    public void onViewCallOptions(pojocontitem_main item, String calltype) {
        QBUser patient = new QBUser();
        patient.setFullName(item.getItem11());
        patient.setLogin(item.getItem9());
        patient.setId(Integer.parseInt(item.getItem8()));
        patient.setPassword(item.getItem10());
        selectedUsers = new ArrayList<>();
        selectedUsers.add(patient);
        // If chat is not logged in or permissions are missing, no call starts on this tap, and the
        // user has to choose the option again.
        if (checkIsLoggedInChat()) {
            if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                PermissionsActivity.startActivity(this, false, Consts.PERMISSIONS);
            } else {
                startCall(!calltype.equals("1"));
            }
        }
    }

    /**
     * Returns false whenever chat is not logged in, even when it has just started a login with the
     * saved user; with no saved user it only shows the toast.
     */
    private boolean checkIsLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            if (SharedPrefsHelper.getInstance().hasQbUser()) {
                LoginService.start(this, SharedPrefsHelper.getInstance().getQbUser());
            }
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    private void startCall(boolean isVideoCall) {
        // Taken before the caller is inserted at index 0 below, so the ids are built from the
        // patient only.
        ArrayList<Integer> opponentsIds = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        QBRTCSession session = QBRTCClient.getInstance(getApplicationContext()).createNewSessionWithOpponents(opponentsIds, conferenceType);
        WebRtcSessionManager.getInstance(this).setCurrentSession(session);
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // The push lists the caller first: with caller id 7 and patient id 42, ids joins to
        // "7,42". A missing full name falls back to the login.
        selectedUsers.add(0, currentUser);
        for (QBUser user : selectedUsers) {
            ids.add(user.getId().toString());
            names.add(TextUtils.isEmpty(user.getFullName()) ? user.getLogin() : user.getFullName());
        }
        PushNotificationSender.sendPushMessage(opponentsIds, currentUser.getFullName(), session.getSessionID(), TextUtils.join(",", ids), TextUtils.join(",", names), isVideoCall);
        CallActivity.start(this, false);
    }
}
