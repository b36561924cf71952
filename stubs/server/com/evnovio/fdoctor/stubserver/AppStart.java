package com.evnovio.fdoctor.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnovio.fdoctor.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.time.Duration;

/**
 * The start command (README): starts the replacement server (seeded from the file named by the
 * system property fdoctor.seed, if any), launches WelcomeActivity under Robolectric, lets the
 * splash run, and prints which screen opened and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		String seed = System.getProperty("fdoctor.seed");
		ReplacementServer.start(seed == null ? null : Path.of(seed));
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		show(splash);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		show(Robolectric.buildActivity(screen, next).setup().get());
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + " ==");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView t = (TextView) view;
			String text = t.getText().length() > 0 ? t.getText().toString()
					: t instanceof EditText && t.getHint() != null ? "[" + t.getHint() + "]" : "";
			if (!text.isEmpty()) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i));
			}
		}
	}
}
