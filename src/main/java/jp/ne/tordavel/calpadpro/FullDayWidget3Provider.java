/*
 * Runs FullDayWidgetProvider's update cycle for the FullDayWidget3 component, under the base
 * class's update action.
 */
package jp.ne.tordavel.calpadpro;

public class FullDayWidget3Provider extends FullDayWidgetProvider {

  @Override
  String getComponentName() {
    return "FullDayWidget3";
  }
  

  @Override
  String getMyUpdateAction() {
    return "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_WIDGET_UPDATE";
  }
  
}
