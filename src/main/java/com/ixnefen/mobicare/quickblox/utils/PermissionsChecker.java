/*
 * Reports whether the app, through the given context, lacks any of the given permissions.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsChecker {
    private final Context context;

    public PermissionsChecker(Context context) {
        this.context = context;
    }

    /**
     * Returns true at the first permission not granted; with no arguments, lacksPermissions()
     * returns false.
     */
    public boolean lacksPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }
}
