package com.evnovio.fdoctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.evnovio.fdoctor.model.Resp;
import com.evnovio.fdoctor.model.WeeklySchedule;
import com.evnovio.fdoctor.schedule.ScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleActivityTest extends AppTestSupport {

	/** Opens my calendar from the home tab and waits for the weekly grid to load. */
	private static ScheduleActivity openSchedule(MainActivity main) {
		click(main, R.id.my_calendar);
		ScheduleActivity schedule = follow(main, ScheduleActivity.class).get();
		waitFor(() -> schedule.findViewById(R.id.sunday_pm).getTag() != null);
		return schedule;
	}

	/** The drawable a slot shows. */
	private static int image(ScheduleActivity schedule, int id) {
		return shadowOf(((ImageView) schedule.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static WeeklySchedule saved(int userId) {
		Map<String, Object> params = new HashMap<>();
		params.put("doctorid", userId);
		return Resp.gson.fromJson(request("get.doctor.schedule", params).data.get(0), WeeklySchedule.class);
	}

	@Test
	public void theWeeklyGridSavesTheTappedSlotsAndShowsThemWhenReopened() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		int userId = prefs("login").getInt("userId", -1);
		ScheduleActivity schedule = openSchedule(main);
		click(schedule, R.id.monday_am);
		click(schedule, R.id.friday_pm);
		click(schedule, R.id.friday_pm);
		click(schedule, R.id.sunday_pm);
		click(schedule, R.id.header_right);

		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.submit_toast_text);
		assertEquals(schedule.getString(R.string.update_schedule_success), toast.getText().toString());
		WeeklySchedule s = saved(userId);
		assertEquals(1, s.getMonday_AM());
		assertEquals(0, s.getFriday_PM());
		assertEquals(1, s.getSunday_PM());
		assertEquals(0, s.getMonday_PM());

		ScheduleActivity again = openSchedule(main);
		assertEquals(R.drawable.simile_btn_after, image(again, R.id.monday_am));
		assertEquals(R.drawable.simile_btn_after, image(again, R.id.sunday_pm));
		assertEquals(R.drawable.simile_btn, image(again, R.id.friday_pm));
	}

	@Test
	public void reloadingTheGridTurnsAnUnsavedSlotBackOff() {
		MainActivity main = logIn(newMobile(), "李医生").get();
		ScheduleActivity schedule = openSchedule(main);
		click(schedule, R.id.tuesday_am);
		assertEquals(R.drawable.simile_btn_after, image(schedule, R.id.tuesday_am));
		click(schedule, R.id.schedule_choose_left);

		waitFor(() -> "off".equals(schedule.findViewById(R.id.tuesday_am).getTag()));
		assertEquals(R.drawable.simile_btn, image(schedule, R.id.tuesday_am));
	}
}
