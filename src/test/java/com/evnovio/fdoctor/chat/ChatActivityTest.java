package com.evnovio.fdoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends AppTestSupport {
	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;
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
		friend = registerDoctor(newMobile(), "secret2");
		Map<String, Object> details = new HashMap<>();
		details.put("doctorid", friend);
		details.put("realname", "王医生");
		request("update.doctor.information", details);
		makeFriends(friend, me);
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
	}

	/** Opens the chat with the friend from the patients tab. */
	private ChatActivity reopenChat() {
		((ListView) main.findViewById(R.id.listInfo)).performItemClick(null, 4, 0);
		return follow(main, ChatActivity.class).get();
	}

	private static ListView messages(ChatActivity chat) {
		return chat.findViewById(R.id.listview);
	}

	private static int count(ChatActivity chat) {
		return messages(chat).getAdapter() == null ? 0 : messages(chat).getAdapter().getCount();
	}

	private static View row(ChatActivity chat, int position) {
		return messages(chat).getAdapter().getView(position, null, messages(chat));
	}

	/** The stored rows of the conversation with this message id. */
	private int stored(ChatActivity chat, int msgid) {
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
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", friend);
		params.put("userid", me);
		params.put("usertype", 2);
		params.put("msgtype", "text");
		params.put("content", text);
		return request("set.doctorchat.send", params).getDataOne(SendResult.class).getCurid();
	}

	/** The id of the last message between the two, as the server's history gives it. */
	private static int lastIdBetween(int doctorId, int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		params.put("userid", userId);
		params.put("usertype", 2);
		params.put("lastmsgid", 0);
		return Resp.gson.fromJson(request("get.user.chatlog", params).data, ChatLog[].class)[0].getId();
	}

	@Test
	public void typedTextIsSentShownOnTheRightAndStoredWithItsId() {
		ChatActivity chat = openChat();
		assertEquals("王医生", ((TextView) chat.findViewById(R.id.header_title)).getText().toString());
		EditText input = chat.findViewById(R.id.et_Content);
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertTrue(messages(chat).getAdapter() == null || messages(chat).getAdapter().getCount() == 0);

		input.setText("您好");
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", input.getText().toString());
		assertFalse(message(chat, 0).getMsgType());
		assertEquals("您好", message(chat, 0).getText());
		Cursor c = chat.getContentResolver().query(ChatLogProvider.CONTENT_URI, null, "userid = ?",
				new String[]{String.valueOf(friend)}, null);
		waitFor(() -> c.requery() && c.moveToFirst());
		assertEquals("您好", c.getString(c.getColumnIndex("text")));
		assertEquals(String.valueOf(lastIdBetween(me, friend)), c.getString(c.getColumnIndex("msgid")));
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ViewPager pages = chat.findViewById(R.id.vp_Expression);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_ExpressionSend).getVisibility());
		((ViewGroup) pages.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("[微笑]", ((EditText) chat.findViewById(R.id.et_Content)).getText().toString());
		click(chat, R.id.btn_ExpressionSend);
		sendFromFriend("[再见]好的");
		waitFor(() -> count(chat) == 2);
		for (int i = 0; i < 2; i++) {
			Spanned text = (Spanned) ((TextView) row(chat, i).findViewById(R.id.tv_chatcontent)).getText();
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
		assertEquals(1, stored(chat, first));
	}

	@Test
	public void reopeningShowsTheStoredConversationInOrderWithTimes() {
		ChatActivity chat = openChat();
		int id = sendFromFriend("一");
		waitFor(() -> count(chat) == 1);
		// other conversations take ids until the next one has one more digit
		int other = seedUser("赵女士", 0);
		while (String.valueOf(id + 1).length() == String.valueOf(id).length()) {
			Map<String, Object> params = new HashMap<>();
			params.put("doctorid", friend);
			params.put("userid", other);
			params.put("usertype", 0);
			params.put("msgtype", "text");
			params.put("content", "-");
			id = request("set.doctorchat.send", params).getDataOne(SendResult.class).getCurid();
		}
		type(chat, R.id.et_Content, "二");
		((EditText) chat.findViewById(R.id.et_Content)).onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> stored(chat, lastIdBetween(me, friend)) == 1);
		sendFromFriend("三");
		waitFor(() -> count(chat) == 3);
		chat.finish();

		ChatActivity again = reopenChat();
		assertEquals("get.user.infomation", server.store.calls.get(server.store.calls.size() - 1));
		waitFor(() -> count(again) == 3);
		for (int i = 0; i < 3; i++) {
			assertEquals(new String[]{"一", "二", "三"}[i], message(again, i).getText());
		}
		assertFalse(message(again, 1).getMsgType());
		TextView time = row(again, 1).findViewById(R.id.tv_sendtime);
		assertEquals(View.VISIBLE, time.getVisibility());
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
		assertEquals("刚刚", ((TextView) row.findViewById(R.id.home_time)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.home_patient_msg_count)).getText().toString());

		recent.performItemClick(row, 0, 0);
		ChatActivity chat = follow(main, ChatActivity.class).get();
		waitFor(() -> count(chat) == 1);
		mainScreen.pause().resume();
		View cleared = recent.getAdapter().getView(0, null, recent);
		assertEquals(View.GONE, cleared.findViewById(R.id.home_patient_msg_count).getVisibility());
	}

	@Test
	public void aPushedMessagePostsTheNotificationOnlyWhileAtHome() {
		befriend();
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		sendFromFriend("在吗");
		waitFor(() -> shadowOf(notifications).size() == 1);
		Intent opens = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

		main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		sendFromFriend("在吗？");
		waitFor(() -> shadowOf(notifications).size() == 0);
	}
}
