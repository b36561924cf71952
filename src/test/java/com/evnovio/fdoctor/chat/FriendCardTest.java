package com.evnovio.fdoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.AppTestSupport;
import com.evnovio.fdoctor.EditActivity;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.net.socket.SocketClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendCardTest extends AppTestSupport {
	private MainActivity main;
	private int me;
	private int patient;

	/** Logs in and befriends the patient 张三. */
	private void befriend() {
		main = logIn(newMobile(), "李医生").get();
		me = prefs("login").getInt("userId", -1);
		patient = seedUser("张三", 0);
		makeFriends(patient, me);
	}

	/** Opens the chat with 张三 from the patients tab. */
	private ChatActivity openChat() {
		click(main, R.id.main_tab_patient);
		click(main, R.id.choose_center);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
		patients.performItemClick(null, 4, 0);
		return follow(main, ChatActivity.class).get();
	}

	/** The patient writes first; the chat then opens on his message, before it knows who he is. */
	private FriendInfoActitity openCard() {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", patient);
		params.put("userid", me);
		params.put("usertype", 0);
		params.put("msgtype", "text");
		params.put("content", "医生您好");
		request("set.doctorchat.send", params);
		waitFor(() -> !SocketClient.socketMessages.isEmpty());
		ChatActivity chat = openChat();
		ListView messages = chat.findViewById(R.id.listview);
		waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
		messages.getAdapter().getView(0, null, messages).findViewById(R.id.iv_userhead).performClick();
		return follow(chat, FriendInfoActitity.class).get();
	}

	/** Taps the chat's tool with this label in the popup the header's right icon opens. */
	private static void tool(ChatActivity chat, String label) {
		click(chat, R.id.header_right_icon);
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			ListView tools = windows.getRootView(name).findViewById(R.id.lv_popup_list);
			for (int i = 0; tools != null && i < tools.getCount(); i++) {
				if (label.equals(((Map<?, ?>) tools.getItemAtPosition(i)).get("share_key"))) {
					tools.performItemClick(null, i, i);
					return;
				}
			}
		}
		throw new AssertionError("no tool " + label);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String mobile(int userId) {
		return server.store.doctor(userId).get("Mobile").getAsString();
	}

	/** This doctor's patient friends as the server lists them. */
	private String patientFriends() {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		params.put("usertype", 0);
		return request("get.doctor.friend", params).data.toString();
	}

	@Test
	public void anIncomingAvatarOpensTheCardWithTheFriendsDetails() {
		befriend();
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		params.put("userid", patient);
		params.put("notename", "老张");
		request("set.doctor.usernote", params);
		params.put("describe", "头痛三天");
		request("set.doctor.userdesribe", params);
		FriendInfoActitity card = openCard();
		assertEquals("张三", text(card, R.id.friend_name));
		assertEquals("老张", text(card, R.id.friend_notename));
		assertEquals("头痛三天", text(card, R.id.friend_symptom));
		assertEquals(mobile(patient), text(card, R.id.friend_mobile));
		assertEquals("删除患者", text(card, R.id.btn_delete));
		assertEquals(patient, card.getIntent().getIntExtra("userid", -1));
	}

	/** Edits one field of the card through EditActivity and hands the result back to the card. */
	private void edit(FriendInfoActitity card, int field, String value) {
		click(card, field);
		Intent request = shadowOf(card).peekNextStartedActivityForResult().intent;
		EditActivity edit = follow(card, EditActivity.class).get();
		type(edit, R.id.edit_text, value);
		click(edit, R.id.header_right);
		waitFor(edit::isFinishing);
		shadowOf(card).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	@Test
	public void theNoteAndDescriptionAreSavedForThisDoctorAndShown() {
		befriend();
		FriendInfoActitity card = openCard();
		edit(card, R.id.friend_notename, "老张");
		edit(card, R.id.friend_symptom, "头痛三天");
		assertEquals("老张", text(card, R.id.friend_notename));
		assertEquals("头痛三天", text(card, R.id.friend_symptom));
		String friends = patientFriends();
		assertTrue(friends, friends.contains("\"notename\":\"老张\"") && friends.contains("\"describe\":\"头痛三天\""));
	}

	@Test
	public void tappingTheMobileCallsIt() {
		befriend();
		FriendInfoActitity card = openCard();
		click(card, R.id.friend_mobile);
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + mobile(patient), call.getDataString());
	}

	@Test
	public void deletingTheFriendDropsHimFromConversationsAndContacts() {
		befriend();
		FriendInfoActitity card = openCard();
		assertEquals(patient, ((List<MainBean>) CacheData.readObject("near" + me)).get(0).userId1);
		click(card, R.id.btn_delete);
		ActivityController<MainActivity> next = follow(card, MainActivity.class);
		assertTrue(card.isFinishing());
		assertEquals(patient, next.getIntent().getIntExtra("deleteUserId", -1));
		assertEquals("[]", patientFriends());
		for (MainBean b : (List<MainBean>) CacheData.readObject("near" + me)) {
			assertTrue(b.userId1 != patient);
		}
	}
}
