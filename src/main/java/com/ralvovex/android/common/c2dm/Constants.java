package com.ralvovex.android.common.c2dm;

/**
 * Constants for the push notification framework. 
 */
public class Constants {
    /**
     * The device can receive a message from C2DM. 
     */
    static final String C2DM_INTENT =
        "com.google.android.c2dm.intent.RECEIVE";
    static final String C2DM_RETRY =
        "com.google.android.c2dm.intent.RETRY";

    /**
     * Intent sent by the app to register with C2D messaging service
     */
    static final String REQUEST_REGISTRATION_INTENT =
            "com.google.android.c2dm.intent.REGISTER";

    /**
     * Intent sent by the app the unregister from C2D messaging service.
     */
    static final String REQUEST_UNREGISTRATION_INTENT =
            "com.google.android.c2dm.intent.UNREGISTER";

    /**
     * Sent by Android OS to the app after a registration attempt
     */
    static final String REGISTRATION_CALLBACK_INTENT =
            "com.google.android.c2dm.intent.REGISTRATION";

    static final String GSF_PACKAGE = "com.google.android.gsf";


    static final String EXTRA_UNREGISTERED = "unregistered";

    /**
     * Registration status/error.
     */
    static final String EXTRA_ERROR = "error";


    /**
     * Registration id - as assigned by the 'C2DM cloud'
     */
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    /**
     * Sender - the account ID ( email of the owner ) of the application in the 'cloud'.
     */
    static final String EXTRA_SENDER = "sender";

    /** 
     * Pending intent identifying the application.
     */
    static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

    /**
     * TAG used for debug logging
     */
    static final String TAG = "C2DM";

    public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
    public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
    public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
    public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
    public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
    public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";

    static final String DM_REGISTRATION = "dm_registration";
    static final String LAST_REGISTRATION_CHANGE = "last_registration_change";
    static final String BACKOFF = "backoff";

    static final String WAKELOCK_KEY = "C2DM_LIB";

    static final long DEFAULT_BACKOFF = 30000;
}
