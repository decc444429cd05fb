// Plain stand-in for QuickBlox's video-call session (the video-call service is not rebuilt, and no
// media flows): its id, caller, opponents, type and user info (a mutable map of extra call details),
// and a state that the call actions move on.
package com.quickblox.videochat.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBRTCSession {
    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_PENDING,
        QB_RTC_SESSION_CONNECTED,
        QB_RTC_SESSION_CLOSED
    }

    private final String sessionId;
    private final Integer callerId;
    private final List<Integer> opponents;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final Map<String, String> userInfo = new HashMap<>();
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;

    QBRTCSession(String sessionId, Integer callerId, List<Integer> opponents,
            QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.opponents = new ArrayList<>(opponents);
        this.conferenceType = conferenceType;
        if (userInfo != null) {
            this.userInfo.putAll(userInfo);
        }
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public List<Integer> getOpponents() {
        return opponents;
    }

    public QBRTCTypes.QBConferenceType getConferenceType() {
        return conferenceType;
    }

    public synchronized Map<String, String> getUserInfo() {
        return userInfo;
    }

    public synchronized QBRTCSessionState getState() {
        return state;
    }

    /** The caller rings the opponents (the given details join the user info); it waits for an answer. */
    public synchronized void startCall(Map<String, String> userInfo) {
        if (userInfo != null && userInfo != this.userInfo) {
            this.userInfo.putAll(userInfo);
        }
        if (state == QBRTCSessionState.QB_RTC_SESSION_NEW) {
            state = QBRTCSessionState.QB_RTC_SESSION_PENDING;
        }
    }

    public synchronized void acceptCall(Map<String, String> userInfo) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            state = QBRTCSessionState.QB_RTC_SESSION_CONNECTED;
        }
    }

    public synchronized void rejectCall(Map<String, String> userInfo) {
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
    }

    public synchronized void hangUp(Map<String, String> userInfo) {
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
    }
}
