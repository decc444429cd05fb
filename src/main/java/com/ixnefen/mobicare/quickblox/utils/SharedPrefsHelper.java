/*
 * Process-wide wrapper over the private preferences file "qb", reached through the application
 * instance on every call. It stores single typed values and the four fields of a QuickBlox user,
 * reads them back, and can wipe the whole file.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnefen.mobicare.App;
import com.quickblox.users.model.QBUser;

public class SharedPrefsHelper {
    private static final String PREFS_NAME = "qb";
    private static final String QB_USER_ID = "qb_user_id";
    private static final String QB_USER_LOGIN = "qb_user_login";
    private static final String QB_USER_PASSWORD = "qb_user_password";
    private static final String QB_USER_FULL_NAME = "qb_user_full_name";

    private static SharedPrefsHelper instance;

    public static synchronized SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    /**
     * Boolean and Integer values keep their types; anything else is stored as its toString result,
     * so save(k, 5L) stores the string "5".
     */
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue) {
        // The stored object is cast unchecked, so asking for a different type than was saved fails
        // with ClassCastException where the caller uses the result. The default is returned only
        // when the key is absent.
        Object value = prefs().getAll().get(key);
        return value == null ? defValue : (T) value;
    }

    /**
     * All four fields go through one editor, so they are saved together.
     */
    public void saveQbUser(QBUser qbUser) {
        prefs().edit()
                .putInt(QB_USER_ID, qbUser.getId())
                .putString(QB_USER_LOGIN, qbUser.getLogin())
                .putString(QB_USER_PASSWORD, qbUser.getPassword())
                .putString(QB_USER_FULL_NAME, qbUser.getFullName())
                .apply();
    }

    public QBUser getQbUser() {
        // Returns null unless both login and password are stored; a missing id then reads as 0.
        if (!hasQbUser()) {
            return null;
        }
        SharedPreferences prefs = prefs();
        QBUser user = new QBUser();
        user.setId(prefs.getInt(QB_USER_ID, 0));
        user.setLogin(prefs.getString(QB_USER_LOGIN, null));
        user.setPassword(prefs.getString(QB_USER_PASSWORD, null));
        user.setFullName(prefs.getString(QB_USER_FULL_NAME, null));
        return user;
    }

    public boolean hasQbUser() {
        return prefs().contains(QB_USER_LOGIN) && prefs().contains(QB_USER_PASSWORD);
    }

    /**
     * Removes every key in the file, including the saved user and the incoming-call flag.
     */
    public void clearAllData() {
        prefs().edit().clear().apply();
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
