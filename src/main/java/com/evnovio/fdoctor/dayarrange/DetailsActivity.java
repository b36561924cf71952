/*
 * Edits an existing doctor's day arrangement or creates a new one, then saves it with one
 * "set.doctor.dayarrange" request. onCreate loads the login info and, when the "arrang" extra is
 * present, fills the screen from it. After that, the row listener, the date and time pickers,
 * results from MemberPickerActivity or InputActivity, and a broadcast on ACTION_REMIND_TIME_STYLE
 * each overwrite one of the shared fields patient_Id, event, daytimeSeconds and remind_Time_Style.
 * The save button sends whatever those fields hold at that moment. A picked time only reaches
 * daytimeSeconds once date holds a value.
 */
package com.evnovio.fdoctor.dayarrange;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.common.ui.MemberPickerAdapter;
import com.evnovio.fdoctor.model.DayArrange;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespAddDayArrayge;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.widget.RemindTimeStyleDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 日程安排详情Activity
 */
public class DetailsActivity extends Activity {

	private CheckBox mMeVisible;// 是否勾选自己
	private TextView right, text_Date, text_Time, title, text_Event, text_Remind_time,text_Name;
	private Button mButton;
	private View goBack, ll_Day, ll_Time, ll_Event, ll_Remind_time, ll_patients;

	private RemindTimeStyleDialog dialog;// 提醒时间选择框

	public static final String ACTION_REMIND_TIME_STYLE = "com.evnovio.fdoctor.dayarrange.remindTimeStyle";

	/**
	 * Stays -1 and is sent as memberid when neither the arrangement nor a picked contact supplied
	 * one.
	 */
	private int patient_Id = -1;// 被预约人Id
	/**
	 * Ends with a space once set; date and time stay null until picked or filled by setData, and
	 * the time listener tests date for null.
	 */
	private String date = null;// 日期
	private String time = null;// 时间
	private String data_Time = null;// 年月日+时分
	private String event; // 事件
	/**
	 * Sent as tiptype; -1 until setData, the checkbox or the broadcast sets it, and 0 when the
	 * checkbox is cleared.
	 */
	private int remind_Time_Style = -1;// 提醒时间类型
	private String[] remind_Time_Style_Array;// 提醒时间类别
	/**
	 * Labels offered in the reminder dialog, filled by getDatas before initview builds the dialog.
	 */
	private ArrayList<String> remindTimeStyleChoices = new ArrayList<String>();
	/**
	 * Seconds value sent as daytime; stays 0 until setData or a picked date and time set it.
	 */
	private long daytimeSeconds;

	// 日期选择器
	private int year;
	private int month;
	private int day;
	static final int DATE_DIALOG_ID = 0;
	// 时间选择器
	private int mhour;
	private int mMinute;
	static final int TIME_DIALOG_ID = 1;

	private LoginRet loginInfo;

	private DayArrange dayArrange;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// Falls back to stored preferences when the application holds no login info, so
		// loginInfo.userId can be sent as doctorid on save.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}

		// Null without the "arrang" extra; then setData is skipped and no id is sent on save.
		dayArrange = (DayArrange) getIntent().getSerializableExtra("arrang");

		// Has to run before initview, which hands remindTimeStyleChoices to the dialog.
		getDatas();
		initview();
		
		if (dayArrange!=null) {
			setData();
		}
	}

	/*
	 * 给页面填充数据
	 */

	private void setData() {
		text_Name.setText(dayArrange.getMembername());
		text_Event.setText(dayArrange.getTitle());
		// getDaytime is treated as seconds here, so it is scaled to milliseconds for DateUtil.
		text_Date.setText(DateUtil.dayConvertUtilYear(dayArrange.getDaytime() * 1000));
		text_Time.setText(DateUtil.dayConvertUtilDay(dayArrange.getDaytime() * 1000));
		// The trailing space matches the form onDateSet gives date, so a later time pick builds
		// the same kind of string.
		date = DateUtil.dayConvertUtilYear(dayArrange.getDaytime() * 1000) + " ";
		time = DateUtil.dayConvertUtilDay(dayArrange.getDaytime() * 1000);
		// Until a contact is picked, the memberid sent on save is the arrangement's memberid.
		patient_Id=dayArrange.getMemberid();
		event=dayArrange.getTitle();
		daytimeSeconds=dayArrange.getDaytime();
		// The stored tiptype is sent on save unless a new choice is broadcast.
		remind_Time_Style=dayArrange.getTiptype();
		// Maps the stored tiptype to a label; values outside 0 to 8 leave the row's text as the
		// layout set it.
		switch (dayArrange.getTiptype()) {
		case 0:
			text_Remind_time.setText("无");
			break;
		case 1:
			text_Remind_time.setText("日程时间");
			break;
		case 2:
			text_Remind_time.setText("提前5分钟");
			break;
		case 3:
			text_Remind_time.setText("提前15分钟");
			break;
		case 4:
			text_Remind_time.setText("提前30分钟");
			break;
		case 5:
			text_Remind_time.setText("提前一小时");
			break;
		case 6:
			text_Remind_time.setText("提前二小时");
			break;
		case 7:
			text_Remind_time.setText("提前一天");
			break;
		case 8:
			text_Remind_time.setText("提前二天");
			break;

		default:
			break;
		}

	}

	/*
	 * 获取资源数据
	 */
	private void getDatas() {
		remind_Time_Style_Array = getResources().getStringArray(
				R.array.remind_Time_Style);
		// Stops one short of the end, so the last resource entry is not offered in the dialog,
		// while the receiver still matches against the whole array.
		for (int i = 0; i < remind_Time_Style_Array.length - 1; i++) {
			remindTimeStyleChoices.add(remind_Time_Style_Array[i]);
		}
	}

	/*
	 * 初始化控件
	 */
	private void initview() {
		mMeVisible = (CheckBox) findViewById(R.id.me_visible_switch);
		// Starts checked, so the reminder row is visible and the tiptype is kept until the box is
		// cleared.
		mMeVisible.setChecked(true);
		ll_patients = findViewById(R.id.ll_patients);
		text_Name = (TextView)findViewById(R.id.text_Name);
		ll_Day = findViewById(R.id.ll_Day);
		ll_Time = findViewById(R.id.ll_Time);
		ll_Event = findViewById(R.id.ll_Event);
		ll_Remind_time = findViewById(R.id.ll_Remind_time);
		mButton = (Button) findViewById(R.id.btn_sure);

		OnMeClickListener listener = new OnMeClickListener();

		ll_patients.setOnClickListener(listener);
		ll_Day.setOnClickListener(listener);
		ll_Time.setOnClickListener(listener);
		ll_Event.setOnClickListener(listener);
		ll_Remind_time.setOnClickListener(listener);
		mMeVisible.setOnClickListener(listener);
		mButton.setOnClickListener(listener);

		title = (TextView) findViewById(R.id.header_title);
		title.setText(R.string.details);

		right = (TextView) findViewById(R.id.header_right);
		right.setText(R.string.confirm);
		right.setVisibility(View.INVISIBLE);
		right.setOnClickListener(listener);

		goBack = findViewById(R.id.header_left_icon);
		goBack.setOnClickListener(listener);

		text_Date = (TextView) findViewById(R.id.text_Date);
		text_Time = (TextView) findViewById(R.id.text_Time);
		text_Event = (TextView) findViewById(R.id.text_Event);
		text_Remind_time = (TextView) findViewById(R.id.text_Remind_time);

		dialog = new RemindTimeStyleDialog(this, remindTimeStyleChoices);
	}

	// 监听
	class OnMeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Compares the clicked view with each stored widget in turn; a view with no match does
			// nothing.
			if (v.equals(ll_patients)) {
				// 关联联系人
				Intent intent = new Intent();
				intent.setClass(DetailsActivity.this, MemberPickerActivity.class);
				intent.putExtra("choiceMode", MemberPickerAdapter.SINGLE_CHOICE);//单选
				intent.putExtra("title", "所有联系人");
				// Request code 100 is matched in onActivityResult, which then reads the picked
				// contact from the "data" extra.
				startActivityForResult(intent, 100);
			} else if (v.equals(ll_Day)) {
				// 点击日期
				showDialog(DATE_DIALOG_ID);

			} else if (v.equals(ll_Time)) {
				// 点击时间
				showDialog(TIME_DIALOG_ID);

			} else if (v.equals(ll_Event)) {
				// 点击事件 获取事件
				Intent intent = new Intent(DetailsActivity.this,
						InputActivity.class);
				// Request code 1 pairs with result code 2, which InputActivity sets on confirm.
				startActivityForResult(intent, 1);

			} else if (v.equals(mMeVisible)) {
				// 切换提醒时间的显示
				switchVisible();
			} else if (v.equals(ll_Remind_time)) {
				// 点击日程提醒显示提醒时段框
				dialog.show();

			} else if (v.equals(mButton)) {
				// 点击添加
				addDoctorDayArrange();
			} else if (v.equals(goBack)) {
				finish();
			}

		}

		/**
		 * 是否勾选自己 设置显示逻辑
		 */
		public void switchVisible() {
			// Clearing the box hides the reminder row and forces tiptype 0; checking it again
			// shows the row but keeps 0 until another choice is broadcast.
			if (!mMeVisible.isChecked()) {
				ll_Remind_time.setVisibility(View.GONE);
				remind_Time_Style = 0;
			} else {
				ll_Remind_time.setVisibility(View.VISIBLE);
			}
		}

		/* 添加或编辑日程 */
		private void addDoctorDayArrange() {
			String method = "set.doctor.dayarrange";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			// The id tells the server which arrangement to update; without the "arrang" extra
			// none is sent, as when adding one.
			if (dayArrange != null) {
				// getId identifies the stored arrangement; the other fields are sent from the
				// current screen state even if unchanged.
				paramsMap.put("id", dayArrange.getId());
			}
			paramsMap.put("doctorid", loginInfo.userId);
			paramsMap.put("memberid", patient_Id);
			paramsMap.put("title", event);
			paramsMap.put("daytime", daytimeSeconds);
			paramsMap.put("tiptype", remind_Time_Style);

			HttpManager.getInstance(DetailsActivity.this).request(method,
					paramsMap, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							String json = HttpParamTools.getJson(response);

							Resp resp = Resp.fromJson(json);
							RespAddDayArrayge addDayArrayge = resp
									.getDataOne(RespAddDayArrayge.class);

							// Only state 1 shows the server message and closes the screen; any
							// other state leaves the screen open with no message.
							if (addDayArrayge.getState() == 1) {
								Toast.makeText(DetailsActivity.this,
										addDayArrayge.getMsg(), Toast.LENGTH_SHORT).show();

								finish();
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A transport error shows the login_failed string and keeps the
							// entered data on screen for another try.
							String msg = getString(R.string.login_failed);
							Toast.makeText(DetailsActivity.this, msg,
									Toast.LENGTH_LONG).show();

						}
					});
		}
	}

	/**
	 * 当页面返回有数据的时候执行获取数据
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Result code 2 comes from InputActivity's confirm, which sets it only together with the
		// "content" extra.
		if (requestCode == 1 && resultCode == 2) {
			event = data.getStringExtra("content");
			text_Event.setText(event);
		} else if(requestCode==100&&data!=null){
			HomePatientInfo contact = (HomePatientInfo)data.getSerializableExtra("data");
			patient_Id = contact.getUserId();
			// An empty name clears the field instead of leaving old text in it.
			if (TextUtils.isEmpty(contact.getName()))
				text_Name.setText("");
			else
				text_Name.setText(contact.getName());
		}

	}

	/**
	 * 日期/时间选择弹框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// Activity keeps a managed dialog per id after its first creation, so these current values
		// seed each picker only the first time it opens; they also reset year, month, day, mhour
		// and mMinute.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		mhour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);

		switch (id) {

		case DATE_DIALOG_ID:
			DatePickerDialog datePickerDialog = new DatePickerDialog(DetailsActivity.this,
					mSetDateListener, year, month, day);
			dialog = datePickerDialog;
			datePickerDialog.setTitle("日期选择");
			datePickerDialog.setCanceledOnTouchOutside(false);
			break;
		case TIME_DIALOG_ID:
			TimePickerDialog timePickerDialog = new TimePickerDialog(DetailsActivity.this,
					mSettimeListener, mhour, mMinute, true);
			dialog = timePickerDialog;
			timePickerDialog.setTitle("时间选择");
			timePickerDialog.setCanceledOnTouchOutside(false);

		default:
			break;
		}
		return dialog;
	}

	// 日期选择监听
	private DatePickerDialog.OnDateSetListener mSetDateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int myear, int monthOfYear,
				int dayOfMonth) {
			year = myear;
			month = monthOfYear;
			day = dayOfMonth;
			// month 从0开始, 显示时加1
			if (month + 1 < 10 && day < 10) {
				date = year + "-" + "0" + (month + 1) + "-" + "0" + day + " ";
			} else if (month + 1 < 10 && day >= 10) {
				date = year + "-" + "0" + (month + 1) + "-" + day + " ";
			} else if (month + 1 >= 10 && day < 10) {
				date = year + "-" + (month + 1) + "-" + "0" + day + " ";
			} else if (month + 1 >= 10 && day >= 10) {
				date = year + "-" + (month + 1) + "-" + day + " ";
			}
			text_Date.setText(date);
			// A time picked before is joined with the new date.
			if (time != null) {
				text_Time.setText(time);
				// Uses the same string form onTimeSet builds, then turns the milliseconds into
				// seconds by dividing by 1000.
				data_Time = date + " " + time + ":00";
				daytimeSeconds = DateUtil.dayConvertToTimeMillisUtil(data_Time) / 1000;
			}
		}
	};

	// 时间选择监听
	private TimePickerDialog.OnTimeSetListener mSettimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mhour = hourOfDay;
			mMinute = minute;
			// Zero-pads hour and minute: 9 and 5 give "09:05", while 14 and 30 give "14:30".
			if (mhour < 10 && mMinute < 10) {
				time = "0" + mhour + ":" + "0" + mMinute;
			} else if (mhour >= 10 && mMinute < 10) {
				time = mhour + ":" + "0" + mMinute;
			} else if (mhour < 10 && mMinute >= 10) {
				time = "0" + mhour + ":" + mMinute;
			} else if (mhour >= 10 && mMinute >= 10) {
				time = mhour + ":" + mMinute;
			}
			// time is already stored here, but the display and daytimeSeconds only change once a date
			// exists.
			if (date == null) {
				Toast.makeText(DetailsActivity.this, "请先选择日期", Toast.LENGTH_SHORT).show();
				return;
			}

			text_Time.setText(time);
			// The conversion below cuts the last three digits off the millisecond string, so
			// 1234567890123 becomes 1234567890; DateUtil is called twice, once for the text and
			// once for its length.
			data_Time = date + " " + time + ":00";
			// 毫秒转为秒
			daytimeSeconds = Long.valueOf(
					(DateUtil.dayConvertToTimeMillisUtil(data_Time) + "")
							.substring(
									0,
									(DateUtil
											.dayConvertToTimeMillisUtil(data_Time) + "")
											.length() - 3)).longValue();

		}
	};

	// 刷新数据
	BroadcastReceiver remindTimeStyleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The label is shown as received, then matched against the full resource array;
			// tiptype becomes its 1-based position, so the first entry gives 1, and a label with
			// no match keeps the previous tiptype.
			String remind_Time = intent.getStringExtra("remind_time_style");
			text_Remind_time.setText(remind_Time);
			for (int i = 0; i < remind_Time_Style_Array.length; i++) {
				if (remind_Time.equals(remind_Time_Style_Array[i])) {
					remind_Time_Style = i + 1;
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_REMIND_TIME_STYLE);
		// Registered here and unregistered in onDestroy, so reminder broadcasts update this screen
		// from its first start until it is destroyed.
		registerReceiver(remindTimeStyleReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 释放广播
		this.unregisterReceiver(remindTimeStyleReceiver);
	}
}
