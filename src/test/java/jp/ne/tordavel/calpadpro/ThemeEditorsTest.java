/*
 * Checks the theme editors. Each editor opens on the theme its intent data names (none for
 * DayThemeEditor) and shows one row per colour. A row's colour is picked through the colour picker
 * and a font ratio through a list dialog, and save, reset and cancel either write the theme or
 * leave it. The tests then require open screens, placed widgets and a freshly loaded theme to
 * reflect what was saved. editor holds the activity that open() started last, and every row helper
 * reads from it.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeEditorsTest {
	private Activity editor;

	@Before
	public void setUp() {
		serve();
	}

	private void open(Class<? extends Activity> cls, String data) {
		Intent i = new Intent();
		// With null data the intent carries no URI, which is how DayThemeEditor is opened.
		// Otherwise a string such as month_view becomes the intent data.
		if (data != null) i.setData(Uri.parse(data));
		editor = Robolectric.buildActivity(cls, i).setup().get();
	}

	private LinearLayout rows() {
		return editor.findViewById(R.id.LinearLayout00);
	}

	private String label(int row) {
		return ((TextView) rows().getChildAt(row).findViewById(R.id.TextView01)).getText().toString();
	}

	private int swatch(int row) {
		ImageButton b = rows().getChildAt(row).findViewById(R.id.colorButton);
		// Reads a single pixel at (1, 1) as the swatch colour, so the drawable must be a
		// BitmapDrawable at least 2 px on each side.
		return ((BitmapDrawable) b.getDrawable()).getBitmap().getPixel(1, 1);
	}

	/** Picks a colour for the row with the colour picker, and checks that its swatch shows it. */
	private int pick(int row, float hue) {
		// The click opens the picker that pickHue answers. The swatch must show the chosen colour
		// at once, before any save.
		rows().getChildAt(row).findViewById(R.id.colorButton).performClick();
		int color = pickHue(hue);
		assertEquals(color, swatch(row));
		return color;
	}

	private void click(int id) {
		editor.findViewById(id).performClick();
	}

	@Test
	public void monthEditorSavesColoursAndRatiosThatTheOpenMonthScreenRedrawsIn() throws Exception {
		ActivityController<MonthActivity> month = Robolectric.buildActivity(MonthActivity.class).setup();
		// The month screen is opened and then paused, so the saved theme must reach a screen that
		// is open but not in front.
		month.pause();
		open(MonthThemeEditor.class, "month_view");
		// Month view has ten colour rows, and row 8 is the weekday background.
		assertEquals(10, rows().getChildCount());
		assertEquals("Weekday background", label(8));
		int weekBg = pick(8, 1 / 3f);

		click(R.id.date_font_ratio);
		AlertDialog ratios = ShadowAlertDialog.getLatestAlertDialog();
		// There are 39 ratio choices. Item 29 is labelled 150%, which is also the value the month
		// renderer's dateFontRatio must hold after save.
		assertEquals(39, shadowOf(ratios).getItems().length);
		shadowOf(ratios).clickOnItem(29);
		assertEquals("150%", ((Button) editor.findViewById(R.id.date_font_ratio)).getText().toString());

		click(R.id.save);
		assertTrue(editor.isFinishing());
		// Idling the main looper runs pending main-thread work before the paused month view is
		// drawn.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MonthView v = shown(month.get());
		assertTrue(shows(draw(v), weekBg));
		assertEquals(150, ((MonthRender) field(v, "render")).theme.dateFontRatio);
	}

	@Test
	public void widgetEditorsSaveColoursThatThePlacedWidgetsRedrawIn() throws Exception {
		// Widgets are placed and their first render is run before the editor opens, so the checks
		// see a redraw rather than a first draw.
		int week = place(WeekWidgetProvider.class);
		int date = place(DayWidgetProvider.class);
		runStartedServices();

		open(WeekThemeEditor.class, "week_widget");
		assertEquals(14, rows().getChildCount());
		int base = pick(0, 2 / 3f);
		click(R.id.save);
		// After save, the week widget redraws only once the started services are run. The date
		// widget below needs only the main looper to idle.
		runStartedServices();
		assertTrue(shows(widgetImage(week), base));

		open(DayThemeEditor.class, null);
		// DayThemeEditor has nine rows, and row 4 is its weekday background.
		assertEquals(9, rows().getChildCount());
		int weekBg = pick(4, 1 / 6f);
		click(R.id.save);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shows(widgetImage(date), weekBg));
	}

	@Test
	public void dayScheduleWidgetEditorSavesColoursThatThePlacedWidgetsRedrawIn() throws Exception {
		int id = place(FullDayWidgetProvider.class);
		runStartedServices();
		open(FullDayThemeEditor.class, "full_day_widget");
		int base = pick(0, 2 / 3f);
		click(R.id.save);
		runStartedServices();
		assertTrue(shows(widgetImage(id), base));
	}

	@Test
	public void dateEditorOpensAnEmptyThemeFileAndResetsToTheDateThemesOwnDefaults() throws Exception {
		// An empty file, as a failed write leaves it, reads as no saved theme.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "day_widget.calpad_theme").createNewFile());
		open(DayThemeEditor.class, null);
		// The first swatch shows the date theme's default, white at alpha 200. Reset after a pick
		// must return the swatch to that same value.
		assertEquals(Color.argb(200, 255, 255, 255), swatch(0));
		pick(0, 1 / 3f);
		click(R.id.reset);
		assertEquals(Color.argb(200, 255, 255, 255), swatch(0));
	}

	@Test
	public void savedTimeColourDrawsTheDayScreensTimesAndResetOrCancelDoWhatTheySay() throws Exception {
		open(FullDayThemeEditor.class, "full_day_view");
		assertEquals("Time", label(2));
		// Hue 0 is red, which is what the end-time pixel check below looks for.
		int time = pick(2, 0);
		click(R.id.save);

		// The event runs from 9:00 to 10:30, so its bar gets an end time drawn inside endTimeRect.
		event(calendar("Home", 0xff3366cc), "Dentist", at(0, 9, 0), at(0, 10, 30), false);
		FullDayActivity day = Robolectric.buildActivity(FullDayActivity.class).setup().get();
		FullDayView v = shown(day);
		waitUntil(() -> v.render.bars.size() == 1);
		Bitmap b = draw(v);
		Rect end = v.render.bars.get(0).endTimeRect;
		// One pixel is enough: any pixel in the end-time rect whose red exceeds its green by more
		// than 100 counts. Pure red, 0xffff0000, gives 255.
		boolean red = false;
		for (int y = end.top; y < end.bottom; y++)
			for (int x = end.left; x < end.right; x++)
				red |= Color.red(b.getPixel(x, y)) - Color.green(b.getPixel(x, y)) > 100;
		assertTrue(red);

		open(FullDayThemeEditor.class, "full_day_view");
		// Reopening reads the saved theme back. Reset then shows the default Color.GRAY, and
		// cancel must finish without writing, so the theme loaded from the file keeps the picked
		// colour.
		assertEquals(time, swatch(2));
		click(R.id.reset);
		assertEquals(Color.GRAY, swatch(2));
		click(R.id.cancel);
		assertTrue(editor.isFinishing());
		FullDayRender.FullDayTheme saved = new FullDayRender.FullDayTheme("full_day_view");
		saved.load(RuntimeEnvironment.getApplication());
		assertEquals(time, saved.timeColor);
	}
}
