/*
 * Month widget provider giving its component name and the update action the theme editor
 * broadcasts.
 */
package jp.ne.tordavel.calpadpro;

public class MonthWidgetProvider extends CalendarWidgetProvider {
	
	@Override
	String getComponentName() {
		return "MonthWidget";
	}
	@Override
	String getMyUpdateAction() {
		return "jp.ne.tordavel.calpadpro.ACTION_MONTH_WIDGET_UPDATE";
	}
}
