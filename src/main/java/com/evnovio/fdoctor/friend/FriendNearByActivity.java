/*
 * Lists nearby users for the user id passed in the intent, using the application's shared Baidu
 * LocationClient for the position. onCreate registers this activity as a location listener,
 * configures and starts the client, then builds the adapter. Each location that arrives stops the
 * client, stores longitude and latitude, and loads a page from get.search.user. Scrolling to the
 * last row loads the next page. Adding a friend through the adapter sends set.doctor.friend and,
 * on state 1, reloads from page 1. onStop stops the client and onDestroy unregisters the listener.
 */
package com.evnovio.fdoctor.friend;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近的好友
 *
 */
public class FriendNearByActivity extends Activity implements View.OnClickListener,MainApplication.LocationListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_nearby);
		initViews();
		((MainApplication)getApplication()).addLocationListener(this);
		// The client is held by the application; this screen only sets its options, starts it and
		// stops it.
		mLocationClient = ((MainApplication) getApplication()).mLocationClient;
		// InitLocation runs before start so the client starts with these options.
		InitLocation();
		mLocationClient.start();
		
		// No page is loaded here; the first getData comes from onReceiveLocation or from a scroll
		// stop.
		initData();
	}
	
	View header_left_icon;
	ListView friendsList;
	FriendNearByAdapter mAdapter;
	List<SearchedFriend> friends; 
	int userId;
	private void initData(){
		// Without the extra, userId is 0, and both the search and the add requests are sent with
		// 0.
		userId = getIntent().getIntExtra("userId", 0);
		friends = new ArrayList<SearchedFriend>();
		mAdapter = new FriendNearByAdapter(this);
		mAdapter.setClickListener(new FriendNearByAdapter.FriendNearOnItemClickListener() {
			@Override
			public void addFriend(SearchedFriend friend) {
				/**
				friendid	INT	好友的userId
				usertype	INT	好友的usertype
				doctorid	INT	当前账号的userId
				*/
				Map<String,Object> paramsMap = new HashMap<String, Object>();
				// The intent's userId is sent as doctorid, whereas the other two screens here use
				// loginInfo.userId.
				paramsMap.put("doctorid", userId);
				paramsMap.put("usertype", friend.getUsertype());
				paramsMap.put("friendid", friend.getUserid());
				HttpManager.getInstance(getApplicationContext()).request("set.doctor.friend", paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String respContent = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(respContent);
						RespRet ret = resp.getDataOne(RespRet.class);
						if(ret != null){
							Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
						}
						if(ret !=null && ret.getState() == 1){ //添加好友成功
							// Resetting to 1 makes the reload a fresh one, so friends is rebuilt
							// from page 1.
							pageIndex = 1;
							getData();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
			}
		});
		friendsList.setAdapter(mAdapter);
	}
	
	private void initViews(){
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(this);
		
		friendsList = (ListView)findViewById(R.id.friendsList);
		
		friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if(view.getLastVisiblePosition() == (view.getCount()-1)){ //已滑到最后一页
						getData();
					}
					break;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			}
		});
	}
	
	/**
	 * Same paging rule as the rank screen: below 2 means a fresh load whose non-empty reply
	 * replaces friends, and only the latest request's reply is taken. lng and lat stay 0 until a
	 * location arrives.
	 */
	int pageIndex ;
	int calls;
	double lng,lat;
	private void getData(){
		final boolean fresh = pageIndex <2;
		if(fresh){
			pageIndex = 1;
		}
		// Example: a scroll starts request 1, then a location starts request 2. Reply 1 is dropped
		// when it arrives because calls is already 2.
		final int call = ++calls;
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("type", 0);
		paramsMap.put("userid", userId);
		paramsMap.put("lng", lng);
		paramsMap.put("lat", lat);
		paramsMap.put("pageSize", 10);
		paramsMap.put("pageIndex", pageIndex);
		HttpManager.getInstance(getApplicationContext()).request("get.search.user", paramsMap, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (call != calls){
					return;
				}
				String respContent = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(respContent);
				
				List<SearchedFriend> searchedFriends = Resp.gson.fromJson(resp.data, new TypeToken<List<SearchedFriend>>(){}.getType());
				if(searchedFriends != null && searchedFriends.size()>0){
					if(fresh){
						friends.clear();
					}
					friends.addAll(searchedFriends);
					mAdapter.setList(friends);
					pageIndex++;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon: //返回
			this.finish();
			break;
		}
	}

	private LocationClient mLocationClient;
	private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Hight_Accuracy;
	private String coorType = "gcj02";
	@Override
	protected void onStop() {
		// This class calls start only in onCreate, so after onStop it begins no new lookups
		// itself.
		mLocationClient.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		((MainApplication)getApplication()).removeLocationListener(this);
		super.onDestroy();
	}
	
	private void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(locationMode);// 设置定位模式:高精度模式，低功耗模式，仅设备模式
		option.setCoorType(coorType); // 返回的定位结果坐标类型为gcj02
		option.setScanSpan(1000); // 如果设置了该值小于1000，则为单次定位。
		option.setIsNeedAddress(false); // 返回的定位结果不包含地址信息。
		mLocationClient.setLocOption(option); 
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Stopping on the first callback turns the one-second scan span into a single fix per
		// start.
		mLocationClient.stop();
		// A null location leaves lng and lat at their previous values, 0.0 on the first call, and
		// the page still loads.
		if (location != null) {
			lng = location.getLongitude();
			lat = location.getLatitude();
		} 
		// getData uses whatever pageIndex is current, so a fix arriving after pages were scrolled
		// in appends the next page rather than reloading.
		getData();
	}

}
