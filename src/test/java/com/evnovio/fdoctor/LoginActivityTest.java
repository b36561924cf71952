/*
 * Logs in through the login screen against the server. A registered doctor's credentials reach the
 * main screen, with the id stored in the application and in the "login" preferences and with
 * "online" set in "remember". A wrong password and the trial button both get the server's message
 * and start no screen.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

	@Test
	public void aRegisteredDoctorLogsInToTheMainScreen() {
		String mobile = newMobile();
		int userId = registerDoctor(mobile, "secret1");
		LoginActivity login = startApp(LoginActivity.class).get();
		// Counting chat signals before the login lets the final wait see a signal caused by this
		// login alone.
		int signals = server.chat.signals.size();
		type(login, R.id.login_username, mobile);
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_btn);

		MainActivity main = follow(login, MainActivity.class).get();
		assertTrue(login.isFinishing());
		// The id from the registration must match the one the application holds for the login.
		assertEquals(userId, ((MainApplication) main.getApplication()).getLoginInfo().userId);
		assertEquals(userId, prefs("login").getInt("userId", -1));
		assertEquals(1, prefs("remember").getInt("online", 0));
		waitFor(() -> server.chat.signals.size() > signals);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		String mobile = newMobile();
		registerDoctor(mobile, "secret1");
		LoginActivity login = startApp(LoginActivity.class).get();
		type(login, R.id.login_username, mobile);
		type(login, R.id.login_password, "wrong");
		click(login, R.id.login_btn);

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// No next started activity means the failed login opened no screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The default here is -1, so a result of 0 proves the flag was written as offline and not
		// merely left unset.
		assertEquals(0, prefs("remember").getInt("online", -1));
	}

	@Test
	public void theTrialAccountIsRefusedLikeAnyUnknownAccount() {
		LoginActivity login = startApp(LoginActivity.class).get();
		click(login, R.id.have_a_try_btn);

		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The trial button gets the same message as a wrong password.
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
