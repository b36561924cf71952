/*
 * Lets the user name a new friend group, sends it to the server for the logged-in doctor, and on
 * success opens the member picker for that group. A tap on header_right calls AddNewGroupReq,
 * which posts the request through HttpManager. When the reply's state is 1, the parsed NewGroupVo
 * goes through handler as message 1. handleMessage then forwards this activity's own intent to
 * MemberPickerActivity and closes. A text watcher shows the clear button only while the field
 * holds text.
 */
package com.evnovio.fdoctor.friendgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.model.NewGroupVo;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class CreateGroup extends Activity{
	
	private static final String TAG="CreateGroup";

	View header_left_icon;
	View header_right;
	View deleteBtn;
	EditText groupNameET;
	

	/**
	 * Only message 1 is acted on, and its obj must be the NewGroupVo built in onResponse.
	 * Switching to a new screen and calling finish happen here rather than in the callback.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				
				NewGroupVo vo=(NewGroupVo) msg.obj;
				// This reuses the intent that started this screen, so extras it arrived with (such
				// as those EditGroup forwards) are passed on to the picker.
				Intent intent=getIntent();
                intent.putExtra("word_key", "add_friend");
				intent.putExtra("friend_group_id", vo.getCurid());
				intent.setClass(CreateGroup.this, MemberPickerActivity.class);
				startActivity(intent);
				finish();
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * One listener is shared by all three header and clear views, and the view id picks the
	 * action.
	 */
	private View.OnClickListener clickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.header_left_icon:
				finish();
				break;
				
			case R.id.header_right:
				
				AddNewGroupReq();
				break;

			case R.id.deleteBtn:
				// Clearing the text also triggers onTextChanged, which would hide the button as
				// well. The explicit hide below gives the same result.
				groupNameET.setText("");
				deleteBtn.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.greate_group_name);
		
		initView();
	}
	
	private void initView() {
		
		
		header_left_icon=findViewById(R.id.header_left_icon);
		header_right=findViewById(R.id.header_right);

		deleteBtn=findViewById(R.id.deleteBtn);

		// The group name is read from the layout's phoneET field.
		groupNameET=(EditText) findViewById(R.id.phoneET);
		groupNameET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if(TextUtils.isEmpty(s)){
					deleteBtn.setVisibility(View.GONE);
				}else{
					deleteBtn.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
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
	 * Sends "set.doctor.friendgroup" with doctorid and the trimmed title. doctorid is -1 when the
	 * "login" preferences hold no userId. An empty title is sent unchanged, since no length check
	 * is made here.
	 */
	private void AddNewGroupReq() {
		
		String method="set.doctor.friendgroup";
		Map<String, Object> params=new HashMap<String, Object>();
		SharedPreferences pref=getSharedPreferences("login", Context.MODE_PRIVATE);
		int doctorid=pref.getInt("userId", -1);
		params.put("doctorid", doctorid);
		params.put("title", groupNameET.getText().toString().trim());

		HttpManager.getInstance(CreateGroup.this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				String json=HttpParamTools.getJson(response);
				Log.d(TAG, "=====> Logout resp: "+json);
				Resp resp=Resp.fromJson(json);
				NewGroupVo vo=resp.getDataOne(NewGroupVo.class);
                // State 1 is the only success path. Any other state leaves the user on this screen
                // with a failure toast.
                if(vo.getState()==1){
                	// The code 1 must match case 1 in handleMessage, or the message is silently
                	// dropped.
                	Message msg=handler.obtainMessage(1);
                	msg.obj=vo;
                	handler.sendMessage(msg);
                }else{
				Toast.makeText(CreateGroup.this, "新建好友分组失败", Toast.LENGTH_LONG).show();
                }

			}
		}, new Response.ErrorListener(){

			@Override
			public void onErrorResponse(VolleyError error) {
				// A Volley error also keeps this screen open and only shows a toast.
				Toast.makeText(CreateGroup.this, "添加好友分组失败", Toast.LENGTH_LONG).show();
			}
			
		});
	}
}
