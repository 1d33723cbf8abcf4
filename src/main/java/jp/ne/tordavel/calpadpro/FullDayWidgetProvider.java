/*
 * Starts each update of the full-day widgets. It asks CalendarRenderService to render for this
 * component name, arms a wake-up alarm fifteen minutes later that broadcasts the update intent,
 * and attaches a click broadcast to every widget's image.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Calendar;

public class FullDayWidgetProvider extends CalendarWidgetProvider {

  @Override
  String getComponentName() {
    return "FullDayWidget";
  }

  
  @Override
  String getMyUpdateAction() {
    return "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_WIDGET_UPDATE";
  }
  
  
  @Override
  public void startUpdates(Context context, boolean initialize) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // The service is addressed by an action equal to its class name; initialLoading carries the
    // initialize flag.
    Intent intent = new Intent(CalendarRenderService.class.getName());
    intent.putExtra("initialLoading", initialize);
    intent.putExtra("componentName", getComponentName());
    
    context.startService(intent);
    
    Intent updateIntent = createUpdateIntent(context);
    // Equal update intents with request code 0 give the same PendingIntent, so each call replaces
    // the previous alarm rather than adding one.
    PendingIntent pe = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
    
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(System.currentTimeMillis());
    cal.add(Calendar.MINUTE, 15);
    
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pe);
    Utils.log(getComponentName()+": alarm set at " + cal.toString());
    
    Intent clickIntent = new Intent();
    clickIntent.setAction("jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED");
    pe = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
    
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_frame);
    views.setOnClickPendingIntent(R.id.image, pe);
    
    // One RemoteViews goes to all widget ids found for this component name.
    appWidgetManager.updateAppWidget(getWidgetIds(context, getComponentName()), views);
  }

}
