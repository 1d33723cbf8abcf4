/*
 * Robolectric tests of CalendarSelectorActivity, where a user reorders calendars, hides them or
 * tints their days, then saves, cancels or resets the choice. Each test serves the provider with
 * Home and Work calendars and opens the selector with a screen name as intent data. It works the
 * rows by index and reads the stored result back through a fresh CalendarSelector. Two tests keep
 * a MonthActivity paused across the selector and check its day boxes after resume.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarSelectionTest {
	private CalendarSelectorActivity selector;

	@Before
	public void setUp() {
		serve();
		calendar("Home", 0xff3366cc);
		calendar("Work", 0xffcc3333);
	}

	/**
	 * The data string picks which stored selection is edited; saved shows month_view and week_view
	 * kept apart.
	 */
	private void open(String component) {
		Intent i = new Intent().setData(Uri.parse(component));
		selector = Robolectric.buildActivity(CalendarSelectorActivity.class, i).setup().get();
	}

	private LinearLayout list() {
		return selector.findViewById(R.id.container);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
			names.add(((TextView) list().getChildAt(i).findViewById(R.id.calendar_name)).getText().toString());
		return names;
	}

	private void click(int row, int button) {
		list().getChildAt(row).findViewById(button).performClick();
	}

	/**
	 * Lists each stored setting in saved order, marking with " hidden" those that
	 * calendarIdIsVisible rejects, for example "Work", "Home hidden".
	 */
	private static List<String> saved(String component) {
		CalendarSelector s = new CalendarSelector(component);
		s.load(RuntimeEnvironment.getApplication());
		List<String> names = new ArrayList<String>();
		for (CalendarSelector.Setting setting : s.settings)
			names.add(setting.calendarName + (s.calendarIdIsVisible(setting.calendarId) ? "" : " hidden"));
		return names;
	}

	/**
	 * Noon of the day that many days from today; monthBox matches boxes by date alone.
	 */
	private static CalendarRender.DayBox box(MonthActivity month, int days) {
		Time day = new Time();
		day.set(at(days, 12, 0));
		return monthBox(month, day);
	}

	@Test
	public void theSavedSelectionHidesACalendarAndTintsTheDaysOfAnother() throws Exception {
		event(1, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
		event(2, "Meeting", at(1, 13, 0), at(1, 14, 0), false);
		ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class).setup();
		// Waiting for day 0 to hold exactly the Dentist event makes sure the first load is done
		// before the pause.
		waitUntil(() -> box(month.get(), 0).events != null && box(month.get(), 0).events.size() == 1);
		month.pause();

		open("month_view");
		assertEquals(List.of("Home", "Work"), names());
		// Moving Home down swaps the rows, so Home is row 1 and Work row 0, which the next clicks
		// rely on.
		click(0, R.id.down_button);
		assertEquals(List.of("Work", "Home"), names());
		click(1, R.id.setup_button);
		Dialog home = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.show_event).performClick();
		home.findViewById(R.id.dismiss).performClick();
		click(0, R.id.setup_button);
		Dialog work = ShadowDialog.getLatestDialog();
		work.findViewById(R.id.bg_color_button).performClick();
		// A tap at a third of the hue bar picks a green, and pickHue returns the exact value
		// stored.
		int green = pickHue(1 / 3f);
		work.findViewById(R.id.dismiss).performClick();
		selector.findViewById(R.id.save_button).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(List.of("Work", "Home hidden"), saved("month_view"));
		// week_view keeps the insert order with nothing hidden, so the save changed only
		// month_view.
		assertEquals(List.of("Home", "Work"), saved("week_view"));

		month.resume();
		// After resume the month screen shows Home's day without its event and Work's day tinted
		// with the chosen green, both in its data and in its pixels.
		waitUntil(() -> box(month.get(), 1).eventEffected);
		assertTrue(box(month.get(), 0).events.isEmpty());
		assertEquals(green, box(month.get(), 1).effectBgColor);
		assertTrue(shows(draw(shown(month.get())), box(month.get(), 1).rect, green));
	}

	@Test
	public void resetClearsTheTintOfTheOpenMonthScreen() throws Exception {
		event(1, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
		CalendarSelector tinted = new CalendarSelector("month_view");
		tinted.load(RuntimeEnvironment.getApplication());
		// Tints the first stored calendar directly, so the month screen opens with that day
		// already tinted.
		tinted.settings.get(0).bgColor = 0xff00ff00;
		tinted.save(RuntimeEnvironment.getApplication());
		ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class).setup();
		waitUntil(() -> box(month.get(), 0).eventEffected);
		month.pause();

		open("month_view");
		selector.findViewById(R.id.reset_button).performClick();
		month.resume();
		waitUntil(() -> box(month.get(), 0).events != null && box(month.get(), 0).events.size() == 1);
		// The event still shows after the reset, but its day is no longer tinted.
		assertFalse(box(month.get(), 0).eventEffected);
	}

	@Test
	public void cancelKeepsAndResetDropsTheSavedSelection() {
		open("week_view");
		click(0, R.id.setup_button);
		Dialog home = ShadowDialog.getLatestDialog();
		home.findViewById(R.id.show_event).performClick();
		home.findViewById(R.id.dismiss).performClick();
		selector.findViewById(R.id.save_button).performClick();
		assertEquals(List.of("Home hidden", "Work"), saved("week_view"));

		open("week_view");
		click(0, R.id.down_button);
		// Cancel finishes without saving, so the move down is lost and the earlier save stands.
		selector.findViewById(R.id.cancel_button).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(List.of("Home hidden", "Work"), saved("week_view"));

		open("week_view");
		selector.findViewById(R.id.reset_button).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(List.of("Home", "Work"), saved("week_view"));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Reset also ends with a week view update broadcast, the last one sent.
		assertEquals(Actions.ACTION_WEEK_VIEW_UPDATE, sent.get(sent.size() - 1).getAction());
	}
}
