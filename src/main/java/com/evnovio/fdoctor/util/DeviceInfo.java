/*
 * Caches the device ID from TelephonyManager in the static IMEI field and keeps the last context
 * passed to init. The lookup runs only while IMEI is null or empty, so a null result lets a later
 * init try again. The private constructor and abstract modifier prevent instances.
 */
package com.evnovio.fdoctor.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public abstract class DeviceInfo {

    private static Context context;
    public static String IMEI = "";

    private DeviceInfo() {
    }

    public static void init(Context ctx) {
        context = ctx;
        if (IMEI == null || IMEI.equals("")) {
            IMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        }
    }
}
