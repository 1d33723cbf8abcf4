/*
 * Base class for the app's widget providers; subclasses supply the component name and their own
 * update action. Each update starts CalendarRenderService with the component name and an
 * initial-load flag. It then schedules an RTC alarm that sends the update action back to this
 * provider class just after the next midnight. It also gives every widget's image a click
 * broadcast, which onReceive turns into a MainActivity launch. Date, time, time-zone and
 * configuration changes, plus the class's own update action, all run startUpdates again. Deletion
 * removes each widget's cached PNG from the files directory.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.File;
import java.util.Calendar;

public abstract class CalendarWidgetProvider extends AppWidgetProvider {
	public static Object lock = new Object();
	
	/**
	 * This default is returned unless a subclass overrides it; getWidgetIds builds the provider
	 * class name from this value.
	 */
	String getComponentName() {
		return "#undefined#";
	}

	@Override
	public void onUpdate(
			Context context, 
			AppWidgetManager appWidgetManager, 
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Utils.log("widget: onUpdate: " + Utils.intArrayToString(appWidgetIds));
		Utils.log("test: " + getWidgetIds(context, getComponentName()));
		startUpdates(context, true);
	}

    public void startUpdates(Context context, boolean initialize) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	// The service is addressed by using its class name as the intent action.
    	Intent intent = new Intent(CalendarRenderService.class.getName());
    	intent.putExtra("initialLoading", initialize);
    	intent.putExtra("componentName", getComponentName());
    	context.startService(intent);

		// 次のアラームセット
		Intent alarmIntent = createUpdateIntent(context);
    	// Request code 0 with no flags yields the same PendingIntent for an equal intent, and
    	// AlarmManager.set replaces an alarm that uses an equal PendingIntent.
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(
    			context, 0, alarmIntent, 0);
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(System.currentTimeMillis());
    	// 明日の00:00:01にアラームセットで定期的に実行する
    	cal.add(Calendar.DATE, 1);
    	cal.set(Calendar.HOUR_OF_DAY, 0);
    	cal.set(Calendar.MINUTE, 0);
    	cal.set(Calendar.SECOND, 1);
    	AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// RTC does not wake the device; the alarm is delivered when the device is next awake.
    	am.set(AlarmManager.RTC, cal.getTimeInMillis(), pendingIntent);
    	Utils.log(getComponentName() + ": alarm set at " + cal.toString());
		
		// ウィジット本体がクリックされたときの処理
		Intent clickIntent = new Intent();
		// The broadcast carries only this action; onReceive in this class starts MainActivity when
		// it sees it.
		clickIntent.setAction("jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED");
		pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
		RemoteViews views = new RemoteViews(
				context.getPackageName(), R.layout.view_frame);
		views.setOnClickPendingIntent(R.id.image, pendingIntent);
		// Applies the frame layout with the click handler to every widget of this component.
		appWidgetManager.updateAppWidget(
				getWidgetIds(context, getComponentName()), views);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Utils.log("widget: onDeleted " + Utils.intArrayToString(appWidgetIds));
        if(appWidgetIds != null) {
        	for(int i=0; i<appWidgetIds.length; i++) {
        		// For example, component "month_widget" with widget id 12 gives
        		// "month_widget_12.png".
        		String fileName = getComponentName() + "_" + appWidgetIds[i] + ".png";
    			File cacheFile = new File(context.getFilesDir(), fileName);
    			cacheFile.delete();
        	}
        	Utils.cp("widget: remove ids:  " + getComponentName() + " "
        			+ Utils.intArrayToString(getWidgetIds(context, getComponentName())));
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	super.onReceive(context, intent);
    	String action = intent.getAction();
    	Utils.cp("onReceive: " + action);

		if(action.equals("android.appwidget.action.APPWIDGET_DELETED")) {
			// The widget id defaults to 0 when the extra is missing.
			onDeleted(context, new int[]{intent.getIntExtra("appWidgetId", 0)});
		}
		// These triggers re-render without the initial-load flag and reschedule the midnight
		// alarm.
		if(action.equals(Intent.ACTION_DATE_CHANGED)
				|| action.equals(Intent.ACTION_TIMEZONE_CHANGED)
				|| action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals(getMyUpdateAction())
				|| action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			startUpdates(context, false);
		}
		
		if(action.equals("jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED")) {
			Utils.cp("widget clicked");
			context.startActivity(createClickIntent(context));
		}
    }
    
	public Intent createClickIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClassName(context, MainActivity.class.getName());
		// NEW_TASK is required because a broadcast receiver's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public Intent createUpdateIntent(Context context) {
		Intent intent = new Intent();
		// The explicit class name sends the alarm broadcast to the concrete subclass that
		// scheduled it.
		intent.setClassName(context, getClass().getName());
		intent.setAction(getMyUpdateAction());
		return intent;
	}

	abstract String getMyUpdateAction();
	
	public static boolean hasWidgets(Context context, String componentName) {
		return getWidgetIds(context, componentName).length > 0;
	}
	
	/**
	 * The provider class is derived from the component name; for example, "month_widget" gives
	 * "jp.ne.tordavel.calpadpro.month_widgetProvider".
	 */
	public static int[] getWidgetIds(Context context, String componentName) {
		Utils.log("getWidgetIds: " + componentName);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		return awm.getAppWidgetIds(
				new ComponentName(context, 
						CalendarWidgetProvider.class.getPackage().getName() 
						+ "." + componentName + "Provider"));
	}
}
