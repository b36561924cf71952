/*
 * Lists incoming friend invitations for the user whose id arrives in the userId extra, and lets
 * each one be accepted. onCreate finds the views, then initData binds an adapter to an initially
 * empty list and calls getData, which fetches invitations and refills that same list. Accepting an
 * invitation goes through agreeApply, which reloads the list through getData on success. The
 * header's right control opens the add-friend menu.
 */
package com.evnovio.fdoctor.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.vo.FriendApply;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewFriendApplyActivity extends Activity implements View.OnClickListener{

	View header_left_icon;
	View header_right;
	ListView listView;
	/**
	 * Shared with the adapter through setList, so refilling it in place and calling setList again
	 * redraws the rows.
	 */
	List<FriendApply> list;
	FriendApplyAdapter mAdapter;
	int userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend_apply);
		// Defaults to 0 when the starting intent carries no userId extra; every request sends this
		// value as userid.
		userId = getIntent().getIntExtra("userId", 0);
		// initViews must run first, since initData sets the adapter on listView.
		initViews();
		initData();
	}

	private void initData() {
		list = new ArrayList<FriendApply>();
		mAdapter = new FriendApplyAdapter(NewFriendApplyActivity.this);
		mAdapter.setClickListener(new FriendApplyAdapter.OnItemClickListener() {
			@Override
			public void onAgree(FriendApply apply) {
				agreeApply(apply);
			}
		});
		// Bound before any data arrives, so the list shows empty until the first response.
		listView.setAdapter(mAdapter);
		mAdapter.setList(list);
		getData();
	}
	
	private void agreeApply(FriendApply apply) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		paramsMap.put("usertype", apply.getUsertype());
		paramsMap.put("id", apply.getId());
		// The request carries this invitation's id and usertype, and type 1 is the value sent when
		// accepting.
		paramsMap.put("type", 1);
		HttpManager.getInstance(getApplicationContext()).request("set.friend.invitation", paramsMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				RespRet ret = resp.getDataOne(RespRet.class);
				// Success is a state of 1: a toast confirms and the invitations are fetched again;
				// any other state shows the server's message, and a null ret shows nothing.
				if(ret != null && ret.getState() == 1) {
					Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
					getData();
				}else if(ret != null) {
					Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	private void getData() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", userId);
		HttpManager.getInstance(getApplicationContext()).request("get.friend.invitation", paramsMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				// The data field is parsed by Gson as a JSON array of FriendApply.
				List<FriendApply> applies = Resp.gson.fromJson(resp.data, new TypeToken<List<FriendApply>>(){}.getType());
				// A null result leaves the current rows as they are; an empty one clears them.
				if(applies != null) {
					list.clear();
					list.addAll(applies);
					mAdapter.setList(list);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
	
	private void initViews() {
		header_left_icon = findViewById(R.id.header_left_icon);
		header_right = findViewById(R.id.header_right);
		header_left_icon.setOnClickListener(this);
		header_right.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			Intent intent = new Intent(this, NewFriendActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
