/*
 * A generic single-field editor. The caller passes the starting text, a title and a line count in
 * the launch extras, and the user edits one EditText. The save button returns the edited text as
 * the "newValue" extra with RESULT_OK. The back key and the left header icon close the screen
 * without setting a result, so the caller sees a cancel. The extras are read in onCreate before
 * initView, because initView applies the title, line count and starting text to the views.
 */
package com.evnovio.fdoctor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class ContentInputActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditActivity";
	private ImageView mHeaderLeft;
	private TextView mHeaderTitle;
	private TextView mHeaderRight;

	private EditText mEditText;

	private int mEditLines;
	private String mMethod;
	private int mDoctorId;
	private int mUserId;
	private String mKey;
	private String mValue;
	private String mTitle;

	private int mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras are read without a null check, so the launching intent must carry a bundle. A
		// missing "editlines" means one line, and a missing "title" falls back to the default edit
		// title string.
		mEditLines = bundle.getInt("editlines", 1);
		mMethod = bundle.getString("method", "");
		mKey = bundle.getString("key", "");
		mValue = bundle.getString("value", "");
		String title = getResources().getString(R.string.title_activity_edit);
		mTitle = bundle.getString("title", title);
		Log.d(TAG, "=====> method = " + mMethod + ", key = " + mKey
				+ ", value = " + mValue + ", title = " + mTitle);
		mDoctorId = bundle.getInt("doctorid", -1);
		mUserId = bundle.getInt("userid", -1);

		initView();
	}

	private void initView() {
		mHeaderLeft = (ImageView) findViewById(R.id.header_left_icon);
		mHeaderLeft.setOnClickListener(this);
		mHeaderTitle = (TextView) findViewById(R.id.header_title);
		mHeaderTitle.setText(mTitle);
		mHeaderRight = (TextView) findViewById(R.id.header_right);
		mHeaderRight.setText(getResources().getString(R.string.save));
		mHeaderRight.setOnClickListener(this);

		mEditText = (EditText) findViewById(R.id.edit_text);
		mEditText.setLines(mEditLines);
		// A count of 1 makes the field single-line, while for example editlines 4 shows four lines
		// and allows multi-line input.
		mEditText.setSingleLine(mEditLines == 1);
		mEditText.setText(mValue);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideInput() {
		// This is skipped when nothing has focus, because the window token comes from the focused
		// view.
		if (getCurrentFocus() != null) {
			// 隐藏软键盘
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mHeaderLeft)) {
			hideInput();
			finish();
		} else if (v.equals(mHeaderRight)) {
			hideInput();
			String newValue = mEditText.getEditableText().toString();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Only the edited text is returned, not the key, so the caller must keep track of
			// which field it asked to edit.
			bundle.putString("newValue", newValue);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
