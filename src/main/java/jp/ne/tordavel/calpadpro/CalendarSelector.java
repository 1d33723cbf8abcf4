/*
 * Keeps, for each widget component, a list of calendars with a show flag and an optional
 * background colour, saved as a Bundle file named after the component. load restores that list,
 * merges it with the provider's currently selected calendars and rebuilds visibleCalendarIds,
 * which calendarIdIsVisible consults. getWhereClause turns the list into an SQL filter, while up,
 * down, save and reset reorder or persist it.
 */
package jp.ne.tordavel.calpadpro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

public class CalendarSelector {

	public static final String FILE_EXT = "calpad_calset";

	String componentName;

	ArrayList<Setting> settings = new ArrayList<Setting>();
	/**
	 * True when no saved settings exist (count 0); DayBox.applyEffect then applies no background
	 * colour.
	 */
	boolean defaultState = true; /* 登録情報の内容に関係なく，本体上でカレンダーと同一になるとき */

	ArrayList<Long> visibleCalendarIds = new ArrayList<Long>();

	public CalendarSelector(String componentName) {
		this.componentName = componentName;
	}

	/**
	 * 保存済みの設定を読み込み、calendarsテーブルと同期させる.
	 */
	public void load(Context context) {
		Bundle newBundle = Utils.loadBundle(context, componentName + "." + FILE_EXT);
		setBundle(newBundle);
		if (newBundle.getInt("count", 0) == 0) {
			defaultState = true;
		} else {
			defaultState = false;
		}

		ContentResolver cr = context.getContentResolver();
		Uri uri = Uri.parse("content://calendar/calendars");

		Cursor calc = cr.query(uri, new String[] { "_id", "name", "color" },
				"selected = 1", null, "");
		if (calc != null) {
			/* settings更新 (削除の洗い出しとして一旦無効化しておく) */
			ArrayList<Setting> toBeAdded = new ArrayList<Setting>();
			// A provider row that matches a saved setting refreshes its name and colour and marks
			// it found. An unmatched row becomes a new shown setting with no background colour and
			// is appended after the kept ones, so the saved order is preserved. Settings never
			// marked found are removed, since tmpFound starts false on each setting rebuilt by
			// setBundle.
			while (calc.moveToNext()) {
				long calendarId = calc.getLong(0);
				String name = calc.getString(1);
				int color = calc.getInt(2);
				Utils.log("id=" + calendarId + " name=" + name);

				Setting target = null;
				for (Setting s : this.settings) {
					if (s.calendarId == calendarId) {
						s.calendarName = name;
						s.tmpFound = true;
						s.color = color;
						target = s;
						break;
					}
				}
				if (target == null) {
					target = new Setting();
					target.calendarId = calendarId;
					target.calendarName = name;
					target.color = color;
					target.bgColor = 0;
					target.showEvent = true;
					toBeAdded.add(target);
				}
			}
			calc.close();

			Utils.log("toBeAdded: " + toBeAdded.size());

			ArrayList<Setting> toBeRemoved = new ArrayList<Setting>();
			Iterator<Setting> iter = this.settings.iterator();
			while (iter.hasNext()) {
				Setting s = iter.next();
				if (!s.tmpFound){
					toBeRemoved.add(s);
				}
			}
			
			Utils.log("toBeRemoved: " + toBeRemoved.size());

			iter = toBeRemoved.iterator();
			while (iter.hasNext()) {
				Setting s = iter.next();
				this.settings.remove(s);
			}
			this.settings.addAll(toBeAdded);

			// Only settings with showEvent count as visible; a hidden calendar with a background
			// colour still shades cells through applyEffect.
			this.visibleCalendarIds.clear();
			iter = this.settings.iterator();
			while (iter.hasNext()) {
				Setting s = iter.next();
				if (s.showEvent) {
					this.visibleCalendarIds.add(s.calendarId);
				}
			}

		} else {
			// Without a provider result, the saved list stays unmerged and visibleCalendarIds
			// keeps its previous content. In debug mode, three placeholder settings named calendar
			// 0 to calendar 2 are added.
			if (Utils.debugMode) {
				for (int i = 0; i < 3; i++) {
					Setting s = new Setting();
					s.calendarName = "calendar " + i;
					this.settings.add(s);
				}
			}
		}
	}

	public void save(Context context) {
		Bundle bundle = getBundle();
		Utils.saveBundle(context, bundle, componentName + "." + FILE_EXT);
	}

	public Bundle getBundle() {
		// Keys are indexed by position, so count 2 gives calendarId_0 and calendarId_1. The
		// provider colour is not stored; load refreshes it.
		Bundle bundle = new Bundle();
		int count = settings.size();
		bundle.putInt("count", count);
		for (int i = 0; i < count; i++) {
			Setting s = settings.get(i);
			bundle.putLong("calendarId_" + i, s.calendarId);
			bundle.putString("calendarName_" + i, s.calendarName);
			bundle.putBoolean("showEvent_" + i, s.showEvent);
			bundle.putInt("bgColor_" + i, s.bgColor);
		}
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		int count = bundle.getInt("count");
		Utils.log("count = " + count);
		settings.clear();
		for (int i = 0; i < count; i++) {
			Setting s = new Setting();
			s.calendarId = bundle.getLong("calendarId_" + i);
			s.calendarName = bundle.getString("calendarName_" + i);
			s.showEvent = bundle.getBoolean("showEvent_" + i);
			s.bgColor = bundle.getInt("bgColor_" + i);
			settings.add(s);
		}

	}

	/**
	 * Moving index 2 up swaps it with index 1; index 0 stays put.
	 */
	public void up(int index) {
		if (index != 0) {
			Setting s = settings.remove(index);
			settings.add(index - 1, s);
		}
	}

	public void down(int index) {
		// Swaps the entry at index with the next one by moving the next one back; the last entry
		// stays put.
		if (index < settings.size() - 1) {
			Setting s = settings.remove(index + 1);
			settings.add(index, s);
		}
	}

	/**
	 * @return 非表示カレンダーを除外するためのwhere句
	 */
	public String getWhereClause() {
		StringBuffer buf = new StringBuffer();
		ArrayList<Setting> visibles = new ArrayList<Setting>();
		for (Setting s : settings) {
			// A calendar is kept if it is shown or coloured, so two such calendars with ids 3 and
			// 7 give "calendar_id in (3,7)".
			if (s.showEvent || s.bgColor != 0) {
				visibles.add(s);
			}
		}
		Iterator<Setting> it = visibles.iterator();
		while (it.hasNext()) {
			Setting s = it.next();
			buf.append(s.calendarId);
			if (it.hasNext()) {
				buf.append(",");
			}
		}
		return "calendar_id in (" + buf.toString() + ")";
	}

	static public class Setting {
		long calendarId;
		String calendarName;
		int color;
		boolean showEvent = true;
		int bgColor = 0;
		boolean tmpFound = false;
	}

	/**
	 * カレンダーの設定を削除
	 */
	public void reset(Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt("count", 0);
		Utils.saveBundle(context, bundle,componentName + "." + FILE_EXT);
		load(context);
	}

	public boolean calendarIdIsVisible(long calendarId) {
		// In debug mode every calendar counts as visible; otherwise the answer comes from the list
		// built by the last load.
		return Utils.debugMode ? true : visibleCalendarIds.indexOf(calendarId) >= 0;
	}
}
