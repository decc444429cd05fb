/*
 * Hands a call session to the local QuickBlox client as an incoming one. The caller's name and the
 * comma-joined ids and names in the call are attached as user info, and CallActivity matches those
 * ids and names by position.
 */
package com.ixnefen.mobicare.quickblox.utils;

import com.ixnefen.mobicare.App;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushNotificationSender {

    public static void sendPushMessage(ArrayList<Integer> recipients, String senderName, String newSessionId,
                                       String opponentsIds, String opponentsNames, boolean isVideoCall) {
        Map<String, String> info = new HashMap<>();
        info.put(Consts.PUSH_CALLER_NAME, senderName);
        info.put(Consts.PUSH_IDS_IN_CALL, opponentsIds);
        info.put(Consts.PUSH_NAMES_IN_CALL, opponentsNames);

        QBRTCClient client = QBRTCClient.getInstance(App.getInstance());
        QBRTCSession ownSession = client.getSession(newSessionId);
        if (ownSession != null) {
            // If the client already holds a session with this id, the same info is merged into it,
            // so the names can be found there as well.
            ownSession.getUserInfo().putAll(info);
        }
        // The first id in the comma list is taken as the caller; for example, "12,34" gives 12. A
        // non-numeric first part throws NumberFormatException.
        Integer callerId = Integer.valueOf(opponentsIds.split(",")[0]);
        QBRTCTypes.QBConferenceType type = isVideoCall
                ? QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO
                : QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO;
        client.receiveIncomingSession(newSessionId, callerId, recipients, type, info);
    }
}
