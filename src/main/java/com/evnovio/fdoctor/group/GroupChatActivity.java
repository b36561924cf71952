/*
 * Runs the chat screen for one group: it shows the stored history, fetches new notes from the
 * server and sends text, voice and image notes. onCreate reads the group from the intent and the
 * login info, builds the views and requests the member list. When that list arrives, the history
 * stored for the group is read from GroupChatLogProvider into chatMessages and a GroupMsgAdapter
 * is attached. onResume and the new-message broadcast receiver look up a pending SocketClient
 * entry for this group and fetch notes from that id, storing and appending them. Every kind of
 * input ends in send, which appends the note at once and, when the server accepts it, stores it
 * and updates the cached recent-chat list kept under NEAR.
 */
package com.evnovio.fdoctor.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.PortraitMenuActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.Expression;
import com.evnovio.fdoctor.data.provider.GroupChatLogProvider;
import com.evnovio.fdoctor.model.GroupInfoRet;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.GroupMemberRet;
import com.evnovio.fdoctor.model.GroupMsg;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.SocketMessage;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.sound.AudioManager;
import com.evnovio.fdoctor.sound.RecorderManager;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.image.ImageUtil;
import com.evnovio.fdoctor.util.image.ImageUtil.UploadImageListener;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is itself the click listener for just two views, the back button and the group-info
 * button; every other view gets its own anonymous listener in initViews.
 */
public class GroupChatActivity extends Activity implements View.OnClickListener {

    /**
     * Read from the "login" preferences under "userId", with -1 when absent. It is used only to
     * build the cache key "near"+doctorid. Message requests use myId, which comes from loginInfo.
     */
    int doctorid;
    private static final String TAG = "GroupChatActivity";
    private LoginRet loginInfo;
    InputMethodManager imm;
    /**
     * myId, myName and myIcon are copied from loginInfo in onCreate; myType is always
     * Constants.USER_TYPE_DOCTOR.
     */
    private int myId;
    private int myType;
    private String myName;
    private String myIcon;
    /**
     * Stays 0 when the intent carries no "groupInfo" extra, and is still sent as groupid in every
     * request and used as the stored groupid.
     */
    private int groupId;
    private String groupName;
    private String groupType;
    private TextView group_name;
    private ListView groupchat_listview;
    private GroupMsgAdapter mAdapter;
    /**
     * Replaced only when the server returns a non-empty member list, so it stays null until the
     * first such response arrives.
     */
    private List<GroupMemberRet> memberList;
    /**
     * Comes from the intent; send changes its time, origin time and top message before turning it
     * into a cached MainBean.
     */
    private GroupListRet groupInfo;
    private ImageView groupChatBack;
    private View group_extend;
    /**
     * Holds the first entry returned by loadGroupInfo, and is passed to GroupInfoActivity; it is
     * null until that request has succeeded.
     */
    private GroupInfoRet groupData;//groupinfo

    /**
     * The codes below are the what values that m_Handler dispatches on.
     */
    protected static final int MSG_SHOW_TOAST = 1;
    protected static final int MSG_SHOW_EXPRESSION = 2;
    protected static final int MSG_SEND_AUDIO = 3;
    protected static final int MSG_SCROLL_TO_END = 4;

    /**
     * Set when the camera is chosen in onActivityResult, and read again when the
     * CODE_CAPTURE_IMAGE result comes back, so it must survive between those two results.
     */
    protected String m_UploadPath = null;
    protected RecorderManager m_Record = null;
    /**
     * The dismiss listener sets this back to null, which is why the upload callbacks check it
     * before dismissing.
     */
    protected ProgressDialog m_UploadDialog = null;
    /**
     * The expression pager reads indexes 0 to 2 of this array, so it must hold at least three
     * pages.
     */
    protected GridLayout[] m_ExpressionInput = null;
    /**
     * Appends the tapped cell's tag wrapped in brackets to the end of the text, not at the cursor;
     * a tag "k" adds "[k]".
     */
    protected OnClickListener m_ExpressionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String key = (String) v.getTag();
            ((EditText) findViewById(R.id.et_Content)).append("[" + key + "]");
        }
    };
    /**
     * Created in onCreate before any list code runs, because both the adapter and the local
     * history loader call it; released in onDestroy.
     */
    private AudioManager m_Player = null;
    /**
     * Shared with the adapter. Once the adapter exists, the list is only changed in place (clear,
     * addAll, add), so the adapter keeps showing the same list object.
     */
    private List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
    /**
     * Cache key for the recent-chat list, filled as "near"+doctorid at the end of onCreate and
     * read only in send's success callback.
     */
    String NEAR = "";
    @Override
    protected void onStart() {
        super.onStart();
        loadGroupInfo();
    }
    private void loadGroupInfo(){
        // Fetches the group record. On success the first element replaces groupData and the title.
        // An empty or missing list returns early and keeps the name from the intent. An error only
        // shows a toast.
        String method = "get.chat.groupinfo";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupid", groupId);
        params.put("userid", loginInfo.userId);
        params.put("usertype", Constants.USER_TYPE_DOCTOR);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String json = HttpParamTools.getJson(response);
                Resp resp = Resp.fromJson(json);
                List<GroupInfoRet> list = new Gson().fromJson(resp.data, new TypeToken<List<GroupInfoRet>>() {
                }.getType());
                if (list == null || list.size() == 0) {
                    return;
                }
                groupData = list.get(0);
                group_name.setText(groupData.getName());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.get_info_failed);
            }
        });

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: loginInfo must be set here because onStart, which runs after onCreate,
		// reads loginInfo.userId, and the player must exist before the history is loaded.
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_chat);
        SharedPreferences sp = this.getSharedPreferences("login", MODE_PRIVATE);
        doctorid=sp.getInt("userId",-1);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        loginInfo = ((MainApplication) getApplication()).getLoginInfo();
        // Falls back to the values saved in preferences when the application holds no login
        // object.
        if (loginInfo == null) {
            loginInfo = new LoginRet();
            loginInfo.loadPreference(this);
        }
        myId = loginInfo.userId;
        myType = Constants.USER_TYPE_DOCTOR;
        myName = loginInfo.RealName;
        myIcon = loginInfo.icon;
        m_Player = new AudioManager(this, m_PlayEndListener);
        Bundle extras = this.getIntent().getExtras();
        // Without the "groupInfo" extra, groupInfo stays null and groupId, groupName and groupType
        // keep their defaults.
        if (extras != null && extras.containsKey("groupInfo")) {
            groupInfo = (GroupListRet) extras.getSerializable("groupInfo");
            groupId = groupInfo.getGroupid();
            groupName = groupInfo.getName();
            groupType = extras.getString("groupType");
        }
        chatMessages = new ArrayList<ChatMessage>();
        Log.d("Moon","----- on create ----");
        initViews();
        // Only the member request's success path loads local history, so a failed member request
        // leaves the list empty apart from later server fetches.
        LoadGroupMembers();
        NEAR="near"+ doctorid;
	}
    /**
     * Fetches the server notes that come after lastMsgId. isFirst decides whether the user's own
     * notes are stored and shown as well. The adapter is created here if missing, because onResume
     * can reach this method before the member response has arrived.
     */
    private void loadGroupChat(int lastMsgId, final boolean isFirst) {
        Log.d("Moon","====>OK" + lastMsgId);
        if (mAdapter == null) {
            mAdapter = new GroupMsgAdapter(this, chatMessages, memberList, myIcon, m_Player);
            groupchat_listview.setAdapter(mAdapter);
        }
        String method = "get.chat.note";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupid", groupId);
        params.put("userid", myId);
        params.put("usertype", myType);
        params.put("lastmsgid", lastMsgId);
        // Size before the request, compared after parsing to decide whether anything was appended
        // and the list should scroll.
        final int oldSize = chatMessages.size();
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String json = HttpParamTools.getJson(response);
                Resp resp = Resp.fromJson(json);
                Log.e("Moon", "=====> Resp: " + resp);
                List<GroupMsg> list = new Gson().fromJson(resp.data, new TypeToken<List<GroupMsg>>() {
                }.getType());
                if (list == null || list.size() <= 0) {
                    return;
                }
                List<ChatMessage> newList = new ArrayList<ChatMessage>();
                for (GroupMsg m: list) {
                    // Audio notes are handed to the player to preload as soon as they are parsed,
                    // whether or not they end up stored and shown.
                    if (m.getMsgtype().equals("audio"))
                    {
                        getAudio(m.getContent());
                    }
                    ChatMessage chatMessage = new ChatMessage();
                    // The userid string is parsed and compared with myId. A match marks the note
                    // as one's own (msgType false) with one's own name and icon. Any other id
                    // marks it as incoming and takes its name and icon from memberList, which
                    // stays unset if the member is not found.
                    int memberid = Integer.parseInt(m.getUserid());
                    if (memberid == myId) {
                        chatMessage.setMsgType(false);
                        chatMessage.setName(myName);
                        chatMessage.setIcon(myIcon);
                    } else {
                        chatMessage.setMsgType(true);
                        loadMemberInfoById(memberid, chatMessage);
                    }
                    chatMessage.setDate(DateUtil.getDate(m.getCtime()));
                    chatMessage.setText(m.getContent());
                    chatMessage.setType(m.getMsgtype());
                    chatMessage.setUserId(Integer.parseInt(m.getUserid()));
                    // after the first load only other members' messages are stored; own ones are stored when sent
                    if (isFirst || chatMessage.getMsgType()) {
                        // The date column is filled with ctime plus the text "000", turning
                        // seconds into a millisecond string: ctime 12 becomes "12000". send stores
                        // the same unit, and LoadGroupMembers parses it back as a long.
                        ContentValues values = new ContentValues();
                        values.put("msgid", Integer.valueOf(m.getId()));
                        values.put("name", chatMessage.getName());
                        values.put("icon", chatMessage.getIcon());
                        values.put("isdelete", 0);
                        values.put("date", m.getCtime() + "000");
                        values.put("iscommsg", chatMessage.getMsgType() ? 1 : 0);
                        values.put("groupid", groupId);
                        values.put("msgtype", chatMessage.getType());
                        values.put("text", chatMessage.getText());
                        values.put("userid", chatMessage.getUserId());
                        Uri uri = getContentResolver().insert(GroupChatLogProvider.CONTENT_URI, values);
                        // A note is appended only when the provider insert returned a URI.
                        if (uri != null) {
                            chatMessages.add(chatMessage);
                        }
                    }
                }
                // Time labels are recalculated over the whole list after each batch, because a
                // flag depends on the entry before it.
                initNeedShowTimeField();
                mAdapter.notifyDataSetChanged();
                if (chatMessages.size() > oldSize) {
                    // Jumps to the last row only when this batch added at least one note.
                    groupchat_listview.setSelection(groupchat_listview.getCount() - 1);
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
     * Hands the URL to the player's load so the audio is ready before it is tapped.
     */
    protected void getAudio(String url) {
        m_Player.load(url);
    }

    /**
     * Linear search of memberList by userid. The first match sets the name and icon. With no list
     * or no match the message keeps whatever name and icon it had.
     */
    private void loadMemberInfoById(int id, ChatMessage chatMessage) {
        if (chatMessage == null) {
            return;
        }
        if (memberList != null && memberList.size() > 0) {
            for (GroupMemberRet member : memberList) {
                if (member.getUserid() == id) {
                    chatMessage.setName(member.getName());
                    chatMessage.setIcon(member.getIcon());
                    break;
                }
            }
        }

    }

    private void initViews() {
        // Wires the input bar. Voice and text layouts swap, the expression pager and its send
        // button show and hide together, and every send path ends in send or in an upload that
        // calls it.
        groupChatBack = (ImageView) findViewById(R.id.groupChatBack);
        group_name = (TextView) findViewById(R.id.group_name);
        group_extend = findViewById(R.id.group_extend);
        groupchat_listview = (ListView) findViewById(R.id.groupchat_listview);
        // When the recorder reports its time limit, the current file is uploaded from here. The
        // touch handler below then finds the record layout hidden and does nothing.
        m_Record = new RecorderManager(findViewById(R.id.layout_record), findViewById(R.id.img_Audio), new RecorderManager.onOverTimeListener() {
            @Override
            public void onOverTime() {
                audioUpload(m_Record.getCurrentPath());
            }
        });
        // Each cell of each expression page gets the shared click listener that appends its tag.
        m_ExpressionInput = Expression.getExpressionInput(this);
        for (int i = 0; i < m_ExpressionInput.length; i++) {
            for (int j = 0; j < m_ExpressionInput[i].getChildCount(); j++) {
                m_ExpressionInput[i].getChildAt(j).setOnClickListener(m_ExpressionClickListener);
            }
        }
        // Switching to voice hides the text row, the expression pager and its send button.
        findViewById(R.id.img_ToAudio).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_Audio).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_Text).setVisibility(View.GONE);
                findViewById(R.id.vp_Expression).setVisibility(View.GONE);
                findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
            }
        });

        // Empty text is ignored. send clears the field itself after appending the note.
        findViewById(R.id.btn_ExpressionSend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = ((EditText) findViewById(R.id.et_Content)).getText().toString();
                if (!TextUtils.isEmpty(content)) {
                    send("text",content);//发送
                }
            }
        });

        // Only swaps back to the text row; the expression pager is left as it was.
        findViewById(R.id.img_ToText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_Audio).setVisibility(View.GONE);
                findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
            }
        });

        // Both branches hide the keyboard and show the pager 500 ms later through
        // MSG_SHOW_EXPRESSION, so the pager appears after the keyboard has been asked to close.
        // The else branch first swaps from the voice row to the text row.
        findViewById(R.id.img_SendExpress).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.layout_Text).getVisibility() == View.VISIBLE){
                    imm.hideSoftInputFromWindow(findViewById(R.id.et_Content).getWindowToken(), 0);
                    m_Handler.sendEmptyMessageDelayed(MSG_SHOW_EXPRESSION, 500);
                } else {
                    findViewById(R.id.layout_Text).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_Audio).setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.et_Content).getWindowToken(), 0);
                    m_Handler.sendEmptyMessageDelayed(MSG_SHOW_EXPRESSION, 500);
                }
            }
        });
        // A touch on the text field hides the expression pager and scrolls to the last row 300 ms
        // later. Returning false lets the EditText still take focus and handle the touch.
        findViewById(R.id.et_Content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_DOWN:
                        m_Handler.sendEmptyMessageDelayed(MSG_SCROLL_TO_END, 300);
                        findViewById(R.id.vp_Expression).setVisibility(View.GONE);
                        findViewById(R.id.btn_ExpressionSend).setVisibility(View.GONE);
                        break;
                }
                return false;
            }
        });

        // Opens the photo source menu. Its result comes back as CODE_IMAGE_MENU in
        // onActivityResult.
        findViewById(R.id.img_SendPhoto).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(GroupChatActivity.this, PortraitMenuActivity.class), Constants.CODE_IMAGE_MENU);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Press starts a recording into a new audio path. Release stops it and uploads the file
        // only when the finger has not slid too far up. Returning true keeps the view receiving
        // the events up to the release.
        findViewById(R.id.img_Audio).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_Record.show(ImageUtil.getAudioPath(getApplicationContext()));
                        break;
                    case MotionEvent.ACTION_UP:
                        // After the 60 s limit the recording was already stopped and sent.
                        if (findViewById(R.id.layout_record).getVisibility() != View.VISIBLE) {
                            break;
                        }
                        // cancel is called on every release that gets past the visibility check,
                        // and only afterwards is the file at getCurrentPath uploaded when isIn
                        // allows it.
                        m_Record.cancel();
                        // event.getY is relative to img_Audio, so a negative value means the
                        // finger is above the button.
                        if (isIn(event.getY())) {
                            audioUpload(m_Record.getCurrentPath());
                        }
                        break;
                }
                return true;
            }
        });

        // Three pages, each the prebuilt GridLayout at that index. destroyItem removes the same
        // view that instantiateItem added, so a page can be added again when it scrolls back.
        ViewPager vp = (ViewPager) findViewById(R.id.vp_Expression);
        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(m_ExpressionInput[position]);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(m_ExpressionInput[position]);
                return m_ExpressionInput[position];
            }
        });

        ((EditText) findViewById(R.id.et_Content)).setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action sends non-empty text, but true is returned for every
                // editor action, so all of them are consumed here.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String content = ((EditText) findViewById(R.id.et_Content)).getText().toString();
                    if (!TextUtils.isEmpty(content)) {
                        send("text", content);
                    }
                }
                return true;
            }
        });
        // First title comes from the intent; loadGroupInfo later overwrites it with the server
        // name.
        group_name.setText(groupName);

        groupChatBack.setOnClickListener(this);
        group_extend.setOnClickListener(this);

    }

    private boolean isIn(float y) {
        // 将dp转化为px，用于控制不同分辨率上移动时候的步长
        float density = getResources().getDisplayMetrics().density;
        int moveLength = (int) (50 * density + 0.5f);
        // With density 2.0, moveLength is (int)(100 + 0.5) = 100. A release at y = -120 returns
        // false and drops the recording, and a release at y = -80 returns true and sends it.
        if (y < moveLength * -1) {
            return false;
        }
        return true;
    }

    protected void audioUpload(String path){
        // Shows a progress dialog, uploads the recording and, on a non-empty URL, records the
        // path-to-URL pair in the player. The URL is then posted as MSG_SEND_AUDIO, so send runs
        // from m_Handler. An empty URL posts a failure toast instead.
        m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
        m_UploadDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_UploadDialog = null;
            }
        });
        ImageUtil.uploadAudio(this, path, new UploadImageListener() {
            @Override
            public void onImageUploaded(String url) {
                Log.d("Moon", "------------------- on upload audio :" + url);
                if (m_UploadDialog != null) m_UploadDialog.dismiss();
                if (TextUtils.isEmpty(url)) {
                    Message msg = new Message();
                    msg.what = MSG_SHOW_TOAST;
                    msg.obj = "上传失败";
                    m_Handler.sendMessage(msg);
                } else {
                    m_Player.add(path, url);
                    Message msg = new Message();
                    msg.what = MSG_SEND_AUDIO;
                    msg.obj = url;
                    m_Handler.sendMessage(msg);
                }
            }
        });
    }
    private List<ChatMessage> getMessageListFromLocal() {
        List<ChatMessage> newList = new ArrayList<ChatMessage>();
        // Rows are read in ascending numeric msgid order, so the list shows oldest first. Audio
        // entries are preloaded as they are read.
        Cursor c = getContentResolver().query(GroupChatLogProvider.CONTENT_URI, null, "groupid = ?", new String[] {String.valueOf(groupId)}, "CAST(msgid AS INTEGER) asc");
        // The null check on the cursor sits in the loop condition, so a null cursor gives an empty
        // list. The stored date is still the millisecond string here, and LoadGroupMembers formats
        // it. An iscommsg value of 1 marks an incoming note.
        while (c != null && c.moveToNext()) {
            ChatMessage msg = new ChatMessage();
            msg.setDate(c.getString(c.getColumnIndex("date")));
            msg.setIcon(c.getString(c.getColumnIndex("icon")));
            msg.setMsgType(c.getInt(c.getColumnIndex("iscommsg")) == 1);
            msg.setName(c.getString(c.getColumnIndex("name")));
            msg.setText(c.getString(c.getColumnIndex("text")));
            msg.setType(c.getString(c.getColumnIndex("msgtype")));
            msg.setUserId(c.getInt(c.getColumnIndex("userid")));
            newList.add(msg);
            if ("audio".equals(msg.getType())) {
                m_Player.load(msg.getText());
            }
        }
        return newList;
    }
	private void LoadGroupMembers() {
		// Requests the member list with sortype 0. On success it replaces memberList only when the
		// list is non-empty. The local history then replaces chatMessages, but only when the group
		// has stored rows.
		String method = "get.chat.user";
		Map<String, Object> params = new HashMap<String, Object> ();
		params.put("groupid", groupId);
		params.put("sortype", 0);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String json = HttpParamTools.getJson(response);
                Resp resp = Resp.fromJson(json);
                List<GroupMemberRet> list = new Gson().fromJson(resp.data, new TypeToken<List<GroupMemberRet>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    memberList = list;
                }
                Log.d("Moon", "---- get message from local -----");
                List<ChatMessage> msgFromLocal = getMessageListFromLocal();
                if (msgFromLocal != null && msgFromLocal.size() > 0) {
                    Log.d("Moon", "---- local size  -----" + msgFromLocal.size());
                    for (ChatMessage msg : msgFromLocal) {
                        if (msg != null && msg.getDate() != null) {
                            // Turns the stored millisecond string into the display form, e.g.
                            // "12000" is parsed to 12000 and passed to DateUtil.getDate.
                            msg.setDate(DateUtil.getDate(Long.valueOf(Long.parseLong(msg.getDate()))));
                        }
                    }
                    chatMessages.clear();
                    chatMessages.addAll(msgFromLocal);
                }
                // A fresh adapter is always built here, replacing any that loadGroupChat or send
                // made earlier, so the adapter receives the member list now loaded.
                mAdapter = new GroupMsgAdapter(GroupChatActivity.this, chatMessages, memberList, myIcon, m_Player);
                groupchat_listview.setAdapter(mAdapter);
                groupchat_listview.setSelection(groupchat_listview.getCount() - 1);
                initNeedShowTimeField();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils.showToast(R.string.get_info_failed);
            }
        });
    }
    @Override
    public void onClick(View v) {
        // The back button closes the screen. The extend button opens GroupInfoActivity with
        // request code 1, which onActivityResult uses to handle a left or dissolved group.
        switch (v.getId()) {
            case R.id.groupChatBack://返回
                finish();
                break;
            case R.id.group_extend:

                Intent intent = new Intent(GroupChatActivity.this, GroupInfoActivity.class);
                Bundle bundle = new Bundle();
                // groupData may still be null if loadGroupInfo has not returned, and memberList
                // may be null if the member request has not succeeded.
                bundle.putSerializable("groupInfo", groupData);
                bundle.putSerializable("info", groupInfo);
                bundle.putSerializable("memberList", (Serializable) memberList);
                bundle.putString("groupType", groupType);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
                break;
        }
    }


    private void send(String type, final String contents) {
        // Posts the note and, without waiting, appends a local entry with the send time and clears
        // the input. That entry stays even if the request fails. The stored row and the cache
        // update happen only when the server returns a non-empty result.
        Log.d("Moon","------ send msg----");
        // Captured once, so the time shown now and the millisecond value stored in the date column
        // are the same.
        final long datetime = System.currentTimeMillis();
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("groupid", groupId);
        paramsMap.put("userid", myId);
        paramsMap.put("msgtype", type);
        paramsMap.put("usertype", myType);
        paramsMap.put("contents", contents);
        HttpManager.getInstance(this).request("set.chat.note", paramsMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Moon", "resp ----- -: " + response);
                String json = HttpParamTools.getJson(response);
                Resp resp = Resp.fromJson(json);
                Log.d(TAG, "=====> Resp: " + resp);
                List<SendResult> list = new Gson().fromJson(resp.data, new TypeToken<List<SendResult>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    ContentValues values = new ContentValues();
                    values.put("date", datetime);
                    values.put("icon", myIcon);
                    values.put("iscommsg", 0);
                    values.put("isdelete", 0);
                    // The stored row takes its msgid from the first SendResult's curid, and
                    // iscommsg 0 marks it as one's own.
                    values.put("msgid", Integer.valueOf(list.get(0).getCurid()));
                    values.put("name", myName);
                    values.put("text", contents);
                    values.put("userid", myId);
                    values.put("msgtype", type);
                    values.put("groupid", groupId);
                    getContentResolver().insert(GroupChatLogProvider.CONTENT_URI, values);

                    // Updates the cached recent-chat list under NEAR. The group's time is cleared
                    // and its top message becomes this content. Every cached entry with the same
                    // groupid is replaced by a fresh MainBean, or one is appended if none matched.
                    // With nothing cached, a new one-entry list is saved.
                    List<MainBean> beans = (List<MainBean>) CacheData.readObject(NEAR);
                    boolean flag = false;
                    if (beans != null) {
                        groupInfo.setTime("");
                        groupInfo.setOriginTime(System.currentTimeMillis());
                        groupInfo.setTopMessage(contents);
                        for (int i = 0; i < beans.size(); i++) {
                            if (beans.get(i).groupid == groupInfo.getGroupid()) {
                                flag = true;
                                beans.set(i, returnBean(groupInfo));
                            }
                        }
                        if (!flag) {
                            beans.add(returnBean(groupInfo));
                        }
                        CacheData.saveObject(beans, NEAR);
                    } else {
                        List<MainBean> list1 = new ArrayList<MainBean>();
                        list1.add(returnBean(groupInfo));
                        CacheData.saveObject(list1, NEAR);
                    }
				}
			}
		}, new ErrorListener() {
			// Failure is only logged; the note already appended to the screen is left in place.
			@Override public void onErrorResponse(VolleyError error) {
				String errorMsg = error.getMessage();
				Log.e(TAG, "=====> error: " + errorMsg, error);
			}
		});
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.setDate(DateUtil.getDate(Long.valueOf(datetime)));
		chatMessage.setMsgType(false);
		chatMessage.setText(contents);
		chatMessage.setType(type);

        chatMessages.add(chatMessage);
        initNeedShowTimeField();
        if (mAdapter == null) {
            mAdapter = new GroupMsgAdapter(GroupChatActivity.this, chatMessages, memberList, myIcon, m_Player);
            groupchat_listview.setAdapter(mAdapter);
        } else {
            Log.d("Moon","------ data set changed----");
            mAdapter.notifyDataSetChanged();
        }
        ((EditText) findViewById(R.id.et_Content)).setText("");
        Log.d("Moon", "set selection  ----- ");
        groupchat_listview.setSelection(groupchat_listview.getCount() - 1);
    }
    /**
     * Sets the show-time flag by comparing each entry's hour and minute with those of the last one
     * parsed. It reads the two characters ending three before the end as the hour and the last two
     * as the minute. Flags are only ever set to true and are never cleared here.
     */
    private void initNeedShowTimeField() {
        if (chatMessages == null || chatMessages.size() <= 0) {
            return;
        }
        int minute = 0;
        int hour = 0;
        for (int i = 0; i < chatMessages.size(); i++) {
            ChatMessage c = chatMessages.get(i);
            String datetime = c.getDate();
            if (c == null || datetime == null || datetime.length() <= 0) {
                continue;
            }
            // Index 1 is always flagged and skips the parse, so the entry at index 2 is compared
            // against the time of index 0.
            if (i == 1) {
                c.setNeedShowTime(true);
            } else {
                String minuteStr = datetime.substring(datetime.length() - 2, datetime
                        .length());
                String hourStr = datetime.substring(datetime.length() - 5,
                        datetime.length() - 3);
                int lastHour = hour;
                hour = Integer.parseInt(hourStr);
                int lastMinute = minute;
                minute = Integer.parseInt(minuteStr);
                // For example, an entry ending "10:05" followed by one ending "10:07" flags the
                // second, because the minutes differ by 2. One ending "10:06" would not be
                // flagged, because the gap is 1. A change of hour always flags.
                if (hourStr != null && hour != lastHour) {
                    c.setNeedShowTime(true);
                } else if (minuteStr != null && minute - lastMinute > 1) {
                    c.setNeedShowTime(true);
                }
            }
        }
    }

    protected void removeMessage(boolean isFirst) {
        // Handles at most one pending socket entry per call: the first with this groupId and type
        // 3. It passes minmsgid minus one as lastmsgid, so "41" becomes 40, then removes the
        // entry. The loop breaks right after the removal, which keeps the for-each from running on
        // after its list has changed.
        if (SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
            for (SocketMessage sm : SocketClient.socketMessages) {
                if (sm != null && sm.getGroupid() == groupId && sm.getType() == 3) {
                    loadGroupChat(Integer.parseInt(sm.getMinmsgid()) - 1, isFirst);
                    SocketClient.socketMessages.remove(sm);
                    break;
                }
            }
        }
    }
    @Override
    protected void onPause() {
        // Paired with the registration in onResume, so broadcasts are received only while the
        // screen is in the foreground.
        super.onPause();
        unregisterReceiver(m_Receiver);
    }
    @Override
    protected void onDestroy() {
        m_Player.release();
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        // isFirst is true here, so a fetch started on resume stores and shows the user's own notes
        // as well as incoming ones.
        super.onResume();
        registerReceiver(m_Receiver, new IntentFilter("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE"));
        removeMessage(true);
    }
    private BroadcastReceiver m_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isFirst is false for live arrivals, so one's own notes, which send has already
            // stored and shown, are not added a second time.
            if ("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE".equals(intent.getAction())) {
                Log.d("Moon", "--------- receive new msg ------");
                removeMessage(false);
            }
        }
    };
    /**
     * Created as a field on the main thread, so its messages are handled on the main thread. It
     * shows toasts, reveals the expression pager, sends uploaded audio and scrolls to the end.
     */
    protected Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    Toast.makeText(GroupChatActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_SHOW_EXPRESSION:
                    findViewById(R.id.vp_Expression).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_ExpressionSend).setVisibility(View.VISIBLE);
                    break;
                case MSG_SEND_AUDIO:
                    send("audio", (String) msg.obj);
                    break;
                case MSG_SCROLL_TO_END:
                    groupchat_listview.smoothScrollToPosition(groupchat_listview.getCount() - 1);
                    break;
            }
        }
    };

    /**
     * Refreshes the list when playback finishes, so the rows redraw after the audio stops.
     */
    protected AudioManager.onPlayEndListener m_PlayEndListener = new AudioManager.onPlayEndListener() {
        @Override
        public void onPlayEnd() {
            mAdapter.notifyDataSetChanged();
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. The photo menu starts either the camera, writing to
        // m_UploadPath, or the picker, and each of those comes back here with its own request
        // code. Request code 1 is the group info screen.
        Log.d("Moon", "------- onActivity result ------" + resultCode + " , " + requestCode + "  , " + (data == null));
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Constants.CODE_IMAGE_MENU:// 返回人物头像
                    if (data != null && data.getExtras() != null) {
                        int selection = data.getExtras().getInt("selection", -1);
                        if (selection == Constants.CODE_CAPTURE_IMAGE) {//Photo
                            m_UploadPath = ImageUtil.getImagePath(this);
                            if (!TextUtils.isEmpty(m_UploadPath)) {
                                ImageUtil.startCaptureImage(this, Uri.fromFile(new File(m_UploadPath)));
                            }
                        } else if (selection == Constants.CODE_PICK_IMAGE) {//Album
                            ImageUtil.startPickImage(this);
                        }
                    }
                    break;
                case 1:
                    // A result with finish=true from the group info screen (the group was left or
                    // dissolved) removes that group from the cached list and closes the chat.
                    if (data != null && data.getBooleanExtra("finish", false)) {//处理Extend中返回的解散群等信息
                        if (data.getExtras() != null) {
                            int groupid = data.getExtras().getInt("groupid");
                            // Built the same way as NEAR, so it addresses the same cached list
                            // that send updates.
                            String name = "near" + String.valueOf(doctorid);
                            List<MainBean> beans = (List<MainBean>) CacheData.readObject(name);
                            if (beans != null) {
                                for (int i = 0; i < beans.size(); i++) {
                                    if (beans.get(i).groupid == groupid) {
                                        beans.remove(i);
                                    }
                                }
                                CacheData.saveObject(beans, name);
                            }
                        }
                        this.finish();
                    }
                    break;
                case Constants.CODE_PICK_IMAGE:// 返回相册图片
                    if (data != null) {

                        // The picked image's file path is read from the MediaStore DATA column and
                        // then uploaded.
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(
                                selectedImage, filePathColumn, null, null, null);
                        // A picture the provider gives no file path for is not sent.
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
                case Constants.CODE_CAPTURE_IMAGE:// 返回图片拍照
                    // The camera wrote to the path chosen in the CODE_IMAGE_MENU branch, so that
                    // path is uploaded here.
                    imageUpload(m_UploadPath);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
    // 获取文件的压缩大小
    public static int getSampleSize(String filePath, Context ctx, int reqWidth, int reqHeight) {

        // Reads only the image bounds (inJustDecodeBounds) and doubles the sample size until both
        // halved sides fit the requested box. A missing file returns 1, and so does a size of zero
        // or less, because the loop condition then ends the loop at once.
        int SampleSize = 1;
        BitmapFactory.Options options = null;

        File file = new File(filePath);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return SampleSize;
        }
        BufferedInputStream bsi = new BufferedInputStream(fi);
        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bsi, null, options);
        try {
            bsi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int width = options.outWidth;
        int height = options.outHeight;

        // Trace for 3000x4000 against 600x800: 1500x2000 gives 2, 750x1000 gives 4, and 375x500
        // gives 8, which fits, so 8 is returned.
        while (true) {
            if ((width > 0 && width > reqWidth) || (height > 0 && height > reqHeight)) {
                width /= 2;
                height /= 2;
                SampleSize *= 2;
            } else {
                break;
            }
        }
        return SampleSize;
    }

    // 获取文件压缩的图片
    public static Bitmap getBitmap(String filePath, Context ctx, int reqWidth, int reqHeight) {

        // Two passes: the first gets the sample size, then the file is opened again and decoded
        // with it. A missing file or a failed decode returns null.
        int sampleSize = getSampleSize(filePath, ctx, reqWidth, reqHeight);

        File file = new File(filePath);
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }

        BufferedInputStream bsi = new BufferedInputStream(fi);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inInputShareable = true;
        options.inPurgeable = true;

        options.inSampleSize = sampleSize;
        Bitmap bit = BitmapFactory.decodeStream(bsi, null, options);

        try {
            bsi.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bit == null) {
            return null;
        }
        return bit;
    }

    protected String compress(String path) {
        // A 3000x4000 photo is sampled by 8 to 375x500. It is then written as JPEG at quality 100
        // to a new path, so the size saving comes from the sampling. It returns null when the
        // image cannot be decoded or the new file cannot be made.
        Bitmap bitmap = getBitmap(path, this, 600, 800);
        String compressPath;
        if (bitmap != null) {
            // The output goes to a fresh path from ImageUtil.getImagePath, so the source file is
            // not overwritten. Errors on flush and close are ignored, and the path is still
            // returned.
            compressPath = ImageUtil.getImagePath(this);
            FileOutputStream file = null;
            try {
                file = new FileOutputStream(compressPath);
            } catch (Exception e1) {
                return null;
            }
            bitmap.compress(CompressFormat.JPEG, 100, file);

            try {
                file.flush();
                file.close();
            } catch (Exception e1) {
            }
        } else {
            compressPath = null;
        }
        return compressPath;
    }


    protected void imageUpload(String path){
        // Shows the progress dialog, compresses the image to a new file and uploads that copy. A
        // non-empty URL is sent as an "image" note. An empty one shows a toast directly from the
        // callback, unlike audioUpload, which goes through m_Handler.
        m_UploadDialog = ProgressDialog.show(this, null, "正在上传……");
        m_UploadDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_UploadDialog = null;
            }
        });
        String compressPath = compress(path);

        ImageUtil.upload(this, compressPath, new UploadImageListener() {
            @Override
            public void onImageUploaded(String imageUrl) {
                if (m_UploadDialog != null) m_UploadDialog.dismiss();
                if (TextUtils.isEmpty(imageUrl)) {
                    Toast.makeText(GroupChatActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
                } else {
                    send("image", imageUrl);
                }
            }
        });
    }
    MainBean returnBean(GroupListRet groups) {
        // Copies the group's fields into a MainBean with type 2 for the cached recent-chat list,
        // including the time, origin time and top message that send set just before.
        MainBean mainBean = new MainBean();
        mainBean.type = 2;
        mainBean.groupid = groups.getGroupid();
        mainBean.userid = groups.getUserid();
        mainBean.usertype = groups.getUsertype();
        mainBean.name = groups.getName();
        mainBean.flag = groups.getFlag();
        mainBean.taxis = groups.getTaxis();
        mainBean.lng = groups.getLng();
        mainBean.lat = groups.getLat();
        mainBean.visible = groups.getVisible();
        mainBean.allowdisturb = groups.getAllowdisturb();
        mainBean.icon = groups.getIcon();
        mainBean.originTime = groups.getOriginTime();
        mainBean.time = groups.getTime();
        mainBean.topMessage = groups.getTopMessage();
        return mainBean;
    }

}
