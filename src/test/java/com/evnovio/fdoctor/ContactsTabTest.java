/*
 * Tests the contacts list on the main screen's patients tab: four fixed rows, then the friends of
 * the chosen filter grouped under letter headers, then device contacts who are not yet registered,
 * each offered an SMS invitation. Helpers log in, befriend seeded users, open the tab on the
 * doctors filter and read rows by inflating them through the adapter. Device contacts come from a
 * static list on the test application, which the class fills before all its tests and empties
 * after them. Further tests cover the letter bar and its overlay, the long-press friend menu, the
 * search screen, chat intents and avatars loading into reused rows.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.common.ui.MemberGroupMsgActivity;
import com.evnovio.fdoctor.data.provider.ChatLogProvider;
import com.evnovio.fdoctor.friend.FriendNearByActivity;
import com.evnovio.fdoctor.friend.NewFriendApplyActivity;
import com.evnovio.fdoctor.group.GroupListActivity;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.evnovio.fdoctor.search.RightCharacterListView;
import com.evnovio.fdoctor.search.SearchExcuteActivity;
import com.evnovio.fdoctor.util.Constants;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.evnovio.fdoctor.util.net.http.HttpParamTools;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest extends AppTestSupport {

	/** The device's contacts: one to invite, one already a friend, one without a number. */
	@BeforeClass
	public static void giveDeviceContacts() {
		TestMainApplication.DeviceContacts.contacts.add(new String[]{"周医生", "13800000001"});
		TestMainApplication.DeviceContacts.contacts.add(new String[]{"李娜", "13800000002"});
		// A contact with no number; tapping it at 552 yields an SMS intent with no recipient.
		TestMainApplication.DeviceContacts.contacts.add(new String[]{"孙老师", null});
	}

	@AfterClass
	public static void takeDeviceContacts() {
		// The list is static, so it is emptied to keep these contacts out of other test classes.
		TestMainApplication.DeviceContacts.contacts.clear();
	}

	/** Logs in, befriends the users and opens the patients tab, reloaded with the doctors shown. */
	private MainActivity patientsTab(int doctors, int... friendIds) {
		MainActivity main = logIn(newMobile(), "林医生").get();
		int me = prefs("login").getInt("userId", -1);
		for (int id : friendIds) {
			makeFriends(id, me);
		}
		click(main, R.id.main_tab_patient);
		// choose_left shows the doctors, so the rows after the four fixed ones are the doctor
		// friends.
		click(main, R.id.choose_left);
		// Uses at least rather than exactly, because device contacts may already follow the
		// friends.
		waitFor(() -> rows(main) != null && rows(main).getCount() >= 4 + doctors);
		return main;
	}

	private static ListAdapter rows(MainActivity main) {
		return ((ListView) main.findViewById(R.id.listInfo)).getAdapter();
	}

	private static View row(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.listInfo);
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.nickname)).getText().toString();
	}

	private static String header(View row) {
		TextView hint = row.findViewById(R.id.text_first_char_hint);
		// Null stands for a hidden header, meaning the row continues the previous letter's group.
		return hint.getVisibility() == View.VISIBLE ? hint.getText().toString() : null;
	}

	private static Intent tap(MainActivity main, int position) {
		ListView list = main.findViewById(R.id.listInfo);
		list.performItemClick(row(main, position), position, position);
		// Returns the intent the tap queued, or null when the tap started nothing.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void theTabListsFixedRowsThenFriendsByInitialAndTheFiltersReload() {
		int zhang = doctor("张伟");
		int li = doctor("李娜");
		int liu = doctor("刘洋");
		// Three doctors for the doctors filter, plus one friend of usertype 0 and one of usertype
		// 1 for the other two filters.
		MainActivity main = patientsTab(3, zhang, li, liu, seedUser("王芳", 0), seedUser("陈静", 1));
		String[] fixed = {main.getString(R.string.new_friend), main.getString(R.string.group_chat),
				main.getString(R.string.group_message), main.getString(R.string.nearby_people)};
		for (int i = 0; i < 4; i++) {
			assertEquals(fixed[i], name(row(main, i)));
		}
		assertEquals("李娜", name(row(main, 4)));
		// Sorted by initial, the two L names come first; only the first carries the L header, and
		// the Z name starts its own group.
		assertEquals("L", header(row(main, 4)));
		assertEquals("刘洋", name(row(main, 5)));
		assertNull(header(row(main, 5)));
		assertEquals("张伟", name(row(main, 6)));
		assertEquals("Z", header(row(main, 6)));

		// Each filter reloads the list, so row 4 changes to that filter's first friend.
		click(main, R.id.choose_center);
		waitFor(() -> name(row(main, 4)).equals("王芳"));
		click(main, R.id.choose_right);
		waitFor(() -> name(row(main, 4)).equals("陈静"));

		int me = prefs("login").getInt("userId", -1);
		Class<?>[] screens = {NewFriendApplyActivity.class, GroupListActivity.class,
				MemberGroupMsgActivity.class, FriendNearByActivity.class};
		// The group list screen takes the doctor's id as doctorid, while the other three fixed
		// screens take it as userId.
		String[] idExtras = {"userId", "doctorid", "userId", "userId"};
		for (int i = 0; i < 4; i++) {
			Intent started = tap(main, i);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(me, started.getIntExtra(idExtras[i], -1));
		}
	}

	@Test
	public void aTouchedLetterScrollsToItsFirstFriendAndTheOverlayKeepsTheTopFriendsLetter() {
		String[] names = {"艾伦", "白雪", "陈晨", "丁一", "范冰", "高山", "黄河", "金星", "孔明", "马力"};
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = doctor(names[i]);
		}
		MainActivity main = patientsTab(names.length, ids);
		RightCharacterListView bar = main.findViewById(R.id.rightCharacterListView);
		// Idling lets layout give the letter bar a height before the touch position is computed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Treats the bar as 27 equal bands and touches the middle of the third band; here that
		// touch selects the letter C.
		float y = bar.getHeight() * 2.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		ListView list = main.findViewById(R.id.listInfo);
		// Four fixed rows plus the A and B friends put the C friend at row 6.
		waitFor(() -> list.getFirstVisiblePosition() == 6);
		TextView overlay = overlay();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("C", overlay.getText().toString());

		// After 1.6 seconds the overlay hides but keeps its last letter.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals("C", overlay.getText().toString());
	}

	/** The letter overlay MainActivity adds to the window. */
	private static TextView overlay() {
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		TextView overlay = null;
		// Scans every window root and keeps the last TextView found; null if there is none.
		for (String name : windows.getViewRootNames()) {
			if (windows.getRootView(name) instanceof TextView) {
				overlay = (TextView) windows.getRootView(name);
			}
		}
		return overlay;
	}

	@Test
	public void deviceContactsNotYetFriendsAreInvitedBySms() {
		MainActivity main = patientsTab(1, doctor("李娜"));
		// Four fixed rows, one friend and two contacts make 7, so one of the three device contacts
		// is left off.
		waitFor(() -> rows(main).getCount() == 7);
		// The first contact row carries the invitation header instead of a letter.
		View first = row(main, 5);
		assertEquals("孙老师", name(first));
		assertEquals("以下朋友还没有注册，赶快邀请他们吧", header(first));
		assertEquals("周医生", name(row(main, 6)));

		Intent sms = tap(main, 6);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The contact's number becomes the smsto recipient.
		assertEquals("smsto:13800000001", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").startsWith("推荐！"));
		assertEquals("smsto:", tap(main, 5).getDataString());
	}

	@Test
	public void theFriendMenuDeletesAFriendAndClearsAChatLog() {
		int zhang = doctor("张伟");
		MainActivity main = patientsTab(2, zhang, doctor("李娜"));
		ContentValues log = new ContentValues();
		log.put("msgid", "1");
		log.put("text", "你好");
		log.put("date", String.valueOf(System.currentTimeMillis()));
		log.put("isdelete", 0);
		log.put("userid", String.valueOf(zhang));
		// Inserts a chat log row for the friend that stays, so the clear action below has
		// something to mark.
		main.getContentResolver().insert(ChatLogProvider.CONTENT_URI, log);

		ListView list = main.findViewById(R.id.listInfo);
		// Row 4 is the L friend, the first after the fixed rows.
		list.getOnItemLongClickListener().onItemLongClick(list, row(main, 4), 4, 4);
		ActivityController<MenuActivity> menu = follow(main, MenuActivity.class);
		click(menu.get(), R.id.delete_friend);
		// The menu only sets its result code; the main screen acts on it once the result is handed
		// over below.
		assertEquals(Constants.PATIENT_LIST_MENU_DELETE, shadowOf(menu.get()).getResultCode());
		shadowOf(main).receiveResult(menu.get().getIntent(), Constants.PATIENT_LIST_MENU_DELETE,
				shadowOf(menu.get()).getResultIntent());
		// One row fewer than the 8 before the delete, and the Z friend now sits at row 4.
		waitFor(() -> rows(main).getCount() == 5 + 2);
		assertEquals("张伟", name(row(main, 4)));

		list.getOnItemLongClickListener().onItemLongClick(list, row(main, 4), 4, 4);
		menu = follow(main, MenuActivity.class);
		click(menu.get(), R.id.clear_chat_log);
		shadowOf(main).receiveResult(menu.get().getIntent(), Constants.PATIENT_LIST_MENU_CLEAR,
				shadowOf(menu.get()).getResultIntent());
		// The row is looked up by id 1, assuming the inserted row got that id; clearing marks
		// isdelete as 1 and keeps the row.
		try (Cursor c = main.getContentResolver().query(ContentUris.withAppendedId(ChatLogProvider.CONTENT_URI, 1),
				null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(c.getColumnIndex("isdelete")));
		}
	}

	@Test
	public void theSearchFiltersFriendsByNameAndOpensTheChat() {
		int zhang = doctor("张伟");
		MainActivity main = patientsTab(2, zhang, doctor("李娜"));
		Map<String, Object> note = new HashMap<>();
		note.put("doctorid", prefs("login").getInt("userId", -1));
		note.put("userid", zhang);
		note.put("notename", "老张");
		request("set.doctor.usernote", note);
		// Reselecting the filter reloads the list with the note now set.
		click(main, R.id.choose_left);
		// The note name is shown before the real name, and the friend now sorts by the note into
		// row 5.
		waitFor(() -> name(row(main, 5)).equals("老张(张伟)"));
		click(main, R.id.search_container);
		SearchExcuteActivity search = follow(main, SearchExcuteActivity.class).get();
		ListView results = search.findViewById(R.id.listInfo_excute);
		assertEquals(2, results.getAdapter().getCount());
		type(search, R.id.search_input_field, "老张");
		// Filtering is checked without waiting, so it happens at once as the text is typed.
		assertEquals(1, results.getAdapter().getCount());

		results.performItemClick(null, 0, 0);
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(zhang, chat.getIntExtra("userid", -1));
		// The chat is titled with the note rather than the real name.
		assertEquals("老张", chat.getStringExtra("name"));
		assertEquals(zhang, ((HomePatientInfo) chat.getSerializableExtra("friend")).getUserId());
		assertEquals(2, chat.getIntExtra("usertype", -1));
		click(search, R.id.cancel_search);
		assertTrue(search.isFinishing());
	}

	@Test
	public void tappingAFriendOpensTheChatWithThem() {
		int zhang = doctor("张伟");
		MainActivity main = patientsTab(1, zhang);
		Intent chat = tap(main, 4);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(prefs("login").getInt("userId", -1), chat.getIntExtra("doctorid", -1));
		assertEquals(zhang, chat.getIntExtra("userid", -1));
		assertEquals(2, chat.getIntExtra("usertype", -1));
		assertEquals("张伟", chat.getStringExtra("name"));
		assertEquals("0", chat.getStringExtra("lastmsgid"));
		assertEquals(zhang, ((HomePatientInfo) chat.getSerializableExtra("friend")).getUserId());
	}

	@Test
	public void aFriendWhoGaveNoNameIsListedBeforeTheDeviceContacts() {
		MainActivity main = patientsTab(2, registerDoctor(newMobile(), "secret1"), doctor("王医生"));
		// The friend without a name sorts first, and all three device contacts are listed: 4 + 2 +
		// 3 = 9 rows.
		waitFor(() -> rows(main).getCount() == 4 + 2 + 3);
		assertEquals("", name(row(main, 4)));
		assertEquals("王医生", name(row(main, 5)));
		assertEquals("李娜", name(row(main, 6)));
	}

	/** Gives the user an uploaded picture as his icon. */
	private static void giveIcon(int userId) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 40x40 bitmap is encoded as JPEG to serve as an upload.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		AtomicReference<String> url = new AtomicReference<>();
		HttpManager.getInstance(RuntimeEnvironment.getApplication()).post("set.picture.add", new HashMap<>(),
				"img=" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP).replace("+", "|JH|"),
				r -> url.set(Resp.fromJson(HttpParamTools.getJson(r)).data.get(0).getAsJsonObject().get("spath").getAsString()),
				e -> { throw new AssertionError(e); });
		waitFor(() -> url.get() != null);
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", userId);
		params.put("icon", url.get());
		request("update.doctor.information", params);
	}

	/** The resource the row's portrait shows, or -1 for a loaded picture. */
	private static int portrait(View row) {
		Drawable shown = ((ImageView) row.findViewById(R.id.portrait)).getDrawable();
		// Robolectric reports -1 for a drawable not created from a resource, so -1 means a
		// downloaded picture and 0 means no drawable at all.
		return shown == null ? 0 : shadowOf(shown).getCreatedFromResId();
	}

	/** Lets the images on their way arrive until the row shows a loaded picture. */
	private static void waitForPicture(View row) {
		waitFor(() -> {
			// Each poll runs the main looper for 100 ms so image callbacks posted to it can land.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return portrait(row) == -1;
		});
	}

	@Test
	public void aReusedRowShowsTheAvatarOfWhomItNowShows() {
		int zhang = doctor("张伟");
		giveIcon(zhang);
		MainActivity main = patientsTab(2, zhang, doctor("李娜"));
		// Two friends and two device contacts follow the four fixed rows; row 5 is the friend with
		// the icon and rows 6 and 7 are contacts.
		waitFor(() -> rows(main).getCount() == 4 + 2 + 2);
		ListView list = main.findViewById(R.id.listInfo);
		View first = list.getChildAt(0);
		View second = list.getChildAt(1);
		// A row still fetching 张伟's avatar is reused for a device contact; another row fetches it too.
		rows(main).getView(5, first, list);
		rows(main).getView(6, first, list);
		rows(main).getView(5, second, list);
		waitForPicture(second);
		// The first row was reused for a contact while its fetch was pending, so it must keep the
		// default avatar when that picture arrives.
		assertEquals(R.drawable.default_avatar_shadow, portrait(first));
		rows(main).getView(4, second, list);
		// Reusing the row that shows the picture for the friend without an icon must reset it to
		// the default at once.
		assertEquals(R.drawable.default_avatar_shadow, portrait(second));

		click(main, R.id.search_container);
		SearchExcuteActivity search = follow(main, SearchExcuteActivity.class).get();
		ListView results = search.findViewById(R.id.listInfo_excute);
		// The search lists both friends; its row 1 is the friend with the icon.
		waitFor(() -> results.getChildCount() == 2);
		View row = results.getChildAt(0);
		results.getAdapter().getView(1, row, results);
		waitForPicture(row);
		results.getAdapter().getView(0, row, results);
		assertEquals(R.drawable.default_avatar_shadow, portrait(row));
	}
}
