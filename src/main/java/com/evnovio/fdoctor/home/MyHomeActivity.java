/*
 * Shows the logged-in doctor's profile header above a paged list of posts, split into two tabs by
 * post type. It opens screens to create, view and edit posts, and deletes them in place. Shared
 * state ties these parts together: type picks the tab, pageIndex is the next page to ask for, and
 * calls tags each page request so that only the newest reply fills twitterList. Every path that
 * changes the data (a tab click, a successful delete or an OK result from a child screen) resets
 * pageIndex to 1 and calls getDoctorTwitters, which clears the list before fetching. Scrolling to
 * the last row fetches the next page.
 */
package com.evnovio.fdoctor.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyHomeActivity extends Activity {

	View header_left_icon, header_right_icon;
	private Button chooseLeft, chooseRight;
	ListView listView;
	TwitterAdapter mAdapter;

	private PopupWindow pwMyPopWindow; // 编辑下拉菜单
	private ListView lvPopupList; // 编辑下拉框列表项
	private NetworkImageView doctorPortrait;
	private TextView doctorName, doctorHospital, doctorDepartment, doctorLevel;
	/**
	 * Labels of the popup menu, one map per row under share_key; the row position, 0 or 1, decides
	 * which create screen opens.
	 */
	List<Map<String, String>> moreList;

	private LoginRet loginInfo;
	View noDataTextView;

	/**
	 * Multiplier in the popup height formula in iniPopupWindow.
	 */
	private int NUM_OF_VISIBLE_LIST_ROWS = 2;
	/**
	 * Current tab: 1 for the left button and 2 for the right. Only posts whose getType equals it
	 * are kept.
	 */
	private int type = 1;

	List<TwitterInfo> twitterList;
	/**
	 * Next page number to request, set to 1 in onCreate; any value below 2 makes getDoctorTwitters
	 * start over with an empty list.
	 */
	int pageIndex;
	// Counts the page requests, so that only the latest one's reply is taken.
	int calls;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon:
				finish();
				break;
			case R.id.header_right_icon:
				popupEditChoice();
				break;
			case R.id.schedule_choose_left:
				chooseRight.setBackgroundDrawable(null);
				chooseRight.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				chooseRight.setTextColor(getResources().getColor(
						android.R.color.holo_green_dark));
				chooseLeft.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.top_choose_left_b));
				chooseLeft.setTextColor(getResources().getColor(
						android.R.color.white));
				listView.setVisibility(View.VISIBLE);
				noDataTextView.setVisibility(View.GONE);
				type = 1;
				// Setting pageIndex to 1 makes the fetch clear the old tab's rows before it loads
				// page 1 of the new type.
				pageIndex = 1;
				getDoctorTwitters(type);
				break;
			case R.id.schedule_choose_right:
				chooseLeft.setBackgroundDrawable(null);
				chooseLeft.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				chooseLeft.setTextColor(getResources().getColor(
						android.R.color.holo_green_dark));
				chooseRight.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.top_choose_right_b));
				chooseRight.setTextColor(getResources().getColor(
						android.R.color.white));
				listView.setVisibility(View.VISIBLE);
				noDataTextView.setVisibility(View.GONE);
				type = 2;
				pageIndex = 1;
				getDoctorTwitters(type);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_home);
		header_left_icon = findViewById(R.id.header_left_icon);
		header_right_icon = findViewById(R.id.header_right_icon);
		chooseLeft = (Button) findViewById(R.id.schedule_choose_left);
		chooseRight = (Button) findViewById(R.id.schedule_choose_right);
		noDataTextView = findViewById(R.id.nodata_textview);
		listView = (ListView) findViewById(R.id.listview);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// When scrolling stops with the last row in view, the page at pageIndex is
					// loaded. An empty list also matches, since its last visible position, -1,
					// equals 0 - 1, so it asks again.
					int lastPosition = view.getLastVisiblePosition();
					int totalCount = view.getCount();
					if (lastPosition == totalCount - 1) {
						getDoctorTwitters(type);
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		mAdapter = new TwitterAdapter(this);
		mAdapter.setClickListener(new TwitterAdapter.OnClickListener() {

			@Override
			public void onEdit(TwitterInfo info) {
				Intent it = new Intent(MyHomeActivity.this,
						EditTwitterActivity.class);
				it.putExtra(TwitterInfo.class.getSimpleName(), info);
				// Edits use request code 100 and detail views use 101; onActivityResult reloads
				// page 1 for either on RESULT_OK.
				startActivityForResult(it, 100);
			}

			@Override
			public void onDelete(TwitterInfo info) {
				deleteTwitter(info);
			}

			@Override
			public void onClick(TwitterInfo info) {
				Intent it = new Intent(MyHomeActivity.this,
						DetailJournalActivity.class);
				it.putExtra(TwitterInfo.class.getSimpleName(), info);
				startActivityForResult(it, 101);
			}
		});

		twitterList = new ArrayList<TwitterInfo>();
		mAdapter.setData(twitterList);
		listView.setAdapter(mAdapter);

		pageIndex = 1;

		doctorPortrait = (NetworkImageView) findViewById(R.id.doctor_portrait);
		doctorName = (TextView) findViewById(R.id.doctor_name);
		doctorHospital = (TextView) findViewById(R.id.doctor_hospital);
		doctorDepartment = (TextView) findViewById(R.id.doctor_department);
		doctorLevel = (TextView) findViewById(R.id.doctor_level);

		header_left_icon.setOnClickListener(clickListener);
		header_right_icon.setOnClickListener(clickListener);
		chooseLeft.setOnClickListener(clickListener);
		chooseRight.setOnClickListener(clickListener);

		// iniData must run before iniPopupWindow and setDoctorInfo, because it fills moreList for
		// the popup adapter and loginInfo for the header and the first fetch.
		iniData();// 初始化数据
		iniPopupWindow();
		setDoctorInfo();
		getDoctorTwitters(type);
	}

	protected void deleteTwitter(TwitterInfo info) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", info.getDoctorid());
		paramsMap.put("id", info.getId());
		// The entry's type is sent along with both ids, matching the request in
		// DetailJournalActivity.
		paramsMap.put("type", info.getType());

		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.delday", paramsMap, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);

						RespRet ret = resp.getDataOne(RespRet.class);
						if (ret == null) {
							return;
						}
						// On success the list reloads from page 1 so the removed row drops out;
						// the server's message is shown whatever the state.
						if (ret.getState() == 1) {
							pageIndex = 1;
							getDoctorTwitters(type);
						}
						Toast.makeText(getApplicationContext(), ret.getMsg(),
								Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});

	}

	/**
	 * 设置下拉框弹出和隐藏。
	 */
	private void popupEditChoice() {
		if (pwMyPopWindow.isShowing()) {
			pwMyPopWindow.dismiss();
		} else {
			pwMyPopWindow.showAsDropDown(header_right_icon);
		}
	}

	private void iniData() {
		// Login data from the intent, stored under LoginRet's simple class name; its userId is the
		// doctorid for every list request.
		loginInfo = (LoginRet) getIntent().getSerializableExtra(
				LoginRet.class.getSimpleName());
		mAdapter.setLoginInfo(loginInfo);

		moreList = new ArrayList<Map<String, String>>();
		Map<String, String> twitterItem = new HashMap<String, String>();
		twitterItem.put("share_key", "发说说");
		moreList.add(twitterItem);
		Map<String, String> journalItem = new HashMap<String, String>();
		journalItem.put("share_key", "写日志");
		moreList.add(journalItem);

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
		}

		if (loginInfo != null) {
			if (loginInfo.hospital != null) {
				doctorHospital.setText(loginInfo.hospital);
			}
		}

		if (loginInfo != null) {
			if (loginInfo.department != null) {
				doctorDepartment.setText(loginInfo.department);
			}
		}

		if (loginInfo != null) {
			// An empty or missing job title falls back to the default_job_title string.
			if (loginInfo.jobtitle != null && loginInfo.jobtitle.length() > 0) {
				doctorLevel.setText(loginInfo.jobtitle);
			} else {
				doctorLevel.setText(com.evnovio.fdoctor.R.string.default_job_title);
			}
		}
	}

	/**
	 * 初始化弹出框
	 */
	private void iniPopupWindow() {
		View layout = View.inflate(this, R.layout.task_detail_popupwindow,
				null);
		lvPopupList = (ListView) layout.findViewById(R.id.lv_popup_list);
		pwMyPopWindow = new PopupWindow(layout);
		pwMyPopWindow.setFocusable(true);
		lvPopupList.setAdapter(new SimpleAdapter(this, moreList,
				R.layout.list_item_popupwindow, new String[] { "share_key" },
				new int[] { R.id.tv_list_item }));
		lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the first moreList row (new post, code 100) and position 1 is the
				// second (new journal, code 101). The popup is closed after starting either one.
				switch (position) {
				case 0:
					startActivityForResult(new Intent(MyHomeActivity.this,
							NewTwitterActivity.class), 100);
					pwMyPopWindow.dismiss();
					break;
				case 1:
					startActivityForResult(new Intent(MyHomeActivity.this,
							NewJournalActivity.class), 101);
					pwMyPopWindow.dismiss();
					break;
				}
			}
		});

		// Measuring with UNSPECIFIED specs gives the list its natural size before it is shown,
		// which the two setters below need.
		lvPopupList.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);

		pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
		// The height is the measured list height plus 20, times NUM_OF_VISIBLE_LIST_ROWS: a
		// measured 100 gives (100 + 20) * 2 = 240.
		pwMyPopWindow.setHeight((lvPopupList.getMeasuredHeight() + 20)
				* NUM_OF_VISIBLE_LIST_ROWS);
		pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popup_window_bg));
		pwMyPopWindow.setOutsideTouchable(true);
	}

	private void getDoctorTwitters(final int type) {
		// Page 1 starts over: the list and the adapter are emptied before the request, so stale
		// rows vanish at once.
		if (pageIndex < 2) {
			pageIndex = 1;
			twitterList.clear();
			mAdapter.notifyDataSetChanged();
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		// Ten rows are asked for per page, for the doctor in loginInfo.
		paramsMap.put("pageSize", 10);
		paramsMap.put("pageIndex", pageIndex);
		// Each request takes the next number; the reply handler compares it with calls to tell
		// whether a newer request has started since.
		final int call = ++calls;

		HttpManager.getInstance(getApplicationContext()).request(
				"get.doctor.shuoshuo", paramsMap, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// A reply that a later request overtook (another tab, a reload or the same
						// page again) is dropped.
						if (call != calls) {
							return;
						}
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						List<TwitterInfo> twitterInfos = Resp.gson.fromJson(
								resp.data,
								new TypeToken<List<TwitterInfo>>() {
								}.getType());
						// An empty or missing page changes nothing, so pageIndex stays put and the
						// next scroll to the bottom asks for the same page.
						if (twitterInfos != null && twitterInfos.size() > 0) {
							for (TwitterInfo info : twitterInfos) {
								// The page is filtered here in the app: of ten rows fetched on tab
								// 1, only those with getType 1 are added, so a page may add fewer
								// than ten rows or none.
								if (type == info.getType()) {
									twitterList.add(info);
								}
							}
							mAdapter.notifyDataSetChanged();
							// Advances only after a non-empty reply, even if the filter added no
							// row.
							pageIndex++;
							// Brings the list back if it is hidden, and hides the empty-state
							// view.
							if (listView.getVisibility() != View.VISIBLE) {
								noDataTextView.setVisibility(View.GONE);
								listView.setVisibility(View.VISIBLE);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 comes from EditTwitterActivity or NewTwitterActivity, and code 101 from
		// DetailJournalActivity or NewJournalActivity. Any OK result reloads the current tab from
		// page 1.
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				pageIndex = 1;
				getDoctorTwitters(this.type);
			}
			break;
		case 101:
			if (resultCode == RESULT_OK) {
				pageIndex = 1;
				getDoctorTwitters(this.type);
			}
			break;
		}
	}
}
