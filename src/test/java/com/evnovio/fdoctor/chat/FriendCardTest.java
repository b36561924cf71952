/*
 * Robolectric tests of a doctor's screens for one patient friend. Each test starts with befriend,
 * which logs in a fresh doctor, seeds a patient on the replacement server and makes them friends.
 * The test then walks the UI from the patients tab into the one-to-one chat, and on to the friend
 * card, the medical history, the clinic-time tool or the referral picker. Helpers share state
 * through fields: befriend sets main, me and patient, which openChat and openCard need, and
 * referralPicker also fills doctor and pick. Assertions check both the screens and what the server
 * reports afterwards through request calls.
 */
package com.evnovio.fdoctor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.AppTestSupport;
import com.evnovio.fdoctor.EditActivity;
import com.evnovio.fdoctor.MainActivity;
import com.evnovio.fdoctor.R;
import com.evnovio.fdoctor.chat.extend.MedicalHistoryActivity;
import com.evnovio.fdoctor.common.ui.ForOtherDonctor;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.model.vo.ChatMessage;
import com.evnovio.fdoctor.stubserver.ReplacementServer;
import com.evnovio.fdoctor.task.MainBean;
import com.evnovio.fdoctor.tools.CacheData;
import com.evnovio.fdoctor.util.net.socket.SocketClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendCardTest extends AppTestSupport {
	/**
	 * Main screen returned by logIn; openChat starts every navigation from it, so befriend must
	 * run first.
	 */
	private MainActivity main;
	/**
	 * This doctor's id, read back from the "login" preferences; -1 means logIn stored none.
	 */
	private int me;
	private int patient;
	/** The doctor friend offered for a referral, and his row in the picker. */
	private int doctor;
	/**
	 * First row view of the referral picker, built by referralPicker; each performClick on it
	 * toggles that doctor's check.
	 */
	private View pick;

	/** Logs in and befriends the patient 张三. */
	private void befriend() {
		main = logIn(newMobile(), "李医生").get();
		// Read after logIn because the id only exists once the login has been stored.
		me = prefs("login").getInt("userId", -1);
		patient = seedUser("张三", 0);
		makeFriends(patient, me);
	}

	/** Opens the chat with 张三 from the patients tab. */
	private ChatActivity openChat() {
		// Switches to the patients tab before choose_center, so the listInfo found below is that
		// tab's list.
		click(main, R.id.main_tab_patient);
		click(main, R.id.choose_center);
		ListView patients = main.findViewById(R.id.listInfo);
		// The adapter can be null until the list loads, and the click below uses position 4, so at
		// least five rows must be present.
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4);
		patients.performItemClick(null, 4, 0);
		return follow(main, ChatActivity.class).get();
	}

	/** The patient writes first; the chat then opens on his message, before it knows who he is. */
	private FriendInfoActitity openCard() {
		// Sent before the chat opens, so the chat's first row is an incoming message from a sender
		// it has not yet looked up.
		sendChat(patient, me, 0, "text", "医生您好");
		// Waits until the socket client has queued the message, so the chat opened next can show
		// it.
		waitFor(() -> !SocketClient.socketMessages.isEmpty());
		ChatActivity chat = openChat();
		ListView messages = chat.findViewById(R.id.listview);
		// At least one row must exist before row 0's avatar can be built and tapped.
		waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
		// The avatar opens the card once get.user.infomation has answered, as a user's second tap does.
		waitFor(() -> messages.getAdapter().getView(0, null, messages).findViewById(R.id.iv_userhead).performClick()
				&& shadowOf(chat).peekNextStartedActivity() != null);
		// follow returns the controller for the activity the chat started, here the card with the
		// patient's details.
		return follow(chat, FriendInfoActitity.class).get();
	}

	/** Taps the chat's tool with this label in the popup the header's right icon opens. */
	private static void tool(ChatActivity chat, String label) {
		click(chat, R.id.header_right_icon);
		// The popup is its own window, outside the chat's view tree, so every root view registered
		// with WindowManagerGlobal is searched for the list.
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		for (String name : windows.getViewRootNames()) {
			ListView tools = windows.getRootView(name).findViewById(R.id.lv_popup_list);
			// Roots without the popup list give null, and the null check skips them.
			for (int i = 0; tools != null && i < tools.getCount(); i++) {
				// Each popup item is a map whose "share_key" entry holds the tool's label, so
				// labels are matched exactly.
				if (label.equals(((Map<?, ?>) tools.getItemAtPosition(i)).get("share_key"))) {
					tools.performItemClick(null, i, i);
					return;
				}
			}
		}
		// Reached only when no window holds a tool with this label.
		throw new AssertionError("no tool " + label);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String mobile(int userId) {
		// Looks the number up through the store's doctor record even for seeded patients, so tests
		// compare against the server's own "Mobile" value.
		return server.store.doctor(userId).get("Mobile").getAsString();
	}

	/** This doctor's patient friends as the server lists them. */
	private String patientFriends() {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		// usertype 0 asks for patient friends only; the result is the data array as JSON text,
		// "[]" when there are none.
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
		// The description request below reuses the same map, so it also carries the doctor id,
		// user id and note.
		request("set.doctor.usernote", params);
		params.put("describe", "头痛三天");
		request("set.doctor.userdesribe", params);
		// Both values are stored before the card opens, so the card must load them from the server
		// rather than from local edits.
		FriendInfoActitity card = openCard();
		assertEquals("张三", text(card, R.id.friend_name));
		assertEquals("老张", text(card, R.id.friend_notename));
		assertEquals("头痛三天", text(card, R.id.friend_symptom));
		assertEquals(mobile(patient), text(card, R.id.friend_mobile));
		assertEquals("删除患者", text(card, R.id.btn_delete));
		// The card is keyed by the userid extra the chat put on its intent.
		assertEquals(patient, card.getIntent().getIntExtra("userid", -1));
	}

	/** Edits one field of the card through EditActivity and hands the result back to the card. */
	private void edit(FriendInfoActitity card, int field, String value) {
		click(card, field);
		// The request intent is peeked, not taken, so follow below can still find the started
		// EditActivity; receiveResult then needs this same intent.
		Intent request = shadowOf(card).peekNextStartedActivityForResult().intent;
		EditActivity edit = follow(card, EditActivity.class).get();
		type(edit, R.id.edit_text, value);
		click(edit, R.id.header_right);
		// The editor finishes itself after saving, and only then are its result code and intent
		// final.
		waitFor(edit::isFinishing);
		// Robolectric does not deliver activity results itself, so the editor's result is handed
		// to the card by hand.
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
		// The friend list JSON is the failure message, and both fields must appear in this
		// doctor's list of patient friends.
		assertTrue(friends, friends.contains("\"notename\":\"老张\"") && friends.contains("\"describe\":\"头痛三天\""));
	}

	@Test
	public void tappingTheMobileCallsIt() {
		befriend();
		FriendInfoActitity card = openCard();
		click(card, R.id.friend_mobile);
		Intent call = shadowOf(card).getNextStartedActivity();
		// ACTION_CALL dials directly, and the data is a tel: URI built from the number the server
		// holds.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + mobile(patient), call.getDataString());
	}

	@Test
	public void deletingTheFriendDropsHimFromConversationsAndContacts() {
		befriend();
		FriendInfoActitity card = openCard();
		// The incoming message put the patient first among the recent conversations cached under
		// "near" plus the doctor id.
		assertEquals(patient, ((List<MainBean>) CacheData.readObject("near" + me)).get(0).userId1);
		click(card, R.id.btn_delete);
		// Deleting leaves the card for the main screen, passing the deleted id as deleteUserId so
		// the main screen can drop him.
		ActivityController<MainActivity> next = follow(card, MainActivity.class);
		assertTrue(card.isFinishing());
		assertEquals(patient, next.getIntent().getIntExtra("deleteUserId", -1));
		// The server's patient-friend list is now empty, and the loop below checks the cache lost
		// him too.
		assertEquals("[]", patientFriends());
		for (MainBean b : (List<MainBean>) CacheData.readObject("near" + me)) {
			assertTrue(b.userId1 != patient);
		}
	}

	@Test
	public void theMedicalHistoryListsThePatientsRecords() {
		befriend();
		// The image URL points at the replacement server's HTTP port on the host given by the
		// fdoctor.server property.
		String img = "http://" + System.getProperty("fdoctor.server") + ":" + ReplacementServer.HTTP_PORT + "/files/a.jpg";
		// Seeds two records for the patient's mobile, the first with one image and the second with
		// none; the lenient parser accepts the unquoted keys and single quotes.
		JsonObject seed = JsonParser.parseString("{histories: [{mobile: '" + mobile(patient)
				+ "', notes: '高血压复诊', addtime: '2026-12-01', imgs: [{img: '" + img + "'}]},"
				+ "{mobile: '" + mobile(patient) + "', notes: '初诊', addtime: '2026-11-20', imgs: []}]}").getAsJsonObject();
		server.store.load(seed);
		ChatActivity chat = openChat();
		// History is reached through the chat's tool popup, not from the card.
		tool(chat, "病历本");
		MedicalHistoryActivity history = follow(chat, MedicalHistoryActivity.class).get();
		ListView records = history.findViewById(R.id.listview);
		// Waits for exactly both seeded records.
		waitFor(() -> records.getAdapter().getCount() == 2);
		View first = records.getAdapter().getView(0, null, records);
		assertEquals("高血压复诊", ((TextView) first.findViewById(R.id.medical_note)).getText().toString());
		assertEquals("2026-12-01", ((TextView) first.findViewById(R.id.medical_time)).getText().toString());
		// A record with an image shows the image view, and one with none hides it with GONE, as
		// the second row checks.
		assertEquals(View.VISIBLE, first.findViewById(R.id.medical_img).getVisibility());
		View second = records.getAdapter().getView(1, null, records);
		assertEquals("初诊", ((TextView) second.findViewById(R.id.medical_note)).getText().toString());
		assertEquals(View.GONE, second.findViewById(R.id.medical_img).getVisibility());
	}

	@Test
	public void theClinicTimesAreSentAsAChatMessage() {
		befriend();
		Map<String, Object> slots = new HashMap<>();
		slots.put("doctorid", me);
		// Monday gets both AM and PM, Tuesday only AM, Wednesday only PM, and the rest neither, so
		// all four day states appear in the message checked below.
		for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
			slots.put(day + "_AM", day.equals("Monday") || day.equals("Tuesday") ? 1 : 0);
			slots.put(day + "_PM", day.equals("Monday") || day.equals("Wednesday") ? 1 : 0);
		}
		request("update.doctor.schedule", slots);
		ChatActivity chat = openChat();
		tool(chat, "发送门诊时间");
		// Expected text, with Monday 全天, Tuesday 上午, Wednesday 下午 and 休息 for each of the other
		// four days.
		String times = "您好！我的门诊时间为：星期一，全天；星期二，上午；星期三，下午；星期四，休息；星期五，休息；星期六，休息；星期日，休息。";
		ListView messages = chat.findViewById(R.id.listview);
		// The chat was empty, so the tool's message must be the only row.
		waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertEquals(times, ((ChatMessage) messages.getAdapter().getItem(0)).getText());
		Map<String, Object> params = new HashMap<>();
		// The log is read from the patient's side (doctorid is the patient, userid this doctor),
		// from message id 0, to show the message reached the server.
		params.put("doctorid", patient);
		params.put("userid", me);
		params.put("lastmsgid", 0);
		waitFor(() -> request("get.user.chatlog", params).data.toString().contains(times));
	}

	/** Befriends the doctor 王医生 too, opens the chat with 张三 and picks 转诊: only 王医生 is offered. */
	private MemberPickerActivity referralPicker() {
		befriend();
		// A second, doctor-type friend; the picker should offer him and not the patient.
		doctor = doctor("王医生");
		makeFriends(doctor, me);
		ChatActivity chat = openChat();
		tool(chat, "转诊");
		MemberPickerActivity picker = follow(chat, MemberPickerActivity.class).get();
		ListView doctors = picker.findViewById(R.id.listInfo);
		// Exactly one row proves that only doctor friends are offered.
		waitFor(() -> doctors.getAdapter().getCount() == 1);
		// Stored in the field so tests can toggle the same row's check.
		pick = doctors.getAdapter().getView(0, null, doctors);
		assertEquals("王医生", ((TextView) pick.findViewById(R.id.nickname)).getText().toString());
		return picker;
	}

	/** The referral news the server gives this doctor. */
	private static String referrals(int doctorId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		// Returns the data as JSON text; "[]" when the doctor has no referral news.
		return request("get.doctor.referral", params).data.toString();
	}

	@Test
	public void aPatientIsReferredToADoctorFriendUntilStopped() {
		MemberPickerActivity picker = referralPicker();
		pick.performClick();
		// Confirms the pick, which opens the referral status screen.
		click(picker, R.id.header_right);
		ForOtherDonctor referral = follow(picker, ForOtherDonctor.class).get();
		assertEquals("您的患者张三正在被转给王医生医生，张三的患者信息也将全部转交给王医生医生，如有变动请点击终止",
				text(referral, R.id.about_content));
		// The server creates the notice asynchronously, so the test waits for it to appear in the
		// receiving doctor's news.
		waitFor(() -> referrals(doctor).contains("李医生转诊患者张三给您"));
		// While the referral is pending, the notice carries "flag":0.
		assertTrue(referrals(doctor).contains("\"flag\":0"));

		click(referral, R.id.stop_change_doctor);
		// Stopping finishes the status screen, after which the receiving doctor has no referral
		// news left.
		waitFor(referral::isFinishing);
		assertEquals("[]", referrals(doctor));
	}

	@Test
	public void checkingAnotherDoctorAfterScrollingUnchecksTheFirst() {
		befriend();
		// Twelve doctor friends, named with letters A to L, so the picker's list is longer than
		// the screen and must recycle rows.
		for (int i = 0; i < 12; i++) {
			makeFriends(doctor("医生" + (char) ('A' + i)), me);
		}
		ChatActivity chat = openChat();
		tool(chat, "转诊");
		MemberPickerActivity picker = follow(chat, MemberPickerActivity.class).get();
		ListView doctors = picker.findViewById(R.id.listInfo);
		// Child views only exist after layout, and the click below needs row 0's view.
		waitFor(() -> doctors.getAdapter().getCount() == 12 && doctors.getChildCount() > 0);
		doctors.getChildAt(0).performClick();
		// the rows scroll away and back, their boxes taken by other rows meanwhile
		doctors.scrollListBy(5000);
		// Scrolling to the end lets the list reuse the first rows' views, with their check boxes,
		// for later positions.
		waitFor(() -> doctors.getLastVisiblePosition() == 11);
		doctors.scrollListBy(-5000);
		waitFor(() -> doctors.getFirstVisiblePosition() == 0);
		// After scrolling back, row 0 is checked, so checking row 1 must clear it; the picker
		// keeps a single choice across recycled views.
		doctors.getChildAt(1).performClick();
		assertFalse(((CheckBox) doctors.getChildAt(0).findViewById(R.id.checkedBtn)).isChecked());
		assertTrue(((CheckBox) doctors.getChildAt(1).findViewById(R.id.checkedBtn)).isChecked());
	}

	@Test
	public void anUncheckedDoctorIsNoLongerReferredTo() {
		MemberPickerActivity picker = referralPicker();
		pick.performClick();
		// The second click on the same row unchecks it, so nothing is picked.
		pick.performClick();
		click(picker, R.id.header_right);
		assertEquals("请选择转诊医生", ShadowToast.getTextOfLatestToast());
		// With no pick, the confirm only shows the toast and starts no screen.
		assertEquals(null, shadowOf(picker).getNextStartedActivity());
		// No referral target is saved; 0 is both the default and the expected value.
		assertEquals(0, prefs("m_todoctor").getInt("todoctor_id", 0));
	}
}
