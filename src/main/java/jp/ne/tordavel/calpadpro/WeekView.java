/*
 * Draws one week through a WeekRender and turns touches and D-pad keys into cursor moves, week
 * switches and launches of other screens. The context must be a WeekActivity, because week
 * switching and launches go through it. A GestureDetector tracks touches: a show-press places a
 * pressed cursor, a tap after it opens the day, a long press opens the native event editor, a
 * horizontal fling changes the week and a scroll hides the cursor. Events load in the background,
 * and the success callback hands them to the renderer and redraws.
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

public class WeekView extends View {
	
	private final static String TAG = "calpad";
	
	private EventLoader eventLoader;
	private CalendarSelector calendarSelector;

	/**
	 * Holds layout, theme, cursor state and the cached bitmap; drawing and hit-testing both go
	 * through it.
	 */
	WeekRender render;

	private WeekActivity parent;	
	private GestureDetector gestureDetector;
	
	/**
	 * Set only by onShowPress and cleared by down, scroll and fling, so a tap that ends before the
	 * show-press delay does not launch anything.
	 */
	private boolean launchByTouch = false;
	private boolean inAnimation  = false; 
	
	public WeekView(Context context, EventLoader eventLoader, CalendarSelector calendarSelector) {
		super(context);

		// The cast throws if the view is created with any other kind of context.
		this.parent = (WeekActivity) context;

		this.eventLoader = eventLoader;
		this.calendarSelector = calendarSelector;
		
		setFocusable(true);
		setClickable(true);
		setBackgroundColor(Color.rgb(255, 255, 225));

		render = new WeekRender(parent, calendarSelector);
		render.setShowHeader(false);

		this.gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
			
			public boolean onSingleTapUp(MotionEvent e) {
				// Launches only when onShowPress ran for this gesture and no scroll or fling
				// cleared the flag.
				if (launchByTouch) {
					Log.d(TAG,"onSingleTanUp(launchByTouch=true)");
					launchDayView();
				}
				return true;
			}
			
			public void onShowPress(MotionEvent e) {
				launchByTouch = true;
				render.setCursorMode(CalendarRender.CURSOR_PRESSED);
				// The cursor is placed at the touch point, so getSelectedBox later returns the day
				// under the finger.
				render.setCursor(e.getX(), e.getY());
				WeekView.this.invalidate();
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				launchByTouch = false;
				render.setCursorMode(CalendarRender.CURSOR_HIDDEN);
				WeekView.this.invalidate();
				return false;
			}
			
			public void onLongPress(MotionEvent e) {
				CalendarRender.DayBox db = render.getSelectedBox();
				// With no box, or with a mini-calendar box, the cursor is just hidden and nothing
				// launches.
				if (db == null || db.miniCalendar == true) {
					render.setCursorMode(CalendarRender.CURSOR_HIDDEN);
					WeekView.this.invalidate();
					return;
				}
				render.setCursorMode(CalendarRender.CURSOR_LONGPRESSED);
				render.setCursor(e.getX(), e.getY());
				WeekView.this.invalidate();

				long time = db.date.toMillis(true);
				Utils.launchNativeCalendarEdit(parent, time);
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
				launchByTouch = false;
				int fromX = (int)e1.getX();
				int fromY = (int)e1.getY();
				int toX = (int)e2.getX();
				int toY = (int)e2.getY();
				int distanceX = Math.abs(toX - fromX);
				int distanceY = Math.abs(toY - fromY);
				
				Log.d(TAG, "onFling: "+distanceX+","+distanceY);
				
				boolean itHappend = false;
				// Needs at least 50 px of horizontal travel, no less than the vertical travel: a
				// 120 by 40 swipe switches weeks, with a leftward (negative velocity) swipe going
				// to the next week. A 40 px swipe returns false and falls through to
				// View.onTouchEvent.
				if (distanceX >= 50 && distanceX >= distanceY) {
					itHappend = true;
					if (velocityX < 0) {
						parent.goToNext();
					} else {
						parent.goToPrev();
					}
				}
				return itHappend;
			}
			
			public boolean onDown(MotionEvent e) {
				launchByTouch = false;
				// Returning false lets the down event fall through to View.onTouchEvent for the
				// clickable view.
				return false;
			}
		});
	}
	
	protected void launchDayView() {
		CalendarRender.DayBox db = render.getSelectedBox();
		// Mini-calendar boxes open the month view; day boxes open the app's day view or the native
		// calendar, as the setting says.
		if (db.miniCalendar) {
			launchMonthView();
		} else {
			long time = render.getSelectedBox().date.toMillis(true);
			if (Setting.isUseNativeDayView(parent) == false) {
				Utils.startActivity(parent, FullDayActivity.class.getName(), time);
			} else {
				Utils.launchNativeCalendar(parent, time);
			}
		}
	}
	
	protected void launchMonthView() {
		// The month opened is the one holding the date of box index 6.
		Utils.startActivity(parent, MonthActivity.class.getName(), render.dayBoxes[6].date.toMillis(true));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Log.d(TAG, "WeekView: onSizeChanged");
		// Zero or negative sizes are skipped so the renderer never lays out an empty area.
		if (w <= 0 || h <= 0) {
			return;
		}
		render.resize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		render.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void reloadEvents() {
		
		// Filled by the background loader and read by the success runnable, which shares it
		// through the final reference.
		final ArrayList<Event> events = new ArrayList<Event>();
		final Runnable success = new Runnable(){
			public void run() {
				Log.d(TAG, "reloadEvents: success "+events.size());
				render.setEvents(events);
				render.render();
				WeekView.this.invalidate();
				
				// In debug mode dummy events are added after the real ones and the week is
				// rendered again.
				if (Utils.debugMode) {
					Time beginDate = new Time(render.beginDate);
					Utils.createDummyEvents(events, beginDate);
					render.setEvents(events);
					render.render();
					WeekView.this.invalidate();
				}
			}
		};

		Runnable error = new Runnable(){
			public void run() {
				Log.d(TAG, "reloadEvents: failed");
			}
		};
		
		// Old events are cleared before the load starts.
		render.clearEvents();

		// Loads render.CELLS days starting at the week's begin date.
		eventLoader.loadEventsInBackground(render.CELLS, events, render.beginDate.toMillis(true), success, error, calendarSelector);
		
		render.setCursorMode(CalendarRender.CURSOR_HIDDEN);

		Log.d(TAG, "WeekView: reloadEvents()");
	}

	public void animationStarted() {
		inAnimation = true;
	}

	public void animationFinished() {
		inAnimation = false;
	}
	
	public Time getWeek() {
		return render.beginDate;
	}
	

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		
		boolean used = false;

		// Cleared on every key so that only a move made by this key can switch the week.
		render.cursorBias = 0;

		// The first D-pad key press only shows the cursor and does not move it; other keys, such as
		// Back, are left to the activity.
		if(render.cursorMode == CalendarRender.CURSOR_HIDDEN
				&& keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER) {
			render.cursorMode = CalendarRender.CURSOR_SELECTED;
			invalidate();
			used = true;
			return used;
		}

		if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			render.cursorDown();
			used = true;

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			render.cursorUp();
			used = true;

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			render.cursorLeft();
			used = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			render.cursorRight();
			used = true;
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Center launches the day view but leaves used false, so the key is still reported as
			// not handled.
			launchDayView();
			render.cursorMode = CalendarRender.CURSOR_PRESSED;
			invalidate();
		}
		
		// the cursor moved past the shown week: switch weeks and keep the date selected
		if (render.cursorBias < 0) {
			parent.goToPrev();
			parent.setSelectedDate(render.cursorBiasDate);
			
		} else if (render.cursorBias > 0) {
			parent.goToNext();
			parent.setSelectedDate(render.cursorBiasDate);
		}

		// After any cursor move the cursor is shown as selected again.
		if (used) {
			render.cursorMode = CalendarRender.CURSOR_SELECTED;
			invalidate();
		}
		
		return used;
	}

	public void resetLayout() {
		render.resetLayout();
	}

	/**
	 * Reloads the theme and the calendar selection, then marks the cached bitmap stale so the next
	 * draw rebuilds it.
	 */
	public void reloadTheme() {
		render.theme.load(parent);
		render.needsBitmapUpdate = true;
		calendarSelector.load(parent);
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The bitmap is freed and flagged for rebuild, so drawing after reattachment recreates it.
		if (render.bitmap != null) {
			render.needsBitmapUpdate = true;
			render.bitmap.recycle();
			render.bitmap = null;
		}
	}
}
