/*
 * A splash screen that waits two seconds and then routes the user. It goes to MainActivity when
 * the network is connected and a login flag is saved, and otherwise to LoginActivity, showing a
 * toast when the network is missing. The socket client is initialised only on the main-screen
 * path. The splash finishes itself on both paths, so Back does not return to it.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.evnovio.fdoctor.util.net.http.NetManager;
import com.evnovio.fdoctor.util.net.socket.SocketClient;

public class WelcomeActivity extends Activity {
	private static final String TAG = "WelcomeActivity";
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// The message content is never read; delivery alone triggers the routing.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				boolean hasNet = hasNetwork();
				boolean hasLogin = hasLogin();
				if (hasNet && hasLogin) {
					SocketClient.init(getApplicationContext());
					
					// 进入主界面
					Intent intent = new Intent(WelcomeActivity.this,
							MainActivity.class);
					startActivity(intent);
				} else {
					if (!hasNet) {
						String tips = getString(R.string.network_unavailable);
						Toast.makeText(WelcomeActivity.this, tips,
								Toast.LENGTH_LONG).show();
					}
					// 进入登录界面
					Intent intent = new Intent(WelcomeActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}

				finish();
			}
		};

		// A delay of 2000 ms; the what value 1 is not checked by the handler.
		mHandler.sendMessageDelayed(mHandler.obtainMessage(1), 2000);
	}
	
	private boolean hasLogin() {
		SharedPreferences preferences = getSharedPreferences(
				"remember", MODE_PRIVATE);
		// A stored online value above zero counts as logged in; a missing key defaults to 0,
		// meaning not logged in.
		int online = preferences.getInt("online", 0);
		Log.d(TAG, "=====> Welcome: online = " + online);
		return online > 0;
	}

	private boolean hasNetwork() {
		return NetManager.instance().isNetworkConnected();
	}
	
    @Override
    protected void onPause() {
		// Paired with the JPushInterface.onResume call below, so the push SDK sees this activity's
		// pause and resume.
		JPushInterface.onPause(this);
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		JPushInterface.onResume(this);
    }
}
