/*
 * A second week widget that differs only by its component name.
 */
package jp.ne.tordavel.calpadpro;

public class WeekWidget2Provider extends WeekWidgetProvider {

	@Override
	String getComponentName() {
		return "WeekWidget2";
	}
}
