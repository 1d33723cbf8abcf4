/*
 * Month calendar screen built on a ViewSwitcher with two MonthView children created by makeView.
 * goTo fills the off-screen child with the target month and slides it in, choosing the animation
 * by direction. Events come through an EventLoader. Its background thread starts on each resume
 * and stops only when finishing or destroyed. A content observer on calendar events reloads the
 * shown month while resumed. A broadcast receiver reloads the theme of both children. selectedTime
 * must be set before the layout is inflated, because makeView reads it.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class MonthActivity extends Activity implements ViewSwitcher.ViewFactory, Animation.AnimationListener {
	private static final String TAG = "calpad";
	private ViewSwitcher switcher;
	private EventLoader eventLoader;
	private ProgressBar progressBar;
	private Animation inAnimationPast;
	private Animation outAnimationPast;
	private Animation inAnimationFuture;
	private Animation outAnimationFuture;
	private BroadcastReceiver receiver;
	private ContentResolver contentResolver;
	/**
	 * Callbacks run on the Handler of the thread that built the activity. deliverSelfNotifications
	 * returning true means changes made by this app also trigger a reload.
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
	private Time selectedTime;

	@Override
	public View makeView() {
		// Called from setFactory during onCreate, so eventLoader and selectedTime must already be
		// set at that point.
		MonthView v = new MonthView(this, eventLoader);
		v.setMonth(selectedTime);
		return v;
	}

	/**
	 * Only the two "in" animations have this listener, so it fires once per switch. It fires after
	 * showNext, when the incoming view is already current.
	 */
	public void onAnimationEnd(Animation animation) {
		MonthView v = (MonthView)switcher.getCurrentView();
		v.animationFinished();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// Must run before setContentView: the switcher's factory builds its views with
		// selectedTime.
		setTimeFromIntent();

		if (eventLoader == null) {
			eventLoader = new EventLoader(this);
		}

		setContentView(R.layout.month_activity);
		progressBar = (ProgressBar) findViewById(R.id.progress_circular);
		TextView header = (TextView) findViewById(R.id.month_header);
		header.setText("Calendar Pad");

		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		// setFactory builds both child views at once through makeView.
		switcher.setFactory(this);

		MonthView v = (MonthView) switcher.getCurrentView();
		v.setMonth(selectedTime);
		v.reloadEvents();
		v.requestFocus();

		header.setText(selectedTime.format("%B %Y"));

		inAnimationPast = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_in);
		outAnimationPast = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_out);
		inAnimationFuture = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_in);
		outAnimationFuture = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_out);
		inAnimationPast.setAnimationListener(this);
		inAnimationFuture.setAnimationListener(this);

		contentResolver = getContentResolver();
		initializeReceiver();
	}

	/**
	 * The null check lets onCreate and onResume both call this without registering twice; onPause
	 * clears the field only when finishing, onDestroy otherwise.
	 */
	private void initializeReceiver() {    	
		if(receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if("jp.ne.tordavel.calpadpro.ACTION_MONTH_VIEW_UPDATE".equals(action)) {
						reloadTheme();
					}
				}
			};

			// intent filter
			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.ne.tordavel.calpadpro.ACTION_MONTH_VIEW_UPDATE");
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The new intent's beginTime is ignored, so a reused instance keeps the month it is showing.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// do nothing.
	}

	@Override
	protected void onResume() {
		super.onResume();
		eventLoader.startBackgroundThread();
		// Registered on every resume and unregistered on every pause. The eventsChanged call after
		// it catches changes made while the screen was paused.
		contentResolver.registerContentObserver(Uri.parse("content://calendar/events"),
				true, observer);
		eventsChanged();
		initializeReceiver();
	}

	private void setTimeFromIntent() {
		Time time = new Time();
		// Falls back to the current time when the launching intent has no "beginTime" extra.
		long beginDate = getIntent().getLongExtra("beginTime", System.currentTimeMillis());
		time.set(beginDate);
		time.normalize(true);
		
		selectedTime = new Time(time);
		selectedTime.normalize(true);
		Utils.log("setTimeFromIntent: " + selectedTime.format("%x"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loader thread and receiver live until the activity is finishing or destroyed, not
		// for each pause; widgets are refreshed when finishing.
		if(isFinishing()) {
			releaseLoaderAndReceiver();
			Utils.updateWidgets(this);
		}
		contentResolver.unregisterContentObserver(observer);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroyed without finishing, as on rotation: onPause kept both.
		releaseLoaderAndReceiver();
	}

	private void releaseLoaderAndReceiver() {
		eventLoader.stopBackgroundThread();
		if(receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public void goTo(Time time, boolean animate) {
		// The copy keeps later changes to the caller's Time out of selectedTime.
		selectedTime = new Time(time);
		selectedTime.normalize(true);
		MonthView current = (MonthView) switcher.getCurrentView();
		
		// Months are counted as year*12+month. For example, December 2010 is 24131 and January
		// 2011 is 24132, so moving forward picks the "future" slide. An equal or earlier month
		// picks the "past" slide.
		int curMonth = current.getMonth().month + current.getMonth().year * 12;
		int newMonth = time.month + time.year * 12;

		if(animate) {
			if (curMonth < newMonth) {
				switcher.setInAnimation(inAnimationFuture);
				switcher.setOutAnimation(outAnimationFuture);
			} else {
				switcher.setInAnimation(inAnimationPast);
				switcher.setOutAnimation(outAnimationPast);
			}
		}
		TextView header = (TextView) findViewById(R.id.month_header);
		header.setText(selectedTime.format("%B %Y"));

		MonthView next = (MonthView) switcher.getNextView();
		next.setMonth(time);
		// Marked as animating before it is shown. onAnimationEnd later calls animationFinished on
		// it once it is current.
		next.animationStarted();
		next.reloadEvents();
		// The cursor mode carries over, so a selection cursor stays active across month changes.
		next.setCursorMode(current.getCursorMode());
		switcher.showNext();
		next.requestFocus();
	}

	public void goToNext() {
		MonthView current = (MonthView) switcher.getCurrentView();
		Time newTime = new Time();
		newTime.set(current.getMonth());
		// Day 1 keeps the increment inside one month: January 31 plus a month would be February
		// 31, which normalizes into March.
		newTime.monthDay = 1;
		newTime.normalize(true);
		newTime.month++;
		newTime.normalize(true);

		goTo(newTime, true);
	}

	public void goToPrev() {
		MonthView current = (MonthView) switcher.getCurrentView();
		Time newTime = new Time();
		newTime.set(current.getMonth());
		// Day 1 first, as in goToNext: March 31 less a month would be February 31, which
		// normalizes back into March.
		newTime.monthDay = 1;
		newTime.normalize(true);
		newTime.month--;
		newTime.normalize(true);

		goTo(newTime, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.month_view_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(item.getItemId() == R.id.setting) {
			Utils.startActivity(this, Setting.class.getName(), 0L);
		} else if(item.getItemId() == R.id.current_month) {
			MonthView current = (MonthView) switcher.getCurrentView();
			Time time = new Time();
			time.set(System.currentTimeMillis());
			time.normalize(true);

			Time monthTime = current.getMonth();
			// Returns false without switching when the current month is already shown.
			if(monthTime.year == time.year &&
					monthTime.month == time.month) {
				return false;
			}

			goTo(time, true);
			return true;
		} else if(item.getItemId() == R.id.week_view) {
			MonthView view = (MonthView) switcher.getCurrentView();
			
			long beginTime;
			// The week screen opens at the selected date when a cursor selection is active, and
			// otherwise at the month view's begin date.
			if(view.getCursorMode() == CalendarRender.CURSOR_SELECTED) {
				Time time = view.getSelectedDate();
				beginTime = time.toMillis(true);
			} else {
				Time time = view.getBeginDate();
				beginTime = time.toMillis(true);
			}

			Utils.startActivity(this, WeekActivity.class.getName(), beginTime);
			return true;
		}

		return false;
	}

	/**
	 * Only the visible child is reloaded here. The off-screen child gets reloadEvents in goTo
	 * before it is shown.
	 */
	public void eventsChanged() {
		MonthView current = (MonthView) switcher.getCurrentView();
		current.reloadEvents();
	}

	protected void startProgressSpinner() {
		progressBar.setVisibility(View.VISIBLE);
	}

	protected void stopProgressSpinner() {
		progressBar.setVisibility(View.GONE);
	}

	public void setSelection(Time time) {
		// Moves the cursor only in the month view currently shown.
		MonthView mv = (MonthView) switcher.getCurrentView();
		mv.setCursor(time);		
	}

	public void reloadTheme() {
		// Walks every child so the hidden view also picks up the new theme before it is next
		// shown.
		for(int i = 0; i < switcher.getChildCount(); i++) {
			MonthView mv = (MonthView) switcher.getChildAt(i);
			mv.reloadTheme();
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
