/*
 * Started by CallActivity and stopped when a call ends. It holds no state and does no work of its
 * own. Returning START_NOT_STICKY means the system does not recreate it after killing the process.
 */
package com.ixnefen.mobicare.quickblox.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class CallService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, CallService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, CallService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
