package cn.jpush.android.api;

import android.app.Activity;

/**
 * Stand-in for the push service client's activity base class: the push SDK is not served by any
 * registry here, so this is a plain Activity.
 */
public class InstrumentedActivity extends Activity {
}
