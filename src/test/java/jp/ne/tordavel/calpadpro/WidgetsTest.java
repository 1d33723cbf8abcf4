/*
 * Checks the home-screen widgets end to end. Each test places widgets, runs the services they
 * start and finds calendar colours in the widget image. It then changes calendar data or the
 * theme, triggers a redraw by alarm, broadcast or leaving a screen, and checks that the new colour
 * shows. Alarms are found on the shadow AlarmManager by the action of their saved intent. setUp
 * gives every test a blue Home calendar with a 9:00 event today.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private static final int BLUE = 0xff3366cc;
	private static final int RED = 0xffcc3333;
	private final Application app = RuntimeEnvironment.getApplication();
	private long home;

	@Before
	public void setUp() {
		serve();
		home = calendar("Home", BLUE);
		event(home, "Dentist", at(0, 9, 0), at(0, 10, 0), false);
	}

	private void broadcast(Intent intent) {
		// sendBroadcast only queues delivery. Idling the main looper runs the receivers before the
		// caller checks anything.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarm whose broadcast has this action. */
	private ScheduledAlarm alarm(String action) {
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		// Returns the first scheduled alarm whose PendingIntent saved an intent with this action.
		// If there is none, the test fails with an AssertionError naming the action.
		for (ScheduledAlarm a : am.getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
		throw new AssertionError("no alarm for " + action);
	}

	private void fire(String action) {
		// fireAlarm sends the alarm's PendingIntent, and the idle that follows lets its receiver
		// run.
		shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).fireAlarm(alarm(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapOpensTheApp(int id) {
		// Clicks the image view in the views the shadow AppWidgetManager holds for that widget id.
		// The click must start MainActivity from the application.
		shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.image).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void monthWidgetShowsTheMonthAndFollowsClockAndDeletion() throws Exception {
		int id = place(MonthWidgetProvider.class);
		runStartedServices();
		assertTrue(shows(widgetImage(id), BLUE));
		tapOpensTheApp(id);

		// The month alarm must be due one second after at(1, 0, 0), compared in whole seconds. If
		// at(1, 0, 0) is 1 000 000 ms, any trigger from 1 001 000 to 1 001 999 ms passes.
		assertEquals(at(1, 0, 0) / 1000 + 1, alarm(Actions.ACTION_MONTH_WIDGET_UPDATE).getTriggerAtMs() / 1000);
		// A red calendar with an evening event. Red can appear only after the alarm causes a
		// redraw.
		event(calendar("Work", RED), "Party", at(0, 20, 0), at(0, 22, 0), false);
		fire(Actions.ACTION_MONTH_WIDGET_UPDATE);
		runStartedServices();
		assertTrue(shows(widgetImage(id), RED));

		for (String action : new String[] { Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_TIMEZONE_CHANGED }) {
			broadcast(new Intent(action));
			Set<String> started = new HashSet<String>();
			// Drains every started service and records its componentName extra, so services left
			// over from one action never count for the next. Each of the date, time and time zone
			// changes must start one named MonthWidget.
			for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null; shadowOf(app).getNextStartedService())
				started.add(i.getStringExtra("componentName"));
			assertTrue(action, started.contains("MonthWidget"));
		}

		// Rendering leaves MonthWidget_<id>.png in the files dir. The delete broadcast, addressed
		// to the provider class with the widget id, must remove it.
		File cache = new File(app.getFilesDir(), "MonthWidget_" + id + ".png");
		assertTrue(cache.exists());
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClassName(app, MonthWidgetProvider.class.getName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertFalse(cache.exists());
	}

	@Test
	public void weekWidgetsShowTheWeekAndRedrawOnTheirUpdate() throws Exception {
		int id = place(WeekWidgetProvider.class);
		int id2 = place(WeekWidget2Provider.class);
		runStartedServices();
		assertTrue(shows(widgetImage(id), BLUE));
		assertTrue(shows(widgetImage(id2), BLUE));
		tapOpensTheApp(id2);

		event(calendar("Work", RED), "Party", at(0, 20, 0), at(0, 22, 0), false);
		// Here the week widgets are redrawn by broadcasting their update action directly rather
		// than by firing an alarm.
		broadcast(new Intent(Actions.ACTION_WEEK_WIDGET_UPDATE));
		runStartedServices();
		assertTrue(shows(widgetImage(id), RED));
		assertTrue(shows(widgetImage(id2), RED));
	}

	@Test
	public void daySchedulesShowTodayAndRedrawEveryQuarterHour() throws Exception {
		int id = place(FullDayWidgetProvider.class);
		int id3 = place(FullDayWidget3Provider.class);
		runStartedServices();
		assertTrue(shows(widgetImage(id), BLUE));
		assertTrue(shows(widgetImage(id3), BLUE));
		tapOpensTheApp(id3);

		long quarter = alarm(Actions.ACTION_FULL_DAY_WIDGET_UPDATE).getTriggerAtMs() - System.currentTimeMillis();
		// The next day-schedule alarm must be more than 14 and at most 15 minutes away. For
		// example, 14.5 minutes passes, and 15 minutes plus 1 ms fails.
		assertTrue(quarter > 14 * 60000 && quarter <= 15 * 60000);
		event(calendar("Work", RED), "Party", at(0, 23, 0), at(0, 23, 30), false);
		fire(Actions.ACTION_FULL_DAY_WIDGET_UPDATE);
		runStartedServices();
		assertTrue(shows(widgetImage(id), RED));
		assertTrue(shows(widgetImage(id3), RED));
	}

	private static void dayTheme(int weekBg) {
		// Loads the saved date theme, changes the weekday background and sets a fixed green
		// month/year background, then saves, so the next render of any date widget uses both.
		DayRender.DayTheme theme = new DayRender.DayTheme();
		theme.load(RuntimeEnvironment.getApplication());
		theme.setColor("week_bg_color", weekBg);
		theme.setColor("month_year_bg_color", 0xff008000);
		theme.save(RuntimeEnvironment.getApplication());
	}

	@Test
	public void dateWidgetsShowTodayInTheThemeAndRedrawAtMidnight() throws Exception {
		dayTheme(BLUE);
		int first = place(DayWidgetProvider.class);
		// No services are run here: the date widget's image must already exist once it is placed.
		Bitmap b = widgetImage(first);
		assertTrue(shows(b, BLUE));
		assertTrue(shows(b, 0xff008000));
		tapOpensTheApp(first);
		assertEquals(at(1, 0, 0) / 1000 + 1, alarm(Actions.ACTION_DAY_WIDGET_UPDATE).getTriggerAtMs() / 1000);

		// A second widget is placed before the theme changes, so one alarm firing must redraw both
		// ids.
		int second = place(DayWidgetProvider.class);
		dayTheme(RED);
		fire(Actions.ACTION_DAY_WIDGET_UPDATE);
		assertTrue(shows(widgetImage(first), RED));
		assertTrue(shows(widgetImage(second), RED));
	}

	@Test
	public void leavingAScreenRedrawsThePlacedWidgets() throws Exception {
		// Five widget kinds are placed. Finishing and destroying a week screen, then running the
		// services that follow, must redraw every one with the new red event.
		int[] ids = { place(MonthWidgetProvider.class), place(MonthWidget2Provider.class),
				place(WeekWidget2Provider.class), place(FullDayWidget2Provider.class), place(FullDayWidget3Provider.class) };
		runStartedServices();
		event(calendar("Work", RED), "Party", at(0, 20, 0), at(0, 22, 0), false);
		ActivityController<WeekActivity> week = Robolectric.buildActivity(WeekActivity.class).setup();
		// finish() comes before destroy so that the activity is finishing when it is torn down.
		week.get().finish();
		week.pause().stop().destroy();
		runStartedServices();
		for (int id : ids)
			assertTrue(shows(widgetImage(id), RED));
	}

	@Test
	public void renderServicesRestartedWithNoIntentAfterBeingKilledCarryOn() {
		// A null intent is how Android restarts a sticky service after it has been killed. Both
		// services must accept it, and CalendarRenderService must then stop itself.
		Robolectric.buildService(SoonRenderService.class).create().get().onStartCommand(null, 0, 1);
		CalendarRenderService render = Robolectric.buildService(CalendarRenderService.class).create().get();
		render.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(render).isStoppedBySelf());
	}
}
