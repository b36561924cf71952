/*
 * Reads the app's manifest meta-data, builds an image folder path on external storage, and
 * converts strings to and from Base64 over UTF-8. The two meta-data readers run the same lookup
 * through MainApplication's package manager and differ only in value type and default. LogUtils
 * calls the boolean reader on every log call, so each log line repeats that lookup. imagePath is
 * computed once when the class is first loaded.
 */
package com.evnovio.fdoctor.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evnovio.fdoctor.MainApplication;

import java.io.File;
import java.nio.charset.Charset;

public class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * Fixed when the class loads: if storage is mounted or unmounted later, this path does not
     * change.
     */
    public static String imagePath = getSDCardPath() + File.separator + "image" + File.separator;

    private static String getSDCardPath() {
        File sdcardDir = null;
        boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (sdcardExist) {
            sdcardDir = Environment.getExternalStorageDirectory();
        }

        // Unmounted storage gives "", so imagePath is then "/image/".
        return sdcardDir == null ? "" : sdcardDir.toString();
    }

    /**
     * Returns null when the key is null or empty, when the package has no meta-data bundle, or
     * when the key is absent. A failed package lookup is logged and also gives null rather than
     * throwing.
     */
    public static String getStringMetaValue(String metaKey) {
        String metaValue = null;

        if (!TextUtils.isEmpty(metaKey)) {
            Bundle metaData = null;
            try {
                ApplicationInfo ai = MainApplication.getInstance().getPackageManager().getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                if (null != ai) {
                    metaData = ai.metaData;
                }
                if (null != metaData) {
                    metaValue = metaData.getString(metaKey, null);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }
        return metaValue;
    }

    /**
     * Same lookup as getStringMetaValue, but every failure path (empty key, no bundle, missing
     * key, failed lookup) yields false. Nothing is cached, so each call queries PackageManager
     * again.
     */
    public static boolean getBooleanMetaValue(String metaKey) {
        boolean metaValue = false;
        if (!TextUtils.isEmpty(metaKey)) {
            Bundle metaData = null;
            try {
                ApplicationInfo ai = MainApplication.getInstance().getPackageManager().getApplicationInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
                if (null != ai) {
                    metaData = ai.metaData;
                }
                if (null != metaData) {
                    metaValue = metaData.getBoolean(metaKey, false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.toString());
            }
        }
        return metaValue;
    }

    /**
     * Encodes the UTF-8 bytes with NO_WRAP, so the result has no line breaks; for example "ab"
     * gives "YWI=". str must not be null.
     */
    public static String setBase64(String str) {
        return Base64.encodeToString(str.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * Inverse of setBase64. A null input gives null, and malformed Base64 is logged and also gives
     * null, so callers cannot tell the two cases apart.
     */
    public static String getBase64(String str) {
        String result = null;
        try {
            if (str != null) {
                byte[] bytes = Base64.decode(str, Base64.NO_WRAP);
                result = new String(bytes, Charset.forName("UTF-8"));
            }
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, ex.toString());
        }
        return result;
    }

}
