package com.evnovio.fdoctor.friend;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnovio.fdoctor.MainApplication;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SearchedFriend;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Scans a QR code with the camera to add the doctor whose card it shows. Preview frames are decoded
 * one at a time on a worker thread; the first decoded text is returned as RESULT_OK with the
 * "result" extra and the screen closes. Without a usable camera it closes at once with
 * RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class QRCodeCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "QRCodeCaptureActivity";
	private static final String EXTRA_RESULT = "result";
	private static final long AUTO_FOCUS_INTERVAL = 2000L;

	private SurfaceView previewView;
	private boolean hasSurface;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	/**
	 * True when the camera needs autoFocus calls, i.e. it has auto but not continuous focus.
	 */
	private boolean useAutoFocus;

	private HandlerThread decodeThread;
	private Handler decodeHandler;
	private final MultiFormatReader reader = new MultiFormatReader();

	/**
	 * Runs on the main thread. Messages arriving after the camera is closed are dropped.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (camera == null) {
				return;
			}
			if (msg.what == R.id.decode_succeeded) {
				returnResult((String) msg.obj);
			} else if (msg.what == R.id.decode_failed) {
				requestFrame();
			} else if (msg.what == R.id.auto_focus) {
				autoFocus();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_qr_main);
		setResult(RESULT_CANCELED);
		previewView = (SurfaceView) findViewById(R.id.preview_view);

		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = previewView.getHolder();
		if (hasSurface) {
			// Back from pause with the surface kept: open now, as surfaceCreated will not come.
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		if (!hasSurface) {
			previewView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Opens the first back camera, or camera 0 when there is none facing back, and starts the
	 * preview. Any failure (no camera, camera busy, no permission) closes the screen.
	 */
	private void openCamera(SurfaceHolder holder) {
		if (camera != null) {
			return;
		}
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			fail();
			return;
		}
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		try {
			camera = Camera.open(cameraId);
			if (camera == null) {
				fail();
				return;
			}
			Camera.getCameraInfo(cameraId, info);
			camera.setDisplayOrientation(displayOrientation(info));
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				useAutoFocus = false;
			} else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				useAutoFocus = true;
			}
			camera.setParameters(parameters);
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "=====> preview display", e);
			fail();
			return;
		} catch (RuntimeException e) {
			Log.e(TAG, "=====> open camera", e);
			fail();
			return;
		}
		requestFrame();
		if (useAutoFocus) {
			autoFocus();
		}
	}

	/**
	 * Rotation that shows the camera image upright for the current display rotation.
	 */
	private int displayOrientation(Camera.CameraInfo info) {
		int degrees = 0;
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	private void closeCamera() {
		mainHandler.removeMessages(R.id.auto_focus);
		mainHandler.removeMessages(R.id.decode_failed);
		mainHandler.removeMessages(R.id.decode_succeeded);
		decodeHandler.removeMessages(R.id.decode);
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			if (useAutoFocus) {
				camera.cancelAutoFocus();
			}
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void fail() {
		closeCamera();
		Toast.makeText(this, R.string.not_supported, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void requestFrame() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void autoFocus() {
		if (camera == null) {
			return;
		}
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean success, Camera c) {
					mainHandler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
				}
			});
		} catch (RuntimeException e) {
			// Some cameras refuse autoFocus now and then; try again later.
			mainHandler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		if (data == null) {
			mainHandler.sendEmptyMessage(R.id.decode_failed);
			return;
		}
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
	}

	/**
	 * Runs on the decode thread. The luminance is the Y plane at the start of the NV21 preview
	 * frame; QR codes read in any rotation, so the frame is not turned upright first.
	 */
	private void decode(byte[] data, int width, int height) {
		Result result = null;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width,
					height, false);
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// no code in this frame
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "=====> frame size", e);
		} finally {
			reader.reset();
		}
		if (result != null && result.getText() != null) {
			mainHandler.obtainMessage(R.id.decode_succeeded, result.getText()).sendToTarget();
		} else {
			mainHandler.sendEmptyMessage(R.id.decode_failed);
		}
	}

	/**
	 * A doctor's card ({"userid":..,"usertype":..}, as the server's QR image holds it) gets that
	 * doctor a friend request, sent as FriendAddByPhoneActivity sends it, with a beep; any other
	 * text is only shown.
	 */
	private void returnResult(String text) {
		closeCamera();
		SearchedFriend friend = null;
		try {
			friend = Resp.gson.fromJson(text, SearchedFriend.class);
		} catch (JsonSyntaxException e) {
			// not a card
		}
		if (friend != null && friend.getUserid() != 0) {
			MediaPlayer beep = MediaPlayer.create(getApplicationContext(), R.raw.beep);
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
			addFriend(friend);
		} else {
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_RESULT, text);
		setResult(RESULT_OK, data);
		finish();
	}

	private void addFriend(SearchedFriend friend) {
		LoginRet loginInfo = ((MainApplication) getApplication()).getLoginInfo();
		if (loginInfo == null) {
			loginInfo = new LoginRet();
			loginInfo.loadPreference(this);
		}
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("doctorid", loginInfo.userId);
		paramsMap.put("usertype", friend.getUsertype());
		paramsMap.put("friendid", friend.getUserid());
		HttpManager.getInstance(getApplicationContext()).request("set.doctor.friend", paramsMap, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				RespRet ret = Resp.fromJson(HttpParamTools.getJson(response)).getDataOne(RespRet.class);
				if (ret != null) {
					Toast.makeText(getApplicationContext(), ret.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
}
