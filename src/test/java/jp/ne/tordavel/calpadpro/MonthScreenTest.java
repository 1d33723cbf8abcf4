/*
 * Drives the month screen under Robolectric against a Home calendar that setUp creates. Each test
 * adds events and opens MonthActivity at a time, and open() waits until the month renderer has
 * loaded events. The test then checks the day boxes, the header and pixels of the drawn view.
 * Gestures, keys and menu clicks go through helper calls, and the result is checked by the
 * header's month or by the next started activity. The today field is set once per test and is used
 * both to find today's box and to compare months.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonthScreenTest {
	/**
	 * The Home calendar's colour. Tests look for it in drawn pixels to tell that an event was
	 * painted.
	 */
	private static final int BLUE = 0xff3366cc;
	private long home;
	private MonthActivity month;
	private final Time today = new Time();

	@Before
	public void setUp() {
		serve();
		home = calendar("Home", BLUE);
		today.set(System.currentTimeMillis());
	}

	private void open(long beginTime) throws InterruptedException {
		month = start(MonthActivity.class, beginTime).get();
		// render is read through field() by name. Waiting until its events field is non-null means
		// no assertion runs against a grid whose events have not loaded yet.
		waitUntil(() -> ((MonthRender) field(view(), "render")).events != null);
	}

	private MonthView view() {
		return shown(month);
	}

	/** The header, once the grid shows the same month. */
	private String header() {
		String header = ((TextView) month.findViewById(R.id.month_header)).getText().toString();
		// Requires the header text to match the grid's month formatted as %B %Y. A header that
		// lags behind the grid fails here rather than passing on its own text.
		assertEquals(header, view().getMonth().format("%B %Y"));
		return header;
	}

	private CalendarRender.DayBox box(Time day) {
		return monthBox(month, day);
	}

	private static String monthName(int months) {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		// Day 1 is set before adding months so that normalize never rolls into the month after.
		// Without it, adding a month to January 31 would give February 31, which normalizes into
		// March. Going back works the same way: months = -1 in any January gives month -1, which
		// normalizes to December of the year before.
		t.monthDay = 1;
		t.month += months;
		t.normalize(true);
		return t.format("%B %Y");
	}

	/** A bar: a row of the box that is all of the colour. */
	private static boolean bar(Bitmap b, Rect r, int color) {
		// Each row is scanned from 3 px inside the left edge. The row counts only if every pixel
		// up to 3 px short of the right edge equals color exactly. For example, with left 0 and
		// right 20, x runs over 3..16 and the row is a bar when x reaches 17.
		for (int y = r.top; y < r.bottom; y++) {
			int x = r.left + 3;
			while (x < r.right - 3 && b.getPixel(x, y) == color) x++;
			if (x == r.right - 3) return true;
		}
		return false;
	}

	@Test
	public void showsTheCalendarsEventInItsDay() throws Exception {
		event(home, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
		open(System.currentTimeMillis());
		assertEquals("Dentist", box(today).events.get(0).title);
		assertEquals(today.format("%B %Y"), header());
		assertTrue(shows(draw(view()), box(today).rect, BLUE));
	}

	@Test
	public void drawsAllDayAndMultiDayEventsAsBarsOnlyWhenInverted() throws Exception {
		event(home, "Trip", at(0, 0, 0), at(1, 0, 0), true);
		open(System.currentTimeMillis());
		// Under the default preferences, an all-day event fills a whole row of today's box with
		// the calendar colour.
		assertTrue(bar(draw(view()), box(today).rect, BLUE));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("invert_all_day_events", false).commit();
		// Reopening after the commit makes the new activity read invert_all_day_events as false.
		// The event must still show in blue, but no row may be solid blue.
		open(System.currentTimeMillis());
		Bitmap b = draw(view());
		assertFalse(bar(b, box(today).rect, BLUE));
		assertTrue(shows(b, box(today).rect, BLUE));
	}

	@Test
	public void flingKeysAndMenuChangeTheMonth() throws Exception {
		open(System.currentTimeMillis());
		// A vertical fling with negative velocity pages forward a month, and a positive one pages
		// back. The two DPAD_UP presses together take the grid from next month back to this one.
		fling(view(), 0, -150);
		assertEquals(monthName(1), header());
		key(view(), KeyEvent.KEYCODE_DPAD_UP);
		key(view(), KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(monthName(0), header());
		fling(view(), 0, 150);
		assertEquals(monthName(-1), header());
		// current_month returns to the month holding today. week_view leaves this screen and
		// starts WeekActivity.
		shadowOf(month).clickMenuItem(R.id.current_month);
		assertEquals(monthName(0), header());
		shadowOf(month).clickMenuItem(R.id.week_view);
		assertEquals(WeekActivity.class.getName(),
				shadowOf(month).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void goingBackFromThe31stShowsThePreviousMonth() throws Exception {
		Time march31 = new Time();
		// Time.set takes months from 0, so 2 is March. Paging back from the 31st must not make
		// February 31, which would normalize into March and keep the header on March.
		march31.set(0, 0, 12, 31, 2, 2026);
		open(march31.normalize(true));
		assertEquals("March 2026", header());
		fling(view(), 0, 150);
		assertEquals("February 2026", header());
	}

	@Test
	public void tapLongPressAndSidewaysFlingOpenTheirScreens() throws Exception {
		open(System.currentTimeMillis());
		Rect r = box(today).rect;
		// The start of the day, read from the box's own date, is what each screen started from the
		// box must carry in beginTime.
		long day = box(today).date.toMillis(true);
		tap(view(), r.centerX(), r.centerY());
		Intent next = shadowOf(month).getNextStartedActivity();
		assertEquals(FullDayActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(day, next.getLongExtra("beginTime", 0));

		// With use_native_day_view set, the same tap starts the platform calendar's LaunchActivity
		// instead of FullDayActivity, with the same beginTime.
		PreferenceManager.getDefaultSharedPreferences(month).edit()
				.putBoolean("use_native_day_view", true).commit();
		tap(view(), r.centerX(), r.centerY());
		next = shadowOf(month).getNextStartedActivity();
		assertEquals("com.android.calendar.LaunchActivity", next.getComponent().getClassName());
		assertEquals(day, next.getLongExtra("beginTime", 0));

		// A long press on the box starts com.android.calendar.EditEvent, again carrying the day's
		// beginTime.
		longPress(view(), r.centerX(), r.centerY());
		next = shadowOf(month).getNextStartedActivity();
		assertEquals("com.android.calendar.EditEvent", next.getComponent().getClassName());
		assertEquals(day, next.getLongExtra("beginTime", 0));

		// A horizontal fling with negative x velocity opens the week screen instead of paging the
		// month.
		fling(view(), -150, 0);
		next = shadowOf(month).getNextStartedActivity();
		assertEquals(WeekActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void anEventAddedToTheCalendarIsShown() throws Exception {
		open(System.currentTimeMillis());
		Time tomorrow = new Time(today);
		// Bumping monthDay and then normalizing gives tomorrow even at the end of a month, so
		// January 31 becomes February 1.
		tomorrow.monthDay++;
		tomorrow.normalize(true);
		// The event is added after the screen is open, so tomorrow's box fills only if the screen
		// reacts to calendar changes. waitUntil polls until it does.
		event(home, "Party", at(1, 20, 0), at(1, 23, 0), false);
		waitUntil(() -> box(tomorrow).events != null && !box(tomorrow).events.isEmpty());
		assertEquals("Party", box(tomorrow).events.get(0).title);
	}

	@Test
	public void backLeavesTheScreenAndOneDestroyedWithoutFinishingLetsGoOfWhatItHeld() throws Exception {
		open(System.currentTimeMillis());
		// back must leave the open screen. A second instance is then destroyed without finish() to
		// cover teardown when the activity is not exiting.
		back(month);
		destroyWithoutFinishing(start(MonthActivity.class, System.currentTimeMillis()));
	}
}
