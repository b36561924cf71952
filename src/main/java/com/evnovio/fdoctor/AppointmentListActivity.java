/*
 * Shows the chat between a doctor and one user and keeps it in step with the server and the
 * ChatLogProvider cache. onCreate first fetches the friend info. On success it shows the cached
 * rows, builds the adapter over mDataArrays and, when lastmsgid is positive, fetches the history,
 * appends it and batch-inserts it into the provider. Pushed messages wait in the shared
 * SocketClient.socketMessages list and are picked up in onResume or by the broadcast receiver.
 * Each one calls refreshUI with its first message id, and refreshUI holds that id in pendingMsgId
 * until the adapter exists. Every load appends to mDataArrays and then recomputes which rows show
 * a time.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.chat.ChatMsgViewAdapter;
import com.evnovio.fdoctor.chat.FriendInfoActitity;
import com.evnovio.fdoctor.data.provider.ChatLogContentObserver;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.FriendInfo;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.SocketMessage;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppointmentListActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AppointmentListActivity"; 
	private Context mContext; 
	private ListView mListView; 
	private Button mBtnSend;
	private EditText mEditTextContent;//输入框
	private ImageView mHeaderLeft;
	private TextView mHeaderTitle, mHeaderRight;
	private ChatMsgViewAdapter mAdapter;
	private View goBack;
	private View myCard;
	private int userId, doctorId; 
	private ChatSocketReceiver receiver;
	private FriendInfo friendInfo; 
	private String name, doctorIcon, friendIcon; 
	private ContentResolver resolver; 
	private long theLastMsgSendTime;
	private Handler handler; 
	private ChatLogContentObserver observer;
	/** The first id of messages pushed before the adapter existed, fetched once it does. */
	private int pendingMsgId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mContext = this;
		
		Intent intent = this.getIntent(); 
		// Missing extras default to 0. A user id of 0 skips the pending-message cleanup below.
		doctorId = intent.getIntExtra("doctorid", 0); 
		userId = intent.getIntExtra("userid", 0);
		final String lastmsgid = intent.getStringExtra("lastmsgid"); 
		final Long times = intent.getLongExtra("times", 0);
		name = intent.getStringExtra("name"); 
		doctorIcon = intent.getStringExtra("doctorIcon");
		friendIcon = intent.getStringExtra("friendIcon");
		
		int msgCount = intent.getIntExtra("msgCount", 0); 
		// Opening the chat with unread messages drops this user's first queued push, since those
		// messages come with the initial load. The break ends the for-each loop right after the
		// removal, so its iterator is not advanced over the changed list.
		if(userId != 0 && msgCount != 0 && SocketClient.socketMessages.size() > 0){
			for(SocketMessage msg : SocketClient.socketMessages){
				if(userId == Integer.parseInt(msg.getUserId())){
					SocketClient.socketMessages.remove(msg); 
					break;
				}
			}
		}
		
		receiver = new ChatSocketReceiver(); 
		resolver = getContentResolver(); 
		
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int msgType = msg.what; 
			}
			
		};
		
		observer = new ChatLogContentObserver(handler);
		// The observer also gets changes to descendant URIs, and it is unregistered in onDestroy.
		getContentResolver().registerContentObserver(ChatLogProvider.CONTENT_URI, true, observer);

		final Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The same map is reused for the history request, which gets lastmsgid added after the
		// friend info arrives.
		paramsMap.put("doctorid", doctorId); 
		paramsMap.put("userid", userId); 
		
		
		HttpManager
		.getInstance(AppointmentListActivity.this)
		.request("get.user.infomation", paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);

						Resp resp = Resp.fromJson(json);
						Log.d(TAG, "=====> Resp: " + resp);
						
						List<FriendInfo> list = Resp.gson.fromJson(resp.data,
								new TypeToken<List<FriendInfo>>() {}.getType());
						if (list != null && list.size() > 0) {
							friendInfo = list.get(0); 
							
							friendInfo.setUserid(doctorId); 
							friendInfo.setUserid(userId); 
							
							// The request asks from one below the given id. For example, "120" is
							// sent as 119, the same offset that refreshUI applies.
							paramsMap.put("lastmsgid", Integer.parseInt(lastmsgid) - 1);

							// Cached rows arrive in ascending msgid order, with dates still in
							// their stored millisecond form.
							List<ChatMessage> msgList = getMessageListFromLocal(); //先看本地数据库是否有记录，如果有，先显示在屏幕
							
							if(msgList != null && msgList.size() > 0){
								for(ChatMessage chatMessage : msgList){
									if(chatMessage != null && chatMessage.getDate() != null){
										// The stored millisecond string is turned into a display
										// string, and incoming rows (msgType true) get the
										// friend's icon.
										chatMessage.setDate(DateUtil.getDate(Long.parseLong(chatMessage.getDate()))); 
										chatMessage.setIcon(chatMessage.getMsgType() ? friendIcon : doctorIcon); 
									}
								}
								// Replacing the list rather than appending keeps a second load
								// from doubling the cached rows.
								mDataArrays.clear(); 
								mDataArrays.addAll(msgList); 
								initNeedShowTimeField();
							} 
							// The adapter exists from here on, even for an empty chat, so the cached
							// rows show and refreshUI fetches the messages pushed later.
							if(mAdapter == null){
								mAdapter = new ChatMsgViewAdapter(mContext, mDataArrays, friendInfo, doctorIcon, null, null);
								mListView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChanged();
							}
							mListView.setSelection(mListView.getCount() - 1);  
							// Messages pushed meanwhile come with the history below, or else now.
							if(pendingMsgId > 0 && Integer.parseInt(lastmsgid) <= 0){
								refreshUI(pendingMsgId);
							}
							
							// A non-positive lastmsgid means no history is requested, so only the
							// cached rows and any pending push are shown.
							if(Integer.parseInt(lastmsgid) > 0){
								HttpManager
								.getInstance(mContext)
								.request("get.user.chatlog", paramsMap,
										new Response.Listener<String>() {
											@Override
											public void onResponse(
													String response) {
												String json = HttpParamTools
														.getJson(response);

												Resp resp = Resp.fromJson(json);
												Log.d(TAG, "=====> Resp: "
														+ resp);
												
												Gson gson = new Gson();
												List<ChatLog> chatLogList = gson.fromJson(
														resp.data,
														new TypeToken<List<ChatLog>>() {
														}.getType());
												// A null result leaves the list, adapter and
												// database as they were.
												if(chatLogList == null){
													return; 
												}
												
												// The list is reversed before appending, so the last
												// element the server sent becomes the first row
												// added.
												Collections.reverse(chatLogList); 
												
												ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
												for(ChatLog chatlog : chatLogList){
													ChatMessage msg = new ChatMessage(); 
													// Flag 0 marks an incoming message, which gets the
													// friend's icon.
													msg.setMsgType(chatlog.getFlag() == 0); 
													msg.setDate(DateUtil.getDate(chatlog.getCreatetime()));
													msg.setName(name);
													msg.setText(chatlog.getContent()); 
													msg.setIcon(chatlog.getFlag() == 0 ? friendIcon : doctorIcon); 
													
													mDataArrays.add(msg); //加入到相应的集合
													
													// Server times are appended with "000" to store
													// milliseconds. For example, createtime 1500 is
													// stored as "1500000", which the cached-row path
													// parses back with Long.parseLong.
													ContentProviderOperation item = ContentProviderOperation.newInsert(ChatLogProvider.CONTENT_URI) //插入数据库的操作
															.withValue("msgid", chatlog.getId())		
															.withValue("name", msg.getName())				
															.withValue("icon", friendIcon)				
															.withValue("date", chatlog.getCreatetime() + "000")				
															.withValue("iscommsg", msg.getMsgType() ? 1 : 0)				
															.withValue("isdelete", 0)				
															.withValue("text", msg.getText())				
															.withValue("userid", userId)
															.build(); 
													batch.add(item);
												}
												
												initNeedShowTimeField();
												// The adapter, made once the friend info came, wraps
												// mDataArrays directly, so later changes only need
												// notifyDataSetChanged.
												if(mAdapter == null){
													mAdapter = new ChatMsgViewAdapter(mContext, mDataArrays, friendInfo, doctorIcon, null, null);
													mListView.setAdapter(mAdapter);
												} else {
													mAdapter.notifyDataSetChanged();
												}
												
												mListView.setSelection(mListView.getCount() - 1);  
												
												try {
													// The batch runs after the UI update, so a failure
													// is only printed and the rows stay on screen
													// without being cached.
													resolver.applyBatch("com.evnovio.fdoctor.data.provider.ChatLogProvider", batch);
												} catch (RemoteException e) {
													e.printStackTrace();
												} catch (OperationApplicationException e) {
													e.printStackTrace();
												}
											}
										}, new Response.ErrorListener() {

											@Override
											public void onErrorResponse(
													VolleyError error) {
												String msg = error.getMessage();
												Log.e(TAG, "=====> error: " + msg,
														error);
											}
										});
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
		
		initView();
	} 

	
	/**
	 * Reads every cached row for this user in ascending msgid order. It returns an empty list when
	 * there are none, and the caller converts the dates.
	 */
	private List<ChatMessage> getMessageListFromLocal(){
		List<ChatMessage> list = new ArrayList<>(); 
		Cursor cursor = resolver.query(ChatLogProvider.CONTENT_URI, null, "userid = ?", new String[]{String.valueOf(userId)}, "msgid asc");
		ChatMessage msg = null; 
		while(cursor.moveToNext()){ 
			msg = new ChatMessage(); 
			msg.setDate(cursor.getString(cursor.getColumnIndex("date")));
			msg.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
			msg.setMsgType(cursor.getInt(cursor.getColumnIndex("iscommsg")) == 1);
			msg.setName(cursor.getString(cursor.getColumnIndex("name")));
			msg.setText(cursor.getString(cursor.getColumnIndex("text")));
			list.add(msg);
		}
		
		return list;
	}

	/** 
	 * 判断是否显示消息时间 
	 */

	private void initNeedShowTimeField(){
		if(mDataArrays == null || mDataArrays.size() <= 0){
			return; 
		}
		
		int hourOld = 0, minuteOld = 0, hourNew = 0, minuteNew = 0; 
		
		for(int i = 0; i < mDataArrays.size(); i++){
			ChatMessage msg = mDataArrays.get(i); 
			String dateStr = msg.getDate(); 
			if(msg == null || dateStr == null || dateStr.length() <= 0){
				continue; 
			}

			if(i == 1){
				msg.setNeedShowTime(true); 
			} else {
				// A date that does not end in two-digit hour and minute fields makes parseInt
				// throw here.
				String mm = dateStr.substring(dateStr.length() - 2, dateStr.length()); //后两位分钟
				String HH = dateStr.substring(dateStr.length() - 5, dateStr.length() - 3); //倒数5-4位小时
				hourOld = hourNew; minuteOld = minuteNew; 
				hourNew = Integer.parseInt(HH); minuteNew = Integer.parseInt(mm); 
	
				if(HH == null || hourNew == hourOld){
					if(mm != null && minuteNew - minuteOld > 1){
						msg.setNeedShowTime(true); 
					}
				} else {
					msg.setNeedShowTime(true); 
				}
			}
		}
	}
	
	/**
	 * The adapter wraps this list directly. Every load and send appends to it before notifying the
	 * adapter.
	 */
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>(); 

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver only listens while the activity is resumed. Pushes that arrive while paused
		// stay queued and are handled here, one matching message per resume.
		registerReceiver(receiver, new IntentFilter("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE")); 
		
		if(SocketClient.socketMessages != null && SocketClient.socketMessages.size() > 0){
			for(SocketMessage msg : SocketClient.socketMessages){
				if(msg != null && msg.getUserId() != null && (userId == Integer.parseInt(msg.getUserId()))){
					// minmsgid is the first id of the pushed batch. refreshUI requests from one
					// below it.
					int minmsgid = Integer.parseInt(msg.getMinmsgid()); 
					refreshUI(minmsgid);
					SocketClient.socketMessages.remove(msg); 
					break; 
				}
			}
		}
	}

	@Override
	protected void onPause() { 
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}
	
	/**
	 * Fetches messages from lastmsgid - 1 and appends them. Until the adapter exists, which happens
	 * after the initial load or a first send, it only keeps lastmsgid for the initial load. An
	 * empty or null result leaves the list and database untouched.
	 */
	private void refreshUI(int lastmsgid) {
		if(mAdapter == null){
			pendingMsgId = lastmsgid;
			return; 
		}
		
		Map<String, Object> params = new HashMap<String, Object>(); 
		params.put("doctorid", doctorId); 
		params.put("userid", userId); 
		params.put("lastmsgid", lastmsgid - 1); 
		
		// The size before the fetch decides whether the list scrolls to the new last row.
		final int oldSize = mDataArrays.size(); 
		
		HttpManager.getInstance(mContext).request("get.user.chatlog", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);

				Resp resp = Resp.fromJson(json);
				Log.d(TAG, "=====> Resp: " + resp);
				
				Gson gson = new Gson();
				List<ChatLog> chatLogList = gson.fromJson(
						resp.data,
						new TypeToken<List<ChatLog>>() {
						}.getType());
				// An empty or null result returns before any list or database change.
				if(chatLogList == null || chatLogList.size() <= 0){
					return; 
				}
				
				Collections.reverse(chatLogList); 
				
				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(); 
				for(ChatLog chatlog : chatLogList){
					ChatMessage msg = new ChatMessage(); 
					msg.setMsgType(chatlog.getFlag() == 0); 
					msg.setDate(DateUtil.getDate(chatlog.getCreatetime()));
					msg.setName(name);
					msg.setText(chatlog.getContent()); 
					
					// These rows get no icon, unlike rows added by the initial load.
					mDataArrays.add(msg); 
					
					ContentProviderOperation item = ContentProviderOperation.newInsert(ChatLogProvider.CONTENT_URI) //插入数据库的操作
							.withValue("msgid", chatlog.getId())		
							.withValue("name", msg.getName())				
							.withValue("icon", friendIcon)				
							.withValue("date", chatlog.getCreatetime() + "000")				
							.withValue("iscommsg", msg.getMsgType() ? 1 : 0)				
							.withValue("isdelete", 0)				
							.withValue("text", msg.getText())				
							.withValue("userid", userId)
							.build(); 
					batch.add(item);
				}
				
				
				initNeedShowTimeField();
				
				mAdapter.notifyDataSetChanged();
				if(mDataArrays.size() > oldSize){
					mListView.setSelection(mListView.getCount() - 1);  
				}
				
				try {
					// The insert runs after the list refresh, so a failure is only printed.
					resolver.applyBatch("com.evnovio.fdoctor.data.provider.ChatLogProvider", batch);
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(
					VolleyError error) {
				String msg = error.getMessage();
				Log.e(TAG, "=====> error: " + msg,
						error);
			}
		});
	}


	private void initView() {
		mListView = (ListView) findViewById(R.id.listview);
		// 本布局可能没有发送按钮
		if (mBtnSend != null) {
			mBtnSend.setOnClickListener(this);
		}

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		// The title is the name passed in the intent, and it may be null.
		mHeaderTitle.setText(name);
		goBack = findViewById(R.id.header_left_icon);
		
		goBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The soft keyboard is hidden before finishing, and only when a view has focus.
				if (AppointmentListActivity.this.getCurrentFocus() != null) {  
				    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))  
				    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
				}  
				AppointmentListActivity.this.finish(); 
			}
		});
		
		findViewById(R.id.header_right).setVisibility(View.GONE); 
		
		myCard = findViewById(R.id.header_right_icon);
		myCard.setVisibility(View.VISIBLE); 
		
		myCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
				// The card opens only after the friend info request has succeeded. It passes the
				// friend's id, icon and profile fields as extras.
				if(friendInfo != null){
					Intent intent = new Intent(mContext, FriendInfoActitity.class); 
					Bundle bundle = new Bundle(); 
					bundle.putInt("doctorid", doctorId); 
					bundle.putInt("userid", friendInfo.getUserid()); 
					bundle.putString("portrait", friendInfo.getIcon()); 
					bundle.putString("realname", friendInfo.getRealName()); 
					bundle.putString("notename", friendInfo.getNotename()); 
					bundle.putString("describe", friendInfo.getDescribe()); 
					bundle.putString("mobile", friendInfo.getMobile()); 
					
					intent.putExtras(bundle); 
					mContext.startActivity(intent); 
				}
			}
		});
	}


	@Override
	public void onClick(View v) { 
		v.getId();
	}

	/**
	 * Empty input is ignored. Otherwise the message is shown as outgoing right away, and the
	 * server request runs at the same time. Only a non-empty server result causes a local row to
	 * be inserted.
	 */
	private void send() {
		
		String contString = mEditTextContent.getText().toString(); 
		if (contString.length() > 0) { 
			ChatMessage entity = new ChatMessage(); 
			final long dateTime = System.currentTimeMillis(); 
			
			entity.setDate(DateUtil.getDate(dateTime)); 
			entity.setMsgType(false); //false是发送数据，true是接收数据
			entity.setText(contString);
			
			//发送消息，本地数据库，和远程数据库都要保存哦。 
			final Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("doctorid", doctorId); 
			paramsMap.put("userid", userId); 
			paramsMap.put("msgtype", "text");
			paramsMap.put("content", contString); 
			
			HttpManager
					.getInstance(mContext)
					.request("set.doctorchat.send", paramsMap,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									String json = HttpParamTools
											.getJson(response);

									Resp resp = Resp.fromJson(json);
									Log.d(TAG, "=====> Resp: " + resp);
									
									Gson gson = new Gson();
									List<SendResult> result = gson.fromJson(
											resp.data,
											new TypeToken<List<SendResult>>() {
											}.getType());
									
									if(result != null && result.size() > 0){
										//获取返回的消息，存入本地库 
										ContentValues values = new ContentValues(); 
										// The raw millisecond time is stored, matching the format
										// of the "000"-suffixed history rows.
										values.put("date", dateTime); 
										values.put("icon", friendIcon); 
										values.put("iscommsg", 0);
										values.put("isdelete", 0);
										// The message id stored locally is the state field of the
										// first send result.
										values.put("msgid", result.get(0).getState());
										values.put("name", name); 
										values.put("text", contString);
										values.put("userid", userId); 
										
										resolver.insert(ChatLogProvider.CONTENT_URI, values); 
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(
										VolleyError error) {
									String msg = error.getMessage();
									Log.e(TAG, "=====> error: " + msg,
											error);
								}
							});
			
			mDataArrays.add(entity);
			
			initNeedShowTimeField();
			
			// A send before the initial load finishes creates the adapter, which also lets
			// refreshUI fetch right away instead of deferring.
			if(mAdapter == null){
				mAdapter = new ChatMsgViewAdapter(mContext, mDataArrays, friendInfo, doctorIcon, null, null);
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			
			mEditTextContent.setText("");
			mListView.setSelection(mListView.getCount() - 1); 
			
			theLastMsgSendTime = dateTime; 
		}
	}
	
	/**
	 * Handles the new-message broadcast by fetching from the first queued push for this user and
	 * then removing it from the shared queue. Pushes for other users stay queued.
	 */
	private class ChatSocketReceiver extends BroadcastReceiver { 

		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.evnovio.fdoctor.ACTION_RECEIVE_NEW_MESSAGE".equals(intent.getAction())){
				if(SocketClient.socketMessages.size() > 0 && SocketClient.socketMessages.size() > 0){ 
					for(SocketMessage msg : SocketClient.socketMessages){
						if(msg != null && msg.getUserId() != null && (userId == Integer.parseInt(msg.getUserId()))){
							int minmsgid = Integer.parseInt(msg.getMinmsgid()); 
							refreshUI(minmsgid);
							SocketClient.socketMessages.remove(msg); 
							break; 
						}
					}
				}
			}
		}
		
	} 
	
}
