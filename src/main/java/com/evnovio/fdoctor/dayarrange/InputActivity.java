/*
 * Collects text for an event and returns it to the caller: confirm with non-empty text sets result
 * code 2 with the text under "content" and finishes, while the back icon finishes with no result.
 */
package com.evnovio.fdoctor.dayarrange;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evnovio.fdoctor.R;

public class InputActivity extends Activity implements View.OnClickListener {
	private EditText edit_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.header_title))
				.setText(R.string.my_calendar);
		TextView right = (TextView) findViewById(R.id.header_right);
		right.setText(R.string.confirm);
		right.setOnClickListener(this);
		View goBack = findViewById(R.id.header_left_icon);
		goBack.setOnClickListener(this);
		edit_text = (EditText) findViewById(R.id.edit_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_left_icon:
			finish();
			break;
		case R.id.header_right:
			// Blank text keeps the screen open with a prompt instead of returning an empty event.
			if (TextUtils.isEmpty(edit_text.getText().toString())) {
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent();
			intent.putExtra("content", edit_text.getText().toString());
			// DetailsActivity accepts the text only for this result code; leaving by the back icon
			// returns no result, so the caller's event stays unchanged.
			setResult(2, intent);
			finish();

			break;
		}
	}
}
