/*
 * Second month widget, inheriting all behaviour and changing only the component name.
 */
package jp.ne.tordavel.calpadpro;

public class MonthWidget2Provider extends MonthWidgetProvider {
	@Override
	String getComponentName() {
		return "MonthWidget2";
	}
}
