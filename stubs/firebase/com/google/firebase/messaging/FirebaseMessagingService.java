// Stand-in for Firebase Cloud Messaging's service. There is no push server here: whoever delivers a
// message (a test, or the app's own push sender) calls onMessageReceived / onNewToken directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
