/*
 * Lists a doctor's pending appointment requests and lets the doctor confirm, postpone, refer or
 * cancel each one, or start an audio or video call with the patient. init builds an empty list and
 * calls getPendingList, whose reply replaces the RecyclerView adapter. That adapter reports taps
 * back through onGetPendingDetails and onViewCallOptions. Confirm, postpone and cancel each send a
 * "?::?"-joined string to the server through Retrofit and reload the list with init after a
 * "success" reply. A call needs a QuickBlox chat login and the permissions in Consts.PERMISSIONS
 * before startCall creates a WebRTC session and pushes an invite.
 */
package com.ixnefen.mobicare.activities.doctor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.TextView;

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

public class PendingConfirmationFragment extends Fragment implements pendingAdaptor.getPendingListner, pendingAdaptor.CallListner {
    /**
     * Lets onViewCallOptions tell whether call permissions are still missing, so it can route to
     * PermissionsActivity instead of starting the call.
     */
    private PermissionsChecker checker;
    /**
     * appointmentID carries the chosen appointment from the confirm click until onActivityResult
     * sends it. appointmenttime holds the last picked time as formatted by format.
     */
    String appointmentID , appointmenttime;
    /**
     * Shared by both option dialogs, and each new dialog replaces it. changeTime dismisses
     * whichever one is current when the server accepts a new time.
     */
    AlertDialog alertDialog;
    /**
     * Both start at 0, so the first picker opens at 12:00 AM. Later pickers reopen at the last
     * chosen time.
     */
    private int mHour , mMinute;
    View v;
    /**
     * The patients to call, rebuilt on each call tap. startCall inserts the current user at its
     * front before building the push lists.
     */
    List<QBUser> selectedUsers;
    private QBUser currentUser;
    protected SharedPrefsHelper sharedPrefsHelper;
    private RecyclerView recyclerView;
    private SessionManager session;
    DatalistValidator datalistValidator;
    /**
     * Static, so every instance of this fragment shares it. init replaces it with a fresh empty
     * list each time it runs.
     */
    static ArrayList<pojocontitem_main> patientitem = new ArrayList<pojocontitem_main>();
    static pendingAdaptor adaptor;
    /**
     * Request code for the seepatienthere screen, matched in onActivityResult.
     */
    final static int REQ_CODE = 1;
    public PendingConfirmationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
         v = inflater.inflate(R.layout.fragment_pending, container, false);
        // The QuickBlox user saved in preferences becomes the caller in startCall.
        currentUser = SharedPrefsHelper.getInstance().getQbUser();
        sharedPrefsHelper = SharedPrefsHelper.getInstance();
        checker = new PermissionsChecker(getContext());
        recyclerView = v.findViewById(R.id.pendingview);
        session = new SessionManager(getActivity());
        TextView textView = v.findViewById(R.id.section_label);
        textView.setText("Incoming Requests");
        // Loads the list now. onResume calls init again, so the list is fetched again each time
        // the fragment returns to the foreground.
        init();
        // Logs in to QuickBlox chat early so that a call tap does not hit the relogin wait.
        startLoginService();
        return v;
    }



    /**
     * Resets the list to an empty adapter, then asks the server for pending appointments. Until
     * the reply arrives the view shows no rows.
     */
    private void init(){
        datalistValidator = new DatalistValidator(v);
        patientitem = new ArrayList<pojocontitem_main>();
        adaptor = new pendingAdaptor(getActivity(),patientitem, this,this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.smoothScrollToPosition(0);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adaptor);
        patientitem.clear();
        getPendingList(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
        // Tells CallActivity whether the ongoing call was incoming. The flag defaults to false
        // when it was never stored.
        boolean isIncomingCall = SharedPrefsHelper.getInstance().get("conversation_reason", false);
        // If a call is still active, this jumps back to its screen so returning to this tab does
        // not hide the call.
        if (isCallServiceRunning(CallService.class)) {
            Log.d("TAG", "CallService is running now");
            CallActivity.start(getActivity(), isIncomingCall);
        }
        // Every time the fragment resumes, all of the app's shown notifications are removed.
        clearAppNotifications();

    }


    /**
     * Builds the accept dialog from the shared confirm-schedule layout with the cancel choice
     * hidden. The doctor can then confirm, postpone or refer the appointment whose id is in item5.
     */
    private void acceptOptions(View view , pojocontitem_main item){
        String appointmentid = item.getItem5();

        ViewGroup viewGroup = view.findViewById(android.R.id.content);

        //inflate a view
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_schedule, viewGroup, false);
        RadioButton confirmbutton = dialogView.findViewById(R.id.confirm_button);
        RadioButton postponebutton = dialogView.findViewById(R.id.postpone_button);
        RadioButton cancelbutton = dialogView.findViewById(R.id.cancelbutton);
        RadioButton refer = dialogView.findViewById(R.id.refer_patient);
        EditText reason = dialogView.findViewById(R.id.reason);

        cancelbutton.setVisibility(View.GONE);

        // Confirm does not call the server directly. It stores the id and opens seepatienthere,
        // and onActivityResult sends the confirmation once a facility id comes back.
        confirmbutton.setOnClickListener(view1 -> {
            if (confirmbutton.isChecked()){
                appointmentID = appointmentid;
                alertDialog.dismiss();
                startActivityForResult(new Intent(getActivity(), seepatienthere.class), REQ_CODE);
            }
        });

        postponebutton.setOnClickListener(view1 -> {
            if (postponebutton.isChecked()){
                // The dialog stays open here. changeTime closes it only after the server accepts
                // the new time.
                show_TimepickerForDoctor(appointmentid);

            }

        });

        refer.setOnClickListener(view1 -> {
            if (refer.isChecked()){
                Intent intent = new Intent(getActivity(), DoctorsListPatientSide.class);
                // The "1|" prefix plus the appointment id, e.g. "1|57", is passed to
                // DoctorsListPatientSide as the appointmentType extra.
                String forwardType = "1|"+appointmentid;
                intent.putExtra("appointmentType", forwardType);
                startActivity(intent);
                alertDialog.dismiss();
            }
        });


        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(dialogView);
        alertDialog = mBuilder.create();
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        // A transparent background inset by 20 pixels on each side lets the layout's own shape
        // show, with a margin around it.
        alertDialog.getWindow().setBackgroundDrawable(inset);

        alertDialog.show();
    }

    /**
     * Builds the decline dialog from the same layout with confirm and refer hidden, leaving
     * postpone and cancel. The reason box appears only once cancel is picked.
     */
    private void declineOptions(View view , pojocontitem_main item){
        String appointmentid = item.getItem5();


        ViewGroup viewGroup = view.findViewById(android.R.id.content);

        //inflate a view
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_confirm_schedule, viewGroup, false);
        RadioButton confirmbutton = dialogView.findViewById(R.id.confirm_button);
        RadioButton postponebutton = dialogView.findViewById(R.id.postpone_button);
        RadioButton cancelbutton = dialogView.findViewById(R.id.cancelbutton);
        RadioButton refer = dialogView.findViewById(R.id.refer_patient);
        EditText reason = dialogView.findViewById(R.id.reason);
        LinearLayout reasonholder = dialogView.findViewById(R.id.reason_holder);
        MaterialButton cancelapp = dialogView.findViewById(R.id.cancelappointment);
        confirmbutton.setVisibility(View.GONE);
        refer.setVisibility(View.GONE);

        postponebutton.setOnClickListener(view1 -> {
            if (postponebutton.isChecked()){
                show_TimepickerForDoctor(appointmentid);
                // Choosing postpone hides the reason box that an earlier cancel choice may have
                // shown.
                reasonholder.setVisibility(View.GONE);
            }

        });

        cancelbutton.setOnClickListener(view1 -> {
            if (cancelbutton.isChecked()){
                reasonholder.setVisibility(View.VISIBLE);
            }
        });

        // The submit button acts only while cancel is checked. Id "57" with reason "Away" sends
        // "57?::?Away" to cancelNow, and an empty reason still sends "57?::?".
        cancelapp.setOnClickListener(v -> {
            if (cancelbutton.isChecked()){
                String canceldata = appointmentid + "?::?"+reason.getText();
                cancelNow(getActivity(), canceldata);
                alertDialog.dismiss();
            }
        });


        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(dialogView);
        alertDialog = mBuilder.create();
        ColorDrawable back = new ColorDrawable(Color.TRANSPARENT);
        InsetDrawable inset = new InsetDrawable(back, 20);
        alertDialog.getWindow().setBackgroundDrawable(inset);

        alertDialog.show();
    }

    /**
     * Opens a 12-hour picker. On a pick it remembers the time for the next picker and sends the id
     * plus the formatted time, e.g. "57?::?03:30 PM", to changeTime.
     */
    private void show_TimepickerForDoctor(String appointmentid) {
        // Launch Time Picker Dialog, starting from the last picked time
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(),
                (view, hourOfDay, minute) -> {
                    mHour = hourOfDay;
                    mMinute = minute;
                    appointmenttime = format(hourOfDay,minute);
                    String appdata = appointmentid+"?::?"+appointmenttime;
                    changeTime(getActivity(),appdata);
                }, mHour, mMinute, false);
        timePickerDialog.show();
    }

    /**
     * Turns a 24-hour time into 12-hour text with leading zeros: 13:05 gives "01:05 PM", 0:00
     * gives "12:00 AM" and 12:30 gives "12:30 PM".
     */
    public String format(int hour, int minutes){
        String amPm = hour > 11? "PM" : "AM";
        hour = hour % 12;
        hour = hour ==0? 12 : hour;
        return String.format("%02d:%02d %s", hour, minutes, amPm);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled seepatienthere result sends nothing, so the appointment stays pending.
        if (resultCode == Activity.RESULT_CANCELED) {
            // User cancelled the dialog
        } else if (requestCode == REQ_CODE) {
            String facilityPatienthere = data.getStringExtra("facilityid");
            // Joins the id, status code 2 and the returned facility id, e.g. "57?::?2?::?9", for
            // confirmNow.
            String appdata = appointmentID + "?::?"+2+"?::?"+facilityPatienthere;
            confirmNow(getActivity(),appdata);
        }
    }

    /**
     * Requests this doctor's appointments with prefix 0 and the session user id, e.g. "0?::?12". A
     * successful reply clears the validator's placeholder, then shows either the empty message or
     * the returned rows. An unsuccessful HTTP reply changes nothing.
     */
    public void getPendingList(Activity activity){
        RetroClient.getApiService(activity).getDoctorsAppointments("0?::?"+session.userid()).enqueue(new Callback<ServerResponse>() {
            @Override
            public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                if (response.isSuccessful()) {
                    datalistValidator.Datalist_SuccessResult();
                    if (response.body().getDatalist().isEmpty()){
                        datalistValidator.DatalistEmpty("No Pending Appointments");
                    }else {
                        patientitem = response.body().getDatalist();
                        // A fresh adapter over the returned list replaces the empty one init set,
                        // again with this fragment as both listeners.
                        pendingAdaptor adaptor = new pendingAdaptor(activity,patientitem,PendingConfirmationFragment.this,PendingConfirmationFragment.this);
                        recyclerView.setAdapter(adaptor);
                        recyclerView.smoothScrollToPosition(0);
                    }

                }
            }
            @Override
            public void onFailure(Call<ServerResponse> call, Throwable t) {
                // Only timeouts and unknown-host errors update the view; any other failure leaves
                // it as it was.
                if (t instanceof SocketTimeoutException) {
                    DatalistValidator.Datalist_TimeOut();
                } else if (t instanceof UnknownHostException) {
                    DatalistValidator.Datalist_NoNetworkConnection();
                }
            }
        });
    }


    /**
     * Sends the confirmation string. Only a reply whose register field is "success" shows the
     * banner and reloads the list; any other value leaves the list unchanged.
     */
    public void confirmNow(Activity activity , String data){
        RetroClient.getApiService(activity)
                .confirmappointment(data)
                .enqueue(new Callback<ServerResponse>() {

                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                        if (response.isSuccessful()) {
                            if (response.body().getRegister().equals("success")) {
                                Banner.make(getView(),getActivity(), Banner.SUCCESS, "Appointment Confirmed, Patient will be notified.", Banner.TOP,4000).show();
                                init();

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {

                        // Only these two network errors show a banner; any other failure shows
                        // nothing.
                        if (t instanceof SocketTimeoutException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "Connectivity Failure",Banner.TOP).show();
                        } else if (t instanceof UnknownHostException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "No Network Connection",Banner.TOP).show();
                        }
                    }
                });
    }

    /**
     * Same flow as confirmNow but for a cancellation, reloading the list after a "success" reply.
     */
    public void cancelNow(Activity activity , String data){
        RetroClient.getApiService(activity)
                .cancelappointment(data)
                .enqueue(new Callback<ServerResponse>() {

                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                        if (response.isSuccessful()) {
                            if (response.body().getRegister().equals("success")) {
                                Banner.make(getView(),getActivity(), Banner.SUCCESS, "Appointment cancelled, Patient will be notified.", Banner.TOP,4000).show();
                                init();

                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {

                        if (t instanceof SocketTimeoutException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "Connectivity Failure",Banner.TOP).show();
                        } else if (t instanceof UnknownHostException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "No Network Connection",Banner.TOP).show();
                        }
                    }
                });
    }

    public void changeTime(Activity activity , String data){
        RetroClient.getApiService(activity)
                .changeappointment(data)
                .enqueue(new Callback<ServerResponse>() {

                    @Override
                    public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {

                        if (response.isSuccessful()) {
                            if (response.body().getRegister().equals("success")) {
                                // Closes the options dialog first, because the time picker leaves
                                // it showing until the server agrees.
                                alertDialog.dismiss();
                                init();
                                Banner.make(getView(),getActivity(), Banner.SUCCESS, "Appointment Time Changed, Patient will be notified.", Banner.TOP,4000).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerResponse> call, Throwable t) {

                        if (t instanceof SocketTimeoutException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "Connectivity Failure",Banner.TOP).show();
                        } else if (t instanceof UnknownHostException) {
                            Banner.make(getView(),getActivity(), Banner.INFO, "No Network Connection",Banner.TOP).show();
                        }
                    }
                });
    }

    @Override
    public void onGetPendingDetails(pojocontitem_main item, String action) {

        if (action == "1"){
            acceptOptions(getView(),item);
        }
        if (action == "2"){
            declineOptions(getView(),item);
        }

    }

    @Override
    public void onViewCallOptions(pojocontitem_main item, String callType) {


        // Builds a QuickBlox user for the patient from item11, item9, item8 and item10. item8 must
        // parse as an integer, or parseInt throws NumberFormatException.
        QBUser patient = new QBUser();
        ArrayList<QBUser> patientlist = new ArrayList<>();
        patient.setFullName(item.getItem11());
        patient.setLogin(item.getItem9());
        patient.setId(Integer.parseInt(item.getItem8()));
        patient.setPassword(item.getItem10());
        patientlist.add(patient);

        selectedUsers = patientlist;
        // Without a chat login the tap only starts a relogin, and the doctor must tap again once
        // it completes.
        if (!checkIsLoggedInChat()) {
            return;
        }
        // Call type "1" starts an audio call and any other value starts a video call. Both paths
        // first check the full Consts.PERMISSIONS set.
        if (callType.equals("1")){
            if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                startPermissionsActivity(false);
            } else {
                startCall(false);
            }
        }else{
            if (checker.lacksPermissions(Consts.PERMISSIONS)) {
                startPermissionsActivity(false);
            } else {
                startCall(true);
            }
        }


    }

    private void startPermissionsActivity(boolean checkOnlyAudio) {
        PermissionsActivity.startActivity(getActivity(), checkOnlyAudio, Consts.PERMISSIONS);
    }

    private void startLoginService() {
        // Does nothing when no QuickBlox user is stored in preferences.
        if (sharedPrefsHelper.hasQbUser()) {
            QBUser qbUser = sharedPrefsHelper.getQbUser();
            LoginService.start(getContext(), qbUser);
        }
    }

    /**
     * Scans every running service that ActivityManager reports and matches on the fully qualified
     * class name.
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
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }
    /**
     * Returns false after starting a relogin and showing a wait toast when QuickBlox chat is not
     * logged in, so the caller stops.
     */
    private boolean checkIsLoggedInChat() {
        if (!QBChatService.getInstance().isLoggedIn()) {
            startLoginService();
            ToastUtils.shortToast(R.string.dlg_relogin_wait);
            return false;
        }
        return true;
    }

    /**
     * Creates a WebRTC session with the selected patients and registers it with
     * WebRtcSessionManager for CallActivity. It then sends a push invite and opens CallActivity as
     * the caller.
     */
    private void startCall(boolean isVideoCall) {
        Log.d("TAG", "Starting Call");

        // More than 6 opponents aborts with a toast, and the limit is passed into its message.
        if (selectedUsers.size() > 6) {
            ToastUtils.longToast(String.format(getString(R.string.error_max_opponents_count),
                    6));
            return;
        }
        // The ids are taken before the current user is added below, so the session and the push
        // reach only the patients.
        ArrayList<Integer> opponentsIds = CollectionsUtils.getIdsSelectedOpponents(selectedUsers);

        QBRTCTypes.QBConferenceType conferenceType = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        Log.d("TAG", "conferenceType = " + conferenceType);

        // Make Users Call
        QBRTCClient rtcClient = QBRTCClient.getInstance(ContextUtils.getApplicationContext());
        QBRTCSession newQbRtcSession =
                rtcClient.createNewSessionWithOpponents(opponentsIds, conferenceType);

        WebRtcSessionManager.getInstance(getContext()).setCurrentSession(newQbRtcSession);


        // Send push about new session
        String sessionID = newQbRtcSession.getSessionID();
        ArrayList<String> userIds = new ArrayList<>();
        ArrayList<String> userNames = new ArrayList<>();

        // The current user goes first, so the joined id list, e.g. "12,34", starts with the caller
        // and is followed by the patient.
        selectedUsers.add(0, currentUser);
        for (QBUser user : selectedUsers) {
            String userId = user.getId().toString();
            // Falls back to the login when the full name is empty.
            String name = TextUtils.isEmpty(user.getFullName()) ? user.getLogin() : user.getFullName();
            userIds.add(userId);
            userNames.add(name);
        }

        // Make Users Comma separated list

        String allUserIds = TextUtils.join(",", userIds);
        String allCallerNames = TextUtils.join(",", userNames);

        Log.d("TAG", "New Session with ID: " + sessionID + "\n Users in Call: \n" + allUserIds
                + "\n" + allCallerNames);

        PushNotificationSender.sendPushMessage(opponentsIds, currentUser.getFullName(), sessionID,
                allUserIds, allCallerNames, isVideoCall);
        // false marks this side as the caller rather than an incoming call.
        CallActivity.start(getActivity(), false);
    }


}
