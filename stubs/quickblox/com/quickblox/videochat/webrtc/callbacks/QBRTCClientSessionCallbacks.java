// Stand-in for QuickBlox's listener of incoming call sessions (the video-call service is not rebuilt);
// see QBRTCClient.receiveIncomingSession.
package com.quickblox.videochat.webrtc.callbacks;

import com.quickblox.videochat.webrtc.QBRTCSession;

public interface QBRTCClientSessionCallbacks {
    void onReceiveNewSession(QBRTCSession session);
}
