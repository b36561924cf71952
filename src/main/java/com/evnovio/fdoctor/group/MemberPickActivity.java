/*
 * Lets the signed-in doctor pick contacts from three tabs (doctors, patients, family members),
 * then either creates a new chat group with them or adds them to an existing one. Each tab's list
 * is fetched once by LoadFriendInfos and kept in its own field. setFriendList shows a list and
 * marks people already in the group passed in as memberList, and a letter index built with
 * getSection lets LetterView jump within the list. The usertype field ties these together: it
 * names the visible tab, lets stale replies be dropped and picks the list that getSection reads.
 * Tapping add_member runs CreateGroup, which gathers the picks from all three lists into one
 * request.
 */
package com.evnovio.fdoctor.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.GroupMemberRet;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.search.LetterView;
import com.evnovio.fdoctor.search.LetterView.OnLetterChangeListener;
import com.evnovio.fdoctor.search.SearchExcuteActivity;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.ListUtils;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberPickActivity extends Activity implements OnClickListener,
		OnLetterChangeListener, Runnable {

	private static final String TAG = "MemberPickActivity";
	private ImageView pickBack;
	private TextView memberPickTitle;
	private Button choose_left;
	private Button choose_center;
	private Button choose_right;
	private ListView myMemberList;
	private LetterView letter;
	/**
	 * Maps a section letter to the list index of the first contact in that section; it is rebuilt
	 * whenever a tab's list is shown.
	 */
	private HashMap<String, Integer> section;
	/**
	 * Letter bubble added straight to the WindowManager rather than to the layout, so it must be
	 * removed in onDestroy.
	 */
	private TextView overlay;
	private WindowManager manager;
	/**
	 * Milliseconds the letter bubble stays visible after the last letter change.
	 */
	private static final long DELAY = 1500;
	private Handler handler = new Handler();
	/**
	 * The three per-tab lists are kept after loading, so picks made in one tab survive switching
	 * to another tab and are all read by CreateGroup.
	 */
	private List<Friend> doctorInfos = new ArrayList<Friend>();
	private List<Friend> patientInfos = new ArrayList<Friend>();
	private List<Friend> relaveInfos = new ArrayList<Friend>();
	private MemberListAdapter adapter;
	private LoginRet loginInfo;
	private int doctorid;
	/**
	 * Tab currently shown; it is also the list getSection reads and the test that lets a reply for
	 * a tab no longer shown be ignored.
	 */
	private int usertype;
	private View search_container;
	private TextView add_member;
	private boolean createGroup;
	private String title;
	private View layout01;
	private View layout02;
	private List<Friend> members = new ArrayList<>();
	/**
	 * One hand-built JSON object per chosen member, joined into the joinuserids parameter; both
	 * lists are rebuilt on every add_member tap.
	 */
	private List<String> membersJson = new ArrayList<>();
	private int groupid;
	/**
	 * Members already in the group, from the memberList extra; used only by isIn to mark them, and
	 * may be null.
	 */
	private List<GroupMemberRet> origin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_member_pick);
		// Login info comes from the application object, falling back to saved preferences when the
		// application holds none.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}

		Bundle data = getIntent().getExtras();
		createGroup = data.getBoolean("createGroup", false);
		groupid = data.getInt("groupid");
		doctorid = loginInfo.userId;
		origin = (List<GroupMemberRet>) data.getSerializable("memberList");
		title = data.getString("title");
		// The doctor tab is loaded first; the reply arrives later through the listener, which uses
		// the views set up by initViews.
		LoadFriendInfos(doctorid, Constants.USER_TYPE_DOCTOR);
		initViews();
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		layout01 = findViewById(R.id.layout01);
		layout02 = findViewById(R.id.layout02);
		// A friend extra means the group is built around one given patient, who CreateGroup adds
		// to the member list.
		if (getIntent().getSerializableExtra("friend") != null) {
			layout01.setVisibility(View.GONE);
			layout02.setVisibility(View.GONE);
		}
		pickBack = (ImageView) findViewById(R.id.pickBack);
		memberPickTitle = (TextView) findViewById(R.id.memberPickTitle);
		if (createGroup) {
			memberPickTitle.setText(R.string.add_new_group);
		}
		// A passed title overrides the create-group title, since it is set second.
		if (title != null) {
			memberPickTitle.setText(R.string.add_new_memberpick);
		}
		add_member = (TextView) findViewById(R.id.add_member);
		choose_left = (Button) findViewById(R.id.choose_left);
		choose_center = (Button) findViewById(R.id.choose_center);
		choose_right = (Button) findViewById(R.id.choose_right);
		search_container = findViewById(R.id.search_container);
		myMemberList = (ListView) findViewById(R.id.myMemberList);

		pickBack.setOnClickListener(this);
		add_member.setOnClickListener(this);
		choose_left.setOnClickListener(this);
		choose_center.setOnClickListener(this);
		choose_right.setOnClickListener(this);
		search_container.setOnClickListener(this);
		letter = (LetterView) findViewById(R.id.letter);
		letter.setOnLetterChangeListener(this);

		/**
		 * 把弹层字体放置在中间
		 */
		overlay = (TextView) LayoutInflater.from(this).inflate(
				R.layout.search_popup_char, null);
		overlay.setVisibility(View.GONE);
		// Not focusable and not touchable, so the bubble floats over the list without taking input
		// from it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		manager.addView(overlay, lp);
		section = new HashMap<>();
	}

	private void LoadFriendInfos(int doctorid, final int type) {
		// Set before the request goes out, so a tab tapped while it is in flight changes usertype
		// and its reply is dropped.
		this.usertype = type;
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", doctorid);
		paramsMap.put("sortype", 0);
		paramsMap.put("usertype", usertype);
		String method = "get.doctor.friend";
		HttpManager.getInstance(this).request(method, paramsMap,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A tab left before its list came is loaded again when it is tapped.
						if (type != usertype) {
							return;
						}
						String json = HttpParamTools.getJson(response);
						// 提取Resp类的对象，方便后面分层获取
						Resp resp = Resp.fromJson(json);
						Log.d(TAG, "=====> Resp: " + resp);
						// resp.data is the JSON array of contacts; Gson needs a TypeToken to keep
						// the Friend element type of the generic list.
						List<Friend> frends = new Gson().fromJson(resp.data,
								new TypeToken<List<Friend>>() {
								}.getType());
						Log.d(TAG, "=====> frendsresp.data: " + resp.data);
						// A reply holding no list is an empty one.
						if (frends == null) {
							frends = new ArrayList<Friend>();
						}
						// The usertype field names the tab shown, which is the one this list is for.
						if (usertype == Constants.USER_TYPE_DOCTOR) {
							doctorInfos = frends;
							setFriendList(doctorInfos);
							if (doctorInfos.size() == 0) {
								letter.setVisibility(View.GONE);
							} else {
								letter.setVisibility(View.VISIBLE);
								// Index 0 always starts a section because getSection(-1) returns
								// "-1"; later items start one when their letter differs from the
								// previous item's and has no entry yet. Example: if items 1 and 2
								// give "L" and "W", the map becomes {sections[0]:0, "L":1, "W":2}.
								section.clear();
								for (int i = 0; i < doctorInfos.size(); i++) {
									String pre_section = getSection(i - 1);
									String cur_section = getSection(i);
									if (!pre_section.equals(cur_section)) {
										if (!section
												.containsKey(cur_section)) {
											section.put(cur_section, i);
										}
									}
								}
							}
						} else if (usertype == Constants.USER_TYPE_PATIENT) {
							patientInfos = frends;
							setFriendList(patientInfos);
							if (patientInfos.size() == 0) {
								letter.setVisibility(View.GONE);
							} else {
								letter.setVisibility(View.VISIBLE);
								section.clear();
								for (int i = 0; i < patientInfos.size(); i++) {
									String pre_section = getSection(i - 1);
									String cur_section = getSection(i);
									if (!pre_section.equals(cur_section)) {
										if (!section
												.containsKey(cur_section)) {
											section.put(cur_section, i);
										}
									}
								}
							}
						} else {
							relaveInfos = frends;
							setFriendList(relaveInfos);
							if (relaveInfos.size() == 0) {
								letter.setVisibility(View.GONE);
							} else {
								letter.setVisibility(View.VISIBLE);
								section.clear();
								for (int i = 0; i < relaveInfos.size(); i++) {
									String pre_section = getSection(i - 1);
									String cur_section = getSection(i);
									if (!pre_section.equals(cur_section)) {
										if (!section
												.containsKey(cur_section)) {
											section.put(cur_section, i);
										}
									}
								}
							}
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Nothing is stored on failure, so the tab's list stays empty and tapping
						// the tab again requests it once more.
						ToastUtils.showToast(R.string.load_contact_failed);
					}
				});
	}

	private void setFriendList(List<Friend> infos) {
		Log.d(TAG, String.valueOf(infos));
		if (infos != null) {
			for (int i = 0; i < infos.size(); i++) {
				// Friends already in the group get picked = -1, which keeps them apart from the
				// picked = 1 test in CreateGroup; this changes the cached Friend objects
				// themselves.
				if (isIn(infos.get(i))) {
					infos.get(i).setPicked(-1);
				}
			}
		}
		// A new adapter is made on every call, so switching tabs always replaces the list
		// contents.
		adapter = new MemberListAdapter(this);
		adapter.setData(infos);
		myMemberList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the letter sections for a cached tab list, as the response handler does for a
	 * loaded one; usertype must already name that tab.
	 */
	private void setSections(List<Friend> infos) {
		section.clear();
		for (int i = 0; i < infos.size(); i++) {
			String cur_section = getSection(i);
			if (!getSection(i - 1).equals(cur_section) && !section.containsKey(cur_section)) {
				section.put(cur_section, i);
			}
		}
	}

	private boolean isIn(Friend info) {
		// Linear scan by user id; an empty or null origin means nobody is marked.
		if (origin != null && origin.size() > 0) {
			for (int i = 0; i < origin.size(); i++) {
				if (origin.get(i).getUserid() == info.getUserid()) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}

	private void CreateGroup() {
		// A tap after a failed request collects the picks afresh.
		members.clear();
		membersJson.clear();
		for (Friend info : doctorInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			// Every contact in the list, picked or not, is stamped with the type of the tab it
			// came from, and that type is sent in the JSON below.
			info.setType(Constants.USER_TYPE_DOCTOR);
		}
		for (Friend info : patientInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			info.setType(Constants.USER_TYPE_PATIENT);
		}
		for (Friend info : relaveInfos) {
			if (info.getPicked() == 1) {
				members.add(info);
			}
			info.setType(Constants.USER_TYPE_FAMILY_MEMBER);
		}
		// The patient from the friend extra is always added, whatever tabs were picked, and keeps
		// the type it already carries.
		Friend patient = (Friend) getIntent().getSerializableExtra("friend");
		if (patient != null) {
			members.add(patient);
		}
		// Each entry is built by string concatenation with both values quoted, e.g. userid 12
		// gives {"id":"12","type":"…"} with the contact's type as a string.
		for (Friend info : members) {
			String json = "{\"id\":\"" + info.getUserid() + "\"" + ",\"type\":"
					+ "\"" + info.getType() + "\"" + "}";
			membersJson.add(json);
		}
		// createGroup chooses between making a new group (set.chat.group) and adding members to
		// groupid (set.chat.groupuser).
		if (createGroup) {
			String method = "set.chat.group";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("userid", doctorid);
			paramsMap.put("usertype", Constants.USER_TYPE_DOCTOR);
			paramsMap.put("flag", 0);
			if (patient == null) {
				paramsMap.put("name", "未命名");
			} else {
				paramsMap.put("name", "患者" + patient.getRealName() + "的会诊");
			}
			// 用户身份(0病人、1家属、2医生)
			paramsMap.put("joinuserids", "[" + ListUtils.listToString(membersJson) + "]");
			Log.d("joinuserids", "===>"
					+ ListUtils.listToString(membersJson));
			HttpManager.getInstance(this).request(method, paramsMap,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							String json = HttpParamTools.getJson(response);
							// 提取Resp类的对象，方便后面分层获取
							Resp resp = Resp.fromJson(json);
							// curid in the reply is used as the new group's id.
							SendResult result = resp
									.getDataOne(SendResult.class);
							ToastUtils.showToast(result.getMsg());
							Intent intent = new Intent(MemberPickActivity.this,
									GroupChatActivity.class);
							Bundle data = new Bundle();
							// The group record for the chat screen is built locally with the same
							// name sent in the request, instead of being fetched again.
							GroupListRet groupInfo = new GroupListRet();
							groupInfo.setGroupid(result.getCurid());
							Friend patient = (Friend) getIntent()
									.getSerializableExtra("friend");
							if (patient == null) {
								groupInfo.setName("未命名");
							} else {
								groupInfo
										.setName("患者" + patient.getRealName() + "的会诊");
							}
							groupInfo.setUserid(doctorid);
							groupInfo.setUsertype(Constants.USER_TYPE_DOCTOR);
							data.putSerializable("groupInfo", groupInfo);
							intent.putExtras(data);
							startActivity(intent);
							finish();
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// On failure the activity stays open with the picks intact, so the
							// user can tap add_member again.
							ToastUtils.showToast(error.getMessage());
						}
					});
		} else {
			String method = "set.chat.groupuser";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("groupid", groupid);
			paramsMap.put("userid", doctorid);
			paramsMap.put("usertype", Constants.USER_TYPE_DOCTOR);
			paramsMap.put("joinuserids", "[" + ListUtils.listToString(membersJson) + "]");
			Log.d("joinuserids", "===>"
					+ ListUtils.listToString(membersJson));
			HttpManager.getInstance(this).request(method, paramsMap,
					new Listener<String>() {
						@Override
						public void onResponse(String response) {
							String json = HttpParamTools.getJson(response);
							// 提取Resp类的对象，方便后面分层获取
							Resp resp = Resp.fromJson(json);
							RespRet ret = resp.getDataOne(RespRet.class);
							ToastUtils.showToast(ret.getMsg());
							// Closing returns the user to the screen that opened this picker.
							finish();
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							ToastUtils.showToast(error.getMessage());
						}
					});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_container:
			Intent intent = new Intent(this, SearchExcuteActivity.class);
			intent.putExtra("doctorid", loginInfo.userId);
			intent.putExtra("doctorIcon", loginInfo.icon);
			startActivity(intent);
			break;
		case R.id.pickBack:
			finish();
			break;
		case R.id.add_member:
			CreateGroup();
			break;
		case R.id.choose_left:
			changeChoose();
			choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
			choose_left.setTextColor(getResources().getColor(
					android.R.color.white));
			// An empty cached list triggers a reload, which sets usertype itself; otherwise
			// usertype must be set before setSections, since getSection reads the list that
			// usertype names.
			if (doctorInfos == null || doctorInfos.size() == 0) {
				LoadFriendInfos(doctorid, Constants.USER_TYPE_DOCTOR);
			} else {
				usertype = Constants.USER_TYPE_DOCTOR;
				setFriendList(doctorInfos);
				setSections(doctorInfos);
				// The letter bar can be shown without a check here because this branch runs only
				// for a non-empty list.
				letter.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_center:
			changeChoose();
			choose_center.setBackgroundResource(R.drawable.choose_center_bg);
			choose_center.setTextColor(getResources().getColor(
					android.R.color.white));
			if (patientInfos == null || patientInfos.size() == 0) {
				LoadFriendInfos(doctorid, Constants.USER_TYPE_PATIENT);
			} else {
				usertype = Constants.USER_TYPE_PATIENT;
				setFriendList(patientInfos);
				setSections(patientInfos);
				letter.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.choose_right:
			changeChoose();
			choose_right.setBackgroundResource(R.drawable.top_choose_right_b);
			choose_right.setTextColor(getResources().getColor(
					android.R.color.white));
			if (relaveInfos == null || relaveInfos.size() == 0) {
				LoadFriendInfos(doctorid, Constants.USER_TYPE_FAMILY_MEMBER);
			} else {
				usertype = Constants.USER_TYPE_FAMILY_MEMBER;
				setFriendList(relaveInfos);
				setSections(relaveInfos);
				letter.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	private void changeChoose() {
		// Resets all three tab buttons to the unselected look, so the caller only has to highlight
		// the tapped one.
		choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
		choose_left.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
		choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
		choose_center.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
		choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
		choose_right.setTextColor(getResources().getColor(
				android.R.color.holo_green_light));
	}

	@Override
	public void onLetterChange(String s) {
		// Letters with no entry leave the list where it is but still flash in the bubble.
		if (section.containsKey(s)) {
			myMemberList.setSelection(section.get(s));
		}
		overlay.setText(s);
		overlay.setVisibility(View.VISIBLE);
		// Removing the pending hide before posting a new one means the bubble disappears DELAY ms
		// after the last letter change, not after the first.
		handler.removeCallbacks(this);
		handler.postDelayed(this, DELAY);
	}

	@Override
	public void run() {
		// Runs on the handler DELAY ms after the last letter change, with this activity posted as
		// the Runnable.
		overlay.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Needed because the overlay was added to the WindowManager by hand; the window would stay
		// attached otherwise.
		manager.removeView(overlay);
	}

	/**
	 * 获得position索引的数据源数组元素的所属拼音首字母位置
	 */
	private String getSection(int position) {
		String s;
		// "-1" marks the place before the first item, so it never matches a real section and index
		// 0 always opens a section.
		if (position < 0) {
			s = "-1";
		} else if (position == 0) {
			// Position 0 always gets the first section letter, whatever the first contact's name
			// is.
			s = LetterView.sections[0];
		} else {
			// Reads the list of the tab named by usertype; any other value falls back to the
			// doctor list.
			switch (usertype) {
			case Constants.USER_TYPE_PATIENT:
				s = LetterView.getSection(patientInfos.get(position)
						.getRealName());
				break;
			case Constants.USER_TYPE_FAMILY_MEMBER:
				s = LetterView.getSection(relaveInfos.get(position)
						.getRealName());
				break;
			case Constants.USER_TYPE_DOCTOR:
				s = LetterView.getSection(doctorInfos.get(position)
						.getRealName());
				break;

			default:
				s = LetterView.getSection(doctorInfos.get(position)
						.getRealName());
				break;
			}
		}
		return s;
	}

}
