/*
 * Edits one text value and saves it through a server call chosen by the caller. The launching
 * intent supplies the call name, the parameter key, the starting text, the title, the editor's
 * line count and optional ids. The save button sends the text under that key together with the
 * ids. Only a reply with state 1 returns the new text to the caller with RESULT_OK and closes the
 * screen. Any other reply, or a request error, shows a save-failed toast and leaves the editor
 * open for another try.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class EditActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditActivity";
	
	public static final int CODE_ME_PORTRAIT = 1;
	public static final int CODE_ME_REALNAME = 2;
	public static final int CODE_ME_HOSPITAL = 3;
	public static final int CODE_ME_DEPARTMENT = 4;
	public static final int CODE_ME_JOBTITLE = 5;
	public static final int CODE_ME_EMAIL = 6;
	public static final int CODE_ME_INTRODUCTION = 7;
	public static final int CODE_NOTENAME = 8;
	public static final int CODE_DESCRIBE = 9;

	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;

	/**
	 * Line count for the editor, from the editlines extra with a default of 1; a value of 1 also
	 * makes the field single-line.
	 */
	private int mEditLines;
	/**
	 * Server call name and parameter key for the edited text; if either is empty, the save button
	 * does nothing beyond hiding the keyboard.
	 */
	private String mMethod;
	private String mKey;
	private String mValue;
	private String mTitle;
	
	/**
	 * Optional ids from the extras, -1 when absent. Each is sent only when positive, and doctorid
	 * falls back to the stored login user id.
	 */
	private int mDoctorId;
	private int mUserId;
	private int mGroupid;
	private int mUsertype;

	private int mCode;

	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mEditLines = bundle.getInt("editlines", 1);
		mMethod = bundle.getString("method", "");
		mKey = bundle.getString("key", "");
		mValue = bundle.getString("value", "");
		String title = getResources().getString(R.string.title_activity_edit);
		// The title extra falls back to the default edit title; it also fills the save-failed
		// message.
		mTitle = bundle.getString("title", title);
		
		Log.d(TAG, "=====> method = " + mMethod + ", key = " + mKey + ", value = " + mValue
				+ ", title = " + mTitle);
		
		mDoctorId = bundle.getInt("doctorid", -1);
		mUserId = bundle.getInt("userid", -1);
		mGroupid = bundle.getInt("groupid", -1);
		mUsertype = bundle.getInt("usertype", -1);
		
		initView();
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(mTitle);

		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setText(getResources().getString(R.string.save));
		mHeaderRight.setOnClickListener(this);
		
		mEditText = (EditText)findViewById(R.id.edit_text);
		mEditText.setLines(mEditLines);
		mEditText.setSingleLine(mEditLines == 1 ? true : false);
		mEditText.setText(mValue);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)   {
		// Back closes the screen without calling setResult, so the caller gets RESULT_CANCELED;
		// other keys keep their default handling.
		boolean ret = true;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:{
				finish();
				ret = false;
				break;
			}
			default:{
				ret = super.onKeyDown(keyCode, event);
				break;
			}
		}
		return ret;
	}

	private void hideInput() {
		if (getCurrentFocus() != null) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			hideInput();
			finish();
		} else if (v.equals(mHeaderRight)) {
			hideInput();
			String newValue = mEditText.getEditableText().toString();
			if (mMethod.isEmpty() || mKey.isEmpty()) {
				return;
			}
			
			// The login preferences supply the fallback doctorid when the doctorid extra is not
			// positive; if no id is stored, -1 is sent.
			SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
			int userId = sp.getInt("userId", -1);
			
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			if (mDoctorId > 0) {
				paramsMap.put("doctorid", mDoctorId);
			} else {
				paramsMap.put("doctorid", sp.getInt("userId", -1));
			}
			if (mUserId > 0) {
				paramsMap.put("userid", mUserId);
			}
			if (mGroupid > 0) {
				paramsMap.put("groupid", mGroupid);
			}
			if (mUsertype > 0) {
				paramsMap.put("usertype", mUsertype);
			}
			
			// The edited text is put last, so a key equal to one of the id names replaces that id.
			// For example, key realname with doctorid 12 sends {doctorid=12, realname=<text>}.
			paramsMap.put(mKey, newValue);
			
			HttpManager.getInstance(this).request(
					mMethod,
					paramsMap, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							response = HttpParamTools.getJson(response);
							Resp resp = Resp.fromJson(response);
							RespRet ret = resp.getDataOne(RespRet.class);
							Log.d(TAG, "=====> ret = " + (ret == null ? "null" : ret.toString()));
							// Only state 1 counts as saved; a reply without a result, or with
							// another state, falls through to the toast below.
							if (ret != null && ret.getState() == 1) {
								Log.d(TAG, "=====> Edit OK");
								String msg = ret.getMsg();
								Intent data = new Intent();
								
								Bundle bundle = new Bundle();
								// The caller reads the saved text from the newValue extra.
								bundle.putString("newValue", newValue);
								data.putExtras(bundle);
								
								setResult(RESULT_OK, data);
								finish();
							} else {
								String toastText = getResources().getString(R.string.save_failed, mTitle);
								Log.d(TAG, "=====> " + toastText);
								Toast.makeText(EditActivity.this, toastText, Toast.LENGTH_LONG)
								.show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "=====> error: " + error.getMessage());
							String toastText = getResources().getString(R.string.save_failed, mTitle);
							Toast.makeText(EditActivity.this, toastText, Toast.LENGTH_LONG)
							.show();
						}
					});
		}
	}
}
