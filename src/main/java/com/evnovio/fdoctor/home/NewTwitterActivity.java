/*
 * Lets the signed-in doctor compose a short text post and send it to the server under the
 * SET_SHUOSHUO method name. onCreate binds the header buttons and the single text field and loads
 * the login record. The right header button calls sendTwitter, and the left one closes the screen
 * without setting a result. Only a reply whose result state is 1 ends the screen with RESULT_OK;
 * otherwise the screen stays open after any server message is shown.
 */
package com.evnovio.fdoctor.home;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class NewTwitterActivity extends Activity implements View.OnClickListener {
	private static final String SET_SHUOSHUO = "set.doctor.shuoshuo";
	public static final String TAG = NewTwitterActivity.class.getSimpleName();
	View header_left_icon;
	View header_right;
	EditText newtwitter;
	private LoginRet loginInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_twitter);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);
		newtwitter = (EditText) findViewById(R.id.newtwitter);
		// loadPreference replaces the fields of whichever record is used with the stored "login"
		// values, so the doctor id sent later is the saved userId, or -1 when none was saved.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
		}
		loginInfo.loadPreference(getApplicationContext());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			sendTwitter();
			break;
		default:
			break;
		}

	}

	private void sendTwitter() {
		String content = newtwitter.getText().toString();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", loginInfo.userId);
		// The doctor id goes in params, and the content goes in the body string, URL-encoded.
		HttpManager.getInstance(this).post(SET_SHUOSHUO, params, "content=" + Uri.encode(content),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						// Only the first entry of the data array is read; a null result means no
						// toast, and the screen stays open.
						RespRet ret = resp.getDataOne(RespRet.class);
						if (ret != null) {
							Toast.makeText(NewTwitterActivity.this.getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
						}
						if (ret != null && ret.getState() == 1) {
							// 回复状态码
							setResult(RESULT_OK);
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

	}
}
