/*
 * Checks the launcher entry. MainActivity is started with a MAIN/LAUNCHER intent, finishes within
 * its own start-up and starts the screen that the default_view preference names. With nothing set,
 * that screen is the month screen at the current time.
 */
package jp.ne.tordavel.calpadpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Intent launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
		// setup() runs create through resume, so MainActivity must already be finishing when it
		// returns. The intent it started is then the next one queued on its shadow.
		assertTrue(c.get().isFinishing());
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test
	public void opensTheMonthScreenAtTodayWhenNoViewIsSet() {
		long before = System.currentTimeMillis();
		Intent screen = launch();
		assertEquals(MonthActivity.class.getName(), screen.getComponent().getClassName());
		// The clock is read before launch, so beginTime must be now or later. A missing extra
		// reads as 0 and fails.
		assertTrue(screen.getLongExtra("beginTime", 0) >= before);
	}

	@Test
	public void opensTheWeekScreenWhenItIsTheDefaultView() {
		// The preference is committed before launch, so MainActivity reads week_view when it is
		// created.
		PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication())
				.edit().putString("default_view", "week_view").commit();
		assertEquals(WeekActivity.class.getName(), launch().getComponent().getClassName());
	}
}
