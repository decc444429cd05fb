/*
 * Shows toasts through the application instance, so no activity is needed. The short form takes a
 * string resource and the long form takes plain text.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.ixnefen.mobicare.App;

public class ToastUtils {

    public static void shortToast(@StringRes int text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(String text) {
        Toast.makeText(App.getInstance(), text, Toast.LENGTH_LONG).show();
    }
}
