/*
 * Lets a signed-in user add a friend by mobile number through two chained requests. Tapping
 * header_right sends get.search.user with the typed number, and when that returns a non-empty
 * list, the first entry's userid and usertype go into set.doctor.friend. loginInfo supplies the
 * user id for both requests. onCreate takes it from the application or, when that is null, from a
 * fresh LoginRet filled by loadPreference. A text watcher keeps deleteBtn shown only while the
 * field holds text.
 */
package com.evnovio.fdoctor.friend;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendAddByPhoneActivity extends Activity {

	private LoginRet loginInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_by_phone);
		// initView runs before loginInfo is set, which is harmless because loginInfo is read only
		// inside click handling.
		initView();
		loginInfo = ((MainApplication)getApplication()).getLoginInfo();
		if(loginInfo == null){
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
	}
	View header_left_icon,header_right;
	View deleteBtn;
	EditText phoneET;
	private void initView(){
		header_left_icon = findViewById(R.id.header_left_icon);
		header_right = findViewById(R.id.header_right);
		deleteBtn = findViewById(R.id.deleteBtn); 
		phoneET = (EditText)findViewById(R.id.phoneET);
		phoneET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// TextUtils.isEmpty treats null and zero length alike, so clearing the field by
				// any means, including the clear done by deleteBtn, hides the button.
				if(TextUtils.isEmpty(s)){
					deleteBtn.setVisibility(View.GONE);
				}else{
					deleteBtn.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		header_left_icon.setOnClickListener(clickListener);
		header_right.setOnClickListener(clickListener);
		deleteBtn.setOnClickListener(clickListener);
		
	}
	
	/**
	 * One listener serves all three views and dispatches on view id; ids not listed fall to
	 * default and do nothing.
	 */
	private  View.OnClickListener clickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon:
				FriendAddByPhoneActivity.this.finish();
				break;
			case R.id.header_right: //添加好友请求
				addByPhone();
				break;
			case R.id.deleteBtn: //删除电话号码
				phoneET.setText("");
				deleteBtn.setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
		
	};
	
	private void addByPhone(){
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", loginInfo.userId);
		// The number is sent as typed, with no format check, so an empty field still makes a
		// search request.
		paramsMap.put("mobile", phoneET.getText().toString());
		HttpManager.getInstance(getApplicationContext()).request("get.search.user", paramsMap, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String respContent = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(respContent);
				
				// The TypeToken subclass keeps the List<SearchedFriend> element type at runtime,
				// which Gson needs to build SearchedFriend objects rather than generic maps.
				List<SearchedFriend> searchedFriends = Resp.gson.fromJson(resp.data, new TypeToken<List<SearchedFriend>>(){}.getType());
				// Only the first match is used; with three users returned for one number, entries
				// 1 and 2 are ignored.
				if(searchedFriends != null && searchedFriends.size()>0){
					/**
					friendid	INT	好友的userId
					usertype	INT	好友的usertype
					doctorid	INT	当前账号的userId
					*/
					Map<String,Object> paramsMap = new HashMap<String, Object>();
					paramsMap.put("doctorid", loginInfo.userId);
					paramsMap.put("usertype", searchedFriends.get(0).getUsertype());
					paramsMap.put("friendid", searchedFriends.get(0).getUserid());
					
					HttpManager.getInstance(getApplicationContext()).request("set.doctor.friend", paramsMap, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							String respContent = HttpParamTools.getJson(response);
							Resp resp = Resp.fromJson(respContent);
							// getDataOne reads the reply's data as a single RespRet, and the
							// server's message is toasted whenever one is present, whatever its
							// state.
							RespRet ret = resp.getDataOne(RespRet.class);
							if(ret != null){
								Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
							}
							if(ret !=null && ret.getState() == 1){ //添加好友成功
								
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
				}else{
					// An empty or missing result list shows a fixed toast and sends no add
					// request.
					Toast.makeText(getApplicationContext(), "未找到该用户", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			// A failed search shows nothing and leaves the field as it is.
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
	
}
