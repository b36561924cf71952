/*
 * Shows a doctor's home page: a header filled from the launching intent's extras and a paged list
 * of that doctor's posts under two tabs. getDoctorTwitters loads five entries per page for the
 * current tab and clears the list when the page index is below 2. Scrolling to the last row,
 * switching tabs, a successful delete and a RESULT_OK from the edit or detail screens all call it
 * again. The shared pageIndex, type and calls fields tie these together, and calls lets only the
 * latest request's reply apply. The adapter gets the post list, the click callbacks and a
 * one-entry owner list.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.home.EditTwitterActivity;
import com.evnovio.fdoctor.model.FriendRet;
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

public class FriendActivity extends Activity {

	View header_left_icon, header_right_icon;

	private Button chooseLeft;
	private Button chooseRight;

	private TextView doctorName;
	private TextView doctorHospital;
	private TextView doctorDepartment;
	private TextView doctorLevel;
	private NetworkImageView doctorPortrait;

	View noDataTextView;
	/**
	 * Current tab: 1 for the left button, 2 for the right; only entries whose type equals it are
	 * kept.
	 */
	private int type = 1;

	ListView listView;
	FriendAdapter mAdapter;
	/**
	 * Next page to request. It grows by one after each non-empty reply and is set to 1 on every
	 * reload; a value below 2 makes the next fetch clear the list first.
	 */
	int pageIndex;
	// Counts the page requests, so that only the latest one's reply is taken.
	int calls;
	List<Map<String, String>> moreList;

	private int mDoctorId;
	private int mUserId;

	private String mPortrait;
	private String mRealNameStr;
	private String mNoteNameStr;
	private String mMobileStr;
	private String mDescribeStr;
	private String mHospital;
	private String mDepartment;

	private int usertype;

	List<TwitterInfo> twitterList;

	/**
	 * Holds only the owner entry; it is passed to the adapter at the end of onCreate.
	 */
	List<FriendRet> friendInfo = new ArrayList<FriendRet>();

	/**
	 * A single entry built from the portrait and real name extras, handed to the adapter through
	 * setOwnerInfo.
	 */
	FriendRet owner = new FriendRet();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Each extra is -1 or null when absent; the userid extra, not doctorid, picks whose posts
		// are loaded.
		mDoctorId = intent.getIntExtra("doctorid", -1);
		usertype = intent.getIntExtra("usertype", -1);
		mUserId = intent.getIntExtra("userid", -1);
		mPortrait = intent.getStringExtra("portrait");
		mRealNameStr = intent.getStringExtra("realname");
		mNoteNameStr = intent.getStringExtra("notename");
		mMobileStr = intent.getStringExtra("mobile");
		mDescribeStr = intent.getStringExtra("describe");
		mHospital = intent.getStringExtra("hospital");
		mDepartment = intent.getStringExtra("department");

		owner.setIcon(mPortrait);
		owner.setRealname(mRealNameStr);
		friendInfo.add(owner);
		setContentView(R.layout.activity_his_home);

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
					// When scrolling stops with the last row visible, the next page of the current
					// tab is requested. An empty reply leaves pageIndex unchanged, so the same
					// page is asked for again next time.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						getDoctorTwitters(type);
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		mAdapter = new FriendAdapter(this);
		mAdapter.setClickListener(new FriendAdapter.OnClickListener() {
			@Override
			public void onEdit(TwitterInfo info) {
				Intent intent = new Intent(FriendActivity.this,
						EditTwitterActivity.class);
				// The entry travels under its class's simple name; request code 100 marks the edit
				// screen and 101 the detail screen in onActivityResult.
				intent.putExtra(TwitterInfo.class.getSimpleName(), info);
				startActivityForResult(intent, 100);
			}

			@Override
			public void onDelete(TwitterInfo info) {
				deleteTwitter(info);
			}

			@Override
			public void onClick(TwitterInfo info, int type) {
				Intent intent = new Intent(FriendActivity.this,
						FriendDetailJournalActivity.class);
				intent.putExtra(TwitterInfo.class.getSimpleName(), info);
				intent.putExtra("type", type);
				startActivityForResult(intent, 101);
			}
		});
		twitterList = new ArrayList<TwitterInfo>();
		mAdapter.setData(twitterList);
		listView.setAdapter(mAdapter);
		// Set before the first fetch below, so that fetch starts at page 1 with an empty list.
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

		setDoctorInfo();
		getDoctorTwitters(type);

		mAdapter.setOwnerInfo(friendInfo);
	}

	/**
	 * On state 1 the current tab reloads from page 1. The server message is shown either way, and
	 * request errors and a reply without a result are ignored.
	 */
	protected void deleteTwitter(TwitterInfo info) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// The entry's own doctor id, id and type identify the post to delete.
		paramsMap.put("doctorid", info.getDoctorid());
		paramsMap.put("id", info.getId());
		paramsMap.put("type", info.getType());
		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.delday", paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						response = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(response);
						RespRet ret = resp.getDataOne(RespRet.class);
						if (ret == null) {
							return;
						}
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

	private PopupWindow pwMyPopWindow;

	private void popupEditChoice() {
		// No menu is built for a friend's page.
		if (pwMyPopWindow == null) {
			return;
		}
		if (pwMyPopWindow.isShowing()) {
			pwMyPopWindow.dismiss();
		} else {
			pwMyPopWindow.showAsDropDown(header_right_icon);
		}
	}

	private void setDoctorInfo() {
		// The default image shows until a portrait loads. The error image and URL are set only
		// when a portrait extra exists, so a null portrait keeps the default.
		doctorPortrait.setDefaultImageResId(R.drawable.default_avatar_shadow);
		if (mPortrait != null) {
			doctorPortrait.setErrorImageResId(R.drawable.default_avatar_shadow);
			doctorPortrait.setImageUrl(mPortrait, HttpManager.imageLoader);
		}
		if (mRealNameStr != null) {
			doctorName.setText(mRealNameStr);
		}

		if (mHospital != null) {
			doctorHospital.setText(mHospital);
		}
		if (mDepartment != null) {
			doctorDepartment.setText(mDepartment);
		}
		doctorLevel.setText(R.string.default_job_title);

		// Hospital, department and level are filled and then hidden, so only the portrait and name
		// show.
		doctorHospital.setVisibility(View.GONE);
		doctorDepartment.setVisibility(View.GONE);
		doctorLevel.setVisibility(View.GONE);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon: {
				finish();
				break;
			}

			case R.id.header_right_icon: {
				popupEditChoice();
				break;
			}

			case R.id.schedule_choose_left:

				// Left tab: clear the right button's highlight, highlight the left one and show
				// the list, then reload page 1 with type 1.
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
				pageIndex = 1;
				getDoctorTwitters(type);

				break;

			case R.id.schedule_choose_right:

				// Right tab: the highlight swaps the other way, and the no-data text shows in
				// place of the list until a non-empty reply makes the list visible again.
				chooseLeft.setBackgroundDrawable(null);
				chooseLeft.setBackgroundColor(getResources().getColor(
						android.R.color.transparent));
				chooseLeft.setTextColor(getResources().getColor(
						android.R.color.holo_green_dark));

				chooseRight.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.top_choose_right_b));
				chooseRight.setTextColor(getResources().getColor(
						android.R.color.white));

				listView.setVisibility(View.GONE);
				noDataTextView.setVisibility(View.VISIBLE);

				type = 2;
				pageIndex = 1;
				getDoctorTwitters(type);

				break;
			default:
				break;
			}
		}
	};

	/**
	 * The type parameter, fixed at call time, is what the reply filter below uses, not any later
	 * value of the type field.
	 */
	private void getDoctorTwitters(final int type) {
		// The list is cleared before the request is sent, and the adapter is told at once.
		if (pageIndex < 2) {
			pageIndex = 1;
			twitterList.clear();
			mAdapter.notifyDataSetChanged();
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", mUserId);
		// Five entries per page. For example, if page 1 returns 5 entries and 3 are of type 1, the
		// left tab gains 3 rows and pageIndex becomes 2.
		paramsMap.put("pageSize", 5);
		paramsMap.put("pageIndex", pageIndex);
		final int call = ++calls;
		HttpManager.getInstance(getApplicationContext()).request(
				"get.doctor.shuoshuo", paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// A reply that a later request overtook (another tab, a reload or the same
						// page again) is dropped.
						if (call != calls) {
							return;
						}
						response = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(response);
						List<TwitterInfo> twitterInfos = Resp.gson.fromJson(
								resp.data, new TypeToken<List<TwitterInfo>>() {
								}.getType());
						// A null or empty list changes nothing: no rows are added, pageIndex
						// stays, and the no-data view keeps its state.
						if (twitterInfos != null && twitterInfos.size() > 0) {
							for (TwitterInfo info : twitterInfos) {
								if(type == info.getType()){
									twitterList.add(info);
								}
							}

							mAdapter.notifyDataSetChanged();
							// The page advances even if the type filter kept none of its entries.
							++pageIndex;
							// Any non-empty reply brings the list back, which undoes the right
							// tab's no-data view.
							if(listView.getVisibility()!= View.VISIBLE){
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
		// Both request codes treat RESULT_OK the same way and reload the current tab from page 1;
		// other results keep the list as it is.
		switch (requestCode) {
		case 100:
			if (resultCode == RESULT_OK) {
				pageIndex = 1;
				getDoctorTwitters(type);
			}

			break;
		case 101:
			if (resultCode == RESULT_OK) {
				pageIndex = 1;
				getDoctorTwitters(type);
			}

			break;
		default:
			break;
		}
	}

}
