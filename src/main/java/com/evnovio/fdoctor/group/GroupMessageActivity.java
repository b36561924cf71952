/*
 * Lets a doctor write one text message and send it to several picked receivers. The add button
 * opens a member picker for a result. When the picker returns, onActivityResult turns the returned
 * ids into a comma-joined list of names on screen and rebuilds the JSON receiver array. The send
 * button checks that the receiver text and the body are both non-empty, then posts that array with
 * the body through the shared HTTP manager. The server's message, if it has one, is shown as a
 * toast. The array field is the state shared between picking and sending.
 */
package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.common.ui.MerBerPickerMap;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMessageActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "GroupMessageActivity";

	View header_left_icon, header_right, addReceiverBtn;
	TextView groupMessageReceivers, groupMessageBody;
	/**
	 * Passed to the picker as both the extra's key and its value.
	 */
	private static final String tag = "tag";// 构造intent的参数

	
	
	/**
	 * Receivers of the last accepted pick, as {"id","type"} objects; a new pick replaces them.
	 */
	JSONArray array = new JSONArray() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_message);
		intViews();
	}

	private void intViews() {

		header_left_icon = findViewById(R.id.header_left_icon);
		header_right = findViewById(R.id.header_right);
		addReceiverBtn = findViewById(R.id.add_btn);

		header_left_icon.setOnClickListener(this);
		header_right.setOnClickListener(this);
		addReceiverBtn.setOnClickListener(this);

		groupMessageReceivers = (TextView) findViewById(R.id.group_message_receivers);
		groupMessageBody = (TextView) findViewById(R.id.group_message);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			{
				String receivers = groupMessageReceivers.getText().toString() ;
				String body = groupMessageBody.getText().toString() ;
				// The receiver check reads the displayed names, not the array itself.
				if(receivers == null || receivers.equals("")){
					Toast.makeText(this, "还未选择接收人", Toast.LENGTH_LONG).show() ;
				}else if (body == null || body.equals("")){
					Toast.makeText(this, "还未填写接收内容", Toast.LENGTH_LONG).show() ;
				}else {
					// Sends whatever array the last accepted pick left in the field.
					sendGroupMessage(array) ;
				}
			}
			break;
		case R.id.add_btn:
			addMessageReceiver() ;
			break;
		default:
			break;
		}
	}

	/**
	 * 添加接收消息者
	 * */
	private void addMessageReceiver() {

		Intent intent = new Intent(this, MemberPickerActivity.class);
		intent.putExtra("title", getText(R.string.all_contacts));
		intent.putExtra("choiceMode", 1);
		intent.putExtra(tag, tag);
		// Request code 100 is the only code that onActivityResult handles.
		startActivityForResult(intent, 100);

	}
	
	/*
	 * 群发送消息
	 * */
	private void sendGroupMessage(JSONArray array){

		String method = "set.chat.groupsend";
		Map<String, Object> params = new HashMap<String, Object>();
		// The sender id comes from the "login" preferences and defaults to -1 when none is stored.
		params.put("userid", getSharedPreferences("login", MODE_PRIVATE).getInt("userId", -1));
		params.put("usertype", Constants.USER_TYPE_DOCTOR);
		params.put("msgtype", "text");
		params.put("content", groupMessageBody.getText().toString()) ;
		// The receivers travel as JSON text, so one pick gives a one-element array such as
		// [{"id":…,"type":…}].
		params.put("senduserids", array.toString());

		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String result = HttpParamTools.getJson(response);
						Log.d(TAG, "=====> Logout resp: " + result);
						
						Resp resp = Resp.fromJson(result);					
						RespRet statusRet = resp.getDataOne(RespRet.class);
						
						// The toast appears only when the reply carries a non-empty message;
						// nothing else is done with the reply.
						if (!TextUtils.isEmpty(statusRet.getMsg())) 
						{
							Toast.makeText(getApplicationContext(), statusRet.getMsg(), Toast.LENGTH_SHORT).show();						
						}
						
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(GroupMessageActivity.this, "群发消息失败", Toast.LENGTH_LONG).show() ;
					}
				});
	

	
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or one with no data leaves the earlier receivers in place.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				switch (requestCode) {
				case 100:
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						MerBerPickerMap pickerMap = (MerBerPickerMap) bundle.getSerializable("data");
						// The ids list sets the order and the members taken. The map only resolves
						// each id to its details.
						ArrayList<Integer> ids = (ArrayList<Integer>) data.getSerializableExtra("id");
						StringBuffer sb = new StringBuffer();
						array = new JSONArray();
						Map<Integer, HomePatientInfo> map = pickerMap.getMap();
						try {
							for (int i = 0; i < ids.size(); i++) {
								if (ids.get(i) != null) {
									HomePatientInfo val = map.get(ids.get(i));
									// Each name is followed by a comma, so picking A then B
									// displays "A,B,". The text is reset after every append, so
									// the last pass shows the full list.
									sb.append(val.getName()).append(",");
									groupMessageReceivers.setText(sb) ;
									
									JSONObject object = new JSONObject() ;
									object.put("id", val.getUserId()) ;
									object.put("type", val.getUsertype()) ;
									array.put(object) ;
								}
							}
						} catch (JSONException e) {
							// A JSON failure ends the loop, and receivers added before it stay in
							// the array.
							e.printStackTrace();
						}

					}
					break;
				}
			}
		}

	}
	
}
