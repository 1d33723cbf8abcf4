package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Calendars.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.text.format.Time;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthScreenTest {
	private static final int BLUE = 0xff3366cc;
	private long home;

	@Before
	public void setUp() {
		serve();
		home = calendar("Home", BLUE);
	}

	private MonthActivity month;

	private MonthView view() {
		return (MonthView) ((ViewSwitcher) month.findViewById(R.id.switcher)).getCurrentView();
	}

	private CalendarRender.DayBox box(MonthView v, Time day) {
		for (CalendarRender.DayBox b : ((MonthRender) field(v, "render")).dayBoxes)
			if (Utils.compareDate(b.date, day) == 0) return b;
		throw new AssertionError("no box for " + day.format("%F"));
	}

	@Test
	public void showsTheCalendarsEventInItsDay() throws Exception {
		event(home, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
		month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		Time today = new Time();
		today.set(System.currentTimeMillis());
		waitUntil(() -> box(view(), today).events != null && !box(view(), today).events.isEmpty());
		assertEquals("Dentist", box(view(), today).events.get(0).title);
		assertEquals(today.format("%B %Y"),
				((TextView) month.findViewById(R.id.month_header)).getText().toString());
		Bitmap b = draw(view());
		assertTrue(shows(b, box(view(), today).rect, BLUE));
	}
}
