/*
 * Supplies this widget's update action and component name to the shared widget provider base.
 */
package jp.ne.tordavel.calpadpro;

public class SoonWidgetProvider extends CalendarWidgetProvider {

	@Override
	String getMyUpdateAction() { return "jp.ne.tordavel.calpadpro.ACTION_SOON_WIDGET_UPDATE"; }
	@Override
	String getComponentName() { return "SoonWidget"; }
}
