/*
 * Wraps android.util.Log so that messages are written only when the manifest boolean meta-data
 * "log_switch" is true; if it is missing or false, nothing is logged. The one-argument overloads
 * use the tag "LogUtils", and the two-argument overloads use the caller's tag. Each call goes
 * through CommonUtils.getBooleanMetaValue, which queries PackageManager every time.
 */
package com.evnovio.fdoctor.util;

import android.util.Log;

public class LogUtils {
    private final static String TAG = LogUtils.class.getSimpleName();
    private static final String LOG_SWITCH = "log_switch";

    public static void debug(String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.d(TAG, msg);
    }

    public static void error(String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.e(TAG, msg);
    }

    public static void warn(String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.w(TAG, msg);
    }

    public static void info(String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.i(TAG, msg);
    }

    public static void verbose(String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.v(TAG, msg);
    }

    /**
     * The TAG parameter shadows the class field, so the caller's tag is the one passed to Log.
     */
    public static void debug(String TAG, String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.d(TAG, msg);
    }

    public static void error(String TAG, String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.e(TAG, msg);
    }

    public static void warn(String TAG, String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.w(TAG, msg);
    }

    public static void info(String TAG, String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.i(TAG, msg);
    }

    public static void verbose(String TAG, String msg) {
        if (CommonUtils.getBooleanMetaValue(LOG_SWITCH))
            Log.v(TAG, msg);
    }
}
