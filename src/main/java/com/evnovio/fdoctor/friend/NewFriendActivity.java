/*
 * Shows a menu of ways to add a friend (by phone, by scanning a code, or from the doctor ranking),
 * each opening its own screen, plus a back control that closes this one.
 */
package com.evnovio.fdoctor.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evnovio.fdoctor.R;

public class NewFriendActivity extends Activity {
	View header_left_icon;
	View add_by_phone;
	View add_by_scan;
	View add_by_doctor_rank;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		initView();
	}
	
	/**
	 * All four views share clickListener, which tells them apart by view id, so a new entry needs
	 * both a listener here and a case there.
	 */
	private void initView() {
		header_left_icon = findViewById(R.id.header_left_icon);
		add_by_phone = findViewById(R.id.add_by_phone);
		add_by_scan = findViewById(R.id.add_by_scan);
		add_by_doctor_rank = findViewById(R.id.add_by_doctor_rank);
		
		add_by_scan.setOnClickListener(clickListener);
		header_left_icon.setOnClickListener(clickListener);
		add_by_phone.setOnClickListener(clickListener);
		add_by_doctor_rank.setOnClickListener(clickListener);
	}
	
	/**
	 * Only the back control finishes this screen; the other cases start a new activity on top, so
	 * returning from it lands here again.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.header_left_icon:
				finish();
				break;
			case R.id.add_by_scan:
				startActivity(new Intent(NewFriendActivity.this, QRCodeCaptureActivity.class));
				break;
			case R.id.add_by_doctor_rank:
				startActivity(new Intent(NewFriendActivity.this, FriendAddByRankActivity.class));
				break;
			case R.id.add_by_phone:
				startActivity(new Intent(NewFriendActivity.this, FriendAddByPhoneActivity.class));
				break;

			default:
				break;
			}
		}
	};

}
