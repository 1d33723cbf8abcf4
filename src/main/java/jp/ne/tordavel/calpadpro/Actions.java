/*
 * Holds the intent action strings that the app's widgets and views share. Each value is the
 * package name plus the constant's own name, which keeps every action distinct from other apps'
 * broadcasts.
 */
package jp.ne.tordavel.calpadpro;

public interface Actions {

	/**
	 * CalendarRenderService sets this action on the broadcast PendingIntent it attaches to the
	 * widget image, so a tap on any rendered widget sends it.
	 */
	public static final String ACTION_WIDGET_CLICKED = "jp.ne.tordavel.calpadpro.ACTION_WIDGET_CLICKED";

	public static final String ACTION_MONTH_WIDGET_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_MONTH_WIDGET_UPDATE";

	public static final String ACTION_WEEK_WIDGET_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_WEEK_WIDGET_UPDATE";

	public static final String ACTION_DAY_WIDGET_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_DAY_WIDGET_UPDATE";

	public static final String ACTION_FULL_DAY_WIDGET_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_WIDGET_UPDATE";

	public static final String ACTION_SOON_WIDGET_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_SOON_WIDGET_UPDATE";

	public static final String ACTION_MONTH_VIEW_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_MONTH_VIEW_UPDATE";

	public static final String ACTION_WEEK_VIEW_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_WEEK_VIEW_UPDATE";

	public static final String ACTION_FULL_DAY_VIEW_UPDATE = "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_VIEW_UPDATE";

}
