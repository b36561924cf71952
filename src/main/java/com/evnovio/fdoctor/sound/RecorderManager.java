/*
 * Same recording flow as RecorderDialog, but shown inline inside a caller's layout. show(path)
 * switches the talk button's background, reveals the container, then starts the recorder and the
 * timer. Each handler message updates the meter and the countdown; at 60 s the handler calls
 * cancel and then notifies the listener. cancel restores the button, hides the container, and
 * stops and releases the recorder. It uses the task and recorder from the last show that started
 * recording.
 */
package com.evnovio.fdoctor.sound;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evnovio.fdoctor.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderManager {

	private MediaRecorder recorder;
	private static final long MAX_DURATION = 60 * 1000;
	private static final long SECOND = 1000;
	private long duration;
	private Timer timer;
	private MyTimerTask task;
	private TextView tv;
	private View levelView;
	private View container;
	private View button;
	/**
	 * Set before recording starts, so it holds the path even when start fails.
	 */
	private String currentPath;

	public interface onOverTimeListener {
		public void onOverTime();
	}

	/**
	 * Invoked from the handler after the automatic cancel at 60 s.
	 */
	private onOverTimeListener listener = null;

	public RecorderManager(View layout, View audio, onOverTimeListener overtime) {
		container = layout;
		timer = new Timer();
		tv = (TextView) layout.findViewById(R.id.tv_duration);
		levelView = layout.findViewById(R.id.ll_rec);
		button = audio;
		listener = overtime;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * Timer fires first after 1 s, then every 100 ms; each show that starts the recorder schedules a
	 * new task on the shared Timer.
	 */
	public void show(String path) {
		button.setBackgroundResource(R.drawable.talk_box_btn_after);
		currentPath = path;
		container.setVisibility(View.VISIBLE);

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
			// The button and container are put back so the UI does not suggest a recording is
			// running.
			button.setBackgroundResource(R.drawable.talk_box_btn);
			container.setVisibility(View.GONE);
			return;
		}
		task = new MyTimerTask();
		timer.schedule(task, SECOND, 100);
	}

	/**
	 * Does nothing; recording only starts through show(path).
	 */
	public void show() {
	}

	public void cancel() {
		button.setBackgroundResource(R.drawable.talk_box_btn);
		container.setVisibility(View.GONE);
		// There is no showing check here, so calls must pair with a show that started recording.
		task.cancel();
		recorder.stop();
		recorder.release();
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			int ratio;
			try {
				// Same mapping as the dialog: an amplitude of 6000 gives ratio 10, db 20 and level
				// index 4.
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

			// Clamps to index 8, the last drawable.
			if (msg.what >= values.length) {
				msg.what = values.length - 1;
			}

			levelView.setBackgroundResource(values[msg.what]);
			// Reached after 600 messages of 100 ms. Recording is stopped before the listener runs,
			// so the file is complete when the listener reads it.
			if (duration == MAX_DURATION) {
				cancel();
				listener.onOverTime();
			} else {
				duration += 100;
			}

			// Example: duration 30000 shows 30; after the cap it shows 0.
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
	 * Takes seconds and stores milliseconds; show resets it with 0.
	 */
	public void setDuration(int duration) {
		this.duration = (duration * SECOND);
	}
}
