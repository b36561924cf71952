/*
 * Exercises the doctor's calendar in its two tabs. One is a weekly grid of morning and afternoon
 * slots, saved to and reloaded from the server; the other is a list of day arrangements, added and
 * edited through picker screens and dialogs. Each test logs in a fresh doctor, seeds state with
 * direct server requests and drives the UI with clicks. It then checks both the screen and what
 * the server returns afterwards. Screens opened for a result are completed by hand through answer,
 * which passes the finished screen's result code and intent back to its caller, so each picker
 * helper runs click, follow, act, confirm, then answer in that order.
 */
package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnovio.fdoctor.common.ui.MemberPickerActivity;
import com.evnovio.fdoctor.dayarrange.AddDetailsActivity;
import com.evnovio.fdoctor.dayarrange.DetailsActivity;
import com.evnovio.fdoctor.dayarrange.InputActivity;
import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.WeeklySchedule;
import com.evnovio.fdoctor.schedule.ScheduleActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest extends AppTestSupport {

	/** Opens my calendar from the home tab and waits for the weekly grid to load. */
	private static ScheduleActivity openSchedule(MainActivity main) {
		click(main, R.id.my_calendar);
		ScheduleActivity schedule = follow(main, ScheduleActivity.class).get();
		// The grid counts as loaded once the Sunday afternoon slot carries a tag; the other tests
		// read these tags as "on" or "off".
		waitFor(() -> schedule.findViewById(R.id.sunday_pm).getTag() != null);
		return schedule;
	}

	/** The drawable a slot shows. */
	private static int image(ScheduleActivity schedule, int id) {
		// Compares resource ids rather than bitmaps: the shadow records which drawable resource
		// the slot's image was created from.
		return shadowOf(((ImageView) schedule.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static WeeklySchedule saved(int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", userId);
		// Reads the schedule straight from the server, bypassing the screen, and maps the first
		// data element onto WeeklySchedule.
		return Resp.gson.fromJson(request("get.doctor.schedule", params).data.get(0), WeeklySchedule.class);
	}

	@Test
	public void theWeeklyGridSavesTheTappedSlotsAndShowsThemWhenReopened() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		ScheduleActivity schedule = openSchedule(main);
		click(schedule, R.id.monday_am);
		// Friday afternoon is tapped twice, so it toggles on and back off; the saved schedule
		// below expects it 0, while the slots tapped once are 1.
		click(schedule, R.id.friday_pm);
		click(schedule, R.id.friday_pm);
		click(schedule, R.id.sunday_pm);
		click(schedule, R.id.header_right);

		waitFor(() -> ShadowToast.getLatestToast() != null);
		// The success message sits in a custom toast view, so its text is read from the
		// submit_toast_text child rather than through getTextOfLatestToast.
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.submit_toast_text);
		assertEquals(schedule.getString(R.string.update_schedule_success), toast.getText().toString());
		WeeklySchedule s = saved(userId);
		assertEquals(1, s.getMonday_AM());
		assertEquals(0, s.getFriday_PM());
		assertEquals(1, s.getSunday_PM());
		assertEquals(0, s.getMonday_PM());

		// Opening the screen again reloads from the server, so the images now reflect saved
		// values: simile_btn_after for on, simile_btn for off.
		ScheduleActivity again = openSchedule(main);
		assertEquals(R.drawable.simile_btn_after, image(again, R.id.monday_am));
		assertEquals(R.drawable.simile_btn_after, image(again, R.id.sunday_pm));
		assertEquals(R.drawable.simile_btn, image(again, R.id.friday_pm));
	}

	@Test
	public void reloadingTheGridTurnsAnUnsavedSlotBackOffAndKeepsItBehindTheDayListChosenMeanwhile() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		ScheduleActivity schedule = openSchedule(main);
		// The slot is turned on but never saved.
		click(schedule, R.id.tuesday_am);
		assertEquals(R.drawable.simile_btn_after, image(schedule, R.id.tuesday_am));
		// Switching to the left tab and straight on to the day list starts a grid reload behind
		// it. The wait is for that reload to reset the unsaved slot to "off", after which the
		// weekly container must stay hidden and the day list shown.
		click(schedule, R.id.schedule_choose_left);
		click(schedule, R.id.schedule_choose_right);

		waitFor(() -> "off".equals(schedule.findViewById(R.id.tuesday_am).getTag()));
		assertEquals(R.drawable.simile_btn, image(schedule, R.id.tuesday_am));
		assertEquals(View.GONE, schedule.findViewById(R.id.weekly_schedule_container).getVisibility());
		assertEquals(View.VISIBLE, schedule.findViewById(R.id.day_arrange).getVisibility());
	}

	/** Waits for the schedule's toast and returns its text. */
	private static String scheduleToast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.submit_toast_text)).getText().toString();
	}

	@Test
	public void aGridThatFailedToLoadIsNotSavedAndASaveTurnedDownShowsTheFailure() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", userId);
		// Seeds every day as morning 1 and afternoon 0 directly on the server, so a save from an
		// empty grid would show up as a change.
		for (String day : new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"}) {
			params.put(day + "_AM", 1);
			params.put(day + "_PM", 0);
		}
		request("update.doctor.schedule", params);
		// The next schedule fetch fails, so the screen opens with no grid loaded; waiting for
		// failNext to empty makes sure that fetch has been made.
		server.failNext.add("get.doctor.schedule");
		click(main, R.id.my_calendar);
		ScheduleActivity schedule = follow(main, ScheduleActivity.class).get();
		waitFor(server.failNext::isEmpty);
		// Clears earlier toasts so scheduleToast waits for the one this save shows.
		ShadowToast.reset();
		click(schedule, R.id.header_right);
		assertEquals(schedule.getString(R.string.update_schedule_fail), scheduleToast());
		// The save of the unloaded grid was refused, so the server copy is unchanged.
		assertEquals(1, saved(userId).getMonday_AM());

		// Going back to the grid tab loads it properly, and Sunday morning turns on because the
		// seeded schedule has every morning set.
		click(schedule, R.id.schedule_choose_left);
		waitFor(() -> "on".equals(schedule.findViewById(R.id.sunday_am).getTag()));
		// This time the grid is loaded but the server turns the update down, which must show the
		// same failure text.
		server.refuseNext.add("update.doctor.schedule");
		ShadowToast.reset();
		click(schedule, R.id.header_right);
		assertEquals(schedule.getString(R.string.update_schedule_fail), scheduleToast());
	}

	// day arrangements

	/** The day arrangements tab of my calendar, opened from the home tab. */
	private static ActivityController<ScheduleActivity> openDayArrangements(MainActivity main) {
		click(main, R.id.my_calendar);
		// The controller is returned rather than the activity so tests can pause and resume the
		// screen, which makes it fetch its list again.
		ActivityController<ScheduleActivity> schedule = follow(main, ScheduleActivity.class);
		click(schedule.get(), R.id.schedule_choose_right);
		return schedule;
	}

	/** Hands the result of a finished screen back to the screen that started it. */
	private static void answer(Activity caller, Activity callee) {
		// The callee must already be finishing, so its result code and intent are final before
		// they are handed back.
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	/** Picks the first contact of the patients tab in the member picker. */
	private static void pickPatient(Activity screen) {
		click(screen, R.id.ll_patients);
		MemberPickerActivity picker = follow(screen, MemberPickerActivity.class).get();
		ListView list = picker.findViewById(R.id.listInfo);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Builds the first row's view and clicks it to select that contact, then confirms with the
		// header button.
		list.getAdapter().getView(0, null, list).performClick();
		click(picker, R.id.header_right);
		answer(screen, picker);
	}

	private static void pickDate(Activity screen, int year, int month, int day) {
		click(screen, R.id.ll_Day);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are zero-based, so month 2 is March, which is why the tests
		// compare against "2027-03-…" times.
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	private static void pickTime(Activity screen, int hour, int minute) {
		click(screen, R.id.ll_Time);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	private static void typeEvent(Activity screen, String event) {
		click(screen, R.id.ll_Event);
		InputActivity input = follow(screen, InputActivity.class).get();
		type(input, R.id.edit_text, event);
		click(input, R.id.header_right);
		answer(screen, input);
	}

	/** Opens the reminder dialog, taps the style that many rows below the centre (none: no tap) and confirms. */
	private static void pickReminder(Activity screen, int rowsDown) {
		click(screen, R.id.ll_Remind_time);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View wheel = dialog.findViewById(R.id.first);
		waitFor(() -> wheel.getHeight() > 0);
		if (rowsDown > 0) {
			// Each row is taken as a fifth of the wheel's height, measured from the centre; with a
			// 500-pixel wheel and rowsDown 2, y = 250 + 200 = 450.
			float y = wheel.getHeight() / 2f + rowsDown * wheel.getHeight() / 5f;
			long now = SystemClock.uptimeMillis();
			// A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
			wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		}
		dialog.findViewById(R.id.confirm).performClick();
		waitFor(() -> !dialog.isShowing());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** A time of day as the server keeps it, in seconds. */
	private static long seconds(String time) throws Exception {
		// Parses in the default time zone and divides by 1000, because the server's daytime field,
		// which the tests compare with this value, is in seconds.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime() / 1000;
	}

	/** The doctor's arrangements as the server keeps them. */
	private JsonObject arrangement(int doctorId, int index) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		// index picks an element of the returned data array; each test here reads element 0.
		return request("get.doctor.dayarrange", params).data.get(index).getAsJsonObject();
	}

	/** A patient made a friend of the logged-in doctor; returns the patient's id. */
	private int patientFriend(String name) {
		int patient = seedUser(name, 0);
		// Reads the doctor's id from the login preferences, so this only works after logIn.
		makeFriends(patient, prefs("login").getInt("userId", -1));
		return patient;
	}

	@Test
	public void anArrangementAddedFromTheListIsCheckedFieldByFieldSavedAndListed() throws Exception {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int patient = patientFriend("王患者");
		ActivityController<ScheduleActivity> schedule = openDayArrangements(main);
		click(schedule.get(), R.id.header_right);
		AddDetailsActivity add = follow(schedule.get(), AddDetailsActivity.class).get();

		// Confirming with fields still empty raises a toast for the first missing one, in the
		// order patient, date, time, event, reminder. Each step below fills one field and confirms
		// again, until the last confirm saves.
		click(add, R.id.btn_sure);
		assertToast("请选择患者");
		pickPatient(add);
		assertEquals("王患者", text(add, R.id.text_Name));
		click(add, R.id.btn_sure);
		assertToast("请选择日期");
		pickDate(add, 2027, 2, 5);
		click(add, R.id.btn_sure);
		assertToast("请选择时间");
		pickTime(add, 9, 7);
		click(add, R.id.btn_sure);
		assertToast("请填写事件");
		typeEvent(add, "复诊");
		click(add, R.id.btn_sure);
		assertToast("请选择提醒时间");
		// The style two rows below the centre is saved as tiptype 3, and its text is checked next.
		pickReminder(add, 2);
		assertEquals("提前15分钟", text(add, R.id.text_Remind_time));
		click(add, R.id.btn_sure);

		waitFor(add::isFinishing);
		JsonObject saved = arrangement(prefs("login").getInt("userId", -1), 0);
		assertEquals(patient, saved.get("memberid").getAsInt());
		assertEquals(seconds("2027-03-05 09:07"), saved.get("daytime").getAsLong());
		assertEquals(3, saved.get("tiptype").getAsInt());
		// Pausing and resuming makes the screen fetch the list again, which must now hold the one
		// new arrangement.
		schedule.pause().resume();
		ListView list = schedule.get().findViewById(R.id.lv_day_arrange);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2027-03-05", ((TextView) row.findViewById(R.id.text_Date)).getText().toString());
		assertEquals("09:07", ((TextView) row.findViewById(R.id.time)).getText().toString());
		assertEquals("复诊", ((TextView) row.findViewById(R.id.details)).getText().toString());
		assertEquals("王患者", ((TextView) row.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void thePatientTappedLastInThePickerIsTheOnePicked() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		patientFriend("艾患者");
		patientFriend("白患者");
		ActivityController<ScheduleActivity> schedule = openDayArrangements(main);
		click(schedule.get(), R.id.header_right);
		AddDetailsActivity add = follow(schedule.get(), AddDetailsActivity.class).get();
		click(add, R.id.ll_patients);
		MemberPickerActivity picker = follow(add, MemberPickerActivity.class).get();
		ListView list = picker.findViewById(R.id.listInfo);
		// Both seeded friends must be listed before the tabs are switched.
		waitFor(() -> list.getChildCount() == 2);
		// a tab's list that comes after the tab was left stays off the tab shown
		settle("get.doctor.friend");
		// Leaves the centre tab and comes back: the left tab must end up empty, and the centre tab
		// must fill again with both friends.
		click(picker, R.id.choose_center);
		click(picker, R.id.choose_left);
		settle("get.doctor.friend");
		waitFor(() -> list.getChildCount() == 0);
		click(picker, R.id.choose_center);
		waitFor(() -> list.getChildCount() == 2);
		// Tapping the second row after the first unchecks the first, so only one patient stays
		// chosen and the header confirm returns that last one.
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		waitFor(() -> !((CheckBox) list.getChildAt(0).findViewById(R.id.checkedBtn)).isChecked());
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkedBtn)).isChecked());
		click(picker, R.id.header_right);
		answer(add, picker);
		assertEquals("白患者", text(add, R.id.text_Name));
	}

	@Test
	public void theTimeIsJoinedToTheDatePickedLastAndAReminderSwitchedBackOnNeedsAStyle() throws Exception {
		MainActivity main = logIn(newMobile(), "李医生").get();
		patientFriend("王患者");
		ActivityController<ScheduleActivity> schedule = openDayArrangements(main);
		click(schedule.get(), R.id.header_right);
		AddDetailsActivity add = follow(schedule.get(), AddDetailsActivity.class).get();
		pickPatient(add);
		// A time picked before any date is refused with a toast asking for the date first.
		pickTime(add, 16, 45);
		assertToast("请先选择日期");
		// The second date replaces the first, and the saved daytime joins the earlier time to that
		// later date.
		pickDate(add, 2027, 2, 5);
		pickDate(add, 2027, 2, 6);
		typeEvent(add, "手术");
		// Toggling the reminder switch twice brings the reminder back with no style chosen, so
		// confirming asks for one. A third toggle turns it off, and the save then goes through
		// with tiptype 0.
		click(add, R.id.me_visible_switch);
		click(add, R.id.me_visible_switch);
		click(add, R.id.btn_sure);
		assertToast("请选择提醒时间");
		click(add, R.id.me_visible_switch);
		click(add, R.id.btn_sure);

		waitFor(add::isFinishing);
		JsonObject saved = arrangement(prefs("login").getInt("userId", -1), 0);
		assertEquals(seconds("2027-03-06 16:45"), saved.get("daytime").getAsLong());
		assertEquals(0, saved.get("tiptype").getAsInt());
	}

	@Test
	public void eachReminderDialogStartsAtTheFirstStyle() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		// The add container is waited for before it is clicked, since it only shows once the home
		// tab has loaded.
		waitFor(() -> main.findViewById(R.id.add_new_calendar_container).getVisibility() == View.VISIBLE);
		click(main, R.id.add_new_calendar_container);
		AddDetailsActivity add = follow(main, AddDetailsActivity.class).get();
		pickReminder(add, 2);
		assertEquals("提前15分钟", text(add, R.id.text_Remind_time));
		// Leaves the first screen through the back icon without saving.
		click(add, R.id.header_left_icon);

		click(main, R.id.add_new_calendar_container);
		AddDetailsActivity again = follow(main, AddDetailsActivity.class).get();
		// rowsDown 0 confirms without touching the wheel, so the text shows the style the new
		// dialog starts on, not the one chosen before.
		pickReminder(again, 0);
		assertEquals("日程时间", text(again, R.id.text_Remind_time));
	}

	@Test
	public void changingOnlyTheTimeOrTheDateKeepsTheRest() throws Exception {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int doctorId = prefs("login").getInt("userId", -1);
		int patient = patientFriend("王患者");
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", doctorId);
		params.put("memberid", patient);
		params.put("title", "复诊");
		params.put("daytime", seconds("2027-03-05 09:07"));
		// Seeded with tiptype 5, which the details screen must show as its matching reminder text.
		params.put("tiptype", 5);
		request("set.doctor.dayarrange", params);
		ActivityController<ScheduleActivity> schedule = openDayArrangements(main);
		ListView list = schedule.get().findViewById(R.id.lv_day_arrange);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// A null view is enough for performItemClick to reach the list's item click listener for
		// row 0.
		list.performItemClick(null, 0, 0);
		DetailsActivity details = follow(schedule.get(), DetailsActivity.class).get();
		assertEquals("王患者", text(details, R.id.text_Name));
		assertEquals("2027-03-05", text(details, R.id.text_Date));
		assertEquals("09:07", text(details, R.id.text_Time));
		assertEquals("复诊", text(details, R.id.text_Event));
		assertEquals("提前一小时", text(details, R.id.text_Remind_time));

		// Only the time changes; the date, patient and reminder style must survive the save.
		pickTime(details, 14, 30);
		click(details, R.id.btn_sure);
		waitFor(details::isFinishing);
		JsonObject saved = arrangement(doctorId, 0);
		assertEquals(seconds("2027-03-05 14:30"), saved.get("daytime").getAsLong());
		assertEquals(patient, saved.get("memberid").getAsInt());
		assertEquals(5, saved.get("tiptype").getAsInt());
		schedule.pause().resume();
		// Waits for the refilled row to show the new time, since the list reloads some time after
		// the resume.
		waitFor(() -> "14:30".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time)).getText().toString()));

		list.performItemClick(null, 0, 0);
		DetailsActivity again = follow(schedule.get(), DetailsActivity.class).get();
		// Now only the date changes, and the 14:30 saved before is kept.
		pickDate(again, 2027, 2, 7);
		click(again, R.id.btn_sure);
		waitFor(again::isFinishing);
		assertEquals(seconds("2027-03-07 14:30"), arrangement(doctorId, 0).get("daytime").getAsLong());
	}

	@Test
	public void theHomeTabCountsTheArrangementsAndListsThem() throws Exception {
		ActivityController<MainActivity> main = logIn(newMobile(), "李医生");
		waitFor(() -> main.get().findViewById(R.id.add_new_calendar_container).getVisibility() == View.VISIBLE);
		int patient = patientFriend("王患者");
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", prefs("login").getInt("userId", -1));
		params.put("memberid", patient);
		params.put("tiptype", 0);
		// Two arrangements on different days are seeded directly, each titled with its own time.
		for (String time : new String[]{"2027-03-05 09:07", "2027-03-06 10:00"}) {
			params.put("title", time);
			params.put("daytime", seconds(time));
			request("set.doctor.dayarrange", params);
		}
		// Resuming makes the home tab fetch them.
		main.pause().resume();

		TextView count = main.get().findViewById(R.id.my_calendar_msg_count);
		ListView datelog = main.get().findViewById(R.id.datelog);
		waitFor(() -> datelog.getAdapter().getCount() == 2);
		// With arrangements present, the add container hides and the badge shows their count.
		assertEquals(View.GONE, main.get().findViewById(R.id.add_new_calendar_container).getVisibility());
		assertEquals("2", count.getText().toString());
		// A second resume must leave the badge shown.
		main.pause().resume();
		assertEquals(View.VISIBLE, count.getVisibility());
		// Opening my calendar leaves the home tab's arrangement list visible.
		click(main.get(), R.id.my_calendar);
		assertEquals(View.VISIBLE, datelog.getVisibility());
	}
}
