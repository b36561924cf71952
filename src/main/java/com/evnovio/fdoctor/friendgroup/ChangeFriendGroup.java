/*
 * Shows the members of one friend group and lets the signed-in doctor act on them. Members are
 * fetched from the server into list, which backs the row adapter. A tap opens a chat with that
 * member. A long press stores the member's id and type in chooseUserId and mTypyUser and opens a
 * sheet to move or delete them. The header title opens a drop-down of groups built from groupList,
 * which arrives in the intent and is replaced by a group request; picking a group starts this same
 * screen for that group. The member sheet and the group drop-down share popupwindow, and the title
 * click checks whichever was built last.
 */
package com.evnovio.fdoctor.friendgroup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChangeFriendGroup extends Activity implements OnClickListener, OnItemLongClickListener,
		OnItemClickListener {

	private static final String TAG = "ChangeFriendGroup";
	private FriendItemListAdapter adapter;
	/**
	 * Holds either the member action sheet or the group drop-down, whichever was built last; the
	 * drop-down's root touch handler sets it back to null.
	 */
	private PopupWindow popupwindow;
	private Button moveButton;
	private Button deleteButton;
	private TextView headerRight;
	/**
	 * Member count from the latest member response; FriendGrouprReq writes it into the first
	 * group's count, which the drop-down shows as its total.
	 */
	private int friendNum;
	private ListView listView;
	private ImageView mHeaderLeft;
	private ImageView mIconPop;
	private List<HomePatientInfo> list;
	private TextView mHeaderPop;
	private List<PopBean> groupList;
	private FriendGroupAdapter groupAdapter;
	/**
	 * Group id from the friend_group_id extra, 0 when absent; only passed on to the member picker,
	 * while member loading reads friend_group_title instead.
	 */
	private int togroupId;
	/**
	 * Type and user id of the last long-pressed member; DelFriendReq sends both, and the move
	 * button passes chooseUserId on.
	 */
	int mTypyUser;
	int chooseUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_friend_group);
		togroupId = getIntent().getIntExtra("friend_group_id", 0);
		initView();
		initEvent();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.friends_group);
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		headerRight = (TextView) findViewById(R.id.header_right_txt);
		mIconPop = (ImageView) findViewById(R.id.icon_pop);
		mIconPop.setVisibility(View.VISIBLE);
		mIconPop.setBackgroundResource(R.drawable.arrow_down);
		// Unchecked cast from the intent; null when no group_list extra was sent, in which case
		// the drop-down shows a zero total and no rows.
		groupList = (List<PopBean>) getIntent().getSerializableExtra("group_list");
		list = new ArrayList<HomePatientInfo>();
		// onResume always runs after onCreate, so this request runs twice on first start. Each
		// response replaces the rows.
		friendsList();
	}

	private void initEvent() {
		mHeaderPop = (TextView) findViewById(R.id.header_title);
		mHeaderPop.setText(getIntent().getStringExtra("group_name"));
		headerRight.setOnClickListener(this);
		mHeaderLeft.setOnClickListener(this);
		mHeaderPop.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			ChangeFriendGroup.this.finish();
			break;
		case R.id.header_title:
			// An open popup of either kind is closed here, and the arrow icon is hidden rather
			// than only reset.
			if (popupwindow != null && popupwindow.isShowing()) {
				popupwindow.dismiss();
				mIconPop.setVisibility(View.GONE);
				mIconPop.setBackgroundResource(R.drawable.arrow_down);
			} else {
				// The group request is asynchronous. The drop-down is built from whatever
				// groupList holds now, so a fresh response shows only on the next open.
				FriendGrouprReq();
				initmPopupWindowView();
				// The x offset is |header width + popup width| / 2 - 60 in integer pixels; for
				// example, a header of 720 and a popup width of 300 give 1020 / 2 - 60 = 450.
				popupwindow.showAsDropDown(this.findViewById(R.id.main_relativelayout_header),
						Math.abs(this.findViewById(R.id.main_relativelayout_header).getWidth() + popupwindow.getWidth())
								/ 2 - 60, 0);
				mIconPop.setBackgroundResource(R.drawable.arrow_up);
			}
			break;
		case R.id.header_right_txt:
			// Mutates this activity's own intent, so every incoming extra, group_list included,
			// goes to the member picker along with word_key and friend_group_id.
			Intent intent = getIntent();
			intent.putExtra("word_key", "add_friend");
			intent.putExtra("friend_group_id", togroupId);
			intent.setClass(ChangeFriendGroup.this, MemberPickerActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_del_account:
			// Again the incoming intent, so group_list reaches ChooseOtherFriendGroup for its
			// choice list, with the long-pressed member's id under friend_list_id.
			intent = getIntent();
			intent.putExtra("friend_list_id", chooseUserId);
			intent.setClass(ChangeFriendGroup.this, ChooseOtherFriendGroup.class);
			startActivity(intent);
			break;
		// The sheet's cannel_back button deletes the member.
		case R.id.cannel_back:
			DelFriendReq();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the server to remove the long-pressed member, keyed by the doctor id from the login
	 * preferences (-1 if missing), usertype and userid. On success, rows whose userId matches are
	 * dropped from list and the handler shows the success toast. On error only a toast appears and
	 * list is unchanged.
	 */
	private void DelFriendReq() {
		String method = "set.doctor.delfriend";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		Log.d(TAG, "===1==> Logout doctorId: " + doctorId);
		params.put("doctorid", doctorId);
		params.put("usertype", mTypyUser);
		Log.d(TAG, "===2==>chooseUserId: " + chooseUserId);
		params.put("userid", chooseUserId);
		Log.d(TAG, "====3=>mTypyUser: " + mTypyUser);
		// Snapshot taken at send time, because a later long press can change chooseUserId before
		// the response arrives.
		final int userId = chooseUserId;
		HttpManager.getInstance(ChangeFriendGroup.this).request(method, params, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Matching is by userId alone, so rows with that id are targeted whatever their
				// usertype.
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j).getUserId() == userId) {
						list.remove(j);
					}
				}
				adapter.notifyDataSetInvalidated();
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ChangeFriendGroup.this, "添加好友分组失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Builds a new full-screen, focusable sheet on each long press and routes both buttons to
	 * onClick, replacing whatever popupwindow held; outside touches plus a background drawable let
	 * a tap outside close it.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	public void delPopWindow() {
		LayoutInflater inflater = this.getLayoutInflater();
		View customView = inflater.inflate(R.layout.pop_friend_choose, null, false);

		popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		moveButton = (Button) customView.findViewById(R.id.btn_del_account);
		deleteButton = (Button) customView.findViewById(R.id.cannel_back);
		moveButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
	}

	@SuppressWarnings({ "deprecation" })
	public void friendsList() {
		String method = "get.doctor.friend";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		paramsMap.put("doctorid", doctorId);
		paramsMap.put("groupid", getIntent().getIntExtra("friend_group_title", 0));
		HttpManager.getInstance(this).request(method, paramsMap, new Listener<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				List<Friend> friendList = new Gson().fromJson(resp.data, new TypeToken<List<Friend>>() {
				}.getType());
				friendNum = friendList != null ? friendList.size() : 0;
				// Clearing and notifying before the refill keeps an existing adapter in step even
				// when the new response has no members, since no new adapter is made then.
				list.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				Log.d(TAG, "=====> Logout关注1 resp.data: " + resp.data);
				Log.d(TAG, "=====> Logout关注2 friendList.size(): " + (friendList == null ? 0 : friendList.size()));
				if (friendList != null) {
					for (Friend fri : friendList) {
						if (fri != null) {
							HomePatientInfo info = null;
							// A member already in the list with the same userId and usertype is
							// kept as is, so a member listed twice adds one row.
							for (HomePatientInfo item : list) {
								if (item.getUserId() == fri.getUserid() && item.getUsertype() == fri.getUsertype()) {
									info = item;
									break;
								}
							}
							if (info == null) {
								info = new HomePatientInfo();
								info.setUserId(fri.getUserid());
								info.setIcon(fri.getIcon());
								info.setName(fri.getRealName());
								info.setNotename(fri.getNotename());
								info.setUsertype(fri.getUsertype());
								list.add(info);
								// A fresh adapter is created and set after each added row, so
								// adapter ends up as the one made for the last row.
								adapter = new FriendItemListAdapter(ChangeFriendGroup.this, list);
								listView.setAdapter(adapter);
							}

						}
					}
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// Set on every call, right after the request is queued and before it answers.
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		Message message = new Message();
		message.what = 1;
		handler.sendMessage(message);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Records the member for the sheet's buttons; returning true consumes the long press so
		// onItemClick does not also fire.
		chooseUserId = list.get(position).getUserId();
		mTypyUser = list.get(position).getUsertype();
		delPopWindow();
		popupwindow.showAtLocation(mHeaderPop, Gravity.BOTTOM, 0, 0);
		return true;
	}

	@SuppressLint({ "HandlerLeak"})
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 2:
				adapter.notifyDataSetInvalidated();
				Toast.makeText(ChangeFriendGroup.this, "删除成员成功", Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		friendsList();
	}

	@SuppressWarnings("unchecked")
	private void FriendGrouprReq() {
		String method = "get.doctor.friendgroup";
		Map<String, Object> params = new HashMap<String, Object>();
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		params.put("doctorid", doctorId);
		HttpManager.getInstance(ChangeFriendGroup.this).request(method, params, new Listener<String>() {
			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				groupList = new Gson().fromJson(resp.data, new TypeToken<List<PopBean>>() {
				}.getType());
				if (groupList == null) {
					return;
				}
				Iterator<PopBean> iterator = groupList.iterator();
				while (iterator.hasNext()) {
					PopBean p = iterator.next();
					if (p != null) {
						if (TextUtils.isEmpty(p.getTitle())) {
							iterator.remove();
						}
					}
				}
				if (!groupList.isEmpty()) {
					groupList.get(0).setGroupNum(friendNum);
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ChangeFriendGroup.this, "请求好友分组失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
	public void initmPopupWindowView() {

		LayoutInflater inflater = this.getLayoutInflater();
		View customView = inflater.inflate(R.layout.friend_group_popwindow, null, false);
		popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupwindow.setOutsideTouchable(true);
		popupwindow.setBackgroundDrawable(new BitmapDrawable());
		// Sees every touch on the popup window only to reset the arrow; returning false lets
		// normal handling continue, including outside-touch dismissal.
		popupwindow.setTouchInterceptor(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mIconPop.setBackgroundResource(R.drawable.arrow_down);
				return false;
			}
		});
		// Dismisses the drop-down and sets popupwindow to null; because the title click checks for
		// null, the next click builds a fresh drop-down.
		customView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (null != popupwindow && popupwindow.isShowing()) {
					popupwindow.dismiss();
					mIconPop.setBackgroundResource(R.drawable.arrow_down);
					popupwindow = null;
				}
				return false;
			}
		});
		ListView listview = ((ListView) customView.findViewById(R.id.friend_lv));
		TextView txtMsg = (TextView) customView.findViewById(R.id.text_msg);
		TextView textGroup = (TextView) customView.findViewById(R.id.text_group);
		if (groupList == null || groupList.isEmpty()) {
			txtMsg.setText("全部(0)");
		} else {
			txtMsg.setText("全部(" + groupList.get(0).getGroupNum() + ")");
			groupAdapter = new FriendGroupAdapter(this, groupList);
			listview.setAdapter(groupAdapter);
			listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The chosen group's id goes under both friend_group_title, which drives
					// member loading, and friend_group_id, together with the current groupList.
					Intent intent = new Intent();
					intent.putExtra("group_name", groupList.get(position).getTitle());
					Log.d(TAG, "=====> groupList.get(position).getTitle()" + groupList.get(position).getTitle());
					intent.putExtra("friend_group_title", groupList.get(position).getId());
					intent.putExtra("friend_group_id", groupList.get(position).getId());
					Log.d(TAG, "=====> groupList.get(position).getId() " + groupList.get(position).getId());
					intent.putExtra("group_list", (Serializable) groupList);
					intent.setClass(ChangeFriendGroup.this, ChangeFriendGroup.class);
					startActivity(intent);
					popupwindow.dismiss();
				}
			});
		}
		textGroup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mutates the incoming intent, so its other extras are carried to EditGroup as
				// well.
				Intent intent = getIntent();
				intent.putExtra("friend_itme_page", "edit_group");
				intent.setClass(ChangeFriendGroup.this, EditGroup.class);
				intent.putExtra("group_list", (Serializable) groupList);
				startActivity(intent);
				popupwindow.dismiss();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens a chat with the tapped member, passing the doctor's id and icon from the login
		// preferences (-1 and an empty string when absent), the member's own fields and the
		// current time in milliseconds.
		Intent intent = new Intent(this, ChatActivity.class);
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		String doctorIcon = sp.getString("icon", "");
		intent.putExtra("friend", list.get(position));

		intent.putExtra("doctorid", doctorId);
		intent.putExtra("userid", list.get(position).getUserId());
		intent.putExtra("usertype", list.get(position).getUsertype());
		intent.putExtra("times", System.currentTimeMillis());
		intent.putExtra("name", list.get(position).getName());
		intent.putExtra("doctorIcon", doctorIcon);
		intent.putExtra("friendIcon", list.get(position).getIcon());
		startActivity(intent);
	}
}
