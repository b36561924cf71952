/*
 * Lists group messages returned by "get.chat.groupsend" for the logged-in doctor. The adapter is
 * built over msgRet first. initDatas then reads the user id from the "login" preferences, sends it
 * with the doctor user type, and appends the parsed GroupMsgRet items to msgRet. The add-new frame
 * opens GroupMessageActivity, and the back icon closes the screen.
 */
package com.evnovio.fdoctor.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.group.GroupMessageActivity;
import com.evnovio.fdoctor.model.GroupMsgRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberGroupMsgActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "MemberGroupMegActivity";
	View header_left_icon;
	View addnew_frame;
	MenberGroupMsgAdapter mAdapter;
	ListView listInfo;
	/**
	 * The adapter receives this list when it is built, and each response is appended to it.
	 */
	List<GroupMsgRet> msgRet = new ArrayList<GroupMsgRet>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_groupmsg);

		initViews();
		initDatas();
	}

	private void initViews() {
		header_left_icon = findViewById(R.id.header_left_icon);
		addnew_frame = findViewById(R.id.addnew_frame);
		header_left_icon.setOnClickListener(this);
		listInfo = (ListView) findViewById(R.id.msg_listInfo);
		mAdapter = new MenberGroupMsgAdapter(this, msgRet);
		listInfo.setAdapter(mAdapter);

		addnew_frame.setOnClickListener(this);

	}

	private void initDatas() {
		String method = "get.chat.groupsend";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences sp = this.getSharedPreferences("login", Activity.MODE_PRIVATE);
		// Is -1 when no user id is saved; the request is still sent with that value.
		int userId = sp.getInt("userId", -1);
		params.put("userid", userId);
		params.put("usertype", Constants.USER_TYPE_DOCTOR);

		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Log.d(TAG, "=====> Logout resp: " + json);
				Resp resp = Resp.fromJson(json);
				List<GroupMsgRet> ret = Resp.gson.fromJson(resp.data, new TypeToken<List<GroupMsgRet>>() {
				}.getType());
				// Results are appended rather than replacing earlier ones. A null or empty result
				// changes nothing, and request errors are ignored.
				if (ret != null && ret.size() > 0) {
					msgRet.addAll(ret);
					mAdapter.setList(msgRet);
				}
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
		case R.id.addnew_frame:
			// This screen loads its list only in onCreate, so coming back from
			// GroupMessageActivity does not refresh it.
			Intent intent = new Intent(MemberGroupMsgActivity.this, GroupMessageActivity.class);
			startActivity(intent);
			break;
		}
	}

}
