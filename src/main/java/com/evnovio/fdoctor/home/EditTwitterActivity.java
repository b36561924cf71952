/*
 * Edits the content of a short post received by intent and saves it with a POST to the server. The
 * ids are sent as parameters and the text as a form body. A state 1 reply closes the screen with
 * RESULT_OK, which makes MyHomeActivity reload its list from the first page.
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
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class EditTwitterActivity extends Activity implements View.OnClickListener {
	View header_left_icon, header_right;
	EditText edittwitter;
	/**
	 * Taken from the intent under TwitterInfo's simple class name; onCreate needs it right away to
	 * fill the text box.
	 */
	TwitterInfo twitterInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_twitter);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);

		edittwitter = (EditText) findViewById(R.id.edittwitter);

		twitterInfo = (TwitterInfo) getIntent().getSerializableExtra(
				TwitterInfo.class.getSimpleName());
		edittwitter.setText(twitterInfo.getContent());
		// The cursor starts at the end of the old text.
		edittwitter.setSelection(edittwitter.getText().length());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			updateTwitter();
			break;
		}
	}

	private void updateTwitter() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());
		
		HttpManager.getInstance(getApplicationContext()).post(
				"update.doctor.shuoshuo",
				paramsMap,
				"content="+Uri.encode(edittwitter.getText().toString()),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						// A reply without a result, e.g. for an entry deleted meanwhile, keeps
						// the editor open.
						if (ret == null) {
							return;
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
						// Any other state leaves the editor open with the server's message shown.
						if (ret.getState() == 1) {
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
