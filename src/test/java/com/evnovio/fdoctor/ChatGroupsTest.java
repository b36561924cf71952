package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.group.GroupChatActivity;
import com.evnovio.fdoctor.group.GroupListActivity;
import com.evnovio.fdoctor.group.GroupSearchActivity;
import com.evnovio.fdoctor.group.MemberPickActivity;
import com.evnovio.fdoctor.model.GroupListRet;
import com.evnovio.fdoctor.model.SendResult;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChatGroupsTest extends AppTestSupport {

	/** Another doctor creates a group with these members; returns its id. */
	static int createGroup(int owner, String name, int... members) {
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
		return request("set.chat.group", params).getDataOne(SendResult.class).getCurid();
	}

	/** The patients tab's second row (listed once the refresh has loaded a friend): the group list. */
	static ActivityController<GroupListActivity> openGroupList(MainActivity main) {
		click(main, R.id.header_left_icon);
		click(main, R.id.main_tab_patient);
		ListView list = main.findViewById(R.id.listInfo);
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(null, 1, 1);
		return follow(main, GroupListActivity.class);
	}

	/** Taps a row of a list, as the list's item click listener sees it. */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	static String rowText(ListView list, int position, int textId) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
	}

	/** The group chat the activity opened, by the groupInfo it was given. */
	static GroupListRet openedGroup(Activity from) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), next.getComponent().getClassName());
		return (GroupListRet) next.getSerializableExtra("groupInfo");
	}

	private int me() {
		return prefs("login").getInt("userId", -1);
	}

	@Test
	public void theGroupListShowsTheDoctorsGroupsReloadsOnResumeAndOpensAChat() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int other = registerDoctor(newMobile(), "secret1");
		makeFriends(me(), other);
		int first = createGroup(other, "心内科会诊", me());
		ActivityController<GroupListActivity> groups = openGroupList(main);
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("心内科会诊", rowText(list, 0, R.id.groupName));

		createGroup(other, "外科病例讨论", me());
		groups.pause().resume();
		waitFor(() -> list.getAdapter().getCount() == 2);
		tapRow(list, 0);
		GroupListRet opened = openedGroup(groups.get());
		assertEquals(first, opened.getGroupid());
		assertEquals("心内科会诊", opened.getName());
	}

	@Test
	public void searchingFiltersTheGroupsByNameAndOpensOne() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int other = registerDoctor(newMobile(), "secret1");
		makeFriends(me(), other);
		createGroup(other, "心内科会诊", me());
		int surgery = createGroup(other, "外科病例讨论", me());
		GroupListActivity groups = openGroupList(main).get();
		click(groups, R.id.search_container);
		GroupSearchActivity search = follow(groups, GroupSearchActivity.class).get();
		ListView results = search.findViewById(R.id.groupResultList);
		type(search, R.id.groupSearch, "外科");
		waitFor(() -> results.getAdapter().getCount() == 1);
		assertEquals("外科病例讨论", rowText(results, 0, R.id.groupName));
		tapRow(results, 0);
		assertEquals(surgery, openedGroup(search).getGroupid());
	}

	@Test
	public void creatingAGroupFromFriendsOfTwoTabsOpensItsChatAndListsIt() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int doctor = registerDoctor(newMobile(), "secret1");
		int patient = seedUser("王患者", 0);
		makeFriends(me(), doctor);
		makeFriends(me(), patient);
		ActivityController<GroupListActivity> groups = openGroupList(main);
		click(groups.get(), R.id.add_new_group);
		MemberPickActivity pick = follow(groups.get(), MemberPickActivity.class).get();
		ListView members = pick.findViewById(R.id.myMemberList);
		waitFor(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
		members.getAdapter().getView(0, null, members).performClick();
		click(pick, R.id.choose_center);
		waitFor(() -> members.getAdapter().getCount() == 1 && members.getAdapter().getItem(0) != null
				&& ((com.evnovio.fdoctor.model.Friend) members.getAdapter().getItem(0)).getUserid() == patient);
		members.getAdapter().getView(0, null, members).performClick();
		click(pick, R.id.add_member);

		GroupListRet opened = openedGroup(pick);
		assertTrue(pick.isFinishing());
		Map<String, Object> params = new HashMap<>();
		params.put("groupid", opened.getGroupid());
		params.put("sortype", 0);
		List<Integer> ids = new ArrayList<>();
		for (JsonElement e : request("get.chat.user", params).data) {
			ids.add(e.getAsJsonObject().get("userid").getAsInt());
		}
		assertEquals(List.of(me(), doctor, patient), ids);
		groups.pause().resume();
		ListView list = groups.get().findViewById(R.id.groupList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("未命名", rowText(list, 0, R.id.groupName));
	}

	@Test
	public void theLetterIndexFollowsTheTabShownAfterSwitchingBack() {
		MainActivity main = logIn(newMobile(), "李医生").get();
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
		assertEquals(3, members.getAdapter().getCount());
		pick.onLetterChange("C");
		waitFor(() -> members.getSelectedItemPosition() == 2);
		assertEquals(View.VISIBLE, pick.findViewById(R.id.letter).getVisibility());
	}
}
