/*
 * Checks where the splash screen leads after its two-second delay, depending on the online flag in
 * the "remember" preferences and on network state. Each test builds and sets up the splash, and
 * first asserts that nothing has started yet. It then advances the main looper by two seconds and
 * inspects the intent that was started. With the flag set and a network present, the main screen
 * opens and the chat socket records new signals; without a network, a toast shows and the login
 * screen opens.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest extends AppTestSupport {

	/** Shows the splash, lets its 2 s pass, and returns the screen it started. */
	private Intent splash(WelcomeActivity[] shown) {
		ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
		shown[0] = c.get();
		assertNull(shadowOf(shown[0]).getNextStartedActivity());
		// Advancing the main looper two seconds runs the delayed start; the assertion above shows
		// nothing started before it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(shown[0]).getNextStartedActivity();
	}

	@Test
	public void withoutASavedLoginTheLoginScreenOpens() {
		WelcomeActivity[] shown = new WelcomeActivity[1];
		Intent next = splash(shown);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shown[0].isFinishing());
	}

	@Test
	public void withASavedLoginTheMainScreenOpensAndTheSocketClientStarts() {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes the flag synchronously, so it is in place before the splash reads it.
		app.getSharedPreferences("remember", Context.MODE_PRIVATE).edit().putInt("online", 1).commit();
		// Counts signals before the splash, so only those sent by the newly started socket client
		// satisfy the wait below.
		int before = server.chat.signals.size();
		WelcomeActivity[] shown = new WelcomeActivity[1];
		Intent next = splash(shown);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(shown[0].isFinishing());
		waitFor(() -> server.chat.signals.size() > before);
	}

	@Test
	public void withoutANetworkTheToastShowsAndTheLoginScreenOpens() {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("remember", Context.MODE_PRIVATE).edit().putInt("online", 1).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the shadow connectivity manager report no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		WelcomeActivity[] shown = new WelcomeActivity[1];
		Intent next = splash(shown);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
	}
}
