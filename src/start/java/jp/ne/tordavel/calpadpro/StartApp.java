/*
 * A Robolectric run that fills the calendar provider from a text file, launches the main screen
 * and follows the activity that it starts. It then renders that activity's window to a PNG. Each
 * file line starts with calendar, event or allday and is split on whitespace, and the last field
 * keeps the rest of the line, so names and titles may hold spaces. After building the screen it
 * idles the main looper a hundred times, so background loads can post their results before the
 * drawing.
 */
package jp.ne.tordavel.calpadpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The start command (see README.md): serves the calendar stand-in with the calendars and events of
 * stubs/calendar.txt, starts MainActivity as the launcher does, follows it to the screen it opens
 * and saves that screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Helpers.serve();
		// The path comes from the calendar system property, falling back to the default path when
		// it is unset.
		for (String line : Files.readAllLines(new File(System.getProperty("calendar", "stubs/calendar.txt")).toPath())) {
			// A limit of 7 splits "event id day hh:mm day hh:mm title" and leaves the title whole;
			// calendar and allday lines are split again with their own limits.
			String[] f = line.trim().split("\\s+", 7);
			if (f[0].equals("calendar")) {
				ContentValues v = new ContentValues();
				v.put("_id", Long.parseLong(f[1]));
				v.put("color", Color.parseColor(f[2]));
				v.put("name", line.trim().split("\\s+", 4)[3]);
				RuntimeEnvironment.getApplication().getContentResolver().insert(Helpers.CALENDARS, v);
			} else if (f[0].equals("event")) {
				Helpers.event(Long.parseLong(f[1]), f[6], time(f[2], f[3]), time(f[4], f[5]), false);
			} else if (f[0].equals("allday")) {
				String[] a = line.trim().split("\\s+", 5);
				// An all-day event spans from 00:00 of its first day to 24:00 of its last, so a
				// one-day holiday gives the same day twice.
				Helpers.event(Long.parseLong(a[1]), a[4], time(a[2], "00:00"), time(a[3], "24:00"), true);
			}
		}

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass =
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		Bitmap b = Helpers.draw(screen.getWindow().getDecorView());
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screenClass.getSimpleName() + " saved as " + png);
	}

	/** A day of the file at hh:mm, local time; 24:00 is the midnight after it. */
	private static long time(String day, String hhmm) {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		// A day with a dash is read as year-month-day, with the month made zero-based for Time; a
		// bare number is a day of the current month and year.
		if (day.contains("-")) {
			String[] d = day.split("-");
			t.year = Integer.parseInt(d[0]);
			t.month = Integer.parseInt(d[1]) - 1;
			t.monthDay = Integer.parseInt(d[2]);
		} else {
			t.monthDay = Integer.parseInt(day);
		}
		String[] hm = hhmm.split(":");
		t.hour = Integer.parseInt(hm[0]);
		t.minute = Integer.parseInt(hm[1]);
		t.second = 0;
		return t.normalize(true);
	}
}
