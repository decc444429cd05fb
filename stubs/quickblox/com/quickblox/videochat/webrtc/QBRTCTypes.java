// Stand-in for QuickBlox's video-call types (the video-call service is not rebuilt).
package com.quickblox.videochat.webrtc;

public class QBRTCTypes {
    private QBRTCTypes() {
    }

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO,
        QB_CONFERENCE_TYPE_AUDIO
    }
}
