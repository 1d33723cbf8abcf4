/*
 * Settings screen built from the setting XML resource, plus static readers that fetch each option
 * from the app's default shared preferences, so any component can query it with only a Context.
 * Font sizes are stored as strings and parsed to int on every call. Each reader supplies its own
 * default when the key is absent.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Setting extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.setting);
	}

	public static String getDefaultView(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Unlike the font sizes, the view and week-start keys come back as raw strings for callers
		// to compare.
		return pref.getString("default_view", "month_view");
	}

	public static String getStartOn(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("start_on", "monday");
	}

	public static boolean isStartOnSunday(Context context) {
		String startOn = getStartOn(context);
		// Only the exact value "sunday" counts; any other stored value, including the "monday"
		// default, gives false.
		return "sunday".equals(startOn);
	}

	public static int getMonthFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference holds a string, so it is parsed here; a stored value that is not a plain
		// integer makes parseInt throw NumberFormatException, and an absent key gives 12.
		return Integer.parseInt(pref.getString("month_view_font_size2", "12"));
	}

	public static int getMonthWidgetFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(pref.getString("month_widget_font_size", "12"));
	}

	public static int getWeekFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(pref.getString("week_view_font_size2", "12"));
	}

	public static int getWeekWidgetFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(pref.getString("week_widget_font_size", "12"));
	}

	public static int getFullDayFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(pref.getString("full_day_view_font_size", "12"));
	}
	
	public static int getFullDayWidgetFontSize(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return Integer.parseInt(pref.getString("full_day_widget_font_size", "12"));
	}
	
	public static String getTimeFormat(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returned as a string, not parsed; the default is "12".
		return pref.getString("time_format", "12");
	}

	public static boolean isInvertAllDayEvents(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so inversion is on until the user turns it off.
		return pref.getBoolean("invert_all_day_events", true);
	}

	public static boolean isUseNativeDayView(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean("use_native_day_view", false);
	}
	
	public static String getHourSplitter(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString("full_day_hour_splitter", "default");
	}
	
}
