/*
 * Logs the given user into the QuickBlox chat service and registers WebRtcSessionManager for new
 * call sessions. start packs the user's id, login, password and full name into intent extras, and
 * onStartCommand rebuilds the user from them. logout removes the listener, logs out and stops the
 * service.
 */
package com.ixnefen.mobicare.quickblox.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixnefen.mobicare.quickblox.utils.Consts;
import com.ixnefen.mobicare.quickblox.utils.WebRtcSessionManager;
import com.quickblox.chat.QBChatService;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;

public class LoginService extends Service {

    public static void start(Context context, QBUser qbUser) {
        Intent intent = new Intent(context, LoginService.class);
        intent.putExtra(Consts.EXTRA_QB_USER_ID, qbUser.getId());
        intent.putExtra(Consts.EXTRA_QB_USER_LOGIN, qbUser.getLogin());
        intent.putExtra(Consts.EXTRA_QB_USER_PASSWORD, qbUser.getPassword());
        intent.putExtra(Consts.EXTRA_QB_USER_FULL_NAME, qbUser.getFullName());
        context.startService(intent);
    }

    public static void logout(Context context) {
        // The listener removed here is the same singleton instance that onStartCommand added.
        QBRTCClient.getInstance(context).removeSessionsCallbacksListener(WebRtcSessionManager.getInstance(context));
        QBChatService.getInstance().logout();
        context.stopService(new Intent(context, LoginService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without a login extra do nothing, so the service then stays idle.
        if (intent != null && intent.hasExtra(Consts.EXTRA_QB_USER_LOGIN)) {
            QBUser user = new QBUser();
            // A missing id extra becomes 0.
            user.setId(intent.getIntExtra(Consts.EXTRA_QB_USER_ID, 0));
            user.setLogin(intent.getStringExtra(Consts.EXTRA_QB_USER_LOGIN));
            user.setPassword(intent.getStringExtra(Consts.EXTRA_QB_USER_PASSWORD));
            user.setFullName(intent.getStringExtra(Consts.EXTRA_QB_USER_FULL_NAME));
            QBChatService.getInstance().login(user);
            // Registering the listener lets new sessions reach
            // WebRtcSessionManager.onReceiveNewSession, which opens the call screen.
            QBRTCClient.getInstance(this).addSessionCallbacksListener(WebRtcSessionManager.getInstance(this));
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the login runs again with the same extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
