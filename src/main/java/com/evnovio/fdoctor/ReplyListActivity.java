/*
 * Shows the doctor's quick-reply phrases from the server in a swipe-to-delete list, lets one be
 * picked, lets new ones be added and lets others be deleted. The user id comes from the "login"
 * preferences (-1 when absent) for every request. Picking a row sets the result with that reply,
 * then posts the choice to the server and finishes when it answers. The footer row opens
 * ContentInputActivity, and a returned text is saved remotely and then the whole list is reloaded.
 * A swipe-delete goes through a confirmation dialog that removes the item remotely and locally.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.adapter.ReplyAdatper;
import com.evnovio.fdoctor.model.FastReply;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.scrolldelete.DelSlideListView;
import com.evnovio.fdoctor.scrolldelete.ListViewonSingleTapUpListenner;
import com.evnovio.fdoctor.scrolldelete.OnDeleteListioner;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplyListActivity extends Activity implements View.OnClickListener, OnDeleteListioner, ListViewonSingleTapUpListenner {

	/**
	 * Request code that ties the ContentInputActivity result back to the add-reply branch in
	 * onActivityResult.
	 */
	private static final int REQUEST_ADD = 1;
	private DelSlideListView goodsListView;
	private ReplyAdatper adapter;
	private List<FastReply> replyList = new ArrayList<FastReply>();
	/**
	 * Keeps the text being added so the async success callback can pass it on to addReply.
	 */
	private String m_NewValue = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_list);
		initViews();
	}

	/**
	 * Static, so the pending delete position is shared by all instances and stays set between
	 * onDelete and the dialog's button callback.
	 */
	private static int index_Delete = 0;

	private static final int DIALOG_MULTIPLE_CHOICE_CURSOR = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MULTIPLE_CHOICE_CURSOR:
			dialog = new AlertDialog.Builder(this)
					.setTitle("确认删除吗？")
					.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// This button only redraws the list, which restores the swiped
									// row without deleting anything.
									adapter.notifyDataSetInvalidated();
								}
							})
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The server delete is sent before the local removal, because
									// the id has to be read from the item before it is gone. The
									// list is then updated at once, without waiting for the
									// server.
									deleteReply(replyList.get(index_Delete).id);
									replyList.remove(index_Delete);
									adapter.notifyDataSetInvalidated();
									goodsListView.deleteItem();
								}
							}).create();
			break;
		}

		return dialog;
	}
	
	/**
	 * Wires the slide-delete callbacks and the click handlers, then starts the first load. The
	 * adapter stays empty until getReplyList answers.
	 */
	void initViews(){
		goodsListView =(DelSlideListView)findViewById(R.id.goodsListView);
		goodsListView.setDeleteListioner(this);
		goodsListView.setSingleTapUpListenner(this);
		adapter=new ReplyAdatper();
		adapter.setOnDeleteListioner(this);
		
		// The inflated item layout is used as a footer, and a click on it goes to this activity's
		// onClick to add a reply.
		View footer = LayoutInflater.from(this).inflate(R.layout.layout_reply_item, null);
		footer.setOnClickListener(this);
		goodsListView.addFooterView(footer);
		goodsListView.setAdapter(adapter);
		
		goodsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The result is set before the network call, so whenever setReplyList later
				// finishes the activity, the caller receives this reply.
				intent.putExtra("reply", adapter.getItem(position));
				Log.d("CH", adapter.getItem(position).content);
				setResult(RESULT_OK, intent);
				// Sends 1 as "allowdisturb" for the picked reply id.
				setReplyList(adapter.getItem(position).id, 1);
			}
		});
		
		getReplyList();
		
		findViewById(R.id.header_left_icon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * The title extra is the only input passed to the editor. The entered text comes back under
	 * "newValue".
	 */
	private void openEdit(int requestCode, String title) {
		Intent intent = new Intent(ReplyListActivity.this, ContentInputActivity.class);
		intent.putExtra("title", title);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reacts only to the add request returning OK with data. A missing or empty "newValue"
		// sends nothing.
		if (requestCode == REQUEST_ADD && resultCode == Activity.RESULT_OK
				&& data != null) {

			String value = "";
			Bundle extras = data.getExtras();
			if (extras != null) {
				value = extras.getString("newValue", "");
			}
			if (!TextUtils.isEmpty(value)) {
				m_NewValue = value;
				int userId = getSharedPreferences("login", Context.MODE_PRIVATE).getInt("userId", -1);
				String method = "set.doctor.fastreply";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("doctorid", userId);
				params.put("replymsg", value);
				// On success the list is refetched from the server instead of appending locally,
				// so server-side ordering and ids are used.
				HttpManager.getInstance(this).request(method, params,
						new Response.Listener<String>() {
							public void onResponse(String response) {
								String json = HttpParamTools.getJson(response);
								Resp resp = Resp.fromJson(json);
								RespRet ret = resp
										.getDataOne(RespRet.class);
								String message;
								// Both this failure and the network error format save_reply_failed
								// with the face_pic string as the argument.
								if (ret == null || ret.getState() != 1) {
									message = getResources()
											.getString(
													R.string.save_reply_failed,
													getResources().getString(
															R.string.face_pic));
									Toast.makeText(ReplyListActivity.this, message,
											Toast.LENGTH_LONG).show();
								} else {
									addReply(m_NewValue);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								String message = getResources()
										.getString(
												R.string.save_reply_failed,
												getResources().getString(
														R.string.face_pic));
								Toast.makeText(ReplyListActivity.this, message, Toast.LENGTH_LONG)
										.show();
							}
						});
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The value only gates the reload; the text itself is not used, because the refetched list
	 * already contains it.
	 */
	protected void addReply(String value) {
		if (!TextUtils.isEmpty(value)) {
			getReplyList();
		}
	}
	
	/**
	 * Replaces the replyList field with the server's list before handing it to the adapter, so
	 * delete positions index into the latest fetch.
	 */
	protected void getReplyList() {
		int userId = getSharedPreferences("login", Context.MODE_PRIVATE).getInt("userId", -1);
		String method = "get.doctor.fastreply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", userId);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						replyList = resp.getDataList(FastReply.class);
						adapter.addData(replyList);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						String message = getResources()
								.getString(
										R.string.load_reply_failed,
										getResources().getString(
												R.string.face_pic));
						Toast.makeText(ReplyListActivity.this, message, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	/**
	 * Success is judged by total being exactly 1. Any other total shows the retry toast, although
	 * the item has already been removed locally.
	 */
	protected void deleteReply(int replay_Id) {
		int userId = getSharedPreferences("login", Context.MODE_PRIVATE).getInt("userId", -1);
		String method = "set.doctor.delfastreply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", userId);
		params.put("id", replay_Id);
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				if(resp.total == 1)
					Toast.makeText(ReplyListActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(ReplyListActivity.this, "删除失败，请重试。", Toast.LENGTH_SHORT).show(); 
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				String message = getResources().getString(R.string.delete_reply_failed);
				Toast.makeText(ReplyListActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the footer registers this activity as a click listener, so every click here means
		// add a reply.
		openEdit(REQUEST_ADD, getString(R.string.add_reply_title));
	}
	
	/**
	 * Any successful response closes the activity, and the returned list is parsed but not shown.
	 */
	protected void setReplyList(int id, int allowDisturb) {
		int userId = getSharedPreferences("login", Context.MODE_PRIVATE).getInt("userId", -1);
		String method = "set.doctor.myfastreply";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", userId);
		params.put("id", id);
		params.put("allowdisturb", allowDisturb);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);
						List<FastReply> replies = resp.getDataList(FastReply.class);
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						String message = getResources()
								.getString(
										R.string.load_reply_failed,
										getResources().getString(
												R.string.face_pic));
						Toast.makeText(ReplyListActivity.this, message, Toast.LENGTH_LONG)
								.show();
					}
				});
	}

	@Override
	public boolean isCandelete(int position) {
		return true;
	}
	
	@Override
	public void onDelete(int position) {
		index_Delete = position;
		if (index_Delete <= 4) {
			Toast.makeText(this, "不可删除。", Toast.LENGTH_SHORT).show();
			adapter.notifyDataSetInvalidated();
			goodsListView.deleteItem();
			return;
		}
		showDialog(DIALOG_MULTIPLE_CHOICE_CURSOR);
	}

	/**
	 * Back and single-tap events from the slide list are accepted and ignored.
	 */
	@Override
	public void onBack() {

	}

	@Override
	public void onSingleTapUp() {

	}

}
