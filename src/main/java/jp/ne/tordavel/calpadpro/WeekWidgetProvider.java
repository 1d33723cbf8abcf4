/*
 * Week widget: gives its component name and the update action that WeekThemeEditor broadcasts.
 */
package jp.ne.tordavel.calpadpro;

public class WeekWidgetProvider extends CalendarWidgetProvider {

	String getComponentName() {
		return "WeekWidget";
	}

	String getMyUpdateAction() {
		return "jp.ne.tordavel.calpadpro.ACTION_WEEK_WIDGET_UPDATE";
	}
}
