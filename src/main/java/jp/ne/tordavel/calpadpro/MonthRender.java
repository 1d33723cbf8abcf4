/*
 * Draws a month calendar as a grid of six rows by seven columns into an off-screen bitmap, then
 * overlays a cursor on it. setMonth fills the day cells with dates, starting on the Sunday or
 * Monday on or before the 1st. resize lays out the rectangles and font sizes, and setEvents maps
 * events to cells; with all-day inversion on, it also packs multi-day events into horizontal bars
 * by row slot. render repaints the bitmap only while needsEventsUpdate or needsBitmapUpdate is
 * set, and draw copies that bitmap and adds the cursor. A cursor move past the grid or into
 * another month records cursorBias and cursorBiasDate instead of moving.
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
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

public class MonthRender extends CalendarRender {
  Time month;
  /**
   * One bar per placed over-day event; clearEvents sets it to null and setEvents rebuilds it.
   */
  ArrayList<OverDayBox> overDayBoxes = new ArrayList<MonthRender.OverDayBox>();
  /**
   * The second index is a row slot from 0 to maxOverDayEvents - 1; a non-null entry means that
   * slot in that cell is taken by the event's bar.
   */
  Event[][] overDayEvents;   // Current all-day Events([cell][row])
  /**
   * Holds the highest occupied slot plus one, so an empty slot below a used one is still counted
   * and skipped.
   */
  int[] overDayEventCounts;  // Number of all-day Events in each cell
  private Rect weekRect;

  private static class OverDayBox {
    Event event;
    int y;            // Row in a cell
    /**
     * Can be negative when the event begins before the grid; endCell, by contrast, is clamped to
     * CELLS - 1.
     */
    int startCell;    // First cell
    int endCell;      // Last cell
    boolean farStart; // Starts beyond View
    boolean farEnd;   // Ends beyond View
  }

  private static final int ROWS = 6;
  private static final int COLS = 7;
  /**
   * 42 cells, indexed row-major as column + row * COLS.
   */
  static final int CELLS = ROWS * COLS;

  private MonthTheme getTheme() {
    return (MonthTheme)theme;
  }

  /**
   * Leaves month and the bitmap unset, so render returns null until resize creates a bitmap;
   * setMonth must then supply the dates that render and the cursor read.
   */
  public MonthRender(Context ctx, CalendarSelector cs) {
    context = ctx;
    theme = new MonthTheme("month_view");
    theme.load(ctx);
    calendarSelector = cs;
    createEmptyDayBoxes();
  }

  /**
   * The order matters: setMonth replaces every DayBox, so resize must run after it to give the new
   * boxes rectangles, and setEvents needs the beginDate that setMonth computes.
   */
  public MonthRender(Context ctx, Time m, ArrayList<Event> events,
                     int w, int h,
                     boolean widgetMode, CalendarSelector cs) {
    context = ctx;
    month = m;
    this.events = events;
    MonthTheme tx;
    if (!widgetMode)
      tx = new MonthTheme("month_view");
    else
      tx = new MonthTheme("month_widget");
    theme = tx;
    tx.load(context);
    calendarSelector = cs;
    createEmptyDayBoxes();
    setMonth(month);
    resize(w, h);
    if (events != null)
      setEvents(events);
  }

  /**
   * Placeholders, so resize and the cursor code can index all 42 boxes before setMonth runs.
   */
  private void createEmptyDayBoxes() {
    dayBoxes = new DayBox[CELLS];
    for (int i = 0; i < CELLS; i++)
      dayBoxes[i] = new DayBox();
  }

  /**
   * Returns the cached bitmap untouched unless a flag is set. Otherwise it paints in this order:
   * base, header, weekday strip, cells, grid lines, then inverted bars last so they cover cell
   * text.
   */
  public Bitmap render() {
    if (bitmap == null)
      return null;
    if (!needsEventsUpdate && !needsBitmapUpdate)
      return bitmap;
    if (outerRect == null) {
      Log.d("calpad", "MonthRender: render() outerRect is null");
      return null;
    }

    // resize recycles and recreates the bitmap and rereads the font-size settings, so every full
    // render starts from a blank bitmap.
    resize(width, height);
    boolean invertAllDayEvents = Setting.isInvertAllDayEvents(context);
    Canvas c = new Canvas(bitmap);
    MonthTheme theme = getTheme();

    Paint paint = new Paint();

    // Fill base color
    paint.setColor(theme.baseColor);
    c.drawRoundRect(new RectF(outerRect), 2.0f, 2.0f, paint);

    // Only widget themes have a header; otherwise resize gives headerOuterRect zero height.
    if (theme.isWidget() && theme.showHeader) {
      paint.setColor(theme.headerBgColor);
      Shader bgs = new LinearGradient(
        headerOuterRect.left, headerOuterRect.top,
        headerOuterRect.right, headerOuterRect.bottom,
        theme.headerColor1, theme.headerColor2, Shader.TileMode.CLAMP);
      paint.setShader(bgs);
      c.drawRect(new RectF(headerOuterRect), paint);
      // Clears the shader so the grid line and title below use plain colors.
      paint.reset();
      paint.setColor(theme.gridColor);
      c.drawLine(headerOuterRect.left, headerOuterRect.bottom - 1,
                 headerOuterRect.right, headerOuterRect.bottom - 1, paint); 
      paint.setColor(theme.headerTextColor);
      paint.setAntiAlias(true);
      paint.setTextSize(theme.headerFontSize);
      c.drawText(month.format("%B %Y"),
                 headerInnerRect.left,
                 Utils.baseLine(paint, headerInnerRect.top), paint);
    }

    paint.setColor(theme.weekBgColor);
    paint.setStrokeWidth(1);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    c.drawRect(weekRect, paint);
    paint.reset();
    paint.setColor(theme.weekFgColor);
    paint.setAntiAlias(true);
    paint.setTextSize(theme.weekFontSize);
    // The labels come from the first row's dates, because every row shares the same weekday per
    // column; the clip keeps long names inside their column.
    for (int i = 0; i < COLS; i++) {
      DayBox dbox = dayBoxes[i];
      c.save(Canvas.CLIP_SAVE_FLAG);
      c.clipRect(dbox.rect.left, weekRect.top,
                 dbox.rect.right, weekRect.bottom);
      c.drawText(dbox.date.format("%a"), dbox.rect.left + 2,
                 Utils.baseLine(paint, weekRect.top), paint);
      c.restore();
    }

    drawDayBoxes(invertAllDayEvents, c, paint);

    // Grid lines
    paint.reset();
    paint.setColor(theme.gridColor);
    paint.setStyle(Paint.Style.STROKE);
    c.drawRect(innerRect, paint);
    // One line at the top of each row, one pixel above it, so the first line meets the weekday
    // strip.
    for (int i = 0; i < ROWS; i++) {
      float y = bodyRect.top + (cellOuterSize.y * i) - 1;
      c.drawLine(bodyRect.left, y, bodyRect.right, y, paint);
    }
    // Six dividers, at the right edges of columns 0 to 5; the last column's right edge is the
    // innerRect border.
    for (int i = 0; i < ROWS; i++) {
      float x = bodyRect.left + cellOuterSize.x * (i + 1) - 1;
      c.drawLine(x, weekRect.top, x, bodyRect.bottom, paint);
    }

    // A failure here is shown as a toast rather than thrown, and the flags are still cleared.
    if (invertAllDayEvents &&
        overDayEvents != null && overDayBoxes != null) {
      try {
        drawOverDayEvents(c);
      } catch (RuntimeException e) {
        Toast.makeText(context, "Internal error (2): " + e.getMessage(),
                       Toast.LENGTH_LONG).show();
      }
    }
    needsBitmapUpdate = needsEventsUpdate = false;
    return bitmap;
  }

  /**
   * Draws each bar once per week row it touches, clipped to that row. A bar over cells 5 to 9
   * gives columns 5 to 6 in row 0 and columns 0 to 2 in row 1.
   */
  private void drawOverDayEvents(Canvas c) {
    // Paint background bar for Events
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    c.save(Canvas.CLIP_SAVE_FLAG);
    c.clipRect(bodyRect);
    Paint textPaint = new Paint();
    textPaint.setColor(theme.invertedTextColor);
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(theme.eventFontSize);
    MonthTheme theme = getTheme();
    for (int r = 0; r < ROWS; r++) {
      int startCell = r * COLS;
      int endCell = startCell + COLS - 1;
      DayBox beginBox = dayBoxes[startCell];
      DayBox endBox = dayBoxes[endCell];
      c.save(Canvas.CLIP_SAVE_FLAG);
      c.clipRect(beginBox.rect.left, beginBox.rect.top,
                 endBox.rect.right, endBox.rect.bottom);
      for (OverDayBox obox : overDayBoxes) {
        if (obox.startCell > endCell || obox.endCell < startCell)
          continue;
        paint.setColor(obox.event.color);
        int sc, ec;
        if (obox.startCell < startCell)
          sc = 0;
        else
          sc = obox.startCell % COLS;
        if (obox.endCell > endCell)
          ec = COLS - 1;
        else
          ec = obox.endCell % COLS;
        // The row height eventFontSize + 3 matches the line step in drawDayBoxes, so bars sit in
        // the slots that event lines skip. With font sizes of 12, bodyRect.top 30, a cell height
        // of 50, r = 1 and slot 2: ry = 12+1+30+50+30+1 = 124, rob = 138.
        int rh = theme.eventFontSize + 3;
        int ry = theme.dateFontSize + 1 + bodyRect.top + (cellOuterSize.y * r) +
                 (obox.y * rh) + 1;
        int rl = bodyRect.left + (cellOuterSize.x * sc) + 1;
        // Stops two pixels short of the next column's left edge.
        int ror = bodyRect.left + (cellOuterSize.x * (ec + 1)) - 2;
        int rob = ry + theme.eventFontSize + 2;
        c.drawRect(rl, ry, ror, rob, paint);
        // Clips the title to the bar so long titles are cut at its end.
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(rl, ry, ror, rob);
        c.drawText(obox.event.title.toString(),
                   rl + 1, Utils.baseLine(textPaint, ry) - 1,
                   textPaint);
        c.restore();
      }
      c.restore();
    }
    c.restore();
  }

  /**
   * For each cell, fills the background, adds the effect color on top when eventEffected, draws
   * the day number, and then lists event titles beneath it.
   */
  private void drawDayBoxes(
    boolean invertAllDayEvents,
    Canvas c,
    Paint paint) {
    // Paint background of each Cells
    for (int r = 0; r < ROWS; r++) {
      for (int ci = 0; ci < COLS; ci++) {
        int n = ci + r * COLS;
        DayBox dbox = dayBoxes[n];
        paint.setColor(dbox.bgColor);
        paint.setStyle(Paint.Style.FILL);
        c.drawRect(new RectF(dbox.rect), paint);
        if (dbox.eventEffected) {
          paint.setColor(dbox.effectBgColor);
          c.drawRect(new RectF(dbox.rect), paint);
        }
        // Number of day
        paint.setColor(theme.dateTextColor);
        paint.setAntiAlias(true);
        paint.setTextSize(theme.dateFontSize);
        c.drawText("" + dbox.date.monthDay,
                   dbox.rect.left + theme.dateFontSize / 8,
                   Utils.baseLine(paint, dbox.rect.top) - 1, paint);
        // Events
        if (dbox.events == null)
          continue;
        // The clip starts below the day number and is inset by one pixel, so titles never overlap
        // the number or the grid.
        c.save(Canvas.CLIP_SAVE_FLAG);
        Rect r2 = new Rect(dbox.rect);
        r2.top = dbox.rect.top + theme.dateFontSize + 1;
        r2.inset(1, 1);
        c.clipRect(r2);
        paint.setTextSize(theme.eventFontSize);
        // Skip over-day Events that have already been drawn.
        int ey = 0;
        if (invertAllDayEvents && overDayEventCounts != null)
          ey = overDayEventCounts[n];
        for (Event e : dbox.events) {
          paint.setColor(e.color);
          // top is computed before the skip, but ey grows only for drawn titles, so skipped
          // over-day events leave no gap.
          int top = r2.top + (theme.eventFontSize + 3) * ey;
          if (invertAllDayEvents && e.isOverDayEvent())
            continue;
          c.drawText(e.title.toString(),
                     r2.left, Utils.baseLine(paint, top) - 1, paint);
          ey++;
        }
        c.restore();
      }
    }
  }
  
  /**
   * In the top row, or when the cell above belongs to another month, the cursor stays put;
   * cursorBias becomes -1 and cursorBiasDate holds the target date.
   */
  public void cursorUp() {
    cursorBias = 0;
    if (cursor.y == 0) {
      cursorBias = -1;
      cursorBiasDate = new Time(getSelectedBox().date);
      // normalize rolls a zero or negative monthDay back into the previous month.
      cursorBiasDate.monthDay -= COLS;
      cursorBiasDate.normalize(true);
    } else {
      cursor.y--;
      Time newdate = getSelectedBox().date;
      if (month.month != newdate.month) {
        cursor.y++;
        cursorBiasDate = new Time(newdate);
        cursorBias = -1;
      }
    }
  }

  public void cursorDown() {
    cursorBias = 0;
    if (cursor.y >= ROWS - 1) {
      cursorBias = 1;
      cursorBiasDate = new Time(getSelectedBox().date);
      cursorBiasDate.monthDay += COLS;
      cursorBiasDate.normalize(true);
    } else {
      cursor.y++;
      Time newdate = getSelectedBox().date;
      // Undoes the move so the cursor stays inside the shown month.
      if (month.month != newdate.month) {
        cursor.y--;
        cursorBiasDate = new Time(newdate);
        cursorBias = 1;
      }
    }
  }

  /**
   * At the first column, x wraps to the last column before cursorUp runs, and it stays there even
   * when cursorUp only records a bias.
   */
  public void cursorLeft() {
    if (cursor.x > 0)
      cursor.x--;
    else {
      cursor.x = COLS - 1;
      cursorUp();
    }
  }

  public void cursorRight() {
    if (cursor.x < COLS - 1)
      cursor.x++;
    else {
      cursor.x = 0;
      cursorDown();
    }
  }

  /**
   * Rebuilds the bitmap and all layout, which stacks vertically: header, weekday strip, then body.
   */
  public void resize(int w, int h) {
    width = w;
    height = h;
    if (bitmap != null)
      bitmap.recycle();
    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    needsBitmapUpdate = true;
    MonthTheme theme = getTheme();
    // Calculate sizes
    if (theme.isWidget())
      theme.eventFontSize = Setting.getMonthWidgetFontSize(context);
    else
      theme.eventFontSize = Setting.getMonthFontSize(context);
    DisplayMetrics dmet = context.getResources().getDisplayMetrics();
    // On high-density screens the size is scaled by density, twice for widgets, and truncated to
    // int. At density 1.5 a size of 10 becomes 15 in the view and 22 in a widget.
    if (dmet.densityDpi == DisplayMetrics.DENSITY_HIGH) {
      theme.eventFontSize *= dmet.density;
      if (theme.isWidget()) {
        theme.eventFontSize *= dmet.density;
        theme.cellPaddingX = 2;
        theme.cellPaddingY = 2;
      }
    }
    theme.headerFontSize = theme.eventFontSize;
    // The ratios are percentages: eventFontSize 12 with a ratio of 90 gives 1080 / 100 = 10.
    theme.dateFontSize =
      (theme.eventFontSize * theme.dateFontRatio) / 100;
    theme.weekFontSize =
      (theme.eventFontSize * theme.weekFontRatio) / 100;
    Utils.log("resize: " + width + "," + height + " " + theme.eventFontSize);
    outerRect = new Rect(0, 0, width - 1, height - 1);
    innerRect = new Rect(outerRect);
    innerRect.inset(theme.innerMargin, theme.innerMargin);
    if (theme.isWidget() && theme.showHeader) {
      headerOuterRect = new Rect(innerRect);
      headerOuterRect.bottom =
        headerOuterRect.top + theme.headerFontSize + 4;
      headerInnerRect = new Rect(headerOuterRect);
      headerInnerRect.inset(2, 2);
    } else {
      headerOuterRect = new Rect(innerRect);
      headerOuterRect.bottom = headerOuterRect.top;
      headerInnerRect = new Rect(headerOuterRect);
    }
    weekRect = new Rect(innerRect);
    weekRect.top = headerOuterRect.bottom;
    weekRect.bottom = weekRect.top + theme.weekFontSize + 4;
    bodyRect = new Rect(innerRect);
    bodyRect.top = weekRect.bottom;
    // Integer division leaves a remainder, which the inset below splits evenly.
    cellOuterSize = new Point(bodyRect.width() / COLS,
                              bodyRect.height() / ROWS);
    cellInnerSize = new Point(cellOuterSize.x - theme.cellPaddingX,
                              cellOuterSize.y - theme.cellPaddingY);
    // Border
    bodyRect.inset(bodyRect.width() % COLS / 2,
                   bodyRect.height() % ROWS / 2);

    for (int i = 0; i < CELLS; i++) {
      int cx, cy;
      cx = i % COLS;
      cy = i / COLS;
      // Using the inner size leaves a padding gap at each cell's right and bottom.
      dayBoxes[i].rect = new Rect(
        bodyRect.left + (cellOuterSize.x * cx),
        bodyRect.top + (cellOuterSize.y * cy),
        bodyRect.left + (cellOuterSize.x * cx) + cellInnerSize.x,
        bodyRect.top + (cellOuterSize.y * cy) + cellInnerSize.y);
      // The last column and last row stretch to the body edge to absorb any leftover pixels.
      if (cx == COLS - 1)
        dayBoxes[i].rect.right = bodyRect.right;
      if (cy == ROWS - 1)
        dayBoxes[i].rect.bottom = bodyRect.bottom;
    }
  }

  /**
   * A point in a gap, the header or the weekday strip matches no cell and leaves the cursor
   * unchanged.
   */
  public void setCursor(float x, float y) {
    for (int i = 0; i < CELLS; i++) {
      DayBox dbox = dayBoxes[i];
      if (dbox.rect.contains((int)x, (int)y)) {
        cursor.set(i % COLS, i / COLS);
        break;
      }
    }
  }

  public DayBox getSelectedBox() {
    return dayBoxes[cursor.x + cursor.y * COLS];
  }

  /**
   * Nulls every event structure, including the bars, and repaints immediately; render draws bars
   * only while both over-day structures are non-null.
   */
  public void clearEvents() {
    events = null;
    for (DayBox dbox : dayBoxes)
      dbox.events = null;
    overDayBoxes = null;
    overDayEvents = null;
    overDayEventCounts = null;
    needsEventsUpdate = true;
    render();
  }

  // Set Events for this month
  public void setEvents(ArrayList<Event> events) {
    setEvents(events, CELLS);
    if (Setting.isInvertAllDayEvents(context)) {
      try {
        // Cell indexes are Julian day minus bjd, the Julian day of the grid's first cell.
        overDayEvents = new Event[CELLS][maxOverDayEvents];
        overDayEventCounts = new int[CELLS];
        int bjd = Time.getJulianDay(beginDate.toMillis(true),
                                    beginDate.gmtoff);
        overDayBoxes = new ArrayList<MonthRender.OverDayBox>();

        // Phase 1
        // Calculate over-day Events: overDayEvents　
        for (Event ev : events) {
          if (!ev.isOverDayEvent()
              || !calendarSelector
                    .calendarIdIsVisible(ev.calendarId))
            continue;
          // An event from bjd+5 to bjd+9 that takes slot 0 fills overDayEvents[5..9][0] and gets a
          // bar for cells 5 to 9.
          int sc = ev.startDay - bjd;
          int ec = ev.endDay - bjd;
          for (int y = 0; y < maxOverDayEvents; y++) {
            if (sc >= CELLS) {
              break;
            }
            // Only the first visible cell is tested for a free slot; the event then writes that
            // slot into every cell through ec. If all slots there are taken, it gets no bar.
            if (overDayEvents[sc < 0 ? 0 : sc][y] != null)
              continue;
            // Events that begin before the grid are clipped to cell 0.
            int d = sc < 0 ? 0 : sc;
            for (; d <= ec; d++) {
              if (d > CELLS - 1)
                break;
              overDayEvents[d][y] = ev;
            }
            // Create OverDayBox
            OverDayBox obox = new OverDayBox();
            obox.event = ev;
            obox.y = y;
            obox.startCell = sc;
            obox.endCell = ec >= CELLS ? CELLS - 1 : ec;
            obox.farStart = sc < 0;
            obox.farEnd = ec >= CELLS;
            overDayBoxes.add(obox);
            break;
          }
        }

        // Phase 2
        // Count number of over-day Events in each cell
        // スキップ個数を計算　
        for (int i = 0; i < CELLS; i++) {
          int cnt = 0;
          // Scans from the top slot down, so the count is the highest used slot plus one: slot 1
          // used with slot 0 empty gives 2.
          for (int j = maxOverDayEvents - 1; j >= 0; j--) {
            if (overDayEvents[i][j] != null) {
              cnt = j + 1;
              break;
            }
          }
          overDayEventCounts[i] = cnt;
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
        Toast.makeText(context, "Internal error (3): " + e.getMessage(),
                       Toast.LENGTH_LONG).show();
      }
    }
  }

  public void draw(Canvas c) {
    if (bitmap == null) {
      Utils.log("MonthRender: draw() no operation (bitmap is null)");
      return;
    }
    // A resize or a theme reload leaves the bitmap to be redrawn.
    if (needsBitmapUpdate)
      render();
    c.drawBitmap(bitmap, outerRect, outerRect, null);
    Paint paint = new Paint();
    Rect r;
    Rect begin, end;
    if (cursorMode == CURSOR_PRESSED) {
      // The pressed highlight fades as longPressCount grows: a count of 60 gives alpha 120, and
      // any count of 180 or more gives 0.
      paint.setColor(Color.argb(180 - (longPressCount > 180 ? 180 : longPressCount), 255, 255, 0));
      paint.setStyle(Paint.Style.FILL);
      r = getSelectedBox().rect;
      c.drawRect(r, paint);
    } else if (cursorMode == CURSOR_SELECTED) {
      paint.setColor(Color.argb(200, 255, 255, 0));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3);
      r = getSelectedBox().rect;
      c.drawRect(r, paint);
    } else if (cursorMode == CURSOR_WEEK_SELECTED) {
      // The week cursor fills the whole week row.
      begin = dayBoxes[cursor.y * COLS].rect;
      end = dayBoxes[(cursor.y * COLS) + COLS - 1].rect;
      paint.setColor(Color.argb(150, 255, 255, 0));
      paint.setStyle(Paint.Style.FILL);
      c.drawRect(begin.left, begin.top, end.right, end.bottom, paint);
    }
  }

  /**
   * Rebuilds all 42 DayBox objects, which discards their rectangles; the resize below restores
   * them whenever the size is already known.
   */
  public void setMonth(Time m) {
    month = new Time(m);
    beginDate = new Time(m);
    beginDate.monthDay = 1;
    beginDate.normalize(true);
    // First Sunday or Monday
    if (Setting.isStartOnSunday(context))
      beginDate.monthDay -= beginDate.weekDay;
    else
      beginDate.monthDay -=
        (beginDate.weekDay == Time.SUNDAY) ? 6 : beginDate.weekDay - 1;
    beginDate.normalize(true);
    Utils.log("beginDate = " + beginDate.format("%x"));
    MonthTheme theme = getTheme();
    Time today = new Time();
    today.set(System.currentTimeMillis());
    today.normalize(true);
    Time csr = new Time(beginDate);

    for (int i = 0; i < CELLS; i++) {
      DayBox dbox = new DayBox();
      dayBoxes[i] = dbox;
      dbox.date = new Time(csr);
      int row = i / COLS;
      // Today's color comes first, then other-month, Sunday, Saturday and the base color.
      if (dbox.isToday())
        dbox.bgColor = theme.todayBgColor;
      else if ((dbox.date.month != m.month)) {
        dbox.bgColor = theme.otherMonthBgColor;
      } else if (dbox.date.weekDay == Time.SUNDAY) {
        dbox.bgColor = theme.sundayBgColor;
      } else if (dbox.date.weekDay == Time.SATURDAY) {
        dbox.bgColor = theme.saturdayBgColor;
      } else {
        dbox.bgColor = theme.baseColor;
      }

      // Alpha drops by 15 per row, from 240 in row 0 to 165 in row 5, and other-month cells are
      // forced to 100.
      if (theme.isWidget() && theme.widgetAlphaGradation) {
        dbox.bgColor = Utils.setColorAlpha(
                        dbox.bgColor,
                        255 - (row + 1) * 15);
        if (dbox.date.month != m.month)
          dbox.bgColor = Utils.setColorAlpha(dbox.bgColor, 100);
      }
      csr.monthDay++;
      csr.normalize(true);
    }
    if (width > 0 && height > 0)
      resize(width, height);
    forceUpdate();
  }

  public Time getBeginDate() {
    return beginDate;
  }

  /**
   * Compares Julian days, so the time of day is ignored; a date outside the grid leaves the cursor
   * unchanged.
   */
  public void setCursor(Time date) {
    int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);
    for (int i = 0; i < CELLS; i++) {
      Time dt = dayBoxes[i].date;
      int jd2 = Time.getJulianDay(dt.toMillis(true), dt.gmtoff);
      if (jday == jd2) {
        cursor.x = i % COLS;
        cursor.y = i / COLS;
        break;
      }
    }
  }

  /**
   * Adds weekday-strip settings to Theme; a widget theme gets a translucent week background.
   */
  public static class MonthTheme extends Theme {
    // Week
    int weekFontRatio = 100; // Week font size / Base font size
    int weekFontSize = 12;
    int weekBgColor = Color.GRAY;
    int weekFgColor = Color.WHITE;

    public MonthTheme(String comp) {
      super(comp);
      if (isWidget())
        weekBgColor = Color.argb(80, 100, 100, 100);
    }

    @Override
    protected Theme newOne(String comp) {
      // Returns a MonthTheme, so objects made through this factory carry the week fields.
      return new MonthTheme(comp);
    }

    @Override
    public Bundle getBundle() {
      Bundle b = super.getBundle();
      b.putInt("week_bg_color", weekBgColor);
      b.putInt("week_fg_color", weekFgColor);
      b.putInt("week_font_ratio", weekFontRatio);
      return b;
    }
    
    @Override
    public void setBundle(Bundle b) {
      super.setBundle(b);
      weekBgColor = b.getInt("week_bg_color", Color.GRAY);
      weekFgColor = b.getInt("week_fg_color", Color.WHITE);
      // When the key is absent this falls back to 90, not the field's initial 100.
      weekFontRatio = b.getInt("week_font_ratio", 90);
      // For widgets, the grid and base colors fall back to translucent values when their keys are
      // absent.
      if (isWidget()) {
        gridColor = b.getInt("grid_color",
                             Color.argb(100, 50, 50, 50));
        baseColor = b.getInt("base_color",
                             Color.argb(50, 255, 255, 255));
      }
    }
  }
}
