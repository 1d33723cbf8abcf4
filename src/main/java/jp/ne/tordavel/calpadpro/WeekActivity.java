/*
 * Shows one week of events in a ViewSwitcher holding two WeekView pages that share one EventLoader
 * and CalendarSelector. goTo loads the target week into the hidden page and slides it in; the
 * slide direction comes from comparing dates. onResume starts the loader thread, registers the
 * calendar-events observer and the theme-update receiver, and reloads the visible page. onPause
 * always unregisters the observer; when finishing it also releases the loader and receiver and
 * refreshes the home-screen widgets. Otherwise onDestroy does the release. The first week comes
 * from the beginTime extra.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class WeekActivity extends Activity implements ViewSwitcher.ViewFactory, Animation.AnimationListener {
	private static final String TAG = "calpad";

	private ViewSwitcher switcher;
	private TextView header;

	private Animation inAnimationPast;
	private Animation outAnimationPast;
	private Animation inAnimationFuture;
	private Animation outAnimationFuture;

	private CalendarSelector calendarSelector;
	private ContentResolver contentResolver;
	private EventLoader eventLoader;

	private Time selectedTime;
	private BroadcastReceiver receiver;

	/**
	 * Reloads the current page when calendar events change. deliverSelfNotifications makes changes
	 * made by this app trigger it too, and the Handler built here runs onChange on the UI thread.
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

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The "week_view" key picks this view's calendar-selection settings. It must be loaded
		// before setFactory, which builds pages that take it.
		calendarSelector = new CalendarSelector("week_view");
		calendarSelector.load(this);

		selectedTime = new Time();
		// Uses the current time when no beginTime extra is given.
		long begin = getIntent().getLongExtra("beginTime", System.currentTimeMillis());

		selectedTime.set(begin);
		if (eventLoader == null)
			eventLoader = new EventLoader(this);

		setContentView(R.layout.week_activity);
		header = (TextView)findViewById(R.id.header);
		header.setText(createTitle());

		switcher = (ViewSwitcher)findViewById(R.id.switcher);
		// setFactory calls makeView right away for both pages, so selectedTime, eventLoader and
		// calendarSelector must already be set.
		switcher.setFactory(this);

		inAnimationPast = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		outAnimationPast = AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		inAnimationFuture = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		outAnimationFuture = AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		// Only the incoming animations get the listener, so onAnimationEnd fires once per switch.
		inAnimationPast.setAnimationListener(this);
		inAnimationFuture.setAnimationListener(this);

		contentResolver = getContentResolver();
		initializeReceiver();
	}

	private void initializeReceiver() {
		// The null check prevents double registration when onResume runs after onCreate. The
		// receiver is unregistered in onPause while finishing, or else in onDestroy.
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("jp.ne.tordavel.calpadpro.ACTION_WEEK_VIEW_UPDATE".equals(intent.getAction())) {
						reloadTheme();
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.ne.tordavel.calpadpro.ACTION_WEEK_VIEW_UPDATE");
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Moves back to the first day of the week. With a Sunday start it subtracts weekDay; otherwise
	 * it subtracts 6 on Sunday, else weekDay-1, so a Wednesday goes back 2 days to Monday. It then
	 * walks up to 7 days to find a day in a later month. If one exists, the title is the first
	 * month, a slash, then the later month with the year.
	 */
	private CharSequence createTitle() {
		Time csr = new Time(selectedTime);

		if (Setting.isStartOnSunday(this)) {
			csr.monthDay -= csr.weekDay;
		}
		else {
			csr.monthDay -= (csr.weekDay == Time.SUNDAY ? 6 : csr.weekDay - 1);
		}
		csr.normalize(true);
		Time first = new Time(csr);

		Time last = null;
		for (int i = 0; i < 7; ++i) {
			if (csr.month != first.month) {
				last = csr;
				break;
			}
			csr.monthDay += 1;
			csr.normalize(true);
		}

		String title;
		if (last == null) {
			title = first.format("%B %Y");
		}
		else {
			title = first.format("%B") + "/" + last.format("%B %Y");
		}
		
		// The week number is taken from the day after the first, so a Sunday-start week is
		// numbered by its Monday. This also writes into the week_num view, which needs
		// setContentView done.
		Time t = new Time(first);
		t.monthDay += 1;
		t.normalize(true);
		int week = t.getWeekNumber();
		String wnum = "Week #" + week;
		TextView v = (TextView)findViewById(R.id.week_num);
		v.setText(wnum);
		
		return title;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.week_view_menu, menu);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		Intent intent = new Intent();
		boolean rc = false;
		if (item.getItemId() == R.id.setting) {
			intent.setClassName(this, Setting.class.getName());
			startActivity(intent);
		}
		else if (item.getItemId() == R.id.month_view) {
			Utils.startActivity(this, MonthActivity.class.getName(), selectedTime.toMillis(true));
			rc = true;
		}
		else if (item.getItemId() == R.id.current_week) {
			Time tt = new Time();
			tt.set(System.currentTimeMillis());
			goTo(tt, true);
		}
		return rc;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the loader thread before eventsChanged asks the page to reload.
		eventLoader.startBackgroundThread();
		// notifyForDescendants is true, so changes to single event URIs under this path also
		// notify.
		contentResolver.registerContentObserver(Uri.parse("content://calendar/events"), true, observer);
		eventsChanged();
		if (header != null)
			header.setText(createTitle());

		initializeReceiver();
	}

	public void eventsChanged() {
		WeekView week = (WeekView)switcher.getCurrentView();
		week.resetLayout();
		week.reloadEvents();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Widgets are refreshed only when the activity is finishing, not on every pause.
		if (isFinishing()) {
			releaseLoaderAndReceiver();

			Utils.updateWidgets(this);
		}
		// Unregistered on every pause to match the registration in every onResume.
		contentResolver.unregisterContentObserver(observer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed without finishing, as on rotation: onPause kept both.
		releaseLoaderAndReceiver();
	}

	/**
	 * The null check makes a second call, from onDestroy after a finishing pause, skip
	 * unregistering; stopBackgroundThread still runs each time.
	 */
	private void releaseLoaderAndReceiver() {
		eventLoader.stopBackgroundThread();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Called by the ViewSwitcher once per page; both pages start at selectedTime.
	 */
	public View makeView() {
		WeekView wv = new WeekView(this, eventLoader, calendarSelector);
		wv.render.setWeek(selectedTime);
		return wv;
	}

	public void onAnimationEnd(Animation animation) {
		WeekView next = (WeekView)switcher.getCurrentView();
		next.animationFinished();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Sets selectedTime, then picks the slide direction by comparing the current page's yyyymmdd
	 * with the target's. A later target slides as future; an equal or earlier one slides as past.
	 * With animate false, the switcher keeps whichever animations were last set.
	 */
	public void goTo(Time time, boolean animate) {
		Utils.log("goTo: " + time.format("%x"));
		selectedTime = new Time(time);
		selectedTime.normalize(true);
		Utils.log("selectedTime = " + selectedTime.format("%x"));
		WeekView current = (WeekView)switcher.getCurrentView();

		String currentTime = current.getWeek().format("%Y%m%d");
		String nextTime = selectedTime.format("%Y%m%d");

		if (animate) {
			if (currentTime.compareTo(nextTime) < 0) {
				switcher.setInAnimation(inAnimationFuture);
				switcher.setOutAnimation(outAnimationFuture);
			}
			else {
				switcher.setInAnimation(inAnimationPast);
				switcher.setOutAnimation(outAnimationPast);
			}
		}

		header.setText(createTitle());

		// Prepares the hidden page fully with its week, events and cursor mode before showNext
		// swaps it in. The new page then takes focus so key input goes to it.
		WeekView next = (WeekView)switcher.getNextView();
		next.render.setWeek(time);
		next.animationStarted();
		next.reloadEvents();
		next.render.cursorMode = current.render.cursorMode;
		switcher.showNext();
		next.requestFocus();
	}

	public void goToNext() {
		WeekView current = (WeekView)switcher.getCurrentView();

		Time time = new Time();
		time.set(current.getWeek());
		// Moves one week from the current page; normalize carries across month and year ends.
		time.monthDay += 7;
		time.normalize(true);
		goTo(time, true);
	}

	public void goToPrev() {
		WeekView current = (WeekView)switcher.getCurrentView();

		Time time = new Time();
		time.set(current.getWeek());
		time.monthDay -= 7;
		time.normalize(true);
		goTo(time, true);
	}

	/**
	 * Moves only the current page's cursor; selectedTime is not changed.
	 */
	public void setSelectedDate(Time time) {
		WeekView current = (WeekView)switcher.getCurrentView();
		current.render.setCursor(time);
	}

	public void reloadTheme() {
		Utils.log("==== WeekActivity: reloadTheme");

		// Reloads both pages, including the hidden one, so the next switch also shows the new
		// theme.
		for (int i = 0; i < switcher.getChildCount(); ++i) {
			WeekView v = (WeekView)switcher.getChildAt(i);
			v.reloadTheme();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
