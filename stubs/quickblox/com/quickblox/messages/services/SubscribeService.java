// Plain stand-in for QuickBlox's push subscription service (the video-call service is not rebuilt):
// this stand-in never subscribes a device to pushes, so there is nothing to undo.
package com.quickblox.messages.services;

import android.content.Context;

public class SubscribeService {
    private SubscribeService() {
    }

    public static void unSubscribeFromPushes(Context context) {
    }
}
