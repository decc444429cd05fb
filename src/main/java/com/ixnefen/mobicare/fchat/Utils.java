package com.ixnefen.mobicare.fchat;

import android.app.Activity;
import android.app.ProgressDialog;

public class Utils {

    /** A loader that is already showing; callers dismiss it when the work is done. */
    public static ProgressDialog showLoader(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
