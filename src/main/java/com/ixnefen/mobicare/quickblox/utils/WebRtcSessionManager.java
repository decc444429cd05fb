/*
 * Holds at most one current call session for the process and receives new sessions from the
 * QuickBlox client. CallActivity reads the current session on create and clears it when the call
 * ends.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.content.Context;

import com.ixnefen.mobicare.App;
import com.ixnefen.mobicare.quickblox.activities.CallActivity;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

public class WebRtcSessionManager implements QBRTCClientSessionCallbacks {
    private static WebRtcSessionManager instance;

    private QBRTCSession currentSession;

    public static synchronized WebRtcSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new WebRtcSessionManager();
        }
        return instance;
    }

    public QBRTCSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(QBRTCSession session) {
        currentSession = session;
    }

    @Override
    public void onReceiveNewSession(QBRTCSession session) {
        // While a session is current, any other new session is rejected at once, so only one call
        // is handled at a time until CallActivity clears the slot.
        if (currentSession != null) {
            session.rejectCall(null);
            return;
        }
        currentSession = session;
        SharedPrefsHelper.getInstance().save(Consts.EXTRA_IS_INCOMING_CALL, true);
        // Started from the application context, which is why CallActivity.start adds the new-task
        // flag.
        CallActivity.start(App.getInstance(), true);
    }
}
