/*
 * Renders home-screen calendar widgets in the background. Each start intent becomes a
 * RenderRequest naming a widget component, and one LoopThread takes the queued requests in order,
 * dropping queued duplicates for the same component. A request finds the component's widget ids
 * and may first show a loading image. For each widget it then builds a month, week or full-day
 * renderer, loads events, writes the bitmap to a PNG file and points the widget's image at it.
 * When the queue empties, the thread ends and the service stops itself.
 */
package jp.ne.tordavel.calpadpro;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class CalendarRenderService extends Service {

	private LinkedBlockingQueue<RenderRequest> queue = new LinkedBlockingQueue<RenderRequest>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private LoopThread loopThread;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Utils.cp("onStart: " + intent);
		// A sticky restart after the service was killed brings no intent and nothing to render.
		if (intent == null) {
			stopSelf(startId);
			return;
		}
		RenderRequest req = new RenderRequest();
		req.initialLoading = intent.getBooleanExtra("initialLoading", false);
		req.componentName = intent.getStringExtra("componentName");

		// The component name picks the renderer in updateWidget and is how the loop matches
		// duplicate requests, so a request without one is refused here.
		if (req.componentName == null) {
			throw new RuntimeException("wrong component name");
		}

		queue.add(req);
		// Only one loop thread runs; later starts just add to the queue it is already draining.
		if (this.loopThread == null) {
			Utils.cp("LoopThread initialize");
			this.loopThread = new LoopThread();
			this.loopThread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loopThread != null) {
			loopThread.stop();
		}
		loopThread = null;
	}

	/**
	 * Shared across all requests: every widget update takes the next number as its request id and
	 * passes both the id and the counter to Event.loadEvents.
	 */
	private static AtomicInteger sequenceNumber = new AtomicInteger();

	private static class RenderRequest {
		String componentName;
		boolean initialLoading;

		public void execute(Context context, AppWidgetManager appWidgetManager) {
			Utils.cp("execute: " + componentName);
			int[] ids = CalendarWidgetProvider.getWidgetIds(context,
					componentName);
			if (ids.length > 0) {
				Utils.log("ids = " + ids[0]);
			} else {
				Utils.log("ids = blank");
			}
			// The loading image goes up once, before the first real render of this request's
			// widgets.
			if (initialLoading) {
				nowLoading(context, appWidgetManager, CalendarWidgetProvider
						.getWidgetIds(context, componentName));
				initialLoading = false;
			}
			for (int i = 0; i < ids.length; i++) {
				updateWidget(context, appWidgetManager, ids[i]);
			}
		}

		public void updateWidget(Context context,
				AppWidgetManager appWidgetManager, int widgetId) {
			/** 元データ */
			final AppWidgetProviderInfo info = appWidgetManager
					.getAppWidgetInfo(widgetId);
			final DisplayMetrics dm = context.getResources()
					.getDisplayMetrics();

			int width = info.minWidth;
			int height = info.minHeight;
			Time now = new Time();
			now.set(System.currentTimeMillis());

			// On high-density screens the provider's minimum size is scaled to pixels with extra
			// height, so density 1.5 and a 294 by 146 minimum give a 441 by 350 bitmap. Elsewhere
			// the height is 1.3 times the minimum and the width is 310, or 90% of a screen
			// narrower than 310 pixels, giving 216 on a 240-pixel screen.
			if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
				height = (int) (dm.density * height * (16.0f / 10.0f));
				width = (int) (dm.density * width);
			} else {
				// その他
				height = (int) (1.3 * info.minHeight);
				width = (dm.widthPixels > 310) ? 310
						: (int) (dm.widthPixels * 0.9f);
			}

			CalendarSelector calendarSelector = new CalendarSelector(
					"month_widget");
			calendarSelector.load(context);

			int requestId = sequenceNumber.incrementAndGet();
			/** 描画 */
			CalendarRender render;
			final ArrayList<Event> events = new ArrayList<Event>();

			Utils.cp("update: " + componentName);
			// Month widgets load 42 days from the grid's first date, week widgets load 14 days
			// from theirs, and full-day widgets load 2 days from now. Any other name throws, which
			// the loop catches.
			if (componentName.startsWith("MonthWidget")) {
				CalendarSelector sel = new CalendarSelector("month_widget");
				sel.load(context);
				MonthRender monthRender = new MonthRender(context, now, null,
						width, height, true, sel);
				render = monthRender;
				monthRender.setShowHeader(true);
				Event.loadEvents(context, events, monthRender.beginDate
						.toMillis(true), 6 * 7, requestId, sequenceNumber, sel);
				monthRender.setEvents(events);
			} else if (componentName.startsWith("WeekWidget")) {
				CalendarSelector sel = new CalendarSelector("week_widget");
				sel.load(context);
				WeekRender weekRender = new WeekRender(context, now, null,
						width, height, true, sel);
				render = weekRender;
				Event.loadEvents(context, events, weekRender.beginDate
						.toMillis(true), 2 * 7, requestId, sequenceNumber, sel);
				weekRender.setEvents(events);
			} else if (componentName.startsWith("FullDayWidget")) {
				CalendarSelector sel = new CalendarSelector("full_day_widget");
				sel.load(context);
				FullDayRender fullDayRender = new FullDayRender(context, now,
						null, width, height, sel);
				render = fullDayRender;
				Event
						.loadEvents(context, events,
								now.toMillis(true), 2, requestId, sequenceNumber, sel);
				fullDayRender.setEvents(events);
			} else {
				Utils.warningLog("unknown component: " + componentName);
				throw new RuntimeException("unknown component");
			}

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.view_frame);

			/** 条件付きcache保存 */
			File cacheFile = null;
			try {
				File blankFile = new File(context.getFilesDir(), "blank.png");
				FileOutputStream fos = context.openFileOutput(blankFile
						.getName(), Context.MODE_WORLD_READABLE);
				fos.flush();
				fos.close();

				// There is one file per widget, so component "MonthWidget" with widget id 12
				// writes MonthWidget_12.png, overwriting the previous render.
				String fileName = componentName + "_" + widgetId + ".png";
				cacheFile = new File(context.getFilesDir(), fileName);
				fos = context.openFileOutput(cacheFile.getName(),
						Context.MODE_WORLD_READABLE);
				Bitmap bitmap = render.render();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.flush();
				fos.close();
				// The image URI is first set to the blank file and pushed, then switched to the
				// cache file. The view thus sees a changed URI even though the cache path is the
				// same on every update.
				Uri blankUri = Uri.parse(blankFile.getAbsolutePath());
				Uri cacheUri = Uri.parse(cacheFile.getAbsolutePath());

				/** 通知 */
				views.setImageViewUri(R.id.image, blankUri);
				appWidgetManager.updateAppWidget(widgetId, views);
				views.setImageViewUri(R.id.image, cacheUri);
				Intent intent = new Intent();
				intent.setAction(Actions.ACTION_WIDGET_CLICKED);
				// The click intent is attached before the second update, so the update that shows
				// the rendered image also makes it send ACTION_WIDGET_CLICKED when tapped.
				final PendingIntent pendingIntent = PendingIntent
						.getBroadcast(context, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.image, pendingIntent);
				appWidgetManager.updateAppWidget(widgetId, views);
			} catch (FileNotFoundException ex) {
				Utils.warningLog(ex.toString());
			} catch (IOException ex) {
				Utils.warningLog(ex.toString());
			} finally {
				if (cacheFile != null) {
					cacheFile.deleteOnExit();
				}
			}
		}

		private void nowLoading(Context context,
				AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			if (appWidgetIds == null || appWidgetIds.length == 0) {
				return;
			}
			// The placeholder has a fixed 300 by 200 size, whatever the widget's own dimensions.
			int width = 300;
			int height = 200;
			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.view_frame);
			rv.setImageViewBitmap(R.id.image, Utils.createLoadingBitmap(width,
					height));
			for (int id : appWidgetIds) {
				appWidgetManager.updateAppWidget(id, rv);
			}
		}

	}

	private class LoopThread extends Thread {
		@Override
		public void run() {
			try {
				main();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Clearing the field lets the next onStart create a fresh thread once this one
				// ends, whether it finished or failed.
				loopThread = null;
				stopSelf();
			}
		}

		public void main() throws Exception {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			while (true) {
				Utils.cp("*** entered: LoopThread main");
				RenderRequest req = queue.take();
				Iterator<RenderRequest> it = queue.iterator();
				Utils.cp("*** LoopThread execute: " + req);
				// 同じコンポーネントへの待機中リクエストは不要なので捨てる
				// (before the render, so a request that arrives during it is kept)
				while (it.hasNext()) {
					RenderRequest req2 = it.next();
					if (req2.componentName.equals(req.componentName)) {
						Utils.log("remove request: " + req.componentName);
						it.remove();
					}
				}
				try {
					req
							.execute(CalendarRenderService.this, AppWidgetManager
									.getInstance(CalendarRenderService.this));
				} catch (RuntimeException e) {
					// One failed request (an unknown component, a widget with no info) leaves the
					// rest of the queue to be rendered.
					e.printStackTrace();
				}
				// The thread exits as soon as the queue is empty after a request, and run's
				// finally block then stops the service.
				if (queue.size() == 0)
					break;
			}
		}
	};
}
