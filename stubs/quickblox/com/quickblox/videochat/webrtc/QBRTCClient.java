// Plain stand-in for QuickBlox's video-call client (the video-call service is not rebuilt, and no
// media flows): it makes call sessions and keeps them by id for the life of the process. There is no
// signalling server: the app's push sender hands the call to receiveIncomingSession, which gives the
// callee's side to the session listeners when the logged-in chat user is one of the opponents.
package com.quickblox.videochat.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.webrtc.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCClient {
    private static QBRTCClient instance;

    private final Map<String, QBRTCSession> sessions = new HashMap<>();
    private final List<QBRTCClientSessionCallbacks> callbacks = new ArrayList<>();

    /** Also hands the application context to org.webrtc.ContextUtils, as the real client does. */
    public static synchronized QBRTCClient getInstance(Context context) {
        if (context != null) {
            ContextUtils.initialize(context.getApplicationContext());
        }
        if (instance == null) {
            instance = new QBRTCClient();
        }
        return instance;
    }

    public synchronized void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (!callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    public synchronized void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        callbacks.remove(listener);
    }

    /** A new outgoing session, called by the logged-in chat user (null caller when none). */
    public synchronized QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
            QBRTCTypes.QBConferenceType type) {
        QBUser caller = QBChatService.getInstance().getUser();
        QBRTCSession session = new QBRTCSession(UUID.randomUUID().toString(),
                caller == null ? null : caller.getId(), opponents, type, null);
        sessions.put(session.getSessionID(), session);
        return session;
    }

    /**
     * The callee's side of a session that callerId started. When the logged-in chat user is one of
     * the opponents, it is kept (replacing any session with that id) and handed to each session
     * listener on the main looper; otherwise it is only returned.
     */
    public synchronized QBRTCSession receiveIncomingSession(String sessionId, Integer callerId,
            List<Integer> opponents, QBRTCTypes.QBConferenceType type, Map<String, String> userInfo) {
        QBRTCSession session = new QBRTCSession(sessionId, callerId, opponents, type, userInfo);
        QBUser user = QBChatService.getInstance().getUser();
        if (user != null && opponents.contains(user.getId())) {
            sessions.put(sessionId, session);
            for (QBRTCClientSessionCallbacks listener : new ArrayList<>(callbacks)) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onReceiveNewSession(session));
            }
        }
        return session;
    }

    public synchronized QBRTCSession getSession(String sessionId) {
        return sessions.get(sessionId);
    }
}
