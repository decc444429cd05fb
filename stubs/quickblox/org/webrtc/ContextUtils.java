// Stand-in for WebRTC's holder of the application context (set by QBRTCClient.getInstance).
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    private ContextUtils() {
    }

    public static synchronized void initialize(Context context) {
        applicationContext = context;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
