/*
 * A Robolectric shadow that round-trips every RemoteViews update through a Parcel and then hands
 * the copy to the default widget manager shadow.
 */
package jp.ne.tordavel.calpadpro;

import android.appwidget.AppWidgetManager;
import android.os.Parcel;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Hands the home screen a copy of the widget's views, as Android does by sending them to another
 * process. Robolectric's default shadow applies the app's own RemoteViews, so a bitmap that the
 * app recycles after the update would vanish from the widget.
 */
@Implements(AppWidgetManager.class)
public class AndroidAppWidgetManager extends ShadowAppWidgetManager {
	@Override
	@Implementation
	protected void updateAppWidget(int appWidgetId, RemoteViews views) {
		Parcel p = Parcel.obtain();
		views.writeToParcel(p, 0);
		// Rewinds to the start, so that createFromParcel reads what writeToParcel has just
		// written.
		p.setDataPosition(0);
		super.updateAppWidget(appWidgetId, RemoteViews.CREATOR.createFromParcel(p));
		// The parcel goes back to the pool only after the copy has been built from it.
		p.recycle();
	}
}
