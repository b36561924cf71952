/*
 * Drives the forgotten-password flow from the login screen for a doctor registered with one
 * password. The test asks for a code, is turned away with a wrong one, and gets through with the
 * code the server's store last issued for that mobile. It then sets a new password and, with
 * direct login requests, confirms that the new password works and the old one no longer does.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import com.evnovio.fdoctor.model.LoginRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RetrievePwdActivityTest extends AppTestSupport {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void aNewPasswordReplacesTheOldOne() {
		String mobile = newMobile();
		registerDoctor(mobile, "secret1");
		LoginActivity login = startApp(LoginActivity.class).get();
		type(login, R.id.login_username, mobile);
		click(login, R.id.login_forgot_pwd);
		RetrievePwdActivity retrieve = follow(login, RetrievePwdActivity.class).get();

		click(retrieve, R.id.retr_get_code);
		ScrollLayout pages = retrieve.findViewById(R.id.retr_scrolllayout);
		waitFor(() -> pages.getCurScreen() == 1);
		// The tips line hides the middle of the mobile by keeping characters 0–2 and 7 onward, so
		// for example 12345678901 is expected as 123****8901.
		String masked = mobile.substring(0, 3) + "****" + mobile.substring(7);
		assertEquals(app.getString(R.string.fmt_code_tips, masked),
				((TextView) retrieve.findViewById(R.id.retr_tips)).getText().toString());

		type(retrieve, R.id.retr_verify_code, "12345");
		click(retrieve, R.id.retr_confirm);
		// A wrong code only raises the verify-error toast; the pager moves to screen 2 only after
		// the stored code is typed below.
		assertEquals(app.getString(R.string.input_verify_error), ShadowToast.getTextOfLatestToast());
		type(retrieve, R.id.retr_verify_code, server.store.lastCode(mobile));
		click(retrieve, R.id.retr_confirm);
		assertEquals(2, pages.getCurScreen());

		type(retrieve, R.id.retr_password, "secret2");
		type(retrieve, R.id.retr_password_again, "secret2");
		click(retrieve, R.id.retr_submit);
		waitFor(retrieve::isFinishing);
		assertEquals(app.getString(R.string.change_pwd_ok), ShadowToast.getTextOfLatestToast());

		Map<String, Object> params = new HashMap<>();
		params.put("username", mobile);
		params.put("password", "secret2");
		// The login answers state 1 for the new password and 0 for the old one, so the change
		// reached the server and not just the screen.
		assertEquals(1, request("set.doctor.login", params).getDataOne(LoginRet.class).getState());
		params.put("password", "secret1");
		assertEquals(0, request("set.doctor.login", params).getDataOne(LoginRet.class).getState());
	}
}
