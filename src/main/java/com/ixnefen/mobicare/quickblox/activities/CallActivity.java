/*
 * Shows the single call held by WebRtcSessionManager, with accept and reject while an incoming
 * call rings and hang up otherwise. It reads the session once on create and finishes at once if
 * there is none or it is closed. An outgoing call is started here while its session is still new.
 * Ending by reject or hang up clears the shared session, resets the stored incoming flag and stops
 * CallService, which onCreate started. Opponent names come from the session's user-info map, under
 * the keys that PushNotificationSender writes.
 */
package com.ixnefen.mobicare.quickblox.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnefen.mobicare.R;
import com.ixnefen.mobicare.quickblox.services.CallService;
import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.SharedPrefsHelper;
import com.ixnefen.mobicare.quickblox.utils.WebRtcSessionManager;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallActivity extends AppCompatActivity {

    private QBRTCSession session;
    private TextView statusView;
    private View acceptButton;
    private View rejectButton;
    private View hangUpButton;

    /**
     * Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
     * such as the application context that WebRtcSessionManager passes, hence the check.
     */
    public static void start(Context context, boolean isIncomingCall) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra(Consts.EXTRA_IS_INCOMING_CALL, isIncomingCall);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = WebRtcSessionManager.getInstance(this).getCurrentSession();
        // With no live session there is nothing to show, so the screen closes before any layout is
        // set. The return keeps the rest of onCreate from using a null or closed session.
        if (session == null || session.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            finish();
            return;
        }
        setContentView(R.layout.activity_call);
        boolean isIncomingCall = getIntent().getBooleanExtra(Consts.EXTRA_IS_INCOMING_CALL, false);

        ((TextView) findViewById(R.id.call_opponent_name)).setText(isIncomingCall
                ? session.getUserInfo().get(Consts.PUSH_CALLER_NAME) : namesOf(session.getOpponents()));
        ((TextView) findViewById(R.id.call_type)).setText(
                session.getConferenceType() == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                        ? R.string.call_type_video : R.string.call_type_audio);
        statusView = findViewById(R.id.call_status);
        acceptButton = findViewById(R.id.call_accept);
        rejectButton = findViewById(R.id.call_reject);
        hangUpButton = findViewById(R.id.call_hangup);

        acceptButton.setOnClickListener(v -> {
            // After accepting, the ringing buttons give way to the hang-up button.
            session.acceptCall(null);
            showCallButtons(false);
        });
        rejectButton.setOnClickListener(v -> {
            session.rejectCall(null);
            endCall();
        });
        hangUpButton.setOnClickListener(v -> {
            session.hangUp(null);
            endCall();
        });

        // Only a session still in the new state is started, so a session that is already running
        // is not started again if this activity is created again for it.
        if (!isIncomingCall && session.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW) {
            session.startCall(null);
        }
        // The ringing layout appears only for an incoming call that is not yet connected. An
        // outgoing call, or an incoming one already connected, shows the hang-up button instead.
        showCallButtons(isIncomingCall
                && session.getState() != QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CONNECTED);
        CallService.start(this);
    }

    /**
     * Turns opponent ids into one comma-separated string by matching each id against the parallel
     * idsInCall and namesInCall lists at the same index. It keeps the id itself when there is no
     * match; for example, idsInCall "5,7", namesInCall "x,y" and opponents [7, 9] give "y, 9".
     * Missing keys give empty arrays, so every id then stays numeric.
     */
    private String namesOf(List<Integer> ids) {
        Map<String, String> info = session.getUserInfo();
        String[] allIds = TextUtils.split(info.getOrDefault(Consts.PUSH_IDS_IN_CALL, ""), ",");
        String[] allNames = TextUtils.split(info.getOrDefault(Consts.PUSH_NAMES_IN_CALL, ""), ",");
        List<String> names = new ArrayList<>();
        for (Integer id : ids) {
            String name = String.valueOf(id);
            // The loop stops at the shorter of the two lists, so an id with no name at the same
            // position stays numeric.
            for (int i = 0; i < allIds.length && i < allNames.length; i++) {
                if (allIds[i].equals(name)) {
                    name = allNames[i];
                    break;
                }
            }
            names.add(name);
        }
        return TextUtils.join(", ", names);
    }

    private void showCallButtons(boolean ringing) {
        acceptButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        rejectButton.setVisibility(ringing ? View.VISIBLE : View.GONE);
        hangUpButton.setVisibility(ringing ? View.GONE : View.VISIBLE);
        // The status reads incoming while ringing; otherwise it reads connected or calling, based
        // on the session state at the moment of the call.
        statusView.setText(ringing ? R.string.call_status_incoming
                : session.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_CONNECTED
                ? R.string.call_status_connected : R.string.call_status_calling);
    }

    private void endCall() {
        // Clearing the shared session lets WebRtcSessionManager accept the next new session
        // instead of rejecting it.
        WebRtcSessionManager.getInstance(this).setCurrentSession(null);
        SharedPrefsHelper.getInstance().save(Consts.EXTRA_IS_INCOMING_CALL, false);
        CallService.stop(this);
        finish();
    }
}
