/*
 * Shows a referral in progress: the current doctor's avatar, plus the target doctor's name and
 * avatar taken from the launching Intent, along with a message built from the patient name stored
 * in the "m_doctor" preferences. The stop button sends "update.doctor.referral" with the doctor
 * and patient ids from those same preferences. When the server reports state 1 the screen closes;
 * any other state or a network error shows a failure toast. Login info comes from the application
 * object, or is reloaded from preferences when that is null.
 */
package com.evnovio.fdoctor.common.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class ForOtherDonctor extends Activity implements View.OnClickListener {
	private static final String TAG = "ForOtherDonctor";
	private TextView mHeaderTitle;
	private TextView mHeaderRight;
	private ImageView mHeaderLeft;
	private LoginRet loginInfo;
	private TextView mAboutContent;
	private Button mStopChangeDoctor;
	
	/**
	 * The "m_doctor" preferences supply painer_name for the message, and the m_doctor and painer
	 * ids for the stop request.
	 */
	SharedPreferences settings;
	
	public NetworkImageView doctorIcon;
	public NetworkImageView toDoctorIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_other_doctor);
		settings = getSharedPreferences("m_doctor", Activity.MODE_PRIVATE);
		loginInfo =((MainApplication)getApplication()).getLoginInfo();
		// Falls back to the saved login so that loginInfo.icon can still be read below.
		if(loginInfo == null){
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}

		initViews();
		initEvent();
	}

	private void initViews() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		// initEvent replaces this title right after, because it runs later in onCreate.
		mHeaderTitle.setText(getResources().getString(R.string.about_us));
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		mAboutContent = (TextView) findViewById(R.id.about_content);
		
		mStopChangeDoctor=(Button) findViewById(R.id.stop_change_doctor);
		mStopChangeDoctor.setOnClickListener(this);
		
		mAboutContent.setText("您的患者"+settings.getString("painer_name", "")+"正在被转给"+getIntent().getExtras().getString("todoctor_name", "")+"医生"+"，"+
		settings.getString("painer_name", "")+"的患者信息也将全部转交给"+getIntent().getExtras().getString("todoctor_name", "")+"医生"+"，"+
		"如有变动请点击终止");
		
		doctorIcon =(NetworkImageView) findViewById(R.id.m_doctor);
		toDoctorIcon =(NetworkImageView) findViewById(R.id.to_doctor);
		
		doctorIcon.setDefaultImageResId(R.drawable.default_avatar_shadow);//添加默认头像
		toDoctorIcon.setDefaultImageResId(R.drawable.default_avatar_shadow);//添加默认头像
		
		// Without an icon URL the default avatar set above stays; with one, a failed load also
		// falls back to that default.
		if(loginInfo.icon != null){
			doctorIcon.setErrorImageResId(R.drawable.default_avatar_shadow);
			doctorIcon.setImageUrl(loginInfo.icon, HttpManager.imageLoader);
		}
		if(getIntent().getExtras().getString("todoctor_pic", "") != null){
			toDoctorIcon.setErrorImageResId(R.drawable.default_avatar_shadow);
			toDoctorIcon.setImageUrl(getIntent().getExtras().getString("todoctor_pic", ""), HttpManager.imageLoader);
		}
		
	}

	private void initEvent() {
		mHeaderTitle.setText("转诊中");
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			this.finish();
		}else if (v.equals(mStopChangeDoctor)) {
			StopChangeDoctorReq();
		}
	}
	//终止转诊
	private void StopChangeDoctorReq() {
		String method = "update.doctor.referral";
		// Ids missing from preferences are sent as 0.
		int mDoctor=settings.getInt("m_doctor", 0);
		int mUserId=settings.getInt("painer", 0);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", mDoctor);
		params.put("userid", mUserId);
		
		HttpManager.getInstance(this).request(method, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				String json = HttpParamTools.getJson(response);
				Log.d(TAG, "=====> Logout resp: " + json);
				Resp resp = Resp.fromJson(json);
				// getDataOne parses the response data into a RespRet, and state 1 is treated as
				// success. The success toast uses the application context because the activity
				// finishes right after.
				RespRet data = resp.getDataOne(RespRet.class);
				if (data.getState() == 1) {
					Toast.makeText(getApplicationContext(), data.getMsg(), Toast.LENGTH_SHORT).show();
					ForOtherDonctor.this.finish();
				}else {
					Toast.makeText(ForOtherDonctor.this, "转诊取消失败", Toast.LENGTH_SHORT).show();
				}
			}

			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(ForOtherDonctor.this, "转诊取消失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
