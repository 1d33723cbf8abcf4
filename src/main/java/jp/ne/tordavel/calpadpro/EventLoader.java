/*
 * Runs calendar loads one at a time on a single background thread fed by a queue, and posts each
 * outcome through a Handler created on the constructing thread. loadEventsInBackground stamps each
 * request with the next value of a shared counter. The thread skips any request that is no longer
 * the newest, and Event.loadEvents polls the same counter to stop midway. As a result only the
 * last request made can end in its success callback.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads events on one background thread, a request at a time, and reports each request on the
 * thread that created the loader: the success callback when it was the newest request, the cancel
 * callback when a newer one superseded it.
 */
public class EventLoader {
	private Context context;
	private Handler handler = new Handler();
	/**
	 * Shared with Event.loadEvents; its current value is always the id of the newest request made.
	 */
	private AtomicInteger sequenceNumber = new AtomicInteger();
	private LinkedBlockingQueue<LoadRequest> queue = new LinkedBlockingQueue<LoadRequest>();
	private LoaderThread loaderThread;

	private static class LoadRequest {
		int id;
		int numDays;
		ArrayList<Event> events;
		long start;
		Runnable successCallback;
		Runnable cancelCallback;
		CalendarSelector calendarSelector;
	}

	public EventLoader(Context context) {
		this.context = context;
	}

	/**
	 * Requests made before the thread starts wait in the queue.
	 */
	public void startBackgroundThread() {
		if (loaderThread == null) {
			loaderThread = new LoaderThread();
			loaderThread.start();
		}
	}

	public void stopBackgroundThread() {
		if (loaderThread != null) {
			// The interrupt ends a pending queue.take, or the next one, which leaves the loop;
			// queued requests stay for a later thread.
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

	public void loadEventsInBackground(int numDays, ArrayList<Event> events, long start,
			Runnable successCallback, Runnable cancelCallback, CalendarSelector calendarSelector) {
		LoadRequest req = new LoadRequest();
		req.id = sequenceNumber.incrementAndGet();
		req.numDays = numDays;
		req.events = events;
		req.start = start;
		req.successCallback = successCallback;
		req.cancelCallback = cancelCallback;
		req.calendarSelector = calendarSelector;
		queue.add(req);
	}

	private class LoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					LoadRequest req = queue.take();
					// A request that a newer one has superseded is not loaded at all.
					if (req.id == sequenceNumber.get()) {
						Event.loadEvents(context, req.events, req.start, req.numDays, req.id,
								sequenceNumber, req.calendarSelector);
					}
					// The counter is read again after loading, so a request that was newest when
					// it began but was overtaken during the load gets its cancel callback.
					handler.post(req.id == sequenceNumber.get() ? req.successCallback
							: req.cancelCallback);
				}
			} catch (InterruptedException e) {
				// stopped by stopBackgroundThread
			}
		}
	}
}
