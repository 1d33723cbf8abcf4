/*
 * Stand-in for the phone's calendar provider (authority "calendar"). That provider is another
 * program, not part of the app; tests and the start command serve this one with
 * Robolectric.setupContentProvider. It answers only what the app uses: the calendars, the
 * instances of a time range, and changes under events. An event does not repeat: it is one
 * instance.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Time;

import java.util.List;

public class CalendarProvider extends ContentProvider {
	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int INSTANCES = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("calendar", "calendars", CALENDARS);
		MATCHER.addURI("calendar", "events", EVENTS);
		MATCHER.addURI("calendar", "instances/when/#/#", INSTANCES);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, color INTEGER,"
				+ " selected INTEGER NOT NULL DEFAULT 1)");
		// dtstart and dtend are milliseconds; an all-day event ends at the midnight after its
		// last day.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
				+ " allDay INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER)");
		db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER,"
				+ " calendar_id INTEGER, title TEXT, color INTEGER, allDay INTEGER, selected INTEGER,"
				+ " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER,"
				+ " startMinute INTEGER, endMinute INTEGER)");
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;
		switch (MATCHER.match(uri)) {
		case CALENDARS:
			c = db.query("calendars", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case INSTANCES:
			List<String> segments = uri.getPathSegments();
			expand(Long.parseLong(segments.get(2)), Long.parseLong(segments.get(3)));
			c = db.query("instances", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		// Queries on events, and on any URI other than calendars and instances, throw here. The
		// platform calendar provider answers event queries.
		default:
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		// Read now, before another query refills the instances.
		c.getCount();
		return c;
	}

	/**
	 * Fills the instances table with the events that overlap begin..end, their days and minutes
	 * taken in the local time zone.
	 */
	private void expand(long begin, long end) {
		db.delete("instances", null, null);
		Cursor c = db.rawQuery("SELECT events._id, calendar_id, title, color, allDay, selected,"
				+ " dtstart, dtend FROM events JOIN calendars ON calendars._id = calendar_id"
				+ " WHERE dtstart < ? AND dtend > ?",
				new String[] { String.valueOf(end), String.valueOf(begin) });
		Time t = new Time();
		while (c.moveToNext()) {
			boolean allDay = c.getInt(4) != 0;
			long dtstart = c.getLong(6);
			long dtend = c.getLong(7);
			ContentValues v = new ContentValues();
			v.put("event_id", c.getLong(0));
			v.put("calendar_id", c.getLong(1));
			v.put("title", c.getString(2));
			v.put("color", c.getInt(3));
			v.put("allDay", allDay ? 1 : 0);
			v.put("selected", c.getInt(5));
			v.put("begin", dtstart);
			v.put("end", dtend);
			t.set(dtstart);
			v.put("startDay", Time.getJulianDay(dtstart, t.gmtoff));
			v.put("startMinute", t.hour * 60 + t.minute);
			long last = allDay ? dtend - 1 : dtend;
			t.set(last);
			v.put("endDay", Time.getJulianDay(last, t.gmtoff));
			v.put("endMinute", allDay ? 24 * 60 : t.hour * 60 + t.minute);
			db.insert("instances", null, v);
		}
		c.close();
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		int match = MATCHER.match(uri);
		if (match != CALENDARS && match != EVENTS) {
			throw new IllegalArgumentException("unknown uri " + uri);
		}
		long id = db.insert(match == CALENDARS ? "calendars" : "events", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Always throws, unlike the platform calendar provider, which updates the matching rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws, whereas the platform provider deletes the matching rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, while the platform provider returns a MIME type for the URIs
		// it knows.
		return null;
	}
}
