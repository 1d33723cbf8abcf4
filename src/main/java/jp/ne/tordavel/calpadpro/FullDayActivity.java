/*
 * Shows one day at a time by flipping a ViewSwitcher between two FullDayView children. goTo sets
 * the date on the hidden child, starts its event load, and slides it in from the side that matches
 * whether the new day is earlier or later. While resumed, a ContentObserver on calendar events
 * reloads the visible child. A receiver fed by a one-minute alarm and by theme saves reloads the
 * theme on both children and re-arms the alarm.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class FullDayActivity extends Activity
                          implements ViewSwitcher.ViewFactory, Animation.AnimationListener {

  private ViewSwitcher switcher;
  private ProgressBar progressBar;

  private Animation inAnimationPast;
  private Animation outAnimationPast;

  private Animation inAnimationFuture;
  private Animation outAnimationFuture;

  private Time selectedTime;
  private TextView header;
  private CalendarSelector calendarSelector;
  private EventLoader eventLoader;
  private ContentResolver contentResolver;
  /**
   * The Handler is built with the activity on the UI thread, so onChange runs there and may touch
   * the views.
   */
  private ContentObserver observer = new ContentObserver(new Handler()) {
    @Override
    public boolean deliverSelfNotifications() {
      return true;
    }
    
    @Override
    public void onChange(boolean selfChange) {
      eventsChanged();
    }
  };
  
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.full_day_activity);
    
    // One selector under the key full_day_view is shared by both day views, which reload it when
    // built or re-themed.
    calendarSelector = new CalendarSelector("full_day_view");
    
    selectedTime = new Time();
    
    // The starting day comes from the beginTime extra in milliseconds; without it the activity
    // opens on the current time.
    long beginDate = getIntent().getLongExtra("beginTime", System.currentTimeMillis());
    selectedTime.set(beginDate);

    if (eventLoader==null) {
      eventLoader = new EventLoader(this);
    }
    
    switcher = (ViewSwitcher)findViewById(R.id.switcher);
    // setFactory asks makeView for both children at once, so selectedTime, eventLoader and
    // calendarSelector must already be set.
    switcher.setFactory(this);
    progressBar = (ProgressBar)findViewById(R.id.progress_circular);
    header = (TextView)findViewById(R.id.month_header);
    header.setText(createTitle());
    
    inAnimationPast = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
    outAnimationPast = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
    inAnimationFuture = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
    outAnimationFuture = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);

    // Only the incoming animations report back, so onAnimationEnd runs once per flip, when the new
    // day has fully slid in.
    inAnimationPast.setAnimationListener(this);
    inAnimationFuture.setAnimationListener(this);
    
    contentResolver = getContentResolver();
    
    initializeReceiver();
  }
 
  
  private BroadcastReceiver receiver;
  
  private void initializeReceiver() {
    // The null guard makes registering and arming the first alarm happen once per registration
    // rather than on every onResume; after releaseLoaderAndReceiver clears it, the next call sets
    // both up again.
    if (receiver==null) {
      receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
          Utils.log("onReceive: " + intent);
          String action = intent.getAction();
          // Alarm ticks and full-day theme saves both arrive with this action; reloadTheme re-arms
          // the alarm, which keeps the one-minute refresh going while registered.
          if ("jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_VIEW_UPDATE".equals(action)) {
            reloadTheme();
          }
        }
      };
      
      IntentFilter filter = new IntentFilter();
      filter.addAction("jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_VIEW_UPDATE");
      registerReceiver(receiver, filter);
      
      setRefreshTimer();
    }
  }
  
  
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.full_day_view_menu, menu);
    return true;
  }
  
  
  /**
   * Settings and Today fall through to return false after acting; the month and week items pass
   * the selected day's milliseconds on and return true.
   */
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    Intent intent = new Intent();
    if (item.getItemId()==R.id.setting) {
      intent.setClassName(this, Setting.class.getName());
      startActivity(intent);
    }

    if (item.getItemId()==R.id.month_view) {
      Utils.startActivity(this, MonthActivity.class.getName(), 
                    selectedTime.toMillis(true));
      return true;
    }

    if (item.getItemId()==R.id.week_view) {
      Utils.startActivity(this, WeekActivity.class.getName(), 
                    selectedTime.toMillis(true));
      return true;
    }

    if (item.getItemId()==R.id.today) {
      Time now = new Time();
      now.set(System.currentTimeMillis());
      goTo(now, true);
    }
    return false;
  }
  
  
  protected void onResume() {
    super.onResume();
    // The loader thread is started before eventsChanged asks the visible view to reload.
    eventLoader.startBackgroundThread();
    // notifyForDescendants is true, so changes under any URI below the events URI also trigger a
    // reload.
    contentResolver.registerContentObserver(Uri.parse("content://calendar/events"), true, observer);
    eventsChanged();
    
    if (header!=null) {
      header.setText(createTitle());
    }
    initializeReceiver();
  }  
  
  
  /**
   * Only the visible child reloads here; goTo reloads the hidden one before showing it.
   */
  public void eventsChanged() {
    FullDayView currentView = (FullDayView)switcher.getCurrentView();
    currentView.resetLayout();
    currentView.reloadTheme();
    currentView.reloadEvents();
  }

  
  protected void onPause() {
    super.onPause();

    // The receiver and loader thread are released when finishing, or else in onDestroy. On an
    // ordinary pause they stay live, so refresh broadcasts still reach the views.
    if (this.isFinishing()) {
      releaseLoaderAndReceiver();
      Utils.updateWidgets(this);
    }
    // Unlike the receiver, the observer is dropped on every pause and registered again in
    // onResume.
    contentResolver.unregisterContentObserver(observer);
  }


  protected void onDestroy() {
    super.onDestroy();
    // Destroyed without finishing, as on rotation: onPause kept both.
    releaseLoaderAndReceiver();
  }


  private void releaseLoaderAndReceiver() {
    eventLoader.stopBackgroundThread();
    // The null check makes the second call harmless, since a finishing pause and onDestroy both
    // come here.
    if (receiver!=null) {
      unregisterReceiver(receiver);
      receiver = null;
    }
  }


  public View makeView() {
    FullDayView agendaView = new FullDayView(this, eventLoader, calendarSelector);
    agendaView.render.setDate(selectedTime);
    return agendaView;
  }


  public void onAnimationEnd(Animation animation) {
    FullDayView agendaView = (FullDayView)switcher.getCurrentView();
    agendaView.animationFinished();
  }
  
  public void onAnimationRepeat(Animation animation) {
  }

  public void onAnimationStart(Animation animation) {
  }
  
  public void goTo(Time time, boolean animate) {
    Utils.log("goTo: " + time.format("%x"));
    selectedTime = new Time(time);
    selectedTime.normalize(true);

    FullDayView currentView = (FullDayView)switcher.getCurrentView();
    // Fixed-width year-month-day strings sort in date order, so a later day compares greater and
    // takes the future slides; the same or an earlier day takes the past slides.
    String currentAgenda = currentView.getDate().format("%Y%m%d");
    String nextAgenda = selectedTime.format("%Y%m%d");
    
    if (animate) {
      if (currentAgenda.compareTo(nextAgenda) < 0) {
        switcher.setInAnimation(inAnimationFuture);
        switcher.setOutAnimation(outAnimationFuture);
      }
      else {
        switcher.setInAnimation(inAnimationPast);
        switcher.setOutAnimation(outAnimationPast);
      }
    }
    header.setText(createTitle());
    FullDayView nextView = (FullDayView)switcher.getNextView();
    nextView.render.setDate(time);
    nextView.animationStarted();
    nextView.reloadEvents();
    // Copied after reloadEvents, which hides the cursor, so the new day keeps the current cursor
    // state.
    nextView.render.cursorMode = currentView.render.cursorMode;

    switcher.showNext();
    nextView.requestFocus();
  }
  
  /**
   * Adding one to monthDay and normalizing rolls over month and year ends, e.g. the 31st of a
   * 31-day month becomes the 1st of the next.
   */
  public void goToNext() {
    FullDayView currentView = (FullDayView)switcher.getCurrentView();
    Time time = new Time();
    time.set(currentView.getDate());
    time.monthDay++;
    time.normalize(true);
    goTo(time, true);
  }
  
  public void goToPrev() {
    FullDayView currentView = (FullDayView)switcher.getCurrentView();
    Time time = new Time();
    time.set(currentView.getDate());
    time.monthDay--;
    time.normalize(true);
    goTo(time, true);
  }
  
  public void reloadTheme() {
    Utils.log("==== FullDayActivity: reloadTheme");
    
    // Both children are themed, so the hidden one is already current when goTo shows it.
    for (int i=0; i<switcher.getChildCount(); i++) {
      FullDayView v = (FullDayView)switcher.getChildAt(i);
      v.reloadTheme();
    }
    
    setRefreshTimer();
  }

  
  private void setRefreshTimer() {
    Intent intent = new Intent("jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_VIEW_UPDATE");
    // Request code 0 with the same action gives the same PendingIntent each time, so
    // AlarmManager.set replaces the pending alarm instead of adding another.
    PendingIntent pi = PendingIntent.getBroadcast(FullDayActivity.this, 0, intent, 0);
    
    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
    
    long time = System.currentTimeMillis() + 60000;
    am.set(AlarmManager.RTC, time, pi);
    Utils.log("setRefreshTimer() : " + intent);
  }
  
  
  protected void onStart() {
    super.onStart();
  }
  
  
  protected void onStop() {
    super.onStop();
  }
  
  
  private String createTitle() {
    // %x gives the locale's date and %A the full weekday name.
    return ""+selectedTime.format("%x %A");
  }

  
  protected void startProgressSpinner() {
    progressBar.setVisibility(View.VISIBLE);
  }
  
  protected void stopProgressSpinner() {
    progressBar.setVisibility(View.GONE);
  }
}
