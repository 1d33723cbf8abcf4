/*
 * Reads calendar instances into Event objects, one per row, and gives each event's day span and
 * its start and end as millis or Time. loadEvents widens the requested start to whole local days
 * and queries Instances with the PROJECTION columns in ORDER_BY order. It then copies each row by
 * column position into a new Event. Before each row it reads the shared counter, so a stale load
 * stops between rows.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance of a calendar event, as read from the calendar's instances table.
 */
public class Event {

	/**
	 * The column order here is the index order that loadEvents reads, from c.getLong(0) to
	 * c.getInt(10); adding or moving a name means renumbering those reads.
	 */
	private static final String[] PROJECTION = {
		"event_id", "calendar_id", "title", "color", "allDay",
		"begin", "end", "startDay", "endDay", "startMinute", "endMinute" };

	/**
	 * Earlier begins come first; for the same begin the longer instance comes first, then ties go
	 * by title.
	 */
	private static final String ORDER_BY = "begin ASC, end DESC, title ASC";

	long id;
	long calendarId;
	CharSequence title;
	int color;
	boolean allDay;

	/** Julian days of the first and the last day */
	int startDay;
	int endDay;
	/** minutes since midnight of the first and the last day */
	int startTime;
	int endTime;

	long startMillis;
	long endMillis;

	/**
	 * All-day events and events that run into another day.
	 */
	public boolean isOverDayEvent() {
		return allDay || endDay > startDay;
	}

	public int getDays() {
		// Counts both ends: an event on one day has endDay equal to startDay and gives 1, and one
		// from Julian day 10 to day 12 gives 3.
		return endDay - startDay + 1;
	}

	public long getStartMillis() {
		return startMillis;
	}

	public long getEndMillis() {
		return endMillis;
	}

	public Time getStartTime() {
		Time t = new Time();
		t.set(startMillis);
		return t;
	}

	public Time getEndTime() {
		Time t = new Time();
		t.set(endMillis);
		return t;
	}

	/**
	 * Fills events with the instances of the given days, from the day of start on, in the
	 * calendars that calendarSelector lets through. It stops, leaving events partly filled, as soon
	 * as sequenceNumber no longer equals requestId, that is when a newer load has begun.
	 */
	public static void loadEvents(Context context, ArrayList<Event> events, long start, int days,
			int requestId, AtomicInteger sequenceNumber, CalendarSelector calendarSelector) {
		events.clear();
		Time local = new Time();
		local.set(start);
		// The window runs from local midnight of the day that holds start to local midnight days
		// later, so start at 15:00 with days 1 covers that whole day and nothing of the next.
		int firstDay = Time.getJulianDay(start, local.gmtoff);
		long begin = local.setJulianDay(firstDay);
		long end = local.setJulianDay(firstDay + days);

		Cursor c = Instances.query(context.getContentResolver(), PROJECTION, begin, end,
				"selected=1", ORDER_BY, calendarSelector);
		if (c == null) {
			Utils.warningLog("no calendar instances");
			return;
		}
		try {
			while (c.moveToNext()) {
				if (sequenceNumber.get() != requestId) {
					return;
				}
				Event e = new Event();
				e.id = c.getLong(0);
				e.calendarId = c.getLong(1);
				e.title = c.isNull(2) ? context.getString(R.string.no_title_label) : c.getString(2);
				e.color = c.getInt(3);
				e.allDay = c.getInt(4) != 0;
				e.startMillis = c.getLong(5);
				e.endMillis = c.getLong(6);
				e.startDay = c.getInt(7);
				e.endDay = c.getInt(8);
				e.startTime = c.getInt(9);
				e.endTime = c.getInt(10);
				events.add(e);
			}
		} finally {
			// The finally block closes the cursor on the early return for a superseded request as
			// well as at the end of the rows.
			c.close();
		}
	}
}
