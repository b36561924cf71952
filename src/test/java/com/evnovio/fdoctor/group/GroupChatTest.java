/*
 * Robolectric tests of a doctor's group chat, its settings and one-to-many messages to patients.
 * joinGroup logs in and has a doctor friend create a group that holds this doctor and any extra
 * members; every test calls it first, because the other helpers read its fields. openChat opens
 * the chat from the group list, sendFrom injects a member's message through the server, and
 * messages, count, message and row read the chat's list adapter. stored counts the group's rows in
 * the local chat-log provider, so tests can check each message is kept exactly once, including
 * after the chat is reopened.
 */
package com.evnovio.fdoctor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.AppTestSupport;
import com.evnovio.fdoctor.ChatGroupsTest;
import com.evnovio.fdoctor.FriendActivity;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.PortraitMenuActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.FriendInfoActitity;
import com.evnovio.fdoctor.common.ui.MemberGroupMsgActivity;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.data.provider.GroupChatLogProvider;
import com.evnovio.fdoctor.model.ChatLog;
import com.evnovio.fdoctor.model.GroupMemberRet;
import com.evnovio.fdoctor.model.GroupMsg;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GroupChatTest extends AppTestSupport {
	/**
	 * Controller for the main screen; kept so tests can drive its lifecycle as well as its views.
	 */
	private ActivityController<MainActivity> mainScreen;
	private MainActivity main;
	private int me;
	/**
	 * The doctor friend who creates the group and sends as another member.
	 */
	private int owner;
	/**
	 * The group's id, returned by createGroup; it keys sendFrom, stored and the server queries.
	 */
	private int group;

	/** Logs in; a doctor friend, 王医生, makes a group with this doctor (and the given members). */
	private void joinGroup(int... others) {
		mainScreen = logIn(newMobile(), "李医生");
		main = mainScreen.get();
		me = prefs("login").getInt("userId", -1);
		owner = doctor("王医生");
		makeFriends(owner, me);
		int[] members = new int[others.length + 1];
		members[0] = me;
		// This doctor is always the first member, and the given ids follow in order.
		System.arraycopy(others, 0, members, 1, others.length);
		group = ChatGroupsTest.createGroup(owner, "心内科会诊", members);
	}

	/** Opens the group's chat from the group list, once its name has loaded. */
	private ActivityController<GroupChatActivity> openChat() {
		GroupListActivity groups = ChatGroupsTest.openGroupList(main).get();
		ListView list = groups.findViewById(R.id.groupList);
		// The new doctor belongs to only this group, so the list must show exactly one row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		ChatGroupsTest.tapRow(list, 0);
		ActivityController<GroupChatActivity> chat = follow(groups, GroupChatActivity.class);
		// Waits for both the group info and its name, so tests start from a fully loaded chat.
		waitFor(() -> ChatGroupsTest.infoLoaded(chat.get())
				&& "心内科会诊".equals(((TextView) chat.get().findViewById(R.id.group_name)).getText().toString()));
		return chat;
	}

	/** A member sends to the group, as another copy of the app would; returns the message id. */
	private int sendFrom(int userId, String text) {
		Map<String, Object> params = new HashMap<>();
		params.put("groupid", group);
		params.put("userid", userId);
		// Sent with usertype 2, the same value the tests use for doctor-side queries.
		params.put("usertype", 2);
		params.put("msgtype", "text");
		params.put("contents", text);
		// The server's reply carries the new message's id as curid.
		return request("set.chat.note", params).getDataOne(SendResult.class).getCurid();
	}

	private static ListView messages(GroupChatActivity chat) {
		return chat.findViewById(R.id.groupchat_listview);
	}

	private static int count(GroupChatActivity chat) {
		// 0 while the chat has not yet set its adapter.
		return messages(chat).getAdapter() == null ? 0 : messages(chat).getAdapter().getCount();
	}

	private static ChatMessage message(GroupChatActivity chat, int position) {
		return (ChatMessage) messages(chat).getAdapter().getItem(position);
	}

	private static View row(GroupChatActivity chat, int position) {
		// A null convertView makes the adapter build a fresh row, independent of what is on
		// screen.
		return messages(chat).getAdapter().getView(position, null, messages(chat));
	}

	/** The stored messages of the group, by message id. */
	private int stored(Activity activity) {
		Cursor c = activity.getContentResolver().query(GroupChatLogProvider.CONTENT_URI, null, "groupid = ?",
				new String[]{String.valueOf(group)}, null);
		int n = c.getCount();
		// The cursor is closed before returning; only the row count is kept.
		c.close();
		return n;
	}

	@Test
	public void typedTextAndExpressionsAreSentShownStoredOnceAndReopenedInOrder() {
		joinGroup();
		GroupChatActivity chat = openChat().get();
		EditText input = chat.findViewById(R.id.et_Content);
		input.setText("大家好");
		// Sending from the keyboard's send action, with no button press.
		input.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("", input.getText().toString());
		// getMsgType is false for this doctor's own message and true for a member's, as the
		// incoming test checks.
		assertFalse(message(chat, 0).getMsgType());
		assertEquals("大家好", ((TextView) row(chat, 0).findViewById(R.id.tv_chatcontent)).getText().toString());
		// The store is written asynchronously, so the test waits for the first row.
		waitFor(() -> stored(chat) == 1);

		// other groups take ids until the next message's id has more digits than the first's
		Cursor first = chat.getContentResolver().query(GroupChatLogProvider.CONTENT_URI, null, "groupid = ?",
				new String[]{String.valueOf(group)}, null);
		first.moveToFirst();
		// The first message's id is read as stored text, so its digit count is its length.
		int digits = first.getString(first.getColumnIndex("msgid")).length();
		first.close();
		int id;
		do {
			id = ChatGroupsTest.createGroup(owner, "-");
		} while (String.valueOf(id).length() == digits);
		click(chat, R.id.img_SendExpress);
		// Lets work posted on the main looper run, so the expression pager has its pages before it
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ViewPager pages = chat.findViewById(R.id.vp_Expression);
		((ViewGroup) pages.getChildAt(0)).getChildAt(0).performClick();
		click(chat, R.id.btn_ExpressionSend);
		Spanned text = (Spanned) ((TextView) row(chat, 1).findViewById(R.id.tv_chatcontent)).getText();
		// The expression is rendered as exactly one image span in the row's text.
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		waitFor(() -> stored(chat) == 2);
		// Closes the chat so the next open reloads the history from storage and the server.
		chat.finish();

		ActivityController<GroupChatActivity> reopened = openChat();
		GroupChatActivity again = reopened.get();
		waitFor(() -> count(again) == 2);
		assertEquals("大家好", message(again, 0).getText());
		// The expression is stored and reloaded as its text code, second after the text, and the
		// stored count stays 2, showing neither message was duplicated.
		assertEquals("[微笑]", message(again, 1).getText());
		assertEquals(2, stored(again));

		Map<String, Object> rename = new HashMap<>();
		rename.put("groupid", group);
		rename.put("name", "会诊群");
		request("update.chat.group", rename);
		// Restarting the same instance must reload the group info, so the new name set on the
		// server appears without reopening.
		reopened.pause().stop().restart();
		waitFor(() -> "会诊群".equals(((TextView) again.findViewById(R.id.group_name)).getText().toString()));
	}

	@Test
	public void aPictureAndAVoiceAreUploadedAndSentToTheGroup() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		// Every media source reports a 10000 ms length, so the voice row can be built without real
		// audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		joinGroup();
		GroupChatActivity chat = openChat().get();
		click(chat, R.id.img_SendPhoto);
		PortraitMenuActivity menu = follow(chat, PortraitMenuActivity.class).get();
		click(menu, R.id.capture_image);
		// The menu's result is handed to the chat by hand, after which the chat starts the camera.
		shadowOf(chat).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		Intent shot = shadowOf(chat).getNextStartedActivity();
		// Stands in for the camera by writing a 400 by 300 JPEG to the path the chat asked for in
		// EXTRA_OUTPUT.
		try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera returns OK with no data, as it does when it wrote to EXTRA_OUTPUT.
		shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
		waitFor(() -> count(chat) == 1);
		assertEquals("image", message(chat, 0).getType());
		assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.iv_chatimg).getVisibility());

		click(chat, R.id.img_ToAudio);
		View talk = chat.findViewById(R.id.img_Audio);
		// Pressing the talk button starts a recording, so the recorder's current path exists for
		// the write below.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The bytes become the recording's file, and later they must come back unchanged from the
		// server.
		Files.write(Paths.get(chat.m_Record.getCurrentPath()), "#!AMR\nvoice".getBytes(StandardCharsets.ISO_8859_1));
		// Lifting the finger ends the recording, which is then uploaded and sent.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		waitFor(() -> count(chat) == 2);
		assertEquals("audio", message(chat, 1).getType());
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.layout_sound).getVisibility());

		Map<String, Object> params = new HashMap<>();
		params.put("groupid", group);
		params.put("userid", owner);
		params.put("usertype", 2);
		params.put("lastmsgid", 0);
		// The messages are read back as the owner from id 0, so this covers what other members
		// receive.
		GroupMsg[] received = Resp.gson.fromJson(request("get.chat.note", params).data, GroupMsg[].class);
		assertEquals("image", received[0].getMsgtype());
		// The image message's content is the same text the sender shows, the URL of the uploaded
		// picture.
		assertEquals(message(chat, 0).getText(), received[0].getContent());
		assertEquals("audio", received[1].getMsgtype());
		// Downloading the voice URL must give back the exact bytes written as the recording.
		try (InputStream in = new URL(received[1].getContent()).openStream()) {
			assertEquals("#!AMR\nvoice", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
		}

		// at the 60 s limit the voice goes at once, and the finger lifted after sends it no more
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Setting the duration to 59 brings the recording to the limit described above, which
		// sends it without a finger lift.
		chat.m_Record.setDuration(59);
		waitFor(() -> count(chat) == 3);
		// Counts audio uploads so far, so the check below can catch an extra one.
		int uploads = Collections.frequency(server.store.calls, "set.audio.add");
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// Waits until pending set.audio.add calls have settled before counting again.
		settle("set.audio.add");
		assertEquals(uploads, Collections.frequency(server.store.calls, "set.audio.add"));
		assertEquals(3, count(chat));
	}

	@Test
	public void aPictureWithNoFileOrNoRoomToShrinkItIsNotSent() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		joinGroup();
		GroupChatActivity chat = openChat().get();
		// the gallery hands back a picture the media provider holds no file for
		Intent gallery = choosePhoto(chat, R.id.pick_image);
		// The content URI has no file behind it, so the picture cannot be read.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// storage goes away between the shot and its shrunken copy
		Intent shot = choosePhoto(chat, R.id.capture_image);
		try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Unmounting after the shot is written leaves the original file, but removes the storage
		// for its shrunken copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		shadowOf(chat).receiveResult(shot, Activity.RESULT_OK, null);
		// Both failures end in the upload-failed toast, with no row and no set.chat.note call to
		// the server.
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(chat));
		assertFalse(server.store.calls.contains("set.chat.note"));
	}

	/** Taps the chat's picture button and the menu's choice; returns the camera's or gallery's intent. */
	private static Intent choosePhoto(GroupChatActivity chat, int choice) {
		click(chat, R.id.img_SendPhoto);
		PortraitMenuActivity menu = follow(chat, PortraitMenuActivity.class).get();
		click(menu, choice);
		// Hands the menu's result back by hand, so the chat starts the chosen camera or gallery
		// intent, which is returned.
		shadowOf(chat).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		return shadowOf(chat).getNextStartedActivity();
	}

	@Test
	public void aMembersMessageReachesTheOpenChatAndTheHomeTabsRecentConversations() {
		joinGroup();
		ActivityController<GroupChatActivity> open = openChat();
		GroupChatActivity chat = open.get();
		sendFrom(owner, "今天下午会诊");
		// The chat must pick up the member's message while it is open.
		waitFor(() -> count(chat) == 1);
		assertTrue(message(chat, 0).getMsgType());
		// Dates of today's messages start with "今天" and a space.
		assertTrue(message(chat, 0).getDate().startsWith("今天 "));
		View row = row(chat, 0);
		assertEquals("今天下午会诊", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		// The avatar's tag holds the sender's member record, which the tap test below relies on.
		assertEquals(owner, ((GroupMemberRet) row.findViewById(R.id.iv_userhead).getTag()).getUserid());
		assertEquals(1, stored(chat));
		// Destroys the chat, so the next message arrives while no chat is open and counts as
		// unread.
		open.pause().stop().destroy();

		sendFrom(owner, "请准时参加");
		click(main, R.id.main_tab_home);
		// the first refresh loads the group, the second builds its row
		for (int i = 0; i < 2; i++) {
			// Each refresh must finish, shown by its progress view going GONE, before the next tap
			// starts another.
			waitFor(() -> main.findViewById(R.id.header_left_progress).getVisibility() == View.GONE);
			click(main, R.id.header_left_icon);
		}
		ListView recent = main.findViewById(R.id.home_patient_list);
		waitFor(() -> recent.getAdapter().getCount() == 1);
		View conversation = recent.getAdapter().getView(0, null, recent);
		assertEquals("心内科会诊", ((TextView) conversation.findViewById(R.id.home_patient_name)).getText().toString());
		// Only the message sent while the chat was closed is unread, so both the row's count and
		// the tab's count read 1.
		assertEquals("1", ((TextView) conversation.findViewById(R.id.home_patient_msg_count)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.online_consultant_msg_count)).getText().toString());

		recent.performItemClick(conversation, 0, 0);
		GroupChatActivity again = follow(main, GroupChatActivity.class).get();
		// Reopening from the home row shows both messages, and the missed one comes second.
		waitFor(() -> count(again) == 2);
		assertEquals("请准时参加", message(again, 1).getText());
		// The first message, already stored, is not stored again.
		assertEquals(2, stored(again));
	}

	@Test
	public void theSettingsBackArrowKeepsTheChatOpenAndTheOneToOneConversations() {
		joinGroup();
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		// The list has to load before the one-to-one message, so it can arrive into a populated
		// home screen.
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
		// A one-to-one message from the owner puts a single conversation into the recent list.
		sendChat(owner, me, 2, "text", "医生您好");
		ListView recent = main.findViewById(R.id.home_patient_list);
		waitFor(() -> recent.getAdapter().getCount() == 1);
		GroupChatActivity chat = openChat().get();
		click(chat, R.id.group_extend);
		GroupInfoActivity info = follow(chat, GroupInfoActivity.class).get();
		click(info, R.id.groupInfoBack);
		// The settings screen's result is handed back by hand, as the chat would receive it.
		shadowOf(chat).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		// Returning by the back arrow keeps the chat open.
		assertFalse(chat.isFinishing());
		List<MainBean> near = (List<MainBean>) CacheData.readObject("near" + me);
		// The cached recent conversations still hold the one-to-one conversation with the owner,
		// and only that one.
		assertEquals(1, near.size());
		assertEquals(owner, near.get(0).userId1);
	}

	@Test
	public void tappingAMembersAvatarOpensADoctorsOrAPatientsCard() {
		int patient = seedUser("王患者", 0);
		joinGroup(patient);
		GroupChatActivity chat = openChat().get();
		// Waits for an empty but set adapter, so both messages below arrive into a loaded chat.
		waitFor(() -> count(chat) == 0 && messages(chat).getAdapter() != null);
		sendFrom(owner, "请看病历");
		// Each send waits for its row, which fixes the rows' order as owner first, patient second.
		waitFor(() -> count(chat) == 1);
		sendFrom(patient, "好的");
		waitFor(() -> count(chat) == 2);
		row(chat, 0).findViewById(R.id.iv_userhead).performClick();
		// A doctor member's avatar opens FriendActivity for that member.
		assertEquals(owner, follow(chat, FriendActivity.class).get().getIntent().getIntExtra("userid", -1));
		row(chat, 1).findViewById(R.id.iv_userhead).performClick();
		// A patient member's avatar opens the patient card instead.
		FriendInfoActitity card = follow(chat, FriendInfoActitity.class).get();
		assertEquals(patient, card.getIntent().getIntExtra("userid", -1));
		// the note edited on the card is this doctor's
		click(card, R.id.friend_notename);
		// The note editor receives this doctor's id, so the note is saved for this doctor.
		assertEquals(me, shadowOf(card).getNextStartedActivity().getIntExtra("doctorid", -1));
	}

	@Test
	public void tappingAnotherMembersCellInTheSettingsOpensHisPage() {
		int patient = seedUser("王患者", 0);
		joinGroup(patient);
		GroupChatActivity chat = openChat().get();
		click(chat, R.id.group_extend);
		GroupInfoActivity info = follow(chat, GroupInfoActivity.class).get();
		GridView grid = info.findViewById(R.id.memberlist);
		// The settings grid has four cells for these three members.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);

		grid.getAdapter().getView(0, null, grid).findViewById(R.id.memberPic).performClick();
		Intent doctor = follow(info, FriendActivity.class).get().getIntent();
		assertEquals(owner, doctor.getIntExtra("userid", -1));
		// The doctor page gets the owner's id, this doctor's id and the owner's real name.
		assertEquals(me, doctor.getIntExtra("doctorid", -1));
		assertEquals("王医生", doctor.getStringExtra("realname"));
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.memberPic).performClick();
		// Cell 1 starts nothing.
		assertEquals(null, shadowOf(info).getNextStartedActivity());
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.memberPic).performClick();
		// Cell 2, the patient, opens the patient card.
		assertEquals(patient, follow(info, FriendInfoActitity.class).get().getIntent().getIntExtra("userid", -1));
	}

	@Test
	public void aGroupMessageGoesToTheLastPickedRecipientsOnlyAndIsListed() {
		joinGroup();
		int first = seedUser("艾患者", 0);
		int second = seedUser("白患者", 0);
		makeFriends(me, first);
		makeFriends(me, second);
		// Uses the same taps as the settings-back-arrow test before switching to the patients tab.
		click(main, R.id.header_left_icon);
		click(main, R.id.main_tab_patient);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter() != null);
		// Position 2 of the patients list opens the list of sent one-to-many messages.
		patients.performItemClick(null, 2, 2);
		MemberGroupMsgActivity sent = follow(main, MemberGroupMsgActivity.class).get();
		click(sent, R.id.addnew_frame);
		GroupMessageActivity message = follow(sent, GroupMessageActivity.class).get();
		click(message, R.id.header_right);
		// With no recipients, sending stops at this toast, before any content check.
		assertEquals("还未选择接收人", ShadowToast.getTextOfLatestToast());
		pick(message, 0);
		// Each picked name is followed by a comma.
		assertEquals("艾患者,", ((TextView) message.findViewById(R.id.group_message_receivers)).getText().toString());
		click(message, R.id.header_right);
		assertEquals("还未填写接收内容", ShadowToast.getTextOfLatestToast());
		// Neither failed attempt reached the server's group-send call.
		assertFalse(server.store.calls.contains("set.chat.groupsend"));

		// A second pick replaces the first, so only the last picked patient receives the message,
		// as the counts below check.
		pick(message, 1);
		type(message, R.id.group_message, "明天停诊");
		click(message, R.id.header_right);
		waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, received(first));
		assertEquals(1, received(second));
		// Closes the sent list so reopening it below loads it again and shows the new message.
		sent.finish();

		patients.performItemClick(null, 2, 2);
		MemberGroupMsgActivity reopened = follow(main, MemberGroupMsgActivity.class).get();
		ListView list = reopened.findViewById(R.id.msg_listInfo);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("明天停诊", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_Content)).getText().toString());
	}

	/** Picks the patient at this row in the member picker and hands the pick back. */
	private static void pick(GroupMessageActivity message, int position) {
		click(message, R.id.add_btn);
		MemberPickerActivity picker = follow(message, MemberPickerActivity.class).get();
		ListView list = picker.findViewById(R.id.listInfo);
		// Waits for both befriended patients before picking by position.
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(position, null, list).performClick();
		click(picker, R.id.header_right);
		// The picker's result is handed back as OK by hand, which sets the message screen's
		// receivers.
		shadowOf(message).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
	}

	/** The one-to-one messages this doctor sent to the user. */
	private int received(int userId) {
		Map<String, Object> params = new HashMap<>();
		// Queried from the patient's side, with doctorid as the patient and userid as this doctor,
		// from message id 0; the result is the number of log entries.
		params.put("doctorid", userId);
		params.put("userid", me);
		params.put("usertype", 2);
		params.put("lastmsgid", 0);
		return Resp.gson.fromJson(request("get.user.chatlog", params).data, ChatLog[].class).length;
	}
}
