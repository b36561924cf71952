/*
 * Tests registration started from the login screen. The typed mobile carries over, a verification
 * code is requested, mismatched passwords are caught, and a second page collects the name and
 * hospital before the account is saved and the login screen shows the mobile. A second test checks
 * that empty fields are caught on the device without any server call.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends AppTestSupport {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void registeringCreatesTheAccountSavesTheDetailsAndFillsTheLoginScreen() {
		String mobile = newMobile();
		ActivityController<LoginActivity> login = startApp(LoginActivity.class);
		type(login.get(), R.id.login_username, mobile);
		click(login.get(), R.id.register_btn);
		RegisterActivity register = follow(login.get(), RegisterActivity.class).get();
		assertEquals(mobile, ((TextView) register.findViewById(R.id.reg_phone_num)).getText().toString());

		click(register, R.id.reg_get_code);
		// The code is read from the server store, standing in for the text message that would
		// deliver it.
		waitFor(() -> server.store.lastCode(mobile) != null);
		type(register, R.id.reg_verify_code, server.store.lastCode(mobile));
		type(register, R.id.reg_password, "secret1");
		type(register, R.id.reg_password_again, "secret2");
		// Mismatched passwords are caught with a toast before the second page is shown.
		click(register, R.id.reg_next);
		assertEquals(app.getString(R.string.password_not_same), ShadowToast.getTextOfLatestToast());

		type(register, R.id.reg_password_again, "secret1");
		click(register, R.id.reg_next);
		ScrollLayout pages = register.findViewById(R.id.reg_scrolllayout);
		// The scroll layout's second screen, index 1, holds the name and hospital fields, and it
		// is reached only after the account is created.
		waitFor(() -> pages.getCurScreen() == 1);
		assertEquals(app.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());

		type(register, R.id.reg_realname, "王医生");
		type(register, R.id.reg_hospital, "第一医院");
		click(register, R.id.reg_submit);
		waitFor(register::isFinishing);
		JsonObject doctor = server.store.doctorByMobile(mobile);
		assertEquals("王医生", doctor.get("RealName").getAsString());
		assertEquals("第一医院", doctor.get("hospital").getAsString());

		// Pausing and resuming the login screen is enough for it to show the registered mobile.
		login.pause().resume();
		assertEquals(mobile, ((TextView) login.get().findViewById(R.id.login_username)).getText().toString());
	}

	@Test
	public void anEmptyFieldIsNotSent() {
		LoginActivity login = startApp(LoginActivity.class).get();
		click(login, R.id.register_btn);
		RegisterActivity register = follow(login, RegisterActivity.class).get();
		// Neither empty-field check may reach the server, so the call count must stay the same.
		int calls = server.store.calls.size();
		click(register, R.id.reg_next);
		assertEquals(app.getString(R.string.register_has_null), ShadowToast.getTextOfLatestToast());
		click(register, R.id.reg_get_code);
		assertEquals(app.getString(R.string.phone_num_null), ShadowToast.getTextOfLatestToast());
		assertEquals(calls, server.store.calls.size());
		assertTrue(!register.isFinishing());
	}
}
