/*
 * Walks a user through resetting a password across three pages of one ScrollLayout: request an SMS
 * code for the phone number, enter that code, then enter the new password twice. getVerifyCode
 * moves to the second page only when the server reply has state 1. doVerify moves to the third
 * page after a local length check. doChangePwd sends the code and new password and finishes the
 * activity on success. The back key and the header icon step back a page before leaving, so both
 * depend on the page index ScrollLayout reports.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.RegisterRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.DeviceInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class RetrievePwdActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "RetrievePwdActivity";
	
	private TextView mHeaderTitle;
	private TextView mHeaderRight;
	private ImageView mHeaderLeft;
	
	/**
	 * Holds the three pages; getCurScreen tells the back handlers whether there is an earlier page
	 * to return to.
	 */
	private ScrollLayout mScrollLayout;
	private EditText mPhoneNumber;
	private EditText  mPassword;
	private EditText mPassword2;
	
	private EditText mVerifyCode;
	/**
	 * Set by doVerify from the code field, but doChangePwd reads the field again, so the value
	 * submitted is whatever the field holds at submit time.
	 */
	private String mCode;
	private Button mGetCode;
	private Button mConfirm;
	private Button mResend;
	private Button mSubmit;
	private TextView mTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_pwd);
		initView();
	}
	
	private void initView() {
		mHeaderLeft = (ImageView)findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView)findViewById(R.id.header_title);
		mHeaderTitle.setText(R.string.retrieve_pwd);
		mHeaderRight = (TextView)findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		
		mScrollLayout = (ScrollLayout)findViewById(R.id.retr_scrolllayout);
		// With this set to false, page changes in this class come from the snapToNext and
		// snapToPrev calls below.
		mScrollLayout.setIsScroll(false);
		mPhoneNumber = (EditText)findViewById(R.id.retr_phone_num);
		mGetCode = (Button)findViewById(R.id.retr_get_code);
		mGetCode.setOnClickListener(this);
		mTips = (TextView)findViewById(R.id.retr_tips);
		mVerifyCode = (EditText)findViewById(R.id.retr_verify_code);
		mConfirm = (Button)findViewById(R.id.retr_confirm);
		mConfirm.setOnClickListener(this);
		mResend = (Button)findViewById(R.id.retr_resend);
		mResend.setVisibility(View.INVISIBLE);
		mResend.setOnClickListener(this);
		mPassword = (EditText)findViewById(R.id.retr_password);
		mPassword2 = (EditText)findViewById(R.id.retr_password_again);
		mSubmit = (Button)findViewById(R.id.retr_submit);
		mSubmit.setOnClickListener(this);
		
		// Prefills the phone number from the launching intent; a null extras bundle would throw
		// here, so the caller must pass a bundle, and it should include a username entry.
		mPhoneNumber.setText(getIntent().getExtras().getString("username"));
	}
	
	/**
	 * Asks the server (method set.sms.sendcode, type 1, device IMEI as sn) to text a code to the
	 * entered number; the reply is handled later by the listeners.
	 */
	private void getVerifyCode() {
		String phoneNumber = mPhoneNumber.getEditableText().toString();
		Log.d(TAG, "=====> verify number = " + phoneNumber);
		// An empty number shows a toast and sends no request.
		if (phoneNumber != null && !phoneNumber.equals("")) {
			String method = "set.sms.sendcode";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mobile", phoneNumber);
			params.put("type", 1);
			params.put("sn", DeviceInfo.IMEI);

			HttpManager.getInstance(this).request(method, params,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							String json = HttpParamTools.getJson(response);
							Log.d(TAG, "=====> sendcode: json: " + json);
							Resp resp = Resp.fromJson(json);

							String error = resp.error;
							RegisterRet register = resp
									.getDataOne(RegisterRet.class);
							// Only state 1 counts as sent: the tip line gets the masked number and
							// the second page opens. If the reply carries no data object, a
							// generic failure string is shown; otherwise the server's own message
							// is shown.
							if (register != null && register.getState() == 1) {
								mTips.setText(getNumberTips());
								
								mScrollLayout.snapToNext();
							} else {
								String hint = (register == null) ? getString(R.string.get_code_failed)
										: register.getMsg();
								Toast.makeText(RetrievePwdActivity.this, hint,
										Toast.LENGTH_LONG).show();
							}
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG,
									"=====> sendcode eooro: "
											+ error.getMessage());
							String failed = getString(R.string.get_code_failed);
							Toast.makeText(RetrievePwdActivity.this, failed,
									Toast.LENGTH_LONG).show();
						}
					});
		} else {
			String tips = getString(R.string.phone_num_null);
			Toast.makeText(RetrievePwdActivity.this, tips,
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the code-sent hint from the fmt_code_tips format string. Numbers longer than seven
	 * characters keep their first three and last four characters, and everything between them is
	 * masked.
	 */
	private String getNumberTips() {
		String fmt = getResources().getString(R.string.fmt_code_tips);
		
		String tips = null;
		String phoneNumber = mPhoneNumber.getEditableText().toString();
		// At seven characters or fewer there is nothing between the kept ends, so the number is
		// shown as typed.
		if (phoneNumber != null && phoneNumber.length() > 7) {
			int len = phoneNumber.length();
			// The regex dot matches every character, so each middle character becomes a star.
			// Example: 13812345678 has length 11, so indices 3 to 6 are masked, giving
			// 138****5678.
			String stars = phoneNumber.substring(3, len - 4).replaceAll(".", "*");
			
			phoneNumber = new StringBuilder(phoneNumber.substring(0, 3))
				.append(stars).append(phoneNumber.substring(len - 4)).toString();
		}
		
		tips = String.format(fmt, phoneNumber);
		
		return tips;
	}

	/**
	 * Checks only that the entered code has exactly six characters before opening the password
	 * page; the code reaches the server only when doChangePwd submits it.
	 */
	private void doVerify() {
		mCode = mVerifyCode.getEditableText().toString();
		if (mCode == null || mCode.length() != 6) {
			String fmt = getResources().getString(R.string.input_verify_error);
			Toast.makeText(RetrievePwdActivity.this, fmt,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		mScrollLayout.snapToNext();
	}
	private void doResend() {
		
	}
	
	/**
	 * Requires the code and both password fields to be non-empty and the two passwords to match,
	 * then calls update.doctor.repwd with the code, new password and IMEI.
	 */
	private void doChangePwd() {
		String verify = mVerifyCode.getEditableText().toString();
		String password = mPassword.getEditableText().toString();
		String password2 = mPassword2.getEditableText().toString();
		if (verify == null || verify.equals("")
				|| password == null || password.equals("")
				|| password2 == null || password2.equals("")) {
			String tips = getString(R.string.register_has_null);
			Toast.makeText(RetrievePwdActivity.this, tips,
					Toast.LENGTH_LONG).show();
		} else {
			if (!password.equals(password2)) {
				String tips = getString(R.string.password_not_same);
				Toast.makeText(RetrievePwdActivity.this, tips,
						Toast.LENGTH_LONG).show();
			} else {
				String method = "update.doctor.repwd";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("code", verify);
				params.put("newpwd", password);
				params.put("sn", DeviceInfo.IMEI);

				HttpManager.getInstance(this).request(method, params,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								String json = HttpParamTools.getJson(response);
								Log.d(TAG, "=====> register: json: " + json);
								Resp resp = Resp.fromJson(json);

								String error = resp.error;
								RegisterRet register = resp
										.getDataOne(RegisterRet.class);
								// On state 1 the phone number is saved as username in the register
								// preferences, with commit writing synchronously, and the activity
								// closes. Any other result keeps the user on the page and shows
								// the server message or a generic failure toast.
								if (register != null && register.getState() == 1) {
									String succ = getString(R.string.change_pwd_ok);
									Toast.makeText(RetrievePwdActivity.this, succ,
											Toast.LENGTH_LONG).show();
									
									String phoneNumber = mPhoneNumber.getEditableText().toString();
									SharedPreferences sp = RetrievePwdActivity.this.getSharedPreferences("register" , MODE_PRIVATE);
							        sp.edit().putString("username", phoneNumber).commit();

									finish();

								} else {
									String hint = (register == null) ? getString(R.string.change_pwd_failed)
											: register.getMsg();
									Toast.makeText(RetrievePwdActivity.this, hint,
											Toast.LENGTH_LONG).show();
								}
							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.d(TAG,
										"=====> retr error: "
												+ error.getMessage());
								String failed = getString(R.string.change_pwd_failed);
								Toast.makeText(RetrievePwdActivity.this, failed,
										Toast.LENGTH_LONG).show();
							}
						});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back steps to the previous page before leaving the activity
			if (mScrollLayout.getCurScreen() > 0) {
				mScrollLayout.snapToPrev();
				// Skipping super keeps the default back handling, which would close the activity,
				// from running while an earlier page exists.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Hides the soft keyboard for the focused view; with no focused view there is no window token
	 * to pass, so nothing is done.
	 */
	private void hideInput() {
        if (getCurrentFocus() != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}

	@Override
	public void onClick(View v) {
		// Every branch hides the keyboard before acting. The header icon mirrors the back key: it
		// returns one page, or finishes when already on the first page.
		if (v.equals(mHeaderLeft)) {
			hideInput();
			
			if (mScrollLayout.getCurScreen() > 0)
				mScrollLayout.snapToPrev();
			else
				finish();
		} else if (v.equals(mGetCode)) {
			hideInput();
			
			Log.d(TAG, "=====> onClick: GetCode");
			getVerifyCode();
		} else if (v.equals(mConfirm)) {
			hideInput();
			
			Log.d(TAG, "=====> onClick: Confirm");
			doVerify();
		} else if (v.equals(mResend)) {// 重发验证码
			hideInput();
			
			Log.d(TAG, "=====> onClick: Resend");
			doResend();
		} else if (v.equals(mSubmit)) {
			hideInput();
			
			Log.d(TAG, "=====> onClick: Submit");
			doChangePwd();
		}
	}
}
