/*
 * Shows the signed-in doctor's contacts in a pinyin-sorted list and lets the user pick from it in
 * one of three modes chosen by the "word_key" extra. The referral mode asks the server to move a
 * patient to the picked doctor and opens ForOtherDonctor. The add-friend mode sends the chosen ids
 * to a friend group, and any other key returns the chosen contacts to the caller. Every mode loads
 * contacts with the get.doctor.friend request for the current usertype, merges them into the
 * shared list, and hands the sorted names, pinyin keys and key-to-name map to MemberPickerAdapter
 * or ChangeMemberPickerAdapter. In the two non-referral modes the three header tabs set usertype
 * and type and reload through chooseMode(). initViews() or initReferralViews() must run before any
 * load, because the loads use listInfo and header_right.
 */
package com.evnovio.fdoctor.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.StringVo;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.PinyinUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MemberPickerActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "MemberPickerActivity";

    /**
     * Adapter for the non-referral modes; it is built once on the first load and then refreshed in
     * place, so the choice mode it gets at that first load stays for the life of the screen.
     */
    private MemberPickerAdapter mAdapter;
    View header_left_icon, header_right;
    TextView header_title;
    Button choose_left, choose_center, choose_right;
    ListView listInfo;
    /**
     * Non-null when the caller passes a "tag" extra; confirm() then returns every checked contact,
     * and initDatas() gives the adapter multiple choice.
     */
    String Tag;

    /**
     * Pinyin keys for the contacts in list, rebuilt and sorted on each load; StringVo's own
     * ordering decides their order.
     */
    private List<StringVo> stringList = new ArrayList<StringVo>();
    /**
     * Sorted pinyin keys handed to the adapter; set to null when the last non-referral load found
     * no contacts.
     */
    private String[] stringArr;
    /**
     * Contacts of the current tab, shared by the three loaders and both adapters; cleared when a
     * load starts and filled when its answer arrives.
     */
    private List<HomePatientInfo> list;
    private LoginRet loginInfo;
    /**
     * Maps each pinyin key to the display name it was built from.
     */
    private Map<String, String> map = new HashMap<String, String>();
    /**
     * Contact kind sent with each load; starts as doctor, which the referral mode keeps because it
     * has no tabs, and is switched by the tab buttons.
     */
    int usertype = Constants.USER_TYPE_DOCTOR;
    /**
     * Mode key from the "word_key" extra: "chang_doctor", "add_friend", or any other value for a
     * plain pick.
     */
    String wordKey = "";
    private String title;
    /**
     * Compared against MemberPickerAdapter.SINGLE_CHOICE in confirm() to decide whether the result
     * carries data.
     */
    private int choiceMode = MemberPickerAdapter.MULTIPLE_CHOICE;
    private ChangeMemberPickerAdapter referralAdapter;
    SharedPreferences settings;
    /**
     * Holds the referral target's id, picture and name, read when a referral is confirmed.
     */
    SharedPreferences toDoctorSettings;
    String  chosenId;
    /**
     * Comma-separated ids collected in add-friend mode; only initViews() creates it, so it stays
     * null in referral mode.
     */
    StringBuilder sb = null;
    /**
     * Tab code passed to MemberPickerAdapter: 1 for doctors, 2 for patients, 3 for family members,
     * 0 until a tab is clicked.
     */
    int type = 0;
    /**
     * Resolves the login, reads the mode extras, builds the views for that mode and starts the
     * first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("m_doctor", 0);
        toDoctorSettings = getSharedPreferences("m_todoctor", 0);

        setContentView(R.layout.activity_member_picker);

        loginInfo = ((MainApplication) getApplication()).getLoginInfo();
        // Falls back to the stored login when the application holds none, because every load sends
        // loginInfo.userId.
        if (loginInfo == null) {
            loginInfo = new LoginRet();
            loginInfo.loadPreference(this);
        }
        if(getIntent()!=null){
        	wordKey = getIntent().getStringExtra("word_key");
        	Tag = getIntent().getStringExtra("tag");
        }
        
        // The "choiceMode" extra overrides the default; the referral default comes from
        // ChangeMemberPickerAdapter, the others from MemberPickerAdapter.
        if ("chang_doctor".equals(wordKey)) {
        	choiceMode = getIntent().getIntExtra("choiceMode", ChangeMemberPickerAdapter.SINGLE_CHOICE);
        	title = "转诊";
        	initReferralViews();
        } else if("add_friend".equals(wordKey)){
        	choiceMode = getIntent().getIntExtra("choiceMode", MemberPickerAdapter.MULTIPLE_CHOICE);
        	title = "所有联系人";
        	initViews();
        } else {
        	choiceMode = getIntent().getIntExtra("choiceMode", MemberPickerAdapter.MULTIPLE_CHOICE);
        	title = getIntent().getStringExtra("title");
            initViews();
        }
        
        // In the non-referral modes initViews() has already loaded once through its center-tab
        // click, so this sends a second request for the same tab.
        chooseMode();
        
    }
    /**
     * Dispatches a load for the current usertype according to the mode; called at start-up and by
     * each tab click.
     */
    private void chooseMode(){
    	if ("chang_doctor".equals(wordKey)) {
        	initReferralDatas();
        } else if("add_friend".equals(wordKey)){
        	initEventAddFriend();
        } else {
        	initDatas();
        }
    }
    /**
     * Loads contacts for add-friend mode, always with a multiple-choice adapter, and replaces the
     * header_right listener that initViews() set, so confirming sends the picks to the server
     * instead of calling confirm().
     */
    private void initEventAddFriend(){
    	if (list == null){
            list = new ArrayList<HomePatientInfo>();
        }
    	// Clearing before the answer arrives empties the visible rows as soon as a tab changes.
    	list.clear();
    	if (mAdapter == null) {
            mAdapter = new MemberPickerAdapter(this, stringArr, map, list, MemberPickerAdapter.MULTIPLE_CHOICE,type);
            listInfo.setAdapter(mAdapter);
        }
        
        String method = "get.doctor.friend";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		paramsMap.put("usertype", usertype);
		final int shown = usertype;
		HttpManager.getInstance(this).request(
        		method, paramsMap, new Response.Listener<String>() {
        			@Override
        			public void onResponse(String response) {
        				// A tab's list that comes after another tab was chosen is dropped.
        				if (shown != usertype) {
        					return;
        				}
        				String json = HttpParamTools.getJson(response);
        				Resp resp = Resp.fromJson(json);
        				// resp.data is parsed as a JSON array of Friend; an empty or missing array
        				// adds nothing, and sortList() then clears the adapter.
        				List<Friend> friendList = new Gson().fromJson(resp.data, new TypeToken<List<Friend>>(){}.getType());
        				if(CollectionUtils.isNotEmpty(friendList)){
        					for (Friend friend : friendList) {
								if(friend != null){
									HomePatientInfo info = null;
									// Merges by user id: a friend already in list, as when two
									// loads for the same tab both answer, keeps its existing row
									// and the new entry is ignored.
									for(HomePatientInfo homePatientInfo : list){
										if(homePatientInfo.getUserId() == friend.getUserid()){
											info = homePatientInfo;
											break;
										}
									}
									if(info == null){
										info = new HomePatientInfo();
										info.setUserId(friend.getUserid());
										info.setIcon(friend.getIcon());
										info.setName(friend.getRealName());
										info.setNotename(friend.getNotename());
										list.add(info);
									}
								}
							}
        				}
        				sortList();
        			}
        		}, new Response.ErrorListener() {
        			@Override
        			public void onErrorResponse(VolleyError error) {
        			}
        		});
		
		header_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Builds "id1,id2,..." from the adapter's picks; ids 12 and 34 give "12,34," and
		        // the trailing comma is removed below, leaving "12,34". When nothing is picked
		        // nothing is sent and the screen stays open.
		        for (int i = 0; i < mAdapter.getChooseId().size(); i++) {
		        	chosenId = mAdapter.getChooseId().get(i)+"";
		        	sb.append(chosenId+",");
		        }
		        if (sb != null && sb.length() > 0) {
		        	sb.deleteCharAt(sb.length()-1);
		        	AddFriendNameReq(sb);
		        	finish();
		        }
		    }
		});
    }
    
    /**
     * Loads contacts for the plain pick; the adapter takes choiceMode unless a tag was given.
     */
    private void initDatas() {
    	if (list == null){
            list = new ArrayList<HomePatientInfo>();
        }
    	list.clear();
        if (mAdapter == null) {
            // A tagged pick (the group message's receivers) returns every member checked, so its
            // rows are checked freely.
            mAdapter = new MemberPickerAdapter(this, stringArr, map, list, Tag == null ? choiceMode : MemberPickerAdapter.MULTIPLE_CHOICE,type);
            listInfo.setAdapter(mAdapter);
        }
        String method = "get.doctor.friend";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		paramsMap.put("usertype", usertype);
		final int shown = usertype;
		HttpManager.getInstance(this).request(
        		method, paramsMap, new Response.Listener<String>() {
        			@Override
        			public void onResponse(String response) {
        				// A tab's list that comes after another tab was chosen is dropped.
        				if (shown != usertype) {
        					return;
        				}
        				// Same parse and merge as the add-friend load; only the adapter's choice
        				// mode differs.
        				String json = HttpParamTools.getJson(response);
        				Resp resp = Resp.fromJson(json);
						List<Friend> friendList = new Gson().fromJson(resp.data, new TypeToken<List<Friend>>(){}.getType());
        				if(CollectionUtils.isNotEmpty(friendList)){
        					for (Friend friend : friendList) {
								if(friend != null){
									HomePatientInfo info = null;
									for(HomePatientInfo homePatientInfo : list){
										if(homePatientInfo.getUserId() == friend.getUserid()){
											info = homePatientInfo;
											break;
										}
									}
									if(info == null){
										info = new HomePatientInfo();
										info.setUserId(friend.getUserid());
										info.setIcon(friend.getIcon());
										info.setName(friend.getRealName());
										info.setNotename(friend.getNotename());
										list.add(info);
									}
								}
							}
        				}
        				sortList();
        			}
        		}, new Response.ErrorListener() {
        			@Override
        			public void onErrorResponse(VolleyError error) {
        			}
        		});
    }
    /**
     * Same load as initDatas(), but it feeds ChangeMemberPickerAdapter and sorts with sortReferralList().
     */
    private void initReferralDatas() {
        if (list == null){
            list = new ArrayList<HomePatientInfo>();
        }
        list.clear();
        if (referralAdapter == null) {
        	referralAdapter = new ChangeMemberPickerAdapter(this, stringArr, map, list, choiceMode);
        	listInfo.setAdapter(referralAdapter);
        }
        String method = "get.doctor.friend";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		paramsMap.put("usertype", usertype);
		HttpManager.getInstance(this).request(
        		method, paramsMap, new Response.Listener<String>() {
        			@Override
        			public void onResponse(String response) {
        				// Unlike the two other loaders, this answer is not checked against the tab
        				// it was sent for, since the referral mode has no tabs.
        				String json = HttpParamTools.getJson(response);
        				Resp resp = Resp.fromJson(json);
        				List<Friend> friendList = new Gson().fromJson(resp.data, new TypeToken<List<Friend>>(){}.getType());
        				if(CollectionUtils.isNotEmpty(friendList)){
        					for (Friend friend : friendList) {
								if(friend != null){
									HomePatientInfo info = null;
									for(HomePatientInfo homePatientInfo : list){
										if(homePatientInfo.getUserId() == friend.getUserid()){
											info = homePatientInfo;
											break;
										}
									}
									if(info == null){
										info = new HomePatientInfo();
										info.setUserId(friend.getUserid());
										info.setIcon(friend.getIcon());
										info.setName(friend.getRealName());
										info.setNotename(friend.getNotename());
										list.add(info);
									}
								}
							}
        				}
        				sortReferralList();
        			}
        		}, new Response.ErrorListener() {
        			@Override
        			public void onErrorResponse(VolleyError error) {
        			}
        		});
    }
    /**
     * Sorts list, derives one pinyin key per contact and pushes names, keys and rows to mAdapter.
     * The first sort orders rows by the pinyin of their names; once each row carries its StringVo,
     * the later Collections.sort(list) re-sorts by HomePatientInfo's own ordering.
     */
    private void sortList() {  // 获取List按拼音首字母排序
        if (!CollectionUtils.isEmpty(list)){
			// 排序
			Collections.sort(list, new Comparator<HomePatientInfo>(){
				@Override
				public int compare(HomePatientInfo lhs, HomePatientInfo rhs) {
					return String.valueOf(PinyinUtil.converterToPinYin(lhs.getName())).compareTo(
							String.valueOf(PinyinUtil.converterToPinYin(rhs.getName())));
				}
			});
            stringList.clear();
            map.clear();
            // 初始化中文数据
            stringArr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                stringArr[i] = list.get(i).getName();
            }

            // 初始化拼音数据
            for (int i = 0; i < stringArr.length; i++){
                // A random UUID is appended so every key in map is unique; two contacts with the
                // same name get keys that differ only in the suffix, and both names stay in map.
                String pinyin = PinyinUtil.converterToPinYin(stringArr[i]) + UUID.randomUUID();
                StringVo stringVo = new StringVo(pinyin);
                stringList.add(stringVo);
                // Each row keeps its own StringVo, so a row and its key stay tied after both lists
                // are sorted.
                list.get(i).setStringVo(stringVo);
                map.put(pinyin,stringArr[i]);
            }
            // 排序拼音数据
            Collections.sort(stringList);
            // 排序列表数据
            Collections.sort(list);
            // 排序后的拼音数据
            stringArr = StringVo.toStringArray(stringList);

            mAdapter.setStringArr(stringArr);
            mAdapter.setList(list);
            // type is set on every load because the adapter only received the tab code that was
            // current at its first load.
            mAdapter.setType(type);
            mAdapter.notifyDataSetChanged();
        }else{
            // On an empty answer the adapter is still refreshed, so rows left from the previous
            // tab disappear.
            stringArr = null;
            mAdapter.setStringArr(stringArr);
            mAdapter.setList(list);
            mAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Same as sortList() for referralAdapter, except it does nothing when the list is empty.
     */
    private void sortReferralList() {  // 获取List按拼音首字母排序
        if (!CollectionUtils.isEmpty(list)){
			// 排序
			Collections.sort(list, new Comparator<HomePatientInfo>(){
				@Override
				public int compare(HomePatientInfo lhs, HomePatientInfo rhs) {
					return String.valueOf(PinyinUtil.converterToPinYin(lhs.getName())).compareTo(
							String.valueOf(PinyinUtil.converterToPinYin(rhs.getName())));
				}
			});
            stringList.clear();
            map.clear();
            // 初始化中文数据
            stringArr = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                stringArr[i] = list.get(i).getName();
            }

            // 初始化拼音数据
            for (int i = 0; i < stringArr.length; i++){
                String pinyin = PinyinUtil.converterToPinYin(stringArr[i]) + UUID.randomUUID();
                StringVo stringVo = new StringVo(pinyin);
                stringList.add(stringVo);
                list.get(i).setStringVo(stringVo);
                map.put(pinyin,stringArr[i]);
            }
            // 排序拼音数据
            Collections.sort(stringList);
            // 排序列表数据
            Collections.sort(list);
            // 排序后的拼音数据
            stringArr = StringVo.toStringArray(stringList);

            referralAdapter.setStringArr(stringArr);
            referralAdapter.setList(list);
            referralAdapter.notifyDataSetChanged();
        }
    }
    /**
     * Binds the header and three tab buttons to onClick(), then clicks the center tab, which
     * selects patients and runs the first load. listInfo is looked up before that click because
     * the load attaches the adapter to it.
     */
    private void initViews() {
    	header_left_icon = findViewById(R.id.header_left_icon);
    	header_right = findViewById(R.id.header_right);
    	header_title = (TextView) findViewById(R.id.header_title);
    	choose_left = (Button) findViewById(R.id.choose_left);
    	choose_center = (Button) findViewById(R.id.choose_center);
    	choose_right = (Button) findViewById(R.id.choose_right);
    	sb = new StringBuilder();
        if(!TextUtils.isEmpty(title)){
        	header_title.setText(title);
        }
        header_left_icon.setOnClickListener(this);
        header_right.setOnClickListener(this);
        choose_left.setOnClickListener(this);
        choose_center.setOnClickListener(this);
        choose_right.setOnClickListener(this);
        listInfo = (ListView) findViewById(R.id.listInfo);
        choose_center.performClick();
    }
    /**
     * Referral layout: the tab row is hidden, so usertype stays doctor, and header_right confirms
     * the referral instead of calling confirm().
     */
    private void initReferralViews() {
    	header_left_icon = findViewById(R.id.header_left_icon);
    	header_right = findViewById(R.id.header_right);
    	header_title = (TextView) findViewById(R.id.header_title);
    	choose_left = (Button) findViewById(R.id.choose_left);
    	findViewById(R.id.chooseLL).setVisibility(View.GONE);
        if(!TextUtils.isEmpty(title)){
        	header_title.setText(title);
        }
        header_left_icon.setOnClickListener(this);
        header_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The referral request is sent and the next screen started without waiting for the
				// answer. Reusing getIntent() with a new class carries the caller's extras over,
				// and the target's picture and name are added from the m_todoctor preferences.
				if (referralAdapter.isPicked()) {
					startChangeDoctorReq();
					Intent intent = getIntent().setClass(MemberPickerActivity.this, ForOtherDonctor.class);
					intent.putExtra("todoctor_pic", toDoctorSettings.getString("todoctor_pic", ""));
					intent.putExtra("todoctor_name", toDoctorSettings.getString("todoctor_name", ""));
					
					startActivity(intent);
					finish();
				} else {
					Toast.makeText(MemberPickerActivity.this, "请选择转诊医生", Toast.LENGTH_SHORT).show();
				}
			}
		});
        listInfo = (ListView) findViewById(R.id.listInfo);
    }
    /**
     * Header back closes the screen and header confirm calls confirm(); each tab button restyles
     * all three buttons, sets usertype and type, and reloads through chooseMode().
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_left_icon:
                finish();
                break;
            case R.id.header_right:
                confirm();
                break;
            case R.id.choose_left:
            	choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
            	choose_left.setTextColor(getResources().getColor(android.R.color.white));
            	choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
            	choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
            	choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	usertype = Constants.USER_TYPE_DOCTOR;
            	type = 1;
            	chooseMode();
                break;
            case R.id.choose_center:
            	choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
            	choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	choose_center.setBackgroundResource(R.drawable.choose_center_bg);
            	choose_center.setTextColor(getResources().getColor(android.R.color.white));
            	choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
            	choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	usertype = Constants.USER_TYPE_PATIENT;
            	type = 2;
            	chooseMode();
                break;
            case R.id.choose_right:
            	choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
            	choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
            	choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            	choose_right.setBackgroundResource(R.drawable.top_choose_right_b);
            	choose_right.setTextColor(getResources().getColor(android.R.color.white));
            	
            	usertype = Constants.USER_TYPE_FAMILY_MEMBER;
            	type = 3;
            	chooseMode();
                break;
        }
    }

    /**
     * In single-choice mode the picks go back in the result Intent. With a tag it holds the map of
     * chosen contacts under "data" and their ids under "id"; without one, only the contact for the
     * first id in getChooseId(). With nothing picked the Intent is empty but the result is still
     * RESULT_OK. In multiple-choice mode the result carries no data.
     */
    private void confirm() {
        if (choiceMode == MemberPickerAdapter.SINGLE_CHOICE) {
            Intent intent =  new Intent();
            if (mAdapter != null && CollectionUtils.isNotEmpty(mAdapter.getChooseId())) {
            	if(Tag!=null){
            		Map<Integer, HomePatientInfo> patients = mAdapter.getChoosePatients();
            		ArrayList<Integer> ids = mAdapter.getChooseId();
            		MerBerPickerMap pickerMap = new MerBerPickerMap();
            		pickerMap.setMap(patients);
            		Bundle bundle = new Bundle();
            		bundle.putSerializable("data", pickerMap);
            		intent.putIntegerArrayListExtra("id", ids);
            		intent.putExtras(bundle);
            	} else {
            		// getChoosePatients() is keyed by user id, so the first chosen id selects its
            		// contact.
            		HomePatientInfo info = mAdapter.getChoosePatients().get(mAdapter.getChooseId().get(0));
            		intent.putExtra("data", info);
            	}
            }
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }
    
    private void startChangeDoctorReq() {
        String method = "set.doctor.referral";
        int mDoctor = settings.getInt("m_doctor", 0);
        int mUserId = settings.getInt("painer", 0);
        Map<String, Object> params = new HashMap<String, Object>();
        

        params.put("doctorid", mDoctor);
        params.put("userid", mUserId);
        params.put("todoctorid", toDoctorSettings.getInt("todoctor_id", 0));
      
        HttpManager.getInstance(this).request(
                method, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
                        Log.d(TAG, "=====> Logout resp: " + json);
                        Resp resp = Resp.fromJson(json);
                        // State 1 is the only value treated as success; any other value shows the
                        // failure toast.
                        RespRet ret = resp.getDataOne(RespRet.class);
                        if(ret.getState() != 1){
                        	Toast.makeText(MemberPickerActivity.this, "转诊失败", Toast.LENGTH_LONG).show();
    					}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	Toast.makeText(MemberPickerActivity.this, "转诊失败", Toast.LENGTH_LONG).show();
                    }
                });
    }
    
    /**
     * Sends the comma-separated ids to be moved into the friend group named by the
     * "friend_group_id" extra, 0 when absent; the doctor id comes from the "login" preferences, -1
     * when absent.
     */
    private void AddFriendNameReq(StringBuilder sb) {
        String method = "set.doctor.movefriend";
        Map<String, Object> params = new HashMap<String, Object>();
        SharedPreferences settings = getSharedPreferences("login", 0);
        int userId = settings.getInt("userId", -1);
        params.put("doctorid", userId);
        params.put("groupid", getIntent().getIntExtra("friend_group_id", 0));
        params.put("userids", sb);
      
        HttpManager.getInstance(this).request(
                method, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
                        Log.d(TAG, "=====> Logout resp: " + json);
                        Resp resp = Resp.fromJson(json);
                        RespRet ret = resp.getDataOne(RespRet.class);
                        if(!TextUtils.isEmpty(ret.getMsg())){
                        // The application context is used for this toast because it stays valid
                        // after this screen has finished, which happens right after the request is
                        // sent.
                        Toast.makeText(MemberPickerActivity.this.getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
                       }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// Shown only when the request itself fails; a server answer with an empty
                    	// message shows nothing.
                    	Toast.makeText(MemberPickerActivity.this, "添加好友失败", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
