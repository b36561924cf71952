/*
 * Shows a friend's profile from the extras given by the caller, such as ChatMsgViewAdapter, and
 * lets the doctor edit the note name or symptom description, call the friend, or delete them.
 * Edits go through EditActivity with request codes 8 and 9, and onActivityResult writes the
 * returned value back into the matching view. Deletion calls set.doctor.delfriend. On state 1 it
 * removes the friend from the recent-contacts cache kept under "near" plus the logged-in id (the
 * same key NearlyAdapter writes). It then starts MainActivity with deleteUserId and closes.
 */
package com.evnovio.fdoctor.chat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.EditActivity;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendInfoActitity extends Activity implements OnClickListener {
	
	private static final String TAG = "FriendInfoActivity";
	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;
	private NetworkImageView mFriendIcon;
	private TextView mFriendName;
	private TextView mNoteName;
	private TextView mDescribe;
	private TextView mMobile;
	private Button mBtnDelete;
	
	private String mPortrait;
	private String mRealNameStr;
	private String mNoteNameStr;
	private String mDescribeStr;
	private String mMobileStr;
	private int usertype;
	private int mDoctorId;
	private int mUserId;
	String NEAR = "";
	int doctorid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info);
		
		// The key is built the same way as in NearlyAdapter.notifyData, so delFriend edits the
		// same cached list. doctorid, taken from preferences, is what delFriend sends.
		SharedPreferences mSharedPrefs = getSharedPreferences("login", 0);
		doctorid = mSharedPrefs.getInt("userId", -1);
		NEAR = "near" + doctorid;
		
		Intent intent = getIntent();
		
		// Missing int extras become -1. mDoctorId from the intent is only passed on to
		// EditActivity.
		mDoctorId = intent.getIntExtra("doctorid", -1);
		usertype = intent.getIntExtra("usertype", -1);
		mUserId = intent.getIntExtra("userid", -1);
		mPortrait = intent.getStringExtra("portrait");
		mRealNameStr = intent.getStringExtra("realname");
		mNoteNameStr = intent.getStringExtra("notename");
		mMobileStr = intent.getStringExtra("mobile");
		mDescribeStr = intent.getStringExtra("describe");
		
		initViews();
	}
	
	/********************************************************************
	 * @描述 //初始化视图
	 ********************************************************************/
	private void initViews() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(R.string.info_detail);
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		
		OnOpenEdit openEditListener = new OnOpenEdit();
		
		mFriendIcon = (NetworkImageView) findViewById(R.id.friend_icon);
		mFriendIcon.setDefaultImageResId(R.drawable.default_avatar_shadow);
		// The URL is loaded only for a non-empty portrait; otherwise the default avatar stays.
		if(mPortrait !=null && !mPortrait.isEmpty()){
			mFriendIcon.setErrorImageResId(R.drawable.default_avatar_shadow);
			mFriendIcon.setImageUrl(mPortrait, HttpManager.imageLoader);
		}
		
		mFriendName = (TextView) findViewById(R.id.friend_name);
		mFriendName.setText(mRealNameStr);
		
		mNoteName = (TextView) findViewById(R.id.friend_notename);
		mNoteName.setText(mNoteNameStr);
		mNoteName.setOnClickListener(openEditListener);
		
		mDescribe = (TextView) findViewById(R.id.friend_symptom);
		mDescribe.setText(mDescribeStr);
		mDescribe.setOnClickListener(openEditListener);
		
		mMobile = (TextView) findViewById(R.id.friend_mobile);
		mMobile.setText(mMobileStr);
		mMobile.setOnClickListener(this);
		
		mBtnDelete = (Button) findViewById(R.id.btn_delete);
		mBtnDelete.setOnClickListener(this);
		// The delete button's label depends on usertype. Any value outside these three cases keeps
		// the layout's own text.
		switch(usertype){
		case Constants.USER_TYPE_PATIENT:
			mBtnDelete.setText("删除患者");
			break;
		case Constants.USER_TYPE_FAMILY_MEMBER:
			mBtnDelete.setText("删除家属");
			break;
		case Constants.USER_TYPE_DOCTOR:
			mBtnDelete.setText("删除医生");
			break;
		}
	}
	
	/********************************************************************
	 * @描述 //打开编辑页面
	 ********************************************************************/
	private void openEdit(int requestCode, String method, String key, String value, String title) {
		// Passes EditActivity the server method, the field key, the current text and a title, plus
		// both ids. The requestCode comes back in onActivityResult and decides which view to
		// update.
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("key", key);
		intent.putExtra("value", value);
		intent.putExtra("title", title);
		intent.putExtra("doctorid", mDoctorId);
		intent.putExtra("userid", mUserId);
		startActivityForResult(intent, requestCode);
	}
	
	class OnOpenEdit implements OnClickListener {

		@Override
		public void onClick(View view) {
			if(view.equals(mNoteName)){
				// Code 8 edits the note name through set.doctor.usernote; onActivityResult matches
				// on the same 8.
				openEdit(8, "set.doctor.usernote", "notename", mNoteName.getText().toString(), getResources().getString(R.string.notename));
				
			} else if(view.equals(mDescribe)) {
				// Code 9 edits the description through set.doctor.userdesribe and maps back to
				// mDescribe.
				openEdit(9, "set.doctor.userdesribe", "describe", mDescribe.getText().toString(), getResources().getString(R.string.symptom_name));
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "=====> onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// A cancel or a result without data leaves both views unchanged. A result lacking
		// "newValue" sets the view to "".
		if(resultCode == RESULT_OK && data != null){
			String newValue = data.getExtras().getString("newValue", "");
			Log.d(TAG, "=====> newValue = " +newValue);
			switch(requestCode){
			case 8: // 备注名
				mNoteName.setText(newValue);
				break;
			case 9: // 症状描述
				mDescribe.setText(newValue);
				break;
			}
		}
		
		// The super call comes after the local update, whatever the result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		
		if(view.equals(mHeaderLeft)) {
			finish();
		} else if(view.equals(mMobile)){
			// The number is read back from the view, so it is whatever text the view shows.
			// ACTION_CALL dials directly instead of opening the dialer, so the app needs the
			// CALL_PHONE permission.
			final String mobile = mMobile.getText().toString();
			if(mobile != null && !mobile.isEmpty()){
				Intent newCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
				startActivity(newCall);  
			}
		} else if(view.equals(mBtnDelete)) {
			delFriend();
			Log.d(TAG, "=====> delete friend");
		}
	}
	private void delFriend(){
		
		final String method = "set.doctor.delfriend";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", doctorid);
		params.put("usertype", usertype);
		params.put("userid", mUserId);
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				// The raw response goes through HttpParamTools.getJson and then Resp into a
				// RespRet. Its message is shown whether or not the delete succeeded.
				String json = HttpParamTools.getJson(response);
				Resp resp = Resp.fromJson(json);
				RespRet result = resp.getDataOne(RespRet.class);
				ToastUtils.showToast(result.getMsg());
				// State 1 means success; any other state only shows the toast and stays on this
				// screen.
				if(result.getState() == 1){
					// The cached recent list has each entry's userId1 compared against mUserId
					// before the list is saved back under the same key. A missing cache is
					// skipped.
					List<MainBean> list = (List<MainBean>) CacheData.readObject(NEAR); //获取本地缓存  
					if(list!=null){
						for(int i=0; i<list.size(); i++){
							if(list.get(i).userId1 == mUserId){
								list.remove(i);
							}
						}
						CacheData.saveObject(list, NEAR);  
					}
					// MainActivity gets the deleted id as "deleteUserId" before this screen
					// finishes.
					Intent intent = new Intent(FriendInfoActitity.this, MainActivity.class);
					intent.putExtra("deleteUserId", mUserId);
					startActivity(intent);
					finish();
				}
			}
		}, new Response.ErrorListener() {	
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures show a fixed error string and leave the cache and screen
				// unchanged.
				ToastUtils.showToast(R.string.del_friend_error);
			}
		});
	}
	
}
