/*
 * Shows short toasts through the application instance from MainApplication, from either text or a
 * string resource id, so callers need no Activity context.
 */
package com.evnovio.fdoctor.util;

import android.widget.Toast;

import com.evnovio.fdoctor.MainApplication;

public class ToastUtils {

    public static void showToast(CharSequence charSequence) {
        Toast.makeText(MainApplication.getInstance(), charSequence, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId) {
        Toast.makeText(MainApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
    }

}
