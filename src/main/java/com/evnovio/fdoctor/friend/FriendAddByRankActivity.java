/*
 * Shows doctors in pages of ten from get.search.user and lets the user send set.doctor.friend for
 * any row through the adapter's OnAddListener. Each page is sorted by getZan before it is
 * appended. onCreate runs initView first so doctorListView exists, then initData resolves
 * loginInfo, wires the adapter and loads the first page. The scroll listener asks for the next
 * page whenever scrolling stops with the last row visible. A successful add resets pageIndex to 1
 * so the list reloads from the top. pageIndex and calls together decide whether a reply replaces
 * or extends doctorList, and whether it is still current.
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
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 排行榜添加好友
 *
 */
public class FriendAddByRankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_by_rank);
		initView();
		initData();
	}
	
	/**
	 * doctorList is the same list object handed to the adapter on every setList, so adding to it
	 * and calling setList redraws from one shared list.
	 */
	List<SearchedFriend> doctorList ;
	FriendRankAdapter mAdapter;
	ListView doctorListView;
	View header_left_icon;
	private LoginRet loginInfo;
	private void initData(){
		doctorList = new ArrayList<SearchedFriend>();
		// Falls back to a LoginRet loaded from preferences when the application holds none, so
		// userId is available before getData runs below.
		loginInfo = ((MainApplication)getApplication()).getLoginInfo();
		if(loginInfo == null){
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		mAdapter = new FriendRankAdapter(this);
		mAdapter.setListener(new FriendRankAdapter.OnAddListener() {
			@Override
			public void onAddFriend(SearchedFriend friend) {
				addFriend(friend);
			}
		});
		doctorListView.setAdapter(mAdapter);
		getData();
	}
	/**
	 * Reached from the adapter callback; the row's userid and usertype are sent with the signed-in
	 * user as doctorid.
	 */
	protected void addFriend(SearchedFriend friend) {
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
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
					// Setting pageIndex to 1 makes the next getData a fresh load, so doctorList is
					// rebuilt from page 1.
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
	
	/**
	 * This is the next page to request. Any value below 2 means a fresh load: getData sets it to 1
	 * and a non-empty reply replaces the list, so a reload that fails keeps the rows shown. It only
	 * advances after a non-empty page, so an empty reply makes the next scroll ask for the same
	 * page again. Only the latest request's reply is taken, so a reply that a reload or the same
	 * page asked again overtook is dropped.
	 */
	int pageIndex ;
	/**
	 * calls counts requests started, and each getData captures its own number in call.
	 */
	int calls;
	private void getData(){
		// On the first load pageIndex is 0, so fresh is true and page 1 is asked for. A reply with
		// rows sets pageIndex to 2, and the next scroll then asks for page 2 and appends.
		final boolean fresh = pageIndex <2;
		if(fresh){
			pageIndex = 1;
		}
		// Example: a scroll starts request 3, then an add starts request 4. When reply 3 arrives,
		// calls is 4, so the reply returns early without touching the list.
		final int call = ++calls;
		Map<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("userid", loginInfo.userId);
		paramsMap.put("usertype", Constants.USER_TYPE_DOCTOR);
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
					// Each page is sorted on its own, highest getZan first, so rows are ordered
					// within a page but not across the whole list.
					Collections.sort(searchedFriends, new Comparator<SearchedFriend>() {
						@Override
						public int compare(SearchedFriend sf1, SearchedFriend sf2) {
							int zan1 = sf1.getZan();
							int zan2 = sf2.getZan();
							return (zan1 < zan2 ? 1 : -1 );
						}
					});
					if(fresh){
						doctorList.clear();
					}
					doctorList.addAll(searchedFriends);
					// setList is called on every non-empty reply so the adapter redraws after the
					// list changes.
					mAdapter.setList(doctorList);
					pageIndex++;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
	
	private void initView(){
		header_left_icon = findViewById(R.id.header_left_icon);
		header_left_icon.setOnClickListener(clickListener);
		
		
		doctorListView = (ListView)findViewById(R.id.doctorList);
		
		
		doctorListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// Only a stop with the final row visible triggers a load; scrolling that stops
					// earlier asks for nothing.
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
	 * Only the back icon uses this listener, and it closes the screen.
	 */
	private  View.OnClickListener clickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon:
				FriendAddByRankActivity.this.finish();
				break;
			}
		}
		
	};
}
