/*
 * Wipes every value in the "qb" preferences file, the saved user included.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.content.Context;

public class UsersUtils {

    public static void removeUserData(Context context) {
        SharedPrefsHelper.getInstance().clearAllData();
    }
}
