/*
 * Base for the calendar renderers: it holds the DayBox cells, layout rectangles, cursor state and
 * theme that subclasses size, draw and move. setEvents spreads events over the cells from
 * beginDate on. Each cell keeps all of its events for background shading but only the events of
 * visible calendars for drawing. The dayBoxes array, beginDate and calendarSelector must be set
 * before setEvents runs. forceUpdate marks both the bitmap and the event data stale before calling
 * the subclass's render.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public abstract class CalendarRender {
	protected static final String TAG = "calpad";

	public static final int CURSOR_HIDDEN = 0; // カーソル非表示
	public static final int CURSOR_SELECTED = 1; // 選択時：通常時(選択状態)のカーソル
	public static final int CURSOR_PRESSED = 2; // 選択時かつ押下時：タッチパネルでタッチ中
	public static final int CURSOR_LONGPRESSED = 3; // 選択時かつ長押し時：長押し状態
	public static final int CURSOR_WEEK_SELECTED = 4; // 選択時：週表示で選択中のカーソル
	
	protected Point cursor = new Point();
	protected int cursorMode; // 表示モード
	protected Time cursorBiasDate;

	protected Context context;
	protected Bitmap bitmap;
	protected Bitmap frameBitmap;
	protected DayBox[] dayBoxes;
	protected Time beginDate;
	protected boolean needsBitmapUpdate = true;
	protected boolean needsEventsUpdate = true;
	protected int width;
	protected int height;
	protected Point cellInnerSize;
	protected Point cellOuterSize;
	protected int cursorBias;

	protected Rect bodyRect;
	protected Rect outerRect;
	protected Rect innerRect;
	protected Rect headerInnerRect;
	protected Rect headerOuterRect;

	protected List<Event> events;
	protected int longPressCount;
	protected int maxOverDayEvents;
	protected Theme theme = new Theme("unknown");
	protected CalendarSelector calendarSelector;

	public void setShowHeader(boolean showHeader) {
		theme.showHeader = showHeader;
	}

	/**
	 * 各セルにその日のイベントを割り当てる
	 */
	public void setEvents(List<Event> events, int nCells) {
		needsEventsUpdate = true;
		// The cursor starts at beginDate and moves one day per cell, so cell i holds beginDate
		// plus i days; dayBoxes must have at least nCells entries.
		Time csr = new Time(beginDate);
		this.events = new ArrayList<Event>();
		this.events.addAll(events);
		for (int i = 0; i < nCells; i++) {
			csr.hour = csr.minute = csr.second = 0;
			// Clearing the time and normalizing on each pass rolls an overflowed monthDay into the
			// next month, so 31 January plus one becomes 1 February. It also gives a midnight
			// instant for the Julian day.
			csr.normalize(true);
			int jToday = Time.getJulianDay(csr.toMillis(true), csr.gmtoff);
			DayBox box = dayBoxes[i];
			int overDayEventsCount = 0;
			/**
			 * フィルタ前のイベント(濃淡処理のため)と，フィルタ後の イベントを記録する
			 */
			List<Event> allEvents = new ArrayList<Event>();
			List<Event> visibleEvents = new ArrayList<Event>();
			for (Event e : events) {
				// An event lands in every cell from its startDay through its endDay inclusive, so
				// one with startDay 100 and endDay 102 fills three cells.
				if (e.startDay == jToday
						|| (e.startDay < jToday && e.endDay >= jToday)) {
					/* フィルタ前のイベント設定 */
					allEvents.add(e);
					if (calendarSelector.calendarIdIsVisible(e.calendarId)) {
						visibleEvents.add(e);

						/* 濃淡用 */
						if (e.isOverDayEvent()) {
							overDayEventsCount++;
						}
					}
				}
			}
			/* 濃淡のため, 最終的にはフィルタ前のイベントを保持しておく */
			box.events = allEvents;
			box.applyEffect(calendarSelector);

			/* 実際に描画されるのはフィルタ済のイベントのみ */
			box.events = visibleEvents;

			// maxOverDayEvents is only ever raised here, never reset, so it holds the largest
			// count of visible over-day events in any cell across all calls.
			maxOverDayEvents = overDayEventsCount > maxOverDayEvents ? overDayEventsCount
					: maxOverDayEvents;
			csr.monthDay++;
		}
	}

	public static class DayBox {
		boolean eventEffected = false;
		boolean miniCalendar = false;
		int bgColor;
		int effectBgColor;
		List<Event> events;
		Time date;
		Rect rect;
		Rect dateRect;

		public boolean isToday() {
			Time now = new Time();
			now.set(System.currentTimeMillis());
			return now.year == date.year && now.month == date.month
					&& now.monthDay == date.monthDay;
		}

		/**
		 * Only when the selector holds saved settings: the first setting in list order that has a
		 * background colour and a calendar with an event in this cell sets the cell's effect
		 * colour. The flag is never cleared here.
		 */
		public void applyEffect(CalendarSelector sel) {
			if (!sel.defaultState) {
				boolean finish = false;
				for (CalendarSelector.Setting s : sel.settings) {
					if (s.bgColor != 0) {
						for (Event e : events) {
							if (s.calendarId == e.calendarId) {
								this.effectBgColor = s.bgColor;
								this.eventEffected = true;
								finish = true;
								break;
							}
						}
						if (finish)
							break;
					}
				}
			}
		}
	}

	public abstract Bitmap render();

	public abstract void setCursor(float x, float y);

	/**
	 * リサイズ
	 */
	public abstract void resize(int width, int height);

	/**
	 * 描画
	 */
	public abstract void draw(Canvas canvas);

	// 描画（ここから）：------------------
	// カーソル操作
	public abstract void cursorDown();

	public abstract void cursorUp();

	public abstract void cursorRight();

	public abstract void cursorLeft();

	/**
	 * 選択中のDayBoxオブジェクトを取得 X, Yカーソルとの関係
	 */
	public abstract DayBox getSelectedBox();

	/**
	 * カーソルモード設定
	 * 
	 * @param mode
	 *            カーソルの種類
	 * @return 以前のモード
	 */
	public int setCursorMode(int mode) {
		// Repeated PRESSED calls count up a long press: starting from SELECTED, three PRESSED
		// calls leave longPressCount at 0, then 1, then 2.
		int oldMode = cursorMode;
		cursorMode = mode;
		if (cursorMode == CURSOR_PRESSED) {
			if (oldMode != cursorMode) {
				longPressCount = 0;
			} else {
				longPressCount++;
			}
		}
		return oldMode;
	}

	public void forceUpdate() {
		needsBitmapUpdate = true;
		needsEventsUpdate = true;
		render();
	}

	// 描画（ここまで）：------------------

	public abstract void clearEvents();
}
