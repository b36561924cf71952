/*
 * Drives the news center screen under Robolectric against the test server from AppTestSupport. It
 * covers confirming and refusing appointments, accepting referrals, switching tabs and deleting
 * rows by sliding them open. Each test logs a doctor in, seeds appointments or referrals on the
 * server, opens the screen from the me tab and then acts on list rows found by their shown text.
 * Server state is checked through direct requests, so a test proves that a decision reached the
 * server and not only the view. logInDoctor must run first, because the seeding and query helpers
 * read doctorMobile and the userId kept in the login preferences.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NewsCenterActivityTest extends AppTestSupport {

	/**
	 * Set by logInDoctor; appointment writes it as the doctor side of every seeded record.
	 */
	private String doctorMobile;
	private MainActivity main;

	private void logInDoctor() {
		doctorMobile = newMobile();
		main = logIn(doctorMobile, "李医生").get();
	}

	/** Opens the news center from the me tab. */
	private NewsCenterActivity openNews() {
		click(main, R.id.main_tab_me);
		click(main, R.id.layout_news_center);
		return follow(main, NewsCenterActivity.class).get();
	}

	/** Seeds an appointment of a new patient with the logged-in doctor; returns its id. */
	private int appointment(String patient, String times, int isaudit) {
		// seedUser creates the patient account, and that account's stored Mobile becomes the
		// appointment's member field. The isaudit argument is stored as given; in these tests 0 is
		// pending, and 1 and 2 are the confirmed and refused states.
		int userId = seedUser(patient, 0);
		JsonObject a = new JsonObject();
		a.addProperty("doctor", doctorMobile);
		a.addProperty("member", server.store.doctor(userId).get("Mobile").getAsString());
		a.addProperty("times", times);
		a.addProperty("notes", patient + "的备注");
		a.addProperty("content", patient + "预约了门诊");
		a.addProperty("isaudit", isaudit);
		JsonObject seed = new JsonObject();
		seed.add("appointments", new JsonArray());
		seed.getAsJsonArray("appointments").add(a);
		server.store.load(seed);
		// Returns the id of the first appointment the server lists, so it is the new record only
		// while the doctor has a single appointment; this is why the two-appointment test keeps
		// only the first return value.
		return appointments().get(0).getAsJsonObject().get("id").getAsInt();
	}

	private JsonArray appointments() {
		Map<String, Object> params = new HashMap<>();
		// The doctor id comes from the login preferences and falls back to -1 when nobody is
		// logged in, so these queries need logInDoctor first.
		params.put("doctorid", prefs("login").getInt("userId", -1));
		return request("get.member.appointment", params).data;
	}

	/**
	 * Looks up the item with this id in the reply of the named list method and returns its isaudit
	 * field. The same lookup serves appointments and referrals because both carry id and isaudit.
	 * An absent id fails the test rather than returning a default.
	 */
	private int isaudit(String method, int id) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", prefs("login").getInt("userId", -1));
		for (JsonElement e : request(method, params).data) {
			if (e.getAsJsonObject().get("id").getAsInt() == id) {
				return e.getAsJsonObject().get("isaudit").getAsInt();
			}
		}
		throw new AssertionError("no item " + id);
	}

	private static ListView list(NewsCenterActivity news, int rows) {
		ListView list = news.findViewById(R.id.delSlideListView);
		// Waits on both the adapter count and the laid-out child count, since rows are later read
		// by child index and the adapter can fill before layout catches up.
		waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
		return list;
	}

	/** The row of the list showing this text. */
	private static int row(ListView list, String text) {
		// Only laid-out children are searched, so a row that is not on screen is reported as
		// missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.news_content)).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void open(NewsCenterActivity news, ListView list, String text) {
		int i = row(list, text);
		// The row index is passed as both position and id to the list's item click listener.
		list.performItemClick(list.getChildAt(i), i, i);
	}

	private static String text(NewsCenterActivity news, int id) {
		return ((TextView) news.findViewById(id)).getText().toString();
	}

	/** Slides a row to the left, as a finger does, and returns its delete control once shown. */
	static View slideOpen(ListView list, int position) {
		// Waits for any pending layout so that the row's top and height and the list's width are
		// real values.
		waitFor(() -> !list.isLayoutRequested());
		View row = list.getChildAt(position);
		// Worked path: the touch goes down 10 pixels from the right edge at the row's vertical
		// middle. It then moves left 40 pixels every 20 ms for five steps, 200 pixels in 100 ms,
		// and lifts at the same 200 pixel offset at 120 ms, which reads as a quick left swipe.
		float y = row.getTop() + row.getHeight() / 2f;
		float from = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from - i * 40, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, from - 200, y, 0));
		View delete = row.findViewById(R.id.delete);
		// The row counts as open once its content has scrolled right, which uncovers the delete
		// control.
		waitFor(() -> row.getScrollX() > 0);
		return delete;
	}

	/** Taps the shown delete control and confirms the dialog. */
	static void confirmDelete(View delete) {
		delete.performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// In this dialog the negative button is the one that confirms deletion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void aPendingAppointmentIsConfirmedAndStaysConfirmedWhenReopened() {
		logInDoctor();
		int id = appointment("王患者", "2027-03-05 09:00", 0);
		// A pending appointment shows the cancel control and the confirm label.
		NewsCenterActivity news = openNews();
		ListView list = list(news, 1);
		open(news, list, "王患者");
		assertEquals("2027-03-05 09:00", text(news, R.id.tv_Time));
		assertEquals("王患者的备注", text(news, R.id.tv_Details));
		assertEquals(View.VISIBLE, news.findViewById(R.id.cancel).getVisibility());
		assertEquals(news.getString(R.string.appointment_confirm), text(news, R.id.confirm));

		// Confirming relabels the button and hides cancel at once; the toast and isaudit 1 then
		// show that the server accepted it.
		click(news, R.id.confirm);
		assertEquals(news.getString(R.string.news_confirmed), text(news, R.id.confirm));
		assertEquals(View.GONE, news.findViewById(R.id.cancel).getVisibility());
		waitFor(() -> "已确认预约".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, isaudit("get.member.appointment", id));

		// A fresh screen reads the state back from the server, so the confirmed label must hold
		// without the first screen's memory.
		NewsCenterActivity again = openNews();
		open(again, list(again, 1), "王患者");
		assertEquals(again.getString(R.string.news_confirmed), text(again, R.id.confirm));
		assertEquals(View.GONE, again.findViewById(R.id.cancel).getVisibility());
	}

	@Test
	public void theLabelOfADecisionDoesNotDecideAgain() {
		logInDoctor();
		int pending = appointment("王患者", "2027-03-05 09:00", 0);
		appointment("赵患者", "2027-03-06 09:00", 2);
		NewsCenterActivity news = openNews();
		// Opening the pending row, going back to the appointment tab and then tapping the refused
		// row's label checks that a refused label sends nothing that touches the other, pending
		// appointment.
		ListView list = list(news, 2);
		open(news, list, "王患者");
		click(news, R.id.appointment);
		open(news, list(news, 2), "赵患者");
		assertEquals(news.getString(R.string.news_refused), text(news, R.id.confirm));
		click(news, R.id.confirm);
		waitFor(() -> true);
		assertEquals(0, isaudit("get.member.appointment", pending));

		click(news, R.id.appointment);
		open(news, list(news, 2), "王患者");
		// Refusing through cancel turns the label to refused. The call count taken before tapping
		// that label lets the test prove that no further audit request goes out.
		click(news, R.id.cancel);
		waitFor(() -> "已拒绝预约".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(news.getString(R.string.news_refused), text(news, R.id.confirm));
		int calls = server.store.calls.size();
		click(news, R.id.confirm);
		settle("set.member.appointmentaudit");
		assertFalse(callsSince(calls).contains("set.member.appointmentaudit"));
		assertEquals(2, isaudit("get.member.appointment", pending));
	}

	@Test
	public void aReferralFromAnotherDoctorIsAccepted() {
		logInDoctor();
		NewsCenterActivity news = openNews();
		// me is this doctor's id. The referral comes from a second registered doctor and is
		// created straight on the server through set.doctor.referral.
		int me = prefs("login").getInt("userId", -1);
		int other = registerDoctor(newMobile(), "secret1");
		int patient = seedUser("王患者", 0);
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", other);
		params.put("userid", patient);
		params.put("todoctorid", me);
		request("set.doctor.referral", params);

		params.clear();
		params.put("doctorid", me);
		// The referral is read back as the server lists it, so the row title and details are
		// compared with server-made text rather than fixed strings.
		JsonObject referral = request("get.doctor.referral", params).data.get(0).getAsJsonObject();

		// Referrals are listed on the transfer tab.
		click(news, R.id.transfer);
		ListView list = list(news, 1);
		open(news, list, referral.get("title").getAsString());
		assertEquals(referral.get("content").getAsString(), text(news, R.id.tv_Details));
		assertEquals(news.getString(R.string.transfer_confirm), text(news, R.id.confirm));
		click(news, R.id.confirm);
		waitFor(() -> "已接受转诊".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, isaudit("get.doctor.referral", referral.get("id").getAsInt()));
		// the confirmed label accepts nothing again
		int calls = server.store.calls.size();
		click(news, R.id.confirm);
		settle("set.doctor.referralaudit");
		assertFalse(callsSince(calls).contains("set.doctor.referralaudit"));
	}

	@Test
	public void aSlidOpenAppointmentIsDeletedButAReferralIsNot() {
		logInDoctor();
		appointment("王患者", "2027-03-05 09:00", 0);
		int me = prefs("login").getInt("userId", -1);
		int other = registerDoctor(newMobile(), "secret1");
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", other);
		params.put("userid", seedUser("赵患者", 0));
		params.put("todoctorid", me);
		request("set.doctor.referral", params);
		NewsCenterActivity news = openNews();

		// a tab shows none of the other tab's rows, and takes no late reply of the other tab
		ListView shown = list(news, 1);
		click(news, R.id.transfer);
		// Each tab switch must empty the adapter at once, before the new tab's reply arrives.
		assertEquals(0, shown.getAdapter().getCount());
		list(news, 1);
		click(news, R.id.appointment);
		assertEquals(0, shown.getAdapter().getCount());
		// Switching twice in quick succession checks that a late transfer reply does not land in
		// the appointment list: only the appointment row may show.
		click(news, R.id.transfer);
		click(news, R.id.appointment);
		row(list(news, 1), "王患者");
		settle("get.member.appointment");
		// Deleting the only appointment must empty both the server's list and the adapter.
		confirmDelete(slideOpen(list(news, 1), 0));
		waitFor(() -> appointments().size() == 0);
		assertEquals(0, ((ListView) news.findViewById(R.id.delSlideListView)).getAdapter().getCount());

		click(news, R.id.transfer);
		// The same slide and confirm on a referral answers with a refusal toast and keeps the row.
		confirmDelete(slideOpen(list(news, 1), 0));
		assertEquals("暂时不能删除转诊信息！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) news.findViewById(R.id.delSlideListView)).getAdapter().getCount());
	}
}
