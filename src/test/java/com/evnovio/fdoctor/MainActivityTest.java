/*
 * Exercises the main screen after logIn: the four tabs and their page titles, the header refresh,
 * back twice to leave, logging out, and the online flag the server stores as the screen resumes,
 * pauses or sees the home key. Server calls and stored doctors are read from the shared server
 * object the support class exposes.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.LongSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void theFourTabsShowTheirPagesAndTheDoctor() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		ScrollLayout pages = main.findViewById(R.id.main_scrolllayout);
		// The screen opens on page 0, titled with the app name.
		assertEquals(0, pages.getCurScreen());
		assertEquals(main.getString(R.string.app_name), text(main, R.id.header_title));
		assertEquals("李医生", text(main, R.id.doctor_name));
		assertNotNull(((ImageView) main.findViewById(R.id.doctor_portrait)).getDrawable());

		int[] tabs = {R.id.main_tab_patient, R.id.main_tab_me, R.id.main_tab_setting, R.id.main_tab_home};
		int[] titles = {R.string.patient, R.string.me, R.string.setting, R.string.app_name};
		for (int i = 0; i < tabs.length; i++) {
			click(main, tabs[i]);
			// Tab i shows page (i + 1) % 4: patient gives page 1, me page 2, setting page 3, and
			// home wraps back to page 0.
			assertEquals((i + 1) % 4, pages.getCurScreen());
			assertEquals(main.getString(titles[i]), text(main, R.id.header_title));
		}
		assertEquals("李医生", text(main, R.id.me_name));
		assertNotNull(((ImageView) main.findViewById(R.id.me_portrait)).getDrawable());
	}

	@Test
	public void theHeaderRefreshReloadsGroupsAndFriends() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		waitFor(() -> main.findViewById(R.id.header_left_progress).getVisibility() == View.GONE);
		// The call count is taken after the first load ends, so callsSince sees only the calls the
		// refresh makes.
		int calls = server.store.calls.size();
		click(main, R.id.header_left_icon);
		waitFor(() -> callsSince(calls).contains("get.doctor.friend"));
		assertTrue(callsSince(calls).contains("get.chat.group"));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first press only shows a toast and keeps the screen open.
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press follows straight after the first, so it counts as the second press
		// within the window and closes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void logOutClearsTheLoginAndOpensTheLoginScreen() {
		String mobile = newMobile();
		MainActivity main = logIn(mobile, "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.main_tab_setting);
		click(main, R.id.set_logout);

		follow(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		// Logging out tells the server the doctor is offline.
		assertEquals(0, server.store.doctor(userId).get("online").getAsInt());
		// -1 is also the default, so this shows the stored id is gone or reset.
		assertEquals(-1, prefs("login").getInt("userId", -1));
		// With a default of -1, a 0 here means the offline flag was written.
		assertEquals(0, prefs("remember").getInt("online", -1));
		startApp(LoginActivity.class);
	}

	@Test
	public void theServerRecordsOnlineOnResumeAndOfflineOnTheHomeKey() {
		ActivityController<MainActivity> main = logIn(newMobile(), "李医生");
		int userId = prefs("login").getInt("userId", -1);
		waitFor(() -> server.store.doctor(userId).get("online").getAsInt() == 1);
		// The system broadcast carries reason "homekey", as Android sends when the home key is
		// pressed.
		main.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		waitFor(() -> server.store.doctor(userId).get("online").getAsInt() == 0);
		assertTrue(MainActivity.isHome);
		// A pause followed by a resume must mark the doctor online again.
		main.pause().resume();
		waitFor(() -> server.store.doctor(userId).get("online").getAsInt() == 1);

		// each resume's timer of the conversation times stops when the screen pauses
		LongSupplier timers = () -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isDaemon() && t.getName().startsWith("Timer-")).count();
		long running = timers.getAsLong();
		for (int i = 0; i < 3; i++) {
			main.pause().resume();
		}
		// Three more cycles must not leave more timer threads than there were before them.
		waitFor(() -> timers.getAsLong() <= running);
	}
}
