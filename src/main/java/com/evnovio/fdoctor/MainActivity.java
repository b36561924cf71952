package com.evnovio.fdoctor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.MainApplication.OnContactsChangedListener;
import com.evnovio.fdoctor.adapter.LogAdapter;
import com.evnovio.fdoctor.adapter.NearlyAdapter;
import com.evnovio.fdoctor.cache.StaticCache;
import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.common.ui.MemberGroupMsgActivity;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.dayarrange.AddDetailsActivity;
import com.evnovio.fdoctor.friend.FriendNearByActivity;
import com.evnovio.fdoctor.friend.NewFriendActivity;
import com.evnovio.fdoctor.friend.NewFriendApplyActivity;
import com.evnovio.fdoctor.friendgroup.ChangeFriendGroup;
import com.evnovio.fdoctor.friendgroup.EditGroup;
import com.evnovio.fdoctor.friendgroup.FriendGroupAdapter;
import com.evnovio.fdoctor.friendgroup.PopBean;
import com.evnovio.fdoctor.group.GroupChatActivity;
import com.evnovio.fdoctor.group.GroupListActivity;
import com.evnovio.fdoctor.home.MyHomeActivity;
import com.evnovio.fdoctor.model.DayArrange;
import com.evnovio.fdoctor.model.FastReply;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.InfoRet;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.RegisterRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SocketMessage;
import com.evnovio.fdoctor.model.StringVo;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.model.vo.SearchListItem;
import com.evnovio.fdoctor.schedule.ScheduleActivity;
import com.evnovio.fdoctor.search.RightCharacterListView;
import com.evnovio.fdoctor.search.SearchExcuteActivity;
import com.evnovio.fdoctor.search.SearchListAdapter;
import com.evnovio.fdoctor.task.ContactBean;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.HomeListenUtils;
import com.evnovio.fdoctor.util.HomeListenUtils.OnHomeKeyPressLitener;
import com.evnovio.fdoctor.util.PinyinUtil;
import com.evnovio.fdoctor.util.ScreenListener;
import com.evnovio.fdoctor.util.ScreenListener.ScreenStateListener;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 首页
 *
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak", "InflateParams" })
public class MainActivity extends InstrumentedActivity implements OnClickListener, OnScrollListener,
        OnItemClickListener, OnContactsChangedListener {
    private static final String TAG = "MainActivity";
    public static MainSocketReceiver receiver;
    public static String ACTION = "KENGDIE";
    private LoginRet loginInfo;

    private int friendNum;// 好友分组人数
    private List<PopBean> popBeans;
    protected PopupWindow popupwindow;
    private FriendGroupAdapter groupAdapter;
    private String[] stringArr;
    private ListView listMain;
    private SearchListAdapter listAdapter;
    private TextView txtOverlay;
    private RightCharacterListView letterListView;
    private WindowManager windowManager;
    private Handler handler;
    private List<StringVo> stringList = new ArrayList<StringVo>();
    private Map<String, String> map = new HashMap<String, String>();
    private boolean isClickRightBar;
    private String popChar;
    private DisapearThread disapearThread;
    private int scrollState;
    private List<HomePatientInfo> listPatientInfos;
    private PatientListAdapter adapter;
    private View search;
    private ArrayList<ContactBean> contactBeans;
    private List<Friend> friends;
    private int onlineMsgCount;
    private List<GroupListRet> groupListData;
    Button choose_left;
    Button choose_center;
    Button choose_right;
    private ListView datelog;
    LogAdapter logAdapter;
    FastReply reply;
    private TextView mHeaderPop;
    private ImageView mIconPop;
    private TextView mHeaderRight;
    private ImageView mHeaderLeft;
    private View mHeaderLeftProgress;
    private ScrollLayout mScrollLayout;
    private int mTabCount;
    private int mCurTab;
    private RadioButton[] mFootTabs;
    private NetworkImageView mMePortrait;
    private TextView mMeName;
    private TextView mMeAudit;
    private View mMeOrder;
    private CheckBox mMeVisible;

    private TextView mAboutUs;
    private TextView mUpgrade;
    private TextView mFeedback;
    private TextView mBtnLogout;

    private RadioButton onlineConsultant;

    private TextView onlineConsultantMsgCount;
    private TextView myCalendarMsgCount;
    private int scheduleCount;

    private View myCalendar;
    private View myHomepage;

    private NetworkImageView doctorPortrait;
    private TextView doctorName;
    private TextView doctorHospital;
    private TextView doctorDepartment;
    private TextView doctorLevel;
    private OnClickListener mOnShowQRScene;
    NearlyAdapter nearlyAdapter;
    private ListView patientList;
    AlertDialog.Builder dialog;
    private ImageView reply_seeting;
    private boolean isOpen;
    private Timer timer;

    private View addNewCalendarContainer;
    boolean paused = false;

    @SuppressWarnings("static-access")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isHome = false;
        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        int doctorid = sp.getInt("userId", -1);
        NEAR = "near" + doctorid;
        mContext = getApplicationContext();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);
        setProgressBarVisibility(true);// 显示进度
        letterListView = (RightCharacterListView) findViewById(R.id.rightCharacterListView);

        loginInfo = ((MainApplication) getApplication()).getLoginInfo();
        if (loginInfo == null) {
            // 重新加载登录信息
            loginInfo = new LoginRet();
            loginInfo.loadPreference(this);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // 回调删除好友/清空聊天记录参数
            int deleteUserId = intent.getIntExtra("deleteUserId", -1);
            if (deleteUserId != -1)
                deleteFriend(deleteUserId, false);// 删除请求，无需界面刷新
        }

        mOnShowQRScene = new OnShowQRScene();
        receiver = new MainSocketReceiver();
        listPatientInfos = new ArrayList<HomePatientInfo>();
        loadGroupInfo();
        refreshUI(false, false);

        initViews();
        FriendGrouprReq();
        initList();
        MainApplication.getInstance().registContactsChangedListener(this);
        initHomeListen();
        mHomeListenUtils.start();
        // 创建 并实例化
        screenLsitener = new ScreenListener(this);
        initScreen();
    }

    ScreenListener screenLsitener;
    String NEAR = "";

    void initList() {
        datelog = (ListView) findViewById(R.id.datelog);
        logAdapter = new LogAdapter();
        datelog.setAdapter(logAdapter);
    }

    void getSchedule() {
        // doctor.dayarrange
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", loginInfo.userId);
        paramsMap.put("topnum", 0);
        paramsMap.put("id", 0);
        HttpManager.getInstance(this).request(
                /* method */"get.doctor.dayarrange",
                /* paramsMap */paramsMap, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {
                        String json = HttpParamTools.getJson(resp);
                        Resp result = Resp.fromJson(json);
                        Log.d("CH", result.data + "");
                        List<DayArrange> list = new Gson().fromJson(result.data, new TypeToken<List<DayArrange>>() {
                        }.getType());
                        if (list.size() != 0) {
                            Log.d("CH", list.get(0).getDaytime() + "");
                        }
                        addNewCalendarContainer.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                        myCalendarMsgCount.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
                        myCalendarMsgCount.setText(String.valueOf(list.size()));
                        scheduleCount = list.size();
                        logAdapter.addData(list);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

    }

    int usertype = Constants.USER_TYPE_DOCTOR;

    private void refreshUI(final boolean isRedraw, final boolean isAfterDelete) {

        listPatientInfos.clear();

        if (isRedraw && !isAfterDelete) {
            mHeaderLeftProgress.setVisibility(View.VISIBLE);
            mHeaderLeft.setVisibility(View.GONE);
        }
        final String method = "get.doctor.friend";
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", loginInfo.userId);
        paramsMap.put("usertype", usertype);
        HttpManager.getInstance(this).request(method, paramsMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);

                List<MainBean> listArrayMainBean = new ArrayList<MainBean>();
                if (groupListData != null && groupListData.size() > 0) {
                    for (GroupListRet group : groupListData) {
                        if (SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
                            onlineMsgCount = 0;
                            for (SocketMessage msg : SocketClient.socketMessages) {
                                if (msg != null && msg.getGroupid() != 0 && msg.getGroupid() != 0) {
                                    if (msg.getGroupid() == group.getGroupid()) {
                                        group.setTotal(Integer.parseInt(msg.getTotal()));
                                        onlineMsgCount += group.getTotal();
                                        group.setGroupid(msg.getGroupid());
                                        group.setName(msg.getTitle().toString());
                                        group.setUsertype(msg.getUsertype());
                                        group.setTopMessage(msg.getData().getContent());
                                        group.setOriginTime(Long.parseLong(msg.getData().getCreatetime()) * 1000);
                                        group.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis()
                                                - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                                        listArrayMainBean.add(returnBean(group));
                                        System.out.println("list" + listArrayMainBean.toString());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                Log.d(TAG, "=====> Resp: " + result);
                List<Friend> friendList = new Gson().fromJson(result.data, new TypeToken<List<Friend>>() {
                }.getType());
                Log.d(TAG, "=====> frendsresp.data: " + result.data);

                if (friendList == null || friendList.size() == 0) {
                    letterListView.setVisibility(View.GONE);
                } else {
                    letterListView.setVisibility(View.VISIBLE);
                }

                if (friends != null) {
                    friends.clear();
                    friends = null;
                }

                friends = new ArrayList<Friend>();
                friendNum = friendList != null ? friendList.size() : 0;
                if (friendList != null) {
                    for (Friend friend : friendList) {
                        if (friend != null) {
                            boolean exist = false;
                            HomePatientInfo patientInfo = null;

                            // 已经存在
                            for (HomePatientInfo info : listPatientInfos) {
                                if (info.getUserId() == friend.getUserid()) {
                                    patientInfo = info;
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist)
                                patientInfo = new HomePatientInfo();
                            patientInfo.setName(friend.getRealName());
                            patientInfo.setIcon(friend.getIcon());
                            patientInfo.setNotename(friend.getNotename());
                            patientInfo.setSymptom(0);
                            patientInfo.setDescribe(friend.getDescribe());
                            patientInfo.setTime("");
                            patientInfo.setTopMessage("");
                            patientInfo.setUsertype(friend.getUsertype());
                            patientInfo.setUserId(friend.getUserid());
                            if (SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
                                onlineMsgCount = 0;
                                for (SocketMessage msg : SocketClient.socketMessages) {
                                    if (msg != null && msg.getUserId() != null
                                            && msg.getUserId().equals(String.valueOf(friend.getUserid()))) {
                                        patientInfo.setMsgCount(Integer.parseInt(msg.getTotal()));
                                        onlineMsgCount += patientInfo.getMsgCount();
                                        patientInfo.setMinmsgid(msg.getMinmsgid());
                                        patientInfo.setTopMessage(msg.getData().getContent());
                                        patientInfo.setOriginTime(Long.parseLong(msg.getData().getCreatetime()) * 1000);
                                        patientInfo.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis()
                                                - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                                        listArrayMainBean.add(returnBean(patientInfo));
                                        break;
                                    }
                                }
                            } else {
                                patientInfo.setMsgCount(0);
                                patientInfo.setMinmsgid("0");
                            }

                            // 以显示聊天记录为准
                            if (patientInfo.getMsgCount() == 0)
                                setTopMessage(patientInfo);

                            if (!exist) {
                                friends.add(friend);
                                listPatientInfos.add(patientInfo);
                            }
                        }
                    }

                    boolean isAdd = false;
                    if (listArrayMainBean != null && listArrayMainBean.size() > 0) {
                        List<MainBean> listInfos = (List<MainBean>) CacheData.readObject(NEAR);
                        if (listInfos == null) {
                            CacheData.saveObject(listArrayMainBean, NEAR);
                            System.out.println("list" + listArrayMainBean.size());
                            List<MainBean> Bean = new ArrayList<MainBean>();
                            for (MainBean mainBean : listArrayMainBean) {
                                mainBean.time = DateUtil.formatTimeInterval(System.currentTimeMillis() - mainBean.originTime);
                                if (mainBean.time.equals("")) {
                                    mainBean.time = "刚刚";
                                }
                                Bean.add(mainBean);
                            }
                            nearlyAdapter.notifyData(Bean);
                        } else {
                            List<MainBean> Bean = new ArrayList<MainBean>();
                            for (MainBean newBean : listArrayMainBean) {
                                int i = 0;
                                isAdd = false;
                                for (MainBean cachedBean : listInfos) {
                                    if (newBean.type == 1) {
                                        if (newBean.userId1 == cachedBean.userId1) {
                                            listInfos.set(i, newBean);
                                            isAdd = true;
                                        }

                                    } else {
                                        if (newBean.groupid == cachedBean.groupid) {
                                            listInfos.set(i, newBean);
                                            isAdd = true;
                                        }
                                    }
                                    i++;
                                }
                                if (!isAdd) {
                                    // 添加记录
                                    listInfos.add(newBean);
                                }
                            }
                            System.out.println("listInfos" + listInfos.size());
                            List<MainBean> kept = new ArrayList<MainBean>();

                            for (int i = 0; i < listInfos.size(); i++) {
                                if (listInfos.get(i).userId1 == 0 && listInfos.get(i).groupid == 0) {
                                    listInfos.remove(i);
                                    continue;
                                }
                                kept.add(listInfos.get(i));
                            }
                            CacheData.saveObject(kept, NEAR);

                            System.out.println("listInfos____" + kept.size());
                            List<MainBean> bean = new ArrayList<MainBean>();
                            for (MainBean mainBean : kept) {
                                if (mainBean.time != null) {
                                    mainBean.time = DateUtil.formatTimeInterval(System.currentTimeMillis() - mainBean.originTime);
                                    if (mainBean.time.equals("")) {
                                        mainBean.time = "刚刚";
                                    }
                                }
                                bean.add(mainBean);
                            }
                            nearlyAdapter.notifyData(bean);
                        }
                    }
                    setScheduleCount();
                    if (listPatientInfos.size() > 0) {
                        Collections.sort(listPatientInfos, new Comparator<HomePatientInfo>() {
                            @Override
                            public int compare(HomePatientInfo lhs, HomePatientInfo rhs) {
                                // A friend without a name sorts as "null", as the letter index files him.
                                return String.valueOf(PinyinUtil.converterToPinYin(lhs.getName())).compareTo(
                                        String.valueOf(PinyinUtil.converterToPinYin(rhs.getName())));
                            }
                        });

                        adapter.notifyDataSetChanged();

                        StaticCache.searchList.clear();
                        for (HomePatientInfo patientInfo : listPatientInfos) {
                            SearchListItem item = new SearchListItem();
                            item.setIcon(patientInfo.getIcon());
                            item.setUserId(patientInfo.getUserId());
                            String nameString = "";
                            if (patientInfo.getName() != null) {
                                if (patientInfo.getNotename() != null && patientInfo.getNotename().trim().length() > 0) {
                                    nameString = patientInfo.getNotename() + "(" + patientInfo.getName() + ")";
                                } else {
                                    nameString = patientInfo.getName();
                                }
                            }

                            if (patientInfo.getNotename() != null && patientInfo.getNotename().trim().length() > 0) {
                                item.setNotename(patientInfo.getNotename());
                            }

                            item.setName(nameString);
                            StaticCache.searchList.add(item);
                        }

                        if (paused == false && (isRedraw == false || listAdapter == null)) {
                            initSearch();
                        } else if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }

                }

                if (isRedraw && !isAfterDelete) {
                    mHeaderLeftProgress.setVisibility(View.GONE);
                    mHeaderLeft.setVisibility(View.VISIBLE);
                }

                if (isRedraw && listAdapter != null)
                    refreshPatientList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = error.getMessage();
                Log.e(TAG, "=====> error: " + msg, error);
            }
        });

    }

    private void setTopMessage(HomePatientInfo patientInfo) {
        Cursor c = getContentResolver().query(ChatLogProvider.CONTENT_URI, null, "msgid = (select max(msgid) from chatlog)", null, null);
        if (c != null) {
            if (c.moveToNext()) {
                String userid = c.getString(c.getColumnIndex("userid"));
                if (userid.equals(String.valueOf(patientInfo.getUserId()))) {
                    patientInfo.setTopMessage(c.getString(c.getColumnIndex("text")));
                    patientInfo.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis()
                            - Long.parseLong(c.getString(c.getColumnIndex("date")))));
                    patientInfo.setMinmsgid("0");
                    onlineMsgCount -= patientInfo.getMsgCount();
                    patientInfo.setMsgCount(0);
                    patientInfo.setOriginTime(Long.parseLong(c.getString(c.getColumnIndex("date"))) / 1000);
                    adapter.notifyDataSetChanged();
                }
            }
            c.close();
        }
    }

    @Override
    protected void onResume() {
        setOnLine(1);
        isHome = false;
        paused = false;

        super.onResume();

        mIconPop.setBackgroundResource(R.drawable.arrow_down);

        registerReceiver(receiver, new IntentFilter("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION);

        boolean needRefreshUI = false;
        for (HomePatientInfo patientInfo : listPatientInfos) {
            patientInfo.setMsgCount(0);
            setTopMessage(patientInfo);
        }

        if (SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0) {
            onlineMsgCount = 0;
            for (SocketMessage msg : SocketClient.socketMessages) {
                if (msg != null && msg.getUserId() != null) {
                    boolean newFriendFlag = false;
                    for (HomePatientInfo patientInfo : listPatientInfos) {
                        if (msg.getUserId().equals(String.valueOf(patientInfo.getUserId()))) {
                            patientInfo.setMsgCount(Integer.parseInt(msg.getTotal()));
                            onlineMsgCount += patientInfo.getMsgCount();
                            patientInfo.setMinmsgid(msg.getMinmsgid());
                            patientInfo.setTopMessage(msg.getData().getContent());
                            patientInfo.setOriginTime(Long.parseLong(msg.getData().getCreatetime()));
                            patientInfo.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis()
                                    - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                            newFriendFlag = false;
                            break;
                        }
                    }

                    if (newFriendFlag) {
                        needRefreshUI = true;
                    }
                }
            }
        }

        if (needRefreshUI) {
            loadGroupInfo();
            refreshUI(true, false);
        }

        adapter.notifyDataSetChanged();

        // 打开计时器，更新记录时间
        timer = new Timer(true);
        TimerTask task = new TimerTask() {
            public void run() {
                for (HomePatientInfo patientInfo : listPatientInfos) {
                    if (patientInfo.getOriginTime() > 0 && patientInfo.getTopMessage() != null
                            && patientInfo.getTopMessage().length() > 0) {
                        patientInfo.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis() - patientInfo.getOriginTime()
                                * 1000));
                        Message msg = Message.obtain();
                        msg.what = 100;
                        handler.sendMessage(msg);
                    }
                }
            }
        };
        timer.schedule(task, 60 * 1000, 60 * 1000);

        FriendGrouprReq();
        getSchedule();

        mHomeListenUtils.start();

        initScreen();

        List<MainBean> listInfos = (List<MainBean>) CacheData.readObject(NEAR);
        List<MainBean> Bean = new ArrayList<MainBean>();

        if (listInfos != null) {
            for (MainBean mainBean : listInfos) {
                if (mainBean.time != null) {
                    mainBean.time = DateUtil.formatTimeInterval(System.currentTimeMillis() - mainBean.originTime);
                    if (mainBean.time.equals("")) {
                        mainBean.time = "刚刚";
                    }
                }
                Bean.add(mainBean);
            }

            nearlyAdapter.notifyData(Bean);
        }

        setScheduleCount();
    }

    @Override
    protected void onPause() {
        paused = true;
        mHomeListenUtils.stop();
        // onResume starts a new timer each time
        timer.cancel();
        super.onPause();
    }

    private void initViews() {
        choose_left = (Button) findViewById(R.id.choose_left);
        choose_center = (Button) findViewById(R.id.choose_center);
        choose_right = (Button) findViewById(R.id.choose_right);
        choose_left.setOnClickListener(this);
        choose_center.setOnClickListener(this);
        choose_right.setOnClickListener(this);
        mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
        mHeaderLeft.setImageResource(R.drawable.ic_refresh_selector);
        mHeaderLeftProgress = findViewById(R.id.header_left_progress);
        mHeaderPop = (TextView) findViewById(R.id.header_title);
        mIconPop = (ImageView) findViewById(R.id.icon_pop);
        mIconPop.setVisibility(View.VISIBLE);
        mIconPop.setBackgroundResource(R.drawable.arrow_down);

        mHeaderPop.setOnClickListener(this);
        mIconPop.setOnClickListener(this);

        mHeaderLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadGroupInfo();
                refreshUI(true, false);
            }
        });

        mHeaderPop.setText(R.string.app_name);

        mHeaderRight = (TextView) findViewById(R.id.header_right);
        mHeaderRight.setText(R.string.my_card);
        mHeaderRight.setOnClickListener(mOnShowQRScene);

        initPageScroll();

        initDoctorInfo();
        patientList = (ListView) findViewById(R.id.home_patient_list);
        patientList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<MainBean> listInfos = (List<MainBean>) CacheData.readObject(NEAR);
                if (listInfos == null) {
                    return;
                }
                switch (listInfos.get(position).type) {
                    case 1:
                        int doctorid = loginInfo.userId;
                        int userid = listInfos.get(position).userId1;
                        Intent intent = new Intent(MainActivity.this, com.evnovio.fdoctor.chat.ChatActivity.class);
                        intent.putExtra("friend", info(listInfos.get(position)));
                        intent.putExtra("doctorid", doctorid);
                        intent.putExtra("userid", userid);
                        intent.putExtra("usertype", listInfos.get(position).usertype1);
                        intent.putExtra("times", System.currentTimeMillis());
                        if (listInfos.get(position).notename != null && listInfos.get(position).notename.length() > 0) {
                            intent.putExtra("name", listInfos.get(position).notename);
                        } else {
                            intent.putExtra("name", listInfos.get(position).name1);
                        }
                        intent.putExtra("doctorIcon", loginInfo.icon);
                        intent.putExtra("friendIcon", listInfos.get(position).icon1);
                        if (listInfos.get(position).msgCount == 0) {
                            intent.putExtra("lastmsgid", "0");
                        } else {
                            intent.putExtra("lastmsgid", listInfos.get(position).minmsgid);
                        }
                        intent.putExtra("msgCount", listInfos.get(position).msgCount);
                        startActivity(intent);

                        break;
                    case 2:
                        GroupListRet groupListret = groupListRet(listInfos.get(position));
                        Intent groups = new Intent(MainActivity.this, com.evnovio.fdoctor.group.GroupChatActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("groupInfo", groupListret);
                        groups.putExtras(bundle);
                        startActivity(groups);
                        break;

                    default:
                        break;
                }

                if (listInfos != null && listInfos.size() > 0) {
                    listInfos.get(position).msgCount = 0;
                    CacheData.saveObject(listInfos, NEAR);
                }

            }
        });
        adapter = new PatientListAdapter(listPatientInfos);
        nearlyAdapter = new NearlyAdapter(MainActivity.this);
        patientList.setAdapter(nearlyAdapter);
        mAboutUs = (TextView) findViewById(R.id.set_about);
        mAboutUs.setOnClickListener(this);

        mUpgrade = (TextView) findViewById(R.id.set_upgrade);
        mUpgrade.setOnClickListener(this);

        mFeedback = (TextView) findViewById(R.id.set_feedback);
        mFeedback.setOnClickListener(this);

        mBtnLogout = (TextView) findViewById(R.id.set_logout);
        mBtnLogout.setOnClickListener(this);

        initMeInfo();

        initSchedule();

    }

    private void initSchedule() {
        onlineConsultant = (RadioButton) findViewById(R.id.online_consultant);
        onlineConsultant.setOnClickListener(this);

        myCalendar = findViewById(R.id.my_calendar);
        myCalendar.setOnClickListener(this);

        myHomepage = findViewById(R.id.my_homepage);
        myHomepage.setOnClickListener(this);
        addNewCalendarContainer = findViewById(R.id.add_new_calendar_container);
        addNewCalendarContainer.setOnClickListener(this);

        onlineConsultantMsgCount = (TextView) findViewById(R.id.online_consultant_msg_count);
        myCalendarMsgCount = (TextView) findViewById(R.id.my_calendar_msg_count);


    }

    private void setScheduleCount() {
        Log.d(TAG, "setScheduleCount onlineMsgCount = " + onlineMsgCount);
        List<MainBean> listInfos = nearlyAdapter.returnList();
        if (listInfos != null && listInfos.size() > 0) {
            int count = 0;
            for (int i = 0; i < listInfos.size(); i++) {
                count = count + listInfos.get(i).msgCount;
            }
            if (count > 0) {
                onlineConsultantMsgCount.setText(String.valueOf(count));
                onlineConsultantMsgCount.setVisibility(View.VISIBLE);
            } else {
                onlineConsultantMsgCount.setVisibility(View.GONE);
            }
        } else {
            onlineConsultantMsgCount.setVisibility(View.GONE);
        }
        if (scheduleCount > 0) {
            myCalendarMsgCount.setText(String.valueOf(scheduleCount));
            myCalendarMsgCount.setVisibility(View.VISIBLE);
        } else {
            myCalendarMsgCount.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 101:
                if (data != null && data.getExtras() != null) {
                    reply = (FastReply) data.getSerializableExtra("reply");
                    reply_seeting.setBackgroundResource(R.drawable.miandarao_on);
                    setReply(reply.id, 1);
                    isOpen = true;
                }
                break;
            case Constants.CODE_IMAGE_MENU:
                break;
            case Constants.PATIENT_LIST_MENU:
                if (Constants.PATIENT_LIST_MENU_DELETE == resultCode) {
                    int pos = -1;
                    if (data != null)
                        pos = data.getIntExtra("position", -1);
                    if (pos != -1) {
                        deleteFriend(listPatientInfos.get(pos).getUserId(), true);
                    }
                } else if (Constants.PATIENT_LIST_MENU_CLEAR == resultCode) {
                    int pos = -1;
                    if (data != null)
                        pos = data.getIntExtra("position", -1);
                    if (pos != -1) {
                        clearChatLog(listPatientInfos.get(pos));
                    }
                }
                break;
            case Constants.CODE_DOCTOR_INFO:
                if (data != null && data.getExtras() != null) {
                    loginInfo.loadExtras(data.getExtras());
                    setDoctorInfo();
                    setMeInfo();
                }
                break;
            case Constants.CODE_DOCTOR_AUDIT:
                if (data != null && data.getExtras() != null) {
                    int state = data.getExtras().getInt("AuditState", -1);
                    int auditStateResId = DoctorAuditActivity.getAuditStateResId(state);
                    String auditStateString = getString(auditStateResId);
                    mMeAudit.setText(auditStateString);
                }
                break;
        }
    }

    private void clearChatLog(HomePatientInfo info) {
        ContentValues values = new ContentValues();
        values.put("isdelete", 1);
        if (0 < getContentResolver().update(ChatLogProvider.CONTENT_URI, values, "userid = ?",
                new String[] { String.valueOf(info.getUserId()) })) {
            info.setMinmsgid("0");
            onlineMsgCount -= info.getMsgCount();
            setScheduleCount();
            info.setMsgCount(0);
            info.setTopMessage("");
            info.setTime("");
            adapter.notifyDataSetChanged();
        }
    }

    private void deleteFriend(int userid, final boolean needRefreshUI) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", loginInfo.userId);
        paramsMap.put("userid", userid);
        HttpManager.getInstance(this).request("set.doctor.delfriend", paramsMap,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String resp) {

                        if (needRefreshUI)
                            refreshUI(true, true);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = error.getMessage();
                Log.e(TAG, "=====> error: " + msg, error);
            }
        });
    }

    private void initDoctorInfo() {
        // 自定义对话框
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle("当前消息");
        dialog.setPositiveButton("开启功能", new positive());
        dialog.setNegativeButton("自定义消息", new negative());
        doctorPortrait = (NetworkImageView) findViewById(R.id.doctor_portrait);
        doctorPortrait.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DoctorInfoActivity.class);
                startActivityForResult(intent, Constants.CODE_DOCTOR_INFO);
            }
        });
        doctorName = (TextView) findViewById(R.id.doctor_name);
        doctorHospital = (TextView) findViewById(R.id.doctor_hospital);
        doctorDepartment = (TextView) findViewById(R.id.doctor_department);
        doctorLevel = (TextView) findViewById(R.id.doctor_level);

        reply_seeting = (ImageView) findViewById(R.id.reply_seeting);
        reply_seeting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (reply == null) {
                    Intent intend = new Intent(MainActivity.this, ReplyListActivity.class);
                    startActivityForResult(intend, 101);
                } else {
                    if (isOpen) {
                        isOpen = false;
                        setReply(reply.id, 0);
                        reply_seeting.setBackgroundResource(R.drawable.miandarao_off);
                        Toast.makeText(MainActivity.this, "已关闭自动回复", 1000).show();
                    } else {
                        dialog.setMessage(reply.content);
                        dialog.show();
                    }

                }
            }
        });

        setDoctorInfo();
    }

    private void setDoctorInfo() {

        doctorPortrait.setDefaultImageResId(R.drawable.default_avatar_shadow);
        if (loginInfo.icon != null) {
            doctorPortrait.setErrorImageResId(R.drawable.default_avatar_shadow);
            doctorPortrait.setImageUrl(loginInfo.icon, HttpManager.imageLoader);
        }

        if (loginInfo != null) {
            if (loginInfo.RealName != null) {
                doctorName.setText(loginInfo.RealName);
            }
            if (loginInfo.hospital != null) {
                doctorHospital.setText(loginInfo.hospital);
            }
            if (loginInfo.department != null) {
                doctorDepartment.setText(loginInfo.department);
            }
            if (loginInfo.jobtitle != null && loginInfo.jobtitle.length() > 0) {
                doctorLevel.setText(loginInfo.jobtitle);
            } else {
                doctorLevel.setText(R.string.default_job_title);
            }

            getDoctorAudit();
        }

    }

    private void getDoctorAudit() {
        final String method = "get.doctor.audit";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", loginInfo.userId);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);
                if (result != null && result.data != null) {
                    if (result.data.get(0) != null && result.data.get(0).isJsonObject()) {
                        int state = result.data.get(0).getAsJsonObject().get("state").getAsInt();
                        mMeAudit.setText(DoctorAuditActivity.getAuditStateResId(state));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                return;
            }
        });
    }

    private void initPageScroll() {
        mScrollLayout = (ScrollLayout) findViewById(R.id.main_scrolllayout);
        mScrollLayout.setIsScroll(false);

        LinearLayout footer = (LinearLayout) findViewById(R.id.main_linearlayout_footer);
        mTabCount = footer.getChildCount();
        mFootTabs = new RadioButton[mTabCount];
        for (int i = 0; i < mTabCount; i++) {
            mFootTabs[i] = (RadioButton) footer.getChildAt(i);
            mFootTabs[i].setTag(i);
            mFootTabs[i].setChecked(false);
            mFootTabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    if (mCurTab == pos) {
                        Log.d(TAG, "=====> Clicked tab " + pos + " again.");
                    }
                    mFootTabs[mCurTab].setChecked(false);
                    mFootTabs[mCurTab].setTextColor(getResources().getColor(R.color.main_text_black));
                    mCurTab = pos;
                    mFootTabs[mCurTab].setChecked(true);
                    mFootTabs[mCurTab].setTextColor(getResources().getColor(R.color.button_darkgreen));
                    mScrollLayout.snapToScreen(mCurTab);
                    setHeader();
                }
            });
        }
        mCurTab = 0;
        mFootTabs[mCurTab].setChecked(true);
        mFootTabs[mCurTab].setTextColor(getResources().getColor(R.color.button_darkgreen));
    }

    private void initMeInfo() {
        mMePortrait = (NetworkImageView) findViewById(R.id.me_portrait);
        mMeName = (TextView) findViewById(R.id.me_name);
        mMeAudit = (TextView) findViewById(R.id.me_audit);
        mMeOrder = findViewById(R.id.layout_news_center);
        mMeVisible = (CheckBox) findViewById(R.id.me_visible_switch);

        View.OnClickListener meClickListener = new OnMeClickListener();
        findViewById(R.id.me_rl).setOnClickListener(meClickListener);
        mMePortrait.setOnClickListener(meClickListener);
        mMeName.setOnClickListener(meClickListener);
        findViewById(R.id.doctor_audit_rl).setOnClickListener(meClickListener);
        mMeOrder.setOnClickListener(meClickListener);
        mMeVisible.setOnClickListener(meClickListener);

        setMeInfo();
    }

    private void setMeInfo() {
        if (loginInfo == null) {
            loginInfo = new LoginRet();
            loginInfo.loadPreference(this);
        }

        mMePortrait.setDefaultImageResId(R.drawable.list_user_pic);
        if (loginInfo.icon != null) {
            mMePortrait.setErrorImageResId(R.drawable.list_user_pic);
            mMePortrait.setImageUrl(loginInfo.icon, HttpManager.imageLoader);
        }

        mMeName.setText(loginInfo.RealName);

        getSwitchVisible();
    }

    private void setHeader() {
        mHeaderLeft.setVisibility(View.GONE);
        mHeaderRight.setVisibility(View.GONE);

        switch (mCurTab) {
            case 0:
                mHeaderLeft.setImageResource(R.drawable.ic_refresh_selector);
                mHeaderLeft.setVisibility(View.VISIBLE);
                mHeaderPop.setText(R.string.app_name);
                mHeaderRight.setText(R.string.my_card);
                mHeaderRight.setVisibility(View.VISIBLE);
                mHeaderRight.setOnClickListener(mOnShowQRScene);
                mIconPop.setVisibility(View.VISIBLE);
                break;
            case 1:
                mHeaderPop.setText(R.string.patient);
                mHeaderRight.setText(R.string.add_patient);
                mHeaderRight.setVisibility(View.VISIBLE);
                mIconPop.setVisibility(View.GONE);
                break;
            case 2:
                mHeaderPop.setText(R.string.me);
                mIconPop.setVisibility(View.GONE);
                break;
            case 3:
                mHeaderPop.setText(R.string.setting);
                mIconPop.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    class OnShowQRScene implements OnClickListener {
        @Override
        public void onClick(View v) {
            SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
            int doctorid = sp.getInt("userId", -1);
            switch (mCurTab) {
                case 0:
                    // - 显示医生二维码
                    Intent intent = new Intent(MainActivity.this, QRSceneActivity.class);
                    intent.putExtra("method", "set.doctor.qrscene");
                    intent.putExtra("doctorid", doctorid);
                    startActivity(intent);
                    break;
                case 1:
                    Intent intent1 = new Intent(MainActivity.this, NewFriendActivity.class);
                    startActivity(intent1);
                    break;
                default:
                    break;
            }
        }

    }

    private void doLogout() {
        final String method = "set.doctor.online";
        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", sp.getInt("userId", -1));
        params.put("online", 0);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Log.d(TAG, "=====> Logout resp: " + json);

                String msg = "";
                Resp result = Resp.fromJson(json);
                if (result == null) {
                    msg = getString(R.string.logout_failed);
                } else {
                    msg = result.error;
                    RegisterRet reg = result.getDataOne(RegisterRet.class);
                    if (reg != null) {
                        msg = reg.getMsg();
                        if (reg.getState() == 1) {

                            SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);

                            sp.edit().clear().commit();
                            SharedPreferences getpreferences = getSharedPreferences("remember", Context.MODE_PRIVATE);
                            getpreferences.edit().putInt("online", 0).commit();
                            MainActivity.this.startActivity(new Intent(MainActivity.this, LoginActivity.class));
                            SocketClient.destroy(true);
                            MainActivity.this.finish();
                        }
                    }
                }

                Log.d(TAG, msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "=====> Logout error: " + error.getMessage());

                String msg = getString(R.string.logout_failed);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private ArrayList<ContactBean> RefreshContactRem(List<HomePatientInfo> listPatientInfos) {
        for (int i = 0; i < listPatientInfos.size(); i++) {
            for (int k = 0; k < contactBeans.size(); k++) {

                if (listPatientInfos.get(i).getName().equals(contactBeans.get(k).displayName)) {
                    contactBeans.remove(k);
                }
            }
        }

        return contactBeans;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "=====> View: " + v + " onClick");
        int id = v.getId();
        if (v.equals(mAboutUs)) {
            startActivity(new Intent(this, AboutUsActivity.class));
        } else if (v.equals(mUpgrade)) {
            startActivity(new Intent(this, UpgradeActivity.class));
        } else if (v.equals(mFeedback)) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (v.equals(mBtnLogout)) {
            doLogout();
        } else if (v.equals(mMePortrait)) {
            Intent intent = new Intent();
            intent.setClass(this, PortraitMenuActivity.class);
            startActivityForResult(new Intent(this, PortraitMenuActivity.class), Constants.CODE_IMAGE_MENU);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else if (R.id.online_consultant == id) {
            addNewCalendarContainer.setVisibility(View.GONE);
            onlineConsultant.setTextColor(getResources().getColor(R.color.button_darkgreen));
            datelog.setVisibility(View.GONE);
        } else if (R.id.my_calendar == id) {
            datelog.setVisibility(View.VISIBLE);
            onlineConsultant.setChecked(false);
            startActivity(new Intent(this, ScheduleActivity.class));
        } else if (R.id.my_homepage == id) {
            datelog.setVisibility(View.VISIBLE);
            onlineConsultant.setChecked(false);
            onlineConsultant.setTextColor(getResources().getColor(R.color.gray));
            Intent intent = new Intent(MainActivity.this, MyHomeActivity.class);
            intent.putExtra(LoginRet.class.getSimpleName(), loginInfo);
            startActivity(intent);
        } else if (R.id.choose_left == id) {
            choose_left.setBackgroundResource(R.drawable.top_choose_left_b);
            choose_left.setTextColor(getResources().getColor(android.R.color.white));
            choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
            choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
            choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            usertype = Constants.USER_TYPE_DOCTOR;
            refreshUI(true, false);

        } else if (R.id.choose_center == id) {
            choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
            choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            choose_center.setBackgroundResource(R.drawable.choose_center_bg);
            choose_center.setTextColor(getResources().getColor(android.R.color.white));
            choose_right.setBackgroundResource(R.drawable.no_choose_right_bg);
            choose_right.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            usertype = Constants.USER_TYPE_PATIENT;
            refreshUI(true, false);
        } else if (R.id.choose_right == id) {
            choose_left.setBackgroundResource(R.drawable.no_choose_left_bg);
            choose_left.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            choose_center.setBackgroundResource(R.drawable.no_choose_center_bg);
            choose_center.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            choose_right.setBackgroundResource(R.drawable.top_choose_right_b);
            choose_right.setTextColor(getResources().getColor(android.R.color.white));
            usertype = Constants.USER_TYPE_FAMILY_MEMBER;
            refreshUI(true, false);
        } else if (R.id.header_title == id || R.id.icon_pop == id) {

            // 如果弹窗的时候点击标题 去掉弹窗
            if (popupwindow != null && popupwindow.isShowing()) {
                popupwindow.dismiss();
                mIconPop.setVisibility(View.GONE);
                mIconPop.setBackgroundResource(R.drawable.arrow_down);
            } else {
                FriendGrouprReq();
                initmPopupWindowView();
                popupwindow.showAsDropDown(findViewById(R.id.main_relativelayout_header),
                        (Math.abs(findViewById(R.id.main_relativelayout_header).getWidth() + popupwindow.getWidth()) / 2)
                                - 60, 0);
                mIconPop.setBackgroundResource(R.drawable.arrow_up);
            }
        } else if (v.equals(addNewCalendarContainer)) {// 立即添加
            startActivity(new Intent(this, AddDetailsActivity.class));
        }
    }

    private int visible = 0;

    private void getSwitchVisible() {
        final String method = "get.doctor.information";
        int uid = loginInfo.userId;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", uid);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Log.d(TAG, "=====> sendcode: json: " + json);
                Resp result = Resp.fromJson(json);
                String msg = result.error;
                InfoRet info = result.getDataOne(InfoRet.class);
                if (info != null) {

                    visible = info.visible;
                    mMeVisible.setChecked(visible == 1);
                    Log.d(TAG, "===> reg is not null");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "=====> error: " + error.getMessage());
            }
        });
    }

    private void switchVisible() {
        final String method = "update.doctor.information";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", loginInfo.userId);

        int visible = 0;
        if (mMeVisible.isChecked()) {
            visible = 1;
            params.put("visible", visible);
        } else {
            visible = 0;
            params.put("visible", visible);
        }
        final int newVisible = visible;

        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Log.d(TAG, "=====> switchVisible: json: " + json);
                Resp result = Resp.fromJson(json);
                String msg = "";
                RespRet ret = result.getDataOne(RespRet.class);
                if (ret != null) {
                    if (ret.getState() == 1) {
                        msg = ret.getMsg();
                        loginInfo.visible = newVisible;
                        mMeVisible.setChecked(loginInfo.visible == 1);
                        if (!mMeVisible.isChecked()) {
                            startActivity(new Intent(MainActivity.this, InvisibleDialog.class));
                        }
                        loginInfo.savePreference(mContext);
                    }
                }
                Log.d(TAG, "======>" + String.valueOf(loginInfo));
                Log.d(TAG, "=====> switchVisible: " + (msg == null ? "null" : msg));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "=====> switchVisible: resp err: " + error.getMessage());
            }
        });
    }

    private void refreshPatientList() {
        stringList.clear();
        map.clear();
        stringArr = new String[listPatientInfos.size()];
        for (int i = 0; i < listPatientInfos.size(); i++) {
            stringArr[i] = listPatientInfos.get(i).getName();
        }

        for (int i = 0; i < stringArr.length; i++) {
            String letter = PinyinUtil.converterToPinYin(stringArr[i]) + UUID.randomUUID();
            StringVo stringVo = new StringVo(letter);
            stringList.add(stringVo);
            listPatientInfos.get(i).setStringVo(stringVo);
            map.put(letter, stringArr[i]);
        }
        Collections.sort(stringList);
        Collections.sort(listPatientInfos);

        stringArr = StringVo.toStringArray(stringList);
        listAdapter.setStringArr(stringArr);
        listAdapter.setList(listPatientInfos);

        listAdapter.notifyDataSetChanged();
    }

    private void initSearch() {
        /* 搜索框 */
        search = findViewById(R.id.search_container);
        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchExcuteActivity.class);
                intent.putExtra("doctorid", MainActivity.this.loginInfo.userId);
                intent.putExtra("doctorIcon", MainActivity.this.loginInfo.icon);
                intent.putExtra("usertype", usertype);
                startActivity(intent);
            }
        });

        stringArr = new String[listPatientInfos.size()];
        for (int i = 0; i < listPatientInfos.size(); i++) {
            stringArr[i] = listPatientInfos.get(i).getName();
        }

        stringList.clear();
        for (int i = 0; i < stringArr.length; i++) {
            String letter = PinyinUtil.converterToPinYin(stringArr[i]) + UUID.randomUUID();
            StringVo stringVo = new StringVo(letter);
            stringList.add(stringVo);
            listPatientInfos.get(i).setStringVo(stringVo);
            map.put(letter, stringArr[i]);
        }
        Collections.sort(stringList);
        Collections.sort(listPatientInfos);

        stringArr = StringVo.toStringArray(stringList);

        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == 100) {
                    adapter.notifyDataSetChanged();
                }
            }
        };

        txtOverlay = (TextView) LayoutInflater.from(this).inflate(R.layout.search_popup_char, null);
        txtOverlay.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(txtOverlay, lp);

        listAdapter = new SearchListAdapter(this, stringArr, map, listPatientInfos);

        contactBeans = MainApplication.getInstance().getContacts();
        listAdapter.setContacts(contactBeans);
        listMain = (ListView) findViewById(R.id.listInfo);
        listMain.setOnItemClickListener(this);
        listMain.setOnScrollListener(this);
        listMain.setAdapter(listAdapter);
        listMain.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (position < 4)
                    return false;

                int count = 3;
                if (listAdapter.getStringArr() != null)
                    count += listAdapter.getStringArr().length;

                if (position > count)
                    return false;

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, MenuActivity.class);
                intent.putExtra("position", position - 4);
                startActivityForResult(intent, Constants.PATIENT_LIST_MENU);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            }
        });

        disapearThread = new DisapearThread();
    }

    private class DisapearThread implements Runnable {

        @Override
        public void run() {
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                txtOverlay.setVisibility(View.INVISIBLE);
            }
            isClickRightBar = false;
            txtOverlay.setText(popChar);
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int letterIndex = 0;
        if (firstVisibleItem > 3) {
            int count = 3;
            if (listAdapter.getStringArr() != null)
                count += listAdapter.getStringArr().length;

            if (firstVisibleItem <= count)
                letterIndex = firstVisibleItem - 4;
            else
                letterIndex = 0;
        }

        if (!isClickRightBar && stringArr != null && stringArr.length > 0) {
            txtOverlay.setText(String.valueOf(stringArr[letterIndex].charAt(0)).toUpperCase());
        }

        if (stringArr != null && stringArr.length > 0) {
            popChar = String.valueOf(stringArr[letterIndex].charAt(0)).toUpperCase();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            handler.removeCallbacks(disapearThread);
            handler.postDelayed(disapearThread, 1500);
        } else {
            txtOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 4) {
            switch (position) {
                case 0:
                    Intent intent = new Intent(this, NewFriendApplyActivity.class);
                    intent.putExtra("userId", loginInfo.userId);
                    startActivity(intent);
                    break;
                case 1:
                    Intent group = new Intent(this, GroupListActivity.class);
                    group.putExtra("doctorid", loginInfo.userId);
                    startActivity(group);
                    break;
                case 2:
                    Intent interaction = new Intent(this, MemberGroupMsgActivity.class);
                    interaction.putExtra("userId", loginInfo.userId);
                    startActivity(interaction);
                    break;
                case 3:
                    Intent intent1 = new Intent(this, FriendNearByActivity.class);
                    intent1.putExtra("userId", loginInfo.userId);
                    startActivity(intent1);
                    break;
                default:
                    break;
            }
        } else {
            int count = 3;
            if (listAdapter.getStringArr() != null)
                count += listAdapter.getStringArr().length;

            if (position > count) {
                ArrayList<String[]> phones = listAdapter.getContact(position).phone;
                String phone = phones.isEmpty() ? "" : phones.get(0)[1];
                Uri smsToUri = Uri.parse("smsto:" + phone);
                Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
                it.putExtra("sms_body", "推荐！最近在使用一款非常便捷的医患社交APP费医生，微信聊天的功能全都在里面，还专业地为医生提供患者预约咨询、诊后随防、病患管理等功能，让医生工作更轻松，帮助解决医患交流，提升患者依从性，维护良好医患关系。快来体验吧！http://www.app.example");
                startActivity(it);
            } else {
                HomePatientInfo patientInfo = listPatientInfos.get(position - 4);
                int userid = patientInfo.getUserId();
                Intent intent = new Intent(this, com.evnovio.fdoctor.chat.ChatActivity.class);
                intent.putExtra("friend", patientInfo);
                intent.putExtra("doctorid", loginInfo.userId);
                intent.putExtra("doctorIcon", loginInfo.icon);
                intent.putExtra("friendIcon", patientInfo.getIcon());
                intent.putExtra("usertype", patientInfo.getUsertype());
                intent.putExtra("userid", userid);
                if (patientInfo.getMinmsgid() != null) {
                    intent.putExtra("lastmsgid", patientInfo.getMinmsgid());
                } else {
                    intent.putExtra("lastmsgid", "0");
                }

                intent.putExtra("times", System.currentTimeMillis());
                if (patientInfo.getNotename() != null && patientInfo.getNotename().length() > 0) {
                    intent.putExtra("name", patientInfo.getNotename());
                } else {
                    intent.putExtra("name", patientInfo.getName());
                }
                startActivity(intent);
            }
        }
    }

    public class LetterListViewListener implements RightCharacterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {

            int num = 0;
            for (int i = 0; i < stringArr.length; i++) {

                if ("#".equals(s)) {
                    char item_char = stringArr[i].charAt(0);
                    if ((item_char >= 97 && item_char <= 122) || (item_char >= 65 && item_char <= 90)) {
                        num++;
                    } else {
                        listMain.setSelection(num + 4);
                        break;
                    }
                } else {
                    if (String.valueOf(stringArr[i].charAt(0)).toLowerCase(Locale.ENGLISH).equals(s.toLowerCase(Locale.ENGLISH))) {
                        listMain.setSelection(num + 4);
                        break;
                    } else {
                        num++;
                    }
                }
            }
            if (!txtOverlay.getText().toString().equals(s)) {
                isClickRightBar = true;
                txtOverlay.setText(s);
                txtOverlay.setVisibility(View.VISIBLE);
                handler.removeCallbacks(disapearThread);
                handler.postDelayed(disapearThread, 1500);
            }
        }

    }

    MainBean returnBean(HomePatientInfo patientInfo) {
        MainBean mainBean = new MainBean();
        mainBean.type = 1;
        mainBean.name1 = patientInfo.getName();
        mainBean.topMessage = patientInfo.getTopMessage();
        mainBean.icon1 = patientInfo.getIcon();
        mainBean.msgCount = patientInfo.getMsgCount();
        mainBean.symptom = patientInfo.getSymptom();
        mainBean.time = patientInfo.getTime();
        mainBean.userId1 = patientInfo.getUserId();
        mainBean.minmsgid = patientInfo.getMinmsgid();
        mainBean.originTime = patientInfo.getOriginTime();
        mainBean.notename = patientInfo.getNotename();
        mainBean.describe = patientInfo.getDescribe();
        mainBean.usertype1 = patientInfo.getUsertype();
        return mainBean;
    }

    MainBean returnBean(GroupListRet groupListRet) {
        MainBean mainBean = new MainBean();
        mainBean.type = 2;
        mainBean.groupid = groupListRet.getGroupid();
        mainBean.name = groupListRet.getName();
        mainBean.topMessage = groupListRet.getTopMessage();
        mainBean.icon = groupListRet.getIcon();
        mainBean.msgCount = groupListRet.getTotal();
        mainBean.time = groupListRet.getTime();
        mainBean.userid = groupListRet.getUserid();
        mainBean.originTime = groupListRet.getOriginTime();
        mainBean.usertype = groupListRet.getUsertype();
        return mainBean;
    }

    private GroupListRet groupListRet(MainBean bean) {
        GroupListRet ret = new GroupListRet();
        ret.setGroupid(bean.groupid);
        ret.setUserid(bean.userid);
        ret.setUsertype(bean.usertype);
        ret.setName(bean.name);
        ret.setFlag(bean.flag);

        ret.setTaxis(bean.taxis);
        ret.setLng(bean.lng);
        ret.setLat(bean.lat);

        ret.setVisible(bean.visible);
        ret.setAllowdisturb(bean.allowdisturb);
        ret.setIcon(bean.icon);
        return ret;

    }

    @Override
    public void onDestroy() {
        if (txtOverlay != null) {
            txtOverlay.setVisibility(View.INVISIBLE);
            if (windowManager != null)
                windowManager.removeView(txtOverlay);
        }
        MainApplication.getInstance().unregistContactsChangedListener(this);
        unregisterReceiver(receiver);
        screenLsitener.unregisterListener();
        super.onDestroy();
    }

    /**
     * 将字符转换成ASCII数字
     */
    public static int character2ASCII(String s) {
        char[] cs = s.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (char c : cs) {
            sb.append((int) c);
        }
        String scs = sb.toString();
        return Integer.parseInt(scs);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initmPopupWindowView() {
        // 获取自定义布局文件的视图
        View customView = getLayoutInflater().inflate(R.layout.friend_group_popwindow, null, false);
        // 创建PopupWindow实例，宽高自适应
        popupwindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupwindow.setOutsideTouchable(true);
        popupwindow.setBackgroundDrawable(new BitmapDrawable());
        popupwindow.setTouchInterceptor(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mIconPop.setBackgroundResource(R.drawable.arrow_down);
                return false;
            }
        });
        customView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    mIconPop.setBackgroundResource(R.drawable.arrow_down);
                    popupwindow = null;

                }
                return false;
            }
        });
        ListView listview = (ListView) customView.findViewById(R.id.friend_lv);
        TextView txtMsg = (TextView) customView.findViewById(R.id.text_msg);
        TextView txtGroup = (TextView) customView.findViewById(R.id.text_group);

        if (popBeans != null && !popBeans.isEmpty()) {
            txtMsg.setText("全部(" + popBeans.get(0).getGroupNum() + ")");
            groupAdapter = new FriendGroupAdapter(this, popBeans);
            listview.setAdapter(groupAdapter);
            listview.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    intent.putExtra("group_name", popBeans.get(position).getTitle());
                    intent.putExtra("friend_group_title", popBeans.get(position).getId());
                    intent.putExtra("friend_group_id", popBeans.get(position).getId());
                    intent.putExtra("group_list", (Serializable) popBeans);
                    intent.setClass(MainActivity.this, ChangeFriendGroup.class);
                    startActivity(intent);
                    popupwindow.dismiss();
                }
            });
        } else {
            txtMsg.setText("全部(0)");
        }
        txtGroup.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                intent.putExtra("friend_itme_page", "edit_group");
                intent.setClass(MainActivity.this, EditGroup.class);
                intent.putExtra("group_list", (Serializable) popBeans);
                startActivity(intent);
                popupwindow.dismiss();
            }
        });

    }

    private void FriendGrouprReq() {
        final String method = "get.doctor.friendgroup";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", loginInfo.userId);

        HttpManager.getInstance(MainActivity.this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);

                popBeans = new Gson().fromJson(result.data, new TypeToken<List<PopBean>>() {
                }.getType());
                if (popBeans == null)
                    return;
                Iterator<PopBean> iterator = popBeans.iterator();
                while (iterator.hasNext()) {
                    PopBean p = iterator.next();
                    if (p == null)
                        continue;
                    if (TextUtils.isEmpty(p.getTitle())) {
                        iterator.remove();
                    }
                }

                if (!popBeans.isEmpty()) {
                    popBeans.get(0).setGroupNum(friendNum);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MainActivity.this, "请求好友分组失败", Toast.LENGTH_LONG).show();
            }
        });
    }

    class OnMeClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (v.equals(mMePortrait) || v.equals(mMeName) || v.getId() == R.id.me_rl) {
                Intent intent = new Intent(MainActivity.this, DoctorInfoActivity.class);
                startActivityForResult(intent, Constants.CODE_DOCTOR_INFO);
            } else if (v.getId() == R.id.doctor_audit_rl) {
                Intent intent = new Intent(MainActivity.this, DoctorAuditActivity.class);
                intent.putExtra("DoctorId", loginInfo.userId);
                startActivityForResult(intent, Constants.CODE_DOCTOR_AUDIT);
            } else if (v.equals(mMeOrder)) {
                startActivity(new Intent(MainActivity.this, NewsCenterActivity.class));
            } else if (v.equals(mMeVisible)) {
                switchVisible();
            }
        }
    }

    protected void setReply(int id, int type) {
        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        int doctorid = sp.getInt("userId", -1);
        final String method = "set.doctor.myfastreply";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("doctorid", doctorid);
        params.put("id", id);
        params.put("allowdisturb", type);
        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);
                List<FastReply> replies = result.getDataList(FastReply.class);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                return;
            }
        });
    }

    @Override
    public void onContactsChanged(ArrayList<ContactBean> contacts) {
        if (listAdapter != null) {
            listAdapter.setContacts(contacts);
        }
    }

    private HomeListenUtils mHomeListenUtils;

    private void initHomeListen() {
        mHomeListenUtils = new HomeListenUtils(this);
        mHomeListenUtils.setHomeKeyPressLitener(new OnHomeKeyPressLitener() {
            @Override
            public void onHomeKeyPress() {
                isHome = true;
                setOnLine(0);
            }

            @Override
            public void onHomeKeyLongPress() {
            }
        });
    }

    public static boolean isHome = false;

    public void initScreen() {
        screenLsitener.begin(new ScreenStateListener() {// 返回屏幕的状态情况

            @Override
            public void onUserPresent() {
                Log.e("onUserPresent", "onUserPresent");
                isHome = false;

            }

            @Override
            public void onScreenOn() {
                Log.e("onScreenOn", "onScreenOn");
                isHome = false;

            }

            @Override
            public void onScreenOff() {
                Log.e("onScreenOff", "onScreenOff");
                isHome = true;

            }
        });
    }

    public class MainSocketReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needRefreshUI = false;
            boolean needGetGroupInfo = false;
            if ("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE".equals(intent.getAction())) {
                if (SocketClient.socketMessages.size() > 0) {
                    onlineMsgCount = 0;
                    for (SocketMessage msg : SocketClient.socketMessages) {
                        boolean newFriendFlag = false;
                        if (msg != null) {
                            if (msg != null && msg.getUserId() != null) {
                                for (HomePatientInfo patientInfo : listPatientInfos) {
                                    if (msg.getUserId().equals(String.valueOf(patientInfo.getUserId()))) {
                                        patientInfo.setMsgCount(Integer.parseInt(msg.getTotal()));
                                        onlineMsgCount += patientInfo.getMsgCount();
                                        patientInfo.setMinmsgid(msg.getMinmsgid());
                                        patientInfo.setTopMessage(msg.getData().getContent());
                                        patientInfo.setOriginTime(Long.parseLong(msg.getData().getCreatetime()));
                                        patientInfo.setTime(DateUtil.formatTimeInterval(System.currentTimeMillis()
                                                - Long.parseLong(msg.getData().getCreatetime()) * 1000));
                                        needRefreshUI = true;
                                        newFriendFlag = true;
                                        break;
                                    }
                                }
                            } else if (msg != null && msg.getGroupid() != 0) {
                                onlineMsgCount += Integer.parseInt(msg.getTotal());
                                needRefreshUI = true;
                            }
                            if (newFriendFlag)
                                needGetGroupInfo = true;
                        }
                    }
                    if (needGetGroupInfo) {
                        loadGroupInfo();
                        refreshUI(true, false);
                    }
                    setScheduleCount();
                    if (needRefreshUI) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void loadGroupInfo() {
        final String method = "get.chat.group";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userid", loginInfo.userId);
        params.put("usertype", Constants.USER_TYPE_DOCTOR);
        params.put("sortype", 0);

        HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);

                RespRet dataOne = result.getDataOne(RespRet.class);
                List<GroupListRet> groups = new Gson().fromJson(result.data, new TypeToken<List<GroupListRet>>() {
                }.getType());
                if (groups != null && groups.size() > 0) {
                    if (groups.get(0).getTotal() > 0)
                        groupListData = groups;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    public void setOnLine(int onlie) {
        final String method = "set.doctor.online";

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("doctorid", loginInfo.userId);
        paramsMap.put("online", onlie);
        HttpManager.getInstance(this).request(method, paramsMap, new Response.Listener<String>() {
            @Override
            public void onResponse(String resp) {
                String json = HttpParamTools.getJson(resp);
                Resp result = Resp.fromJson(json);
                Log.d(TAG, "=====> Resp: " + result);
                Log.d(TAG, "=====> frendsresp.data: " + result.data);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = error.getMessage();
                Log.e(TAG, "=====> error: " + msg, error);
            }
        });
    }

    private HomePatientInfo info(MainBean mainBean) {
        HomePatientInfo patientInfo = new HomePatientInfo();
        patientInfo.setUserId(mainBean.userId1);
        patientInfo.setDescribe(mainBean.describe);
        patientInfo.setIcon(mainBean.icon1);
        patientInfo.setDescribe(mainBean.describe);
        patientInfo.setMinmsgid(mainBean.minmsgid);
        patientInfo.setMsgCount(mainBean.msgCount);
        patientInfo.setName(mainBean.name1);
        patientInfo.setOriginTime(mainBean.originTime);
        patientInfo.setNotename(mainBean.notename);
        patientInfo.setSymptom(mainBean.symptom);
        patientInfo.setTime(mainBean.time);
        patientInfo.setTopMessage(mainBean.topMessage);
        patientInfo.setUsertype(mainBean.usertype1);
        return patientInfo;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPress();
            setOnLine(0);
        }
        return false;
    }

    class negative implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            Intent intend = new Intent(MainActivity.this, ReplyListActivity.class);
            startActivityForResult(intend, 101);

        }
    }

    class positive implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (isOpen) {
                isOpen = false;
                setReply(reply.id, 0);
                reply_seeting.setBackgroundResource(R.drawable.miandarao_off);

            } else {
                isOpen = true;
                setReply(reply.id, 1);
                reply_seeting.setBackgroundResource(R.drawable.miandarao_on);
                Toast.makeText(MainActivity.this, "已开启自动回复", 1000).show();
            }

        }
    }

    long backPress;
    Context mContext;

    void onBackPress() {
        if (backPress + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else
            Toast.makeText(mContext, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        backPress = System.currentTimeMillis();
    }

    private class PatientListAdapter extends BaseAdapter {
        List<HomePatientInfo> list;

        public PatientListAdapter(List<HomePatientInfo> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Log.i(TAG, "getView position = " + position);
            HomePatientInfo patientInfo = list.get(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.home_patient_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.home_patient_icon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.home_patient_name);
                viewHolder.topMessage = (TextView) convertView.findViewById(R.id.home_top_messgae);
                viewHolder.symptom = (TextView) convertView.findViewById(R.id.home_symptom);
                viewHolder.time = (TextView) convertView.findViewById(R.id.home_time);
                viewHolder.messageCount = (TextView) convertView.findViewById(R.id.home_patient_msg_count);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.icon.setDefaultImageResId(R.drawable.list_user_pic);
            if (patientInfo.getIcon() != null && patientInfo.getIcon().trim().length() > 0) {
                viewHolder.icon.setErrorImageResId(R.drawable.list_user_pic);
                viewHolder.icon.setImageUrl(patientInfo.getIcon(), HttpManager.imageLoader);
            }
            if (patientInfo.getMsgCount() > 0) {
                viewHolder.messageCount.setText(String.valueOf(patientInfo.getMsgCount()));
                viewHolder.messageCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.messageCount.setVisibility(View.GONE);
            }

            String nameString = "";
            if (patientInfo.getName() != null) {
                if (patientInfo.getNotename() != null && patientInfo.getNotename().trim().length() > 0) {
                    nameString = patientInfo.getNotename() + "(" + patientInfo.getName() + ")";
                } else {
                    nameString = patientInfo.getName();
                }
            }

            int start = nameString.indexOf('(');
            if (-1 != start) {
                SpannableString builder = new SpannableString(nameString);
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray)), start, nameString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.name.setText(builder);
            } else {
                viewHolder.name.setText(nameString);
            }

            if (patientInfo.getTopMessage() != null && patientInfo.getTopMessage().trim().length() > 0) {
                viewHolder.topMessage.setText(patientInfo.getTopMessage());
                viewHolder.topMessage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMessage.setVisibility(View.GONE);
            }

            if (patientInfo.getTime() != null && patientInfo.getTime().length() > 0) {
                viewHolder.time.setText(patientInfo.getTime());
                viewHolder.time.setVisibility(View.VISIBLE);
            } else {
                viewHolder.time.setVisibility(View.GONE);
            }

            if (patientInfo.getDescribe() != null && patientInfo.getDescribe().length() > 0) {
                viewHolder.symptom.setText(getString(R.string.symptom, patientInfo.getDescribe()));
            }

            return convertView;
        }

        class ViewHolder {
            // 头像
            public NetworkImageView icon;
            // 姓名
            public TextView name;
            // 消息计数
            public TextView messageCount;
            // 对话内容
            public TextView topMessage;
            // 症状
            public TextView symptom;
            // 时间
            public TextView time;
        }
    }

}
