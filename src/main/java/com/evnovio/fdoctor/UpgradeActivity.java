/*
 * Shows whether a newer app build exists and, if so, opens its download URL. onCreate sets up the
 * screen with the upgrade button disabled and immediately requests get.mobile.version for mobile
 * type 1. The response fills mVersionInfo, and hasNewVersion compares it with the installed
 * versionCode. The button is enabled only when that comparison passes, which is what lets
 * doUpgrade read mVersionInfo without a null check.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.VersionRet;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class UpgradeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "UpgradeActivity";
	
	private TextView mHeaderTitle;
	private TextView mHeaderRight;
	private ImageView mHeaderLeft;

	private TextView mNewVersionTips;
	private Button mBtnUpgrade;
	
	/**
	 * Latest version data from the server; null until a response arrives, and null again if the
	 * response carries no data.
	 */
	private VersionRet mVersionInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_upgrade);
		
		initView();
		getAppVersion();
	}
	
	private void initView() {
		mHeaderLeft = (ImageView)findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView)findViewById(R.id.header_title);
		mHeaderTitle.setText(getResources().getString(R.string.app_upgrade));
		mHeaderRight = (TextView)findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		
		mNewVersionTips = (TextView)findViewById(R.id.new_version_tips);
		mNewVersionTips.setText(getResources().getString(R.string.is_new_version));
		mBtnUpgrade = (Button)findViewById(R.id.btn_upgrade);
		// Stays disabled unless a newer version is confirmed.
		mBtnUpgrade.setEnabled(false);
		mBtnUpgrade.setOnClickListener(this);
	}
	
	private void getAppVersion() {
		String method = "get.mobile.version";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobiletype", 1);

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						String json = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(json);

						mVersionInfo = resp.getDataOne(VersionRet.class);
						Log.d(TAG, "=====> VersionInfo: " + ((mVersionInfo == null) ? "null" : mVersionInfo));
						
						if (hasNewVersion()) {
    						mNewVersionTips.setText(getResources().getString(R.string.have_new_version) 
    								+ mVersionInfo.name);
    						mBtnUpgrade.setEnabled(true);
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error the screen keeps its default message and the button
						// stays disabled.
						Log.d(TAG, "=====> error: " + error.getMessage());
					}
				});
	}
	
	/**
	 * True only when the server's versionid is strictly greater than the installed versionCode,
	 * e.g. 12 against 11. Equal numbers, missing data or a failed package lookup all count as no
	 * update.
	 */
	private boolean hasNewVersion() {
		if (mVersionInfo == null) {
			return false;
		}
		try {
			return mVersionInfo.versionid > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void doUpgrade() {
		Log.d(TAG, "=====> doUpgrade");
		// Hands the URL to whichever installed app handles ACTION_VIEW for it; nothing is
		// downloaded here.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mVersionInfo.url)));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity directly and returns without passing the key to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			finish();
		} else if (v.equals(mBtnUpgrade)) {
			doUpgrade();
		}
	}

}
