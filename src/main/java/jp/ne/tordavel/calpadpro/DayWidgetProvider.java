/*
 * App widget provider for the day widget. It keeps the ids of placed widgets in the "DayWidget"
 * preferences under "ids3", as a string that Utils writes and parses. onUpdate and onDeleted add
 * or remove ids. redraw renders one DayRender bitmap sized from the first widget's provider info,
 * then pushes the same RemoteViews, with a click broadcast attached, to every stored id. Each
 * redraw also sets an alarm just after the next midnight, which sends the update action back to
 * this provider. onReceive redraws on that action and on date, time and timezone changes, and it
 * opens MainActivity on the click action.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Calendar;

public class DayWidgetProvider extends AppWidgetProvider {
	private static final String TAG = "calpad";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if (appWidgetIds != null) {
			// Merges the ids given into the stored list, since a newly placed widget comes alone,
			// and drops the "ids" and "ids2" keys.
			SharedPreferences pref = context.getSharedPreferences("DayWidget", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("ids");
			editor.remove("ids2");
			editor.putString("ids3", Utils.mergeIds(pref.getString("ids3", ""), appWidgetIds));
			editor.commit();
			Log.d(TAG, "DayWidget: ids3 = " + Utils.intArrayToString(getWidgetIds(context)));
		}
		redraw(context);
	}

	/**
	 * synchronized keeps concurrent calls on the same provider instance from rendering and
	 * scheduling at the same time.
	 */
	public synchronized void redraw(Context context) {
		if (!hasWidgets(context)) {
			Log.d(TAG, "DayWidgetProvider: redraw() no widgets");
			return;
		}
		Time date = new Time();
		date.set(System.currentTimeMillis());
		String	fmtdate = date.format("%Y%m%d");
    	Log.d(TAG, "DayWidgetProvider: date = " + fmtdate);
		int[] ids = getWidgetIds(context);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // ids[0] exists because hasWidgets was checked above. Every widget receives a bitmap sized
        // from this first widget's minimum width and height.
        AppWidgetProviderInfo info = awm.getAppWidgetInfo(ids[0]);
        if (info == null) {
        	Log.d(TAG, "DayWidgetProvider: redraw() info is null");
        } else {
			RemoteViews views;
            views = new RemoteViews(context.getPackageName(),
                    R.layout.view_frame);
			int width = info.minWidth;
			int height = info.minHeight;
			Utils.log("redraw() width=" + width + ", height=" + height);
			DayRender render = new DayRender(context, width, height);
			views.setImageViewBitmap(R.id.image, render.render());
			Intent clickIntent = new Intent();
			clickIntent.setAction("jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
					0 /* no requestCode */, clickIntent, 0 /* no flags */);
			views.setOnClickPendingIntent(R.id.image, pendingIntent);

			for (int i = 0; i < ids.length; i++) {
				awm.updateAppWidget(ids[i], views);
			}
			render.cleanup();
        }

		// set next alarm to midnight
		Intent alarmIntent = new Intent(context, DayWidgetProvider.class);
		alarmIntent.setAction("jp.ne.tordavel.calpadpro.ACTION_DAY_WIDGET_UPDATE");
		// The same action and request code are used each time, so this PendingIntent matches the
		// previous one, and am.set replaces the pending alarm rather than adding another.
		PendingIntent pe = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Example: at 15:20 on the 5th, cal becomes 00:00:01 on the 6th. Milliseconds are not
		// cleared, so the alarm carries over the current millisecond value.
		cal.add(Calendar.DATE, 1);		// tomorrow
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires even if the device is asleep, so the date changes at midnight.
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pe);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and
		// related callbacks before the custom checks below run.
		super.onReceive(context, intent);

		Utils.log("DayWidgetProvider: onReceive() action=" + intent.getAction());
		if (intent.getAction().equals("android.appwidget.action.APPWIDGET_DELETED")) {
			onDeleted(context, intent.getIntArrayExtra("appWidgetId"));
		}
        // System clock and date changes are handled like the midnight alarm, so the shown day
        // stays correct after the user changes the time or timezone.
        if (intent.getAction().equals("android.intent.action.DATE_CHANGED")
        		|| intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED")
        		|| intent.getAction().equals("android.intent.action.TIME_SET")
                || intent.getAction().equals("jp.ne.tordavel.calpadpro.ACTION_DAY_WIDGET_UPDATE")) {
        	redraw(context);
        }
        if (intent.getAction().equals("jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED")) {
			Intent mainIntent = new Intent("android.intent.action.MAIN");
			mainIntent.setClassName(context, MainActivity.class.getName());
			// A receiver context has no activity task, so starting an activity from here needs
			// FLAG_ACTIVITY_NEW_TASK.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mainIntent);
			redraw(context);
        }
        if (intent.getAction().equals("jp.ne.tordavel.calpadpro.ACTION_DAY_WIDGET_UPDATE")) {
        	redraw(context);
        }
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Utils.log("DayWidgetProvider: onDeleted() " + Utils.intArrayToString(appWidgetIds));
		if (appWidgetIds != null) {
			SharedPreferences pref = context.getSharedPreferences("DayWidget", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			// Removes the deleted ids from the stored list. Once the list is empty, hasWidgets
			// makes redraw return early.
			edit.putString("ids3", Utils.removeIds(pref.getString("ids3", ""), appWidgetIds));
			edit.commit();
			Utils.log("DayWidget: ids3 = " + Utils.intArrayToString(getWidgetIds(context)));
		}
	}

	/**
	 * True when the stored id string parses to at least one id.
	 */
	public  static boolean hasWidgets(Context context) {
		return (getWidgetIds(context).length > 0);
	}
	
	public static int[] getWidgetIds(Context context) {
		return Utils.stringToIntArray(context.getSharedPreferences("DayWidget", Context.MODE_PRIVATE).getString("ids3", ""));
	}
}
