/*
 * Dialog that records the microphone to a given path for up to 60 seconds, showing a countdown and
 * a level meter. show(path) starts the recorder and schedules a timer task. On the Timer thread,
 * the task samples the amplitude and posts a level index to the handler, which updates the views.
 * Each handler message adds 100 ms, and the handler dismisses the dialog at the cap. dismiss stops
 * and releases the recorder.
 */
package com.evnovio.fdoctor.sound;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evnovio.fdoctor.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderDialog extends Dialog {

	private MediaRecorder recorder;
	private static final long MAX_DURATION = 60 * 1000;
	private static final long SECOND = 1000;
	/**
	 * Elapsed milliseconds, advanced only by the handler; getDuration rounds it down to whole
	 * seconds.
	 */
	private long duration;
	private Timer timer;
	private MyTimerTask task;
	private TextView tv;
	private View levelView;

	public RecorderDialog(Context context) {
		super(context, R.style.style_dialog);

		setContentView(R.layout.dlg_recorder);
		// A single Timer serves every show call on this dialog.
		timer = new Timer();
		tv = (TextView) findViewById(R.id.tv_duration);
		levelView = findViewById(R.id.ll_rec);
	}

	public void show(String path) {
		tv.setText("60\"");
		setDuration(0);
		recorder = MediaUtils.getRecorder(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException | IOException e) {
			// e.g. the microphone is busy: the recorder is released and nothing ticks on it
			e.printStackTrace();
			recorder.release();
			return;
		}
		task = new MyTimerTask();
		// First tick after 1 s, then one every 100 ms.
		timer.schedule(task, SECOND, 100);
		super.show();
	}

	@Override
	public void show() {
	}

	@Override
	public void dismiss() {
		// The isShowing guard keeps a second dismiss, from the handler or the user, from stopping
		// the recorder again.
		if (isShowing()) {
			super.dismiss();

			try {
				task.cancel();
				recorder.stop();
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			int ratio;
			try {
				// Example: an amplitude of 6000 gives ratio 10, db 20 and level index 4. A ratio
				// of 1 or less gives index 0.
				ratio = recorder.getMaxAmplitude() / 600;
			} catch (IllegalStateException e) {
				// the recorder was released while this tick ran
				return;
			}
			int db = 0;
			if (ratio > 1) {
				db = (int) (20 * Math.log10(ratio));
			}

			handler.sendEmptyMessage(db / 5);
		}

	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// Clamps loud input to the last of the 9 drawables.
			if (msg.what >= values.length) {
				msg.what = values.length - 1;
			}

			levelView.setBackgroundResource(values[msg.what]);
			// duration grows from 0 in steps of 100, so it equals 60000 exactly after 600
			// messages.
			if (duration == MAX_DURATION) {
				dismiss();
			} else {
				duration += 100;
			}

			System.out.println(duration);

			// Example: duration 1500 shows (60000-1500)/1000 = 58.
			tv.setText(((MAX_DURATION - duration) / SECOND) + "\"");
		};
	};

	private int[] values = { R.drawable.bg_recorder_value_0,
			R.drawable.bg_recorder_value_1, R.drawable.bg_recorder_value_2,
			R.drawable.bg_recorder_value_3, R.drawable.bg_recorder_value_4,
			R.drawable.bg_recorder_value_5, R.drawable.bg_recorder_value_6,
			R.drawable.bg_recorder_value_7, R.drawable.bg_recorder_value_8 };

	public int getDuration() {
		return (int) (duration / SECOND);
	}
	
	/**
	 * Takes seconds and stores milliseconds.
	 */
	public void setDuration(int duration) {
		this.duration = (duration * SECOND);
	}
}
