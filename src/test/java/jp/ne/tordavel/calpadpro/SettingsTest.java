/*
 * Checks the preference screen Setting in four ways: every key exists; entries that open other
 * screens target the expected editors with the expected data; each main screen's options menu
 * holds a Setting item that starts Setting; and values chosen here change what the month, day and
 * launch screens do. setUp calls serve() and builds Setting from create through resume before each
 * test.
 */
package jp.ne.tordavel.calpadpro;

import static jp.ne.tordavel.calpadpro.Helpers.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Setting setting;

	@Before
	public void setUp() {
		serve();
		setting = Robolectric.buildActivity(Setting.class).setup().get();
	}

	/** The targets of the entries that open other screens, as class:data. */
	private static void targets(PreferenceGroup group, Set<String> out) {
		// Walks the tree depth first and recurses into every PreferenceGroup, including nested
		// screens. Each preference with an intent adds one string such as
		// .MonthThemeEditor:month_view. An intent with no data adds ":null", as the DayThemeEditor
		// entry does. An intent without a component would throw here.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			Intent intent = p.getIntent();
			if (intent != null) {
				out.add(intent.getComponent().getShortClassName() + ":" + intent.getDataString());
			}
			if (p instanceof PreferenceGroup) targets((PreferenceGroup) p, out);
		}
	}

	/** Picks the entry with this label, as the preference's list does. */
	private void choose(String key, String label) {
		ListPreference p = (ListPreference) setting.findPreference(key);
		// Matches by the label the user sees, not the stored value. A label that is not among the
		// entries gives index -1, and setValueIndex then throws on the entry-values array instead
		// of keeping the old value.
		p.setValueIndex(Arrays.asList(p.getEntries()).indexOf(label));
	}

	@Test
	public void showsEveryPreferenceAndOpensFromEachScreensMenu() throws Exception {
		for (String key : new String[] { "default_view", "start_on", "month_view_font_size2",
				"month_widget_font_size", "week_view_font_size2", "week_widget_font_size",
				"full_day_view_font_size", "full_day_widget_font_size", "time_format",
				"invert_all_day_events", "use_native_day_view", "full_day_hour_splitter" }) {
			assertNotNull(key, setting.findPreference(key));
		}
		Set<String> targets = new HashSet<String>();
		targets(setting.getPreferenceScreen(), targets);
		// The set must match exactly: a missing or extra target fails, and order does not count.
		assertEquals(new HashSet<String>(Arrays.asList(
				".MonthThemeEditor:month_view", ".MonthThemeEditor:month_widget",
				".WeekThemeEditor:week_view", ".WeekThemeEditor:week_widget",
				".FullDayThemeEditor:full_day_view", ".FullDayThemeEditor:full_day_widget",
				".DayThemeEditor:null",
				".CalendarSelectorActivity:month_view", ".CalendarSelectorActivity:month_widget",
				".CalendarSelectorActivity:week_view", ".CalendarSelectorActivity:week_widget")),
				targets);

		// Map.of has no defined iteration order, so the screens are visited in any order. Each
		// screen's item ids, however, are compared in menu order.
		Map<Class<? extends Activity>, List<Integer>> menus = Map.of(
				MonthActivity.class, List.of(R.id.setting, R.id.current_month, R.id.week_view),
				WeekActivity.class, List.of(R.id.setting, R.id.month_view, R.id.current_week),
				FullDayActivity.class, List.of(R.id.setting, R.id.month_view, R.id.week_view, R.id.today));
		for (Class<? extends Activity> screen : menus.keySet()) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			RoboMenu menu = new RoboMenu(a);
			// onCreateOptionsMenu is called by hand on a RoboMenu so that the inflated item ids
			// can be read back in order.
			a.onCreateOptionsMenu(menu);
			List<Integer> items = new ArrayList<Integer>();
			for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getItemId());
			assertEquals(menus.get(screen), items);
			shadowOf(a).clickMenuItem(R.id.setting);
			assertEquals(Setting.class.getName(),
					shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void changedPreferencesChangeWhatTheScreensDo() throws Exception {
		// ListPreference.setValueIndex and CheckBoxPreference.setChecked persist to the default
		// shared preferences, so activities built afterwards read these values.
		choose("start_on", "Sunday");
		choose("time_format", "24 hours");
		choose("full_day_hour_splitter", "Every 3 hours");
		choose("full_day_view_font_size", "20");
		choose("default_view", "Week view");
		((CheckBoxPreference) setting.findPreference("invert_all_day_events")).setChecked(false);
		((CheckBoxPreference) setting.findPreference("use_native_day_view")).setChecked(true);
		assertFalse(Setting.isInvertAllDayEvents(setting));
		assertTrue(Setting.isUseNativeDayView(setting));

		MonthActivity month = Robolectric.buildActivity(MonthActivity.class).setup().get();
		MonthView mv = shown(month);
		// With start_on set to Sunday, the month grid must begin on weekDay 0, which Time uses for
		// Sunday.
		assertEquals(0, mv.getBeginDate().weekDay);

		event(calendar("Home", 0xff3366cc), "Meeting", at(0, 13, 0), at(0, 14, 0), false);
		FullDayActivity day = Robolectric.buildActivity(FullDayActivity.class).setup().get();
		FullDayView dv = shown(day);
		// The day screen's bars fill after start-up, so the test waits for the single meeting bar.
		waitUntil(() -> dv.render.bars.size() == 1);
		// The 24-hour format makes the 13:00 start the bar title's prefix.
		assertEquals("13:00 Meeting", dv.render.bars.get(0).title);
		// Eight boxes is what 24 hours split every 3 hours gives: 24 / 3 = 8.
		assertEquals(8, dv.render.boxes.length);
		assertEquals(20, dv.render.theme.eventFontSize);

		// default_view set to Week view makes MainActivity hand off to WeekActivity.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(WeekActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
