/*
 * Shows a patient a list of doctors and lets them start an audio or video call with one. On
 * creation it loads doctors for the type and typeID passed in the intent. The facility button
 * opens a dialog of facilities; picking one stores its ID, fills the profile header and reloads
 * doctors for that facility. The freelance button queries doctors with the "f" marker instead.
 * Each list comes from an asynchronous Retrofit call whose request is one string of fields joined
 * by "?::?", and each response installs a new adapter on the static recyclerView, which every
 * loader repoints first. A call builds a QuickBlox user from the chosen row, checks chat login and
 * permissions, creates a session and sends a push, while Firebase "status" follows onResume and
 * onPause.
 */
package com.ixnefen.mobicare.activities.patient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;
import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.adapters.doctorAdaptor;
import com.ixnefen.mobicare.adapters.facilityAdaptor;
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
import com.ixnefen.mobicare.utils.RetroClient;
import com.ixnefen.mobicare.utils.ServerResponse;
import com.ixnefen.mobicare.utils.SessionManager;
import com.ixnefen.mobicare.utils.pojocontitem_main;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class getDoctor extends AppCompatActivity implements facilityAdaptor.getFaciltyDoctorsListner, doctorAdaptor.CallListner {

    /**
     * Shared by all loaders and repointed at either the main screen's list or the dialog's list,
     * so an asynchronous response sets its adapter on whichever view this holds when the response
     * arrives.
     */
    static RecyclerView recyclerView;
    static facilityAdaptor adaptor;
    static doctorAdaptor initialDoctorAdaptor;
    facilityAdaptor facilityAdaptor;
    doctorAdaptor doctorAdaptor;
    View v;
    private SessionManager session;
    /**
     * Each loader and each doctor response replaces these lists with new objects rather than only
     * clearing them.
     */
    static ArrayList<pojocontitem_main> doctoritem = new ArrayList<>();
    static ArrayList<pojocontitem_main> facilityitems = new ArrayList<>();

    AlertDialog alertDialog;
    /**
     * Set only in onViewDetails. It stays null until a facility is picked, and string
     * concatenation in getDoctors then writes it as the text null.
     */
    String FacilityID;
    String typeID, type;

    DatabaseReference reference;


    private QBUser currentUser;
    private PermissionsChecker checker;
    protected SharedPrefsHelper sharedPrefsHelper;
    /**
     * Callee list for startCall. onViewCallOptions sets it to the one chosen doctor, and startCall
     * inserts the current user at index 0.
     */
    List<QBUser> selectedUsers;
    public static void start(Context context) {
        Intent intent = new Intent(context, getDoctor.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_doctor);

        v = findViewById(R.id.container);
        // getInstance is static, so calling it through the still-unassigned field reads the same
        // singleton that the next line stores.
        currentUser = sharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper=SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(getApplicationContext());



        findViewById(R.id.btnback).setOnClickListener(v -> {

            onBackPressed();
            finish();
        });

        session = new SessionManager(getApplicationContext());

        // type and typeID feed every request string and stay null when the intent lacks them.
        final Intent intent = getIntent();
        if (intent != null) {
            type = intent.getStringExtra("type");
            typeID = intent.getStringExtra("typeID");
        }
        // Loads the default doctor list straight away, before any facility is chosen.
        initDoctorList();

        // Clears the main list, then opens the dialog, which repoints recyclerView at the dialog's
        // own list.
        findViewById(R.id.facility).setOnClickListener(view -> {

            recyclerView.setAdapter(null);
            FacilityDialog(v, "");
        });

        // The request runs asynchronously, so clearing the adapter right after it still leaves
        // room for a non-empty response to install a new one. The facility header shown by
        // onViewDetails is hidden.
        findViewById(R.id.freelance).setOnClickListener(v -> {
            initFreelanceDoctorList();
            recyclerView.setAdapter(null);
            findViewById(R.id.linearprofile).setVisibility(View.GONE);

        });
        // Only logs the stored push registration ID; the returned value is not used here.
        displayFirebaseRegId();
        // Logs in to QuickBlox in the background when a user is saved, so checkIsLoggedInChat can
        // pass by the time a call is placed.
        startLoginService();

    }

    /**
     * Reads "regId" from the "mobicare" preferences; a null or empty value is logged as not yet
     * received.
     */
    private String displayFirebaseRegId() {
        SharedPreferences pref = getApplicationContext().getSharedPreferences("mobicare", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);


        Log.e("ContentValues", "Firebase reg id: " + regId);

        if (!TextUtils.isEmpty(regId)) {

            Log.e("TAG: ++++ :", "Push notification: " + regId);
        } else {
            Log.e("TAG: ++++ :", "Firebase Reg Id is not received yet!");
        }
        return regId;
    }

    @Override
    protected void onResume() {
        super.onResume();



        // Defaults to false when the key is absent and is passed on to CallActivity to mark the
        // call as incoming.
        boolean isInCommingCall = sharedPrefsHelper.get("conversation_reason",false);


        // While a call service runs, returning to this screen reopens the call screen.
        if (isCallServiceRunning(CallService.class)) {
            Log.d("TAG", "CallService is running now");

            CallActivity.start(getDoctor.this, isInCommingCall);
        }


        // Cancels all of this app's notifications, then marks the user online in Firebase.
        clearAppNotifications();
        status("online");
    }

    /**
     * Inflates the dialog layout, points recyclerView at its list and starts loading facilities
     * before showing. The dialog is dismissed in onViewDetails after a pick.
     */
    private void FacilityDialog(View v, String type) {
        ViewGroup viewGroup = v.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_facility, viewGroup, false);

        recyclerView = dialogView.findViewById(R.id.show_doctors);
        initFacilityList();


        AlertDialog.Builder builder = new AlertDialog.Builder(getDoctor.this);

        builder.setView(dialogView);

        alertDialog = builder.create();
        // A transparent background inset by 20 pixels leaves the dialog layout's own shape
        // visible, with a margin around it.
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);
        alertDialog.show();

    }

    /**
     * Shows an empty facility adapter at once, which getfacility's response replaces.
     */
    private void initFacilityList() {

        facilityitems = new ArrayList<>();
        adaptor = new facilityAdaptor(this, facilityitems, this, "2");

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);

        facilityitems.clear();
        getfacility(this);
    }

    /**
     * Points recyclerView back at the main screen's list, since it may still hold the dialog's
     * list. It then shows an empty adapter and requests doctors.
     */
    private void initDoctorList() {
        recyclerView = findViewById(R.id.show_doctors);
        doctoritem = new ArrayList<>();
        initialDoctorAdaptor = new doctorAdaptor(this, doctoritem, this);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(initialDoctorAdaptor);

        doctoritem.clear();
        getDoctors(this);

    }

    /**
     * Installs the doctorAdaptor field left by an earlier load before asking for freelance
     * doctors.
     */
    private void initFreelanceDoctorList() {

        recyclerView = findViewById(R.id.show_doctors);
        doctoritem = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(doctorAdaptor);

        doctoritem.clear();
        getFreelanceDoctors("f");
    }


    public void getfacility(final Activity context) {


        // Two fields, for example type "h" and typeID "3" give "h?::?3".
        String data = type + "?::?" + typeID;


        Call<ServerResponse> call = RetroClient.getApiService(context).getFacilityDoctors(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {


                if (response.isSuccessful()) {

                    // An empty result clears the list. A non-empty one replaces facilityitems and
                    // installs a fresh adapter with the "2" argument.
                    if (response.body().getDatalist().isEmpty()) {

                        recyclerView.setAdapter(null);

                    } else {

                        facilityitems = response.body().getDatalist();

                        facilityAdaptor = new facilityAdaptor(context, facilityitems, getDoctor.this, "2");
                        recyclerView.setAdapter(facilityAdaptor);

                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Both failure branches are empty, so the list stays as it was.
                if (t instanceof SocketTimeoutException) {
                } else if (t instanceof UnknownHostException) {
                }
            }
        });

    }


    public void getDoctors(final Activity context) {

        // Four fields in this order: FacilityID, typeID, session user ID and type, for example
        // "12?::?3?::?45?::?h".
        String data = FacilityID + "?::?" + typeID + "?::?" + session.userid() + "?::?" + type;

        Call<ServerResponse> call = RetroClient.getApiService(context).getdoctorsList(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {


                if (response.isSuccessful()) {

                    if (response.body().getDatalist().isEmpty()) {

                        recyclerView.setAdapter(null);

                    } else {

                        // Replacing the reference leaves initialDoctorAdaptor holding the earlier
                        // empty list, no longer on screen.
                        doctoritem = response.body().getDatalist();

                        doctorAdaptor = new doctorAdaptor(context, doctoritem, getDoctor.this);
                        recyclerView.setAdapter(doctorAdaptor);

                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                } else if (t instanceof UnknownHostException) {
                }
            }
        });

    }


    /**
     * The parameter hides the type field. Called with "f", it sends three fields, such as
     * "f?::?3?::?45", to the same endpoint as getDoctors.
     */
    public void getFreelanceDoctors(final String type) {

        String data = type + "?::?" + typeID + "?::?" + session.userid();


        Call<ServerResponse> call = RetroClient.getApiService(this).getdoctorsList(data);
        call.enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {


                if (response.isSuccessful()) {

                    if (response.body().getDatalist().isEmpty()) {

                        recyclerView.setAdapter(null);

                    } else {

                        // This local list hides the field, so doctoritem keeps the empty list set
                        // by initFreelanceDoctorList.
                        ArrayList<pojocontitem_main> doctoritem = response.body().getDatalist();
                        doctorAdaptor = new doctorAdaptor(getDoctor.this, doctoritem,getDoctor.this);
                        recyclerView.setAdapter(doctorAdaptor);

                        recyclerView.smoothScrollToPosition(0);
                    }
                }
            }

            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                if (t instanceof SocketTimeoutException) {
                } else if (t instanceof UnknownHostException) {
                }
            }
        });

    }

    @Override
    public void onViewDetails(pojocontitem_main facility) {

        TextView profile_name = findViewById(R.id.profile_name);
        TextView profile_address = findViewById(R.id.profile_address);
        TextView def_facility = findViewById(R.id.def_facility);

        profile_name.setText(facility.getItem1());
        profile_address.setText(facility.getItem2());
        def_facility.setText(facility.getItem3());

        FacilityID = facility.getItem4();


        findViewById(R.id.linearprofile).setVisibility(View.VISIBLE);
        // Must follow the FacilityID assignment because getDoctors reads it. It also points
        // recyclerView back at the main list before the dialog closes.
        initDoctorList();
        alertDialog.dismiss();
    }

    @Override
    public void onViewCallOptions(
            pojocontitem_main doctor, String optionsVC) {

        // The doctor row supplies item10 as full name, item8 as login, item7 as numeric ID and
        // item9 as password. parseInt throws if item7 is not an integer.
        QBUser user = new QBUser();
        ArrayList<QBUser> users = new ArrayList<>();
        user.setFullName(doctor.getItem10());
        user.setLogin(doctor.getItem8());
        user.setId(Integer.parseInt(doctor.getItem7()));
        user.setPassword(doctor.getItem9());

        users.add(user);
        selectedUsers = users;

    // When chat is not logged in, a relogin starts, a toast asks the user to wait, and this tap
    // places no call.
    if(checkIsLoggedInChat()) {
        // "1" starts an audio call and any other value a video call. Both branches open
        // PermissionsActivity with checkOnlyAudio false when permissions are missing.
        if (optionsVC.equals("1")) {

            // Check Permissions to Call
            if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                startPermissionsActivity(false);
            } else {
                startCall(false);
            }

        } else {

            // Check Permissions to Call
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


    // Start Call
    //
    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");

        // Caps opponents at 6 with a toast; a single doctor always passes.
        if (selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }

        // IDs are taken before the current user is inserted below, so the session and the push
        // target only the callees.
        ArrayList<Integer> opponentsList = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);
        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;

        Log.d("TAG", "conferenceType = " + conferenceType);

        QBRTCClient qbrtcClient = QBRTCClient.getInstance(getApplicationContext());

        QBRTCSession newQbRtcSession = qbrtcClient.createNewSessionWithOpponents(opponentsList, conferenceType);

        // Stores the session in the shared manager, where the call screen opened at the end can
        // reach it.
        WebRtcSessionManager.getInstance(this).setCurrentSession(newQbRtcSession);

        // Make Users Data in String ready to be Send in Notification.
        String newSessionID = newQbRtcSession.getSessionID();

        ArrayList<String> opponentIDS = new ArrayList<>();
        ArrayList<String> opponentNames = new ArrayList<>();

        // Mutates selectedUsers so the caller comes first, giving strings like "101,202" and
        // "caller,doctor".
        selectedUsers.add(0, currentUser);
        for (QBUser user : selectedUsers) {
            String oID = user.getId().toString();
            // Uses the login when the full name is null or empty.
            String oNAME = TextUtils.isEmpty(user.getFullName()) ? user.getLogin() : user.getFullName();
            opponentIDS.add(oID);
            opponentNames.add(oNAME);
        }

        String participantIds = TextUtils.join(",", opponentIDS);
        String participantsName = TextUtils.join(",", opponentNames);

        Log.d("TAG", "New Session with ID: " + newSessionID
                + "\n Users in Call: \n" + participantIds + "\n" + participantsName);

        // Send Push about starting a call
        PushNotificationSender.sendPushMessage(opponentsList, currentUser.getFullName(), newSessionID,
                participantIds, participantsName, isVideoCall);

        // Start Activity
        CallActivity.start(this, false);

    }



    /**
     * Does nothing when no QuickBlox user is saved.
     */
    private void startLoginService() {
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(this, qbUser);
        }
    }


    /**
     * Matches by class name against every running service the system reports.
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

    private void clearAppNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nMgr != null) {
            nMgr.cancelAll();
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
     * Merges {"status": value} into Users/<Firebase chat id> through updateChildren, leaving that
     * node's other fields unchanged.
     */
    private void status(String status){

        reference = FirebaseDatabase.getInstance().getReference("Users").child(session.getKeyFirebasechatid());

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("status", status);

        reference.updateChildren(hashMap);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Marks the user offline whenever the screen leaves the foreground, pairing with "online"
        // in onResume.
        status("offline");
    }
}
