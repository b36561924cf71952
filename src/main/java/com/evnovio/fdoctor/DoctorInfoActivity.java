/*
 * Shows the signed-in doctor's profile, lets each text field be edited in a separate input screen,
 * and lets the portrait be replaced by a captured or picked image. The views are first filled from
 * the stored LoginRet, then refreshed from a "get.doctor.information" request whose result is
 * handed to m_Handler. Every edit comes back through onActivityResult, routed by request code, and
 * is sent as "update.doctor.information". Only a reply whose state is 1 lets setValue or
 * editPortrait change the view, mLogin and the "login" SharedPreferences. Portrait changes run in
 * the order menu, capture or pick, crop, upload, with mImageUri and mImagePath carrying data
 * between those separate results.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.evnovio.fdoctor.model.InfoRet;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.image.ImageUtil;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import java.util.HashMap;
import java.util.Map;

public class DoctorInfoActivity extends Activity implements
		android.view.View.OnClickListener {

	private static final String TAG = "DoctorInfoActivity";

	/**
	 * Message.what that loadInfo uses to hand a fetched InfoRet to m_Handler.
	 */
	private static final int MSG_LOAD_INFO = 1;

	private ImageView mHeaderLeft;
	private TextView  mHeaderTitle;
	private TextView  mHeaderRight;
	
	private NetworkImageView mMePortrait;
	private TextView mMeRealName;
	private TextView mMeHospital;
	private TextView mMeDepartment;
	private TextView mMeJobTitle;
	private TextView mMeEmail;
	private TextView mMeIntroduction;
	
	private Context mContext;
	/**
	 * Holds the value of the latest field edit. The success listeners built in onActivityResult
	 * read this field when their reply arrives, not the local value they were sent with.
	 */
	private String mNewValue;

	/**
	 * In-memory profile, loaded in onCreate and changed only after a confirmed save. doFinish
	 * returns it to the caller as extras.
	 */
	private LoginRet mLogin;
	/**
	 * Dialog of the latest commit call; whichever listener of that request runs first cancels it.
	 */
	private ProgressDialog mDialog;
	
	
	/**
	 * URI returned by startCaptureImage. It is kept here because the capture case passes this
	 * field, not anything from the returned Intent, to cropping.
	 */
	private Uri mImageUri;
	/**
	 * Path returned by startCropImage in the capture or pick case; the crop case later uploads the
	 * file at this path.
	 */
	private String mImagePath;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, which is the
	 * activity's main thread, so setInfo can touch views here.
	 */
	private Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_INFO:
				setInfo((InfoRet)msg.obj);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_info);
		mContext = this.getApplicationContext();
		if (mLogin == null) {
			mLogin = new LoginRet();
		}
		// Must run before initViews, which reads mLogin's fields to fill the views and its userId
		// to request fresh data.
		mLogin.loadPreference(mContext);
		
		initViews();
	}

	/**
	 * Replaces the cached values set by initViews with the server's. It looks each view up by id
	 * again; these are the same views the fields hold. OtherContact is shown in the introduction
	 * view.
	 */
	private void setInfo(InfoRet ret) {
		NetworkImageView portrait = (NetworkImageView)findViewById(R.id.doctor_portrait);
		portrait.setImageUrl(ret.icon, HttpManager.imageLoader);
		TextView realname = (TextView)findViewById(R.id.doctor_realname);
		realname.setText(ret.RealName);
		TextView hospital = (TextView)findViewById(R.id.doctor_hospital);
		hospital.setText(ret.hospital);
		TextView department = (TextView)findViewById(R.id.doctor_department);
		department.setText(ret.department);
		TextView jobtitle = (TextView)findViewById(R.id.doctor_jobtitle);
		jobtitle.setText(ret.jobtitle);
		TextView email = (TextView)findViewById(R.id.doctor_email);
		email.setText(ret.Email);
		TextView introduction = (TextView)findViewById(R.id.doctor_introduction);
		introduction.setText(ret.OtherContact);
	}

	private void loadInfo() {
		String method = "get.doctor.information";
		// The id comes from mLogin here, while commit and editPortrait read "userId" from the
		// "login" preferences, defaulting to -1.
		int uid = mLogin.userId;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("userid", uid);
		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {
					
					@Override
					public void onResponse(String response) {
						String retJson = HttpParamTools.getJson(response);
						Log.d(TAG, "=====> sendcode: json: " + retJson);
						Resp r = Resp.fromJson(retJson);
						String error = r.error;
						// A null result from getDataOne is treated as failure, and the response's
						// error text is toasted instead.
						InfoRet info = r.getDataOne(InfoRet.class);
						if (info != null) {
							Log.d(TAG, "===> reg is not null");
							Message msg = new Message();
							msg.what = MSG_LOAD_INFO;
							msg.obj = info;
							// setInfo is reached through m_Handler rather than called directly, so
							// the views are updated on the Handler's thread.
							m_Handler.sendMessage(msg);
						} else {
							Log.d(TAG, "===> reg is  null");
							Toast.makeText(DoctorInfoActivity.this, error, Toast.LENGTH_LONG).show();
						}
					}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "=====> error: " + error.getMessage());
				String errMsg = getString(R.string.get_info_failed);
				Toast.makeText(DoctorInfoActivity.this, errMsg, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void initViews() {
		mHeaderLeft = (ImageView)findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView)findViewById(R.id.header_title);
		mHeaderTitle.setText(R.string.personal_info);
		mHeaderRight = (TextView)findViewById(R.id.header_right);
		mHeaderRight.setVisibility(View.GONE);
		
		mMePortrait = (NetworkImageView)findViewById(R.id.doctor_portrait);
		mMeRealName = (TextView)findViewById(R.id.doctor_realname);
		mMeHospital = (TextView)findViewById(R.id.doctor_hospital);
		mMeDepartment = (TextView)findViewById(R.id.doctor_department);
		mMeJobTitle = (TextView)findViewById(R.id.doctor_jobtitle);
		mMeEmail = (TextView)findViewById(R.id.doctor_email);
		mMeIntroduction = (TextView)findViewById(R.id.doctor_introduction);
		
		// One listener instance serves all six text views and tells them apart by identity.
		OnInfoClickListener onInfoClickListener = new OnInfoClickListener();
		
		mMePortrait.setDefaultImageResId(R.drawable.list_user_pic);
		// The error image is set only when a stored icon exists. With a null icon no URL is set,
		// and the default image stays.
		if (mLogin.icon != null) {
			mMePortrait.setErrorImageResId(R.drawable.list_user_pic);
			mMePortrait.setImageUrl(mLogin.icon, HttpManager.imageLoader);
		}
		// A portrait click goes to the activity's own onClick, which opens the picture menu, not
		// to onInfoClickListener.
		mMePortrait.setOnClickListener(this);

		mMeRealName.setText(mLogin.RealName);
		mMeRealName.setOnClickListener(onInfoClickListener);
		mMeHospital.setText(mLogin.hospital);
		mMeHospital.setOnClickListener(onInfoClickListener);
		mMeDepartment.setText(mLogin.department);
		mMeDepartment.setOnClickListener(onInfoClickListener);
		mMeJobTitle.setText(mLogin.jobtitle);
		mMeJobTitle.setOnClickListener(onInfoClickListener);
		mMeEmail.setText(mLogin.Email);
		mMeEmail.setOnClickListener(onInfoClickListener);
		mMeIntroduction.setText(mLogin.OtherContact);
		mMeIntroduction.setOnClickListener(onInfoClickListener);
		
		// Sent after the cached values are shown, so a successful reply overwrites them.
		loadInfo();
	}
	
	/**
	 * requestCode is what onActivityResult switches on to know which field came back. value
	 * pre-fills the input screen with the current text.
	 */
	private void openEdit(int requestCode, String method, String tag, String value, String title) {
		Intent intent = new Intent(mContext, ContentInputActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("key", tag);
		intent.putExtra("value", value);
		intent.putExtra("title", title);
		// The introduction field is edited over several lines
		if (requestCode == EditActivity.CODE_ME_INTRODUCTION) {
			intent.putExtra("editlines", 3);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * The tags are the ones passed to commit in onActivityResult. An unknown tag changes nothing,
	 * and the editor is discarded without committing. department and jobtitle are stored under
	 * literal keys, the other fields under LoginRet constants. commit() writes to disk
	 * synchronously.
	 */
	protected void setValue(String tag, String value) {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		if ("RealName".equals(tag)) {
			mMeRealName.setText(value);
			mLogin.RealName = value;
			editor.putString(LoginRet.KEY_REALNAME, value);
			editor.commit();
		} else if ("hospital".equals(tag)) {
			mMeHospital.setText(value);
			mLogin.hospital = value;
			editor.putString(LoginRet.KEY_HOSPITAL, value);
			editor.commit();
		} else if ("department".equals(tag)) {
			mMeDepartment.setText(value);
			mLogin.department = value;
			editor.putString("department", value);
			editor.commit();
		} else if ("jobtitle".equals(tag)) {
			mMeJobTitle.setText(value);
			mLogin.jobtitle = value;
			editor.putString("jobtitle", value);
			editor.commit();
		} else if ("Email".equals(tag)) {
			mMeEmail.setText(value);
			mLogin.Email = value;
			editor.putString(LoginRet.KEY_EMAIL, value);
			editor.commit();
		} else if ("OtherContact".equals(tag)) {
			mMeIntroduction.setText(value);
			mLogin.OtherContact = value;
			editor.putString(LoginRet.KEY_OTHERCONTACT, value);
			editor.commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "=====> onActivityResult: requestCode = " + requestCode
				+ ", resultCode = " + resultCode + ", data = " + data);
		// Stays "" when no Intent or no extras came back. For example, a null bundle leaves
		// newValue as "".
		String newValue = "";
		Bundle bundle = null;
		if (data != null) {
			bundle = data.getExtras();
			if (bundle != null) {
				newValue = bundle.getString("newValue", "");
			}
			Log.d(TAG, "=====> newValue = " + newValue);
		}
		// 2..7: field edits, 200..203: portrait menu, capture, pick and crop
		switch (requestCode) {
		// Each field case sends the new value whenever an Intent came back, whatever resultCode
		// is. The view, mLogin and preferences change only in the success listener, and only when
		// the reply holds state 1.
		case EditActivity.CODE_ME_REALNAME:
			if (data != null) {
				mNewValue = newValue;
				commit("RealName", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The dialog is closed before parsing, so it disappears on every reply,
						// whether the save succeeded or not.
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("RealName",
									mNewValue);
						}
					}
				});
			}
			break;
		case EditActivity.CODE_ME_HOSPITAL:
			if (data != null) {
				mNewValue = newValue;
				commit("hospital", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("hospital",
									mNewValue);
						}
					}
				});
			}
			break;
		case EditActivity.CODE_ME_DEPARTMENT:
			if (data != null) {
				mNewValue = newValue;
				commit("department", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("department", 
									mNewValue);
						}
					}
				});
			}
			break;
		case EditActivity.CODE_ME_JOBTITLE:
			if (data != null) {
				mNewValue = newValue;
				commit("jobtitle", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("jobtitle", 
									mNewValue);
						}
					}
				});
			}
			break;
		case EditActivity.CODE_ME_EMAIL:
			if (data != null) {
				mNewValue = newValue;
				commit("Email", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("Email", 
									mNewValue);
						}
					}
				});
			}
			break;
		case EditActivity.CODE_ME_INTRODUCTION:
			if (data != null) {
				mNewValue = newValue;
				commit("OtherContact", newValue, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						if (ret != null && ret.getState() == 1) {
							setValue("OtherContact", 
									mNewValue);
						}
					}
				});
			}
			break;
		case Constants.CODE_IMAGE_MENU:
			Log.d(TAG, "=====> CODE_IMAGE_MENU");
			if (bundle != null) {
				// -1 is the default when no selection extra is present; it matches neither branch,
				// so nothing is started.
				int selection = bundle.getInt("selection", -1);
				if (selection == Constants.CODE_CAPTURE_IMAGE) {
					Log.d(TAG, "=====> Selected CAPTURE_IMAGE");
					// This URI must survive until the capture result arrives, because that result
					// is handled only through this field.
					mImageUri = ImageUtil.startCaptureImage(this);
				} else if (selection == Constants.CODE_PICK_IMAGE) {
					Log.d(TAG, "=====> Selected PICK_IMAGE");
					ImageUtil.startPickImage(this);
				}
			}
			break;
		case Constants.CODE_CAPTURE_IMAGE:
			Log.d(TAG, "=====> CODE_CAPTURE_IMAGE:");
			if (resultCode == RESULT_OK) {
				// Cropping starts only if the capture succeeded. The returned path is kept for the
				// crop case to upload.
				mImagePath = ImageUtil.startCropImage(this, mImageUri);
				Log.d(TAG, "=====> Image path: " + mImagePath);
			}
			break;
		case Constants.CODE_PICK_IMAGE:
			Log.d(TAG, "=====> CODE_PICK_IMAGE: " + data);
			if (data != null) {
				// For a pick, the chosen image's URI comes from the returned Intent, unlike the
				// capture case.
				mImagePath = ImageUtil.startCropImage(this, data.getData());
				Log.d(TAG, "=====> Image path: " + mImagePath);
			}
			break;
		// Uploads the path stored by case 201 or 202 once the crop is done; the crop result Intent
		// itself is not read.
		case Constants.CODE_CROP_IMAGE:
			Log.d(TAG, "=====> CODE_CROP_IMAGE: uri=" + mImageUri
					+ ", path=" + mImagePath);
			
			// The upload runs only when cropping returned RESULT_OK. The uploaded URL is then
			// saved to the profile by editPortrait.
			if (resultCode == RESULT_OK) {
				ImageUtil.uploadImage(mContext, mImagePath, new ImageUtil.UploadImageListener() {
					@Override
					public void onImageUploaded(String imageUrl) {
						editPortrait(imageUrl);
					}
				});
			}
			break;
		default:
			break;
		}
		// The superclass is called after handling, for every request code including unmatched
		// ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity. The header icon leaves the screen, and the portrait
		// opens the picture menu, whose selection comes back as CODE_IMAGE_MENU.
		if (v.equals(mHeaderLeft)) {
			doFinish();
		} else if (v.equals(mMePortrait)) {
			Intent intent = new Intent(mContext, PortraitMenuActivity.class);
			intent.setClass(mContext, PortraitMenuActivity.class);
			startActivityForResult(new Intent(mContext, PortraitMenuActivity.class),
					Constants.CODE_IMAGE_MENU);
			// Replaces the default transition of the menu screen with a fade in and fade out.
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	}

	/**
	 * Sends a single field update keyed by tag, under the doctor id read from preferences, with -1
	 * if it is absent. The caller's success listener must cancel mDialog itself; the error
	 * listener here cancels it and shows a save-failed toast.
	 */
	private void commit(String tag, String value, Response.Listener<String> listener) {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		String method = "update.doctor.information";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", doctorId);
		params.put(tag, value);
		
		// The dialog is shown before the request is queued, so it covers the whole round trip.
		mDialog = ProgressDialog.show(this, null, getString(R.string.saving));
		HttpManager.getInstance(this).request(method, params,
				listener, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (mDialog != null && mDialog.isShowing()) {
							mDialog.cancel();
						}
						Log.d(TAG, "=====> error: " + error.getMessage());
						// Formats save_failed with the face_pic string for every field's network
						// error, not only for the portrait.
						String errorMsg = getResources().getString(R.string.save_failed, getResources()
								.getString(R.string.face_pic));
						Toast.makeText(mContext, errorMsg,
								Toast.LENGTH_LONG).show();
					}
		});
	}
	
	/**
	 * Works like commit but for the headimage field. It has fixed listeners and shows no progress
	 * dialog. imageUrl is final so the success listener can save the same URL it sent.
	 */
	private void editPortrait(final String imageUrl) {
		SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
		int doctorId = sp.getInt("userId", -1);
		String method = "update.doctor.information";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("doctorid", doctorId);
		params.put("headimage", imageUrl);

		HttpManager.getInstance(this).request(method, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String retJson = HttpParamTools.getJson(response);
						Resp r = Resp.fromJson(retJson);
						RespRet ret = r.getDataOne(RespRet.class);
						Log.d(TAG,
								"=====> ret = "
										+ (ret == null ? "null" : ret
												.toString()));
						String msg = "";
						// Only state 1 counts as success. Any other state, or a null result, shows
						// the save-failed toast and leaves the old portrait in place.
						if (ret != null && ret.getState() == 1) {
							Log.d(TAG, "=====> Edit Portrait OK");
							SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
							// The URL is stored under "icon", copied into mLogin so doFinish
							// returns it, and shown at once in the portrait view.
							sp.edit().putString("icon", imageUrl).commit();
							mLogin.icon = imageUrl;
							mMePortrait.setImageUrl(imageUrl, HttpManager.imageLoader);
							msg = getResources().getString(R.string.upload_image_ok);
							Toast.makeText(mContext, msg,
									Toast.LENGTH_LONG).show();
						} else {
							msg = getResources().getString(R.string.save_failed, getResources()
									.getString(R.string.face_pic));
							Toast.makeText(mContext, msg,
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "=====> error: " + error.getMessage());
						String errorMsg = getResources().getString(R.string.save_failed, getResources()
								.getString(R.string.face_pic));
						Toast.makeText(mContext, errorMsg,
								Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * Returns RESULT_OK with mLogin's extras even when nothing was edited, so the caller always
	 * gets the latest confirmed profile.
	 */
	private void doFinish() {
		Intent intent = new Intent();
		if (mLogin != null) {
			Bundle extras = mLogin.toExtras();
			intent.putExtras(extras);
		}
		setResult(RESULT_OK, intent);
		finish();
	}
	/**
	 * 按键返回的时候需要返回信息给调用者。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back is routed through doFinish so the caller gets the same result as from the header
        // icon. All other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	doFinish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}

	/**
	 * Maps each text view to its request code, the key string passed to ContentInputActivity, the
	 * view's current text and a title resource. The request code is what later picks the tag that
	 * onActivityResult commits.
	 */
	class OnInfoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passed to the input screen as the "method" extra.
			String method = "update.doctor.information";
			if (v.equals(mMePortrait)) {
				String msg = getString(R.string.not_supported);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
			} else if (v.equals(mMeRealName)) {
				openEdit(EditActivity.CODE_ME_REALNAME,
						method,
						"realname",
						mMeRealName.getText().toString(),
						getResources().getString(R.string.realname));
			} else if (v.equals(mMeHospital)) {
				openEdit(EditActivity.CODE_ME_HOSPITAL, method, "hospital",
						mMeHospital.getText().toString(), getResources()
								.getString(R.string.hospital));
			} else if (v.equals(mMeDepartment)) {
				openEdit(EditActivity.CODE_ME_DEPARTMENT, method, "department",
						mMeDepartment.getText().toString(), getResources()
								.getString(R.string.department));
			} else if (v.equals(mMeJobTitle)) {
				openEdit(EditActivity.CODE_ME_JOBTITLE, method, "jobtitle",
						mMeJobTitle.getText().toString(), getResources()
								.getString(R.string.jobtitle));
			} else if (v.equals(mMeEmail)) {
				openEdit(EditActivity.CODE_ME_EMAIL, method, "email",
						mMeEmail.getText().toString(), getResources().getString(R.string.email));
			} else if (v.equals(mMeIntroduction)) {
				openEdit(EditActivity.CODE_ME_INTRODUCTION, method, "othercontact",
						mMeIntroduction.getText().toString(), getResources()
								.getString(R.string.introduction));
			}
		}
	}
}
