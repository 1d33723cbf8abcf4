/*
 * Robolectric tests of FullDayActivity, the one-day screen. Each test serves the provider with a
 * blue Home calendar, opens the screen at a time and waits for the progress indicator to leave
 * state 0. It then inspects the FullDayView that the switcher shows: its hour boxes and event
 * bars, its drawn pixels, the menu a tap opens and the intents it starts. Day changes are driven
 * by flings, D-pad keys and the options menu.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.format.Time;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DayScreenTest {
	private static final int BLUE = 0xff3366cc;
	private long home;
	private FullDayActivity day;

	@Before
	public void setUp() {
		serve();
		home = calendar("Home", BLUE);
	}

	private void open(long beginTime) throws InterruptedException {
		day = start(FullDayActivity.class, beginTime).get();
		// Visibility 0 is View.VISIBLE, so this waits until the indicator is hidden or gone.
		waitUntil(() -> day.findViewById(R.id.progress_circular).getVisibility() != 0);
	}

	private FullDayView view() {
		return shown(day);
	}

	private String shownDay() {
		return view().getDate().format("%F");
	}

	@Test
	public void showsTimedEventsAsBarsAtTheirHoursAndAllDayEventsBeside() throws Exception {
		event(home, "Dentist", at(0, 9, 0), at(0, 10, 30), false);
		event(home, "Holiday", at(0, 0, 0), at(1, 0, 0), true);
		open(System.currentTimeMillis());
		FullDayRender r = view().render;
		// The render lays out five hour boxes, and the asserts below place 9:00 in box 1.
		assertEquals(5, r.boxes.length);
		assertEquals(1, r.bars.size());
		FullDayRender.EventBar bar = r.bars.get(0);
		// Only the end of the bar title is checked, since the title may lead with other text.
		assertTrue(bar.title.endsWith("Dentist"));
		assertEquals(r.boxes[1].timeY(at(0, 9, 0)), bar.barRect.top);
		assertEquals(r.boxes[1].timeY(at(0, 10, 30)), bar.barRect.bottom);
		// allDayBox and its drawers are private, so they are read by reflection.
		List<TextDrawer> allDay = field(field(r, "allDayBox"), "drawers");
		assertEquals("Holiday", allDay.get(0).text);

		Bitmap b = draw(view());
		assertTrue(shows(b, bar.barRect, BLUE));
		assertTrue(shows(b, allDay.get(0).bounds, BLUE));
		long now = System.currentTimeMillis();
		for (FullDayRender.HourBox box : r.boxes) {
			// Only the hour box that holds the current time gets the now line, sampled 10 pixels
			// in from the right edge.
			if (box.startTime.toMillis(true) <= now && now < box.getEndTime().toMillis(true)) {
				int y = box.timeY(now);
				// The line is drawn smoothed: its rows mix its red with the background.
				int red = b.getPixel(b.getWidth() - 10, y);
				// A red channel more than 40 above green accepts a blended pixel and rejects a
				// grey one.
				assertTrue(Color.red(red) - Color.green(red) > 40);
			}
		}
	}

	@Test
	public void tappingAnHourListsAddEventAndItsEventsWhichOpenTheEditor() throws Exception {
		long dentist = event(home, "Dentist", at(0, 9, 0), at(0, 10, 30), false);
		open(System.currentTimeMillis());
		Rect nine = view().render.boxes[1].outerRect;
		tap(view(), nine.centerX(), nine.centerY());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		// Item 0 adds an event at the tapped hour, and each later item is an event in that hour,
		// led by its formatted start time.
		assertArrayEquals(new CharSequence[] { "Add event", Utils.formatTime(day, at(0, 9, 0)) + " Dentist" }, items);
		shadowOf(menu).clickOnItem(1);
		Intent edit = shadowOf(day).getNextStartedActivity();
		assertEquals("com.android.calendar.EditEvent", edit.getComponent().getClassName());
		// Picking the event opens the editor on that event's URI by id.
		assertEquals("content://calendar/events/" + dentist, edit.getDataString());

		tap(view(), nine.centerX(), nine.centerY());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		edit = shadowOf(day).getNextStartedActivity();
		assertEquals("com.android.calendar.EditEvent", edit.getComponent().getClassName());
		// Add event opens the editor at the tapped hour, 9:00 today.
		assertEquals(at(0, 9, 0), edit.getLongExtra("beginTime", 0));
	}

	@Test
	public void flingKeysAndMenuChangeTheDay() throws Exception {
		Time t = new Time();
		// Time.set takes second, minute, hour, monthDay, zero-based month and year, so this is
		// noon on the last day of a year and the flings cross a year boundary both ways.
		t.set(0, 0, 12, 31, 11, 2026);
		open(t.normalize(true));
		// A swipe to the left shows the next day, and one to the right goes back a day.
		fling(view(), -150, 0);
		assertEquals("2027-01-01", shownDay());
		fling(view(), 150, 0);
		assertEquals("2026-12-31", shownDay());
		key(view(), KeyEvent.KEYCODE_DPAD_LEFT);
		// Two presses of left move the shown day back by one, and the header follows the shown
		// date in the %x %A format.
		key(view(), KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals("2026-12-30", shownDay());
		assertEquals(view().getDate().format("%x %A"),
				((TextView) day.findViewById(R.id.month_header)).getText().toString());

		shadowOf(day).clickMenuItem(R.id.today);
		Time today = new Time();
		today.set(System.currentTimeMillis());
		assertEquals(today.format("%F"), shownDay());
		shadowOf(day).clickMenuItem(R.id.week_view);
		assertEquals(WeekActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
		shadowOf(day).clickMenuItem(R.id.month_view);
		assertEquals(MonthActivity.class.getName(),
				shadowOf(day).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backLeavesTheScreenAndOneDestroyedWithoutFinishingLetsGoOfWhatItHeld() throws Exception {
		open(System.currentTimeMillis());
		back(day);
		// A second instance is destroyed as on rotation, to check that its loader thread ends and
		// its receiver is unregistered.
		destroyWithoutFinishing(start(FullDayActivity.class, System.currentTimeMillis()));
	}
}
