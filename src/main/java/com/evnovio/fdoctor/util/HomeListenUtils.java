/*
 * Detects Home-key actions by listening for ACTION_CLOSE_SYSTEM_DIALOGS and reading its "reason"
 * extra. The caller constructs it with a context, sets a listener, calls start() to register the
 * inner receiver, and calls stop() to unregister it from the same context. stop must follow a
 * start, because unregistering a receiver that is not registered throws IllegalArgumentException.
 * "homekey" maps to onHomeKeyPress, "recentapps" to onHomeKeyLongPress, and any other reason is
 * only logged.
 */
package com.evnovio.fdoctor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeListenUtils
{
    private static final String TAG = "HomeListenUtils";
    private Context mContext = null;
    private HomeListenReciever mHomeListenReciever = null;
    private IntentFilter mHomeListenFilter = null;
    
    private OnHomeKeyPressLitener mHomeKeyPressLitener = null;

    public HomeListenUtils(Context context)
    {
        mContext = context;
        mHomeListenReciever = new HomeListenReciever();
        mHomeListenFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }
    
    public void start()
    {
        Log.v(TAG, "--- start() ---");
        mContext.registerReceiver(mHomeListenReciever, mHomeListenFilter);
    }
    
    public void stop()
    {
        Log.v(TAG, "--- stop() ---");
        if (mHomeListenReciever != null)
        {
            mContext.unregisterReceiver(mHomeListenReciever);
        }
    }
    
    /**
     * The listener is read on each broadcast, so it may be set before or after start(); while it
     * is null, broadcasts are ignored.
     */
    public void setHomeKeyPressLitener(OnHomeKeyPressLitener listener)
    {
        mHomeKeyPressLitener = listener;
    }
    
    /**
     * Declared as an inner (non-static) class so it can read the outer instance's listener field.
     */
    public class HomeListenReciever extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction()))
            {
                String reason = intent.getStringExtra("reason");
                if (reason != null && mHomeKeyPressLitener != null)
                {
                    if ("homekey".equals(reason))
                    {
                        Log.v(TAG, "---  按Home按键  --- ");
                        mHomeKeyPressLitener.onHomeKeyPress();
                    }
                    else if ("recentapps".equals(reason))
                    {
                        Log.v(TAG, "--- 长按Home按键 --- ");
                        mHomeKeyPressLitener.onHomeKeyLongPress();
                    }
                    else
                    {
                        Log.v(TAG, "--- 其他类型HOME按键事件---");
                    }
                }
            }
        }
    };
    
    /**
     * Callbacks run on the thread that delivers the broadcast, which for a receiver registered
     * without a handler is the main thread.
     */
    public static interface OnHomeKeyPressLitener
    {
        public void onHomeKeyPress();
        
        public void onHomeKeyLongPress();
    }
}
