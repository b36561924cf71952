/*
 * Offers a menu for choosing where a portrait comes from. Capture or pick returns RESULT_OK with a
 * "selection" extra holding the matching Constants code. Cancel closes the menu without setting a
 * result.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fdoctor.util.Constants;

public class PortraitMenuActivity extends Activity implements View.OnClickListener {
	
	private View mCaptureImage;
	
	private View mPickImage;
	
	private View mCancel;
	
	private int position = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portrait_menu);
		initViews();

	}

	private void initViews(){
		mCaptureImage = findViewById(R.id.capture_image);
		mPickImage = findViewById(R.id.pick_image);
		mCancel = findViewById(R.id.cancel_menu);
		
		mCaptureImage.setOnClickListener(this);
		mPickImage.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.capture_image == id) {
			Intent intent = new Intent();
			intent.putExtra("selection", Constants.CODE_CAPTURE_IMAGE);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (R.id.pick_image == id) {
			Intent intent = new Intent();
			intent.putExtra("selection", Constants.CODE_PICK_IMAGE);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (R.id.cancel_menu == id) {
			// No result is set, so the caller receives the default RESULT_CANCELED with no data.
			finish();
		}
		
	}
}
