/*
 * A View that draws one day through FullDayRender and turns input into cursor moves, day changes
 * and an hour menu. Touch goes through a GestureDetector and D-pad keys through onKeyUp;
 * horizontal flings, or cursor moves off the day's edge, ask the parent activity to change day.
 * Events load on EventLoader's thread into a list that the success callback hands to the render
 * before redrawing. The constructor casts its context to FullDayActivity, so the view only works
 * inside that activity.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class FullDayView extends View {

  FullDayRender render;
  private EventLoader eventLoader;
  private CalendarSelector calendarSelector;
  private FullDayActivity parent;
  
  private boolean inAnimation;

  GestureDetector gestureDetector;

  private boolean launchByTouch;
  private String[] hourMenuItems;
  

  public FullDayView(Context context, EventLoader eventLoader, CalendarSelector calendarSelector) {
    super(context);
    
    parent = (FullDayActivity)context;
    
    this.eventLoader = eventLoader;
    this.calendarSelector = calendarSelector;
    this.calendarSelector.load(context);
    
    setFocusable(true);
    // Being clickable makes super.onTouchEvent accept the down event even though onDown returns
    // false, so the detector keeps getting the rest of each gesture.
    setClickable(true);
    setBackgroundColor(Color.rgb(0xff, 0xff, 0xe1));

    render = new FullDayRender(parent, calendarSelector);
    
    gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {
      public boolean onSingleTapUp(MotionEvent e) {
        // launchByTouch is set only by onShowPress and cleared by onDown, onScroll and onFling, so
        // a tap released before the press shows, or one that moved, opens no menu.
        if (launchByTouch) {
          Utils.log("onSingleTanUp(launchByTouch=true)");
          launchHourMenu();
        }
        return true;
      }
      
      public void onShowPress(MotionEvent e) {
        launchByTouch = true;
        // Pressed is used for touch and center-key selection, selected for D-pad movement, and
        // hidden after a scroll, reload or menu launch.
        render.setCursorMode(FullDayRender.CURSOR_PRESSED);
        render.setCursor(e.getX(), e.getY());
        invalidate();
      }
      
      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        launchByTouch = false;
        render.setCursorMode(FullDayRender.CURSOR_HIDDEN);
        invalidate();
        return false;
      }
      
      public void onLongPress(MotionEvent e) {
        
      }
      
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        launchByTouch = false;
        int distanceX = Math.abs((int)e2.getX() - (int)e1.getX());
        int distanceY = Math.abs((int)e2.getY() - (int)e1.getY());
        Utils.log("onFling: " + distanceX + "," + distanceY);
        
        // Needs at least 50 px of sideways travel and no more vertical than sideways: dx 80 and dy
        // 30 switches days, dx 40 does not. A leftward fling (negative velocity) goes to the next
        // day.
        if (distanceX >= 50 && distanceX >= distanceY) {
          if (velocityX < 0) {
            parent.goToNext();
          }
          else {
            parent.goToPrev();
          }
          return true;
        }
        
        return false;
      }
      
      public boolean onDown(MotionEvent e) {
        launchByTouch = false;
        return false;
      }
    });
  }
  
  
  public void resetLayout() {
  }
  
  
  public void reloadEvents() {
    // The loader fills this list; only the success callback reads it.
    final ArrayList<Event> events = new ArrayList<Event>();
    Runnable successCallback = new Runnable() {
      public void run() {
        Utils.log("reloadEvents: success " + events.size());
        render.setEvents(events);
        render.render();
        invalidate();
        parent.stopProgressSpinner();
      }
    };

    Runnable cancelCallback = new Runnable() {
      public void run() {
        Utils.log("reloadEvents: failed");
        parent.stopProgressSpinner();
      }
    };
  
    // The day shows empty, with the spinner running, until one of the callbacks runs.
    parent.startProgressSpinner();
    render.clearEvents();
    invalidate();
    
    eventLoader.loadEventsInBackground(1, events, render.date.toMillis(true), 
                                       successCallback, cancelCallback, calendarSelector);
    
    render.setCursorMode(FullDayRender.CURSOR_HIDDEN);
  }
  
  
  public void animationStarted() {
    inAnimation = true;
  }
  
  
  public void animationFinished() {
    inAnimation = false;
  }
  

  public Time getDate() {
    return render.getDate();
  }
  
  
  /**
   * Also reloads the shared calendar selector and flags the render's bitmap for update so the new
   * colors are drawn.
   */
  public void reloadTheme() {
    render.theme.load(parent);
    render.hourSplitterSettings.load(Setting.getHourSplitter(parent));
    render.needsBitmapUpdate = true;
    
    calendarSelector.load(parent);
 
    invalidate();
  }
  

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // A zero or negative size is logged and skipped, leaving the render at its old size.
    if (w>0 && h>0) {
      render.resize(w, h, true);
      // Events loaded before the first layout get their bars now.
      render.setEvents(new ArrayList<Event>(render.events));
    }
    else {
      Utils.warningLog("size not changed (negative value)");
    }
  }
  
  
  @Override
  protected void onDraw(Canvas canvas) {
    render.draw(canvas);
  }


  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The cursor methods may set cursorBias; clearing it first means any nonzero value below came
    // from this key, with negative going to the previous day and positive to the next.
    render.cursorBias = 0;
    boolean redraw = false;
    // While the cursor is hidden, the first D-pad key only shows it without moving; other keys,
    // such as Back, are left to the activity.
    if (render.cursorMode==FullDayRender.CURSOR_HIDDEN
        && keyCode>=KeyEvent.KEYCODE_DPAD_UP && keyCode<=KeyEvent.KEYCODE_DPAD_CENTER) {
      render.cursorMode = FullDayRender.CURSOR_SELECTED;
      invalidate();
      redraw = true;
    }
    else {
      if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN) {
        render.cursorDown();
        redraw = true;
      }
      else if (keyCode==KeyEvent.KEYCODE_DPAD_UP) {
        render.cursorUp();
        redraw = true;
      }
      else if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT) {
        render.cursorLeft();
        redraw = true;
      }
      else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT) {
        render.cursorRight();
        redraw = true;
      }
      else if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
        // The center key leaves redraw false, so the method returns false; launchHourMenu hides
        // the cursor and the pressed state is then set over it.
        launchHourMenu();
        render.cursorMode = FullDayRender.CURSOR_PRESSED;
        invalidate();
      }
      
      if (render.cursorBias<0) {
        parent.goToPrev();
      }
      else if (render.cursorBias>0) {
        parent.goToNext();
      }
      
      if (redraw) {
        render.cursorMode = FullDayRender.CURSOR_SELECTED;
        invalidate();
      }
    }
    return redraw;
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (gestureDetector.onTouchEvent(event)) {
      return true;
    }
    return super.onTouchEvent(event);
  }
  
  
  private void launchHourMenu() {
    render.setCursorMode(FullDayRender.CURSOR_HIDDEN);
    invalidate();
    final ArrayList<Event> events = render.getSelectedEvents();
    // Slot 0 is always Add event and item i+1 is event i: with two events the menu has three
    // items, and which 2 edits events.get(1). Events spanning days show no start time.
    hourMenuItems = new String[events.size()+1];
    hourMenuItems[0] = parent.getString(R.string.add_event);
    for (int i=0; i<events.size(); i++) {
      Event event = events.get(i);
      String start = "";
      if (!event.isOverDayEvent()) {
        start = Utils.formatTime(parent, event.startMillis)+" ";
      } 
      hourMenuItems[i+1] = start+event.title.toString();
    }
    
    FullDayRender.HourBox box = render.getSelectedHourBox();
    new AlertDialog.Builder(parent)
      .setTitle(Utils.formatTime(parent, box.startTime.toMillis(true)))
      .setItems(hourMenuItems, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          if (which==0) {
            Utils.launchNativeCalendarEdit(parent, render.getSelectedHour().toMillis(true));
          }
          else {
            Event event = events.get(which-1);
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://calendar/events"), event.id);
            // Edits through the platform calendar's EditEvent; if that activity is missing, a
            // second calendar package's editor is tried, and if that one is missing too the
            // exception leaves the click handler.
            try {
              Intent intent = new Intent(Intent.ACTION_EDIT, uri);
              intent.putExtra("beginTime", event.startMillis);
              intent.putExtra("endTime", event.endMillis);
              intent.setClassName("com.android.calendar", "com.android.calendar.EditEvent");
              parent.startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
              Intent intent = new Intent(Intent.ACTION_EDIT, uri);
              intent.putExtra("beginTime", event.startMillis);
              intent.putExtra("endTime", event.endMillis);
              intent.setClassName("com.htc.calendar", "com.htc.calendar.EditEvent");
              parent.startActivity(intent);
            }
          }
        }
      })
      .show();
  }
  
  
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // 常に配色の更新が発生するようにリセット
    if (render.bitmap!=null) {
      render.needsBitmapUpdate = true;
      render.bitmap.recycle();
      render.bitmap = null;
    }
  }  
}
