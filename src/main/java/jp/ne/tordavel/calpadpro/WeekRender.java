/*
 * Draws a week as a grid of day cells, filled column by column, into an offscreen bitmap, and
 * gives the last cell to a month mini calendar. setWeek moves the start date back to the
 * configured first weekday and builds one dated DayBox per cell. resize works out font sizes and
 * every cell rectangle from the view size and theme, and allocates a new bitmap. render paints
 * header, cells, events, mini calendar and grid lines, then clears the update flags. draw copies
 * the bitmap to screen and adds the cursor, whose x is the column and y the row, so a box index is
 * x * ROWS + y.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;

import java.util.List;

public class WeekRender extends CalendarRender {
  /**
   * Grid shape used by layout, rendering and cursor math; CELLS must equal ROWS * COLS, and the
   * fields are non-final so a subclass initializer can reshape the grid before the boxes are
   * allocated.
   */
  protected int ROWS = 4;
  protected int COLS = 2;
  protected int CELLS = 8;
  
  /** dp to px coefficient */
  protected DisplayMetrics displayMetrics;

  /**
   * Leaves context, theme and boxes unset; a subclass constructor must fill them itself.
   */
  protected WeekRender() {
  }

  /**
   * Constructor
   * 
   * @param context android context
   * @param week master start date
   * @param events event list
   * @param width view width
   * @param height view height
   * @param widgetMode true when rendering for the widget
   * @param calendarSelector calendar selector
   */
  public WeekRender(Context context, Time week, List<Event> events, int width, int height, boolean widgetMode, CalendarSelector calendarSelector) {
    this.context = context;
    this.events = events;

    // Widget and in-app views load theme settings under different component names.
    if (!widgetMode) {
      this.theme = new WeekTheme("week_view");
    }
    else {
      this.theme = new WeekTheme("week_widget");
    }
    this.theme.load(context);
    this.calendarSelector = calendarSelector;
    
    displayMetrics = context.getResources().getDisplayMetrics();
    
    // Order matters: setWeek stores into the array created here, and resize lays out the boxes
    // setWeek just replaced, so their rects exist before events are assigned.
    createEmptyDayBoxes();
    setWeek(week);
    resize(width, height);
    if (events != null) setEvents(events);
  }
  
  /**
   * Creates boxes without dates or layout; setWeek and resize must run before render can produce a
   * bitmap.
   */
  public WeekRender(Context context, CalendarSelector calendarSelector) {
    this.context = context;
    this.theme = new WeekTheme("week_view");
    this.theme.load(context);
    this.calendarSelector = calendarSelector;
    
    displayMetrics = context.getResources().getDisplayMetrics();
    
    createEmptyDayBoxes();
  }
  
  /** 
   * @return theme object
   */
  public WeekTheme getTheme() {
    return (WeekTheme)theme;
  }
  
  /**
   * create empty day box list
   */
  protected void createEmptyDayBoxes() {
    Utils.log("createEmptyDayBoxes: "+CELLS);

    // Array length follows CELLS at call time, so a subclass must set its grid fields before this
    // runs.
    dayBoxes = new DayBox[CELLS];

    for (int i = 0; i < CELLS; i++) {
      dayBoxes[i] = new DayBox();
    }
  }
  
  /**
   * render this view to bitmap
   */
  @Override
  public Bitmap render() {
    // Without a bitmap, because resize never ran, there is nothing to draw into; with neither flag
    // set the cached picture is returned unchanged.
    if (bitmap == null) return null;
    if (!needsEventsUpdate && !needsBitmapUpdate) 
      return bitmap;
    
    if (outerRect == null) {
      Utils.log("outerRect is null");
      return null;
    }
    
    // resize recycles the old bitmap and allocates a blank one, so every repaint starts from a
    // cleared surface with a freshly computed layout.
    resize(width, height);

    Canvas canvas = new Canvas(bitmap);
    
    Paint paint = new Paint();
    WeekTheme theme = getTheme();
    
    paint.setColor(theme.baseColor);
    canvas.drawRoundRect(new RectF(outerRect), 2, 2, paint);
    
    if (theme.showHeader) {
      paint.setColor(theme.headerBgColor);
      
      // The gradient runs corner to corner across the header and overrides the plain color set
      // above; reset clears the shader before the text is drawn.
      LinearGradient lg = new LinearGradient(headerOuterRect.left, headerOuterRect.top, headerOuterRect.right, headerOuterRect.bottom, theme.headerColor1, theme.headerColor2, Shader.TileMode.CLAMP);
      paint.setShader(lg);
      canvas.drawRect(new RectF(headerOuterRect), paint);
      
      paint.reset();
      paint.setColor(theme.headerTextColor);
      paint.setAntiAlias(true);
      paint.setTextSize(theme.headerFontSize);
      // Title is the month and year of the week's first day, so a week spanning two months is
      // named after the earlier one.
      canvas.drawText(beginDate.format("%B %Y"), headerInnerRect.left, Utils.baseLine(paint, headerInnerRect.top - 1), paint);
    }
      
    for (int r = 0; r < ROWS; r++) {
      for (int c = 0; c < COLS; c++) {
        // n runs row by row while resize places boxes column by column; each box carries its own
        // rect, so only the visiting order differs. The break skips index CELLS - 1, the
        // mini-calendar cell, on the final iteration.
        int n = c + COLS * r;
        DayBox box = dayBoxes[n];
      
        if (r == ROWS - 1 && c == COLS - 1){
          break;
        }
      
        // day box background
        paint.setColor(box.bgColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(new RectF(box.rect), paint);
      
        // The effect color is painted over the base background, so a translucent effect tints it
        // rather than hiding it.
        if (box.eventEffected) {
          paint.setColor(box.effectBgColor);
          canvas.drawRect(new RectF(box.rect), paint);
          Utils.log("week event effect");
        }

        // date box
        paint.setColor(theme.dateBgColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);
        canvas.drawRect(box.dateRect, paint);
      
        paint.reset();
        paint.setColor(theme.dateTextColor);
        paint.setAntiAlias(true);
        paint.setTextSize(theme.dateFontSize);
      
        // The pattern is the abbreviated weekday followed by the literal day number, giving labels
        // like "Wed 14".
        String label = box.date.format("%a " + (box.date.monthDay));
        canvas.drawText(label, box.dateRect.left + 2, Utils.baseLine(paint, box.dateRect.top), paint);
      
        // event contents
        if (box.events != null) {
          int ey = 0;
          // Clips to the cell below the date strip, inset one pixel, so long titles and surplus
          // event lines are cut at the cell edge; restore drops the clip before the next cell.
          canvas.save(Canvas.CLIP_SAVE_FLAG);
        
          Rect r2 = new Rect(box.rect);
          r2.top = box.rect.top + theme.dateFontSize + 2;
          r2.inset(1, 1);
        
          canvas.clipRect(r2);
          paint.setTextSize(theme.eventFontSize);
          boolean invertAllDayEvents = Setting.isInvertAllDayEvents(context);
          for (Event e : box.events) {
            // Each event takes one line of eventFontSize + 4 pixels; with 12 px text the third
            // event (ey 2) starts 32 px below the strip.
            int top = r2.top + (theme.eventFontSize + 4) * ey;
            // When the setting is on, all-day and multi-day events become a colored bar
            // eventFontSize + 3 pixels tall with inverted text; otherwise only the text takes the
            // event color.
            if (invertAllDayEvents && (e.allDay || e.getDays() > 1)) {
              paint.setColor(e.color);
              canvas.drawRect(r2.left, top , r2.right, top + theme.eventFontSize + 3, paint);
              paint.setColor(theme.invertedTextColor);
            }
            else {
              paint.setColor(e.color);
            }
          
            String str = e.title.toString();

            // TODO: pre-compute valued
            // Julian days are all taken in the box's offset so that day boundaries agree.
            int d0 = Time.getJulianDay(box.date.toMillis(true), box.date.gmtoff);
            int d1 = Time.getJulianDay(e.getStartMillis(), box.date.gmtoff);
            int d2 = Time.getJulianDay(e.getEndMillis(), box.date.gmtoff);
          
            // Timed events show the start time on the day they begin and the end time on the day
            // they end; one starting and ending on the same day matches the first branch, so it
            // shows only its start time.
            if (!e.allDay) {
              if (d0 == d1) {                 // first day
                str = formatTime(e.startMillis) + " " + str;
              }
              else if (d0 == d2) {            // last day
                str = str + " " + formatTime(e.endMillis);
              }
            }
          
            canvas.drawText(str, r2.left + 2, Utils.baseLine(paint, top), paint);
          
            ey++;
          }
        
          canvas.restore();
        }
      }
    }

    // draw minicalendar
    drawMiniCalendar(canvas, paint);
  
    // table line  
    paint.reset();
    paint.setColor(theme.gridColor);
    paint.setStyle(Paint.Style.STROKE);
    // Outer frame, then a horizontal line at each row top (the first just under the header) and
    // vertical lines between columns, each shifted up or left by one pixel.
    canvas.drawRect(innerRect, paint);

    for (int i = 0; i < ROWS; i++) {
      float y = bodyRect.top + (cellOuterSize.y * i) - 1;
      canvas.drawLine(bodyRect.left, y, bodyRect.right, y, paint);
    }
 
    for (int i = 0; i < COLS - 1; i++) {
      float x = bodyRect.left + (cellOuterSize.x * (i + 1)) - 1;
      canvas.drawLine(x, bodyRect.top, x, bodyRect.bottom, paint);
    }
  
    // Clearing both flags lets the next render call return this bitmap without repainting.
    needsBitmapUpdate = false;
    needsEventsUpdate = false;
    
    return bitmap;
  }

  private String formatTime(long time) {
    String str;
    // Only the exact setting value "24" selects a 24-hour clock; any other value, null included,
    // gives 12-hour times.
    if ("24".equals(Setting.getTimeFormat(context))) {
      str = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
    }
    else {
      str = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_12HOUR);
    }
    
    return str;
  }
  
  /**
   * draw mini calendar at the end cell.
   * @param canvas Canvas object
   * @param paint Paint object
   */
  private void drawMiniCalendar(Canvas canvas, Paint paint) {
    paint.reset();
    WeekTheme theme = getTheme();
    
    // The mini calendar shows the month containing the week's last day, beginDate + 6: a week from
    // Mon 29 Jan to Sun 4 Feb shows February. Its first day is then moved back to the start of
    // that week by the same rule setWeek uses.
    Time csr = new Time(beginDate);
    csr.monthDay += 6;
    csr.normalize(true);
    csr.monthDay = 1;
    csr.normalize(true);
    Time month = new Time(csr);
    
    if (Setting.isStartOnSunday(context)) {
      csr.monthDay -= csr.weekDay;
    }
    else {
      csr.monthDay -= (csr.weekDay == Time.SUNDAY ? 6 : csr.weekDay - 1);
    }
    csr.normalize(true);
    
    int bx = dayBoxes[CELLS - 1].rect.left + 1;
    int by = dayBoxes[CELLS - 1].rect.top + 1;
    // Seven equal rows split the cell height, one for the month title and six for weeks; seven
    // columns split the width.
    int cw = cellInnerSize.x / 7;
    int ch = cellInnerSize.y / 7;
    
    paint.setTextSize(ch * 80 / 100);
    paint.setAntiAlias(true);
    paint.setFakeBoldText(true);
    // When a column is wide enough for five digits, columns shrink to the width of three digits
    // and text grows to the full row height; the narrower grid is then centered in the cell.
    if (paint.measureText("99999") < cw) {
      cw = (int)paint.measureText("999");
      paint.setTextSize(ch);
    }
    int calWidth = cw * 7;
    // Centers the grid: with a 140 px inner width and cw 15, calWidth is 105 and bx moves 70 - 52
    // = 18 px right of the cell's left edge + 1.
    bx = (cellInnerSize.x / 2) + bx - (calWidth / 2);
    
    String mt = month.format("%B");
    paint.setColor(theme.miniCalTextColor);
    canvas.drawText(mt, bx + (calWidth / 2) - paint.measureText(mt) / 2, Utils.baseLine(paint, by) + 1, paint);
    
    paint.setColor(theme.gridColor);
    paint.setAntiAlias(false);
    
    canvas.drawLine(bx, by, bx + calWidth, by, paint);
    canvas.drawLine(bx, by + ch + 2, bx + calWidth, by + ch + 2, paint);
    
    paint.setColor(theme.miniCalTextColor);
    paint.setAntiAlias(true);
    paint.setFakeBoldText(false);

    for (int r = 0; r < 6; r++) {
      // csr is on a row's first day here, so only the row starting on beginDate, the displayed
      // week, gets the highlight band.
      if (Utils.compareDate(csr, beginDate) == 0) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(theme.todayBgColor);

        float y = ((r + 1) * ch) + by + 5;

        canvas.drawRect(bx, y, bx + calWidth, y + ch, paint);
      }
      // Other-month days take their color before the weekend colors are considered.
      for (int c = 0; c < 7; c++) {
        // day text color
        if (csr.month != month.month) {
          paint.setColor(theme.miniCalOtherMonthColor);
        }
        else if (csr.weekDay == Time.SUNDAY) {
          paint.setColor(theme.miniCalSundayColor);
        }
        else if (csr.weekDay == Time.SATURDAY) {
          paint.setColor(theme.miniCalSaturdayColor);
        }
        else {
          paint.setColor(theme.miniCalTextColor);
        }
        
        float x = (cw * c) + bx;
        float y = ((r + 1) * ch) + by + 4;
        float bl = Utils.baseLine(paint, y) + 1;
        String text = csr.monthDay + "";
        float tw = paint.measureText(text);
        canvas.drawText(text, x + (cw / 2) - (tw / 2), bl, paint);
        
        // normalize rolls the day into the next month, so the 42 steps cover six whole weeks
        // across month boundaries.
        csr.monthDay++;
        csr.normalize(true);
      }
    }
  }

  /**
   * make cursorPosition
   * 
   * @param rx x coordinate
   * @param ry y coordinate
   */
  @Override
  public void setCursor(float rx, float ry) {
    // Maps a touch point to the box under it, with column as x and row as y, the inverse of
    // getSelectedBox; a point outside every box leaves the cursor unchanged.
    for (int i = 0; i < CELLS; i++) {
      DayBox box = dayBoxes[i];
      if (box.rect.contains((int)rx, (int)ry)) {
        cursor.x = i / ROWS;
        cursor.y = i % ROWS;
      }
    }
  }
  
  /* 
   * selected dayBox
   */
  @Override
  public DayBox getSelectedBox() {
    // Column-major index: column 1, row 2 with ROWS 4 is box 6.
    return dayBoxes[(cursor.x * ROWS) + cursor.y];
  }
  
  /**
   * Relayout
   */
  @Override
  public void resize(int newWidth, int newHeight) {
    Utils.log("WeekRender: resize(" + newWidth + "," + newHeight + ")");
    
    width = newWidth;
    height = newHeight;
    
    if (bitmap != null) bitmap.recycle();
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    needsBitmapUpdate = true;
    
    WeekTheme theme = getTheme();
    
    // Event text size comes from separate widget and view settings; on high-density screens it is
    // multiplied by density, twice for widgets, truncating each time: 10 at density 1.5 becomes
    // 15, or 22 for a widget.
    if (theme.isWidget()) {
      theme.eventFontSize = Setting.getWeekWidgetFontSize(context);
    } else {
      theme.eventFontSize = Setting.getWeekFontSize(context);
    }
    if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
      theme.eventFontSize *= displayMetrics.density;
      if (theme.isWidget()) {
        theme.eventFontSize *= displayMetrics.density;
      }
    }
    theme.headerFontSize = theme.eventFontSize;
    // dateFontRatio is a percentage: 80 with 15 px event text gives 12 px dates.
    theme.dateFontSize = theme.eventFontSize * theme.dateFontRatio / 100;

    // Right and bottom are width - 1 and height - 1 so the frame's last pixel stays inside the
    // bitmap.
    outerRect = new Rect(0, 0, width - 1, height - 1);

    innerRect = new Rect(outerRect);
    innerRect.inset(theme.innerMargin, theme.innerMargin);
    
    if (theme.showHeader) {
      headerOuterRect = new Rect(innerRect);
      headerOuterRect.bottom = headerOuterRect.top + theme.headerFontSize + 4;
    
      headerInnerRect = new Rect(headerOuterRect);
      headerInnerRect.inset(2, 2);
    } 
    else {
      // Without a header a zero-height header rect keeps the bodyRect.top formula below unchanged.
      headerOuterRect = new Rect(innerRect);
      headerOuterRect.bottom = headerOuterRect.top;
      headerInnerRect = new Rect(headerOuterRect);
    }
    
    bodyRect = new Rect(innerRect);
    bodyRect.top = headerOuterRect.bottom + 1;
    
    // Integer division leaves spare pixels, which the inset below splits around the body: height
    // 403 with 4 rows gives 100 px cells and 1 px top and bottom (remainder 3 halves to 1). With
    // two columns the horizontal remainder is at most 1 and halves to 0.
    cellOuterSize = new Point(bodyRect.width() / COLS, bodyRect.height() / ROWS);
    cellInnerSize = new Point(cellOuterSize.x - theme.cellPaddingX, cellOuterSize.y - theme.cellPaddingY);
    
    bodyRect.inset(bodyRect.width() % COLS / 2, bodyRect.height() % ROWS / 2);
    
    for (int i = 0; i < CELLS; i++) {
      // Column-major placement: with ROWS 4, boxes 0-3 fill the first column and 4-7 the second.
      int cx = i / ROWS;
      int cy = i % ROWS;
      DayBox box = dayBoxes[i];

      box.rect = new Rect(
          bodyRect.left + (cellOuterSize.x * cx),
          bodyRect.top + (cellOuterSize.y * cy),
          bodyRect.left + (cellOuterSize.x * cx) + cellInnerSize.x,
          bodyRect.top + (cellOuterSize.y * cy) + cellInnerSize.y);
      
      if (cx == 6) box.rect.right = bodyRect.right;
      if (cy == 5) box.rect.bottom = bodyRect.bottom;
      // Boxes in column 1, the right column when COLS is 2, stretch to bodyRect.right, taking up
      // the horizontal padding and spare pixels.
      if (cx == 1) box.rect.right = bodyRect.right;
      
      // The date strip spans the box width and is dateFontSize + 2 tall; event lines start just
      // below it.
      box.dateRect = new Rect(box.rect.left, box.rect.top, box.rect.right, box.rect.top + theme.dateFontSize + 2);
    }
  }
  /**
   * draw to canvas
   * @param canvas Canvas object
   */
  @Override
  public void draw(Canvas canvas) {
    if (bitmap == null) {
      Utils.log("no operation (bitmap is null)");
      return;
    }
    
    // A pending layout change is rebuilt before copying; render also resizes again on its own.
    if (needsBitmapUpdate) {
      resize(width, height);
      render();
    }
    
    canvas.drawBitmap(bitmap, outerRect, outerRect, null);
    
    Paint paint = new Paint();
    if (cursorMode == CURSOR_PRESSED) {
      // The pressed highlight fades as longPressCount grows: alpha is 180 minus the count, floored
      // at 0, so a count of 60 gives 120.
      paint.setColor(Color.argb(180 - (longPressCount > 180 ? 180 : longPressCount), 255, 255, 0));
      paint.setStyle(Paint.Style.FILL);
      Rect rect = getSelectedBox().rect;
      canvas.drawRect(rect, paint);
    } 
    else if (cursorMode == CURSOR_SELECTED) {
      paint.setColor(Color.argb(200, 255, 255, 0));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3);
      Rect rect = getSelectedBox().rect;
      canvas.drawRect(rect, paint);
    }
    else if (cursorMode == CURSOR_WEEK_SELECTED) {
      // Column-major layout: the row's boxes are cursor.y, cursor.y + ROWS, ...
      Rect begin = dayBoxes[cursor.y].rect;
      Rect end   = dayBoxes[(COLS - 1) * ROWS + cursor.y].rect;
      paint.setColor(Color.argb(150, 255, 255, 0));
      paint.setStyle(Paint.Style.FILL);
      // The band runs from the first column's box to the last column's box in the cursor's row.
      canvas.drawRect(begin.left, begin.top, end.right, end.bottom, paint);
    }
  }

  public void setEvents(List<Event> events) {
    // Passes 7 to the inherited two-argument overload whatever the grid size.
    setEvents(events, 7);
  }

  @Override
  public void clearEvents() {
  }
  
  /**
   * move cursor right
   */
  @Override
  public void cursorRight() {
    // In column 1, the last when COLS is 2, the cursor stays put and records bias +1 with a date
    // ROWS - 1 days after the selection: with ROWS 4, row 2 of column 1 (beginDate + 6) gives
    // beginDate + 9.
    cursorBias = 0;
    if (cursor.x >= 1) {
      cursorBias = 1;
      Time next = new Time(getSelectedBox().date);
      next.monthDay += ROWS - 1;
      next.normalize(true);
      
      cursorBiasDate = next;
      cursor.x = COLS - 1;
    }
    else {
      cursor.x++;
    }
  }
  /**
   * move cursor left
   */
  @Override
  public void cursorLeft() {
    // Mirror of cursorRight: in column 0 the bias is -1 and the date ROWS - 1 days earlier, so row
    // 2 (beginDate + 2) gives beginDate - 1.
    cursorBias = 0;
    if (cursor.x <= 0) {
      cursorBias = -1;
      Time next = new Time(getSelectedBox().date);
      next.monthDay -= ROWS - 1;
      next.normalize(true);
      
      cursorBiasDate = next;
      cursor.x = 0;
    }
    else {
      cursor.x--;
    }
  }
  /**
   * move cursor down
   */
  @Override
  public void cursorDown() {
    // Vertical moves stop at the first and last row and cancel any pending bias.
    cursorBias = 0;
    if (cursor.y < ROWS - 1) cursor.y++;
  }
  /**
   * move cursor up
   */
  @Override
  public void cursorUp() {
    cursorBias = 0;
    if (cursor.y > 0) cursor.y--;
  }
  
  /**
   * set master date.
   * @param week date within the week to show
   */
  public void setWeek(Time week) {
    // With a Sunday start a Wednesday (weekDay 3) moves back 3 days; with a Monday start it moves
    // back 2, and a Sunday moves back 6. normalize resolves the negative or overflowing monthDay.
    beginDate = new Time(week);

    if (Setting.isStartOnSunday(context)) {
      beginDate.monthDay -= beginDate.weekDay;
    }
    else {
      beginDate.monthDay -= (beginDate.weekDay == Time.SUNDAY ? 6 : beginDate.weekDay - 1);
    }
    beginDate.normalize(true);
    
    // New DayBox objects replace the old ones, dropping their rects and events; resize below
    // restores rects once a size is known. Today's color wins over weekend colors, and 0 leaves
    // weekdays transparent.
    Time csr = new Time(beginDate);
    for (int i = 0; i < CELLS; i++) {
      DayBox box = new DayBox();
      dayBoxes[i] = box;
      
      box.date = new Time(csr);
      
      if (box.isToday()) {
        box.bgColor = getTheme().todayBgColor;
      }
      else if (box.date.weekDay == Time.SUNDAY) {
        box.bgColor = getTheme().sundayBgColor;
      }
      else if (box.date.weekDay == Time.SATURDAY) {
        box.bgColor = getTheme().saturdayBgColor;
      }
      else {
        box.bgColor = 0;
      }
      csr.monthDay++;
      csr.normalize(true);
    }
    
    // Flags the last box as the mini-calendar cell, which render skips for day content.
    dayBoxes[CELLS - 1].miniCalendar = true;
    
    if (width > 0 && height > 0) resize(width, height);

    forceUpdate();
  }
  
  public void resetLayout() {
    // Realigns after the first-weekday setting changes: under a Sunday start a non-Sunday
    // beginDate steps back a day, so Monday becomes the Sunday before; otherwise it steps forward
    // a day, so Sunday becomes Monday, and setWeek realigns the result.
    if (Setting.isStartOnSunday(context)) {
      if (beginDate.weekDay != Time.SUNDAY) {
        Time tmp = new Time(beginDate);
        tmp.monthDay--;
        tmp.normalize(true);
        setWeek(tmp);
      }
    }
    else {
      if (beginDate.weekDay != Time.SATURDAY) {
        Time tmp = new Time(beginDate);
        tmp.monthDay++;
        tmp.normalize(true);
        setWeek(tmp);
      }
    }
    
  }
  
  /**
   * move cursor.
   * @param date target date cursor
   */
  public void setCursor(Time date) {
    // Compares Julian days so only the calendar date counts; the first matching box wins, and a
    // date outside the shown cells leaves the cursor unchanged.
    int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);
    
    for (int i = 0; i < CELLS; i++) {
      Time dt = dayBoxes[i].date;
      int jd2 = Time.getJulianDay(dt.toMillis(true), dt.gmtoff);
      
      if (jday == jd2) {
        cursor.x = i / ROWS;
        cursor.y = i % ROWS;
        break;
      }
    }
  }
  
  /**
   * Adds date-strip and mini-calendar colors to the base theme and saves and restores them through
   * a Bundle under fixed keys.
   */
  public static class WeekTheme extends Theme {
    int dateBgColor = Color.GRAY;
    int miniCalTextColor = Color.BLACK;
    int miniCalSundayColor = Color.RED;
    int miniCalSaturdayColor = Color.BLUE;
    int miniCalOtherMonthColor = Color.rgb(200, 200, 200);
    
    public WeekTheme(String componentName) {
      super(componentName);
      this.dateTextColor = Color.WHITE;
    }
    
    @Override
    protected Theme newOne(String componentName) {
      // Returns a WeekTheme, so instances created through newOne carry the week-specific fields.
      return new WeekTheme(componentName);
    }
    
    @Override
    public Bundle getBundle() {
      Bundle bundle = super.getBundle();
      
      bundle.putInt("date_bg_color", dateBgColor);
      bundle.putInt("minical_text_color", miniCalTextColor);
      bundle.putInt("minical_sunday_color", miniCalSundayColor);
      bundle.putInt("minical_saturday_color", miniCalSaturdayColor);
      bundle.putInt("minical_other_month_color", miniCalOtherMonthColor);
      
      return bundle;
    }
    
    @Override
    public void setBundle(Bundle bundle) {
      super.setBundle(bundle);
      
      dateBgColor = bundle.getInt("date_bg_color", Color.GRAY);
      miniCalTextColor = bundle.getInt("minical_text_color", Color.BLACK);
      miniCalSundayColor = bundle.getInt("minical_sunday_color", Color.RED);
      miniCalSaturdayColor = bundle.getInt("minical_saturday_color", Color.BLUE);
      miniCalOtherMonthColor = bundle.getInt("minical_other_month_color", Color.rgb(200,200,200));
      dateTextColor = bundle.getInt("date_text_color", Color.WHITE);
      
      // Widget themes read these keys again with translucent defaults, so a missing key gives the
      // widget default instead of the earlier one.
      if (isWidget()) {
        dateBgColor = bundle.getInt("date_bg_color",      Color.argb(100,  90,  90,  90));
        baseColor   = bundle.getInt("base_color",         Color.argb(200, 255, 255, 255));
        gridColor   = bundle.getInt("grid_color",         Color.argb(100,  80,  80,  80));
        sundayBgColor = bundle.getInt("sunday_bg_color",     Color.argb(100, 255, 230, 230));
        saturdayBgColor = bundle.getInt("saturday_bg_color",   Color.argb(100, 230, 230, 255));
      }
    }
  }
}
