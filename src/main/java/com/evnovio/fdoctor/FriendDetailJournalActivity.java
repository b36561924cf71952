/*
 * Shows one entry, passed in the intent under TwitterInfo's simple class name, then refreshes its
 * title, time and content from "get.doctor.daylog". The header's right button reposts the entry
 * through "set.doctor.dayzz", and the delete button removes it through "set.doctor.delday". A
 * delete with state 1, or an OK result from a child screen under request code 100, sets RESULT_OK
 * and finishes, so the caller can tell that something changed.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class FriendDetailJournalActivity extends Activity implements
		View.OnClickListener {
	int type;
	TextView journal_title;
	TextView journal_time;
	TextView journal_content;
	TwitterInfo twitterInfo;
	View header_left_icon;
	View header_right;
	View delete_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frienddetail_journal);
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
		// The "type" extra defaults to -1 when absent. Only 1 hides the title, so a missing extra
		// leaves the title visible.
		type = getIntent().getIntExtra("type", -1);
		if (type == 1) {
			journal_title.setVisibility(View.GONE);
		} else {
			journal_title.setVisibility(View.VISIBLE);
		}
		if (twitterInfo != null) {
			// The header's right button is labelled and shown only for type 2 entries. Other types
			// hide it.
			if (twitterInfo.getType() == 2) {
				((TextView) header_right).setText("转载");
				header_right.setVisibility(View.VISIBLE);
			} else {
				header_right.setVisibility(View.GONE);
			}
		}
		// getDetails reads twitterInfo without a null check, so the intent must carry the entry.
		getDetails();
	}

	private void getDetails() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The query uses the entry's own doctor id and entry id.
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());
		HttpManager.getInstance(getApplicationContext()).request(
				"get.doctor.daylog", paramsMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(result);
						TwitterInfo ret = resp
								.getDataOne(TwitterInfo.class);
						if (ret != null) {
							// A null title becomes an empty string. Time and content are copied as
							// they are, even when null.
							twitterInfo.setTitle(ret.getTitle() == null ? ""
									: ret.getTitle());
							twitterInfo.setCreatetime(ret.getCreatetime());
							twitterInfo.setContent(ret.getContent());
						}
						// The views are filled even when no result came back. They then show the
						// values that arrived with the intent.
						journal_title.setText(twitterInfo.getTitle());
						journal_time.setText(DateUtil.getDate(twitterInfo
								.getCreatetime()));
						journal_content.setText(twitterInfo.getContent());
					}
				}, new Response.ErrorListener() {

					// On a request error the text views keep what the layout gave them.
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
			setDayZZ(twitterInfo);
			break;
		case R.id.delete_btn:
			deleteTwitter(twitterInfo);
		default:
			break;
		}
	}

	/**
	 * Reposts an entry by its id.
	 */
	public void setDayZZ(TwitterInfo twitterInfo) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Unlike getDetails and deleteTwitter, this doctorid is the signed-in user's id from the
		// "login" preferences, or -1 if none is stored, not the entry owner's id.
		paramsMap.put("doctorid", getSharedPreferences("login", MODE_PRIVATE)
				.getInt("userId", -1));
		paramsMap.put("id", twitterInfo.getId());
		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.dayzz", paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(result);
						RespRet ret = resp.getDataOne(RespRet.class);
						// A reply without a result toasts the failure string. Any parsed result
						// toasts the server's message whatever its state.
						if (ret == null) {
							Toast.makeText(getApplicationContext(),
									R.string.dayzz_failed, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(),
								R.string.dayzz_failed, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// An OK result under request code 100 is passed up to the caller and this screen closes,
		// the same way a successful delete does.
		case 100:
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Sends the entry type along with both ids. The server message is toasted either way, and a
	 * reply without a result, like a request error, is ignored. Only state 1 returns RESULT_OK and
	 * closes the screen.
	 */
	protected void deleteTwitter(TwitterInfo twitterInfo) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", twitterInfo.getDoctorid());
		paramsMap.put("id", twitterInfo.getId());
		paramsMap.put("type", twitterInfo.getType());
		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.delday", paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(result);
						RespRet ret = resp.getDataOne(RespRet.class);
						if (ret == null) {
							return;
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
						if (ret.getState() == 1) {
							setResult(Activity.RESULT_OK);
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
