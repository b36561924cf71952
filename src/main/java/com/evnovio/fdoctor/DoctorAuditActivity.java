/*
 * Shows a doctor's audit status and lets the doctor upload a proof image and submit it for review.
 * onCreate asks the server for the current state with "get.doctor.audit". The reply sets
 * mAuditState, and updateAuditView picks the title and tip strings from it. Tapping the image
 * opens an image-source menu, then the camera or gallery, then crop, and the cropped image is
 * uploaded. The returned URL is stored in mAuditUrl and shown, the header submit button sends
 * "set.doctor.audit" with that URL, and the exit paths go through doFinish, which hands the latest
 * state back to the caller.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.image.ImageUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class DoctorAuditActivity extends Activity implements View.OnClickListener {
	/**
	 * These are compared against the integer "state" field of server replies in getAuditTitle,
	 * getAuditTips and getAuditStateResId.
	 */
	public static final int AUDIT_STATE_NONE = -1;
	public static final int AUDIT_STATE_DOING = -2;
	public static final int AUDIT_STATE_FAILED = 2;
	public static final int AUDIT_STATE_OK = 3;

	private int mDoctorId;

	private Context mContext;

	private Uri mImageUri;
	private String mImagePath;

	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;

	private TextView mAuditTitle;
	private TextView mAuditTips;
	private NetworkImageView mAuditBtn;

	private String mAuditUrl;
	private int mAuditState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_audit);
		mContext = getApplicationContext();
		mDoctorId = getIntent().getIntExtra("DoctorId", -1);
		// The request is answered later and its callback updates the views, so handling the reply
		// depends on initView having already run.
		getDoctorAudit();
		initView();
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(getResources().getString(R.string.doctor_audit));
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setText(getString(R.string.submit));
		mHeaderRight.setOnClickListener(this);

		mAuditTitle = (TextView) findViewById(R.id.upload_audit_title);
		mAuditTips = (TextView) findViewById(R.id.upload_audit_tips);

		mAuditBtn = (NetworkImageView) findViewById(R.id.upload_audit_btn);
		mAuditBtn.setDefaultImageResId(R.drawable.upload_btn);
		// mAuditUrl is only set by the upload callback, so on a fresh screen this branch is
		// skipped and the default upload image shows.
		if (mAuditUrl != null) {
			mAuditBtn.setErrorImageResId(R.drawable.upload_btn);
			mAuditBtn.setImageUrl(mAuditUrl, HttpManager.imageLoader);
		}
		mAuditBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			doFinish();
		} else if (v.equals(mHeaderRight)) {
			// Submitting does nothing until an image has been uploaded and its URL stored.
			if (mAuditUrl != null) {
				setDoctorAudit();
			}
		} else if (v.equals(mAuditBtn)) {
			Intent intent = new Intent();
			intent.setClass(mContext, PortraitMenuActivity.class);
			startActivityForResult(new Intent(mContext,
					PortraitMenuActivity.class),
					Constants.CODE_IMAGE_MENU);
			DoctorAuditActivity.this.overridePendingTransition(
					android.R.anim.fade_in, android.R.anim.fade_out);
		}

	}

	// request codes: 200 menu selection, 201 camera, 202 gallery, 203 crop
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.CODE_IMAGE_MENU:
			if (data != null && data.getExtras() != null) {
				int selection = data.getExtras().getInt("selection", -1);
				// Any other selection, including -1 when the menu returns no value, starts
				// nothing.
				if (selection == Constants.CODE_CAPTURE_IMAGE) {
					// The capture URI is kept in a field so the capture-result case can hand it to
					// the cropper.
					mImageUri = ImageUtil.startCaptureImage(this);
				} else if (selection == Constants.CODE_PICK_IMAGE) {
					ImageUtil.startPickImage(this);
				}
			}
			break;

		case Constants.CODE_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {
				// The crop output path is remembered here and is uploaded once the crop result
				// arrives.
				mImagePath = ImageUtil.startCropImage(this, mImageUri);
			}
			break;

		case Constants.CODE_PICK_IMAGE:
			// The gallery case checks for returned data instead of resultCode, and the picked
			// image's URI comes from data.getData().
			if (data != null) {
				mImagePath = ImageUtil.startCropImage(this, data.getData());
			}
			break;

		case Constants.CODE_CROP_IMAGE:
			// Once the crop is done, the uploaded URL becomes the image that the header button
			// submits, and it is also shown in the button.
			if (resultCode == RESULT_OK) {
				ImageUtil.uploadImage(mContext, mImagePath,
						new ImageUtil.UploadImageListener() {
							@Override
							public void onImageUploaded(String url) {
								mAuditUrl = url;
								updateAuditView();
							}
						});
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void getDoctorAudit() {
		String method = "get.doctor.audit";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", mDoctorId);

		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String jsonStr = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(jsonStr);
						// Only the first element of the data array is read. A reply without an
						// object there leaves the state and views unchanged.
						if (resp != null && resp.data != null
								&& resp.data.get(0) != null
								&& resp.data.get(0).isJsonObject()) {
							JsonObject jsonObj = resp.data.get(0)
									.getAsJsonObject();
							// For example, a state of 3 selects the OK title and tips and 2 the
							// failed ones, while any unlisted value keeps the default texts.
							mAuditState = jsonObj.get("state").getAsInt();
							updateAuditView();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	private void setDoctorAudit() {
		String method = "set.doctor.audit";
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", mDoctorId);
		paramsMap.put("img", mAuditUrl);

		HttpManager.getInstance(this).request(method, paramsMap,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String jsonStr = HttpParamTools.getJson(response);
						Resp resp = Resp.fromJson(jsonStr);
						if (resp != null && resp.data != null
								&& resp.data.get(0) != null
								&& resp.data.get(0).isJsonObject()) {
							JsonObject jsonObj = resp.data.get(0)
									.getAsJsonObject();
							// After a submission the server's new state and message are shown,
							// then the screen closes so the caller receives that state.
							mAuditState = jsonObj.get("state").getAsInt();
							Toast.makeText(getApplicationContext(),
									jsonObj.get("msg").getAsString(),
									Toast.LENGTH_SHORT).show();
							doFinish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	private void updateAuditView() {
		mAuditTitle.setText(getAuditTitle());
		mAuditTips.setText(getAuditTips());
		if (mAuditUrl != null) {
			mAuditBtn.setErrorImageResId(R.drawable.upload_btn);
			mAuditBtn.setImageUrl(mAuditUrl, HttpManager.imageLoader);
		}
	}

	private String getAuditTitle() {
		int id = R.string.doctor_audit_title;
		switch (mAuditState) {
		case AUDIT_STATE_FAILED:
			id = R.string.doctor_audit_failed_title;
			break;
		case AUDIT_STATE_OK:
			id = R.string.doctor_audit_ok_title;
			break;
		case AUDIT_STATE_DOING:
			id = R.string.doctor_audit_doing_title;
			break;
		}
		return getString(id);
	}

	private String getAuditTips() {
		int id = R.string.doctor_audit_tips;
		switch (mAuditState) {
		case AUDIT_STATE_FAILED:
			id = R.string.doctor_audit_failed_tips;
			break;
		case AUDIT_STATE_OK:
			id = R.string.doctor_audit_ok_tips;
			break;
		case AUDIT_STATE_DOING:
			id = R.string.doctor_audit_doing_tips;
			break;
		}
		return getString(id);
	}

	/**
	 * This is static, so it can be called without an instance. Only the OK and in-progress states
	 * have their own labels, so a failed state of 2 maps to the same audit_none text as -1.
	 */
	public static int getAuditStateResId(int auditState) {
		int id = R.string.audit_none;
		switch (auditState) {
		case AUDIT_STATE_OK:
			id = R.string.audit_ok;
			break;
		case AUDIT_STATE_DOING:
			id = R.string.audit_doing;
			break;
		}
		return id;
	}

	private void doFinish() {
		Intent intent = new Intent();
		// RESULT_OK is always set with the current state, so the back key and the left icon also
		// report the latest state rather than a cancel.
		intent.putExtra("AuditState", mAuditState);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
