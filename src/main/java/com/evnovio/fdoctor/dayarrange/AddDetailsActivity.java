/*
 * Lets a doctor create a schedule entry for one patient. The patient and the event text come back
 * from other activities through onActivityResult, the date and time come from managed picker
 * dialogs, and an optional reminder style arrives as a label by broadcast. These callbacks write
 * shared fields, which the confirm button checks in a fixed order and then posts to the
 * "set.doctor.dayarrange" method through HttpManager. A time picked before any date is kept and is
 * joined once a date is picked.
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
 * 添加日程
 * 
 */
public class AddDetailsActivity extends Activity {

	private CheckBox mMeVisible;//提醒开关
	private View ll_patients, ll_Day, ll_Time, ll_Event, ll_Remind_time, goBack;
	private Button mButton;
	private TextView  title,right,text_Name, text_Date, text_Time, text_Event,
			text_Remind_time;

	/**
	 * Overwritten with the current calendar values in onCreateDialog, then with the user's choice
	 * in the picker callbacks.
	 */
	private int year, month, day,mhour, mMinute;
	DayArrange arrange;
	private LoginRet loginInfo;
	/**
	 * -1 means no patient is picked yet; saving is refused until onActivityResult stores a real
	 * ID.
	 */
	private int patient_Id = -1;//病患ID
	/**
	 * Stays null until a date is picked, then holds the zero-padded year-month-day followed by one
	 * space.
	 */
	private String date = null;//日期
	/**
	 * Stays null until a time is picked, then holds a zero-padded 24-hour "HH:mm".
	 */
	private String time = null;//时间
	private String event;//事件
	/**
	 * -1 means none is chosen and 0 is sent when the reminder switch is off; any other value is
	 * the 1-based position of the chosen label in remind_Time_Style_Array.
	 */
	private int remind_Time_Style = -1;//提醒类型
	private String[] remind_Time_Style_Array;//准备对话框数据
	
	/**
	 * Labels handed to RemindTimeStyleDialog, filled once by getDatas.
	 */
	private ArrayList<String> remindTimeStyleChoices = new ArrayList<String>();//提醒类型集合
	private RemindTimeStyleDialog dialog;//提醒方式对话框
	/**
	 * remindTimeStyleReceiver listens for this action and reads the label from the
	 * "remind_time_style" extra.
	 */
	public static final String ACTION_REMIND_TIME_STYLE = "com.evnovio.fdoctor.dayarrange.remindTimeStyle";//广播关键字
	private String data_Time;
	/**
	 * Event time sent as "daytime": DateUtil's millisecond value divided by 1000. It stays 0 until
	 * both a date and a time exist.
	 */
	private long daytimeSeconds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_details);
		// When the application holds no login info, a LoginRet is filled from preferences, so
		// loginInfo is not null when the request reads userId.
		loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		// getDatas must run first, because initview builds the dialog from remindTimeStyleChoices.
		getDatas();
		initview();
	}

	/** 获取所有提提醒时间类型数据 */
	private void getDatas() {
		remind_Time_Style_Array = getResources().getStringArray(
				R.array.remind_Time_Style);
		// Stops one short of the end, so the last label is never offered; with four labels only
		// indices 0 to 2 are added.
		for (int i = 0; i < remind_Time_Style_Array.length - 1; i++) {
			remindTimeStyleChoices.add(remind_Time_Style_Array[i]);
		}
	}
	/**
	 * 初始化控件 
	 */
	private void initview() {
		mMeVisible = (CheckBox) findViewById(R.id.me_visible_switch);
		// The reminder starts on, so a reminder style is required unless the user turns the switch
		// off.
		mMeVisible.setChecked(true);
		ll_patients = findViewById(R.id.ll_patients);
		text_Name = (TextView) findViewById(R.id.text_Name);
		ll_Day = findViewById(R.id.ll_Day);
		ll_Time = findViewById(R.id.ll_Time);
		ll_Event = findViewById(R.id.ll_Event);
		ll_Remind_time = findViewById(R.id.ll_Remind_time);
		mButton = (Button) findViewById(R.id.btn_sure);
		// One listener serves every clickable view; onClick tells them apart with equals.
		View.OnClickListener listener = new OnMeClickListener();
		ll_patients.setOnClickListener(listener);
		ll_Day.setOnClickListener(listener);
		ll_Time.setOnClickListener(listener);
		ll_Event.setOnClickListener(listener);
		ll_Remind_time.setOnClickListener(listener);
		mMeVisible.setOnClickListener(listener);
		mButton.setOnClickListener(listener);
		// 顶部
		title = (TextView) findViewById(R.id.header_title);
		title.setText("添加");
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
	
	/**
	 * Saving checks patient, date, time, event and then reminder style in that order, and toasts
	 * only the first missing item.
	 */
	class OnMeClickListener implements android.view.View.OnClickListener {
		
		public void onClick(View view) {
			if (view.equals(ll_patients)) {
				Intent intent = new Intent();
				intent.setClass(AddDetailsActivity.this,
						MemberPickerActivity.class);
				intent.putExtra("choiceMode", MemberPickerAdapter.SINGLE_CHOICE);
				intent.putExtra("title", "所有联系人");
				// Request code 100 is matched in onActivityResult, which reads a HomePatientInfo
				// from the "data" extra.
				startActivityForResult(intent, 100);
			} else if (view.equals(ll_Day)) {
				// showDialog builds each dialog once through onCreateDialog; the Activity keeps it
				// and shows the same instance again later.
				showDialog(DATE_DIALOG_ID);
			} else if (view.equals(ll_Time)) {
				showDialog(TIME_DIALOG_ID);
			} else if (view.equals(ll_Event)) {
				Intent intent = new Intent(AddDetailsActivity.this,
						InputActivity.class);
				// Request code 1 is accepted only with result code 2, and the text comes in the
				// "content" extra.
				startActivityForResult(intent, 1);
			} else if (view.equals(mMeVisible)) {
				switchVisible();
			} else if (view.equals(ll_Remind_time)) {
				dialog.show();
			} else if (view.equals(mButton)) {
				if (patient_Id == -1) {
					Toast.makeText(AddDetailsActivity.this,
							"请选择患者",Toast.LENGTH_SHORT).show();
				}else if (date == null) {
					Toast.makeText(AddDetailsActivity.this,
							"请选择日期",Toast.LENGTH_SHORT).show();
				}else if (time == null) {
					Toast.makeText(AddDetailsActivity.this,
							"请选择时间",Toast.LENGTH_SHORT).show();
				} else if (event == null) {
					Toast.makeText(AddDetailsActivity.this,
							"请填写事件",Toast.LENGTH_SHORT).show();
				} else if (mMeVisible.isChecked()) {
					if (remind_Time_Style == -1) {
						Toast.makeText(AddDetailsActivity.this,
								"请选择提醒时间",Toast.LENGTH_SHORT).show();
					} else {
						//添加日程
						addDoctorDayArrange();
					}
				} else if (!mMeVisible.isChecked()) {
					// With the reminder off, tiptype is sent as 0.
					remind_Time_Style = 0;
					//添加日程
					addDoctorDayArrange();
				}
			} else if (view.equals(goBack)) {
				finish();
			}
		}
		/** 添加日程 */
		private void addDoctorDayArrange() {
			// Every parameter comes from the shared fields. daytimeSeconds is whatever the picker
			// callbacks last computed.
			String method = "set.doctor.dayarrange";
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			paramsMap.put("doctorid", loginInfo.userId);
			paramsMap.put("memberid", patient_Id);
			paramsMap.put("title", event);
			paramsMap.put("daytime", daytimeSeconds);
			paramsMap.put("tiptype", remind_Time_Style);
			HttpManager.getInstance(AddDetailsActivity.this).request(method,
					paramsMap, new Response.Listener<String>() {
						public void onResponse(String response) {
							// The response is unwrapped by HttpParamTools and Resp, and the first
							// data item is read. Only state 1 shows the server message and closes
							// the screen; any other state leaves the screen open with no message.
							String json = HttpParamTools
									.getJson(response);
							Resp resp = Resp.fromJson(json);
							RespAddDayArrayge addDayArrayge = resp.getDataOne(RespAddDayArrayge.class);
							if (addDayArrayge.getState() == 1) {
								Toast.makeText(AddDetailsActivity.this,
										addDayArrayge.getMsg(),Toast.LENGTH_SHORT).show();
								finish();
							}
						}
					}, new Response.ErrorListener() {
						// Any Volley error shows the login_failed string as a long toast.
						public void onErrorResponse(VolleyError error) {
							String msg = AddDetailsActivity.this
									.getString(R.string.login_failed);
							Toast.makeText(AddDetailsActivity.this, msg,
									Toast.LENGTH_LONG).show();
						}
					});
		}
		/** 提醒时间开关 */
		public void switchVisible() {
			if (!mMeVisible.isChecked()) {
				ll_Remind_time.setVisibility(View.GONE);
				// Turning the switch off clears any chosen style to -1 (not chosen), so after
				// turning it back on a style must be picked again. Saving while off sends 0.
				remind_Time_Style = -1;
			} else {
				ll_Remind_time.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if ((requestCode == 1) && (resultCode == 2)) {
			event = data.getStringExtra("content");
			text_Event.setText(event);
		} else if ((requestCode == 100) && (data != null)) {
			HomePatientInfo contact = (HomePatientInfo) data
					.getSerializableExtra("data");
			patient_Id = contact.getUserId();
			// An empty name shows a blank label, but patient_Id is still updated.
			if (TextUtils.isEmpty(contact.getName())) {
				text_Name.setText("");
			} else {
				text_Name.setText(contact.getName());
			}
		}
	}

	static final int DATE_DIALOG_ID = 0;// 日期

	static final int TIME_DIALOG_ID = 1;// 时间

	@Override
	protected Dialog onCreateDialog(int id) {
		// The Activity caches its dialogs, so these current-time defaults are read only when each
		// dialog is first created. These lines also reset the shared year to minute fields.
		Calendar calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		mhour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		switch (id) {
		case DATE_DIALOG_ID:
			DatePickerDialog mDateDialog = new DatePickerDialog(this,
					mSetDateListener, year, month, day);
			mDateDialog.setTitle("日期选择");
			mDateDialog.setCanceledOnTouchOutside(false);
			return mDateDialog;
		case TIME_DIALOG_ID:
			TimePickerDialog mTimeDialog = new TimePickerDialog(this,
					mSettimeListener, mhour, mMinute, true);
			mTimeDialog.setTitle("时间选择");
			mTimeDialog.setCanceledOnTouchOutside(false);
			return mTimeDialog;
		}
		return null;
	}

	private DatePickerDialog.OnDateSetListener mSetDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int myear, int monthOfYear,
				int dayOfMonth) {
			year = myear;
			month = monthOfYear;
			day = dayOfMonth;
			// month is zero-based, so the shown month is month + 1
			if ((month + 1) < 10 && day < 10) {
				date = year + "-" + "0" + (month + 1) + "-" + "0" + day + " ";
			} else if ((month + 1) < 10 && day >= 10) {
				date = year + "-" + "0" + (month + 1) + "-" + day + " ";
			} else if ((month + 1) >= 10 && day < 10) {
				date = year + "-" + (month + 1) + "-" + "0" + day + " ";
			} else if ((month + 1) >= 10 && day >= 10) {
				date = year + "-" + (month + 1) + "-" + day + " ";
			}
			text_Date.setText(date);
			// A time picked before is joined with the new date.
			if (time != null) {
				text_Time.setText(time);
				data_Time = date + " " + time + ":00";
				daytimeSeconds = DateUtil.dayConvertToTimeMillisUtil(data_Time) / 1000;
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mSettimeListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourofday, int minute) {
			mhour = hourofday;
			mMinute = minute;
			// For example, 9:05 becomes "09:05" and 14:30 stays "14:30".
			if (mhour < 10 && mMinute < 10) {
				time = "0" + mhour + ":" + "0" + mMinute;
			} else if (mhour >= 10 && mMinute < 10) {
				time = mhour + ":" + "0" + mMinute;
			} else if (mhour < 10 && mMinute >= 10) {
				time = "0" + mhour + ":" + mMinute;
			} else if (mhour >= 10 && mMinute >= 10) {
				time = mhour + ":" + mMinute;
			}

			// daytimeSeconds is computed here when a date exists, and again when the date is picked.
			if (date == null) {
				// time is already stored, so the date callback joins it later and sets
				// daytimeSeconds.
				Toast.makeText(AddDetailsActivity.this, "请先选择日期",Toast.LENGTH_SHORT).show();
			} else {
				text_Time.setText(time);
				data_Time = date + " " + time + ":00";
				// milliseconds to seconds by dropping the last three digits
				daytimeSeconds = Long.valueOf(("" + DateUtil.dayConvertToTimeMillisUtil(data_Time)).substring(0,("" + DateUtil.dayConvertToTimeMillisUtil(data_Time)).length()-3));
			}

		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		// Registered in onStart and removed in onDestroy.
		filter.addAction(ACTION_REMIND_TIME_STYLE);
		registerReceiver(remindTimeStyleReceiver,
				filter);

	}
	/**dialog的广播*/
	BroadcastReceiver remindTimeStyleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String remind_time_style = intent
					.getStringExtra("remind_time_style");
			text_Remind_time.setText(remind_time_style);

			// Compares against every array label, including the last one that the dialog never
			// offers. A match at index i gives style i + 1, and a label that matches nothing
			// leaves the earlier style in place.
			for (int i = 0; i < remind_Time_Style_Array.length; i++) {
				if (remind_time_style.equals(remind_Time_Style_Array[i])) {
					remind_Time_Style = (i + 1);
				} 
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(remindTimeStyleReceiver);
	}
}
