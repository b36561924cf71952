/*
 * Shows a doctor's QR card. The remote method name and doctor id come from intent extras, and the
 * method is requested with that doctorid. The reply's hospital and department are joined with the
 * logged-in user's real name into the info text, and the QR image URL is loaded through a Volley
 * ImageLoader. Login info comes from the application, or from preferences when the application
 * holds none.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.QRSceneRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.ToastUtils;
import com.evnovio.fdoctor.util.image.BitmapCache;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class QRSceneActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "QRSceneActivity";

	private int mDoctorId;

	private String mMethod;

	private Intent mIntent;

	private ImageView mHeaderLeft;

	private TextView mHeaderTitle;

	private TextView mHeaderRight;
	
	private NetworkImageView mQRScene;
	
	private TextView mQRInfo;
	
	private LoginRet loginInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrscene);
		mIntent = getIntent();
		if (mIntent == null) {
			finish();
		} else {
			// The method name defaults to an empty string and the doctor id to -1 when the extras
			// lack them.
			mMethod = mIntent.getExtras().getString("method", "");
			mDoctorId = mIntent.getExtras().getInt("doctorid", -1);
			initView();
			// Loaded before getQRScene because the response listener reads RealName from it.
			loginInfo = ((MainApplication) getApplication()).getLoginInfo();
			if (loginInfo == null) {
				loginInfo = new LoginRet();
				loginInfo.loadPreference(this);
			}
			getQRScene();
		}
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);

		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(getResources().getString(R.string.my_card));

		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setText(getResources().getString(R.string.save));
		mHeaderRight.setVisibility(View.GONE);
		mQRScene = (NetworkImageView) findViewById(R.id.qr_qrscene);
		mQRInfo = (TextView) findViewById(R.id.qr_info);
	}
	
	private void getQRScene() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", mDoctorId);
		HttpManager.getInstance(this).request(mMethod, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Log.d(TAG, "=====> QR: json: " + json);
						Resp resp = Resp.fromJson(json);
						QRSceneRet qrRet = resp
								.getDataOne(QRSceneRet.class);
						// Missing data gets the failure toast and leaves both the text and the
						// image empty.
						if (qrRet == null) {
							ToastUtils.showToast(R.string.get_info_failed);
							return;
						}
						String qrUrl = qrRet.qrscene;
						String realname = loginInfo.RealName;
						// The text is built as name, a blank line, the hospital, two spaces, then
						// the department, and empty parts are skipped. With no hospital, the
						// department follows the name after just two spaces.
						StringBuffer doctorInfo = new StringBuffer();
						if (!TextUtils.isEmpty(realname)) {
							doctorInfo.append(realname);
						}
						if (!TextUtils.isEmpty(qrRet.hospital)) {
							doctorInfo.append("\n\n").append(qrRet.hospital);
						}
						if (!TextUtils.isEmpty(qrRet.department)) {
							doctorInfo.append("  ").append(qrRet.department);
						}
						mQRInfo.setText(doctorInfo);
						RequestQueue queue = ((MainApplication) getApplication()).getRequestQueue();
						ImageLoader.ImageCache cache = new BitmapCache();
						ImageLoader loader = new ImageLoader(queue, cache);
						// The loader fetches through the application's shared request queue and
						// places the bitmap into the NetworkImageView when it arrives.
						mQRScene.setImageUrl(qrUrl, loader);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(R.string.get_info_failed);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the activity; every other key gets the default handling.
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			handled = false;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		// Only the header's left icon registers this listener, so its tap closes the screen.
		if (v.equals(mHeaderLeft)) {
			finish();
		}
	}

}
