/*
 * Collects a feedback text and sends it to the set.feed.back call with the stored login user id.
 * The send button hides the keyboard and calls sendFeedback. That method rejects empty text with a
 * toast, queues the request and closes the screen at once without waiting for the reply. The reply
 * callbacks toast the server message, or a failure text when the reply carries no result or the
 * request fails. On state 1 they also disable the field and the send button.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Context;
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

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";

	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;

	private TextView mFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback);

		initView();
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(getResources().getString(R.string.feedback));

		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setText(getResources().getString(R.string.send));
		mHeaderRight.setOnClickListener(this);

		// The view is an EditText held through the TextView type; getText still returns what was
		// typed.
		mFeedback = (EditText) findViewById(R.id.feedback_text);
	}

	/**
	 * Sends the feedback and finishes; an empty field only shows a toast and keeps the screen
	 * open.
	 */
	private void sendFeedback() {
		String feedback = mFeedback.getText().toString();
		if (feedback == null || feedback.isEmpty()) {
			String toastText = getString(R.string.feedback_is_null);
			Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
			return;
		}

		// The user id comes from the login preferences; -1 is sent when none is stored.
		SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		int userId = sp.getInt("userId", -1);

		String api = "set.feed.back";
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		paramsMap.put("type", 0); // 反馈类型
		paramsMap.put("feedback", feedback);

		HttpManager.getInstance(FeedbackActivity.this).request(api,
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						response = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(response);
						String code = resp.error;
						RespRet ret = resp.getDataOne(RespRet.class);
						String toast = null;
						// Any parsed result shows the server message, whether or not the state is
						// 1.
						if (ret != null) {
							toast = ret.getMsg();
							Toast.makeText(FeedbackActivity.this,
									toast, Toast.LENGTH_LONG).show();
							if (ret.getState() == 1) {
								// 保存成功后，就不能再修改了
								mFeedback.setEnabled(false);
								mHeaderRight.setEnabled(false);
							}
						} else {
							toast = getString(R.string.feedback_failed);
							Toast.makeText(FeedbackActivity.this,
									toast, Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "=====> Feedback error: " + error.getMessage());
						String toast = getString(R.string.feedback_failed);
						Toast.makeText(FeedbackActivity.this,
								toast, Toast.LENGTH_LONG).show();
					}
				});

		// finish runs right after the request is queued, so the screen closes whatever the reply;
		// the callbacks run later and their toasts still use this activity as context.
		finish();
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
	public boolean onKeyDown(int keyCode, KeyEvent event)   {
		// Back hides the keyboard and closes the screen; other keys keep their default handling.
		boolean ret = true;
		switch (keyCode){
			case KeyEvent.KEYCODE_BACK:{
				hideInput();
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
	
	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			hideInput();
			finish();
		} else if (v.equals(mHeaderRight)) {
			hideInput();
			Log.d(TAG, "=====> Send Feedback");
			sendFeedback();
		}
	}
}
