/*
 * Start-up activity that reads the default view setting, opens the month or week screen at the
 * current time and then finishes itself. It also puts itself in as the main thread's crash
 * handler, logs each uncaught exception with a location in the app's own code, and then passes it
 * on to the previous default handler.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class MainActivity extends Activity implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.currentThread().setUncaughtExceptionHandler(this);
		// Month view is the fallback for any setting value other than "week_view". The flags bring
		// an existing screen instance forward instead of stacking a new one.
		Intent intent = new Intent();

		intent.putExtra("beginTime", System.currentTimeMillis());

		String defaultView = Setting.getDefaultView(this);
		if("month_view".equals(defaultView)) {
			intent.setClassName(this, MonthActivity.class.getName());
		} else if("week_view".equals(defaultView)) {
			intent.setClassName(this, WeekActivity.class.getName());		
		} else {
			intent.setClassName(this, MonthActivity.class.getName());						
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		if(Utils.debugMode) {
			Toast.makeText(this, "*** DEBUG MODE ***", Toast.LENGTH_LONG).show();
		}
		finish();
	}

	public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement elm[] = e.getStackTrace();

		// Starts with the throwing frame's class. The loop overwrites it at each match, so the
		// last frame in a "jp.ne.tordavel" class wins, together with its line number.
		String loc = elm[0].getClassName();
		for(int i = 0; i < elm.length; i++) {
			String cname = elm[i].getClassName();
			if(cname.startsWith("jp.ne.tordavel")) {
				loc = cname + ":" + elm[i].getLineNumber();
			}
		}

		Utils.uncaughtLog(loc + ": " + e.getMessage(), e.getClass().getName());

		// Handing off to the saved handler keeps the platform's normal crash handling after the
		// log entry.
		defaultHandler.uncaughtException(t, e);
	}
}
