/*
 * Keeps the signed-in user's session and a weekly schedule in one SharedPreferences file, opened
 * by name in the constructor. Writers put values under fixed keys and then commit: strings for
 * everything except the boolean login flag. Readers return the stored string, or null when a key
 * was never written. Each weekday has three keys, a start time, an end time and an appointment
 * limit, which are set through registerWeekTime and registerAppointLimit using day numbers 1 to 7.
 * A single day's keys are removed by its clear method, and all days' keys by ClearWeekTime.
 */
package com.ixnefen.mobicare.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Manages user's login session and handles systematic operation of
 * the SharedPreference
 */
public class SessionManager {

    /**
     * Log tag taken from the class's simple name and used by setLogin's debug message.
     */
    private static String TAG = SessionManager.class.getSimpleName();

    //initialize Shared preference varaibles
    SharedPreferences pref;
    /**
     * Created in the constructor and replaced by a fresh pref.edit() in each string writer.
     * setLogin uses it as it stands, so it commits through whichever editor was assigned last.
     */
    SharedPreferences.Editor editor;
    Context _context;

    /**
     * Zero is the value of Context.MODE_PRIVATE, so the file is private to this app.
     */
    int PRIVATE_MODE = 0;

    /**
     * Every key below lives in this one file, so changing the name starts every user with an empty
     * session.
     */
    private static final String PREF_NAME = "sdaLogin";

    //Store the user's details in a Shared Preference
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";

    private static final String KEY_USER_FULL = "userfullname";
    private static final String KEY_USER_EMAIL = "usermail";
    /**
     * Written only by login and read back only by getKeyUserPass.
     */
    private static final String KEY_USER_PASS = "userpass";


    private static final String KEY_REGISTRATIONDATE = "registration_activation_date";
    /**
     * Holds whatever string freelancingschedulecheckstatus was given; nothing here interprets the
     * value.
     */
    private static final String KEY_FREELANCINGSCHEDULECHECK = "flsc";

    /**
     * KEY_USERID and KEY_USERIDMAIN are separate entries. userid() reads the first, while
     * usermainid() and getKeyUseridmain() both read the second.
     */
    private static final String KEY_USERID = "userid";
    private static final String KEY_USERIDMAIN = "useridmain";
    private static final String KEY_FIREBASECHATID = "fbid";
    private static final String KEY_USER_TYPE = "usertype";


    /**
     * The per-day start and end keys are written by registerWeekTime, where type 0 means start and
     * type 1 means end. They are removed by that day's clear method or by ClearWeekTime.
     */
    private static final String KEY_MON_START = "monstrt";
    private static final String KEY_MON_END = "monend";


    private static final String KEY_TUES_START = "tuestrt";
    private static final String KEY_TUES_END = "tueend";


    private static final String KEY_WED_START = "wedtrt";
    private static final String KEY_WED_END = "wedend";


    private static final String KEY_THU_START = "thustrt";
    private static final String KEY_THU_END = "thuend";


    private static final String KEY_FRI_START = "fristrt";
    private static final String KEY_FRI_END = "friend";


    private static final String KEY_SAT_START = "satstrt";
    private static final String KEY_SAT_END = "satend";

    private static final String KEY_SUN_START = "sunstrt";
    private static final String KEY_SUN_END = "sunend";


    /**
     * Indexed from 1 (Monday) to 7 (Sunday) in registerAppointLimit, and stored as strings, not
     * numbers.
     */
    private static final String KEY_APPOINTMENT_LIMIT_MON = "al_mon";
    private static final String KEY_APPOINTMENT_LIMIT_TUE = "al_tue";
    private static final String KEY_APPOINTMENT_LIMIT_WED = "al_wed";
    private static final String KEY_APPOINTMENT_LIMIT_THU = "al_thu";
    private static final String KEY_APPOINTMENT_LIMIT_FRI = "al_fri";
    private static final String KEY_APPOINTMENT_LIMIT_SAT = "al_sat";
    private static final String KEY_APPOINTMENT_LIMIT_SUN = "al_sun";


    /**
     * Opens the preferences file and creates one editor; the Context is kept for the life of this
     * object.
     */
    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Stores the user's login status
     */
    public void setLogin(boolean isLoggedIn) {
        // commit writes synchronously, so isLoggedIn reflects the change as soon as this method
        // returns.
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.commit();

        Log.d(TAG, "User login session modified!");
    }

    /**
     * Defaults to false, so a file with no flag counts as logged out.
     */
    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Returns null until login has stored an id.
     */
    public String userid() {
        return pref.getString(KEY_USERID, null);
    }

    /**
     * Reads the same key as getKeyUseridmain, so both always return the same value.
     */
    public String usermainid() {
        return pref.getString(KEY_USERIDMAIN, null);
    }

    public String getKeyUseridmain() {
        return pref.getString(KEY_USERIDMAIN, null);
    }

    /**
     * Returns the fbid that was passed to login, or null before login.
     */
    public String getKeyFirebasechatid() {
        return pref.getString(KEY_FIREBASECHATID, null);
    }

    public String usertype() {
        return pref.getString(KEY_USER_TYPE, null);
    }


    /**
     * Returns the start string exactly as registerWeekTime stored it for day 1; no parsing is
     * done.
     */
    public String monStart() {
        return pref.getString(KEY_MON_START, null);
    }

    public String monEnd() {
        return pref.getString(KEY_MON_END, null);
    }

    public String getKeyAppointmentLimitMon() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_MON, null);
    }

    /**
     * Each removal uses its own editor and apply, which updates memory at once and writes to disk
     * in the background. Afterwards monStart, monEnd and getKeyAppointmentLimitMon return null.
     */
    public void monclear() {
        pref.edit().remove(KEY_MON_START).apply();
        pref.edit().remove(KEY_MON_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_MON).apply();
    }

    public String tueStart() {
        return pref.getString(KEY_TUES_START, null);
    }

    public String tueEnd() {
        return pref.getString(KEY_TUES_END, null);
    }

    public String getKeyAppointmentLimitTue() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_TUE, null);
    }

    /**
     * Same pattern as monclear, applied to Tuesday's three keys.
     */
    public void tuesclear() {
        pref.edit().remove(KEY_TUES_START).apply();
        pref.edit().remove(KEY_TUES_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_TUE).apply();
    }

    public String wedStart() {
        return pref.getString(KEY_WED_START, null);
    }

    public String wedEnd() {
        return pref.getString(KEY_WED_END, null);
    }
    public String getKeyAppointmentLimitWed() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_WED, null);
    }
    public void wedclear() {
        pref.edit().remove(KEY_WED_START).apply();
        pref.edit().remove(KEY_WED_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_WED).apply();
    }

    public String thuStart() {
        return pref.getString(KEY_THU_START, null);
    }

    public String thuEnd() {
        return pref.getString(KEY_THU_END, null);
    }
    public String getKeyAppointmentLimitThu() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_THU, null);
    }
    public void thuclear() {
        pref.edit().remove(KEY_THU_START).apply();
        pref.edit().remove(KEY_THU_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_THU).apply();
    }


    public String friStart() {
        return pref.getString(KEY_FRI_START, null);
    }

    public String friEnd() {
        return pref.getString(KEY_FRI_END, null);
    }
    public String getKeyAppointmentLimitFri() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_FRI, null);
    }
    public void friclear() {
        pref.edit().remove(KEY_FRI_START).apply();
        pref.edit().remove(KEY_FRI_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_FRI).apply();
    }

    public String satStart() {
        return pref.getString(KEY_SAT_START, null);
    }

    public String satEnd() {
        return pref.getString(KEY_SAT_END, null);
    }
    public String getKeyAppointmentLimitSat() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_SAT, null);
    }

    public void satclear() {
        pref.edit().remove(KEY_SAT_START).apply();
        pref.edit().remove(KEY_SAT_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_SAT).apply();
    }

    public String sunStart() {
        return pref.getString(KEY_SUN_START, null);
    }

    public String sunEnd() {
        return pref.getString(KEY_SUN_END, null);
    }
    public String getKeyAppointmentLimitSun() {
        return pref.getString(KEY_APPOINTMENT_LIMIT_SUN, null);
    }
    public void sunclear() {
        pref.edit().remove(KEY_SUN_START).apply();
        pref.edit().remove(KEY_SUN_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_SUN).apply();
    }

    /**
     * Stores all six values in one commit. The email key is shared with addfullNemail, so
     * whichever of the two runs last decides what getKeyUserEmail returns. This does not set the
     * login flag, which needs a separate setLogin(true) call.
     */
    public void login(String u_type, String u_id, String u_main, String fbid, String u_mail, String u_pass) {
        editor = pref.edit();
        editor.putString(KEY_USERID, u_id);
        editor.putString(KEY_USER_TYPE, u_type);
        editor.putString(KEY_USERIDMAIN, u_main);
        editor.putString(KEY_FIREBASECHATID, fbid);
        editor.putString(KEY_USER_EMAIL, u_mail);
        editor.putString(KEY_USER_PASS, u_pass);
        editor.commit();
    }

    /**
     * Stores the date string exactly as given; its format is not checked.
     */
    public void activation_date(String date) {
        editor = pref.edit();
        editor.putString(KEY_REGISTRATIONDATE, date);
        editor.commit();
    }

    public void freelancingschedulecheckstatus(String status) {
        editor = pref.edit();
        editor.putString(KEY_FREELANCINGSCHEDULECHECK, status);
        editor.commit();
    }

    /**
     * Sets the full name and also overwrites the email that login wrote.
     */
    public void addfullNemail(String full, String mail) {
        editor = pref.edit();
        editor.putString(KEY_USER_FULL, full);
        editor.putString(KEY_USER_EMAIL, mail);
        editor.commit();
    }

    public String getKeyUserFull() {
        return pref.getString(KEY_USER_FULL, null);
    }

    public String getKeyUserEmail() {
        return pref.getString(KEY_USER_EMAIL, null);
    }

    /**
     * Returns the password string stored by login, or null if login never ran.
     */
    public String getKeyUserPass() {
        return pref.getString(KEY_USER_PASS, null);
    }

    public String getKeyRegistrationdate() {
        return pref.getString(KEY_REGISTRATIONDATE, null);
    }
    public String getKeyFreelancingschedulecheck() {
        return pref.getString(KEY_FREELANCINGSCHEDULECHECK, null);
    }

    /**
     * Days map 1 to Monday through 7 to Sunday. Any other value writes nothing, but commit still
     * runs. For example, registerAppointLimit(5, "10") stores "10" under "al_fri".
     */
    public void registerAppointLimit(int type, String limitString) {
        editor = pref.edit();
        if (type == 1) {
            editor.putString(KEY_APPOINTMENT_LIMIT_MON, limitString);

        }
        if (type == 2) {
            editor.putString(KEY_APPOINTMENT_LIMIT_TUE, limitString);
        }
        if (type == 3) {
            editor.putString(KEY_APPOINTMENT_LIMIT_WED, limitString);
        }
        if (type == 4) {
            editor.putString(KEY_APPOINTMENT_LIMIT_THU, limitString);

        }
        if (type == 5) {
            editor.putString(KEY_APPOINTMENT_LIMIT_FRI, limitString);
        }

        if (type == 6) {
            editor.putString(KEY_APPOINTMENT_LIMIT_SAT, limitString);
        }

        if (type == 7) {
            editor.putString(KEY_APPOINTMENT_LIMIT_SUN, limitString);
        }
        editor.commit();
    }


    /**
     * day picks the weekday (1 = Monday through 7 = Sunday) and type picks start (0) or end (1),
     * so one call sets one value. For example, registerWeekTime(3, 1, "17:00") puts "17:00" under
     * "wedend", which wedEnd() then returns. A day or type outside these ranges leaves every key
     * unchanged.
     */
    public void registerWeekTime(int day, int type, String times) {
        editor = pref.edit();
        if (day == 1) {
            if (type == 0) {
                editor.putString(KEY_MON_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_MON_END, times);
            }
        }
        if (day == 2) {
            if (type == 0) {
                editor.putString(KEY_TUES_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_TUES_END, times);
            }
        }
        if (day == 3) {
            if (type == 0) {
                editor.putString(KEY_WED_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_WED_END, times);
            }
        }
        if (day == 4) {
            if (type == 0) {
                editor.putString(KEY_THU_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_THU_END, times);
            }
        }

        if (day == 5) {
            if (type == 0) {
                editor.putString(KEY_FRI_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_FRI_END, times);
            }
        }


        if (day == 6) {
            if (type == 0) {
                editor.putString(KEY_SAT_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_SAT_END, times);
            }
        }

        if (day == 7) {
            if (type == 0) {
                editor.putString(KEY_SUN_START, times);
            }
            if (type == 1) {
                editor.putString(KEY_SUN_END, times);
            }

        }
        // Runs whether or not any key matched.
        editor.commit();
    }


    /**
     * Removes all 21 schedule keys, with the same effect as calling monclear through sunclear. The
     * login and user keys stay in place.
     */
    public void ClearWeekTime() {
        pref.edit().remove(KEY_MON_START).apply();
        pref.edit().remove(KEY_MON_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_MON).apply();


        pref.edit().remove(KEY_TUES_START).apply();
        pref.edit().remove(KEY_TUES_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_TUE).apply();


        pref.edit().remove(KEY_WED_START).apply();
        pref.edit().remove(KEY_WED_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_WED).apply();


        pref.edit().remove(KEY_THU_START).apply();
        pref.edit().remove(KEY_THU_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_THU).apply();


        pref.edit().remove(KEY_FRI_START).apply();
        pref.edit().remove(KEY_FRI_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_FRI).apply();


        pref.edit().remove(KEY_SAT_START).apply();
        pref.edit().remove(KEY_SAT_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_SAT).apply();


        pref.edit().remove(KEY_SUN_START).apply();
        pref.edit().remove(KEY_SUN_END).apply();
        pref.edit().remove(KEY_APPOINTMENT_LIMIT_SUN).apply();
    }

}
