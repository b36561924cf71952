/*
 * Tests quick replies. The reply list screen shows the server's five presets plus the doctor's own
 * additions, lets only the additions be deleted, and hands a chosen reply back to the main screen.
 * The main screen's switch then turns automatic reply off and on, or opens the list again. Results
 * are handed back by hand, and sliding and deleting reuse the NewsCenterActivityTest helpers.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReplyListActivityTest extends AppTestSupport {

	private static final String[] PRESETS = {"您好，我现在不方便回复", "请稍候", "门诊中", "手术中", "明天再联系"};

	/** Logs in with the server's five preset replies. */
	private MainActivity logInWithPresets() {
		JsonObject seed = new JsonObject();
		seed.add("fastreplies", new JsonArray());
		for (String p : PRESETS) {
			seed.getAsJsonArray("fastreplies").add(p);
		}
		server.store.load(seed);
		return logIn(newMobile(), "李医生").get();
	}

	private static ListView replies(ReplyListActivity screen, int rows) {
		ListView list = screen.findViewById(R.id.goodsListView);
		// The list holds one child beyond the replies, the add row, so rows + 1 children are
		// awaited.
		waitFor(() -> list.getAdapter().getCount() == rows + 1 && list.getChildCount() == rows + 1);
		return list;
	}

	private static String reply(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.tv_Content)).getText().toString();
	}

	private int replyCount() {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", prefs("login").getInt("userId", -1));
		return request("get.doctor.fastreply", params).data.size();
	}

	/** Taps the row: the reply is chosen and handed back to the main screen, which sends it too. */
	private void choose(MainActivity main, ReplyListActivity screen, ListView list, int row) {
		list.performItemClick(list.getChildAt(row), row, row);
		waitFor(screen::isFinishing);
		// Counts the earlier set.doctor.myfastreply calls, so the wait below ends only on the call
		// caused by this choice.
		int sent = Collections.frequency(server.store.calls, "set.doctor.myfastreply");
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		waitFor(() -> Collections.frequency(server.store.calls, "set.doctor.myfastreply") == sent + 1);
	}

	private static int background(MainActivity main) {
		// Tells the switch's state by the drawable resource its background was created from.
		return shadowOf(main.findViewById(R.id.reply_seeting).getBackground()).getCreatedFromResId();
	}

	@Test
	public void repliesAreAddedDeletedBeyondThePresetsAndChosen() {
		MainActivity main = logInWithPresets();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.reply_seeting);
		ReplyListActivity screen = follow(main, ReplyListActivity.class).get();
		ListView list = replies(screen, 5);
		assertEquals(PRESETS[0], reply(list, 0));

		// With five presets, child 5 is the add row, which opens the text editor.
		list.getChildAt(5).performClick();
		ContentInputActivity input = follow(screen, ContentInputActivity.class).get();
		type(input, R.id.edit_text, "今天停诊");
		click(input, R.id.header_right);
		shadowOf(screen).receiveResult(input.getIntent(), shadowOf(input).getResultCode(),
				shadowOf(input).getResultIntent());
		list = replies(screen, 6);
		assertEquals("今天停诊", reply(list, 5));

		// A preset cannot be deleted: its delete control answers at once with a toast and no
		// dialog.
		NewsCenterActivityTest.slideOpen(list, 0).performClick();
		assertEquals("不可删除。", ShadowToast.getTextOfLatestToast());
		NewsCenterActivityTest.confirmDelete(NewsCenterActivityTest.slideOpen(list, 5));
		waitFor(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, replyCount());
		list = replies(screen, 5);

		choose(main, screen, list, 2);
		assertEquals(PRESETS[2], main.reply.content);
		// Choosing a reply turns the switch on, and the server's record then allows the reply,
		// with allowdisturb 1 and the chosen reply's id.
		assertEquals(R.drawable.miandarao_on, background(main));
		waitFor(() -> server.store.autoReply(userId) != null && server.store.autoReply(userId).get("allowdisturb").getAsInt() == 1);
		assertEquals(main.reply.id, server.store.autoReply(userId).get("id").getAsInt());
	}

	@Test
	public void theSwitchTurnsTheChosenReplyOffAndOnOrOpensTheReplies() {
		MainActivity main = logInWithPresets();
		int userId = prefs("login").getInt("userId", -1);
		click(main, R.id.reply_seeting);
		ReplyListActivity screen = follow(main, ReplyListActivity.class).get();
		choose(main, screen, replies(screen, 5), 1);

		// With a reply chosen, one tap turns automatic reply off and sets allowdisturb to 0.
		click(main, R.id.reply_seeting);
		assertEquals("已关闭自动回复", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.miandarao_off, background(main));
		waitFor(() -> server.store.autoReply(userId).get("allowdisturb").getAsInt() == 0);

		// The next tap asks with the chosen reply's text, and the positive button turns it back
		// on.
		click(main, R.id.reply_seeting);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(PRESETS[1], shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.store.autoReply(userId).get("allowdisturb").getAsInt() == 1);
		assertEquals("已开启自动回复", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.miandarao_on, background(main));

		// Off, then on again: a new dialog appears, and its negative button opens the reply list
		// instead.
		click(main, R.id.reply_seeting);
		click(main, R.id.reply_seeting);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again != dialog);
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		follow(main, ReplyListActivity.class);
	}
}
