package com.evnovio.fdoctor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Notice shown after the doctor turns visibility off: explains what being invisible means and
 * closes on confirm, back, or a touch outside when shown as a dialog.
 */
public class InvisibleDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invisible_dialog);
		setFinishOnTouchOutside(true);
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
