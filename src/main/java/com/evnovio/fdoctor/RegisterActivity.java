/*
 * Runs a three-screen doctor sign-up inside one ScrollLayout: request an SMS code for a phone
 * number, register with that code and a password, then submit profile details. The Next button
 * posts set.doctor.register, and on success it stores the returned user id in mUserid and pages
 * forward. Submit then sends that id with the profile fields to update.doctor.information, so
 * Submit depends on a prior successful registration in the same activity instance. Every server
 * call goes through HttpManager with Volley listeners, and failures are shown as long toasts. Back
 * and the header icon page backwards before they leave the activity.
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

/**
 * One activity is the click listener for all four buttons, and onClick dispatches by comparing the
 * clicked view against each field.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RegisterActivity";
	
	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;
	
	/**
	 * Holds the phone/code screen and the details screen; the current screen index decides what
	 * Back does.
	 */
	private ScrollLayout mScrollLayout;
	
	//------ get verify code -----
	private EditText mPhoneNumber;
	private Button mGetVerifyCode;
	//----------------------------
	
	//------ normal register -----
    private EditText mVerifyCode;
	private EditText mPassword;
	private EditText mPassword2;
	private Button mNext;
	//----------------------------
	
	//------ detail register -----
	private EditText mRealName;
	private EditText mHospital;
	private EditText mDepartment;
	private EditText mJobTitle;
	private EditText mEmail;
	private EditText mIntroduction;
	private Button mSubmit;
	//----------------------------
	
	private int mUserid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initView();
	}
	
	/**
	 * Binds every view of all screens at once, so fields on later screens already exist while the
	 * first screen is showing.
	 */
	private void initView() {
		
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(R.string.register);
	
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		
		mScrollLayout = (ScrollLayout) findViewById(R.id.reg_scrolllayout);
		// Called with false; in this class, paging happens only through the snapToNext and
		// snapToPrev calls.
		mScrollLayout.setIsScroll(false);
		
		mGetVerifyCode = (Button) findViewById(R.id.reg_get_code);
		mGetVerifyCode.setOnClickListener(this);
		
		mPhoneNumber = (EditText) findViewById(R.id.reg_phone_num);
		
		mVerifyCode = (EditText) findViewById(R.id.reg_verify_code);
		
		mPassword = (EditText) findViewById(R.id.reg_password);
		
		mPassword2 = (EditText) findViewById(R.id.reg_password_again);
		
		mNext = (Button) findViewById(R.id.reg_next);
		mNext.setOnClickListener(this);
		
		// The launching intent must carry extras with a "username" string, which prefills the
		// phone number.
		mPhoneNumber.setText(getIntent().getExtras().getString("username"));
		
		mRealName = (EditText) findViewById(R.id.reg_realname);
		
		mHospital = (EditText) findViewById(R.id.reg_hospital);
		
		mDepartment = (EditText) findViewById(R.id.reg_department);
		
		mJobTitle = (EditText) findViewById(R.id.reg_jobtitle);
		
		mEmail = (EditText) findViewById(R.id.reg_email);
		
		mIntroduction = (EditText) findViewById(R.id.reg_introduction);
		
		mSubmit = (Button) findViewById(R.id.reg_submit);
		mSubmit.setOnClickListener(this);
	}
	
	/**
	 * Validates only that a phone number was typed, then asks the server to text a code. A
	 * successful response shows nothing; only failures produce a toast.
	 */
	private void getVerifyCode() {
		String verifyNumber;
		String method;
		Map<String, Object> params;
		int type = 0; // 0，注册
		verifyNumber = mPhoneNumber.getEditableText().toString();
		Log.d(TAG, "=====> verify number = " + verifyNumber);
		if (verifyNumber == null || verifyNumber.equals("")) {
			String message = getString(R.string.phone_num_null);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else {
			method = "set.sms.sendcode";
			params = new HashMap<String, Object>();
			params.put("mobile", verifyNumber);
			params.put("type", type);
			// Every request in this activity sends the device IMEI as "sn".
			params.put("sn", DeviceInfo.IMEI);
			HttpManager.getInstance(this).request(method, params,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							String json = HttpParamTools.getJson(response);
							Log.d(TAG, "=====> sendcode: json: " + json);
							Resp resp = Resp.fromJson(json);
							String error = resp.error;
							RegisterRet ret = resp
									.getDataOne(RegisterRet.class);
							// The server reports success as state 1. A null ret (unparseable data)
							// falls back to a generic message, while any other state shows the
							// server's own msg.
							if (ret == null || ret.getState() != 1) {
								String message;
								if (ret == null) {
									message = getString(R.string.get_code_failed);
								} else {
									message = ret.getMsg();
								}
								Toast.makeText(RegisterActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "=====> error: " + error.getMessage());
							String message = getString(R.string.get_code_failed);
							Toast.makeText(RegisterActivity.this, message,
									Toast.LENGTH_LONG).show();
						}
					});
		}
	}
	
	/**
	 * Checks that all four fields are filled before it compares the passwords. Empty fields win
	 * over a mismatch: for "abc" against an empty confirmation, the toast says a field is missing,
	 * not that the passwords differ.
	 */
	private void doNext() {
		String phoneNumber = mPhoneNumber.getEditableText().toString();
		String verifyCode = mVerifyCode.getEditableText().toString();
		String password = mPassword.getEditableText().toString();
		String repassword = mPassword2.getEditableText().toString();
		
		if (phoneNumber == null || phoneNumber.equals("") 
			|| verifyCode == null || verifyCode.equals("") 
			||	password == null || password.equals("") 
				|| repassword == null || repassword.equals("")) {
			String message = getString(R.string.register_has_null);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (password.equals(repassword)) {
			String method = "set.doctor.register";
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("mobile", phoneNumber);
			params.put("code", verifyCode);
			params.put("password", password);
			params.put("sn", DeviceInfo.IMEI);
			HttpManager.getInstance(this).request(method, params,
					new Response.Listener<String>() {
						public void onResponse(String response) {
							String json = HttpParamTools.getJson(response);
							Log.d(TAG, "=====> register: json: " + json);
							Resp resp = Resp.fromJson(json);
							String error = resp.error;
							RegisterRet ret = resp
									.getDataOne(RegisterRet.class);
							if (ret == null || ret.getState() != 1) {
								String message;
								if (ret == null) {
									message = getString(R.string.register_failed);
								} else {
									message = ret.getMsg();
								}
								Toast.makeText(RegisterActivity.this, message,
										Toast.LENGTH_LONG).show();
							} else {
								String message;
								message = getString(R.string.register_ok);
								Toast.makeText(RegisterActivity.this, message,
										Toast.LENGTH_LONG).show();
								// The id kept here is what doSubmit later sends as doctorid, so
								// the details screen is reached only after it is set.
								mUserid = ret.userid;
								mScrollLayout.snapToNext();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "=====> register error: " + error.getMessage());
							String message = getString(R.string.register_failed);
							Toast.makeText(RegisterActivity.this, message,
									Toast.LENGTH_LONG).show();
						}
					});
		} else {
			String message = getString(R.string.password_not_same);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sends the profile fields with no client-side validation, so empty strings are posted as they
	 * are.
	 */
	private void doSubmit() {
		Log.d(TAG, "=====> doSubmit");
		String realName = mRealName.getEditableText().toString();
		String hospital = mHospital.getEditableText().toString();
		String department = mDepartment.getEditableText().toString();
		String jobTitle = mJobTitle.getEditableText().toString();
		String email = mEmail.getEditableText().toString();
		String introduction = mIntroduction.getEditableText().toString();
		
		String method = "update.doctor.information";
		Map<String, Object> params = new HashMap<String, Object>();
		final String phoneNumber = mPhoneNumber.getEditableText().toString();
		// Uses the id from the successful register response. If registration never succeeded in
		// this instance, the int field still holds 0.
		params.put("doctorid", mUserid);
		params.put("realname", realName);
		// Sex is always sent as 1, and the introduction text is sent under the "othercontact" key.
		params.put("usersex", 1);
		params.put("email", email);
		params.put("hospital", hospital);
		params.put("department", department);
		params.put("jobtitle", jobTitle);
		params.put("othercontact", introduction);
		params.put("sn", DeviceInfo.IMEI);
		HttpManager.getInstance(this).request(method, params,
			new Response.Listener<String>() {
				public void onResponse(String response) {
					String json = HttpParamTools.getJson(response);
					Log.d(TAG, "=====> register detail: json: " + json);
					Resp resp = Resp.fromJson(json);
					String error = resp.error;
					RegisterRet ret = resp
							.getDataOne(RegisterRet.class);
					if (ret == null || ret.getState() != 1) {
						String message;
						if (ret == null) {
							message = getString(R.string.update_detail_failed);
						} else {
							message = ret.getMsg();
						}
						Toast.makeText(RegisterActivity.this, message,
								Toast.LENGTH_LONG).show();
					} else {
						String message;
						message = getString(R.string.update_detail_ok);
						Toast.makeText(RegisterActivity.this, message,
								Toast.LENGTH_LONG).show();
						// remember the registered username
						SharedPreferences sp = getSharedPreferences("register", 0);  
    			        sp.edit().putString("username", phoneNumber).commit();
						// Finishing only happens after the details update succeeds; on failure the
						// user stays on the details screen.
						RegisterActivity.this.finish();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					String message = getString(R.string.update_detail_failed);
					Log.d(TAG, "=====> register detail error: " + error.getMessage());
					Toast.makeText(RegisterActivity.this, message,
							Toast.LENGTH_LONG).show();
				}
			});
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
        // On any screen after the first, Back steps one screen back instead of leaving. It returns
        // before super, so the default handling is skipped for that key press.
        if (keyCode == KeyEvent.KEYCODE_BACK
        		&& mScrollLayout.getCurScreen() > 0) {
        	hideInput();
        	mScrollLayout.snapToPrev();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    private void hideInput() {
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch hides the keyboard first, so a toast or page change is not covered by the
		// soft keyboard.
		if (v.equals(mHeaderLeft)) {
			hideInput();
			if (mScrollLayout.getCurScreen() > 0) {
				mScrollLayout.snapToPrev();
			} else {
				finish();
			}
		} else if (v.equals(mGetVerifyCode)) {
			hideInput();
			getVerifyCode();
		} else if (v.equals(mNext)) {
			hideInput();
			doNext();
		} else if (v.equals(mSubmit)) {
			hideInput();
			doSubmit();
		}
	}
	
}
