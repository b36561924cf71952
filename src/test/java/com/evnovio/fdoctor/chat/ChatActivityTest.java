/*
 * Covers chat between a logged-in doctor and a doctor friend. It exercises text, expressions,
 * pictures and voice sent from the screen, and messages pushed from the friend's account through
 * the chat socket. It also checks their storage in the chat log provider, the recent-conversations
 * list on the home tab, notifications, and the socket's heartbeat and reconnection. Most tests
 * start with befriend, which sets the shared fields me and friend that the send and query helpers
 * read, so befriend must run first; reopenChat then opens the conversation. Results are checked
 * through the message adapter, the content provider, the cache and the server's recorded calls.
 */
package com.evnovio.fdoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.AppTestSupport;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.PortraitMenuActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.data.database.AudioHelper;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.DeviceInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.evnovio.fdoctor.ChatGroupsTest;
import com.evnovio.fdoctor.stubserver.ChatSocketServer;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestSupport {
	/**
	 * Kept so tests can pause and resume the home screen to make it reload its lists.
	 */
	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;
	/**
	 * Set by befriend; a test may reassign friend to send as a different account.
	 */
	private int me;
	private int friend;

	/** Logs in, makes a doctor friend named 王医生 and opens the chat with them from the patients tab. */
	private ChatActivity openChat() {
		befriend();
		return reopenChat();
	}

	/** Logs in and makes a doctor friend named 王医生, listed in the patients tab. */
	private void befriend() {
		mainScreen = logIn(newMobile(), "李医生");
		main = mainScreen.get();
		me = prefs("login").getInt("userId", -1);
		friend = doctor("王医生");
		makeFriends(friend, me);
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		// reopenChat taps position 4, so the list must grow past four rows before the friend's row
		// can be tapped.
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
	}

	/** Opens the chat with the friend from the patients tab. */
	private ChatActivity reopenChat() {
		// a pushed message reloads the list: the row is tapped once the reload is over
		waitFor(() -> main.findViewById(R.id.header_left_progress).getVisibility() == View.GONE);
		((ListView) main.findViewById(R.id.listInfo)).performItemClick(null, 4, 0);
		// Returns the started chat activity, set up for the test to use.
		return follow(main, ChatActivity.class).get();
	}

	private static ListView messages(ChatActivity chat) {
		return chat.findViewById(R.id.listview);
	}

	private static int count(ChatActivity chat) {
		// A list with no adapter yet counts as empty, so waits can start before the first load.
		return messages(chat).getAdapter() == null ? 0 : messages(chat).getAdapter().getCount();
	}

	private static View row(ChatActivity chat, int position) {
		return messages(chat).getAdapter().getView(position, null, messages(chat));
	}

	/** The stored rows of the conversation with this message id. */
	private int stored(ChatActivity chat, int msgid) {
		// Counts stored rows rather than shown messages, which reveals whether a message was
		// written more than once.
		Cursor c = chat.getContentResolver().query(ChatLogProvider.CONTENT_URI, null, "userid = ? and msgid = ?",
				new String[]{String.valueOf(friend), String.valueOf(msgid)}, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static ChatMessage message(ChatActivity chat, int position) {
		return (ChatMessage) messages(chat).getAdapter().getItem(position);
	}

	/** Sends from the other account to this doctor, as another copy of the app would. */
	private int sendFromFriend(String text) {
		return sendFromFriend("text", text);
	}

	private int sendFromFriend(String msgtype, String text) {
		// Sends from friend to me with usertype 2, the same value the history query below passes.
		return sendChat(friend, me, 2, msgtype, text);
	}

	/** The id of the last message between the two, as the server's history gives it. */
	private static int lastIdBetween(int doctorId, int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		params.put("userid", userId);
		params.put("usertype", 2);
		params.put("lastmsgid", 0);
		// Element 0 of the returned log is taken as the last message; its id is compared with the
		// msgid of the row just stored.
		return Resp.gson.fromJson(request("get.user.chatlog", params).data, ChatLog[].class)[0].getId();
	}

	@Test
	public void typedTextIsSentShownOnTheRightAndStoredWithItsId() {
		ChatActivity chat = openChat();
		assertEquals("王医生", ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
		EditText input = chat.findViewById(R.id.et_Content);
		// Sending with an empty input adds nothing to the list.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(messages(chat).getAdapter() == null || messages(chat).getAdapter().getCount() == 0);

		input.setText("您好");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A successful send clears the input. getMsgType is false for an outgoing message and true
		// for a pushed one, as the pushed-message test checks.
		assertEquals("", input.getText().toString());
		assertFalse(message(chat, 0).getMsgType());
		assertEquals("您好", message(chat, 0).getText());
		Cursor c = chat.getContentResolver().query(ChatLogProvider.CONTENT_URI, null, "userid = ?",
				new String[]{String.valueOf(friend)}, null);
		// requery reloads the cursor until the row has been written, since the store happens after
		// the send.
		waitFor(() -> c.requery() && c.moveToFirst());
		assertEquals("您好", c.getString(c.getColumnIndex("text")));
		assertEquals(String.valueOf(lastIdBetween(me, friend)), c.getString(c.getColumnIndex("msgid")));
		// The recent-conversations cache, keyed "near" plus the doctor's id, has this friend on
		// top with the sent text as its last message.
		List<MainBean> near = (List<MainBean>) CacheData.readObject("near" + me);
		assertEquals(friend, near.get(0).userId1);
		assertEquals("您好", near.get(0).topMessage);
		View row = messages(chat).getAdapter().getView(0, null, messages(chat));
		assertEquals("您好", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
	}

	@Test
	public void expressionsAreTypedSentAndShownAsImagesBothWays() {
		ChatActivity chat = openChat();
		click(chat, R.id.img_SendExpress);
		// Lets delayed main-thread work run for 600 ms before the expression panel's visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ViewPager pages = chat.findViewById(R.id.vp_Expression);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_ExpressionSend).getVisibility());
		((ViewGroup) pages.getChildAt(0)).getChildAt(0).performClick();
		// Tapping the first expression puts its code into the input instead of sending it.
		assertEquals("[微笑]", ((EditText) chat.findViewById(R.id.et_Content)).getText().toString());
		click(chat, R.id.btn_ExpressionSend);
		sendFromFriend("[再见]好的");
		waitFor(() -> count(chat) == 2);
		for (int i = 0; i < 2; i++) {
			Spanned text = (Spanned) ((TextView) row(chat, i).findViewById(R.id.tv_chatcontent)).getText();
			// Both the sent and the received message render their one expression code as exactly
			// one image span.
			assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		}
	}

	@Test
	public void aPushedMessageIsFetchedShownOnTheLeftAndStoredOnce() {
		ChatActivity chat = openChat();
		int first = sendFromFriend("请问几点门诊");
		waitFor(() -> count(chat) == 1);
		assertTrue(message(chat, 0).getMsgType());
		assertEquals("请问几点门诊", ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
		sendFromFriend("谢谢");
		waitFor(() -> count(chat) == 2);
		assertEquals("谢谢", message(chat, 1).getText());
		// The first pushed message is stored once, even though a second push followed it.
		assertEquals(1, stored(chat, first));
	}

	@Test
	public void reopeningShowsTheStoredConversationInOrderWithTimes() {
		ChatActivity chat = openChat();
		int id = sendFromFriend("一");
		waitFor(() -> count(chat) == 1);
		// other conversations take ids until the next one has one more digit
		int other = seedUser("赵女士", 0);
		// Sends filler to a third user until id + 1 has one more digit, so the next ids in this
		// chat are longer than the first one. For example, starting from 97 the loop sends twice,
		// stops at 99, and the next message gets 100. As text "100" sorts before "99", so the
		// reopened list must still come back in true order.
		while (String.valueOf(id + 1).length() == String.valueOf(id).length()) {
			id = sendChat(friend, other, 0, "text", "-");
		}
		type(chat, R.id.et_Content, "二");
		((EditText) chat.findViewById(R.id.et_Content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Waits until the sent text is stored under its server id before the friend replies.
		waitFor(() -> stored(chat, lastIdBetween(me, friend)) == 1);
		sendFromFriend("三");
		waitFor(() -> count(chat) == 3);
		chat.finish();

		ChatActivity again = reopenChat();
		// The last server call after reopening is the user information request, so no history
		// fetch followed it and the three messages come from the local store.
		assertEquals("get.user.infomation", server.store.calls.get(server.store.calls.size() - 1));
		waitFor(() -> count(again) == 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(new String[]{"一", "二", "三"}[i], message(again, i).getText());
		}
		assertFalse(message(again, 1).getMsgType());
		TextView time = row(again, 1).findViewById(R.id.tv_sendtime);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The time label of a message sent today carries the today prefix.
		assertTrue(time.getText().toString().startsWith("今天 "));
	}

	@Test
	public void aPushedMessageFromAFriendShowsInTheRecentConversations() {
		befriend();
		sendFromFriend("医生您好");
		ListView recent = main.findViewById(R.id.home_patient_list);
		waitFor(() -> recent.getAdapter().getCount() == 1);
		View row = recent.getAdapter().getView(0, null, recent);
		assertEquals("王医生", ((TextView) row.findViewById(R.id.home_patient_name)).getText().toString());
		assertEquals("医生您好", ((TextView) row.findViewById(R.id.home_top_messgae)).getText().toString());
		// the server's time is in seconds: the message is "just now" or seconds old
		assertTrue(((TextView) row.findViewById(R.id.home_time)).getText().toString().matches("刚刚|\\d秒前"));
		// The unread badge counts the single pushed message.
		assertEquals("1", ((TextView) row.findViewById(R.id.home_patient_msg_count)).getText().toString());

		recent.performItemClick(row, 0, 0);
		ChatActivity chat = follow(main, ChatActivity.class).get();
		waitFor(() -> count(chat) == 1);
		// After the chat has been opened, resuming the home screen shows the badge cleared.
		mainScreen.pause().resume();
		View cleared = recent.getAdapter().getView(0, null, recent);
		assertEquals(View.GONE, cleared.findViewById(R.id.home_patient_msg_count).getVisibility());

		// a reply from the opened chat keeps the conversation read
		EditText input = chat.findViewById(R.id.et_Content);
		input.setText("好的");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// Waits on the cache rather than the screen, since the list only shows the reply after the
		// next resume.
		waitFor(() -> "好的".equals(((List<MainBean>) CacheData.readObject("near" + me)).get(0).topMessage));
		mainScreen.pause().resume();
		View replied = recent.getAdapter().getView(0, null, recent);
		assertEquals("好的", ((TextView) replied.findViewById(R.id.home_top_messgae)).getText().toString());
		assertEquals(View.GONE, replied.findViewById(R.id.home_patient_msg_count).getVisibility());
	}

	@Test
	public void aRecycledRecentConversationRowKeepsNoOtherFriendsAvatar() {
		befriend();
		int withAvatar = friend;
		// Only the first friend gets an icon URL in the server's store.
		server.store.doctor(withAvatar).addProperty("icon", "http://127.0.0.1:8080/files/none.png");
		friend = doctor("赵医生");
		makeFriends(friend, me);
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter().getCount() > 5
				&& main.findViewById(R.id.header_left_progress).getVisibility() == View.GONE);
		sendFromFriend("在吗");
		// friend is switched back so the next message comes from the account with the icon, giving
		// two recent rows.
		friend = withAvatar;
		sendFromFriend("医生您好");
		ListView recent = main.findViewById(R.id.home_patient_list);
		waitFor(() -> recent.getAdapter().getCount() == 2);
		// The row order is not fixed here, so the row of the friend with the icon is found by its
		// userId1.
		int avatar = ((MainBean) recent.getAdapter().getItem(0)).userId1 == withAvatar ? 0 : 1;
		View row = recent.getAdapter().getView(avatar, null, recent);
		NetworkImageView icon = row.findViewById(R.id.home_patient_icon);
		assertEquals("http://127.0.0.1:8080/files/none.png", icon.getImageURL());
		// Rebinding the same row view to the other conversation must clear the icon URL to empty
		// rather than keep the first friend's.
		recent.getAdapter().getView(1 - avatar, row, recent);
		assertEquals("", icon.getImageURL());
	}

	@Test
	public void aFriendsMessagePushedAfterAGroupNoticeStillShowsInTheRecentConversations() throws ReflectiveOperationException {
		befriend();
		int group = ChatGroupsTest.createGroup(friend, "会诊", me);
		// After destroy, the test reads the server's private devices map by reflection and waits
		// until it is empty. This way the group note and the message below are sent while no
		// device is connected.
		SocketClient.destroy(true);
		Field connected = ChatSocketServer.class.getDeclaredField("devices");
		connected.setAccessible(true);
		waitFor(() -> {
			try {
				return ((Map<?, ?>) connected.get(server.chat)).isEmpty();
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		Map<String, Object> note = new HashMap<>();
		note.put("groupid", group);
		note.put("userid", friend);
		note.put("usertype", 2);
		note.put("msgtype", "text");
		note.put("contents", "下午会诊");
		request("set.chat.note", note);
		sendFromFriend("医生您好");

		// both wait for the device and arrive in one push when it connects again
		SocketClient.init(main.getApplicationContext());
		ListView recent = main.findViewById(R.id.home_patient_list);
		waitFor(() -> recent.getAdapter().getCount() == 1);
		View row = recent.getAdapter().getView(0, null, recent);
		// The friend's message must be the row's top message even though the group note arrived in
		// the same push.
		assertEquals("医生您好", ((TextView) row.findViewById(R.id.home_top_messgae)).getText().toString());
	}

	@Test
	public void aPushedMessagePostsTheNotificationOnlyWhileAtHome() {
		befriend();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// After a screen-off broadcast, a push posts one notification whose content intent opens
		// the main screen.
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		sendFromFriend("在吗");
		waitFor(() -> shadowOf(notifications).size() == 1);
		Intent opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		sendFromFriend("在吗？");
		// After screen-on, the wait is for no notification at all, so another push adds none and
		// the earlier one is gone too.
		waitFor(() -> shadowOf(notifications).size() == 0);
	}

	/** The signals the chat socket received since the given count, as "sn:signal". */
	private List<String> signalsSince(int from) {
		// Each recorded signal is an array whose first two items are joined as "sn:signal", so
		// containment checks can match a device and a signal at once.
		List<String> kinds = new ArrayList<>();
		for (String[] s : server.chat.signals.subList(from, server.chat.signals.size())) {
			kinds.add(s[0] + ":" + s[1]);
		}
		return kinds;
	}

	@Test
	public void theSocketBeatsAsksReconnectsWhenABeatFailsAndStopsOnLogOut() throws InterruptedException {
		int before = server.chat.signals.size();
		main = logIn(newMobile(), "李医生").get();
		String sn = DeviceInfo.IMEI == null ? "" : DeviceInfo.IMEI;
		// The login recorded the device serial on the doctor as LastLoginSN.
		assertEquals(sn, server.store.doctor(prefs("login").getInt("userId", -1)).get("LastLoginSN").getAsString());
		waitFor(() -> signalsSince(before).containsAll(Arrays.asList(sn + ":0", sn + ":1")));

		// the connection drops with the timer kept: the next beat (within 30 s) fails and reconnects
		SocketClient.destroy(false);
		int dropped = server.chat.signals.size();
		// Polls against the wall clock with 40 s to spare, because the heartbeat runs on a
		// java.util.Timer in real time, not on the looper.
		long end = System.currentTimeMillis() + 40000;
		while (!signalsSince(dropped).containsAll(Arrays.asList(sn + ":0", sn + ":1"))) {
			assertTrue("no reconnect", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}

		click(main, R.id.main_tab_setting);
		click(main, R.id.set_logout);
		// Logging out clears the static timer.
		waitFor(() -> SocketClient.timer == null);
	}

	@Test
	public void aChatServerThatGoesDownIsRetriedAtAPaceAndReconnectedWhenBack() throws IOException, InterruptedException {
		int before = server.chat.signals.size();
		main = logIn(newMobile(), "李医生").get();
		String sn = DeviceInfo.IMEI == null ? "" : DeviceInfo.IMEI;
		waitFor(() -> signalsSince(before).contains(sn + ":1"));
		// Keeps the first connection's heartbeat timer so the test can check later that it was
		// cancelled.
		Timer beat = SocketClient.timer;

		// the connection is reset and new ones are refused for a second
		server.chat.down();
		int down = server.chat.signals.size();
		// up sits in finally so the server never stays down for the rest of the run, even if the
		// sleep is interrupted.
		try {
			Thread.sleep(1000);
		} finally {
			server.chat.up();
		}
		// Counts the "catch" entries logged under tag CH during the second of downtime; at most
		// one shows that retries are paced and do not loop.
		long attempts = ShadowLog.getLogsForTag("CH").stream().filter(l -> l.msg.equals("catch")).count();
		assertTrue(attempts + " attempts", attempts <= 1);
		// the reset connection's heartbeat stopped with it
		assertThrows(IllegalStateException.class, () -> beat.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
		// With the server back, the client connects again and sends signal 1 as after login.
		waitFor(() -> signalsSince(down).contains(sn + ":1"));
	}

	// chat pictures and voice

	/** External storage as a device has it: mounted, with its camera folder. */
	@Before
	public void mountStorage() {
		// As a @Before method this runs before every test in the class, not only the picture and
		// voice ones.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		// Every player reports a 10000 ms duration with no preparation delay, for any source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Uploads as the other account's app does, through a POST body; returns the URL answered. */
	private static String upload(String method, String body) {
		AtomicReference<String> url = new AtomicReference<>();
		// The answer's first data element holds the stored file's address under spath; an error
		// fails the test from inside the callback.
		HttpManager.getInstance(RuntimeEnvironment.getApplication()).post(method, new HashMap<>(), body,
				r -> url.set(Resp.fromJson(HttpParamTools.getJson(r)).data.get(0).getAsJsonObject().get("spath").getAsString()),
				e -> { throw new AssertionError(e); });
		waitFor(() -> url.get() != null);
		return url.get();
	}

	private static String multipart(String content) {
		// A minimal multipart body with boundary b, carrying content as one file part.
		return "--b\r\nContent-Disposition: form-data; name=\"test.amr\"; filename=\"a.amr\"\r\n\r\n" + content + "\r\n--b--\r\n";
	}

	private static byte[] fetch(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	private static void touch(View v, int action, float y) {
		// x is fixed at 10; only the action and y vary between touches.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
	}

	/** Opens the picture menu from the chat, picks the camera and returns the camera's request. */
	private static Intent camera(ChatActivity chat) {
		click(chat, R.id.img_SendPhoto);
		PortraitMenuActivity menu = follow(chat, PortraitMenuActivity.class).get();
		click(menu, R.id.capture_image);
		// Hands the menu's result back by hand, after which the chat starts the camera intent.
		shadowOf(chat).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}

	@Test
	public void aCapturedPictureIsUploadedSentAndOpensFullSize() throws IOException {
		ChatActivity chat = openChat();
		int calls = server.store.calls.size();
		// a gallery picture the media provider holds no file for is not sent
		click(chat, R.id.img_SendPhoto);
		PortraitMenuActivity menu = follow(chat, PortraitMenuActivity.class).get();
		click(menu, R.id.pick_image);
		shadowOf(chat).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		// The gallery returns a media URI for which the provider holds no file.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent unsaved = camera(chat);
		// Deleting the output file leaves the camera result with nothing saved; the upload then
		// fails with a toast and no send call is made.
		new File(((Uri) unsaved.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
		shadowOf(chat).receiveResult(unsaved, Activity.RESULT_OK, null);
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(callsSince(calls).contains("set.doctorchat.send"));

		Intent shot = camera(chat);
		try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			// Writes a 400 by 300 JPEG to the path the camera was asked to use.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor(() -> count(chat) == 1);
		assertEquals("image", message(chat, 0).getType());
		String url = message(chat, 0).getText();
		// The picture message's text is its uploaded URL, and that URL must serve bytes.
		assertTrue(fetch(url).length > 0);
		View picture = row(chat, 0).findViewById(R.id.iv_chatimg);
		assertEquals(View.VISIBLE, picture.getVisibility());
		picture.performClick();
		ViewImageActivity full = follow(chat, ViewImageActivity.class).get();
		NetworkImageView image = full.findViewById(R.id.iv_Content);
		assertEquals(url, image.getImageURL());
		waitFor(() -> {
			// lets the screen lay out, which starts the image's fetch
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return image.getDrawable() != null;
		});
	}

	@Test
	public void heldVoiceIsRecordedUploadedAndSentOrCancelledBySlidingUp() throws IOException {
		ChatActivity chat = openChat();
		click(chat, R.id.img_ToAudio);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_Audio).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.layout_Text).getVisibility());
		View talk = chat.findViewById(R.id.img_Audio);

		touch(talk, MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_record).getVisibility());
		// Fills the recorder's current file before release, since that file is what gets uploaded;
		// ISO-8859-1 keeps each character as one byte.
		Files.write(Paths.get(chat.m_Record.getCurrentPath()), "#!AMR\nvoice".getBytes(StandardCharsets.ISO_8859_1));
		touch(talk, MotionEvent.ACTION_UP, 10);
		waitFor(() -> count(chat) == 1);
		assertEquals("audio", message(chat, 0).getType());
		assertEquals("#!AMR\nvoice", new String(fetch(message(chat, 0).getText()), StandardCharsets.ISO_8859_1));

		int uploads = Collections.frequency(server.store.calls, "set.audio.add");
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		// Releasing 1000 pixels above the press cancels: the record overlay closes and no audio
		// upload is made.
		touch(talk, MotionEvent.ACTION_UP, -1000);
		assertEquals(View.GONE, chat.findViewById(R.id.layout_record).getVisibility());
		assertEquals(uploads, Collections.frequency(server.store.calls, "set.audio.add"));

		click(chat, R.id.img_ToText);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_Text).getVisibility());
	}

	@Test
	public void closingTheChatReleasesItsVoicePlayer() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of each player created, and the last one is checked after the chat is
		// destroyed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		befriend();
		waitFor(() -> main.findViewById(R.id.header_left_progress).getVisibility() == View.GONE);
		((ListView) main.findViewById(R.id.listInfo)).performItemClick(null, 4, 0);
		// Runs the chat through pause, stop and destroy; END is the state a MediaPlayer reaches
		// once released.
		follow(main, ChatActivity.class).pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
	}

	@Test
	public void theSixtySecondLimitStopsAndSendsOnce() throws InterruptedException {
		ChatActivity chat = openChat();
		int audioUploadsBefore = Collections.frequency(server.store.calls, "set.audio.add");
		click(chat, R.id.img_ToAudio);
		View talk = chat.findViewById(R.id.img_Audio);
		touch(talk, MotionEvent.ACTION_DOWN, 10);
		// Setting the duration to 59 brings the recording to its limit, which stops it and sends
		// while the button is still held.
		chat.m_Record.setDuration(59);
		waitFor(() -> count(chat) == 1);
		assertEquals(View.GONE, chat.findViewById(R.id.layout_record).getVisibility());
		// The later release finds the dialog closed, and after half a second and an idle there is
		// still one message and one upload.
		touch(talk, MotionEvent.ACTION_UP, 10);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count(chat));
		assertEquals(1, Collections.frequency(server.store.calls, "set.audio.add") - audioUploadsBefore);
	}

	@Test
	public void receivedPicturesAndVoicesShowAndEachVoicePlaysItsOwnFile() throws IOException {
		befriend();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The picture is sent as a base64 img field with each + replaced by |JH|, and its answered
		// URL becomes the image message.
		sendFromFriend("image", upload("set.picture.add", "img=" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP).replace("+", "|JH|")));
		String first = upload("set.audio.add", multipart("#!AMR\none"));
		String second = upload("set.audio.add", multipart("#!AMR\ntwo"));
		sendFromFriend("audio", first);
		sendFromFriend("audio", second);
		// the chat opens on all three, so both voices are fetched in the same second
		ListView recent = main.findViewById(R.id.home_patient_list);
		// Waits until all three pushes are counted on the recent row before opening the chat.
		waitFor(() -> recent.getAdapter().getCount() == 1 && ((MainBean) recent.getAdapter().getItem(0)).msgCount == 3);
		ChatActivity chat = reopenChat();
		waitFor(() -> count(chat) == 3);
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.iv_chatimg).getVisibility());
		AudioHelper audios = AudioHelper.newInstance(chat);
		// Each voice URL maps to its own downloaded file, checked by its content.
		waitFor(() -> audios.getAudioByUrl(first) != null && audios.getAudioByUrl(second) != null);
		assertEquals("#!AMR\none", Files.readString(Paths.get(audios.getAudioByUrl(first)), StandardCharsets.ISO_8859_1));
		assertEquals("#!AMR\ntwo", Files.readString(Paths.get(audios.getAudioByUrl(second)), StandardCharsets.ISO_8859_1));

		// the file is stored before its download is handed to the chat: tapped again until it plays
		waitFor(() -> {
			row(chat, 1).findViewById(R.id.layout_sound).performClick();
			return ((ImageView) row(chat, 1).findViewById(R.id.img_Playing)).getDrawable() instanceof AnimationDrawable;
		});
		ImageView playing = row(chat, 1).findViewById(R.id.img_Playing);
		assertTrue(((AnimationDrawable) playing.getDrawable()).isRunning());
		// A second tap stops playback, and the animation is gone.
		row(chat, 1).findViewById(R.id.layout_sound).performClick();
		assertFalse(((ImageView) row(chat, 1).findViewById(R.id.img_Playing)).getDrawable() instanceof AnimationDrawable);
	}
}
