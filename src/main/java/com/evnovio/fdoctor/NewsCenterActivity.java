/*
 * Shows a doctor's appointment and referral messages in two tabs above a swipe-to-delete list,
 * with a detail pane where a pending item can be confirmed or refused. A tab click clears the list
 * and starts a fetch, and the reply refills m_NewsList only if its tab is still selected, setting
 * each item's type (0 appointment, 1 or 2 referral). Tapping a row hides the list and fills the
 * detail pane through showContent. There, confirm or refuse updates the item locally first and
 * then sends the audit request, whose error listener resets the item to pending. A swipe-delete
 * goes through onDelete and the managed dialog to updateAppointmentaudit, and only appointments
 * are removed.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.News;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.scrolldelete.DelSlideListView;
import com.evnovio.fdoctor.scrolldelete.ListViewonSingleTapUpListenner;
import com.evnovio.fdoctor.scrolldelete.OnDeleteListioner;
import com.evnovio.fdoctor.util.DateUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Appointments and referrals share one backing list, m_NewsList, and the adapter is always
 * pointed at that same list. Item clicks and deletes index into it by position. isLeft is true
 * while the appointment tab is shown.
 */
public class NewsCenterActivity extends Activity implements OnDeleteListioner,
		ListViewonSingleTapUpListenner {

	/**
	 * Created in initViews before the first showAppointment, which calls setList on it, so it must
	 * not be null by then.
	 */
	private NewsAdapter m_Adapter = null;
	private static final int DIALOG_MULTIPLE_CHOICE_CURSOR = 1;
	/**
	 * Written by onDelete and read later when the dialog's delete button is pressed, so it carries
	 * the swiped position across that gap.
	 */
	private static int index_Delete;
	private DelSlideListView delSlideListView;
	private List<News> m_NewsList = new ArrayList<News>();
	private boolean isLeft = true;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MULTIPLE_CHOICE_CURSOR:

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("确认删除吗？");
			builder.setPositiveButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing without deleting only redraws the list; nothing is
							// removed.
							m_Adapter.notifyDataSetInvalidated();
						}
					});
			builder.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletion applies only on the appointment tab; on the referral tab
							// the button shows a toast and the list is unchanged.
							if (isLeft){
								// The id is read before remove, because removing shifts later rows
								// down one position. The request is not awaited, so the row is
								// removed locally whatever the server answers.
								updateAppointmentaudit(m_NewsList.get(index_Delete).getId());
								m_NewsList.remove(index_Delete);
								m_Adapter.notifyDataSetInvalidated();
								delSlideListView.deleteItem();
							}else{
								Toast.makeText(getApplicationContext(), "暂时不能删除转诊信息！", Toast.LENGTH_SHORT).show();
							}
						}
					});
			return builder.create();
		}

		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_center);
		
		initViews();
	}

	/**
	 * Wires the list, header and tab buttons, then attaches the adapter before showAppointment,
	 * which starts the first fetch while isLeft is still true.
	 */
	private void initViews(){
		delSlideListView = (DelSlideListView) findViewById(R.id.delSlideListView);
		delSlideListView.setDeleteListioner(this);
		delSlideListView.setSingleTapUpListenner(this);
		
		findViewById(R.id.header_left_icon).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		
		findViewById(R.id.appointment).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting isLeft before showAppointment makes any referral reply still in flight
				// be dropped and the coming appointment reply be accepted.
				isLeft = true;
				// The chosen tab gets the highlight drawable and white text, and the other tab
				// loses its background and gets green text.
				findViewById(R.id.transfer).setBackgroundDrawable(null);
				((Button)findViewById(R.id.transfer)).setTextColor(Color.rgb(131, 185, 40));
				findViewById(R.id.appointment).setBackgroundResource(R.drawable.top_choose_left_b);
				((Button)findViewById(R.id.appointment)).setTextColor(Color.rgb(255, 255, 255));
				showAppointment(m_NewsList);
			}
		});
		findViewById(R.id.transfer).setOnClickListener(
				new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isLeft = false;
				findViewById(R.id.appointment).setBackgroundDrawable(null);
				((Button)findViewById(R.id.appointment)).setTextColor(Color.rgb(131, 185, 40));
				findViewById(R.id.transfer).setBackgroundResource(R.drawable.top_choose_right_b);
				((Button)findViewById(R.id.transfer)).setTextColor(Color.rgb(255, 255, 255));
				showTransfer(m_NewsList);
			}
		});
		findViewById(R.id.header_right).setVisibility(View.GONE);
		((TextView)findViewById(R.id.header_title)).setText(getString(R.string.news_center_title));
		
		
		m_Adapter = new NewsAdapter();
		m_Adapter.setOnDeleteListioner(this);
		delSlideListView.setAdapter(m_Adapter);
		// First load: the appointment tab is the default.
		showAppointment(m_NewsList);
		
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// position indexes m_NewsList directly, which holds only while the adapter
				// shows that same list.
				showContent(m_NewsList.get(position));
			}
		};
		delSlideListView.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Hides the list and shows the detail pane. The time and text fields come from different
	 * properties for appointments and referrals. The buttons depend on flag, then isaudit: flag 1
	 * hides both; isaudit 1 or 2 shows one inert label; any other value shows live confirm and
	 * refuse buttons. For example, a referral with flag 0 and isaudit 0 shows transfer_confirm and
	 * news_refuse, both clickable.
	 */
	protected void showContent(News content) {
		findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
		delSlideListView.setVisibility(View.GONE);
		// type 0 is an appointment, otherwise a referral
		if (content.getType() == 0) {
			((TextView)findViewById(R.id.tv_Time)).setText(content.getTimes());
			((TextView)findViewById(R.id.tv_Details)).setText(content.getNotes());
		} else {
			((TextView)findViewById(R.id.tv_Time)).setText(DateUtil.getDate(content.getCreatetime()));
			((TextView)findViewById(R.id.tv_Details)).setText(content.getContent());
		}
		
		// Backgrounds are reset on every call because an earlier item may have left the handle
		// drawable on the confirm button.
		findViewById(R.id.confirm).setBackgroundResource(R.drawable.ic_news_confirm);
		findViewById(R.id.cancel).setBackgroundResource(R.drawable.ic_news_refused);
		if(content.getFlag()==1){
			findViewById(R.id.confirm).setVisibility(View.GONE);
			findViewById(R.id.cancel).setVisibility(View.GONE);
		}else{
			// A decided item's label does nothing; a pending item sets its listeners below.
			findViewById(R.id.confirm).setOnClickListener(null);
			if(content.getIsaudit()==1){
				findViewById(R.id.confirm).setVisibility(View.VISIBLE);
				findViewById(R.id.cancel).setVisibility(View.GONE);
				findViewById(R.id.confirm).setBackgroundResource(R.drawable.ic_news_handle);
				((Button)findViewById(R.id.confirm)).setText(R.string.news_confirmed);
			}else if(content.getIsaudit()==2){
				findViewById(R.id.confirm).setVisibility(View.VISIBLE);
				findViewById(R.id.cancel).setVisibility(View.GONE);
				findViewById(R.id.confirm).setBackgroundResource(R.drawable.ic_news_handle);
				((Button)findViewById(R.id.confirm)).setText(R.string.news_refused);
			}else{
				findViewById(R.id.confirm).setVisibility(View.VISIBLE);
				findViewById(R.id.cancel).setVisibility(View.VISIBLE);
				// The item rides on the views as a tag, so the listeners act on the item shown
				// when the buttons were wired, and the error listeners can compare it to see
				// whether the pane still shows it.
				findViewById(R.id.confirm).setTag(content);
				findViewById(R.id.cancel).setTag(content);
				findViewById(R.id.confirm).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								News content = (News) v.getTag();
								// The local state is set before the request; the error listener
								// sets it back to pending.
								content.setIsaudit(1);
								findViewById(R.id.confirm).setVisibility(View.VISIBLE);
								findViewById(R.id.cancel).setVisibility(View.GONE);
								((Button)findViewById(R.id.confirm)).setText(R.string.news_confirmed);
								findViewById(R.id.confirm).setBackgroundResource(R.drawable.ic_news_handle);
								// Removing the listener stops a second tap from sending another
								// audit for the same item.
								findViewById(R.id.confirm).setOnClickListener(null);
								// Type 0 goes to the appointment audit; types 1 and 2 go to the
								// referral audit. The value 1 means confirmed.
								if (content.getType() == 0) {
									setAppointment(content,1);
								} else {
									setReferralt(content,1);
								}
							}
						});
				
				findViewById(R.id.cancel).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								News content = (News) v.getTag();
								// Same flow as confirm, but records and sends 2, meaning refused.
								content.setIsaudit(2);
								findViewById(R.id.confirm).setVisibility(View.VISIBLE);
								findViewById(R.id.cancel).setVisibility(View.GONE);
								((Button)findViewById(R.id.confirm)).setText(R.string.news_refused);
								findViewById(R.id.confirm).setBackgroundResource(R.drawable.ic_news_handle);
								findViewById(R.id.confirm).setOnClickListener(null);
								if (content.getType() == 0) {
									setAppointment(content,2);
								} else {
									setReferralt(content,2);
								}
							}
						});
				// Only the confirm label differs by kind; the refuse label is the same for both.
				if (content.getType() == 0) {
					((Button)findViewById(R.id.confirm)).setText(R.string.appointment_confirm);
					((Button)findViewById(R.id.cancel)).setText(R.string.news_refuse);
				} else {
					((Button)findViewById(R.id.confirm)).setText(R.string.transfer_confirm);
					((Button)findViewById(R.id.cancel)).setText(R.string.news_refuse);
				}
			}
		}
	}

	/**
	 * Reuses the shared list, emptied first so that the previous tab's rows are neither shown nor
	 * clicked or deleted until the response refills it.
	 */
	protected void showAppointment(List<News> appionts) {
		delSlideListView.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_content).setVisibility(View.GONE);
		appionts.clear();
		m_Adapter.setList(appionts);
		// The reply listener checks isLeft, so this fetch only fills the list if the appointment
		// tab is still chosen when it returns.
		getAppointment();
	}

	/**
	 * Mirror of showAppointment for referrals; the caller has already set isLeft to false, so
	 * getReferralt's reply is accepted.
	 */
	protected void showTransfer(List<News> transfers) {
		delSlideListView.setVisibility(View.VISIBLE);
		findViewById(R.id.layout_content).setVisibility(View.GONE);
		transfers.clear();
		m_Adapter.setList(transfers);
		getReferralt();
	}
	
	@Override
	public void onSingleTapUp() {
	}

	@Override
	public boolean isCandelete(int position) {
		// Every row may be swiped to delete; the dialog later turns down referrals.
		return true;
	}

	@Override
	public void onDelete(int position) {
		// The position is stored before showDialog, since the dialog's buttons only read it when
		// pressed.
		index_Delete = position;
		this.showDialog(DIALOG_MULTIPLE_CHOICE_CURSOR);
	}
	
	@Override
	public void onBack() {
	}
	
	/**
	 * Sends the appointment id with type 2 to update.member.appointment. The doctor id comes from
	 * the "login" preferences and is -1 when none is stored. The reply is only logged and the list
	 * redrawn, and an error is ignored, because the row has already been removed locally.
	 */
	void updateAppointmentaudit(int appid) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("doctorid", doctorId);
		paramsMap.put("id", appid);
		paramsMap.put("type", 2);
		Log.d("CH", "doctorid==>" + doctorId);
		Log.d("CH", "appid==>" + appid);
		HttpManager.getInstance(getApplicationContext()).request(
				"update.member.appointment",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Log.d("CH", json);
						m_Adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}
	
	/**
	 * Same request shape as updateAppointmentaudit, but keyed by a user id and sent to
	 * update.doctor.referral without a type value.
	 */
	void updateReferral(int userid) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("doctorid", doctorId);
		paramsMap.put("userid", userid);
		Log.d("CH", "doctorid==>" + doctorId);
		Log.d("CH", "userid==>" + userid);
		HttpManager.getInstance(getApplicationContext()).request(
				"update.doctor.referral",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Log.d("CH", json);
						m_Adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}

	/**
	 * Fetches appointments for the stored doctor id, sending stype and sortype with the fixed
	 * values shown. An error leaves the list empty, as the tab click left it.
	 */
	private void getAppointment() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("doctorid", doctorId);
		paramsMap.put("stype", -1);
		paramsMap.put("sortype", 0);
		HttpManager.getInstance(getApplicationContext()).request(
				"get.member.appointment",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// a reply that comes after the referral tab was chosen is dropped
						if (!isLeft)
							return;
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						List<News> newsList = resp.getDataList(News.class);
						// The reply replaces the list contents rather than adding to them, so a
						// repeated fetch does not duplicate rows.
						m_NewsList.clear();
						// drop appointments without content
						for (int k=0;k<newsList.size();k++){
							News news = newsList.get(k);
							if(news.getContent()==null||news.getContent().equals("")) {
								newsList.remove(k);
								k--;
							} else
								news.setType(0);
						}
						m_NewsList.addAll(newsList);
						// The adapter is re-pointed at the same shared list, which keeps item
						// clicks and deletes indexing the rows it shows.
						m_Adapter.setList(m_NewsList);
						m_Adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}
	/**
	 * Fetches referrals without filtering; flag 0 becomes type 1 and any other flag becomes type
	 * 2. Both types later route to setReferralt.
	 */
	private void getReferralt() {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("doctorid", doctorId);
		HttpManager.getInstance(getApplicationContext()).request(
				"get.doctor.referral",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// a reply that comes after the appointment tab was chosen is dropped
						if (isLeft)
							return;
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						List<News> newsList = resp.getDataList(News.class);
						m_NewsList.clear();
						for (News news : newsList) {
							if(news.getFlag()==0){
								news.setType(1);
							}else{
								news.setType(2);
							}
						}
						m_NewsList.addAll(newsList);
						m_Adapter.setList(m_NewsList);
						m_Adapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						
					}
				});
	}
	
	/**
	 * Sends the audit decision, 1 confirm or 2 refuse, for one appointment under appid. A toast
	 * with the server message appears only when the returned state is 1; other states are silent.
	 */
	private void setAppointment(final News content,int type) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("appid", content.getId());
		paramsMap.put("type", type);
		paramsMap.put("doctorid", doctorId);
		HttpManager.getInstance(getApplicationContext()).request(
				"set.member.appointmentaudit",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						if(ret.getState()==1)
							Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// not recorded: the item is pending again, and so is its detail if shown
						content.setIsaudit(0);
						// The pane is redrawn only if it is still visible and the confirm button
						// still carries this same object. Otherwise only the object is reset, and
						// the item shows as pending the next time it is opened.
						if (findViewById(R.id.layout_content).getVisibility() == View.VISIBLE
								&& findViewById(R.id.confirm).getTag() == content)
							showContent(content);
					}
				});
	}
	
	/**
	 * Same as setAppointment, but the item's id goes under referralid to the referral audit
	 * method.
	 */
	private void setReferralt(final News content,int type) {
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		SharedPreferences setting = getSharedPreferences(
				"login", 0);
		int doctorId = setting.getInt("userId", -1);
		paramsMap.put("referralid", content.getId());
		paramsMap.put("type", type);
		paramsMap.put("doctorid", doctorId);
		HttpManager.getInstance(getApplicationContext()).request(
				"set.doctor.referralaudit",
				paramsMap, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						RespRet ret = resp.getDataOne(RespRet.class);
						if(ret.getState()==1)
							Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// not recorded: the item is pending again, and so is its detail if shown
						content.setIsaudit(0);
						if (findViewById(R.id.layout_content).getVisibility() == View.VISIBLE
								&& findViewById(R.id.confirm).getTag() == content)
							showContent(content);
					}
				});
	}
}
