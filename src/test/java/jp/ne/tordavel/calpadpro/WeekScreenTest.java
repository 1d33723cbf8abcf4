/*
 * Drives WeekActivity against a Home calendar. open() starts the screen at a time and waits until
 * the first day box has loaded events, and tests then read the render's day boxes, the header and
 * the week number. april1() fixes a week whose dates are known, so tests can check first-day
 * dates, the two-month header and paging by fling, keys and menu. The first test uses today
 * instead.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekScreenTest {
	private static final int BLUE = 0xff3366cc;
	private long home;
	private WeekActivity week;

	@Before
	public void setUp() {
		serve();
		home = calendar("Home", BLUE);
	}

	private void open(long beginTime) throws InterruptedException {
		week = start(WeekActivity.class, beginTime).get();
		// Events stay null until loaded. Every test reads boxes only after open(), so waiting on
		// box 0 alone keeps it from seeing an unloaded week.
		waitUntil(() -> view().render.dayBoxes[0].events != null);
	}

	private static long april1() {
		Time t = new Time();
		// Noon on April 1, 2026; month 3 is April because Time counts months from 0.
		t.set(0, 0, 12, 1, 3, 2026);
		return t.normalize(true);
	}

	private WeekView view() {
		return shown(week);
	}

	private String text(int id) {
		return ((TextView) week.findViewById(id)).getText().toString();
	}

	private String firstDay() {
		return view().render.dayBoxes[0].date.format("%F");
	}

	@Test
	public void showsTheWeeksDaysWithTheirEvents() throws Exception {
		event(home, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
		open(System.currentTimeMillis());
		Time today = new Time();
		today.set(System.currentTimeMillis());
		WeekRender r = view().render;
		assertEquals(1, r.dayBoxes[0].date.weekDay);
		// With default preferences the week starts on Monday (weekDay 1), so today's index is
		// (weekDay + 6) % 7. Sunday 0 maps to 6 and Monday 1 maps to 0.
		CalendarRender.DayBox box = r.dayBoxes[(today.weekDay + 6) % 7];
		assertEquals(0, Utils.compareDate(box.date, today));
		assertEquals("Dentist", box.events.get(0).title);
		assertTrue(shows(draw(view()), box.rect, BLUE));
		// Only the prefix is checked, because the number depends on today.
		assertTrue(text(R.id.week_num).startsWith("Week #"));
	}

	@Test
	public void titleNamesTheWeeksMonthsAndNumberFromItsFirstDay() throws Exception {
		open(april1());
		// April 1, 2026 is a Wednesday. Its Monday week starts March 30 and spans two months,
		// hence the header March/April 2026, and it is week 14.
		assertEquals("2026-03-30", firstDay());
		assertEquals("March/April 2026", text(R.id.header));
		assertEquals("Week #14", text(R.id.week_num));

		PreferenceManager.getDefaultSharedPreferences(week).edit()
				.putString("start_on", "sunday").commit();
		open(april1());
		assertEquals("2026-03-29", firstDay());
		assertEquals("March/April 2026", text(R.id.header));
	}

	@Test
	public void flingKeysAndMenuChangeTheWeek() throws Exception {
		open(april1());
		// A negative x fling pages forward one week, to April 6, whose seven days all fall in
		// April. A positive fling pages back.
		fling(view(), -150, 0);
		assertEquals("2026-04-06", firstDay());
		assertEquals("April 2026", text(R.id.header));
		fling(view(), 150, 0);
		assertEquals("2026-03-30", firstDay());
		// Three DPAD_RIGHT presses together move the week from March 30 to April 6.
		key(view(), KeyEvent.KEYCODE_DPAD_RIGHT);
		key(view(), KeyEvent.KEYCODE_DPAD_RIGHT);
		key(view(), KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("2026-04-06", firstDay());

		shadowOf(week).clickMenuItem(R.id.current_week);
		Time today = new Time();
		today.set(System.currentTimeMillis());
		// Dividing by 86400000 drops today's time of day. For example, Thursday 15:00 with a
		// Monday first day gives 3. Any value from 0 to 6 means the shown week contains today.
		int offset = (int) ((today.toMillis(true) - view().render.dayBoxes[0].date.toMillis(true)) / 86400000L);
		assertTrue(offset >= 0 && offset < 7);

		shadowOf(week).clickMenuItem(R.id.month_view);
		assertEquals(MonthActivity.class.getName(),
				shadowOf(week).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tapOpensTheDayAndTheMiniCalendarTheMonth() throws Exception {
		open(april1());
		// With the Monday start, box 2 is Wednesday. Box 7 lies past the seven days and is the
		// mini calendar; a tap on it opens the month screen at box 6's date.
		CalendarRender.DayBox wednesday = view().render.dayBoxes[2];
		Rect r = wednesday.rect;
		tap(view(), r.centerX(), r.centerY());
		Intent next = shadowOf(week).getNextStartedActivity();
		assertEquals(FullDayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(wednesday.date.toMillis(true), next.getLongExtra("beginTime", 0));

		r = view().render.dayBoxes[7].rect;
		tap(view(), r.centerX(), r.centerY());
		next = shadowOf(week).getNextStartedActivity();
		assertEquals(MonthActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(view().render.dayBoxes[6].date.toMillis(true), next.getLongExtra("beginTime", 0));
	}

	@Test
	public void backLeavesTheScreenAndOneDestroyedWithoutFinishingLetsGoOfWhatItHeld() throws Exception {
		open(april1());
		// back must leave the screen. A second instance is then destroyed without finish() to
		// cover teardown when the activity is not exiting.
		back(week);
		destroyWithoutFinishing(start(WeekActivity.class, april1()));
	}
}
