package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnovio.fdoctor.model.LoginRet;
import com.evnovio.fdoctor.model.Resp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerLoginTest extends AppTestSupport {

	@Test
	public void loginAnswersTheRegisteredAccountAndRefusesAWrongPassword() {
		String mobile = newMobile();
		int userId = registerDoctor(mobile, "secret1");

		Map<String, Object> params = new HashMap<>();
		params.put("username", mobile);
		params.put("password", "secret1");
		Resp resp = request("set.doctor.login", params);
		LoginRet login = resp.getDataOne(LoginRet.class);
		assertEquals(1, login.getState());
		assertEquals(userId, login.userId);
		assertEquals(mobile, login.Mobile);

		params.put("password", "wrong");
		LoginRet refused = request("set.doctor.login", params).getDataOne(LoginRet.class);
		assertEquals(0, refused.getState());
		assertTrue(refused.getMsg().length() > 0);
	}
}
