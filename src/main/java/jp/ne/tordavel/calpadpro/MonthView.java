/*
 * Custom view that draws a month grid through MonthRender and turns touch gestures and D-pad keys
 * into cursor moves, month changes and launches of day, week or native edit screens. Its context
 * must be a MonthActivity, which supplies month navigation, selection and the progress spinner.
 * Events are loaded in the background into a list that a success callback passes to the renderer
 * before redrawing. reloadTheme reloads theme and calendar selection and then rebuilds the month
 * and its events.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class MonthView extends View
{
	final static private String TAG = "calpad";

	private MonthActivity parent; 
	private MonthRender render;
	private boolean launchByTouch = false; // タップで日表示を起動するかどうか
	private EventLoader eventLoader;
	private boolean inAnimation = false;
	private CalendarSelector calendarSelector;

	/*
	 * コンストラクタ
	 */
	public MonthView(final Context context, final EventLoader loader) {
		super(context);
		// The cast fails unless the view is created by a MonthActivity.
		parent = (MonthActivity)context;
		eventLoader = loader;
		calendarSelector = new CalendarSelector("month_view");
		calendarSelector.load(context);
		render = new MonthRender(context, calendarSelector);
		render.setShowHeader(false);
		setFocusable(true);
		setClickable(true);
		// launchByTouch is cleared by onDown, scroll and fling and set only by onShowPress, so a
		// tap opens the day view only if it lasted long enough for the press feedback to show.
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener(){
			public boolean onSingleTapUp(MotionEvent e) {	
				// タッチ時にカーソルは選択状態の日
				if (launchByTouch) {
					Log.d(TAG, "onSingleTanUp(launchByTouch=true)");
					launchDayView();
				}
				return true;
			}
			public void onShowPress(MotionEvent e) {
				launchByTouch = true;
				Log.d(TAG, "MonthView: onShowPress() " + (int)e.getX() + "," + (int)e.getY());
				render.setCursorMode(CalendarRender.CURSOR_PRESSED);
				render.setCursor(e.getX(), e.getY());
				invalidate();
			}
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				launchByTouch = false;	
				render.setCursorMode(CalendarRender.CURSOR_HIDDEN);
				invalidate();
				return false;
			}
			// The long-pressed box becomes the selection, and its date opens the native editor.
			public void onLongPress(MotionEvent e) {
				render.setCursorMode(CalendarRender.CURSOR_LONGPRESSED);
				render.setCursor(e.getX(), e.getY());
				invalidate();
				CalendarRender.DayBox box = render.getSelectedBox();
				long time = box.date.toMillis(true);
				Utils.launchNativeCalendarEdit(parent, time);
			}
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				launchByTouch = false;	

				// ある程度以上のフリックがかかったら月あるいは週を表示
				int dx = Math.abs((int)e2.getX() - (int)e1.getX());
				int dy = Math.abs((int)e2.getY()- (int)e1.getY());
				boolean result = false;

				Log.d(TAG, "onFling: " + dx + "," + dy);	
				if (dx >= 50 && dx > dy) {
					render.setCursorMode(CalendarRender.CURSOR_WEEK_SELECTED);
					render.setCursor(e1.getX(), e1.getY());
					invalidate();
					launchWeekView();
					result = true;
				} else if (dy >= 50 && dy > dx) { // 縦(月移動)　
					if (velocityY < 0) {
						parent.goToNext();
					} else {
						parent.goToPrev();
					}
					result = true;
				}
				return result;
			}
			public boolean onDown(MotionEvent e) {
				Log.d(TAG, "MonthView: onDown");
				launchByTouch = false;
				return false;
			}
		});

		setBackgroundColor(Color.rgb(255, 255, 225));
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		Log.d(TAG, "onSizeChanged: " + w + "," + h);
		// The renderer lays out its grid from this size before drawing.
		render.resize(w, h);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// Cleared first so that only this key press can report the cursor leaving the month.
		render.cursorBias = 0;

		// While the cursor is hidden, the first D-pad key press only shows it and does not move
		// it; other keys, such as Back, are left to the activity.
		if (render.cursorMode == CalendarRender.CURSOR_HIDDEN
				&& keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
			render.setCursorMode(CalendarRender.CURSOR_SELECTED);
			invalidate();
			result = true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				render.cursorDown();
				result = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				render.cursorUp();
				result = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				render.cursorLeft();
				result = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				render.cursorRight();
				result = true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				// result stays false here, so the key is not consumed and the cursor keeps the
				// pressed look instead of being reset to selected.
				launchDayView();
				render.setCursorMode(CalendarRender.CURSOR_PRESSED);
				invalidate();
			}

			// A move past the first or last shown day sets cursorBias; the activity changes month
			// and then selects cursorBiasDate in the new one.
			if (render.cursorBias < 0) {
				parent.goToPrev();
				parent.setSelection(render.cursorBiasDate);
			} else if (render.cursorBias > 0) {
				parent.goToNext();
				parent.setSelection(render.cursorBiasDate);
			}
			if (result) {
				render.setCursorMode(CalendarRender.CURSOR_SELECTED);
				invalidate();
			}
		}
		return result;
	}

	/** タッチ用のジェスト処理をこまかくやるためのインスタンス*/
	private GestureDetector gestureDetector;

	protected void onDraw(final Canvas c) {
		render.draw(c);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The gesture detector gets first refusal; only events it does not consume reach the
		// default View handling.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setMonth(final Time month) {
		render.setMonth(month);
	}
	public Time getMonth() {
		return render.month;
	}
	public Time getBeginDate() {
		return render.beginDate;
	}

	public void animationStarted() {
		inAnimation = true;
	}
	public void animationFinished() {
		inAnimation = false;
	}

	/*
	 * リロード
	 */
	public void reloadEvents() {
		// The cursor is hidden while events reload, and each of the two callbacks stops the
		// spinner.
		setCursorMode(CalendarRender.CURSOR_HIDDEN);
		parent.startProgressSpinner();
		final ArrayList<Event> events = new ArrayList<Event>();
		Runnable successCallback = new Runnable(){
			public void run() {
				Utils.log("reloadEvents: success " + events.size()
						+ " debugMode = " + Utils.debugMode);
				render.setEvents(events);
				render.render();
				invalidate();
				// In debug mode, dummy events from the first shown date are added to the loaded
				// list and rendered again.
				if (Utils.debugMode) {
					Time csr = new Time(render.beginDate);
					Utils.createDummyEvents(events, csr);
					render.setEvents(events);
					render.render();
					parent.stopProgressSpinner();
					invalidate();
				}
				parent.stopProgressSpinner();
			}
		};
		Runnable cancelCallback = new Runnable(){
			public void run() {
				Utils.log("reloadEvents: failed");
				parent.stopProgressSpinner();
			}
		};
		// Old events are cleared before loading so the previous month's events are not drawn with
		// the new grid.
		render.clearEvents();
		eventLoader.loadEventsInBackground(42, events,
				render.beginDate.toMillis(true), successCallback, cancelCallback, calendarSelector);
	}

	public Time getSelectedDate() {
		return render.getSelectedBox().date;
	}
	
	public void launchDayView() {
		long time = render.getSelectedBox().date.toMillis(true);
		// A setting chooses between the app's own day screen and the native calendar, both opened
		// at the selected day.
		if (!Setting.isUseNativeDayView(parent)) {
			Utils.startActivity(parent, FullDayActivity.class.getName(), time);
		} else
			Utils.launchNativeCalendar(parent, time);
	}
	
	public void setCursor(Time sel) {
		render.setCursor(sel);
	}
	
	public int getCursorMode() {
		return render.cursorMode;
	}
	
	/**
	 * Writes the mode directly without redrawing, so callers that need the change shown must
	 * invalidate.
	 */
	public void setCursorMode(int mode) {
		render.cursorMode = mode;
	}

	public void launchWeekView(){
		Utils.startActivity(parent,
				WeekActivity.class.getName(), getSelectedDate().toMillis(true));
	}
	
	public void reloadTheme() {
		render.theme.load(parent);
		calendarSelector.load(parent);
		// The day boxes hold the colours and tints of the old theme and selection, so they are
		// rebuilt and their events loaded again, as a change of month does.
		render.setMonth(render.month);
		reloadEvents();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The cached bitmap is released on detach and flagged so that it is rebuilt when needed
		// again.
		if (render.bitmap != null) {
			render.needsBitmapUpdate = true;
			render.bitmap.recycle();
			render.bitmap = null;
		}
	}
}
