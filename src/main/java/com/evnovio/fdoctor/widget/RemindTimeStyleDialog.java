/*
 * Shows a full-width dialog at the bottom of the screen with a scroll picker filled with the given
 * strings. When the user confirms, it broadcasts the chosen string under the
 * dayarrange.remindTimeStyle action in the extra remind_time_style. The picker's listener records
 * the index where scrolling stops, and confirm reads styles at that index. Cancel, the back key
 * and a touch outside all just dismiss it.
 */
package com.evnovio.fdoctor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.util.ScreenUtils;

import java.util.ArrayList;

public class RemindTimeStyleDialog extends Dialog implements android.view.View.OnClickListener {
	private ScrollerRemindTimeStylePicker firstPicker;
	/**
	 * Saved by the list constructor and used for the screen width and for the broadcast.
	 */
	Context context;
	private ArrayList<String> styles;
	/**
	 * The item the picker settled on; each dialog's picker starts at item 0.
	 */
	private int selectedIndex=0;



	/**
	 * Leaves context and styles unset, and onCreate needs both, so callers use the other
	 * constructor.
	 */
	public RemindTimeStyleDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Keeps the list by reference; it must be non-null before onCreate hands it to the picker.
	 */
	public RemindTimeStyleDialog(Context context, ArrayList<String> styles) {
		this(context, R.style.shareDialog);
		this.context = context;
		this.styles = styles;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.remind_time_style_dialog);

		Window window = this.getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.alpha = 1.0f; // 设置透明度
		wl.gravity = Gravity.BOTTOM;
		// Stretches the dialog across the full screen width.
		wl.width = ScreenUtils.getScreenWidth(this.context);
		window.setAttributes(wl);

		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);

		this.findViewById(R.id.cancle).setOnClickListener(this);
		this.findViewById(R.id.confirm).setOnClickListener(this);
		firstPicker = (ScrollerRemindTimeStylePicker)findViewById(R.id.first);
		/**
		 * 滑动控件的使用,把数据在这里设置进去
		 */
		firstPicker.setData(styles);
		// Matches the initial selectedIndex, so the shown item and the stored index agree before
		// any scroll.
		firstPicker.setDefault(0);
		firstPicker.setOnSelectListener(new firstPickerListener());
	}

	/**
	 * Only endSelect stores the index; the selecting callback does nothing, so confirming
	 * mid-scroll uses the last settled item.
	 */
	class firstPickerListener implements ScrollerRemindTimeStylePicker.OnSelectListener {

		@Override
		public void endSelect(int id, String text) {
			selectedIndex=id;
		}

		@Override
		public void selecting(int id, String text) {
		}
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			
			case R.id.confirm:
				// styles must hold selectedIndex; confirming without scrolling uses item 0.
				String remind_time_style = styles.get(selectedIndex);

				Intent intent = new Intent("com.evnovio.fdoctor.dayarrange.remindTimeStyle");
				intent.putExtra("remind_time_style", remind_time_style);
				// Any receiver registered for this action gets the string, and the dialog closes
				// right after sending.
				context.sendBroadcast(intent);
				dismiss();
				break;
			case R.id.cancle:
				dismiss();
				break;
			default:
				break;
		}
	}

}
