package jp.ne.tordavel.calpadpro;

public class FullDayWidget3Provider extends FullDayWidgetProvider {

  /**
   * Returns the same component name and update action as FullDayWidgetProvider.
   */
  @Override
  String getComponentName() {
    return "FullDayWidget";
  }
  

  @Override
  String getMyUpdateAction() {
    return "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_WIDGET_UPDATE";
  }
  
}
