package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service client: the push SDK is not served by any registry here, so its
 * lifecycle reports do nothing.
 */
public class JPushInterface {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
