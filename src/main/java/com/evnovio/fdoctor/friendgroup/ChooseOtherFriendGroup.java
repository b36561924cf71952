/*
 * Lets the doctor pick one target group for a member and asks the server to move the member there.
 * The group list comes from the group_list extra and the member id from friend_list_id. Tapping a
 * row leaves it as the only checked flag in the adapter and records its id and title. The header's
 * right text sends the move. On success the handler opens ChangeFriendGroup showing the target
 * group.
 */
package com.evnovio.fdoctor.friendgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ChooseOtherFriendGroup extends Activity implements OnClickListener {
	private ListView chooseList;
	private static final String TAG = "ChooseOtherFriendGroup";
	private TextView mHeaderRight;
	List<PopBean> groupList;
	private ChooseGroupAdapter chooseAdapter;
	private int otherGroupId;
	private String otherTitile;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_other_friend_group);
		initView();
		initEvent();
	}

	private void initView() {
		chooseList = (ListView) findViewById(R.id.friends_group);
		mHeaderRight = (TextView) findViewById(R.id.header_right_txt);
		// Unchecked cast; a missing extra leaves it null, and the adapter constructor then throws
		// on it.
		groupList = (List<PopBean>) getIntent().getSerializableExtra("group_list");
	}

	private void initEvent() {
		chooseAdapter = new ChooseGroupAdapter(ChooseOtherFriendGroup.this, groupList);
		chooseList.setAdapter(chooseAdapter);
		mHeaderRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MoveOtherGroupReq();
			}
		});
		chooseList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				chooseAdapter.setIsflag(true);
				// Clears every flag before setting the tapped one, so exactly one row is checked
				// after each tap.
				for (int i = 0; i < groupList.size(); i++) {			
					chooseAdapter.getIscheck().set(i, false);
				}
                chooseAdapter.getIscheck().set(position, true);
                // Until a row is tapped, otherGroupId stays 0 and otherTitile stays null, and
                // nothing is sent.
                otherGroupId=groupList.get(position).getId();
                otherTitile=groupList.get(position).getTitle();
				// Makes the list redraw, so getView copies the new flags into the checkboxes.
				chooseAdapter.notifyDataSetInvalidated();
			}
		});
	}

	@Override
	public void onClick(View v) {
		MoveOtherGroupReq();
	}

	private void MoveOtherGroupReq() {
		// Sends nothing until some row has been checked.
		if (!chooseAdapter.getIscheck().contains(true)) {
			return;
		}
		String method = "set.doctor.movefriend";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		Log.d(TAG, "=====> Logout doctorId: " + doctorId);
		params.put("doctorid", doctorId);
		params.put("groupid", otherGroupId);
		// Sends the single member id from ChangeFriendGroup's long press under userids, or 0 if
		// the extra is absent.
		params.put("userids", getIntent().getIntExtra("friend_list_id", 0));
		Log.d(TAG, "=====> Logout loginInfo.userId: " + doctorId);
		// The response body is not inspected; any answer that reaches onResponse counts as a
		// successful move.
		HttpManager.getInstance(ChooseOtherFriendGroup.this).request(method,
				params, new Listener<String>() {

					@Override
					public void onResponse(String response) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(ChooseOtherFriendGroup.this, "添加好友分组失败",Toast.LENGTH_LONG).show();
					}
				});
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Reuses the incoming intent, so group_list carries over. ChangeFriendGroup loads
				// members by friend_group_title.
				Intent intent=getIntent();
				intent.putExtra("group_name",otherTitile);
				intent.putExtra("friend_group_title",otherGroupId);
				intent.putExtra("friend_group_id",otherGroupId);				
				intent.setClass(ChooseOtherFriendGroup.this,ChangeFriendGroup.class);
				startActivity(intent);
				break;
			}			
			super.handleMessage(msg);
		}
	};
}
