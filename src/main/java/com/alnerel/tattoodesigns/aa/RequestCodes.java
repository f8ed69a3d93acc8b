package com.alnerel.tattoodesigns.aa;

/**
 * Request codes for permissions and launched screens, and shared preference keys. The values
 * stay clear of the literal codes the activities use (108, 191, 222, 292, 311-319, 393, 444,
 * 555, 666, 888, 9824).
 */
public class RequestCodes {
    /**
     * Results are told apart by these codes. Each must be unique, avoid the literal codes listed
     * above, and fit in 16 bits as the support FragmentActivity requires.
     */
    public static final int PERMISSION_CAMERA = 101;
    public static final int PERMISSION_BODY_PARTS = 102;
    public static final int PERMISSION_ALBUM = 103;
    public static final int PERMISSION_IDEAS = 104;
    public static final int PERMISSION_MAIN = 105;
    public static final int PERMISSION_REQUEST_STORAGE = 107;

    public static final int MY_ALBUM_REQUEST = 201;
    public static final int MY_IDEAS_REQUEST = 202;

    public static final int SHARE_ON = 401;
    public static final int SHARE_IMAGE = 402;
    public static final int EXTERNAL_ACTIVITY = 403;
    public static final int EXTERNAL_APP_REQUEST_CODE_LOW = 404;

    /** Preference key of the messaging token sent with the settings request. */
    public static final String KEY_FCM_TOKEN = "fcm_token";
    /** Preference key of the chosen keyboard (0 system, 1..6 custom layouts, -1 never chosen). */
    public static final String KEYBOARD_TYPE = "keyboard_type";
}
