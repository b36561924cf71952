/*
 * Shows a doctor's weekly half-day availability grid on one tab and a list of day arrangements on
 * the other, each loaded from the server through HttpManager. The field type picks the tab:
 * onResume and the two tab buttons reload the grid for 0 or the day list for 1. The header's right
 * text switches between confirm, which sends the grid, and add, which opens AddDetailsActivity.
 * Each of the fourteen half-day ImageViews keeps its on or off state in its view tag:
 * initScheduleData writes the tags from the fetched WeeklySchedule, onClick flips them, and
 * updateSchedule reads them back as 1 or 0.
 */
package com.evnovio.fdoctor.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.adapter.LogAdapter;
import com.evnovio.fdoctor.dayarrange.AddDetailsActivity;
import com.evnovio.fdoctor.dayarrange.DetailsActivity;
import com.evnovio.fdoctor.model.DayArrange;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.WeeklySchedule;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the click listener for the header, tab and grid views and as the item listener for
 * the day list, so onClick dispatches on view id and onItemClick on list position.
 */
public class ScheduleActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "ScheduleActivity";
	/**
	 * Taken from MainApplication, or read from saved preferences when the application holds none;
	 * only its userId is used, sent as doctorid in every request.
	 */
	private LoginRet loginInfo;
	/**
	 * The string shown here, not the field type, decides what a tap on the header's right side
	 * does.
	 */
	private TextView right;
	/**
	 * Backs listview; loadDayArranges feeds it and onItemClick reads its items by position.
	 */
	LogAdapter adapter;
	/**
	 * Static, so one reference is shared by every instance of this activity; initViews reassigns
	 * it on each create.
	 */
	private static ListView listview;
	
	private  View weeklyScheduleContainer;
	private Button chooseLeft;
	private Button chooseRight;
	
	/**
	 * Tag values for a half-day view; they are compared with equals, so a view whose tag is null
	 * or anything else matches neither.
	 */
	private static String ON = "on";
	private static String OFF = "off";
	
	private ImageView mondayAm;
	private ImageView mondayPm;
	
	private ImageView tuesdayAm;
	private ImageView tuesdayPm;
	
	private ImageView wednesdayAm;
	private ImageView wednesdayPm;
	
	private ImageView thursdayAm;
	private ImageView thursdayPm;
	
	private ImageView fridayAm;
	private ImageView fridayPm;
	
	private ImageView saturdayAm;
	private ImageView saturdayPm;
	
	private ImageView sundayAm;
	private ImageView sundayPm;
	/**
	 * Dates produced by dayConvertUtil, each kept once, in the order first seen; isNewDay checks
	 * new dates against it.
	 */
	private List<String> list = new ArrayList<String>();
	private String day;
	private View day_arrange;
	/**
	 * 0 shows the weekly grid and 1 the day arrangement list; set by the tab buttons and read by
	 * onResume and initScheduleData.
	 */
	int type = 0;
	/** Set once the weekly grid has been filled from the server. */
	private boolean scheduleLoaded;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws when the
		// feature is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_schedule);
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		// When the application holds no login, one is built from saved preferences, so loginInfo
		// is never null when userId is read later.
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		// Must run before onResume, which touches weeklyScheduleContainer and day_arrange; the
		// lifecycle calls onCreate first.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and again on each return, for example from AddDetailsActivity, so the
		// visible tab is refetched every time.
		if (type == 0) {
			weeklyScheduleContainer.setVisibility(View.VISIBLE);
			day_arrange.setVisibility(View.GONE);
			loadWeeklySchedule();
		} else {
			weeklyScheduleContainer.setVisibility(View.GONE);
			day_arrange.setVisibility(View.VISIBLE);
			loadDayArranges();
		}
	}

	/**
	 * Looks up each view once and registers this activity as its listener; every view field used
	 * by the other methods is set here.
	 */
	private void initViews() {
		adapter = new LogAdapter();
		listview = (ListView) findViewById(R.id.lv_day_arrange);
		listview.setOnItemClickListener(this);
		listview.setAdapter(adapter);
		((TextView) findViewById(R.id.header_title)).setText(R.string.my_calendar);

		right = (TextView) findViewById(R.id.header_right);
		// Starts on confirm, matching the initial type 0 and the weekly grid.
		right.setText(R.string.confirm);
		right.setOnClickListener(this);

		View goBack = findViewById(R.id.header_left_icon);
		goBack.setOnClickListener(this);
		
		weeklyScheduleContainer = findViewById(R.id.weekly_schedule_container);
		day_arrange = findViewById(R.id.day_arrange);
		
		chooseLeft = (Button) findViewById(R.id.schedule_choose_left);
		chooseLeft.setOnClickListener(this);
		
		chooseRight = (Button) findViewById(R.id.schedule_choose_right);
		chooseRight.setOnClickListener(this);

		mondayAm = (ImageView) findViewById(R.id.monday_am);
		mondayAm.setOnClickListener(this);
		
		mondayPm = (ImageView) findViewById(R.id.monday_pm);
		mondayPm.setOnClickListener(this);
		
		tuesdayAm = (ImageView) findViewById(R.id.tuesday_am);
		tuesdayAm.setOnClickListener(this);
		
		tuesdayPm = (ImageView) findViewById(R.id.tuesday_pm);
		tuesdayPm.setOnClickListener(this);
		
		wednesdayAm = (ImageView) findViewById(R.id.wednesday_am);
		wednesdayAm.setOnClickListener(this);
		
		wednesdayPm = (ImageView) findViewById(R.id.wednesday_pm);
		wednesdayPm.setOnClickListener(this);
		
		thursdayAm = (ImageView) findViewById(R.id.thursday_am);
		thursdayAm.setOnClickListener(this);
		
		thursdayPm = (ImageView) findViewById(R.id.thursday_pm);
		thursdayPm.setOnClickListener(this);
		
		fridayAm = (ImageView) findViewById(R.id.friday_am);
		fridayAm.setOnClickListener(this);
		
		fridayPm = (ImageView) findViewById(R.id.friday_pm);
		fridayPm.setOnClickListener(this);
		
		saturdayAm = (ImageView) findViewById(R.id.saturday_am);
		saturdayAm.setOnClickListener(this);
		
		saturdayPm = (ImageView) findViewById(R.id.saturday_pm);
		saturdayPm.setOnClickListener(this);
		
		sundayAm = (ImageView) findViewById(R.id.sunday_am);
		sundayAm.setOnClickListener(this);
		
		sundayPm = (ImageView) findViewById(R.id.sunday_pm);
		sundayPm.setOnClickListener(this);
	}

	private void loadDayArranges() {

		// Only doctorid varies per user; topnum and id are fixed at 0 in every request.
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		paramsMap.put("topnum", 0);
		paramsMap.put("id", 0);

		HttpManager.getInstance(this).request("get.doctor.dayarrange", paramsMap, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// HttpParamTools unwraps the raw response before Resp parses it; resp.data is then
				// parsed by Gson as a list of DayArrange.
				String json = HttpParamTools.getJson(response);
				Log.d("CH", "=>" + json);
				Resp resp = Resp.fromJson(json);
				List<DayArrange> arranges = new Gson().fromJson(resp.data, new TypeToken<List<DayArrange>>() {
				}.getType());
				// Every call of loadDayArranges, including each onResume in day view, passes the fetched list
				// to addData.
				adapter.addData(arranges);
			}
		}, new Response.ErrorListener() {
			// A failed request leaves the list as it was and shows the user nothing.
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}


	/**
	 * Returns true when _day is not yet in list, and then holds it in day; false when list already
	 * has it.
	 */
	public Boolean isNewDay(String _day)
	{
		// Trace: with list holding A and B and _day B, i=0 sets day to B and used to true, i=1
		// matches, sets used to false and breaks, so false is returned; a match at any index ends
		// the loop with false.
		Boolean used = false;
		// An empty list accepts any value at once without entering the loop.
		if (list.size() == 0)
		{
			used = true;
			day = _day;
			return true;
		}
		// every recorded day is compared
		for (int i = 0; i < list.size(); i++)
		{
			if (list.get(i).equals(_day))
			{
				used = false;
				break;
			}
			else
			{
				day = _day;
				used = true;
			}
		}
		return used;
	}
	/**
	 * 将时间戳转换为时间
	 */
	@SuppressLint("SimpleDateFormat")
	public String dayConvertUtil(long currentTime)
	{
		// currentTime is in milliseconds since the epoch, as Date expects, so a value in seconds
		// would give a day in 1970. The format uses the device's default time zone, so one
		// timestamp can give different dates on devices in different zones.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String date = format.format(new Date(currentTime));
		// A date not converted before is appended to list.
		if (isNewDay(date))
		{
			list.add(date);
		}
		// The formatted date is returned whether or not it was new.
		return date;
	}
	
	/**
	 * Any nonzero value, not only 1, marks a half-day as on; only 0 marks it off. Each branch sets
	 * the tag and the matching image together, so the two never disagree after this runs.
	 */
	private void initScheduleData(WeeklySchedule schedule) {
		// Only the tag is read back by updateSchedule; the image shows the same state.
		if (schedule.getMonday_AM() == 0) {
			mondayAm.setTag(OFF);
			mondayAm.setImageResource(R.drawable.simile_btn);
		} else {
			mondayAm.setTag(ON);
			mondayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getMonday_PM() == 0) {
			mondayPm.setTag(OFF);
			mondayPm.setImageResource(R.drawable.simile_btn);
		} else {
			mondayPm.setTag(ON);
			mondayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getTuesday_AM() == 0) {
			tuesdayAm.setTag(OFF);
			tuesdayAm.setImageResource(R.drawable.simile_btn);
		} else {
			tuesdayAm.setTag(ON);
			tuesdayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getTuesday_PM() == 0) {
			tuesdayPm.setTag(OFF);
			tuesdayPm.setImageResource(R.drawable.simile_btn);
		} else {
			tuesdayPm.setTag(ON);
			tuesdayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getWednesday_AM() == 0) {
			wednesdayAm.setTag(OFF);
			wednesdayAm.setImageResource(R.drawable.simile_btn);
		} else {
			wednesdayAm.setTag(ON);
			wednesdayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getWednesday_PM() == 0) {
			wednesdayPm.setTag(OFF);
			wednesdayPm.setImageResource(R.drawable.simile_btn);
		} else {
			wednesdayPm.setTag(ON);
			wednesdayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getThursday_AM() == 0) {
			thursdayAm.setTag(OFF);
			thursdayAm.setImageResource(R.drawable.simile_btn);
		} else {
			thursdayAm.setTag(ON);
			thursdayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getThursday_PM() == 0) {
			thursdayPm.setTag(OFF);
			thursdayPm.setImageResource(R.drawable.simile_btn);
		} else {
			thursdayPm.setTag(ON);
			thursdayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getFriday_AM() == 0) {
			fridayAm.setTag(OFF);
			fridayAm.setImageResource(R.drawable.simile_btn);
		} else {
			fridayAm.setTag(ON);
			fridayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getFriday_PM() == 0) {
			fridayPm.setTag(OFF);
			fridayPm.setImageResource(R.drawable.simile_btn);
		} else {
			fridayPm.setTag(ON);
			fridayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getSaturday_AM() == 0) {
			saturdayAm.setTag(OFF);
			saturdayAm.setImageResource(R.drawable.simile_btn);
		} else {
			saturdayAm.setTag(ON);
			saturdayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getSaturday_PM() == 0) {
			saturdayPm.setTag(OFF);
			saturdayPm.setImageResource(R.drawable.simile_btn);
		} else {
			saturdayPm.setTag(ON);
			saturdayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getSunday_AM() == 0) {
			sundayAm.setTag(OFF);
			sundayAm.setImageResource(R.drawable.simile_btn);
		} else {
			sundayAm.setTag(ON);
			sundayAm.setImageResource(R.drawable.simile_btn_after);
		}
		
		if (schedule.getSunday_PM() == 0) {
			sundayPm.setTag(OFF);
			sundayPm.setImageResource(R.drawable.simile_btn);
		} else {
			sundayPm.setTag(ON);
			sundayPm.setImageResource(R.drawable.simile_btn_after);
		}
		
		// Set only after all fourteen tags are written, so updateSchedule never reads a grid whose
		// tags are partly unset.
		scheduleLoaded = true;
		// The grid stays hidden when the response arrives after the user has switched to the day list.
		weeklyScheduleContainer.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
	}

	private void loadWeeklySchedule() {
		
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		// Only doctorid is sent; the reply is parsed as a list and only its first entry is used.
		paramsMap.put("doctorid", loginInfo.userId);
		
		HttpManager.getInstance(this).request("get.doctor.schedule", paramsMap,
	      		new Response.Listener<String>() {
	  				@Override
	  				public void onResponse(String response) {
	  					String json = HttpParamTools.getJson(response);
	  					Resp resp = Resp.fromJson(json);
	  					Log.d(TAG, "=====> Resp: " + resp);
	  					List<WeeklySchedule> list = new Gson().fromJson(resp.data,
								new TypeToken<List<WeeklySchedule>>() {
								}.getType());
	  					// When data holds no schedule, the grid is filled from a newly built
	  					// WeeklySchedule instead, and scheduleLoaded still becomes true.
	  					WeeklySchedule schedule = new WeeklySchedule();
	  					if (list != null && list.size() > 0) {
	  						schedule = list.get(0);
	  					}
	  					initScheduleData(schedule);
	  				}
	  			}, new Response.ErrorListener() {
	  				// On failure nothing is drawn and scheduleLoaded keeps its value, so confirm
	  				// stays refused until at least one load has succeeded.
	  				@Override
	  				public void onErrorResponse(VolleyError error) {
	  					
	  				}
	  			});
	}
	
	/**
	 * Sends all fourteen tags as 1 or 0 together with doctorid, then shows a centered toast with
	 * the outcome.
	 */
	private void updateSchedule() {
		// A grid that never loaded would be sent as all off over the saved one.
		if (!scheduleLoaded) {
			showCustomToast(R.string.update_schedule_fail, R.drawable.submit_fail);
			return;
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		// Any tag other than "on" is sent as 0.
		// The key names are sent to the server exactly as written.
		paramsMap.put("Monday_AM", ON.equals(mondayAm.getTag()) ? 1 : 0);
		paramsMap.put("Monday_PM", ON.equals(mondayPm.getTag()) ? 1 : 0);
		paramsMap.put("Tuesday_AM", ON.equals(tuesdayAm.getTag()) ? 1 : 0);
		paramsMap.put("Tuesday_PM", ON.equals(tuesdayPm.getTag()) ? 1 : 0);
		paramsMap.put("Wednesday_AM", ON.equals(wednesdayAm.getTag()) ? 1 : 0);
		paramsMap.put("Wednesday_PM", ON.equals(wednesdayPm.getTag()) ? 1 : 0);
		paramsMap.put("Thursday_AM", ON.equals(thursdayAm.getTag()) ? 1 : 0);
		paramsMap.put("Thursday_PM", ON.equals(thursdayPm.getTag()) ? 1 : 0);
		paramsMap.put("Friday_AM", ON.equals(fridayAm.getTag()) ? 1 : 0);
		paramsMap.put("Friday_PM", ON.equals(fridayPm.getTag()) ? 1 : 0);
		paramsMap.put("Saturday_AM", ON.equals(saturdayAm.getTag()) ? 1 : 0);
		paramsMap.put("Saturday_PM", ON.equals(saturdayPm.getTag()) ? 1 : 0);
		paramsMap.put("Sunday_AM", ON.equals(sundayAm.getTag()) ? 1 : 0);
		paramsMap.put("Sunday_PM", ON.equals(sundayPm.getTag()) ? 1 : 0);
		
		// Example: with mondayAm tagged ON and every other view OFF, Monday_AM is sent as 1 and
		// the other thirteen keys as 0.
		HttpManager.getInstance(this).request("update.doctor.schedule", paramsMap,
	      		new Response.Listener<String>() {
	  				@Override
	  				public void onResponse(String response) {
	  					String json = HttpParamTools.getJson(response);
	  					Resp resp = Resp.fromJson(json);
	  					Log.d(TAG, "=====> Resp: " + resp);
	  					// data is read as a single RespRet; a null result takes the failure branch
	  					// just as a state other than 1 does.
	  					RespRet ret = resp.getDataOne(RespRet.class);
	  					// Only state 1 counts as saved; any other reply shows the failure.
	  					if (ret != null && ret.getState() == 1) {
	  						showCustomToast(R.string.update_schedule_success, R.drawable.submit_success);
	  					} else {
	  						showCustomToast(R.string.update_schedule_fail, R.drawable.submit_fail);
	  					}
	  				}
	  			}, new Response.ErrorListener() {
	  				@Override
	  				public void onErrorResponse(VolleyError error) {
	  					// The message may be null; it is only logged, and the user sees the same
	  					// failure toast as for a reply with a bad state.
	  					String msg = error.getMessage();
	  					Log.e(TAG, "=====> error: " + msg, error);
	  					showCustomToast(R.string.update_schedule_fail, R.drawable.submit_fail);
	  				}
	  			});
	}
	
	@SuppressLint("InflateParams")
	private void showCustomToast(int msgResId, int iconResId) {
		Toast toast = new Toast(ScheduleActivity.this);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		View view = LayoutInflater.from(ScheduleActivity.this).inflate(R.layout.toast_schedule, null);
		ImageView icon = (ImageView) view.findViewById(R.id.submit_toast_icon);
		icon.setImageResource(iconResId);
		TextView text = (TextView) view.findViewById(R.id.submit_toast_text);
		text.setText(msgResId);
		toast.setView(view);
		toast.show();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (R.id.header_right == id) {
			// The action follows the shown text: confirm saves the grid, add opens
			// AddDetailsActivity, and any other text makes the tap do nothing.
			if (right.getText().toString().equals(getResources().getString(R.string.confirm))) {
				updateSchedule();
			} else if (right.getText().toString().equals(getResources().getString(R.string.add))) {
				Intent intent = new Intent(ScheduleActivity.this, AddDetailsActivity.class);
				startActivity(intent);
			}
		} else if (R.id.header_left_icon == id) {
			// The keyboard is hidden only when some view has focus, since its window token is
			// needed for the call.
			if (getCurrentFocus() != null) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			finish();
		} else if (R.id.schedule_choose_left == id) {
			// The unselected tab gets a transparent background and green text, the selected one
			// its drawable and white text; the right tab mirrors this.
			type = 0;
			chooseRight.setBackgroundDrawable(null);
			chooseRight.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			chooseRight.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
			
			chooseLeft.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_choose_left_b));
			chooseLeft.setTextColor(getResources().getColor(android.R.color.white));
			
			weeklyScheduleContainer.setVisibility(View.VISIBLE);
			day_arrange.setVisibility(View.GONE);
			right.setText(R.string.confirm);
			
			// Each switch to the grid refetches it, which overwrites any taps not yet sent with
			// confirm.
			loadWeeklySchedule();
		} else if (R.id.schedule_choose_right == id) {
			// type 1 makes onResume call loadDayArranges again when the user comes back from adding a day
			// arrangement.
			type = 1;
			chooseLeft.setBackgroundDrawable(null);
			chooseLeft.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			chooseLeft.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
			
			chooseRight.setBackgroundDrawable(getResources().getDrawable(R.drawable.top_choose_right_b));
			chooseRight.setTextColor(getResources().getColor(android.R.color.white));
			
			weeklyScheduleContainer.setVisibility(View.GONE);
			day_arrange.setVisibility(View.VISIBLE);
			right.setText(R.string.add);
			// Switching tabs does not wait for either request; initScheduleData checks type when
			// its reply arrives.
			loadDayArranges();
		} else if (R.id.monday_am == id) {
			// A view with no tag yet, tapped before loadWeeklySchedule answers, fails this test. It is
			// therefore set to OFF rather than ON.
			if (OFF.equals(mondayAm.getTag())) {
				mondayAm.setImageResource(R.drawable.simile_btn_after);
				mondayAm.setTag(ON);
			} else {
				mondayAm.setImageResource(R.drawable.simile_btn);
				mondayAm.setTag(OFF);
			}
		} else if (R.id.monday_pm == id) {
			// Same toggle as mondayAm: OFF goes to ON with simile_btn_after, and any other tag
			// goes to OFF with simile_btn.
			if (OFF.equals(mondayPm.getTag())) {
				mondayPm.setImageResource(R.drawable.simile_btn_after);
				mondayPm.setTag(ON);
			} else {
				mondayPm.setImageResource(R.drawable.simile_btn);
				mondayPm.setTag(OFF);
			}
		} else if (R.id.tuesday_am == id) {
			if (OFF.equals(tuesdayAm.getTag())) {
				tuesdayAm.setImageResource(R.drawable.simile_btn_after);
				tuesdayAm.setTag(ON);
			} else {
				tuesdayAm.setImageResource(R.drawable.simile_btn);
				tuesdayAm.setTag(OFF);
			}
		} else if (R.id.tuesday_pm == id) {
			if (OFF.equals(tuesdayPm.getTag())) {
				tuesdayPm.setImageResource(R.drawable.simile_btn_after);
				tuesdayPm.setTag(ON);
			} else {
				tuesdayPm.setImageResource(R.drawable.simile_btn);
				tuesdayPm.setTag(OFF);
			}
		} else if (R.id.wednesday_am == id) {
			if (OFF.equals(wednesdayAm.getTag())) {
				wednesdayAm.setImageResource(R.drawable.simile_btn_after);
				wednesdayAm.setTag(ON);
			} else {
				wednesdayAm.setImageResource(R.drawable.simile_btn);
				wednesdayAm.setTag(OFF);
			}
		} else if (R.id.wednesday_pm == id) {
			if (OFF.equals(wednesdayPm.getTag())) {
				wednesdayPm.setImageResource(R.drawable.simile_btn_after);
				wednesdayPm.setTag(ON);
			} else {
				wednesdayPm.setImageResource(R.drawable.simile_btn);
				wednesdayPm.setTag(OFF);
			}
		} else if (R.id.thursday_am == id) {
			if (OFF.equals(thursdayAm.getTag())) {
				thursdayAm.setImageResource(R.drawable.simile_btn_after);
				thursdayAm.setTag(ON);
			} else {
				thursdayAm.setImageResource(R.drawable.simile_btn);
				thursdayAm.setTag(OFF);
			}
		} else if (R.id.thursday_pm == id) {
			if (OFF.equals(thursdayPm.getTag())) {
				thursdayPm.setImageResource(R.drawable.simile_btn_after);
				thursdayPm.setTag(ON);
			} else {
				thursdayPm.setImageResource(R.drawable.simile_btn);
				thursdayPm.setTag(OFF);
			}
		} else if (R.id.friday_am == id) {
			if (OFF.equals(fridayAm.getTag())) {
				fridayAm.setImageResource(R.drawable.simile_btn_after);
				fridayAm.setTag(ON);
			} else {
				fridayAm.setImageResource(R.drawable.simile_btn);
				fridayAm.setTag(OFF);
			}
		} else if (R.id.friday_pm == id) {
			if (OFF.equals(fridayPm.getTag())) {
				fridayPm.setImageResource(R.drawable.simile_btn_after);
				fridayPm.setTag(ON);
			} else {
				fridayPm.setImageResource(R.drawable.simile_btn);
				fridayPm.setTag(OFF);
			}
		} else if (R.id.saturday_am == id) {
			if (OFF.equals(saturdayAm.getTag())) {
				saturdayAm.setImageResource(R.drawable.simile_btn_after);
				saturdayAm.setTag(ON);
			} else {
				saturdayAm.setImageResource(R.drawable.simile_btn);
				saturdayAm.setTag(OFF);
			}
		} else if (R.id.saturday_pm == id) {
			if (OFF.equals(saturdayPm.getTag())) {
				saturdayPm.setImageResource(R.drawable.simile_btn_after);
				saturdayPm.setTag(ON);
			} else {
				saturdayPm.setImageResource(R.drawable.simile_btn);
				saturdayPm.setTag(OFF);
			}
		} else if (R.id.sunday_am == id) {
			if (OFF.equals(sundayAm.getTag())) {
				sundayAm.setImageResource(R.drawable.simile_btn_after);
				sundayAm.setTag(ON);
			} else {
				sundayAm.setImageResource(R.drawable.simile_btn);
				sundayAm.setTag(OFF);
			}
		} else if (R.id.sunday_pm == id) {
			if (OFF.equals(sundayPm.getTag())) {
				sundayPm.setImageResource(R.drawable.simile_btn_after);
				sundayPm.setTag(ON);
			} else {
				sundayPm.setImageResource(R.drawable.simile_btn);
				sundayPm.setTag(OFF);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The item at the tapped position is passed under the extra key arrang; the receiving
		// activity has to read it by that exact name.
		Intent intent = new Intent(ScheduleActivity.this, DetailsActivity.class);
		intent.putExtra("arrang", adapter.getItem(position));
		startActivity(intent);
	}

}
