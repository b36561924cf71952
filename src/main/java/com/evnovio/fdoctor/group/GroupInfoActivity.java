/*
 * Shows a chat group's settings screen: its name, a do-not-disturb toggle, a member grid and a
 * leave or dissolve button. onCreate reads the group from the launching intent, and each onResume
 * posts DATA_CHANGED to the handler, which fetches members from "get.chat.user". A non-empty reply
 * replaces memberList, attaches the grid adapter and runs getMyId, which sets role, myMember and
 * ownerMember. Those three fields then decide whether the remove badge appears, which confirmation
 * dialog is shown and what the leave and kick requests send. Leaving or dissolving returns to the
 * caller through setResult with finish=true and the groupid.
 */
package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.FriendActivity;
import com.evnovio.fdoctor.EditActivity;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.FriendInfoActitity;
import com.evnovio.fdoctor.model.GroupInfoRet;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.GroupMemberRet;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupInfoActivity extends Activity implements
		android.view.View.OnClickListener {
	private GridView memberlist;
	private ImageView groupInfoBack;
	private TextView group_name;
	private Button group_del;
	private View group_name_open;
	/**
	 * Created in initViews but attached to the grid only after the first non-empty member reply.
	 */
	private BaseAdapter adapter;
	private String groupName;

	/**
	 * Starts empty and is replaced whole by each non-empty member reply; the adapter reads this
	 * field directly, so the grid always reflects the latest assignment.
	 */
	private List<GroupMemberRet> memberList;
	private CheckBox group_notdisturb;
	/**
	 * Set only when the intent carries "info"; its userid and usertype are passed to the name
	 * editor.
	 */
	private GroupListRet info;
	/**
	 * Stays null until a result with extras arrives; then it holds "newValue", or groupName when
	 * that key is absent.
	 */
	private String groupNewName;
	private Intent intent;
	/**
	 * Last member whose role is 2; its usertype is sent when this user leaves.
	 */
	private GroupMemberRet ownerMember;
	private int groupid;
	private GroupInfoRet groupInfo;
	private int myType;
	private int myId;
	private LoginRet loginInfo;
	/**
	 * This user's own row from memberList; its id is sent as the "id" parameter for both leaving
	 * and kicking.
	 */
	private GroupMemberRet myMember;
	/**
	 * This user's role as read by getMyId; 2 is the owner, and 0 is also the value before any
	 * match.
	 */
	private int role;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_info);
		// The application's cached login is used first; otherwise a new LoginRet is filled from
		// stored preferences so that myId is still set.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		myId = loginInfo.userId;
		// Fixed usertype sent when dissolving. The same value 2 also marks a member whose tap
		// opens FriendActivity.
		myType = Constants.USER_TYPE_DOCTOR;
		memberList = new ArrayList<GroupMemberRet>();
		Bundle data = getIntent().getExtras();
		// initViews reads groupInfo's allowdisturb flag, so the screen expects the "groupInfo"
		// extra.
		if (data != null&&data.containsKey("groupInfo")) {
			groupInfo = (GroupInfoRet) data.getSerializable("groupInfo");
			groupid = groupInfo.getGroupid();
			groupName = groupInfo.getName();
		}
		if(data.containsKey("info")){
			info=(GroupListRet) data.getSerializable("info");
		}
		initViews();
	}

	/**
	 * Message that triggers a member reload; MEMBER_LIST and MEMBER_ADD are the grid's two view
	 * types.
	 */
	private static final int DATA_CHANGED = 0x01;
	private static final int MEMBER_LIST = 0;
	private static final int MEMBER_ADD = 1;

	/**
	 * Reload requests from onResume and from a successful removal both pass through this handler,
	 * so loadGroupMember runs on the main thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DATA_CHANGED) {
				loadGroupMember();
			}
		}

	};

	private void initViews() {
		groupInfoBack = (ImageView) findViewById(R.id.groupInfoBack);
		groupInfoBack.setOnClickListener(this);

		group_name_open = findViewById(R.id.group_name_open);
		group_name_open.setOnClickListener(this);

		group_name = (TextView) findViewById(R.id.group_name);
		group_name.setText(groupName);

		group_notdisturb = (CheckBox) findViewById(R.id.group_notdisturb);
		// setChecked runs before the listener is attached, so this initial state sends no update
		// request.
		if(groupInfo.getAllowdisturb()==1){
			group_notdisturb.setChecked(true);
		}else{
			group_notdisturb.setChecked(false);
		}
		group_notdisturb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Every toggle sends its new value at once: checked sends 1, unchecked
						// sends 0.
						if (isChecked) {
							changeDisturb(1);
						} else {
							changeDisturb(0);
						}
					}
				});

		group_del = (Button) findViewById(R.id.group_del);
		group_del.setOnClickListener(this);
		memberlist = (GridView) findViewById(R.id.memberlist);
		adapter = new MyBaseAdapter();

	}

	/**
	 * Posts only groupid and the flag; any reply toasts the server's message whatever its state,
	 * and a network error toasts change_fail.
	 */
	private void changeDisturb(int allowdisturb) {
		String method = "update.chat.group";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);
		params.put("allowdisturb", allowdisturb);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						ToastUtils.showToast(ret.getMsg());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.change_fail);
					}
				});
	}

	/**
	 * Dissolves the group. Only a reply with state 1 closes the screen, reusing the launching
	 * intent with finish=true and groupid; any other state leaves the screen open after the toast.
	 */
	private void deleteGroup() {
		String method = "set.chat.groupdel";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);
		params.put("userid", myId);
		params.put("usertype", myType);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						ToastUtils.showToast(ret.getMsg());
						if (ret.getState() == 1) {
							Intent intent=getIntent();
							intent.putExtra("finish", true);
							intent.putExtra("groupid", groupid);
							setResult(RESULT_OK,intent);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.change_fail);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back also returns RESULT_OK, but with finish=false, whereas leaving and dissolving set
		// it to true.
		case R.id.groupInfoBack:
			intent=getIntent();
			intent.putExtra("finish", false);
			setResult(RESULT_OK,intent);
			finish();
			break;
		// Request code 1 is the one onActivityResult matches. The editor receives the update
		// method, the "name" key and the ids, and info must be present to supply userid and
		// usertype.
		case R.id.group_name_open:
			intent = new Intent(this,EditActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("editlines", 1);
			bundle.putString("value", group_name.getText().toString());
			bundle.putString("title", "编辑群名称");
			bundle.putString("method", "update.chat.group");
			bundle.putString("key", "name");
			bundle.putInt("groupid", groupid);
			bundle.putInt("myID", myId);
			bundle.putInt("userid", info.getUserid());
			bundle.putInt("usertype", info.getUsertype());
			bundle.putInt("type", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			break;
		case R.id.group_del:
			// Only the owner (role 2) dissolves; everyone else leaves, as the button's label
			// says. role is 0 until getMyId finds this user, so before the members load the
			// button offers leaving.
			if(role!=2){
				new AlertDialog.Builder(this)
				.setMessage("确定要退群吗？")
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaving needs both the owner and this user's row loaded. It sends this
						// user's row id and userid with the owner's usertype and etype 0, and
						// etype 0 closes the screen once the reply arrives.
						if (ownerMember != null&&myMember!=null) {
							delGroupMember(myMember.getId(), myMember.getUserid(), ownerMember.getUsertype(),0);
						} else {
							ToastUtils.showToast("你还不是群成员。");
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// nothing
							}
						}).show();	
			}else{
				new AlertDialog.Builder(this)
				.setMessage("确定要解散该群吗？")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteGroup();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// nothing
							}
						}).show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without extras leaves groupNewName as it was.
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				groupNewName = extras.getString("newValue", groupName);
			}
		}
		// For request 1 the title is updated whatever the result code; if "newValue" is missing,
		// the title is set back to groupName.
		if (requestCode == 1 && groupNewName != null) {
			group_name.setText(groupNewName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Grid over memberList with one extra trailing tile for adding members. For example, with 3
	 * members getCount is 4: positions 0–2 are MEMBER_LIST and position 3 is MEMBER_ADD.
	 */
	private class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return memberList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the member; getView reads memberList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			if (position >= 0 && position < memberList.size()) {
				return MEMBER_LIST;
			} else {
				return MEMBER_ADD;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Two types make the grid recycle member tiles and the add tile separately.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// The holder is made once per inflated view and kept as its tag; recycled views get it
			// back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(GroupInfoActivity.this,
						R.layout.gridview_member_item, null);
				holder.memberPic = (NetworkImageView) convertView
						.findViewById(R.id.memberPic);
				holder.memberDel = (ImageView) convertView
						.findViewById(R.id.memberDel);
				holder.memberName = (TextView) convertView
						.findViewById(R.id.memberName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int type = getItemViewType(position);
			if (type == MEMBER_LIST) {
				final GroupMemberRet member = memberList.get(position);
				// When the icon is null no URL is set, and the default image below is shown.
				if (member.getIcon() != null) {
					holder.memberPic.setImageUrl(member.getIcon(),
							HttpManager.imageLoader);
				}
				holder.memberPic.setDefaultImageResId(R.drawable.list_user_pic);
				holder.memberPic.setErrorImageResId(R.drawable.list_user_pic);
				holder.memberName.setText(member.getName());
				// memberPic carries the holder so the long-press handler can reach it, and
				// holder.data records the member that showDelete acts on.
				holder.memberPic.setTag(holder);
				holder.data = member;

				holder.memberPic
						.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								ViewHolder holder = (ViewHolder) v.getTag();
								holder.memberDel.setTag(holder);
								// The remove badge appears only while role is not 0; the click
								// listener is attached either way.
								if(role!=0){
									holder.memberDel.setVisibility(View.VISIBLE);	
								}
								holder.memberDel
										.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												showDelete((ViewHolder) v
														.getTag());
											}
										});
								return true;
							}
						});
				holder.memberPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = null;
						int memberid = member.getUserid();
						int usertype = member.getUsertype();
						Bundle bundle = new Bundle();
						// Tapping one's own tile does nothing.
						if(memberid==myId){
							return;
						}
						// A usertype equal to USER_TYPE_DOCTOR opens FriendActivity, and any other
						// type opens FriendInfoActitity; both receive the same bundle.
						if (usertype == Constants.USER_TYPE_DOCTOR) {
							intent = new Intent(GroupInfoActivity.this,
									FriendActivity.class);
						} else {
							intent = new Intent(GroupInfoActivity.this,
									FriendInfoActitity.class);
						}
						bundle.putInt("doctorid", myId);
						bundle.putInt("userid", memberid);
						bundle.putString("portrait", member.getIcon());
						bundle.putString("realname", member.getName());
						bundle.putString("notename", member.getName());
						bundle.putInt("usertype", usertype);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
			} else {
				// The add tile reuses memberPic with the add drawable. createGroup false tells the
				// picker to add to this group; the list screen passes true to create one.
				holder.memberPic.setDefaultImageResId(R.drawable.add_picture_btn_selector);
				holder.memberPic.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						intent = new Intent(GroupInfoActivity.this,
								MemberPickActivity.class);
						Bundle data = new Bundle();
						data.putBoolean("createGroup", false);
						data.putInt("groupid", groupid);
						data.putSerializable(
								"memberList",
								(Serializable) memberList);
						intent.putExtras(data);
						// Started without a result; onResume's reload picks up any added members
						// when this screen returns.
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Keeps the tile in delteHolder for the dialog buttons. Cancel hides the badge. Confirm on
	 * another member sends a kick with this user's row id, the target's userid and usertype, and
	 * etype 1, then hides the badge. Confirm on oneself only shows a toast.
	 */
	protected void showDelete(final ViewHolder holder) {
		delteHolder = holder;
		new AlertDialog.Builder(this)
				.setMessage("确定踢出该成员吗？")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Until this user's own row is loaded, confirming does nothing.
								if(myMember!=null){
									if(delteHolder.data.getUserid()==myMember.getUserid()){
										ToastUtils.showToast("您不能对自己进行此操作。");
									}else{
										delGroupMember(myMember.getId(),delteHolder.data.getUserid(),delteHolder.data.getUsertype(),1);
										delteHolder.memberDel.setVisibility(View.GONE);
									}
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								delteHolder.memberDel.setVisibility(View.GONE);
							}
						}).show();
	}

	public class ViewHolder {
		private NetworkImageView memberPic;
		private ImageView memberDel;
		private TextView memberName;
		private GroupMemberRet data;
	}

	/**
	 * The tile last passed to showDelete; each new prompt overwrites it.
	 */
	private ViewHolder delteHolder;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so members are reloaded
		// after returning from the picker or a profile.
		handler.sendEmptyMessage(DATA_CHANGED);
	}

	/**
	 * Removes one member; etype is 0 from the leave dialog and 1 from the kick dialog.
	 */
	private void delGroupMember(int id, final int memberid, int type, final int etype) {
		Log.d("Moon", " myID : ----- " + myId);
		Log.d("Moon", " groupid : ----- " + groupid);
		Log.d("Moon", " userid : ----- " + memberid);
		Log.d("Moon", " usertype : ----- " + type);
		String method = "set.chat.userdel";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		params.put("groupid", groupid);
		params.put("userid", memberid);
		params.put("usertype", type);
		params.put("etype", etype);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Log.d("Moon", "resp ----- -: " + response);
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet result = resp
								.getDataOne(RespRet.class);
						ToastUtils.showToast(result.getMsg());
						// A state of 1 triggers a member reload through the handler.
						if (result.getState() == 1) {
							handler.sendEmptyMessage(DATA_CHANGED);
						}
						// With etype 0 the screen returns finish=true and groupid, whatever the
						// reply's state; a network error only shows a toast.
						if(etype==0){
							Intent intent=getIntent();
							intent.putExtra("finish", true);
							intent.putExtra("groupid", groupid);
							setResult(RESULT_OK,intent);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	/**
	 * Fetches members with sortype 0. A null or empty list leaves memberList and the grid
	 * unchanged, and getMyId does not run.
	 */
	private void loadGroupMember() {
		String method = "get.chat.user";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupid", groupid);
		params.put("sortype", 0);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						List<GroupMemberRet> result = new Gson()
								.fromJson(
										resp.data,
										new TypeToken<List<GroupMemberRet>>() {
										}.getType());
						if (result != null && result.size() > 0) {
							memberList = result;
							// Because the adapter is set here, the grid and its add tile first
							// appear when a member list arrives.
							memberlist.setAdapter(adapter);
							adapter.notifyDataSetChanged();
							// Must run after memberList is assigned, because it scans that list.
							getMyId();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}
	
	/**
	 * Own id comes from the "login" prefs. -1 matches no member, and then role and myMember keep
	 * earlier values. ownerMember ends as the last member with role 2.
	 */
	public void getMyId(){
	    SharedPreferences sharedPreferences=getSharedPreferences("login", MODE_PRIVATE);
	    int mDoctor=sharedPreferences.getInt("userId",-1);
		if(memberList!=null&&memberList.size()>0){
			for (GroupMemberRet ret:memberList) {
				if(mDoctor==ret.getUserid()){
					role=ret.getRole();
					myMember=ret;
				}
				if(ret.getRole()==2){
					ownerMember=ret;
				}
			}
		}
		// Non-owners get the leave label; the owner keeps the layout's default text.
		if(role!=2){
			group_del.setText("退出群");
		}
	}
}
