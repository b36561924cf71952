/*
 * Drives the group-chat screens end to end under Robolectric: a logged-in doctor reaches the group
 * list from the patients tab, searches it, creates groups by picking friends on the member picker,
 * and manages a group from its settings. Static helpers seed groups through the base class's
 * request, follow each screen to the next one it starts, and read server state back with
 * memberIds, so a test can check both what a screen shows and what the server stored. Replies
 * arrive asynchronously, so every check on loaded data goes through waitFor polling. A test
 * reloads a screen by pausing and resuming its controller.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.group.GroupChatActivity;
import com.evnovio.fdoctor.group.GroupInfoActivity;
import com.evnovio.fdoctor.group.GroupListActivity;
import com.evnovio.fdoctor.group.GroupSearchActivity;
import com.evnovio.fdoctor.group.MemberPickActivity;
import com.evnovio.fdoctor.model.Friend;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.SendResult;
import com.evnovio.fdoctor.util.net.http.HttpManager;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupsTest extends AppTestSupport {

	/** Another doctor creates a group with these members; returns its id. */
	public static int createGroup(int owner, String name, int... members) {
		// Each member becomes the text of one JSON object, and joined.toString() renders the list
		// as a JSON array with ", " between items. For example, members 7 and 9 give
		// [{"id":"7","type":"2"}, {"id":"9","type":"2"}].
		List<String> joined = new ArrayList<>();
		for (int m : members) {
			joined.add("{\"id\":\"" + m + "\",\"type\":\"2\"}");
		}
		Map<String, Object> params = new HashMap<>();
		params.put("userid", owner);
		params.put("usertype", 2);
		params.put("flag", 0);
		params.put("name", name);
		params.put("joinuserids", joined.toString());
		// The owner is sent as userid, so the group belongs to that doctor, who need not be the
		// logged-in one; curid of the reply's first data item is returned as the new group's id.
		return request("set.chat.group", params).getDataOne(SendResult.class).getCurid();
	}

	/** The patients tab's second row (listed once the refresh has loaded a friend): the group list. */
	public static ActivityController<GroupListActivity> openGroupList(MainActivity main) {
		click(main, R.id.header_left_icon);
		click(main, R.id.main_tab_patient);
		ListView list = main.findViewById(R.id.listInfo);
		// The adapter appears only after the list has loaded, so the row tap below cannot land on
		// an empty list.
		waitFor(() -> list.getAdapter() != null);
		// Position 1 is the second fixed row of the tab, which ContactsTabTest shows starts
		// GroupListActivity; no row view is passed, so the tab's listener is exercised by position
		// alone.
		list.performItemClick(null, 1, 1);
		return follow(main, GroupListActivity.class);
	}

	/** Taps a row of a list, as the list's item click listener sees it. */
	public static void tapRow(ListView list, int position) {
		// Unlike a click with a null view, this builds a real row through the adapter so a
		// listener that reads the clicked view finds one; the position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String rowText(ListView list, int position, int textId) {
		// A fresh row is inflated (null convertView) rather than read from the drawn children, so
		// this works even before the list is laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	/** The group chat the activity opened, by the groupInfo it was given. */
	static GroupListRet openedGroup(Activity from) {
		// The chat may start only after a server reply, hence the polling; peek leaves the intent
		// queued, and getNextStartedActivity then consumes it so a later call sees the next start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), next.getComponent().getClassName());
		// The chat receives the whole GroupListRet as a serializable extra; callers compare its id
		// and name with what they created.
		return (GroupListRet) next.getSerializableExtra("groupInfo");
	}

	/** Opens the first group of the list in its chat, and the chat's settings once its name loaded. */
	static ActivityController<GroupInfoActivity> openSettings(GroupListActivity groups, String name) {
		ListView list = groups.findViewById(R.id.groupList);
		// This expects exactly one group, so it only suits tests in which the doctor belongs to a
		// single group.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		tapRow(list, 0);
		GroupChatActivity chat = follow(groups, GroupChatActivity.class).get();
		// Both conditions are needed: settings are built from groupData, and the header name
		// proves the loaded info reached the screen; tapping group_extend earlier could open
		// settings without the details.
		waitFor(() -> infoLoaded(chat) && name.equals(((TextView) chat.findViewById(R.id.group_name)).getText().toString()));
		click(chat, R.id.group_extend);
		return follow(chat, GroupInfoActivity.class);
	}

	/** Whether the chat has the group's details from get.chat.groupinfo, which its settings open with. */
	public static boolean infoLoaded(GroupChatActivity chat) {
		try {
			// The private field is read by reflection, so renaming it in GroupChatActivity makes
			// this throw, and the catch below turns that into a test failure.
			Field groupData = GroupChatActivity.class.getDeclaredField("groupData");
			groupData.setAccessible(true);
			return groupData.get(chat) != null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static View cell(GridView grid, int position) {
		// Builds a fresh cell, so clicks on it reach the listeners the adapter attaches in getView
		// rather than those of a drawn child.
		return grid.getAdapter().getView(position, null, grid);
	}

	/**
	 * Presses the positive button of the latest dialog Robolectric recorded; it must follow the
	 * action that shows the dialog, or it presses an older one.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The server's member ids of a group, in order. */
	static List<Integer> memberIds(int groupId) {
		// Tests compare the result with ordered lists, so they depend on the order the server
		// returns for sortype 0.
		Map<String, Object> params = new HashMap<>();
		params.put("groupid", groupId);
		params.put("sortype", 0);
		List<Integer> ids = new ArrayList<>();
		for (JsonElement e : request("get.chat.user", params).data) {
			ids.add(e.getAsJsonObject().get("userid").getAsInt());
		}
		return ids;
	}

	private int me() {
		// Gives -1 when no login is stored, so a test calls this only after logIn.
		return prefs("login").getInt("userId", -1);
	}

	@Test
	public void theGroupListShowsTheDoctorsGroupsReloadsOnResumeAndOpensAChat() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int other = doctor("王医生");
		makeFriends(me(), other);
		// Created behind the screen's back before the list opens, so the first load already holds
		// one group.
		int first = createGroup(other, "心内科会诊", me());
		ActivityController<GroupListActivity> groups = openGroupList(main);
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("心内科会诊", rowText(list, 0, R.id.groupName));

		createGroup(other, "外科病例讨论", me());
		// Pausing then resuming makes the list reload, which must pick up the second group added
		// by the server call above.
		groups.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 2);
		// After the reload, row 0 is still the first group, as the id check below proves.
		tapRow(list, 0);
		GroupListRet opened = openedGroup(groups.get());
		assertEquals(first, opened.getGroupid());
		assertEquals("心内科会诊", opened.getName());
	}

	@Test
	public void searchingFiltersTheGroupsByNameAndOpensOne() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int other = doctor("王医生");
		makeFriends(me(), other);
		createGroup(other, "心内科会诊", me());
		int surgery = createGroup(other, "外科病例讨论", me());
		GroupListActivity groups = openGroupList(main).get();
		click(groups, R.id.search_container);
		GroupSearchActivity search = follow(groups, GroupSearchActivity.class).get();
		ListView results = search.findViewById(R.id.groupResultList);
		type(search, R.id.groupSearch, "外科");
		// Only the group whose name contains the typed text should remain.
		waitFor(() -> results.getAdapter().getCount() == 1);
		assertEquals("外科病例讨论", rowText(results, 0, R.id.groupName));
		tapRow(results, 0);
		assertEquals(surgery, openedGroup(search).getGroupid());
	}

	@Test
	public void creatingAGroupFromFriendsOfTwoTabsOpensItsChatAndListsIt() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int doctor = doctor("王医生");
		int patient = seedUser("王患者", 0);
		makeFriends(me(), doctor);
		makeFriends(me(), patient);
		ActivityController<GroupListActivity> groups = openGroupList(main);
		click(groups.get(), R.id.add_new_group);
		MemberPickActivity pick = follow(groups.get(), MemberPickActivity.class).get();
		ListView members = pick.findViewById(R.id.myMemberList);
		// Only the doctor friend is listed on the tab that opens first; the patient appears after
		// choose_center.
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
		members.getAdapter().getView(0, null, members).performClick();
		click(pick, R.id.choose_center);
		// Checking the item, not just the count, matters because both tabs hold one row; waiting
		// for the count alone could pass on the old doctors list.
		waitFor(() -> members.getAdapter().getCount() == 1 && members.getAdapter().getItem(0) != null
				&& ((com.evnovio.fdoctor.model.Friend) members.getAdapter().getItem(0)).getUserid() == patient);
		// Picks the patient too, so the doctor picked on the other tab must survive the tab
		// switch.
		members.getAdapter().getView(0, null, members).performClick();
		click(pick, R.id.add_member);

		GroupListRet opened = openedGroup(pick);
		// The picker finishes itself once it has opened the new chat.
		assertTrue(pick.isFinishing());
		// The server lists the creator first, then the picks in the order they were made: doctor,
		// then patient.
		assertEquals(List.of(me(), doctor, patient), memberIds(opened.getGroupid()));
		groups.pause().resume();
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A group created without typing a name is listed under the default name the app gives it.
		assertEquals("未命名", rowText(list, 0, R.id.groupName));
	}

	@Test
	public void theLetterIndexFollowsTheTabShownAfterSwitchingBack() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		// Three friends share usertype 2 with the doctors tab shown first, and two have usertype 0
		// for the center tab.
		for (String name : new String[]{"Ann", "Bob", "Carl"}) {
			makeFriends(me(), seedUser(name, 2));
		}
		for (String name : new String[]{"Zed", "Cy"}) {
			makeFriends(me(), seedUser(name, 0));
		}
		GroupListActivity groups = openGroupList(main).get();
		click(groups, R.id.add_new_group);
		MemberPickActivity pick = follow(groups, MemberPickActivity.class).get();
		ListView members = pick.findViewById(R.id.myMemberList);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 3);
		click(pick, R.id.choose_center);
		waitFor(() -> members.getAdapter().getCount() == 2);
		click(pick, R.id.choose_left);
		// Asserted without waiting: switching back must show the doctors tab's list at once.
		assertEquals(3, members.getAdapter().getCount());
		// In the doctors list (Ann, Bob, Carl) the C entry is at position 2; if the index still
		// followed the center tab (Cy, Zed) it would pick position 0, so position 2 proves the
		// index follows the tab shown.
		pick.onLetterChange("C");
		waitFor(() -> members.getSelectedItemPosition() == 2);
		assertEquals(View.VISIBLE, pick.findViewById(R.id.letter).getVisibility());
	}

	@Test
	public void aTabsFriendsComingAfterItWasLeftStayOffTheTabShown() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int doctor = doctor("王医生");
		int patient = seedUser("王患者", 0);
		makeFriends(me(), doctor);
		makeFriends(me(), patient);
		GroupListActivity groups = openGroupList(main).get();
		click(groups, R.id.add_new_group);
		MemberPickActivity pick = follow(groups, MemberPickActivity.class).get();
		ListView members = pick.findViewById(R.id.myMemberList);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
		AtomicInteger answered = new AtomicInteger();
		// Counts only friend requests carrying sortype, which the picker sends when a tab is
		// chosen.
		RequestQueue.RequestFinishedListener<Object> picker = r -> {
			if (r.getUrl().contains("get.doctor.friend") && r.getUrl().contains("sortype")) {
				answered.incrementAndGet();
			}
		};
		RequestQueue queue = HttpManager.getInstance(pick).getQueue();
		// Registered after the first list loaded, so only the requests from the tab switches below
		// are counted.
		queue.addRequestFinishedListener(picker);
		// back on the doctors tab before the patients' list has come
		click(pick, R.id.choose_center);
		// The switch back happens before the center tab's reply arrives, so that reply comes after
		// its tab was left.
		click(pick, R.id.choose_left);
		// Waits for that one late reply to finish before checking that it did not replace the
		// doctors list.
		waitFor(() -> answered.get() == 1);
		// Removed so later requests on this queue are not counted.
		queue.removeRequestFinishedListener(picker);
		assertEquals(doctor, ((Friend) members.getAdapter().getItem(0)).getUserid());
		// Choosing the center tab again must still show its friend.
		click(pick, R.id.choose_center);
		waitFor(() -> members.getAdapter().getCount() == 1
				&& ((Friend) members.getAdapter().getItem(0)).getUserid() == patient);
	}

	@Test
	public void aConsultationFromAPatientsChatGroupsThePatientWithThePickedDoctors() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int doctor = doctor("王医生");
		int patient = seedUser("王患者", 0);
		makeFriends(me(), doctor);
		makeFriends(me(), patient);
		click(main, R.id.main_tab_patient);
		// choose_center lists the patient friends, and the wait below expects the patient at row
		// 4, just after the four fixed rows.
		click(main, R.id.choose_center);
		ListView patients = main.findViewById(R.id.listInfo);
		waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 4
				&& "王患者".equals(rowText(patients, 4, R.id.nickname)));
		patients.performItemClick(null, 4, 4);
		ChatActivity chat = follow(main, ChatActivity.class).get();
		click(chat, R.id.header_right_icon);
		// The chat's header menu is a popup window, reached through the latest one the application
		// shadow recorded.
		ListView popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_popup_list);
		// The second popup row starts the consultation picker.
		popup.performItemClick(null, 1, 1);

		MemberPickActivity pick = follow(chat, MemberPickActivity.class).get();
		// Both tab rows are hidden, so the picker offers only the doctors list for a consultation.
		assertEquals(View.GONE, pick.findViewById(R.id.layout01).getVisibility());
		assertEquals(View.GONE, pick.findViewById(R.id.layout02).getVisibility());
		ListView doctors = pick.findViewById(R.id.myMemberList);
		waitFor(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 1);
		doctors.getAdapter().getView(0, null, doctors).performClick();
		click(pick, R.id.add_member);
		GroupListRet opened = openedGroup(pick);
		// The group is named after the patient of the chat it was started from.
		assertEquals("患者王患者的会诊", opened.getName());
		// The patient is joined after the picked doctor, though the patient was never picked on
		// the screen.
		assertEquals(List.of(me(), doctor, patient), memberIds(opened.getGroupid()));
	}

	@Test
	public void theOwnerRenamesMutesAddsAndRemovesMembersAndDissolvesTheGroup() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int first = doctor("张医生");
		int second = doctor("王医生");
		makeFriends(me(), first);
		makeFriends(me(), second);
		// The logged-in doctor owns the group and has one member besides, so the grid below shows
		// three cells: two members plus the cell used at step 315 to add members.
		int group = createGroup(me(), "未命名", first);
		ActivityController<GroupListActivity> groups = openGroupList(main);
		ActivityController<GroupInfoActivity> settings = openSettings(groups.get(), "未命名");
		GroupInfoActivity info = settings.get();
		GridView grid = info.findViewById(R.id.memberlist);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);

		click(info, R.id.group_name_open);
		EditActivity edit = follow(info, EditActivity.class).get();
		type(edit, R.id.edit_text, "会诊群");
		click(edit, R.id.header_right);
		waitFor(edit::isFinishing);
		// Robolectric does not pass a finished activity's result back by itself, so the edit
		// screen's result is handed to the settings screen here.
		shadowOf(info).receiveResult(edit.getIntent(), Activity.RESULT_OK,
				shadowOf(edit).getResultIntent());
		assertEquals("会诊群", ((TextView) info.findViewById(R.id.group_name)).getText().toString());
		((CheckBox) info.findViewById(R.id.group_notdisturb)).performClick();
		Map<String, Object> params = new HashMap<>();
		params.put("groupid", group);
		// The not-disturb toggle is saved on the server asynchronously, so the server is polled
		// until allowdisturb reads 1.
		waitFor(() -> request("get.chat.groupinfo", params).data.get(0).getAsJsonObject().get("allowdisturb").getAsInt() == 1);
		assertEquals("会诊群", request("get.chat.groupinfo", params).data.get(0).getAsJsonObject().get("name").getAsString());

		// Cell 2 follows the two members and opens the member picker.
		cell(grid, 2).findViewById(R.id.memberPic).performClick();
		MemberPickActivity pick = follow(info, MemberPickActivity.class).get();
		ListView doctors = pick.findViewById(R.id.myMemberList);
		// Both doctor friends are listed, including the one already in the group; picking both at
		// 319 adds only the new one, since the server then holds exactly three distinct members.
		waitFor(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) {
			doctors.getAdapter().getView(i, null, doctors).performClick();
		}
		click(pick, R.id.add_member);
		waitFor(pick::isFinishing);
		assertEquals(List.of(me(), first, second), memberIds(group));
		settings.pause().resume();
		// After the reload the grid has three members plus the add cell, so four cells.
		waitFor(() -> grid.getAdapter().getCount() == 4);

		View firstCell = cell(grid, 1);
		// A long press reveals the cell's delete button, which must be visible before it is
		// tapped.
		firstCell.findViewById(R.id.memberPic).performLongClick();
		assertEquals(View.VISIBLE, firstCell.findViewById(R.id.memberDel).getVisibility());
		firstCell.findViewById(R.id.memberDel).performClick();
		confirm();
		// Removing the first member leaves two members plus the add cell.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		assertEquals(List.of(me(), second), memberIds(group));

		// For the owner this button dissolves the group, so the reloaded list has no rows.
		click(info, R.id.group_del);
		confirm();
		waitFor(info::isFinishing);
		groups.pause().resume();
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void aMemberLeavesAndTheGroupListEmpties() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int owner = doctor("王医生");
		makeFriends(me(), owner);
		int group = createGroup(owner, "外科病例讨论", me());
		ActivityController<GroupListActivity> groups = openGroupList(main);
		GroupInfoActivity info = openSettings(groups.get(), "外科病例讨论").get();
		GridView grid = info.findViewById(R.id.memberlist);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		// A member who does not own the group gets a leave button instead of a dissolve button.
		assertEquals("退出群", ((TextView) info.findViewById(R.id.group_del)).getText().toString());
		click(info, R.id.group_del);
		confirm();
		waitFor(info::isFinishing);
		// Leaving removes only this doctor, and the owner stays in the group.
		assertEquals(List.of(owner), memberIds(group));
		groups.pause().resume();
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter().getCount() == 0);
	}
}
