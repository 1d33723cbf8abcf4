/*
 * Static helpers shared by the Robolectric tests. They register the calendar provider and insert
 * calendars and events through the content resolver, and compute local times relative to today.
 * They drive views with synthetic touch and key events and pump the main looper until background
 * loads post. They also place widgets and run the render service as the system would, and read
 * private fields and drawn pixels for asserts. All of them act on the single application from
 * RuntimeEnvironment and on the main looper.
 */
package jp.ne.tordavel.calpadpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import calendar.CalendarProvider;

/** Serves and fills the calendar stand-in, and works the screens as a user does. */
final class Helpers {
	static final Uri CALENDARS = Uri.parse("content://calendar/calendars");
	static final Uri EVENTS = Uri.parse("content://calendar/events");

	static void serve() {
		Robolectric.setupContentProvider(CalendarProvider.class, "calendar");
	}

	static long calendar(String name, int color) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("color", color);
		// The insert returns a URI ending in the new row id, which is returned as the calendar's
		// id.
		return Long.parseLong(insert(CALENDARS, v).getLastPathSegment());
	}

	static long event(long calendarId, String title, long start, long end, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put("calendar_id", calendarId);
		v.put("title", title);
		v.put("dtstart", start);
		v.put("dtend", end);
		v.put("allDay", allDay ? 1 : 0);
		return Long.parseLong(insert(EVENTS, v).getLastPathSegment());
	}

	private static Uri insert(Uri uri, ContentValues v) {
		return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
	}

	/** Local time, days from today. */
	static long at(int days, int hour, int minute) {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		// normalize folds overflowing fields: the 31st plus 1 becomes the 1st of the next month,
		// and the 1st minus 1 the last day of the previous month.
		t.monthDay += days;
		t.hour = hour;
		t.minute = minute;
		t.second = 0;
		return t.normalize(true);
	}

	/** Runs the main looper until the condition holds; background loads post to it. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of idling and a 10 ms sleep give background threads about five seconds
		// to post; the final assert fails the test if the condition still does not hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void tap(View v, float x, float y) {
		touch(v, x, y, 200);
	}

	static void longPress(View v, float x, float y) {
		touch(v, x, y, 1000);
	}

	/**
	 * The looper is advanced by the hold time between down and up, 200 ms for tap and 1000 ms for
	 * longPress, so delayed callbacks such as a long-press timer can fire.
	 */
	private static void touch(View v, float x, float y, int millis) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// The up event keeps the down time t, as all events of one gesture share it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A quick swipe from the view's centre by dx, dy. */
	static void fling(View v, float dx, float dy) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Three events 10 ms apart over the full distance make a fast gesture; the halfway move
		// gives a velocity sample between down and up.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Presses and releases a key on the view. */
	static void key(View v, int keyCode) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * Chooses a colour in the colour picker that is open: a tap on the hue bar at that fraction of
	 * its width, then on the preview. Returns the colour chosen.
	 */
	static int pickHue(float fraction) {
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		View v = field(picker, "view");
		draw(v);
		int hueY = field(v, "hueY"), chooseY = field(v, "chooseY");
		// The hue tap is inset 5 px on each side, so fraction 0 hits x 5 and fraction 1 hits the
		// width minus 5. The second tap, at three quarters of the width on chooseY, confirms the
		// colour and closes the dialog.
		tap(v, 5 + fraction * (v.getWidth() - 10), hueY);
		tap(v, v.getWidth() * 3 / 4f, chooseY);
		assertFalse(picker.isShowing());
		return field(picker, "color");
	}

	/**
	 * A static counter, so each placement in a run gets a new id.
	 */
	private static int widgetIds = 1;

	/**
	 * Places a widget as the home screen does: binds a new id to the provider with the size of
	 * the provider info that its manifest entry names, then sends the provider its update.
	 */
	static int place(Class<? extends AppWidgetProvider> provider) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(c, provider);
		ActivityInfo receiver = c.getPackageManager().getReceiverInfo(info.provider, PackageManager.GET_META_DATA);
		XmlResourceParser xml = receiver.loadXmlMetaData(c.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		while (xml.next() != XmlResourceParser.START_TAG) ;
		TypedArray size = c.obtainStyledAttributes(Xml.asAttributeSet(xml),
				new int[] { android.R.attr.minWidth, android.R.attr.minHeight });
		info.minWidth = size.getDimensionPixelSize(0, 0);
		info.minHeight = size.getDimensionPixelSize(1, 0);
		int id = widgetIds++;
		// The id is bound before the update is sent, so the provider finds it in the manager when
		// the broadcast runs on idle.
		shadowOf(AppWidgetManager.getInstance(c)).addBoundWidget(id, info);
		c.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/**
	 * Runs the service that the app started, as Android does: the one that the intents resolve
	 * to, started with each of them, until it stops itself.
	 */
	static void runStartedServices() throws InterruptedException {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		ServiceController<CalendarRenderService> service = null;
		Intent intent;
		for (int n = 1; (intent = shadowOf((Application) c).getNextStartedService()) != null; n++) {
			// Each started intent must resolve to CalendarRenderService. The first one creates the
			// service, and every one is delivered to onStartCommand with start ids 1, 2 and so on.
			assertEquals(CalendarRenderService.class.getName(),
					c.getPackageManager().resolveService(intent, 0).serviceInfo.name);
			if (service == null) service = Robolectric.buildService(CalendarRenderService.class, intent).create();
			service.withIntent(intent).startCommand(0, n);
		}
		CalendarRenderService s = service.get();
		// At least one start must be pending, as the service is built from the first one.
		waitUntil(() -> shadowOf(s).isStoppedBySelf());
	}

	/** The image that a placed widget shows. */
	static Bitmap widgetImage(int id) {
		View v = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		// Reads the bitmap of the R.id.image view in the widget views that the manager holds for
		// the id.
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.image)).getDrawable()).getBitmap();
	}

	/** A private field of the app's object, read for a check. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		return (T) ReflectionHelpers.getField(o, name);
	}

	/** What the view shows, drawn as the screen draws it. */
	static Bitmap draw(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Renders the view at its current size, so it must already be laid out; a width or height
		// of 0 makes createBitmap throw.
		v.draw(new Canvas(b));
		return b;
	}

	/** Starts a screen at beginTime, as the app's own intents do. */
	static <A extends Activity> ActivityController<A> start(Class<A> screen, long beginTime) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("beginTime", beginTime)).setup();
	}

	/**
	 * Back pressed and released leaves a screen that a D-pad user has focused (out of touch mode),
	 * with its cursor hidden as on opening.
	 */
	static void back(Activity screen) {
		assertTrue(shown(screen).requestFocusFromTouch());
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	/** A screen destroyed without finishing, as on rotation, lets go of its receiver and loader. */
	static void destroyWithoutFinishing(ActivityController<? extends Activity> screen) throws InterruptedException {
		// The receiver and loader thread are read before the destroy, so they can be checked after
		// it.
		BroadcastReceiver receiver = field(screen.get(), "receiver");
		Thread loader = field(field(screen.get(), "eventLoader"), "loaderThread");
		screen.pause().stop().destroy();
		// Waits up to five seconds for the loader thread to end.
		loader.join(5000);
		assertFalse(loader.isAlive());
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			assertNotSame(receiver, w.getBroadcastReceiver());
	}

	/** The view that a screen's switcher shows. */
	@SuppressWarnings("unchecked")
	static <V extends View> V shown(Activity screen) {
		return (V) ((ViewSwitcher) screen.findViewById(R.id.switcher)).getCurrentView();
	}

	/** The month screen's box of that day. */
	static CalendarRender.DayBox monthBox(MonthActivity month, Time day) {
		for (CalendarRender.DayBox b : ((MonthRender) field(shown(month), "render")).dayBoxes)
			if (Utils.compareDate(b.date, day) == 0) return b;
		throw new AssertionError("no box for " + day.format("%F"));
	}

	/** Whether some pixel of the bitmap has the color. */
	static boolean shows(Bitmap b, int color) {
		return shows(b, new Rect(0, 0, b.getWidth(), b.getHeight()), color);
	}

	/** Whether some pixel in the rectangle has the color. */
	static boolean shows(Bitmap b, Rect r, int color) {
		// Only exact ARGB matches count, so a blended edge pixel is missed; the rectangle must lie
		// inside the bitmap, as getPixel throws outside it.
		for (int y = r.top; y < r.bottom; y++)
			for (int x = r.left; x < r.right; x++)
				if (b.getPixel(x, y) == color) return true;
		return false;
	}
}
