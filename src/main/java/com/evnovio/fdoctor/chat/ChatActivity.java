/*
 * Runs a one-to-one chat screen between the logged-in doctor and one partner whose ids, name and
 * icons arrive as intent extras. Messages come from three places: the local chat-log provider
 * (loaded after the partner's profile is fetched), the server chat log (fetched from the message
 * id held in a pending socket notification), and the doctor's own sends, which are shown at once
 * and stored once the server confirms. All of these feed the shared mDataArrays list behind a
 * ChatMsgViewAdapter, and each change is followed by initNeedShowTimeField and a scroll to the
 * last row. Text, emoji tags, recorded audio, photos and the doctor's weekly schedule are all sent
 * through send. A popup menu on the header icon opens the medical history, a consultation group
 * picker or a referral picker.
 */
package com.evnovio.fdoctor.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.PortraitMenuActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.extend.MedicalHistoryActivity;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.group.MemberPickActivity;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.FriendInfo;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.SocketMessage;
import com.evnovio.fdoctor.model.WeeklySchedule;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.sound.AudioManager;
import com.evnovio.fdoctor.sound.RecorderManager;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.CollectionUtils;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.image.ImageUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as its own dialog dismiss listener, but the onDismiss body does nothing; the upload
 * dialogs set their own listeners instead.
 */
public class ChatActivity extends Activity implements DialogInterface.OnDismissListener {
    private static final String TAG = "ChatActivity";
    private AudioManager m_Player = null; // 留声机

    private int m_DoctorId = 0; // 医生ID
    /**
     * Chat partner id from the "userid" extra. While it is 0, removeMessage skips every pending
     * notification, and it is also the selection argument for the local chat-log query.
     */
    private int m_UserId = 0;
    private int m_UserType = 0;
    private String m_Name;
    private String m_FriendIcon;
    private String m_DoctorIcon;
    private FriendInfo m_FriendInfo;

    private TextView mHeaderTitle;
    private View goBack;
    private ImageView myCard;
    private int tag;
    private PopupWindow pwMyPopWindow;
    private ListView lvPopupList;
    /**
     * Used as a multiplier in iniPopupWindow: the popup height is (measured list height + 20)
     * times this value.
     */
    private int NUM_OF_VISIBLE_LIST_ROWS = 4;
    List<Map<String, String>> moreList;
    private Friend friends;

    protected ProgressDialog m_UploadDialog = null;// 上传等待框
    /**
     * Holds the camera output path between the capture request and its result in onActivityResult,
     * because the capture result carries no path of its own.
     */
    protected String m_UploadPath = null;

    protected GridLayout[] m_ExpressionInput = null;    // 表情图标列表

    protected FrameLayout frameLayout1;
    InputMethodManager imm;
    private ListView mListView;
    /**
     * Cache key for the recent-patients list, built in onCreate as "near" plus the logged-in id,
     * so each doctor account keeps its own cached list.
     */
    String NEAR = "";
    int doctorid;
    /**
     * Taken from the "friend" extra; send rewrites its preview fields and stores a copy of it in
     * the NEAR cache after each confirmed send.
     */
    HomePatientInfo patientInfo;
    Button pic_btn;

    /**
     * what codes for m_Handler: a toast, a delayed emoji panel show, an audio send after upload,
     * and a delayed scroll to the end of the list.
     */
    protected static final int MSG_SHOW_TOAST = 0x01;
    protected static final int MSG_SHOW_EXPRESSION = 0x02;
    protected static final int MSG_SEND_AUDIO = 0x03;
    protected static final int MSG_SCROLL_TO_END = 0x04;

    /**
     * Given to every adapter this activity creates; its onPlay does nothing, so playback starts
     * with no extra work here.
     */
    protected ChatMsgViewAdapter.onPlayListener m_PlayListener = new ChatMsgViewAdapter.onPlayListener() {

		@Override
		public void onPlay(int position) {
		}
	};

    protected AudioManager.onPlayEndListener m_PlayEndListener = new AudioManager.onPlayEndListener() {
		@Override
		public void onPlayEnd() {
			// Redraws the rows when playback ends, presumably so a playing indicator in the
			// adapter returns to its idle state.
			mAdapter.notifyDataSetChanged();
		}
	};

    /**
     * Single backing list for the message rows. Adapters built in refreshUserInfo, refreshUI and
     * send all wrap this same instance, so adding to it and calling notifyDataSetChanged is how
     * rows appear.
     */
    private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();
    private ChatMsgViewAdapter mAdapter;

    @SuppressLint("HandlerLeak")
    protected Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    Toast.makeText(ChatActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;

                case MSG_SHOW_EXPRESSION:
                    findViewById(R.id.vp_Expression).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_ExpressionSend).setVisibility(View.VISIBLE);
                    break;

                case MSG_SEND_AUDIO:
                    // Posted by audioUpload once the recording has a URL; the URL becomes the
                    // message content.
                    send("audio", (String) msg.obj);
                    break;

                case MSG_SCROLL_TO_END:
                    // Posted 300 ms after the text box is touched, moving the list to its last
                    // row.
                    mListView.smoothScrollToPosition(mListView.getCount() - 1);
                    break;
            }
        }
    };

    //得到IM消息广播
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with this action makes removeMessage run with isFirst false, so
            // refreshUI appends only the partner's messages from the server; the doctor's own ones
            // are already in the list through send.
            if ("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE".equals(intent.getAction())) {
                Log.d("Moon" , "--------- receive new msg ------");

                removeMessage(false);
            }
        }
    };

    protected View.OnClickListener m_ExpressionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's tag holds the emoji name, and it is added to the text box wrapped in
            // square brackets, so a tag of X inserts "[X]".
            String expression = (String) v.getTag();
            EditText editText = (EditText) findViewById(R.id.et_Content);
            editText.append("[" + expression + "]");
        }
    };

    protected RecorderManager m_Record = null;    // 录音

    // 接收通知消息
    protected void removeMessage(boolean isFirst) {
        // Scans the shared socket notification list for the first entry whose user id matches this
        // chat, hands its minimum message id to refreshUI, and removes that entry so it is not
        // fetched again.
        if (m_UserId != 0 && SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
            for (SocketMessage m : SocketClient.socketMessages) {
                // getUserId is a string here and is parsed to compare with the int partner id; a
                // non-numeric value would throw NumberFormatException.
                if (m.getUserId() != null && m_UserId == Integer.parseInt(m.getUserId())) {
                    refreshUI(Integer.parseInt(m.getMinmsgid()) , isFirst);
                    
                    // remove up msg
                    SocketClient.socketMessages.remove(m);
                    // Only one notification is consumed per call, and leaving the loop right after
                    // remove stops the for-each iterator from advancing over the list it just
                    // changed.
                    break;
                }
            }
        }
    }
    
    // 获取好友信息
	protected void refreshUserInfo() {
		// Fetches the partner's profile and, only when at least one FriendInfo comes back, reloads
		// the whole chat from the local provider and replaces the list and adapter with it.
		Log.e("Moon" , "------ refresh user info : " + m_UserId);

		Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", m_DoctorId);
        paramsMap.put("userid", m_UserId);
		paramsMap.put("usertype", m_UserType);

		HttpManager.getInstance(this).request("get.user.infomation", paramsMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						Log.e(TAG, "=====> Resp: " + resp);

						// resp.data is decoded as a list; an empty or missing list leaves the
						// screen as it is, so local history is shown only after the profile loads.
						List<FriendInfo> infoList = Resp.gson.fromJson(resp.data, new TypeToken<List<FriendInfo>>() { }.getType());
						if (infoList != null && infoList.size() > 0) {
                            Log.d("Moon" , "get  user info ---------");
							m_FriendInfo = infoList.get(0);
							m_FriendInfo.setUserid(m_DoctorId);
							m_FriendInfo.setUserid(m_UserId);
							m_FriendInfo.setUsertype(m_UserType);
							if (mAdapter != null) {
								mAdapter.setFriendInfo(m_FriendInfo);
							}

							// Local rows keep the raw millisecond date as text; each is parsed
							// with Long.parseLong and formatted, and the icon is chosen by
							// direction: partner messages (getMsgType true) get m_FriendIcon, own
							// ones m_DoctorIcon.
							List<ChatMessage> list = getMessageListFromLocal();
							if (list != null && list.size() > 0) {
								for (ChatMessage c : list) {
									if (c != null && c.getDate() != null) {
										c.setDate(DateUtil.getDate(Long.parseLong(c.getDate())));
										c.setIcon(c.getMsgType() ? m_FriendIcon : m_DoctorIcon);
									}
								}

								// 更新到列表中
								mDataArrays.clear();
								// Clearing first drops anything refreshUI or send had already
								// added, so the list mirrors the local database after this point.
								mDataArrays.addAll(list);

                                // Must run after the list is filled and before the adapter is
                                // built, so the time flags are set when the rows first draw.
                                initNeedShowTimeField();
								
								// A new adapter is built rather than notified, so the one created
								// earlier with a null FriendInfo is replaced by one holding the
								// fetched profile.
								mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays, m_FriendInfo,
										m_DoctorIcon, m_Player, m_PlayListener);
								mListView.setAdapter(mAdapter);
								// Jumps without animation to the last row so the newest message is
								// visible.
								mListView.setSelection(mListView.getCount() - 1);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        String msg = error.getMessage();
						Log.e(TAG, "=====> error: " + msg, error);
					}
				});
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // The logged-in id is read from the "login" preferences, defaulting to -1, and used only
        // to build the NEAR cache key.
        SharedPreferences spL = getSharedPreferences("login", MODE_PRIVATE);
        doctorid = spL.getInt("userId", -1);
        NEAR = "near" + doctorid;
        imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
        // initVairs must come first: initView reads m_UserType and m_Name, and the record and list
        // setup need m_Player; refreshUserInfo last needs mListView from initView.
        initVairs();
        initView();
        iniPopupWindow();

        refreshUserInfo();
    }

    private void iniPopupWindow() {
        // Four menu rows, each a map with the single key "share_key" that SimpleAdapter binds to
        // tv_list_item. Their order defines the positions handled in the click switch.
        moreList = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("share_key", "病历本");
        moreList.add(map);
        map = new HashMap<String, String>();
        map.put("share_key", "发起会诊");
        moreList.add(map);
        map = new HashMap<String, String>();
        map.put("share_key", "转诊");
        moreList.add(map);
        map = new HashMap<String, String>();
        map.put("share_key", "发送门诊时间");
        moreList.add(map);

        View view = View.inflate(this, R.layout.task_detail_popupwindow1, null);
        lvPopupList = (ListView) view.findViewById(R.id.lv_popup_list);
        // Focusable plus a background drawable and outside-touchable lets a tap outside the popup
        // close it.
        pwMyPopWindow = new PopupWindow(view);
        pwMyPopWindow.setFocusable(true);

        lvPopupList.setAdapter(new SimpleAdapter(ChatActivity.this, moreList, R.layout.list_item_popupwindow1,
                new String[]{"share_key"}, new int[]{R.id.tv_list_item}));

        lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow moreList: 0 medical history, 1 start consultation, 2 referral,
                // 3 send clinic schedule.
                switch (position) {
                    case 0:
                        pwMyPopWindow.dismiss();
                        // go to 病历本
                        Intent intent = getIntent().setClass(ChatActivity.this, MedicalHistoryActivity.class);
                        intent.putExtra("userId", m_UserId);
                        startActivity(intent);
                        break;
                    case 1:
                        pwMyPopWindow.dismiss();
                        // go to 发起会诊
                        intent = new Intent(ChatActivity.this, MemberPickActivity.class);

                        // 邀请好友参与群聊
                        Bundle itemDataExtra = new Bundle();
                        // The picker gets the same "friend" extra this chat was opened with, plus
                        // flags telling it to create a group.
                        itemDataExtra.putSerializable("friend", getIntent().getSerializableExtra("friend"));
                        itemDataExtra.putBoolean("createGroup", true);
                        itemDataExtra.putString("title", "发起会诊");
                        intent.putExtras(itemDataExtra);
                        startActivity(intent);

                        break;
                    case 2:
                        // 转诊
                        intent = getIntent().setClass(ChatActivity.this, MemberPickerActivity.class);
                        intent.putExtra("word_key", "chang_doctor");
                        startActivity(intent);

                        pwMyPopWindow.dismiss();
                        break;
                    case 3:

                        // Sent asynchronously; the popup closes before the schedule reply arrives.
                        sendSchedule();

                        pwMyPopWindow.dismiss();
                        break;
                }
            }
        });
        // measure(0, 0) measures with an unspecified size, giving the list's natural width and
        // height; these fix the popup size because a PopupWindow has none of its own.
        lvPopupList.measure(0, 0);
        pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
        // With a measured height of 60 px the popup is (60 + 20) * 4 = 320 px tall.
        pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + 20) * NUM_OF_VISIBLE_LIST_ROWS);
        pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_window_bg));
        pwMyPopWindow.setOutsideTouchable(true);

    }


    /**
     * Fetches the doctor's weekly schedule and sends it to the partner as one text message listing
     * all seven days; on an empty result or an error nothing is sent.
     */
    private void sendSchedule(){
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", m_DoctorId);

        HttpManager.getInstance(this).request("get.doctor.schedule", paramsMap,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
                        Resp resp = Resp.fromJson(json);
                        Log.d(TAG, "=====> Resp: " + resp);

                        List<WeeklySchedule> data = new Gson().fromJson(resp.data, new TypeToken<List<WeeklySchedule>>() {
                        }.getType());
                        if (CollectionUtils.isNotEmpty(data)) {
                            StringBuffer sb = new StringBuffer("您好！我的门诊时间为：");
                            // Only the first schedule record is used.
                            WeeklySchedule s = data.get(0);
                            // Each day has an AM and a PM flag. Both 0 gives the rest-day text,
                            // both 1 the full-day text, AM 1 alone the morning text, and every
                            // other combination falls to the afternoon text, for example AM 0 and
                            // PM 1.
                            if (s.getMonday_AM() == 0 && s.getMonday_PM() == 0) {
                                sb.append("星期一，休息；");
                            } else if (s.getMonday_AM() == 1 && s.getMonday_PM() == 1) {
                                sb.append("星期一，全天；");
                            }else if (s.getMonday_AM() == 1) {
                                sb.append("星期一，上午；");
                            }else {
                                sb.append("星期一，下午；");
                            }
                            if (s.getTuesday_AM() == 0 && s.getTuesday_PM() == 0) {
                                sb.append("星期二，休息；");
                            } else if (s.getTuesday_AM() == 1 && s.getTuesday_PM() == 1) {
                                sb.append("星期二，全天；");
                            }else if (s.getTuesday_AM() == 1) {
                                sb.append("星期二，上午；");
                            }else {
                                sb.append("星期二，下午；");
                            }
                            if (s.getWednesday_AM() == 0 && s.getWednesday_PM() == 0) {
                                sb.append("星期三，休息；");
                            } else if (s.getWednesday_AM() == 1 && s.getWednesday_PM() == 1) {
                                sb.append("星期三，全天；");
                            }else if (s.getWednesday_AM() == 1) {
                                sb.append("星期三，上午；");
                            }else {
                                sb.append("星期三，下午；");
                            }
                            if (s.getThursday_AM() == 0 && s.getThursday_PM() == 0) {
                                sb.append("星期四，休息；");
                            } else if (s.getThursday_AM() == 1 && s.getThursday_PM() == 1) {
                                sb.append("星期四，全天；");
                            }else if (s.getThursday_AM() == 1) {
                                sb.append("星期四，上午；");
                            }else {
                                sb.append("星期四，下午；");
                            }
                            if (s.getFriday_AM() == 0 && s.getFriday_PM() == 0) {
                                sb.append("星期五，休息；");
                            } else if (s.getFriday_AM() == 1 && s.getFriday_PM() == 1) {
                                sb.append("星期五，全天；");
                            }else if (s.getFriday_AM() == 1) {
                                sb.append("星期五，上午；");
                            }else {
                                sb.append("星期五，下午；");
                            }
                            if (s.getSaturday_AM() == 0 && s.getSaturday_PM() == 0) {
                                sb.append("星期六，休息；");
                            } else if (s.getSaturday_AM() == 1 && s.getSaturday_PM() == 1) {
                                sb.append("星期六，全天；");
                            }else if (s.getSaturday_AM() == 1) {
                                sb.append("星期六，上午；");
                            }else {
                                sb.append("星期六，下午；");
                            }
                            if (s.getSunday_AM() == 0 && s.getSunday_PM() == 0) {
                                // Sunday ends the sentence with a full stop; the other days end
                                // with a semicolon.
                                sb.append("星期日，休息。");
                            } else if (s.getSunday_AM() == 1 && s.getSunday_PM() == 1) {
                                sb.append("星期日，全天。");
                            }else if (s.getSunday_AM() == 1) {
                                sb.append("星期日，上午。");
                            }else {
                                sb.append("星期日，下午。");
                            }

                            // Goes through the normal send path, so it appears in the list and is
                            // stored like a typed message.
                            send("text", sb.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    private void popupEditChoice() {
        // Toggles the popup: a second tap on the header icon closes it, otherwise it drops down
        // below that icon.
        if(pwMyPopWindow.isShowing()){
            pwMyPopWindow.dismiss();
        }else{
            pwMyPopWindow.showAsDropDown(myCard);
        }
    }

    /**
     * Reads every stored row for the current partner into ChatMessage objects without formatting
     * dates, and starts loading audio files for audio rows so they are ready to play.
     */
    private List<ChatMessage> getMessageListFromLocal() {
        List<ChatMessage> list = new ArrayList<ChatMessage>();
        // Rows come back in ascending numeric msgid order, with the date column still raw. The
        // caller formats it.
        Cursor c = getContentResolver().query(ChatLogProvider.CONTENT_URI, null,
                "userid = ?",
                new String[] { String.valueOf(m_UserId) },
                "CAST(msgid AS INTEGER) asc");
        while (c.moveToNext()) {
            ChatMessage msg = new ChatMessage();
            msg.setDate(c.getString(c.getColumnIndex("date")));
            msg.setIcon(c.getString(c.getColumnIndex("icon")));
            // iscommsg 1 marks a message from the partner; it maps to getMsgType true, the same
            // meaning refreshUI and send use when they write rows.
            msg.setMsgType(c.getInt(c.getColumnIndex("iscommsg")) == 1);
            msg.setName(c.getString(c.getColumnIndex("name")));
            msg.setText(c.getString(c.getColumnIndex("text")));
            msg.setType(c.getString(c.getColumnIndex("msgtype")));

            list.add(msg);
            
            //预加载音频
            if("audio".equals(msg.getType())){
                // For audio rows the text column holds the audio URL, which is passed to the
                // player for preloading.
                m_Player.load(msg.getText());
            }
        }

        return list;
    }
    
    /**
     * 初始化 是否需要显示时间
     */
    private void initNeedShowTimeField(){
        // Marks which rows show a timestamp by comparing the hour and minute at the end of each
        // date string with those of the last row compared.
        if(mDataArrays == null || mDataArrays.size()<=0){
            return;
        }
        
        // Start at 0, so the first row with a date shows its time unless its hour is 0 and its
        // minute is 0 or 1.
        int minuteNew = 0;
        int hourNew = 0;
        for(int i = 0 ; i < mDataArrays.size() ; ++ i){
            ChatMessage chatMessage = mDataArrays.get(i);
            String date = chatMessage.getDate();
            if(chatMessage == null || date == null || date.length()<=0){
                continue;
            }
            
            // 聊天列表的第二条消息总是显示时间
            if(i == 1){
                // The row at index 1 always shows its time and is skipped before its hour and
                // minute are read, so index 2 is compared with index 0.
                chatMessage.setNeedShowTime(true);
                continue;
            }
            
            // 判断分钟是否相差1分钟
            String mm = date.substring(date.length()-2 , date.length());
            String HH = date.substring(date.length()-5 , date.length()-3);
            // Saves the previous row's values before overwriting them with this row's.
            int hourOld = hourNew , minuteOld = minuteNew ;
            minuteNew = Integer.parseInt(mm);
            hourNew = Integer.parseInt(HH);
            
            //判断小时是否相差1小时
            if(HH != null && hourNew != hourOld){
                chatMessage.setNeedShowTime(true);
                continue;
            }
            
            // Within the same hour the time shows only for a gap of two minutes or more: 14:05
            // then 14:07 shows it, 14:05 then 14:06 does not. The flag is only ever set to true
            // here, never cleared.
            if(mm != null && (minuteNew - minuteOld) > 1){
                chatMessage.setNeedShowTime(true);
                continue;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so new-message broadcasts are handled only
        // while the screen is in the foreground.
        registerReceiver(m_Receiver, new IntentFilter("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE"));

        // 从通知消息中初始化本地数据
        removeMessage(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(m_Receiver);
    }

    @Override
    protected void onDestroy() {
        // Releases the player created in initVairs before the activity goes away.
        m_Player.release();
        super.onDestroy();
    }

    private void refreshUI(final int lastmsgid , final boolean firstLoad) {
        Log.e("Moon", "------ refresh ui : " + lastmsgid);

        // Creates an adapter with whatever FriendInfo is known so far (possibly null) so rows
        // added by the reply have somewhere to show.
        if (mAdapter == null) {
            mAdapter = new ChatMsgViewAdapter(this, mDataArrays, m_FriendInfo, m_DoctorIcon, m_Player, m_PlayListener);
            mListView.setAdapter(mAdapter);
        }

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", m_DoctorId);
        paramsMap.put("userid", m_UserId);
        // The server is asked for messages after lastmsgid - 1, so the message with the notified
        // minimum id itself is presumably included.
        paramsMap.put("lastmsgid", lastmsgid - 1);
        paramsMap.put("usertype", m_UserType);

        // Size before the reply, used to decide whether anything new was added and the list should
        // jump to its end.
        final int oldSize = mDataArrays.size();

        HttpManager.getInstance(this).request("get.user.chatlog", paramsMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
                        Resp resp = Resp.fromJson(json);
                        Log.e("Moon", "=====> Resp: " + resp);

                        List<ChatLog> list = new Gson().fromJson(resp.data, new TypeToken<List<ChatLog>>() {
                        }.getType());
                        Log.e("Moon", "=====> size: " + (list == null ? 0 : list.size()));
                        if (list != null && list.size() > 0) {
                            // The reply's order is reversed so messages are appended oldest first.
                            Collections.reverse(list);

                            ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                            // 添加到列表中
                            for (ChatLog m : list) {
                                // Audio messages are preloaded from their content URL before being
                                // shown.
                                if(m.getMsgtype().equals("audio")){
                                    getAudio(m.getContent());
                                }
                                ChatMessage msg = new ChatMessage();
                                // A sender id equal to the doctor marks an own message (getMsgType
                                // false); anything else counts as from the partner.
                                if (m.getFromId() == m_DoctorId){
                                    msg.setMsgType(false);
                                }
                                else{
                                    msg.setMsgType(true);
                                }
                                msg.setDate(DateUtil.getDate(m.getCreatetime()));
                                msg.setName(m_Name);
                                msg.setText(m.getContent());
                                msg.setType(m.getMsgtype());

                                // 保存本地数据库
                                // add local data to listview
                                if (!firstLoad && !msg.getMsgType()){
                                    continue;
                                }
                                // Reaching this line needs firstLoad true or a partner message, so
                                // on a broadcast-driven refresh the doctor's own messages are
                                // neither shown nor stored again.
                                mDataArrays.add(msg);

                                // The stored date is the server createtime with "000" appended as
                                // text, which scales it by 1000: a createtime of 1234 is stored as
                                // "1234000".
                                ContentProviderOperation operation = ContentProviderOperation
                                        .newInsert(ChatLogProvider.CONTENT_URI)
                                        .withValue("msgid", m.getId())
                                        .withValue("name", msg.getName())
                                        .withValue("icon", m_FriendIcon)
                                        .withValue("date", m.getCreatetime() + "000")
                                        .withValue("iscommsg",
                                                msg.getMsgType() ? 1 : 0)
                                        .withValue("isdelete", 0)
                                        .withValue("msgtype",
                                                msg.getType())
                                        .withValue("text", msg.getText())
                                        .withValue("userid", m_UserId)
                                        .build();
                                operationList.add(operation);
                            }
                            
                            // Time flags are recomputed over the whole list, then one notify
                            // redraws it, and the list moves to the end only if rows were actually
                            // added.
                            initNeedShowTimeField();
                            mAdapter.notifyDataSetChanged();
                            if (mDataArrays.size() > oldSize) {
                                Log.d("Moon" , "set selection  ----- ");
                                mListView.setSelection(mListView.getCount() - 1);
                            }
                            
                            try {
                                // All inserts go in one batch after the UI update; a failure is
                                // only printed, so the rows stay on screen but are missing from
                                // local storage.
                                getContentResolver().applyBatch("com.evnovio.fdoctor.data.provider.ChatLogProvider", operationList);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            } catch (OperationApplicationException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String msg = error.getMessage();
                        Log.e(TAG, "=====> error: " + msg, error);
                    }
                });
    }


    // 初始化 成员变量
    protected void initVairs() {
        // Reads all chat parameters from the intent; missing int extras become 0 and missing
        // strings become null.
        tag=getIntent().getIntExtra("TAG",0);
        m_UserType = getIntent().getIntExtra("usertype", 0);
        m_DoctorId = getIntent().getIntExtra("doctorid", 0);
        m_UserId = getIntent().getIntExtra("userid", 0);
        m_Name = getIntent().getStringExtra("name");
        patientInfo = (HomePatientInfo) getIntent().getSerializableExtra("friend");
        
        Log.d("Moon" , "userType " + m_UserType );
        Log.d("Moon" , "m_DoctorId " + m_DoctorId );
        Log.d("Moon" , "m_UserId " + m_UserId);

        m_DoctorIcon = getIntent().getStringExtra("doctorIcon");
        m_FriendIcon = getIntent().getStringExtra("friendIcon");

        // The player must exist before getMessageListFromLocal or refreshUI preload audio, which
        // is why initVairs runs before anything else in onCreate.
        m_Player = new AudioManager(this, m_PlayEndListener);
        
        // The current doctor id, partner id and partner name are written to the "m_doctor"
        // preferences with commit, which writes synchronously.
        SharedPreferences sharedPreferences=getSharedPreferences("m_doctor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("m_doctor" , m_DoctorId);
        editor.putInt("painer" , m_UserId);
        editor.putString("painer_name", m_Name);
        editor.commit();

    }

    // 初始化 本地view
    private void initView() {
        frameLayout1=(FrameLayout)findViewById(R.id.frameLayout1);
        // When the partner is a doctor, frameLayout1 is hidden; for any other user type it is
        // shown.
        if(m_UserType== Constants.USER_TYPE_DOCTOR){
            frameLayout1.setVisibility(View.GONE);
        }else{
            frameLayout1.setVisibility(View.VISIBLE);
        }

        mListView = (ListView) findViewById(R.id.listview);

        // When recording passes its time limit, the recorder's listener uploads the current file
        // directly, without waiting for the finger to lift.
        m_Record = new RecorderManager(findViewById(R.id.layout_record), findViewById(R.id.img_Audio),
                new RecorderManager.onOverTimeListener() {

                    @Override
                    public void onOverTime() {
                        audioUpload(m_Record.getCurrentPath());
                    }
                });

        // 表情
        m_ExpressionInput = Expression.getExpressionInput(this);
        // Every cell in every emoji page gets the same click listener, which appends the cell's
        // tag to the text box.
        for (int i = 0; i < m_ExpressionInput.length; i++) {
            for (int j = 0; j < m_ExpressionInput[i].getChildCount(); j++) {
                m_ExpressionInput[i].getChildAt(j).setOnClickListener(m_ExpressionClickListener);
            }
        }

        // 切换语音输入
        findViewById(R.id.img_ToAudio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to voice input also closes the emoji panel and its send button.
                findViewById(R.id.layout_Audio).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_Text).setVisibility(View.GONE);

                findViewById(R.id.vp_Expression).setVisibility(View.GONE);
                findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
            }
        });

        // 发送文本消息
        findViewById(R.id.btn_ExpressionSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // Empty text is ignored; anything else is sent as a text message and send clears
                // the box.
                String content = ((EditText) findViewById(R.id.et_Content)).getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    send("text", content);
                }
            }
        });

        // 切换到文本输入
        findViewById(R.id.img_ToText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_Audio).setVisibility(View.GONE);
                findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
            }
        });

        // 显示表情
        findViewById(R.id.img_SendExpress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches hide the keyboard and show the emoji panel after 500 ms; the else
                // branch first switches back from voice to text input.
                if (findViewById(R.id.layout_Text).getVisibility() == View.VISIBLE) {
                    imm.hideSoftInputFromWindow(findViewById(R.id.et_Content).getWindowToken(), 0);
                    // The 500 ms delay lets the soft keyboard finish hiding before the panel is
                    // shown.
                    m_Handler.sendEmptyMessageDelayed(MSG_SHOW_EXPRESSION, 500);
                } else {
                    findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_Audio).setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.et_Content).getWindowToken(), 0);
                    m_Handler.sendEmptyMessageDelayed(MSG_SHOW_EXPRESSION, 500);
                }
            }
        });

        // 文本编辑框滚动屏幕
        findViewById(R.id.et_Content).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Returning false below lets the text box handle the touch normally, so the
                    // keyboard still opens; the emoji panel is hidden at the same time.
                    m_Handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_END, 300);

                    findViewById(R.id.vp_Expression).setVisibility(View.GONE);
                    findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
                }

                return false;
            }
        });

        // 发送图片
        findViewById(R.id.img_SendPhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picture menu answers with a selection in onActivityResult under
                // CODE_IMAGE_MENU, which then starts the camera or the gallery.
                startActivityForResult(new Intent(ChatActivity.this, PortraitMenuActivity.class), Constants.CODE_IMAGE_MENU);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            }
        });

        // 录音
        findViewById(R.id.img_Audio).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing starts a recording into a new path from ImageUtil and shows the
                        // record overlay.
                        m_Record.show(ImageUtil.getAudioPath(getApplicationContext()));
                        break;

                    case MotionEvent.ACTION_UP:
                        // After the 60 s limit the recording was already stopped and sent.
                        if (findViewById(R.id.layout_record).getVisibility() != View.VISIBLE) {
                            break;
                        }
                        // The recording is stopped on release. The file is uploaded only when the
                        // finger was not slid too far upward.
                        m_Record.cancel();

                        // getY is relative to this button, so sliding above it gives a negative
                        // value; isIn decides whether it went far enough up to cancel.
                        if (isIn(event.getY())) {
                            audioUpload(m_Record.getCurrentPath());
                        }
                        break;
                }

                return true;
            }
        });

        // 显示表情分页
        ViewPager vp = (ViewPager) findViewById(R.id.vp_Expression);
        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Fixed at three pages, and pages are taken from m_ExpressionInput by position, so
                // that array must hold at least three pages.
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup view, int position, Object object) {
                view.removeView(m_ExpressionInput[position]);
            }

            @Override
            public Object instantiateItem(ViewGroup view, int position) {
                view.addView(m_ExpressionInput[position]);
                return m_ExpressionInput[position];
            }
        });
        
        // ------- title define --------
        mHeaderTitle = (TextView) findViewById(R.id.header_title);
        // The title shows the "name" extra; a null name leaves it empty.
        mHeaderTitle.setText(m_Name);
		
		goBack = findViewById(R.id.header_left_icon);
		goBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before finishing so it does not stay open over the previous
				// screen.
				if(getCurrentFocus()!=null){
				    ((InputMethodManager)getSystemService(getApplicationContext().INPUT_METHOD_SERVICE))
				    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				    }
				finish();
			}
		});
		
        // The header's right area is hidden and its icon reused as the button that toggles the
        // popup menu.
        findViewById(R.id.header_right).setVisibility(View. GONE );
		myCard=(ImageView)findViewById(R.id.header_right_icon);
		myCard.setImageResource(R.drawable.extend_btn_after);
		myCard.setVisibility(View. VISIBLE );
		myCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupEditChoice();
			}
		});

        // 监听键盘操作
        ((EditText) findViewById(R.id.et_Content)).setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action sends; returning true consumes every editor action,
                // including others.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = ((EditText) findViewById(R.id.et_Content)).getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        send("text", content);
                    }
                }

                return true;
            }
        });

    }

    // 上滑取消录音
    private boolean isIn(float y) {
        // Converts 50 dp to pixels with rounding. At density 2.0 this is (int)(100.5) = 100, so a
        // release at y = -120 cancels while y = -80 still uploads.
        final float scale = getResources().getDisplayMetrics().density;
        int moveLength = (int) (50 * scale + 0.5f);

        return !(y < moveLength * -1);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * Writes the bitmap to fileName as JPEG, lowering quality in steps of 10 until the compressed
     * size is at most 100 KB or quality reaches 0, then compresses once more at that quality into
     * the file.
     */
    public void saveImage(Bitmap bm, String fileName) throws Exception {
        File dirFile = new File(fileName);
        // Any existing file is deleted first, so the output always starts empty.
        if (dirFile.exists()) {
            dirFile.delete(); // 删除原有文件
        }
        File myCaptureFile = new File(fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        //100表示不压缩
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;

        // Sizes are compared in whole kilobytes: 102400 bytes is 100 KB and stops the loop, 103424
        // bytes is 101 KB and goes one step lower. For example, if 100 gives 300 KB and 80 gives
        // 95 KB, the file is written at quality 80.
        while (baos.toByteArray().length / 1024 > 100 && options > 0) {
            //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            //重置baos即让下一次的写入覆盖之前的内容
            baos.reset();
            //这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        // The stream is flushed and closed only if compress returns normally; an exception skips
        // the close.
        bm.compress(Bitmap.CompressFormat.JPEG, options, bos);


        bos.flush();
        bos.close();
    }

    
    /**
     * Copies the patient's list fields into a MainBean with type 1, the form the recent-patients
     * cache holds.
     */
    MainBean returnBean(HomePatientInfo homepatient) {
		MainBean mainBean=new MainBean();
		mainBean.type=1;
		mainBean.name1=homepatient.getName();
		mainBean.topMessage=homepatient.getTopMessage();
		mainBean.icon1=homepatient.getIcon();
		mainBean.msgCount=homepatient.getMsgCount();
		mainBean.symptom=homepatient.getSymptom();
		mainBean.time=homepatient.getTime();
		mainBean.userId1=homepatient.getUserId();
		mainBean.minmsgid=homepatient.getMinmsgid();
		mainBean.originTime=homepatient.getOriginTime();
		mainBean.notename=homepatient.getNotename();
		mainBean.describe=homepatient.getDescribe();
		mainBean.usertype1=homepatient.getUsertype();
		return mainBean;
	}
    /**
     * Sends one message of the given type to the server and adds it to the list at once; the local
     * row and the recent-patients cache are written only after the server confirms.
     */
    private void send(final String messageType, final String content) {
        Log.d("Moon" , "-------------------send msg:");
        
        // One timestamp is used for both the row shown now and the stored row, so the two agree on
        // the send time.
        final long dateTime = System.currentTimeMillis();

        // 发送消息到服务器
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", m_DoctorId);
        paramsMap.put("userid", m_UserId);
        paramsMap.put("msgtype", messageType);
		paramsMap.put("usertype", m_UserType);
		paramsMap.put("content", content);

		HttpManager.getInstance(this).request("set.doctorchat.send", paramsMap,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
                        String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						Log.e(TAG, "=====> Resp: " + resp);

						List<SendResult> list = new Gson().fromJson(resp.data, new TypeToken<List<SendResult>>() {
						}.getType());
						if (list != null && list.size() > 0) {
							// The row is written only when the reply holds at least one
							// SendResult. Its msgid is the id the server gave the message.
							ContentValues values = new ContentValues();
							// Stored as milliseconds, the same form getMessageListFromLocal parses
							// back with Long.parseLong.
							values.put("date", dateTime);
							values.put("icon", m_FriendIcon);
							values.put("iscommsg", 0);
							values.put("isdelete", 0);
							values.put("msgid", list.get(0).getCurid());
							values.put("name", m_Name);
							values.put("text", content);
							values.put("userid", m_UserId);
							values.put("msgtype", messageType);
							getContentResolver().insert(ChatLogProvider.CONTENT_URI, values);
							
							// The cached recent-patients list is updated so this patient shows the
							// message just sent as a preview with a zero unread count.
							List<MainBean> mHomePatientInfos =(List<MainBean>) CacheData.readObject(NEAR);
							//看这个病人是否在病人列表里面，在的话修改，否则添加
							boolean isAdd=false;
							
							patientInfo.setTime("");
							patientInfo.setTopMessage(content);
							patientInfo.setMsgCount(0);
							patientInfo.setOriginTime(System.currentTimeMillis());
							if (mHomePatientInfos!=null) {
								// Every cached entry whose user id matches is replaced, not just
								// the first; if none matches, the patient is appended.
								for (int i = 0; i < mHomePatientInfos.size(); i++) {
									if (mHomePatientInfos.get(i).userId1==patientInfo.getUserId()) {
										isAdd=true;
										mHomePatientInfos.set(i, returnBean(patientInfo));
									}
								}
								if (!isAdd) {
									mHomePatientInfos.add(returnBean(patientInfo));
								}
								CacheData.saveObject(mHomePatientInfos, NEAR);
							
							} else {
								// With no cache yet, a new list holding only this patient is
								// saved.
								List<MainBean> mHomePatientInfos1=new ArrayList<>();
								mHomePatientInfos1.add(returnBean(patientInfo));
								CacheData.saveObject(mHomePatientInfos1, NEAR);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
                        String msg = error.getMessage();
						Log.e(TAG, "=====> error: " + msg, error);
					}
				});

        //  添加自己聊天记录到列表中
		ChatMessage msg = new ChatMessage();
		// The row added locally is marked as the doctor's own (type false) and has no icon or name
		// set.
		msg.setDate(DateUtil.getDate(dateTime));
		msg.setMsgType(false);
		msg.setText(content);
		msg.setType(messageType);
		// Added before the server replies, so a failed send still shows in the list but has no
		// stored row.
		mDataArrays.add(msg);
        
		initNeedShowTimeField();
		// A null adapter means no earlier path has built one yet; otherwise notifying the existing
		// one is enough because it wraps mDataArrays.
		if (mAdapter == null) {
			mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays, m_FriendInfo, m_DoctorIcon, m_Player,
					m_PlayListener);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}

        ((EditText) findViewById(R.id.et_Content)).setText("");
        Log.d("Moon" , "set selection  ----- ");
        // The text box is cleared and the list jumps to the new last row.
        mListView.setSelection(mListView.getCount() - 1);
    }

    // 上传录音
    protected void audioUpload(String audioPath) {
        // The dialog field is cleared when the dialog is dismissed, so the callback below
        // dismisses it only if it is still showing.
        m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
        m_UploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_UploadDialog = null;
            }
        });

        // The callback may run off the main thread, which is why results go through m_Handler
        // instead of touching views directly.
        ImageUtil.uploadAudio(this, audioPath, new ImageUtil.UploadImageListener() {
            @Override
            public void onImageUploaded(String url) {
                Log.d("Moon" , "------------------- on upload audio :" + url);
                if (m_UploadDialog != null) {
                    m_UploadDialog.dismiss();
                }

                // An empty URL means the upload failed and a toast is shown; otherwise the local
                // file is linked to its URL in the player and the URL is sent as an audio message.
                if (TextUtils.isEmpty(url)) {
                    Message msg = new Message();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = "上传失败";
                    m_Handler.sendMessage(msg);
                } else {
                    m_Player.add(audioPath, url);

                    Message msg = new Message();
                    msg.what = MSG_SEND_AUDIO;
                    msg.obj = url;
                    m_Handler.sendMessage(msg);
                }
            }
        });
    }
    // 预加载音频
    protected void getAudio(String url){
        // Called from refreshUI for each incoming audio message.
        m_Player.load(url);
    }

    // 上传图片
    protected void imageUpload(String imagePath) {
        // Same flow as audioUpload, but the failure toast and send happen directly inside the
        // callback.
        m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
        m_UploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_UploadDialog = null;
            }
        });

        ImageUtil.upload(this, imagePath, new ImageUtil.UploadImageListener() {
            @Override
            public void onImageUploaded(String url) {
                if (m_UploadDialog != null) {
                    m_UploadDialog.dismiss();
                }

                if (TextUtils.isEmpty(url)) {
                    Toast.makeText(ChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                } else {
                    // The uploaded image's URL is what gets sent as the message content.
                    send("image", url);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Moon" , "------- onActivity result ------" + resultCode +" , " + requestCode +"  , " + (data == null));
        // Any result other than RESULT_OK, such as a cancelled capture, is ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_IMAGE_MENU:
                    if (data != null && data.getExtras() != null) {
                        // The picture menu returns -1 when no selection was made, which matches
                        // neither branch.
                        int selection = data.getExtras().getInt("selection", -1);
                        if (selection == Constants.CODE_CAPTURE_IMAGE) {
                            // The path is saved in m_UploadPath before starting the camera, since
                            // the camera writes to this file and the capture result is handled
                            // later.
                            m_UploadPath = ImageUtil.getImagePath(this);

                            if (!TextUtils.isEmpty(m_UploadPath)) {
                                ImageUtil.startCaptureImage(this, Uri.fromFile(new File(m_UploadPath)));
                            }
                        } else if (selection == Constants.CODE_PICK_IMAGE) {
                            ImageUtil.startPickImage(this);
                        }
                    }
                    break;

                case Constants.CODE_CAPTURE_IMAGE:
                    Log.d("CH", "==>" + m_UploadPath);
                    // Uploads the file the camera wrote to the path saved under CODE_IMAGE_MENU.
                    imageUpload(m_UploadPath);
                    break;

                case Constants.CODE_PICK_IMAGE:
                    if (data != null) {
                        // The gallery returns a content URI, which is resolved to a file path
                        // before upload.
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        // The picked content URI is turned into a file path through the MediaStore
                        // DATA column before upload.
                        // A picture the provider gives no file path for is not sent.
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        String picturePath = null;
                        if (cursor != null) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            if (cursor.moveToFirst() && columnIndex != -1) {
                                picturePath = cursor.getString(columnIndex);
                            }
                            cursor.close();
                        }
                        if (picturePath != null) {
                            imageUpload(picturePath);
                        }
                    }
                    break;

            }
        }

        // The superclass call runs for every result, including ones not handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
