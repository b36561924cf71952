/*
 * Tests the doctor's own friend groups: the drop-down under the main screen's title that counts
 * all friends and lists the groups, each group's member screen, the edit screen that creates and
 * deletes groups, and moving, adding and deleting members. Each test registers a doctor and seeds
 * groups and friends through request before logging in, so screens open on a finished state.
 * Helpers open started screens with a copy of their intent, poll the drop-down by tapping the
 * header again, and read the doctor's friend links back from the server to check what each action
 * stored. register has to run first, because group, friend and link all use the id it sets.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.friendgroup.ChangeFriendGroup;
import com.evnovio.fdoctor.friendgroup.ChooseOtherFriendGroup;
import com.evnovio.fdoctor.friendgroup.CreateGroup;
import com.evnovio.fdoctor.friendgroup.EditGroup;
import com.evnovio.fdoctor.friendgroup.PopBean;
import com.evnovio.fdoctor.model.NewGroupVo;
import com.evnovio.fdoctor.model.vo.HomePatientInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class FriendGroupsTest extends AppTestSupport {

	/**
	 * JUnit makes a new instance for each test, so every test registers a doctor with its own
	 * mobile.
	 */
	private final String mobile = newMobile();
	private int me;

	/** Registers the doctor, so his friends and groups are on the server before he logs in. */
	private void register() {
		// The only place me is set; until register runs it stays 0.
		me = registerDoctor(mobile, "secret1");
	}

	/** Logs the registered doctor in from the app's start. */
	private MainActivity logIn() {
		return signIn(mobile).get();
	}

	/**
	 * As follow, but the screen gets a copy of the intent, as the platform hands one over: these
	 * screens write on their own intents and pass them on.
	 */
	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// The copied intent is what the screen gets, and setup takes it through create, start and
		// resume.
		return Robolectric.buildActivity(expected, new Intent(next)).setup();
	}

	private int group(String title) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		params.put("title", title);
		// curid of the reply is the new group's id.
		return request("set.doctor.friendgroup", params).getDataOne(NewGroupVo.class).getCurid();
	}

	/** A friend of the doctor (a seeded user of this usertype), put in the group unless it is 0. */
	private int friend(String name, int usertype, int groupId) {
		int id = seedUser(name, usertype);
		makeFriends(me, id);
		// A group id of 0 leaves the friend outside every group.
		if (groupId != 0) {
			Map<String, Object> params = new HashMap<>();
			params.put("doctorid", me);
			params.put("groupid", groupId);
			params.put("userids", id);
			request("set.doctor.movefriend", params);
		}
		return id;
	}

	/** The doctor's link to the friend on the server, or null when they are no longer friends. */
	private JsonObject link(int friendId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		for (JsonElement e : request("get.doctor.friend", params).data) {
			// Scans every friend link; null at the end means the friendship is gone, as the delete
			// test checks.
			if (e.getAsJsonObject().get("userid").getAsInt() == friendId) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static PopupWindow popup() {
		// The latest popup the application recorded, showing or not.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The group titles a list shows. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		// The null check keeps this from failing before the adapter is set; the list is then
		// empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((PopBean) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** The members a group's screen lists. */
	private static List<String> members(ChangeFriendGroup screen) {
		ListView list = screen.findViewById(R.id.friends_group);
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((HomePatientInfo) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Taps the header title until the groups drop-down shows what is wanted (it is built from the
	 * last reply, and each tap asks again), and returns the drop-down's view.
	 */
	private static View openGroups(Activity screen, Predicate<View> wanted) {
		waitFor(() -> {
			// The drop-down reflects the reply to this tap's request; if it is not the wanted one,
			// the second tap closes it so the next poll opens a fresh one.
			click(screen, R.id.header_title);
			if (wanted.test(popup().getContentView())) {
				return true;
			}
			click(screen, R.id.header_title);
			return false;
		});
		return popup().getContentView();
	}

	private static void tapRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Passes the adapter's item id, unlike the chat tests, which pass the position.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	/** Opens the group from the main screen's drop-down and waits for its members. */
	private ActivityController<ChangeFriendGroup> openGroup(MainActivity main, String title, String... members) {
		ListView groups = openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).contains(title))
				.findViewById(R.id.friend_lv);
		// The title was waited for above, so indexOf finds a real row.
		tapRow(groups, titles(groups).indexOf(title));
		ActivityController<ChangeFriendGroup> screen = open(main, ChangeFriendGroup.class);
		// The members must match the given names in that exact order.
		waitFor(() -> members(screen.get()).equals(Arrays.asList(members)));
		settle("get.doctor.friend");
		return screen;
	}

	/** Long-presses the member as the list hands it on, which brings up the sheet. */
	private static View longPress(ChangeFriendGroup screen, int position) {
		ListView list = screen.findViewById(R.id.friends_group);
		// No row view is passed: the listener gets only the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		return popup().getContentView();
	}

	@Test
	public void theDropDownCountsTheFriendsListsTheGroupsAndOpensOneOrTheEditScreen() {
		register();
		int colleagues = group("同事");
		group("同学");
		friend("王医生", 2, colleagues);
		friend("赵医生", 2, 0);
		MainActivity main = logIn();

		// The count includes the friend in no group, so it covers all friends rather than grouped
		// ones.
		View drop = openGroups(main, v -> text(v, R.id.text_msg).equals("全部(2)"));
		ListView groups = drop.findViewById(R.id.friend_lv);
		assertEquals(Arrays.asList("同事", "同学"), titles(groups));
		tapRow(groups, 0);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(ChangeFriendGroup.class.getName(), opened.getComponent().getClassName());
		// The group's title travels as group_name, and its id under the friend_group_title key.
		assertEquals("同事", opened.getStringExtra("group_name"));
		assertEquals(colleagues, opened.getIntExtra("friend_group_title", 0));

		// text_group in the drop-down opens the edit screen.
		openGroups(main, v -> true).findViewById(R.id.text_group).performClick();
		EditGroup edit = open(main, EditGroup.class).get();
		assertEquals(Arrays.asList("同事", "同学"), titles(edit.findViewById(R.id.friends_group)));
	}

	@Test
	public void aGroupListsItsMembersSwitchesGroupFromTheTitleAndOpensTheChat() {
		register();
		int colleagues = group("同事");
		int classmates = group("同学");
		friend("王医生", 2, colleagues);
		int zhao = friend("赵医生", 2, classmates);
		friend("钱医生", 2, classmates);
		ChangeFriendGroup screen = openGroup(logIn(), "同事", "王医生").get();
		assertEquals("同事", text(screen, R.id.header_title));

		// The drop-down counts the members this screen loaded.
		View drop = openGroups(screen, v -> text(v, R.id.text_msg).equals("全部(1)"));
		// Row 1 is the second group, whose two members the new screen must load.
		tapRow(drop.findViewById(R.id.friend_lv), 1);
		ChangeFriendGroup other = open(screen, ChangeFriendGroup.class).get();
		assertEquals("同学", text(other, R.id.header_title));
		waitFor(() -> members(other).size() == 2);
		assertTrue(members(other).containsAll(Arrays.asList("赵医生", "钱医生")));

		// The member order is not fixed, so the row is found by name.
		tapRow(other.findViewById(R.id.friends_group), members(other).indexOf("赵医生"));
		Intent chat = shadowOf(other).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(zhao, chat.getIntExtra("userid", 0));
		assertEquals(2, chat.getIntExtra("usertype", -1));
		assertEquals("赵医生", chat.getStringExtra("name"));
		assertEquals(me, chat.getIntExtra("doctorid", 0));
	}

	@Test
	public void aNewGroupTakesTheFriendsPickedForIt() {
		register();
		group("同事");
		int zhang = friend("张三", 0, 0);
		friend("李四", 0, 0);
		int wang = friend("王五", 0, 0);
		MainActivity main = logIn();
		openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).size() == 1).findViewById(R.id.text_group)
				.performClick();
		EditGroup edit = open(main, EditGroup.class).get();
		click(edit, R.id.RelativeLayout1);
		CreateGroup create = open(edit, CreateGroup.class).get();
		// The name is typed with spaces around it; the edit screen later lists it trimmed.
		type(create, R.id.phoneET, " 老病号 ");
		click(create, R.id.header_right);

		MemberPickerActivity picker = open(create, MemberPickerActivity.class).get();
		// The create screen finishes once it has handed over to the picker.
		assertTrue(create.isFinishing());
		ListView people = picker.findViewById(R.id.listInfo);
		waitFor(() -> people.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			// Picks every friend but one, so only the picked two should land in the new group.
			if (!text(people.getChildAt(i), R.id.nickname).equals("李四")) {
				people.getChildAt(i).performClick();
			}
		}
		click(picker, R.id.header_right);
		// The move is stored asynchronously, so the server link is polled until its group id is
		// set.
		waitFor(() -> link(wang).get("groupid").getAsInt() != 0);
		int newGroup = link(wang).get("groupid").getAsInt();
		assertEquals(newGroup, link(zhang).get("groupid").getAsInt());

		ListView groups = openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).contains("老病号"))
				.findViewById(R.id.friend_lv);
		// The new group is listed after the existing one, at row 1.
		tapRow(groups, 1);
		ChangeFriendGroup screen = open(main, ChangeFriendGroup.class).get();
		waitFor(() -> members(screen).size() == 2);
		assertTrue(members(screen).containsAll(Arrays.asList("张三", "王五")));
		openGroups(main, v -> true).findViewById(R.id.text_group).performClick();
		edit = open(main, EditGroup.class).get();
		assertEquals(Arrays.asList("同事", "老病号"), titles(edit.findViewById(R.id.friends_group)));
	}

	@Test
	public void aMovedMemberShowsInTheNewGroupAndNoLongerInTheOld() {
		register();
		int colleagues = group("同事");
		int classmates = group("同学");
		int wang = friend("王医生", 2, colleagues);
		friend("赵医生", 2, colleagues);
		friend("钱医生", 2, classmates);
		ActivityController<ChangeFriendGroup> old = openGroup(logIn(), "同事", "王医生", "赵医生");

		longPress(old.get(), 0).findViewById(R.id.btn_del_account).performClick();
		ChooseOtherFriendGroup choose = open(old.get(), ChooseOtherFriendGroup.class).get();
		// Confirming before a group is picked moves nobody.
		click(choose, R.id.header_right_txt);
		// Waits half a second of wall time so any move the early confirm started would show on the
		// server.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertNull(shadowOf(choose).peekNextStartedActivity());
		assertEquals(colleagues, link(wang).get("groupid").getAsInt());
		ListView groups = choose.findViewById(R.id.friends_group);
		// Picks the target group by title, then confirms the move.
		tapRow(groups, titles(groups).indexOf("同学"));
		click(choose, R.id.header_right_txt);

		ChangeFriendGroup moved = open(choose, ChangeFriendGroup.class).get();
		// The move is already on the server when the new group's screen opens.
		assertEquals(classmates, link(wang).get("groupid").getAsInt());
		assertEquals("同学", text(moved, R.id.header_title));
		waitFor(() -> members(moved).size() == 2);
		assertTrue(members(moved).containsAll(Arrays.asList("王医生", "钱医生")));
		// The old group's screen drops the moved member once it reloads on resume.
		old.pause().resume();
		waitFor(() -> members(old.get()).equals(Arrays.asList("赵医生")));
	}

	@Test
	public void aDeletedGroupLeavesTheListsAndItsMembersStayFriends() {
		register();
		group("同事");
		int classmates = group("同学");
		int zhao = friend("赵医生", 2, classmates);
		MainActivity main = logIn();
		openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).size() == 2).findViewById(R.id.text_group)
				.performClick();
		EditGroup edit = open(main, EditGroup.class).get();
		ListView groups = edit.findViewById(R.id.friends_group);

		// Position 1 is the second group, the one holding the friend.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> titles(groups).size() == 1);
		assertEquals(Arrays.asList("同事"), titles(groups));
		// The friend stays linked with group id 0 instead of being removed.
		assertEquals(0, link(zhao).get("groupid").getAsInt());
		openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).equals(Arrays.asList("同事")));
	}

	@Test
	public void aFriendDeletedOnAGroupsScreenLeavesTheGroupAndTheContacts() {
		register();
		int colleagues = group("同事");
		int wang = friend("王医生", 2, colleagues);
		friend("赵医生", 2, colleagues);
		ChangeFriendGroup screen = openGroup(logIn(), "同事", "王医生", "赵医生").get();

		// The cannel_back button of the sheet deletes the friend rather than just leaving the
		// group.
		longPress(screen, 0).findViewById(R.id.cannel_back).performClick();
		// The next member is long-pressed before the reply comes.
		longPress(screen, 1);
		waitFor(() -> members(screen).size() == 1);
		assertEquals(Arrays.asList("赵医生"), members(screen));
		assertEquals("删除成员成功", ShadowToast.getTextOfLatestToast());
		// The friendship itself is gone on the server, not only the group membership.
		assertNull(link(wang));
	}

	@Test
	public void twoGroupsDeletedOneRightAfterTheOtherBothGo() {
		register();
		group("同事");
		group("同学");
		group("病友");
		MainActivity main = logIn();
		openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).size() == 3).findViewById(R.id.text_group)
				.performClick();
		ListView groups = open(main, EditGroup.class).get().findViewById(R.id.friends_group);
		// The second group is long-pressed and confirmed before the reply to the first delete.
		for (int position = 0; position < 2; position++) {
			groups.getOnItemLongClickListener().onItemLongClick(groups, null, position, position);
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs main-looper tasks one at a time until the dialog is gone, without letting the
			// delete reply arrive, so the list still shows all three groups for the next long
			// press.
			while (confirm.isShowing()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		waitFor(() -> titles(groups).size() == 1);
		// Positions 0 and 1 were the first two groups, so only the third remains, both on the
		// screen and on the server.
		assertEquals(Arrays.asList("病友"), titles(groups));
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", me);
		JsonArray left = request("get.doctor.friendgroup", params).data;
		assertEquals(1, left.size());
		assertEquals("病友", left.get(0).getAsJsonObject().get("title").getAsString());
	}

	@Test
	public void membersAddedOnAGroupOpenedFromTheEditScreenGoIntoThatGroup() {
		register();
		group("同事");
		int classmates = group("同学");
		int zhang = friend("张三", 0, 0);
		MainActivity main = logIn();
		openGroups(main, v -> titles(v.findViewById(R.id.friend_lv)).size() == 2).findViewById(R.id.text_group)
				.performClick();
		EditGroup edit = open(main, EditGroup.class).get();
		tapRow(edit.findViewById(R.id.friends_group), 1);
		ChangeFriendGroup screen = open(edit, ChangeFriendGroup.class).get();
		assertEquals("同学", text(screen, R.id.header_title));

		// On a group's screen this button opens the picker that adds members to that group.
		click(screen, R.id.header_right_txt);
		MemberPickerActivity picker = open(screen, MemberPickerActivity.class).get();
		ListView people = picker.findViewById(R.id.listInfo);
		waitFor(() -> people.getChildCount() == 1);
		settle("get.doctor.friend");
		people.getChildAt(0).performClick();
		// the pick still shows when the list comes back from another tab, and a tab's list that
		// comes after the tab was left stays off the tab shown
		click(picker, R.id.choose_center);
		click(picker, R.id.choose_left);
		settle("get.doctor.friend");
		// The left tab lists doctors and the only friend has usertype 0, so it must show no rows.
		waitFor(() -> people.getChildCount() == 0);
		click(picker, R.id.choose_center);
		// Back on the center tab, the friend must still be checked.
		waitFor(() -> people.getChildCount() == 1
				&& ((CheckBox) people.getChildAt(0).findViewById(R.id.checkedBtn)).isChecked());
		click(picker, R.id.header_right);
		waitFor(() -> "移动成功".equals(ShadowToast.getTextOfLatestToast()));
		// The friend lands in the group that was opened from the edit screen.
		assertEquals(classmates, link(zhang).get("groupid").getAsInt());
	}

	@Test
	public void aLongPressOnAMemberBringsUpTheSheetWithoutOpeningTheChat() {
		register();
		friend("王医生", 2, group("同事"));
		ChangeFriendGroup screen = openGroup(logIn(), "同事", "王医生").get();
		ListView list = screen.findViewById(R.id.friends_group);
		waitFor(() -> list.getChildCount() == 1);
		View row = list.getChildAt(0);
		float x = row.getWidth() / 2f;
		// Touches the middle of the first row in list coordinates.
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling two seconds passes the long-press timeout while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(popup().isShowing());
		assertTrue(popup().getContentView().findViewById(R.id.btn_del_account) != null);
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Lifting the finger after the long press must not count as a tap, so no chat is started.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
