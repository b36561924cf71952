package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.evnovio.fdoctor.util.Constants;

/**
 * Long-press menu for a friend in the patient list. Delete and clear answer with
 * Constants.PATIENT_LIST_MENU_DELETE or Constants.PATIENT_LIST_MENU_CLEAR as the result code and
 * hand the "position" extra back unchanged; cancel, the empty area and back answer RESULT_CANCELED.
 */
public class MenuActivity extends Activity implements View.OnClickListener {

	/**
	 * The caller's row index, -1 when the extra is missing.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_layout);
		position = getIntent().getIntExtra("position", -1);
		setResult(RESULT_CANCELED);

		findViewById(R.id.delete_friend).setOnClickListener(this);
		findViewById(R.id.clear_chat_log).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.transparent_area).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete_friend:
			answer(Constants.PATIENT_LIST_MENU_DELETE);
			break;
		case R.id.clear_chat_log:
			answer(Constants.PATIENT_LIST_MENU_CLEAR);
			break;
		default:
			// cancel and the empty area above the buttons
			finish();
			break;
		}
	}

	private void answer(int resultCode) {
		Intent data = new Intent();
		data.putExtra("position", position);
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		// Matches the fade the caller uses when opening this menu.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
