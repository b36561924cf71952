/*
 * Shows one journal entry passed in by intent, refreshes its title, time and content from the
 * server, and lets the user edit or delete it. The intent's TwitterInfo is kept in one field; the
 * fetch updates it in place, and the edit and delete actions then reuse it. Both an OK result from
 * the editor and a successful delete end this screen with RESULT_OK, which tells the opener to
 * reload its list.
 */
package com.evnovio.fdoctor.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class DetailJournalActivity extends Activity implements View.OnClickListener {
	View header_left_icon, header_right;
	View delete_btn;
	TextView journal_title, journal_time, journal_content;
	/**
	 * Entry received under the key TwitterInfo's simple class name; it must be present, since the
	 * fetch started in onCreate reads its doctorid and id at once.
	 */
	TwitterInfo twitterInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_journal);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		header_right = findViewById(R.id.header_right);
		header_right.setOnClickListener(this);

		delete_btn = findViewById(R.id.delete_btn);
		delete_btn.setOnClickListener(this);

		journal_title = (TextView) findViewById(R.id.journal_title);
		journal_time = (TextView) findViewById(R.id.journal_time);
		journal_content = (TextView) findViewById(R.id.journal_content);

		twitterInfo = (TwitterInfo) getIntent().getSerializableExtra(
				TwitterInfo.class.getSimpleName());

		getDetails();

	}

	private void getDetails() {

		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());

		HttpManager.getInstance(getApplicationContext()).request(
				"get.doctor.daylog", paramsMap, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						TwitterInfo ret = resp.getDataOne(TwitterInfo.class);
						// Fields from the reply overwrite the intent's copy, and a missing title
						// becomes an empty string. If the reply holds no entry, the intent's
						// values are shown as they came.
						if (ret != null) {
							twitterInfo.setTitle(ret.getTitle() == null ? "" : ret.getTitle());
							twitterInfo.setCreatetime(ret.getCreatetime());
							twitterInfo.setContent(ret.getContent());
						}
						journal_title.setText(twitterInfo.getTitle());
						journal_time.setText(DateUtil
								.getDate(twitterInfo.getCreatetime()));
						journal_content.setText(twitterInfo.getContent());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			// Hands the possibly refreshed entry to the editor; request code 100 is matched in
			// onActivityResult.
			Intent it = new Intent(this, EditJournalActivity.class);
			it.putExtra(TwitterInfo.class.getSimpleName(), twitterInfo);
			startActivityForResult(it, 100);
			break;
		case R.id.delete_btn:
			deleteTwitter(twitterInfo);
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				// Passes the editor's success on to the opener so it reloads, and closes this
				// screen rather than fetching the edited entry again.
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	protected void deleteTwitter(TwitterInfo info) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", info.getDoctorid());
		paramsMap.put("id", info.getId());
		// The same three fields are sent to the same endpoint by MyHomeActivity.deleteTwitter.
		paramsMap.put("type", info.getType());

		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.delday", paramsMap, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						if (ret == null) {
							return;
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
						// State 1 marks success; the message toast shows either way, but only
						// success closes the screen with RESULT_OK.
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
