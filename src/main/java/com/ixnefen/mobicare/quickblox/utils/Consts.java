/*
 * Shared keys for intent extras, preferences and the session user-info map, plus the
 * camera-and-microphone permission set. EXTRA_IS_INCOMING_CALL serves both as an intent extra and
 * as a stored preference key. The PUSH keys are written by PushNotificationSender and read by
 * CallActivity.
 */
package com.ixnefen.mobicare.quickblox.utils;

import android.Manifest;

public class Consts {
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    public static final String EXTRA_IS_INCOMING_CALL = "conversation_reason";
    public static final String EXTRA_CHECK_ONLY_AUDIO = "check_only_audio";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_QB_USER_ID = "qb_user_id";
    public static final String EXTRA_QB_USER_LOGIN = "qb_user_login";
    public static final String EXTRA_QB_USER_PASSWORD = "qb_user_password";
    public static final String EXTRA_QB_USER_FULL_NAME = "qb_user_full_name";

    public static final String PUSH_CALLER_NAME = "callerName";
    public static final String PUSH_IDS_IN_CALL = "idsInCall";
    public static final String PUSH_NAMES_IN_CALL = "namesInCall";
}
