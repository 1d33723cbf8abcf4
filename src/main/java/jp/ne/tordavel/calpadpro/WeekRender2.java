/*
 * Reuses the week renderer on a 7-row, 2-column grid of 14 cells; the instance initializer resets
 * the grid before this constructor's createEmptyDayBoxes sizes the array.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;

public class WeekRender2 extends WeekRender {
  {
    ROWS = 7;
    COLS = 2;
    CELLS = 14;
  }
  
  public WeekRender2(Context context, CalendarSelector calendarSelector) {
    this.context = context;
    this.theme = new WeekRender.WeekTheme("week_view");
    this.theme.load(context);
    this.calendarSelector = calendarSelector;
    
    displayMetrics = context.getResources().getDisplayMetrics();
    
    createEmptyDayBoxes();
  }
}
