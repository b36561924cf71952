/*
 * Drives the doctor's own home page and a friend's home page under Robolectric. Each test logs in,
 * seeds posts and journals with direct HttpManager calls as if from another device, opens the page
 * and checks the data its list adapter holds. write blocks until the server answers. openMyHome
 * and fromMenu follow the screen each click starts. row waits until the list has laid out a view
 * for a position. The left tab lists posts and the right tab lists journals, and both share one
 * ListView, so a test keeps its `list` reference across tab clicks.
 */
package com.evnovio.fdoctor;

import static com.evnovio.fdoctor.ProfileTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.evnovio.fdoctor.chat.ChatActivity;
import com.evnovio.fdoctor.home.DetailJournalActivity;
import com.evnovio.fdoctor.home.EditJournalActivity;
import com.evnovio.fdoctor.home.EditTwitterActivity;
import com.evnovio.fdoctor.home.MyHomeActivity;
import com.evnovio.fdoctor.home.NewJournalActivity;
import com.evnovio.fdoctor.home.NewTwitterActivity;
import com.evnovio.fdoctor.model.TwitterInfo;
import com.evnovio.fdoctor.util.net.http.HttpManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class HomePageTest extends AppTestSupport {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A post (set.doctor.shuoshuo) or journal (set.doctor.daylog) the doctor wrote on another device. */
	private static void write(int doctorId, String method, String body) {
		// Only the author's id goes in the parameters; the post or journal fields travel in the
		// form-encoded body, such as "title=...&content=...".
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		// The success listener raises this flag, and waitFor polls it, so the call returns only
		// after the server has answered; an error answer instead raises an AssertionError from its
		// callback.
		AtomicBoolean done = new AtomicBoolean();
		Response.Listener<String> ok = response -> done.set(true);
		HttpManager.getInstance(RuntimeEnvironment.getApplication()).post(method, params, body, ok,
				error -> { throw new AssertionError(error); });
		waitFor(done::get);
	}

	/**
	 * Reads the id stored under "login"; the tests call this after logIn, so it gives the
	 * logged-in doctor, and -1 means no id is stored.
	 */
	private static int myId() {
		return prefs("login").getInt("userId", -1);
	}

	private static MyHomeActivity openMyHome(MainActivity main) {
		click(main, R.id.my_homepage);
		return follow(main, MyHomeActivity.class).get();
	}

	/**
	 * Reads the adapter's data rather than a row view, so it works for positions that are not laid
	 * out on screen.
	 */
	private static TwitterInfo item(ListView list, int position) {
		return (TwitterInfo) list.getAdapter().getItem(position);
	}

	/** The row on screen at this position. */
	private static View row(ListView list, int position) {
		// Child views are indexed from the first visible row: with position 5 and first visible 3,
		// this waits until child 2 exists and returns it.
		waitFor(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Scrolls to the last row and lets the list come to rest there, as a user's fling does, this
	 * many times before any answer is handled.
	 */
	static void scrollToEnd(ListView list, int stops) throws ReflectiveOperationException {
		// Selecting the last row and idling the main looper lays the list out at its end before
		// the scroll callback is invoked.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// AbsListView keeps the listener the activity installed in this private field; calling it
		// directly reports the scroll coming to rest without a real fling.
		Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
		listener.setAccessible(true);
		// The calls run back to back without idling the looper, so with stops above one, each
		// trigger is made before any page request has been answered.
		for (int i = 0; i < stops; i++) {
			((AbsListView.OnScrollListener) listener.get(list)).onScrollStateChanged(list,
					AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	/** Opens the header's menu and picks an entry: 0 a new post, 1 a new journal. */
	private static <T extends Activity> T fromMenu(MyHomeActivity home, int position, Class<T> expected) {
		click(home, R.id.header_right_icon);
		ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_popup_list);
		// The popup's item click is made with no view and with the position doubling as the row
		// id.
		menu.performItemClick(null, position, position);
		return follow(home, expected).get();
	}

	@Test
	public void myHomeListsPostsAndJournalsByTabAndPagesOnScroll() throws ReflectiveOperationException {
		MainActivity main = logIn(newMobile(), "李医生").get();
		// Eleven posts give a first page of nine and a second page of two, so one scroll to the
		// end must fetch the rest.
		for (int i = 1; i <= 11; i++) {
			write(myId(), "set.doctor.shuoshuo", "content=说说" + i);
		}
		write(myId(), "set.doctor.daylog", "title=日志一&content=正文");
		MyHomeActivity home = openMyHome(main);
		assertEquals("李医生", text(home, R.id.doctor_name));
		assertNotNull(((ImageView) home.findViewById(R.id.doctor_portrait)).getDrawable());

		// A tab left and taken back before the first page arrives lists that page once.
		click(home, R.id.schedule_choose_right);
		click(home, R.id.schedule_choose_left);
		settle("get.doctor.shuoshuo");
		ListView list = home.findViewById(R.id.listview);
		// Nine rows with the newest post first, so "说说11" leads and the rest wait for the next
		// page.
		assertEquals(9, list.getCount());
		assertEquals("说说11", item(list, 0).getContent());
		// A single stop loads the remaining two posts: 9 + 2 = 11, with the oldest, "说说1", at
		// index 10.
		scrollToEnd(list, 1);
		waitFor(() -> list.getCount() == 11);
		assertEquals("说说1", item(list, 10).getContent());

		click(home, R.id.schedule_choose_right);
		// The journal tab replaces the posts in the same list with the one seeded journal.
		waitFor(() -> list.getCount() == 1);
		assertEquals("日志一", item(list, 0).getTitle());
	}

	@Test
	public void aNewPostAndANewJournalArriveWholeAndAreListed() {
		MyHomeActivity home = openMyHome(logIn(newMobile(), "李医生").get());
		ListView list = home.findViewById(R.id.listview);

		// Menu entry 0 opens the post editor.
		NewTwitterActivity post = fromMenu(home, 0, NewTwitterActivity.class);
		// '&', '+' and '%' have meanings in a form-encoded body, so the listed text proves the
		// post was sent and stored unchanged.
		type(post, R.id.newtwitter, "1+1=2 & 100%");
		click(post, R.id.header_right);
		waitFor(post::isFinishing);
		// Once the editor has finished, the home page is shown again and its list is expected to
		// hold the new post.
		returnTo(home, post);
		waitFor(() -> list.getCount() == 1);
		assertEquals("1+1=2 & 100%", item(list, 0).getContent());

		// The journal tab is selected first, so the journal added next is expected in the list the
		// tab shows.
		click(home, R.id.schedule_choose_right);
		NewJournalActivity journal = fromMenu(home, 1, NewJournalActivity.class);
		type(journal, R.id.journal_title, "A&B=C");
		type(journal, R.id.journal_content, "50% + 50%");
		click(journal, R.id.header_right);
		waitFor(journal::isFinishing);
		returnTo(home, journal);
		waitFor(() -> list.getCount() == 1);
		assertEquals("A&B=C", item(list, 0).getTitle());
		assertEquals("50% + 50%", item(list, 0).getContent());
	}

	@Test
	public void editedPostsAndJournalsShowInTheLists() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		write(myId(), "set.doctor.shuoshuo", "content=旧说说");
		write(myId(), "set.doctor.daylog", "title=旧标题&content=旧正文");
		MyHomeActivity home = openMyHome(main);
		ListView list = home.findViewById(R.id.listview);
		// Both tabs hold one item, so the post tab's single row is the seeded post.
		waitFor(() -> list.getCount() == 1);

		row(list, 0).findViewById(R.id.edit_btn).performClick();
		EditTwitterActivity editPost = follow(home, EditTwitterActivity.class).get();
		assertEquals("旧说说", text(editPost, R.id.edittwitter));
		type(editPost, R.id.edittwitter, "新说说 & 更多");
		click(editPost, R.id.header_right);
		waitFor(editPost::isFinishing);
		returnTo(home, editPost);
		// The count is already 1 before the edit, so the content is checked too; otherwise the
		// wait would pass on the stale row.
		waitFor(() -> list.getCount() == 1 && "新说说 & 更多".equals(item(list, 0).getContent()));

		click(home, R.id.schedule_choose_right);
		// The count is 1 on both tabs, so type 2 is what tells that the journal has replaced the
		// post in the list.
		waitFor(() -> list.getCount() == 1 && item(list, 0).getType() == 2);
		row(list, 0).findViewById(R.id.journalRL).performClick();
		DetailJournalActivity detail = follow(home, DetailJournalActivity.class).get();
		// The detail screen fills its text only after its own request answers, hence the wait.
		waitFor(() -> text(detail, R.id.journal_content).equals("旧正文"));
		click(detail, R.id.header_right);
		EditJournalActivity editJournal = follow(detail, EditJournalActivity.class).get();
		type(editJournal, R.id.journal_title, "新标题");
		type(editJournal, R.id.journal_content, "新正文=1");
		click(editJournal, R.id.header_right);
		waitFor(editJournal::isFinishing);
		// The screens are returned to in reverse of how they were opened: the editor gives way to
		// the detail screen, then the detail screen to the home page.
		returnTo(detail, editJournal);
		returnTo(home, detail);
		// As with the post, the title is checked so that the wait ends on the edited row and not
		// the old one.
		waitFor(() -> list.getCount() == 1 && "新标题".equals(item(list, 0).getTitle()));
		assertEquals("新正文=1", item(list, 0).getContent());

		// a journal deleted meanwhile on another device is not saved, and its editor stays open
		row(list, 0).findViewById(R.id.journalRL).performClick();
		DetailJournalActivity again = follow(home, DetailJournalActivity.class).get();
		click(again, R.id.header_right);
		EditJournalActivity gone = follow(again, EditJournalActivity.class).get();
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", myId());
		// The id comes from the listed journal, so the server deletes exactly the journal the open
		// editor holds.
		params.put("id", item(list, 0).getId());
		request("set.doctor.delday", params);
		click(gone, R.id.header_right);
		// Waits for the save's answer; the screen still open after that answer is the check.
		settle("update.doctor.daylog");
		assertFalse(gone.isFinishing());
	}

	@Test
	public void theLastPostOrJournalDeletedLeavesTheList() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		write(myId(), "set.doctor.shuoshuo", "content=说说");
		write(myId(), "set.doctor.daylog", "title=日志&content=正文");
		MyHomeActivity home = openMyHome(main);
		ListView list = home.findViewById(R.id.listview);
		waitFor(() -> list.getCount() == 1);

		// Tapped twice, delete is asked twice; the second answer finds the post gone.
		View delete = row(list, 0).findViewById(R.id.delete_btn);
		delete.performClick();
		delete.performClick();
		// Both delete requests are let through to the server before the list is checked.
		settle("set.doctor.delday");
		// Checking the child count as well proves no stale row view is left after the adapter
		// empties.
		waitFor(() -> list.getCount() == 0 && list.getChildCount() == 0);

		click(home, R.id.schedule_choose_right);
		waitFor(() -> list.getCount() == 1);
		row(list, 0).findViewById(R.id.journalRL).performClick();
		DetailJournalActivity detail = follow(home, DetailJournalActivity.class).get();
		click(detail, R.id.delete_btn);
		// A second tap on the detail screen's delete, like the double tap on the post above.
		click(detail, R.id.delete_btn);
		settle("set.doctor.delday");
		waitFor(detail::isFinishing);
		returnTo(home, detail);
		waitFor(() -> list.getCount() == 0 && list.getChildCount() == 0);
	}

	@Test
	public void aFriendsHomeOpensFromHisAvatarAndHisJournalRepostedIsListedOnMine() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		// The friend is a second doctor, seeded with one journal, one post and one chat message to
		// the logged-in doctor.
		int friend = doctor("王医生");
		makeFriends(friend, myId());
		write(friend, "set.doctor.daylog", "title=他的日志&content=他的正文");
		write(friend, "set.doctor.shuoshuo", "content=他的说说");
		sendChat(friend, myId(), 2, "text", "您好");

		View refreshing = main.findViewById(R.id.header_left_progress);
		// The first load must end before the header refresh is tapped, or the tap would overlap
		// it.
		waitFor(() -> refreshing.getVisibility() == View.GONE);
		click(main, R.id.header_left_icon);
		ListView patients = main.findViewById(R.id.listInfo);
		// The item at position 4 is the entry this test opens; it waits for that item and a
		// finished refresh.
		waitFor(() -> refreshing.getVisibility() == View.GONE && patients.getAdapter() != null
				&& patients.getAdapter().getItem(4) != null);
		patients.performItemClick(null, 4, 0);
		ChatActivity chat = follow(main, ChatActivity.class).get();
		ListView messages = chat.findViewById(R.id.listview);
		waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0);
		// The avatar opens the page once get.user.infomation has answered, as a user's second tap does.
		waitFor(() -> row(messages, 0).findViewById(R.id.iv_userhead).performClick()
				&& shadowOf(chat).peekNextStartedActivity() != null);
		FriendActivity his = follow(chat, FriendActivity.class).get();
		assertEquals("王医生", text(his, R.id.doctor_name));

		// The tabs taken in turn before his posts arrive list each post once, on its own tab.
		click(his, R.id.schedule_choose_right);
		click(his, R.id.schedule_choose_left);
		settle("get.doctor.shuoshuo");
		ListView list = his.findViewById(R.id.listview);
		// One post, not two, after the quick tab switches.
		assertEquals(1, list.getCount());
		row(list, 0).findViewById(R.id.twitterRL).performClick();
		FriendDetailJournalActivity post = follow(his, FriendDetailJournalActivity.class).get();
		waitFor(() -> text(post, R.id.journal_content).equals("他的说说"));
		// A post has no title, so the detail screen hides the title view.
		assertEquals(View.GONE, post.findViewById(R.id.journal_title).getVisibility());

		click(his, R.id.header_right_icon);
		click(his, R.id.schedule_choose_right);
		waitFor(() -> list.getCount() == 1);
		row(list, 0).findViewById(R.id.journalRL).performClick();
		FriendDetailJournalActivity journal = follow(his, FriendDetailJournalActivity.class).get();
		waitFor(() -> text(journal, R.id.journal_title).equals("他的日志"));
		// The header button of a friend's journal reads "转载" and makes the repost.
		assertEquals("转载", text(journal, R.id.header_right));
		click(journal, R.id.header_right);
		// The toast "转载成功" marks a successful repost.
		waitFor(() -> "转载成功".equals(ShadowToast.getTextOfLatestToast()));
		// Deleted by him since, the journal is neither reposted nor deleted again.
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", friend);
		params.put("id", item(list, 0).getId());
		// The type is sent along with the author's id and the journal's id.
		params.put("type", 2);
		request("set.doctor.delday", params);
		click(journal, R.id.header_right);
		// The toast text comes from the app's dayzz_failed string, which keeps the check
		// independent of the wording.
		waitFor(() -> journal.getString(R.string.dayzz_failed).equals(ShadowToast.getTextOfLatestToast()));
		click(journal, R.id.delete_btn);
		settle("set.doctor.delday");
		// The delete answer does not close the screen, since the journal was already gone.
		assertFalse(journal.isFinishing());

		MyHomeActivity home = openMyHome(main);
		click(home, R.id.schedule_choose_right);
		ListView mine = home.findViewById(R.id.listview);
		waitFor(() -> mine.getCount() == 1);
		// The repost made before his delete stays on the doctor's own journal tab with his title
		// and text.
		assertEquals("他的日志", item(mine, 0).getTitle());
		assertEquals("他的正文", item(mine, 0).getContent());
	}
}
