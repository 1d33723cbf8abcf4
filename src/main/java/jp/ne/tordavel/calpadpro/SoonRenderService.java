/*
 * Service whose start only records state: it marks itself running, reads an initialLoading flag
 * from the starting intent and sets the static threadRunning flag unless it is already set.
 * onDestroy clears running, and binding is not offered.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SoonRenderService extends Service {
	/**
	 * Static, so it is shared by every instance and outlives a single service instance within the
	 * process.
	 */
	public static boolean threadRunning;
	private boolean initialLoading = false;
	public static boolean running = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		running = true;
		Utils.log("onStart() " + intent + " : " + this);
		// A sticky restart after the service was killed brings no intent.
		initialLoading = intent != null && intent.getBooleanExtra("initialLoading", false);
		startUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Utils.log("MonthRenderService: onDestroy() " + this);
		running = false;
	}

	private void startUpdates() {
		if (threadRunning) {
			Utils.log("thread is running");
			return;
		}
		threadRunning = true;
	}

}
