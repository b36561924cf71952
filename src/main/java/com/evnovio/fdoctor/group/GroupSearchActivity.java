package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the logged-in doctor's chat groups by name. The groups are loaded once, and each change
 * of the search text lists those whose name contains it, ignoring case; an empty text lists none.
 * Tapping a result opens its group chat.
 */
public class GroupSearchActivity extends Activity implements View.OnClickListener, TextWatcher {

	private EditText groupSearch;
	private ListView groupResultList;
	private GroupListAdapter adapter;
	/**
	 * All groups from the server; empty until the load answers.
	 */
	private List<GroupListRet> groups = new ArrayList<GroupListRet>();
	/**
	 * The rows shown, in the adapter's order, so a click position indexes it.
	 */
	private List<GroupListRet> results = new ArrayList<GroupListRet>();
	private int doctorid;
	/**
	 * Fixed usertype sent with the group query, as in GroupListActivity.
	 */
	private int usertype = Constants.USER_TYPE_DOCTOR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_search);
		// The login held by the application is used when present, otherwise the stored one.
		LoginRet loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		doctorid = loginInfo.userId;
		initViews();
		loadGroupInfo();
	}

	private void initViews() {
		findViewById(R.id.searchBack).setOnClickListener(this);
		groupSearch = (EditText) findViewById(R.id.groupSearch);
		groupSearch.addTextChangedListener(this);
		groupResultList = (ListView) findViewById(R.id.groupResultList);
		adapter = new GroupListAdapter(this);
		adapter.setData(results);
		groupResultList.setAdapter(adapter);
		groupResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GroupListRet groupInfo = results.get(position);
				Intent intent = new Intent(GroupSearchActivity.this, GroupChatActivity.class);
				Bundle data = new Bundle();
				data.putSerializable("groupInfo", groupInfo);
				intent.putExtras(data);
				startActivity(intent);
				groupInfo.setOriginTime(System.currentTimeMillis());
			}
		});
	}

	private void loadGroupInfo() {
		String method = "get.chat.group";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", doctorid);
		params.put("usertype", usertype);
		params.put("sortype", 0);
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				List<GroupListRet> list = null;
				if (resp != null && resp.data != null) {
					list = new Gson().fromJson(resp.data, new TypeToken<List<GroupListRet>>() {
					}.getType());
				}
				groups = list == null ? new ArrayList<GroupListRet>() : list;
				// Text typed before the answer arrived is searched now.
				search(groupSearch.getText().toString());
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(R.string.get_info_failed);
			}
		});
	}

	private void search(String keyword) {
		results.clear();
		String key = keyword.trim().toLowerCase(Locale.getDefault());
		if (!TextUtils.isEmpty(key)) {
			for (GroupListRet group : groups) {
				// Null entries and groups without a name never match.
				if (group != null && group.getName() != null
						&& group.getName().toLowerCase(Locale.getDefault()).contains(key)) {
					results.add(group);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchBack:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		search(s.toString());
	}
}
