/*
 * Logs a doctor in through "set.doctor.login", with the typed credentials or with a fixed try-mode
 * account, and sends the device IMEI as "sn". On state 1 the returned LoginRet is stored on
 * MainApplication and in preferences, and the "online" flag in the "remember" preferences goes
 * from 0 to 1. MainActivity then starts, the socket client is initialized and this screen
 * finishes. Any other reply toasts the server's message, or resp.error when no result was parsed.
 * onResume fills in a username left in the "register" preferences.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.DeviceInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	private EditText mUsername;
	private EditText mPassword;
	private Button mLoginBtn;
	private Button mRegisterBtn;
	private TextView mForgotPwd;
	private Button mTryModeBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initViews();
	}

	@Override
	protected void onResume() {
		SharedPreferences sp = getSharedPreferences("register",
				MODE_PRIVATE);
		String username = sp.getString("username", "");
		// An empty stored name means there is nothing to fill in. Clearing the preferences after
		// use keeps later resumes from refilling the field.
		if (mUsername != null && !username.equals("")) {
			mUsername.setText(username);
			sp.edit().clear().commit();
		}
		super.onResume();
	}

	private void setLoginInfo(LoginRet loginInfo) {
		((MainApplication) getApplication()).setLoginInfo(loginInfo);
	}

	private void doLogin() {
		final String username = mUsername.getEditableText().toString();
		final String password = mPassword.getEditableText().toString();

		Log.d(TAG, "=====> user=" + username);
		// The flag is set to 0 before the request, so a failed or unanswered attempt leaves it at
		// 0. Only the success path sets it back to 1.
		rememberPassword(username, password, 0);
		String method = "set.doctor.login";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("username", username);
		paramsMap.put("password", password);
		paramsMap.put("sn", DeviceInfo.IMEI);
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(result);
						Log.d(TAG, "=====> Resp: " + resp);
						// msg starts as the envelope error and is replaced by the LoginRet message
						// whenever one was parsed, even one with a failed state.
						String msg = resp.error;
						LoginRet login = resp
								.getDataOne(LoginRet.class);
						if (login != null) {
							msg = login.getMsg();
						}
						// The login is stored on the application and in preferences before
						// MainActivity is started.
						if (login != null && login.getState() == 1) {
							setLoginInfo(login);
							login.savePreference(LoginActivity.this);
							rememberPassword(username, password, 1);
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							// The socket client gets the application context because this activity
							// finishes on the next line.
							SocketClient.init(getApplicationContext());
							finish();
						} else {
							Toast.makeText(LoginActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Request errors show the fixed login_failed string in a long toast, not
						// server text.
						Log.e(TAG, "=====> error: " + error.getMessage(), error);
						String msg = getString(R.string.login_failed);
						Toast.makeText(LoginActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				});

	}

	/**
	 * Same request and reply handling as doLogin, but with fixed try-mode credentials instead of
	 * the text fields.
	 */
	private void haveTry() {
		final String username = "10000000000";
		final String password = "TRY_PASSWORD_PLACEHOLDER";

		rememberPassword(username, password, 0);
		String method = "set.doctor.login";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("username", username);
		paramsMap.put("password", password);
		paramsMap.put("sn", DeviceInfo.IMEI);
		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(result);
						Log.d(TAG, "=====> Resp: " + resp);
						String msg = resp.error;
						LoginRet login = (LoginRet) resp
								.getDataOne(LoginRet.class);
						if (login != null) {
							msg = login.getMsg();
						}
						if (login != null && login.getState() == 1) {
							setLoginInfo(login);
							login.savePreference(LoginActivity.this);
							rememberPassword(username, password, 1);
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							SocketClient.init(getApplicationContext());
							finish();
						} else {
							Toast.makeText(LoginActivity.this, msg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "=====> error: " + error.getMessage(), error);
						String msg = getString(R.string.login_failed);
						Toast.makeText(LoginActivity.this, msg,
								Toast.LENGTH_LONG).show();
					}
				});

	}

	/**
	 * Writes only the "online" int to the "remember" preferences: 0 before a request, 1 after a
	 * success. commit writes synchronously.
	 */
	private void rememberPassword(String username, String password, int online) {
		SharedPreferences sp = getSharedPreferences("remember", MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt("online", online);
		ed.commit();
	}

	private void initViews() {
		mUsername = (EditText) findViewById(R.id.login_username);
		mUsername.setOnClickListener(this);
		mPassword = (EditText) findViewById(R.id.login_password);
		mPassword.setOnClickListener(this);
		mForgotPwd = (TextView) findViewById(R.id.login_forgot_pwd);
		mForgotPwd.setOnClickListener(this);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		mRegisterBtn.setOnClickListener(this);
		mTryModeBtn = (Button) findViewById(R.id.have_a_try_btn);
		mTryModeBtn.setOnClickListener(this);
	}

	private void hideInput() {
		// Without a focused view there is no window token and no keyboard to hide.
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View view) {
		// Branches on view identity. Register and forgot-password pass the current username text
		// to the next screen as "username". Clicks on the two text fields match no branch and do
		// nothing.
		if (view.equals(mLoginBtn)) {
			hideInput();
			Log.e(TAG, "=====> onClick: login");
			doLogin();
		} else if (view.equals(mRegisterBtn)) {
			hideInput();
			Log.e(TAG, "=====> onClick: register");
			String username = mUsername.getEditableText().toString();
			Intent intent = new Intent(this, RegisterActivity.class);
			intent.putExtra("username", username);
			startActivity(intent);
		} else if (view.equals(mTryModeBtn)) {
			hideInput();
			Log.e(TAG, "=====> onClick: have_a_try");
			haveTry();
		} else if (view.equals(mForgotPwd)) {
			hideInput();
			Log.e(TAG, "=====> onClick: forgot_pwd");
			String username = mUsername.getEditableText().toString();
			Intent intent = new Intent(this, RetrievePwdActivity.class);
			intent.putExtra("username", username);
			startActivity(intent);
		}
	}
}
