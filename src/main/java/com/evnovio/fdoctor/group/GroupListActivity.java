/*
 * Lists the groups of the doctor passed in as "doctorid" and routes taps from this screen. A row
 * opens GroupChatActivity with that group, search opens GroupSearchActivity, and add opens
 * MemberPickActivity to create a group. The list is fetched again from "get.chat.group" on every
 * resume, so changes made on other screens show up when the user returns here.
 */
package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListActivity extends Activity implements View.OnClickListener {

	private ImageView groupBack;
	private View search_container;
	private View add_new_group;
	private ListView groupList;
	/**
	 * Read once in onCreate; getInt yields 0 if the key is absent.
	 */
	private int doctorid;
	private GroupListAdapter adapter;
	/**
	 * The same list the adapter shows, kept so the row click can map a position to its group.
	 */
	private List<GroupListRet> groupListData;
	private Intent intent;
	private int usertype=Constants.USER_TYPE_DOCTOR;
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so doctorid is already set when this request is built.
		loadGroupInfo();
	}

	/**
	 * The list is replaced when the reply is empty or its first entry reports a total above 0.
	 * Otherwise the old list stays, and a toast appears only for a state 0 reply.
	 */
	private void loadGroupInfo() {
		String method = "get.chat.group";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", doctorid);
		params.put("usertype", usertype);
		params.put("sortype", 0);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet result = resp
								.getDataOne(RespRet.class);
						// The same data field is parsed both as a single status object and as the
						// group list.
						List<GroupListRet> groupList = new Gson().fromJson(resp.data, new TypeToken<List<GroupListRet>>(){}.getType());
						// For example, one entry with total 0 keeps the previous list, while an
						// empty array clears it.
						if(groupList!=null&&(groupList.size()==0||groupList.get(0).getTotal()>0)){
							groupListData=groupList;
							setGroupList(groupList);
						}else{
							if (result != null && result.getState() == 0) {
								ToastUtils.showToast(result.getMsg());
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	private void setGroupList(List<GroupListRet> data) {
		// Each accepted reply builds a new adapter and listener; the listener reads groupListData,
		// which is assigned just before this call.
		adapter = new GroupListAdapter(this);
		adapter.setData(data);
		groupList.setAdapter(adapter);
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GroupListRet groupInfo=groupListData.get(position);
				intent = new Intent(GroupListActivity.this,GroupChatActivity.class);
				Bundle data = new Bundle();
				data.putSerializable("groupInfo",groupInfo);
				intent.putExtras(data);
				startActivity(intent);
				// Stamps the tapped entry in the in-memory list with the current time.
				groupInfo.setOriginTime(System.currentTimeMillis());
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_list);
		// The launching intent must carry extras.
		doctorid=getIntent().getExtras().getInt("doctorid");
		initViews();
	}

	private void initViews() {
		groupBack = (ImageView) findViewById(R.id.groupBack);
		search_container = findViewById(R.id.search_container);
		add_new_group = findViewById(R.id.add_new_group);
		groupList = (ListView) findViewById(R.id.groupList);
		
		groupBack.setOnClickListener(this);
		search_container.setOnClickListener(this);
		add_new_group.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.groupBack:
			finish();
			break;
		case R.id.search_container:
			intent=new Intent(this,GroupSearchActivity.class);
			startActivity(intent);
			break;
		case R.id.add_new_group:
			intent=new Intent(this,MemberPickActivity.class);
			Bundle data=new Bundle();
			// createGroup true selects creation; GroupInfoActivity's add tile passes false to add
			// to an existing group.
			data.putBoolean("createGroup", true);
			intent.putExtras(data);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

}
