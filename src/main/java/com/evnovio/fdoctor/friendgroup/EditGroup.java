/*
 * Lists the friend groups passed in the "group_list" extra and lets the user open, create or
 * delete one. A tap starts ChangeFriendGroup with the group's id and title. The new-group row
 * forwards this intent to CreateGroup and closes this screen. A long press opens a confirm dialog.
 * Confirming calls DelGroupReq for chosen, and a successful response removes that group from
 * groupList and refreshes groupAdapter. groupList is both the adapter's data and the list edited
 * on delete.
 */
package com.evnovio.fdoctor.friendgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditGroup extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{

	private ListView listView;
	private RelativeLayout newGroupRow;
	List<PopBean> groupList;
	private ImageView mHeaderLeft;
	/**
	 * Group from the most recent long press. The delete request is sent for it, and its success
	 * callback removes it.
	 */
	private PopBean chosen;
	private static final String TAG="EditGroup";
	
	// group list adapter
	private FriendGroupAdapter groupAdapter;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_group);
		initView();
		initEvent();
	}

	private void initView() {

		listView=(ListView)findViewById(R.id.friends_group);

		newGroupRow=(RelativeLayout)findViewById(R.id.RelativeLayout1);

		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		
		// The cast is unchecked. getSerializableExtra returns null when the extra is absent.
		groupList=(List<PopBean>) getIntent().getSerializableExtra("group_list");
	}
	/**
	 * Must run after initView, because it wires the views and the list that initView looked up.
	 */
	private void initEvent() {
	
		newGroupRow.setOnClickListener(this);
		
	  groupAdapter=new FriendGroupAdapter(EditGroup.this,groupList);
	  groupAdapter.setIsflag(true);
	  listView.setAdapter(groupAdapter);
	  
	  mHeaderLeft.setOnClickListener(this);

	  listView.setOnItemClickListener(this);
	  listView.setOnItemLongClickListener(this);
	  
	}

	 @Override
	   public void onClick(View v) {

	   	  switch (v.getId()) {
	   	  
	   	  case R.id.header_left_icon:
	   		  
	   		finish();
	   		break;

		case R.id.RelativeLayout1:
			
			// The forwarded intent still carries group_list and any other extras. Calling finish
			// keeps this screen off the back stack behind CreateGroup.
			Intent intent=getIntent();
			intent.setClass(EditGroup.this, CreateGroup.class);
			startActivity(intent);
            finish();
			break;
		default:
			break;
		}
	}
	
	 /**
	  * Requires chosen to be set, which the long press does before the dialog can be confirmed.
	  * Copying it into the final local group ties each response to the group its request named,
	  * even if another long press changes chosen meanwhile.
	  */
	 private void DelGroupReq() {
		
			String method="update.doctor.delfriendgroup";
			Map<String, Object> params=new HashMap<String, Object>();
			SharedPreferences pref=getSharedPreferences("login", Context.MODE_PRIVATE);
			// -1 is sent as doctorid when no userId was saved at login.
			int doctorid=pref.getInt("userId", -1);
			Log.d(TAG, "=====> Logout doctorId: "+doctorid);
			params.put("doctorid", doctorid);
			final PopBean group = chosen;
			params.put("groupid", group.getId());
			Log.d(TAG, "=====> Logout loginInfo.userId: "+doctorid);
			
			HttpManager.getInstance(EditGroup.this).request(method, params, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {

                        // Any successful response removes the group the request was sent for. The
                        // body is not read.
                        groupList.remove(group);
                        groupAdapter.notifyDataSetChanged();
                      
				}
			}, new Response.ErrorListener(){

				@Override
				public void onErrorResponse(VolleyError error) {
					// On error the list and adapter stay unchanged, so the group remains shown.
					Toast.makeText(EditGroup.this, "添加好友分组失败", Toast.LENGTH_LONG).show();
				}
				
			});
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// This writes onto the activity's own intent, so these extras stay on it afterwards.
		// "friend_group_title" carries the group id, and "friend_group_id" too, for adding members.
		getIntent().setClass(this, ChangeFriendGroup.class);
		getIntent().putExtra("friend_group_title", groupList.get(position).getId());
		getIntent().putExtra("friend_group_id", groupList.get(position).getId());
		getIntent().putExtra("group_name", groupList.get(position).getTitle());
		startActivity(getIntent());
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		
		dialog();
		// Setting chosen after show() still comes before the confirm tap, because that tap is
		// handled later on the same thread.
		chosen=groupList.get(position);
		// Returning true consumes the long press, so onItemClick does not also fire for the same
		// touch.
		return true;
	}
	
  /**
   * Confirming sends the delete request, and cancelling only closes the dialog. In both cases the
   * list changes only when the server answers.
   */
  public void dialog(){
	  AlertDialog.Builder builder=new AlertDialog.Builder(this);
	  builder.setTitle("你确定要删除分组吗？");
	  
	  builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			DelGroupReq();
			dialog.dismiss();
		}
	});
	  builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
	});
	  
	builder.create().show();
  }

}
