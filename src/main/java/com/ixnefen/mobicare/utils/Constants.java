/*
 * Holds app-wide constants: field keys for location levels and category, a login-state flag name,
 * result and operation labels, user-facing error messages, one request code, and server addresses.
 */
package com.ixnefen.mobicare.utils;

public class Constants {



    public static final String DISTRICT = "district";
    public static final String SUBCOUNTY = "subcounty";
    public static final String PARISH = "parish";
    public static final String VILLAGE = "village";
    public static final String CATEGORY = "category";


    public static final int REQ_CODE = 1;

    // Status Login
    public static final String IS_LOGGED_IN = "isLoggedIn";

    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String PHONE = "phone_num";

    public static final String LOGIN_OPERATION = "login";
    public static final String CHANGE_PASSWORD_OPERATION = "chgPass";
    public static final String REGISTER_OPERATION = "register";
    /**
     * The trailing slash lets a relative path such as index.php resolve beneath this address;
     * without it, the last path segment would be replaced rather than extended.
     */
    public static final String BASE_URL = "http://192.168.43.218/";

    public static final String BATCHLIST = "Data List";
    public static final String NetworkMessage = "No Network Connection";
    public static final String ConnectionMessage = "Connectivity Failure";

    public static final String POLICY_URL = "http://203.0.113.10/mobicare/dashboard/policy.php";
    public static final String TERMS_URL = "http://203.0.113.10/mobicare/dashboard/terms.php";
}
