/*
 * Static helpers shared across the app: day and month boundary dates, small bitmap drawing,
 * conversion of int arrays to and from comma-separated strings, Bundle storage in private files,
 * caller-tagged logging, and intents that open activities or a calendar app. clearHMS and fillHMS
 * are the base for beginOfMonth and endOfMonth. stringToIntArray is the parser behind mergeIds and
 * removeIds. The debugMode and debugLog static flags are mutable and control every debug-level log
 * method. saveBundle and loadBundle must be used as a pair, because the file holds raw Parcel
 * bytes.
 */
package jp.ne.tordavel.calpadpro;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Utils {
	private static final String TAG = "calpad";

	public static boolean debugMode = false;
	public static boolean debugLog = true;

	public static String FLURRY_APIKEY = "YOUR_FLURRY_API_KEY";

	/**
	 * Truncates to local midnight of the same day in the default time zone, so 15:42:10.500
	 * becomes 00:00:00.000.
	 */
	public static Date clearHMS(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Gives the last millisecond of the same day: midnight plus one day minus 1 ms, which is
	 * 23:59:59.999. Calendar.add lets the day roll across month and year ends.
	 */
	public static Date fillHMS(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, 1);
		c.add(Calendar.MILLISECOND, -1);
		return c.getTime();
	}

	public static Date beginOfMonth(Date date) {
		// Copies the date so the deprecated setDate(1) does not change the caller's object.
		Date d2 = new Date(date.getTime());
		d2.setDate(1);
		return clearHMS(d2);
	}

	/**
	 * Takes the first of the month, adds one month and subtracts one day to reach the last day,
	 * then moves to 23:59:59.999. For example, the 10th of a 29-day February goes to the 1st of
	 * March and then back to the 29th.
	 */
	public static Date endOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(beginOfMonth(date));
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DATE, -1);
		return fillHMS(clearHMS(c.getTime()));
	}

	/**
	 * FontMetrics.top is negative, measured up from the baseline, so subtracting it moves down.
	 * With top 10 and fm.top -18, the baseline is 28, which makes the tallest glyphs start at
	 * y=10.
	 */
	public static float baseLine(Paint paint, float top) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return top - fm.top;
	}

	/**
	 * Compares calendar days only. Zero-padded yyyymmdd strings sort the same as the dates, so the
	 * sign says whether t1's day is before, equal to or after t2's.
	 */
	public static int compareDate(Time t1, Time t2) {
		return t1.format("%Y%m%d").compareTo(t2.format("%Y%m%d"));
	}
	
	public static Bitmap createLoadingBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);

		Paint p = new Paint();
		p.setColor(Color.argb(100, 128, 128, 128));
		canvas.drawRect(0, 0, width - 1, height - 1, p);

		String msg = "Now Loading...";
		Rect rc = new Rect();
		p.setColor(Color.WHITE);
		// The text size is a twelfth of the height, so a 240 px bitmap gives 20 px text.
		p.setTextSize(height / 12);
		p.setAntiAlias(true);
		p.getTextBounds(msg, 0, msg.length(), rc);

		// Centers the measured text box; baseLine then turns the box top into the baseline y that
		// drawText expects.
		int bx = width / 2 - rc.width() / 2;
		int by = height / 2 - rc.height() / 2;
		by = (int)Utils.baseLine(p, by);

		canvas.drawText(msg, bx, by, p);

		return bitmap;
	}
	
	/**
	 * A null array gives "". For example, {3,10,7} gives "3,10,7", and an empty array also gives
	 * "".
	 */
	public static String intArrayToString(int[] array) {
		String rc;
		if (array == null) {
			rc = "";
		}
		else {
	    	StringBuffer sb = new StringBuffer();
	    	for (int i = 0; i < array.length; ++i) {
	    		if (i > 0) sb.append(",");
	    		sb.append("" + array[i]);
	    	}
	    	rc = sb.toString();
		}
		return rc;
	}

	/**
	 * Inverse of intArrayToString. An empty string splits into a single empty element and yields
	 * no ids. Entries that fail to parse are left as 0, so "4,x,9" gives {4,0,9}. A null string
	 * throws NullPointerException.
	 */
	public static int[] stringToIntArray(String string) {
		int[] rc;
		String[] m = string.split(",");
		if (m.length == 1 && m[0].length() == 0) {
			rc = new int[0];
		}
		else {
			rc = new int[m.length];
			for (int i = 0; i < m.length; ++i) {
				try {
					rc[i] = Integer.parseInt(m[i]);
				}
				catch (NumberFormatException e) {
				}
			}
		}

		return rc;
	}

	/**
	 * Same output format as intArrayToString, but there is no null check on the array.
	 */
	public static String joinToString(int[] ids) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ids.length; ++i) {
			if (i > 0) sb.append(",");
			sb.append("" + ids[i]);
		}
		return sb.toString();
	}

	/**
	 * For each listed widget component that CalendarWidgetProvider.hasWidgets reports, starts
	 * CalendarRenderService with the component name as an extra. The intent action is the service
	 * class name.
	 */
	public static void updateWidgets(Context context) {
		for (String componentName : new String[] { "MonthWidget", "MonthWidget2", "WeekWidget",
				"WeekWidget2", "FullDayWidget", "FullDayWidget2", "FullDayWidget3" }) {
			if (CalendarWidgetProvider.hasWidgets(context, componentName)) {
				Intent intent = new Intent(CalendarRenderService.class.getName());

				intent.putExtra("componentName", componentName);
				context.startService(intent);
			}
		}
	}

	/**
	 * Unites the stored ids with the new ones in a HashSet, so duplicates collapse and the output
	 * order follows the set, not the input. "1,2" with {2,3} gives 1, 2 and 3 in some order.
	 * Unparsable stored entries count as 0.
	 */
	public static String mergeIds(String existIds, int[] newIds) {
		int[] exist = Utils.stringToIntArray(existIds);
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < exist.length; ++i) set.add(exist[i]);
		for (int i = 0; i < newIds.length; ++i) set.add(newIds[i]);
		Iterator<Integer> it = set.iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Integer v = it.next();
			sb.append(v);
			// Adds a comma only when more ids follow, so there is never a trailing comma.
			if (it.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Set difference. Ids that are not stored are ignored, and removing every id yields "".
	 */
	public static String removeIds(String existIds, int[] removedIds) {
		int[] exist = Utils.stringToIntArray(existIds);
		HashSet<Integer> set = new HashSet<Integer>();
		for (int i = 0; i < exist.length; ++i) set.add(exist[i]);
		for (int i = 0; i < removedIds.length; ++i) set.remove(removedIds[i]);
		Iterator<Integer> it = set.iterator();
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Integer v = it.next();
			sb.append(v);
			if (it.hasNext())
				sb.append(",");
		}
		return sb.toString();
	}

	/**
	 * Appends sample events around day. There are three one-hour timed events at 08:00 on
	 * consecutive days, with ids 101 to 103. There are three all-day events spanning Julian days
	 * day..day, day..day+3 and day+1..day+2. The last event runs from 08:00 the next day to 13:00
	 * two days after that.
	 */
	static public void createDummyEvents(ArrayList<Event> events, Time day) {
		Time csr = new Time(day);
		csr.hour = 8;
		csr.minute = 0;
		// normalize recomputes the derived fields and carries overflow, so after monthDay += 1 the
		// 31st of a month becomes the 1st of the next.
		csr.normalize(true);
		for (int i = 0; i < 3; ++i) {
			Event ev = new Event();
			ev.allDay = false;
			ev.title = "time specific event " + i;
			ev.id = 101 + i;
			ev.startDay = Time.getJulianDay(csr.toMillis(true), csr.gmtoff);
			ev.startMillis = csr.toMillis(true);
			ev.color = Color.RED;
			ev.endMillis = csr.toMillis(true) + 1000 * 60 * 60;
			events.add(ev);
			csr.monthDay += 1;
			csr.normalize(true);
		}

		Event ev = new Event();
		ev.allDay = true;
		ev.color = Color.GREEN;
		ev.title = "all day 1";
		ev.startDay = Time.getJulianDay(day.toMillis(true), day.gmtoff);
		ev.endDay = Time.getJulianDay(day.toMillis(true), day.gmtoff);
		events.add(ev);

		Event ev1 = new Event();
		ev1.allDay = true;
		ev1.color = Color.MAGENTA;
		ev1.title = "all day 2";
		ev1.startDay = Time.getJulianDay(day.toMillis(true), day.gmtoff);
		ev1.endDay = Time.getJulianDay(day.toMillis(true), day.gmtoff) + 3;
		events.add(ev1);

		Event ev2 = new Event();
		ev2.allDay = true;
		ev2.color = Color.BLUE;
		ev2.title = "all day 3";
		ev2.startDay = Time.getJulianDay(day.toMillis(true), day.gmtoff) + 1;
		ev2.endDay = Time.getJulianDay(day.toMillis(true), day.gmtoff) + 2;
		events.add(ev2);

		Time start = new Time(day);
		start.monthDay += 1;
		start.hour = 8;
		start.normalize(true);
		Time end = new Time(start);
		end.monthDay += 2;
		end.hour = 13;
		end.normalize(true);
		Event ev3 = new Event();
		ev3.allDay = false;
		ev3.color = Color.BLUE;
		ev3.title = "long event";
		ev3.startDay = Time.getJulianDay(start.toMillis(true), start.gmtoff);
		ev3.endDay = Time.getJulianDay(end.toMillis(true), end.gmtoff);
		ev3.startMillis = start.toMillis(true);
		ev3.endMillis = end.toMillis(true);
		events.add(ev3);

	}

	public static int setColorAlpha(int base, int alpha) {
		// Replaces the top byte with alpha and keeps the RGB. Base 0xFF336699 with alpha 0x80
		// gives 0x80336699; alpha is expected to be 0 to 255.
		return (alpha << 24) | (base & 0xffffff);
	}

	/**
	 * Writes the Bundle's Parcel bytes into the app-private file name, replacing its content. I/O
	 * errors are printed and ignored, and the parcel is recycled after either catch.
	 */
	public static void saveBundle(Context context, Bundle b, String name) {
		Parcel parcel = Parcel.obtain();
		b.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		try {
			FileOutputStream fo = context.openFileOutput(name, Context.MODE_PRIVATE);
			fo.write(parcel.marshall());
			fo.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		parcel.recycle();
	}

	/**
	 * A missing or empty file returns an empty Bundle, never null. Only one read of up to 4096
	 * bytes is unmarshalled.
	 */
	public static Bundle loadBundle(Context context, String name) {
		Bundle rc = null;
		try {
			FileInputStream fi = context.openFileInput(name);
			byte[] data = new byte[4096];
			int len = fi.read(data);
			fi.close();
			// read returns -1 for an empty file.
			if (len < 0)
				return new Bundle();
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, len);
			parcel.setDataPosition(0);
			// Rebuilds the Bundle from the bytes saveBundle wrote, reading from position 0.
			rc = Bundle.CREATOR.createFromParcel(parcel);
			parcel.recycle();
		}
		catch (FileNotFoundException e) {
			rc = new Bundle();
		}
		catch (IOException e) {
			e.printStackTrace();
			rc = new Bundle();
		}
		return rc;
	}

	/**
	 * Stack index 3 is taken as the caller of this method, so each line shows the calling class
	 * and line. debugLog starts true, so these messages appear unless it is cleared.
	 */
	public static void log(String message) {
		if (debugMode || debugLog) {
			StackTraceElement[] s = Thread.currentThread().getStackTrace();
			String place = s[3].getClassName() + ":" + s[3].getLineNumber();

			Log.d(TAG, place + ": " + message);
		}
	}

	/**
	 * Logs at warning level whatever the debug flags are.
	 */
	public static void warningLog(String message) {
		StackTraceElement[] s = Thread.currentThread().getStackTrace();
		String place = s[3].getClassName() + ":" + s[3].getLineNumber();

		Log.w(TAG, place + ": " + message);
	}

	public static void uncaughtLog(String message, String stack) {
		Log.e(TAG, message);
	}

	/**
	 * After the message, also logs every stack frame whose class is under jp.ne.tordavel.
	 */
	public static void traceLog(String message) {
		if (debugMode || debugLog) {
			StackTraceElement[] s = Thread.currentThread().getStackTrace();
			String place = s[3].getClassName() + ":" + s[3].getLineNumber();

			Log.d(TAG, place + ": " + message);

			for (int i = 0; i < s.length; ++i) {
				if (s[i].getClassName().startsWith("jp.ne.tordavel")) {
					Log.d(TAG, "trace:  " + s[i]);
				}
			}
		}
	}

	/**
	 * Checkpoint marker; the caller's place follows the message instead of leading it.
	 */
	public static void cp(String message) {
		if (debugMode || debugLog) {
			StackTraceElement[] s = Thread.currentThread().getStackTrace();
			String place = s[3].getClassName() + ":" + s[3].getLineNumber();

			Log.d(TAG, "### CP ###: : " + message + " " + place);
		}
	}

	public static Bitmap createColorBitmap(Context context, int color) {
		float density = context.getResources().getDisplayMetrics().density;
		// A 32x8 dp swatch scaled by density, so density 2.0 gives a 64x16 px bitmap.
		int w = (int)(32 * density);
		int h = (int)(8 * density);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		canvas.drawRect(0, 0, w - 1, h - 1, p);
		return bitmap;
	}

	public static void reportEvent(String eventName, String stack) {
		new HashMap<String, String>().put("message", stack);
	}

	/**
	 * Starts an activity of this app with beginTime. NEW_TASK allows a non-activity context, and
	 * CLEAR_TOP reuses an existing instance by clearing the activities above it.
	 */
	static public void startActivity(Context context, String className, long begin) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, className);
		intent.putExtra("beginTime", begin);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static String formatTime(Context context, long millis) {
		String rc;
		// Only the exact value "24" selects 24-hour output; any other value, including null, gives
		// 12-hour time.
		if ("24".equals(Setting.getTimeFormat(context))) {
			rc = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_24HOUR);
		}
		else {
			rc = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME
				| DateUtils.FORMAT_12HOUR);
		}
		return rc;
	}

	/**
	 * Formats start and end joined by "-", for example "9:00 AM-10:00 AM" in 12-hour mode.
	 */
	public static String getTimeBandString(Context context, Event ev) {
		return Utils.formatTime(context, ev.startMillis) + "-"
			+ Utils.formatTime(context, ev.endMillis);
	}

	/**
	 * Tries the stock calendar's LaunchActivity first. On ActivityNotFoundException it tries the
	 * com.htc.calendar month activity, and if that also fails the exception reaches the caller.
	 */
	static public void launchNativeCalendar(Context context, long millis) {
		try {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName("com.android.calendar", "com.android.calendar.LaunchActivity");

			intent.putExtra("DETAIL_VIEW", true);
			intent.putExtra("beginTime", millis);
			context.startActivity(intent);

		}
		catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(new ComponentName("com.htc.calendar", "com.htc.calendar.MonthActivity"));

			intent.putExtra("DETAIL_VIEW", true);
			intent.putExtra("beginTime", millis);
			context.startActivity(intent);

		}
	}

	/**
	 * Opens an event editor prefilled with a one-hour slot starting at millis, with the same
	 * fallback as launchNativeCalendar.
	 */
	static public void launchNativeCalendarEdit(Context context, long millis) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("com.android.calendar", "com.android.calendar.EditEvent");
			intent.putExtra("allDay", false);
			intent.putExtra("beginTime", millis);
			intent.putExtra("endTime", millis + 1000 * 60 * 60);
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			Intent it = new Intent(Intent.ACTION_EDIT);
			it.setComponent(new ComponentName("com.htc.calendar", "com.htc.calendar.EditEvent"));
			it.putExtra("allDay", false);
			it.putExtra("beginTime", millis);
			it.putExtra("endTime", millis + 1000 * 60 * 60);
			context.startActivity(it);
		}
	}
	
	/**
	 * Builds 24 labels, one per hour 0 to 23, each a 12-hour number with an AM/PM marker from
	 * %l%p.
	 */
	static public String[] getHourNameList() {
		String[] narrowHours = new String[24];
		Time t = new Time();
		for (int i = 0; i < 24; ++i) {
			t.hour = i;
			narrowHours[i] = t.format("%l%p");
		}
		return narrowHours;
	}
	
	/**
	 * Gives the 12-hour number only, with no AM/PM marker.
	 */
	static public String getHourName(int hour) {
		Time ti = new Time();
		ti.hour = hour;
		return ti.format("%l");
	}

}
