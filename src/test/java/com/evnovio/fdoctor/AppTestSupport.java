package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.evnovio.fdoctor.model.RegisterRet;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.RespRet;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.vo.FriendApply;
import com.evnovio.fdoctor.stubserver.ReplacementServer;
import com.evnovio.fdoctor.util.image.BitmapCache;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: the replacement server (one per run), waiting on the main looper while the
 * server answers, and accounts registered through the app's own HTTP calls.
 */
public abstract class AppTestSupport {
	private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.nanoTime() % 100000));

	protected ReplacementServer server;

	@Before
	public void startServer() throws IOException {
		server = ReplacementServer.start(null);
		// Volley's image loader, static in HttpManager, keeps the batch it has posted to the main
		// looper until it runs; Robolectric drops what an earlier test left posted, so each test
		// starts, as a new process would, with a loader of its own.
		HttpManager.imageLoader = new ImageLoader(
				HttpManager.getInstance(RuntimeEnvironment.getApplication()).getQueue(), new BitmapCache());
	}

	@After
	public void stopSocketClient() {
		SocketClient.destroy(true);
	}

	/** Runs the main looper until the condition holds, failing after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the app at its launcher, lets the splash run and returns the screen it opens. */
	protected static <T extends Activity> ActivityController<T> startApp(Class<T> expected) {
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return follow(splash, expected);
	}

	/** Waits for the activity to start the expected screen and brings that screen up. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup();
	}

	/** Registers a doctor with a name and logs in from the app's start; returns the main screen. */
	protected ActivityController<MainActivity> logIn(String mobile, String realname) {
		doctor(mobile, realname);
		return signIn(mobile);
	}

	/** Logs a registered doctor in from the app's start; returns the main screen. */
	protected static ActivityController<MainActivity> signIn(String mobile) {
		LoginActivity login = startApp(LoginActivity.class).get();
		type(login, R.id.login_username, mobile);
		type(login, R.id.login_password, "secret1");
		click(login, R.id.login_btn);
		return follow(login, MainActivity.class);
	}

	/** Registers a doctor with this name; returns the id. */
	protected int doctor(String mobile, String realname) {
		int id = registerDoctor(mobile, "secret1");
		Map<String, Object> details = new HashMap<>();
		details.put("doctorid", id);
		details.put("realname", realname);
		request("update.doctor.information", details);
		return id;
	}

	/** Registers a doctor with this name under a new mobile; returns the id. */
	protected int doctor(String realname) {
		return doctor(newMobile(), realname);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A mobile number no other test has used in this run. */
	protected static String newMobile() {
		return String.format("139%08d", MOBILES.incrementAndGet());
	}

	/** A message from one side of a conversation to the other, as that side's app sends it; returns its id. */
	protected static int sendChat(int from, int to, int usertype, String msgtype, String content) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", from);
		params.put("userid", to);
		params.put("usertype", usertype);
		params.put("msgtype", msgtype);
		params.put("content", content);
		return request("set.doctorchat.send", params).getDataOne(SendResult.class).getCurid();
	}

	/** Calls a server method through HttpManager and returns the parsed reply. */
	protected static Resp request(String method, Map<String, Object> params) {
		AtomicReference<Resp> reply = new AtomicReference<>();
		Response.Listener<String> ok = response -> reply.set(Resp.fromJson(HttpParamTools.getJson(response)));
		HttpManager.getInstance(RuntimeEnvironment.getApplication()).request(method, params, ok,
				error -> { throw new AssertionError(error); });
		waitFor(() -> reply.get() != null);
		return reply.get();
	}

	/** Adds a patient (usertype 0) or relative (1) to the server, as the seed file does; returns the id. */
	protected int seedUser(String realname, int usertype) {
		String mobile = newMobile();
		JsonObject user = new JsonObject();
		user.addProperty("RealName", realname);
		user.addProperty("usertype", usertype);
		user.addProperty("Mobile", mobile);
		JsonObject seed = new JsonObject();
		seed.add("users", new JsonArray());
		seed.getAsJsonArray("users").add(user);
		server.store.load(seed);
		return server.store.doctorByMobile(mobile).get("userId").getAsInt();
	}

	/** Makes two users friends: a request from the first, accepted by the second. */
	protected static void makeFriends(int from, int to) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", from);
		params.put("friendid", to);
		params.put("usertype", 2);
		assertEquals(1, request("set.doctor.friend", params).getDataOne(RespRet.class).getState());
		params.clear();
		params.put("userid", to);
		List<FriendApply> invitations = Resp.gson.fromJson(request("get.friend.invitation", params).data,
				new TypeToken<List<FriendApply>>() {}.getType());
		FriendApply last = invitations.get(invitations.size() - 1);
		params.put("usertype", last.getUsertype());
		params.put("id", last.getId());
		params.put("type", 1);
		assertEquals(1, request("set.friend.invitation", params).getDataOne(RespRet.class).getState());
	}

	/** Registers a doctor through the app's SMS-code and register calls; returns the user id. */
	protected int registerDoctor(String mobile, String password) {
		Map<String, Object> params = new HashMap<>();
		params.put("mobile", mobile);
		params.put("type", 0);
		assertEquals(1, request("set.sms.sendcode", params).getDataOne(RegisterRet.class).getState());
		params.put("code", server.store.lastCode(mobile));
		params.put("password", password);
		RegisterRet ret = request("set.doctor.register", params).getDataOne(RegisterRet.class);
		assertEquals(1, ret.getState());
		return ret.userid;
	}

	/**
	 * Cancels the requests an earlier test left in flight: their answers, posted to a main looper
	 * that Robolectric has since emptied, would never be handled.
	 */
	@Before
	public void cancelEarlierRequests() {
		HttpManager.getInstance(RuntimeEnvironment.getApplication()).getQueue().cancelAll(request -> true);
	}

	/** The methods called after the first from, copied at once, as the server goes on adding calls. */
	protected List<String> callsSince(int from) {
		List<String> all = new ArrayList<>(server.store.calls);
		return all.subList(from, all.size());
	}

	/** Runs the main looper until no request the app sent for this method waits for its answer. */
	protected static void settle(String method) {
		RequestQueue queue = HttpManager.getInstance(RuntimeEnvironment.getApplication()).getQueue();
		waitFor(() -> {
			AtomicInteger waiting = new AtomicInteger();
			// cancelAll shows the filter each request in flight; this filter cancels none.
			queue.cancelAll(request -> {
				if (!request.isCanceled() && request.getUrl().contains("method=" + method + "&")) {
					waiting.incrementAndGet();
				}
				return false;
			});
			return waiting.get() == 0;
		});
	}
}
