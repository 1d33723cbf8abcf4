/*
 * Lays out and draws one day's schedule into a cached bitmap, for either an interactive view or a
 * home screen widget, depending on which constructor is used. resize builds the layout: font
 * sizes, the hour label column, the all-day area on the right half, and one HourBox per row of the
 * chosen hour splitter. setEvents then sorts the events into vertical time bars and all-day
 * entries and positions them against those boxes. render paints everything into the bitmap only
 * when needsBitmapUpdate is set. draw copies that bitmap and adds the cursor highlight for the row
 * held in cursor.y.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * 1日分の予定表を描画するクラス
 */
public class FullDayRender extends CalendarRender {

    private Context context;
    DisplayMetrics displayMetrics;

    Time date;
    List<Event> events = new ArrayList<Event>();
    HourSplitterSettings hourSplitterSettings = new HourSplitterSettings();
    /**
     * Replaced by resize with one box per splitter row; setCursor, cursorDown, render and the
     * selection getters read it, so each needs a layout first.
     */
    HourBox[] boxes; // is null when not initialized

    /**
     * Dirty flag: render repaints only while it is true and clears it first; resize, setDate and
     * clearEvents set it.
     */
    boolean needsBitmapUpdate;
    Bitmap bitmap;
    /**
     * Only the y coordinate is read: it is the index into boxes of the selected row.
     */
    Point cursor = new Point(0, 0);
    public static final int CURSOR_HIDDEN = 0;
    public static final int CURSOR_SELECTED = 1;
    public static final int CURSOR_PRESSED = 2;
    public static final int CURSOR_LONGPRESSED = 3;
    public static final int CURSOR_WEEK_SELECTED = 4;
    /**
     * One of the CURSOR_ constants; draw fills the selected row when PRESSED, outlines it when
     * SELECTED, and adds nothing for the other values.
     */
    int cursorMode = CURSOR_HIDDEN;
    
    /** カーソル左右移動時の方向 */
    int cursorBias = 0;

    private AllDayBox allDayBox = new AllDayBox();

    /** 予定の時間帯を表す縦バー */
    ArrayList<EventBar> bars = new ArrayList<EventBar>();

    /**
     * outerRect is the full bitmap area; innerRect is inset by the theme padding and, for the
     * widget, also starts below the header.
     */
    private Rect outerRect;
    private Rect innerRect;
    private Rect headerRect;
    /**
     * Left edge in pixels of the event area, which is also the right edge of the hour label
     * column.
     */
    private int eventLeft;
    private int barWidth;
    private int barMargin;

    FullDayTheme theme;
    private int timeFontSize;
    private int endTimeFontSize;

    private Paint eventPaint;
    private Paint endTimePaint;
    private Paint hourLabelPaint;

    private CalendarSelector calendarSelector = null;

    /**
     * ビュー用
     *
     * @param context
     * @param calendarSelector
     */
    public FullDayRender(Context context, CalendarSelector calendarSelector) {
        // The view constructor does no layout, so render and draw do nothing until resize has been
        // called with the view size.
        this.context = context;
        this.calendarSelector = calendarSelector;

        theme = new FullDayTheme("full_day_view");
        theme.load(context);
        hourSplitterSettings.load(Setting.getHourSplitter(context));
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * ウィジェット用
     *
     * @param context
     * @param calendarSelector
     */
    public FullDayRender(Context context, Time time, List<Event> events, int width, int height, CalendarSelector calendarSelector) {
        this.context = context;
        this.calendarSelector = calendarSelector;

        theme = new FullDayTheme("full_day_widget");
        theme.load(context);
        hourSplitterSettings.load(Setting.getHourSplitter(context));
        displayMetrics = context.getResources().getDisplayMetrics();

        // outerRect is still null here, so setDate only stores the date; the resize call that
        // follows builds the boxes that setEvents needs.
        setDate(time);
        resize(width, height, true);
        if (events != null) {
            setEvents(events);
        }
    }

    /**
     * One timed event laid out as a narrow coloured bar, its title drawn to the right of the bar
     * and its end time drawn just below it.
     */
    public static class EventBar {
        Rect barRect = new Rect();
        Rect endTimeRect = new Rect();
        String title;
        String endTime;
        TextDrawer titleDrawer;
        Event event;

        public EventBar(Event event) {
            this.event = event;
        }
    }

    /**
     * Colours and spacing for the day layout, with one instance built per component name:
     * "full_day_view" for the view and "full_day_widget" for the widget.
     */
    public static class FullDayTheme extends Theme {
        int padding = 4;

        // full day theme
        int timeColor;
        int lineSpacing;
        int hourLabelBoxBg;
        int hourLabelBoxFg;
        int allDayBoxBg;
        int currentTimeColor;
        int futureTimeBg;
        int hourSplitter;

        public FullDayTheme(String componentName) {
            super(componentName);
        }

        @Override
        public final Theme newOne(String componentName) {
            return new FullDayTheme(componentName);
        }

        public Bundle getBundle() {
            Bundle b = new Bundle();
            b.putInt("base_color", baseColor);
            b.putInt("grid_color", gridColor);
            b.putInt("time_color", timeColor);
            b.putInt("inverted_text_color", invertedTextColor);
            b.putInt("line_spacing", lineSpacing);
            b.putInt("hour_label_box_bg", hourLabelBoxBg);
            b.putInt("hour_label_box_fg", hourLabelBoxFg);
            b.putInt("all_day_box_bg", allDayBoxBg);
            b.putInt("current_time_color", currentTimeColor);
            b.putInt("future_time_bg", futureTimeBg);
            b.putInt("hour_splitter", hourSplitter);
            return b;
        }

        /**
         * Each colour falls back to a default when its key is absent.
         */
        public void setBundle(Bundle b) {
            baseColor = b.getInt("base_color", Color.WHITE);
            gridColor = b.getInt("grid_color", Color.GRAY);
            timeColor = b.getInt("time_color", Color.GRAY);
            invertedTextColor = b.getInt("inverted_text_color", Color.WHITE);
            lineSpacing = b.getInt("line_spacing", 2);
            hourLabelBoxBg = b.getInt("hour_label_box_bg", Color.GRAY);
            hourLabelBoxFg = b.getInt("hour_label_box_fg", Color.WHITE);
            allDayBoxBg = b.getInt("all_day_box_bg", Color.argb(200, 200, 200, 200));
            currentTimeColor = b.getInt("current_time_color", Color.rgb(200, 80, 80));
            futureTimeBg = b.getInt("future_time_bg", Color.argb(90, 255, 255, 80));
            hourSplitter = b.getInt("hour_splitter", Color.argb(30, 100, 100, 100));

            // for widget
            if (isWidget()) {
                headerTextColor = b.getInt("header_text_color", Color.rgb(20, 20, 20));
                baseColor = b.getInt("base_color", Color.argb(190, 255, 255, 255));
                hourLabelBoxBg = b.getInt("hour_label_box_bg", Color.argb(100, 100, 100, 100));
            }

        }
    }

    /**
     * Maps a named splitting preset to row start hours and relative row heights; hours[i] and
     * weights[i] describe the same row, and the two arrays always have equal length.
     */
    public static class HourSplitterSettings {
        static final String DEFAULT = "default";
        static final String EVERY_1_HOUR = "every_1_hour";
        static final String EVERY_2_HOURS = "every_2_hours";
        static final String EVERY_3_HOURS = "every_3_hours";
        static final String EVERY_4_HOURS = "every_4_hours";
        static final String EVERY_6_HOURS = "every_6_hours";
        static final String EVERY_8_HOURS = "every_8_hours";
        static final String EMPHASIZE_DAYTIME = "emphasize_daytime";
        static final String EMPHASIZE_AFTERNOON = "emphasize_afternoon";
        static final String EMPHASIZE_EVENING = "emphasize_evening";
        static final String EMPHASIZE_NIGHTTIME = "emphasize_nighttime";

        /**
         * Start hour of each row in ascending order; each row runs up to the next row's start, and
         * the last row runs to 24.
         */
        int[] hours = {0, 9, 12, 15, 18};
        int[] weights = {1, 1, 1, 1, 1};

        void load(String name) {
            Utils.cp("load: " + name);
            if (DEFAULT.equals(name)) {
                hours = new int[]{0, 9, 12, 15, 18};
                weights = new int[]{1, 1, 1, 1, 1};
            } else if (EVERY_1_HOUR.equals(name)) {
                hours = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
                weights = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            } else if (EVERY_2_HOURS.equals(name)) {
                hours = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22};
                weights = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            } else if (EVERY_3_HOURS.equals(name)) {
                hours = new int[]{0, 3, 6, 9, 12, 15, 18, 21};
                weights = new int[]{1, 1, 1, 1, 1, 1, 1, 1};
            } else if (EVERY_4_HOURS.equals(name)) {
                hours = new int[]{0, 4, 8, 12, 16, 20};
                weights = new int[]{1, 1, 1, 1, 1, 1};
            } else if (EVERY_6_HOURS.equals(name)) {
                hours = new int[]{0, 6, 12, 18};
                weights = new int[]{1, 1, 1, 1};
            } else if (EVERY_8_HOURS.equals(name)) {
                hours = new int[]{0, 8, 16};
                weights = new int[]{1, 1, 1};
            } else if (EMPHASIZE_DAYTIME.equals(name)) {
                hours = new int[]{0, 9, 12, 15, 18};
                weights = new int[]{1, 2, 2, 2, 1};
            } else if (EMPHASIZE_AFTERNOON.equals(name)) {
                hours = new int[]{0, 12, 15, 18, 21};
                weights = new int[]{1, 2, 2, 2, 1};
            } else if (EMPHASIZE_EVENING.equals(name)) {
                hours = new int[]{0, 12, 15, 18, 21};
                weights = new int[]{1, 1, 2, 2, 2};
            } else if (EMPHASIZE_NIGHTTIME.equals(name)) {
                hours = new int[]{0, 3, 6, 12, 18, 21};
                weights = new int[]{2, 2, 1, 1, 2, 2};
            } else {
                // Any unknown or null name falls back to the default preset, so the arrays are
                // never left empty.
                load(DEFAULT);
            }
        }

        int rows() {
            return hours.length;
        }

        /**
         * Last whole hour covered by row ix; for example, with the default preset, ix 1 gives 12 -
         * 1 = 11 and the last row gives 24.
         */
        int getEndHour(int ix) {
            return ix >= hours.length - 1 ? 24 : hours[ix + 1] - 1;
        }

    }

    /**
     * 所定日の時間帯ごとのボックス
     */
    public static class HourBox {
        int hour;
        int hours;
        Time startTime;
        Rect labelRect;
        Rect bodyRect;
        Rect outerRect;
        Rect innerRect;
        String label;

        /**
         * Compares the event's startTime field as minutes of the day against this box's range; for
         * hour 9 and hours 3 the range is 540 to 719 inclusive.
         */
        boolean beginning(Event e) {
            int st = hour * 60;
            int et = hours * 60 + st - 1;
            return e.startTime >= st && e.startTime <= et;
        }

        boolean ending(Event e) {
            int st = hour * 60;
            int et = hours * 60 + st - 1;
            return e.endTime >= st && e.endTime <= et;
        }

        /**
         * Half-open overlap test: an event ending exactly at the box's start, or starting exactly
         * at its end, does not intersect.
         */
        boolean intersects(Event e) {
            Time endTime = getEndTime();
            return Time.compare(e.getStartTime(), endTime) < 0 && Time.compare(e.getEndTime(), startTime) > 0;
        }

        int timeY(long milis) {
            Time t = new Time();
            t.set(milis);
            return timeY(t);
        }

        /**
         * Uses only the hour and minute of t, not its day; with hour 9, hours 3 and a height of
         * 300, each hour is 100 px, so 10:30 gives outerRect.top + 100 + 50.
         */
        int timeY(Time t) {
            int hs = t.hour - hour; //時差
            int ms = t.minute;
            int hh = anHourHeight();
            int y = hs * hh + hh * ms / 60;
            return outerRect.top + y;
        }

        /**
         * Integer division, so any leftover pixels are left at the bottom of the box unused by
         * hour positions.
         */
        int anHourHeight() {
            return outerRect.height() / hours;
        }

        /**
         * Copies startTime and adds the row length, so the last default row (18, 6 hours) ends at
         * 00:00 of the next day.
         */
        Time getEndTime() {
            Time t = new Time(startTime);
            t.hour += hours;
            t.normalize(true);
            return t;
        }
    }

    /**
     * 終日の予定表示エリア
     */
    public class AllDayBox {
        /**
         * rect is set by resize to the right half of the inner area; computeAllDayBox then
         * shortens its bottom to fit the entries.
         */
        int padding = 4;
        Rect rect;
        ArrayList<Event> events = new ArrayList<Event>();
        ArrayList<TextDrawer> drawers = new ArrayList<TextDrawer>();
    }

    /**
     * Returns null before the first resize and returns the cached bitmap unchanged unless
     * needsBitmapUpdate is set.
     */
    @Override
    public Bitmap render() {
        Utils.log("**** render() ****");
        if (bitmap == null) {
            Utils.log("bitmap is null");
            return null;
        }
        if (!needsBitmapUpdate) return bitmap;
        needsBitmapUpdate = false;

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // 背景
        paint.setColor(theme.baseColor);
        // The corner radius is 4 on 240 dpi screens and 2 on all others.
        if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            canvas.drawRoundRect(new RectF(outerRect), 4, 4, paint);
        } else {
            canvas.drawRoundRect(new RectF(outerRect), 2, 2, paint);
        }

        // ウィジェット用：ヘッダー
        if (theme.isWidget()) {
            // ヘッダー下の区切り線
            paint.setColor(theme.headerBgColor);
            paint.setColor(theme.hourLabelBoxBg);
            // Divider under the header, drawn at innerRect.top, which resize moved below the
            // header.
            canvas.drawLine(outerRect.left, innerRect.top, outerRect.right, innerRect.top, paint);

            // ヘッダー日付表示
            paint.reset();
            paint.setColor(theme.headerTextColor);
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setTextSize(theme.headerFontSize);
            canvas.drawText(date.format("%x"), headerRect.left, Utils.baseLine(paint, headerRect.top), paint);
        }

        // 時刻欄の背景ボックス
        Paint bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(theme.hourLabelBoxBg);
        // For the widget the label column starts below the header; for the view it starts at the
        // top edge.
        canvas.drawRect(outerRect.left, theme.isWidget() ? innerRect.top : outerRect.top, eventLeft, outerRect.bottom, bgPaint);

        Rect hourLabelRect = new Rect();

        int len = boxes.length;

        Time now = new Time();
        now.set(System.currentTimeMillis());

        // When the shown date is later than today, the whole event area gets the future tint; the
        // loop below handles today.
        if (Time.getJulianDay(now.toMillis(true), now.gmtoff) < Time.getJulianDay(date.toMillis(true), date.gmtoff)) {
            bgPaint.setColor(theme.futureTimeBg);
            canvas.drawRect(eventLeft, outerRect.top, outerRect.right, outerRect.bottom, bgPaint);
        }

        // 時間おきボックス
        for (int i = 0; i < len; i++) {
            HourBox box = boxes[i];

            // 時間欄の境界線
            paint.reset();
            paint.setColor(theme.gridColor);
            paint.setStyle(Paint.Style.STROKE);
            // The last box gets no bottom border, so the outline ends at the bitmap edge.
            if (i < len - 1) {
                canvas.drawLine(outerRect.left, box.outerRect.bottom, outerRect.right, box.outerRect.bottom, paint);
            }

            // 区切り線
            paint.setColor(theme.hourSplitter);
            int ah = box.anHourHeight();
            // One faint line per hour inside the box: a 3-hour box gets lines at top + ah and top
            // + 2 * ah.
            for (int j = 1; j <= box.hours - 1; j++) {
                int by = box.outerRect.top + ah * j;
                canvas.drawLine(eventLeft, by, outerRect.right, by, paint);
            }

            // 時刻表示
            new TextDrawer(box.label, hourLabelPaint, null, box.labelRect, 2, TextDrawer.Align.CENTER_TOP).draw(canvas);

            // Applies only to the one box that contains the current time; the tint then runs from
            // that time down to the bottom of the whole view, covering the later boxes too.
            if (Time.compare(box.startTime, now) <= 0 && Time.compare(box.getEndTime(), now) > 0) {
                int y = box.timeY(now);

                // 現在日時ボックス
                bgPaint.setColor(theme.futureTimeBg);
                canvas.drawRect(eventLeft, y, outerRect.right, outerRect.bottom, bgPaint);

                // 線
                paint.setColor(theme.currentTimeColor);
                canvas.drawLine(eventLeft, y, outerRect.right, y, paint);
            }
        }

        // 予定バー描画
        // The end times under the bars are drawn in the theme's time color.
        endTimePaint.setColor(theme.timeColor);
        for (EventBar bar : bars) {
            // バー描画
            bgPaint.setColor(bar.event.color);
            canvas.drawRect(bar.barRect, bgPaint);
            // タイトル表示
            bar.titleDrawer.draw(canvas);
            // The end time is skipped whenever it would overlap the bar's own title.
            if (!Rect.intersects(bar.endTimeRect, bar.titleDrawer.bounds)) {
                canvas.drawText(bar.endTime, bar.endTimeRect.left, Utils.baseLine(endTimePaint, bar.endTimeRect.top), endTimePaint);
            }
        }

        // 終日欄描画
        Utils.log("allDayBox: " + allDayBox.drawers.size());
        // All-day entries are drawn last, so they paint over any bars beneath them in the right
        // half.
        for (TextDrawer v : allDayBox.drawers) {
            v.draw(canvas);
        }
        return bitmap;
    }

    @Override
    public void setCursor(float x, float y) {
        // A point outside every box leaves cursor.y unchanged.
        for (int i = 0; i < boxes.length; i++) {
            HourBox box = boxes[i];
            if (box.outerRect.contains((int) x, (int) y)) {
                cursor.y = i;
                Utils.log("hour box selected: " + box.hour);
                return;
            }
        }
    }

    @Override
    public int setCursorMode(int mode) {
        // Returns the previous mode so the caller can restore it.
        int oldMode = cursorMode;
        cursorMode = mode;
        return oldMode;
    }

    @Override
    public void resize(int width, int height) {
        resize(width, height, true);
    }

    public void resize(int width, int height, boolean force) {
        // With force false the size is compared against outerRect, so a prior layout is required;
        // both callers shown here pass true.
        if (force || width != outerRect.width() || height != outerRect.height()) {
            needsBitmapUpdate = true;

            if (theme.isWidget()) {
                theme.eventFontSize = Setting.getFullDayWidgetFontSize(context);
            } else {
                theme.eventFontSize = Setting.getFullDayFontSize(context);
            }

            // DPI 240のディスプレイではフォントサイズを密度倍する
            if (displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH) {
                theme.eventFontSize = (int) (theme.eventFontSize * displayMetrics.density);
                if (theme.isWidget()) {
                    theme.eventFontSize = (int) (theme.eventFontSize * displayMetrics.density);
                }
            }

            Utils.log("resize: " + width + "," + height + " " + theme.eventFontSize);

            // イベントフォントサイズ
            timeFontSize = theme.eventFontSize;
            // End times use 80% of the event font size, for example 15 * 80 / 100 = 12.
            endTimeFontSize = theme.eventFontSize * 80 / 100;
            eventPaint = new Paint();
            eventPaint.setAntiAlias(true);
            eventPaint.setTextSize(theme.eventFontSize);
            eventPaint.setFakeBoldText(false);
            endTimePaint = new Paint();
            endTimePaint.setAntiAlias(true);
            endTimePaint.setTextSize(endTimeFontSize);

            // 時刻欄サイズを計る
            Rect tmpr = new Rect();
            hourLabelPaint = new Paint();
            hourLabelPaint.setTextSize(timeFontSize);
            hourLabelPaint.setAntiAlias(true);
            hourLabelPaint.setColor(theme.hourLabelBoxFg);
            // Measures the first three characters of "9999" to size the hour label column;
            // eventLeft then gets the inner padding added to that width.
            hourLabelPaint.getTextBounds("9999", 0, 3, tmpr);

            eventLeft = tmpr.width();

            // 大枠設定
            outerRect = new Rect(0, 0, width, height);
            innerRect = new Rect(outerRect);
            innerRect.inset(theme.padding, theme.padding);
            eventLeft += innerRect.left;

            // ヘッダー設定
            theme.headerFontSize = theme.eventFontSize;

            if (theme.isWidget()) {
                headerRect = new Rect(innerRect);
                headerRect.top = outerRect.top + 2;
                headerRect.bottom = headerRect.top + theme.headerFontSize + 4;
                // Adds the header bottom to the existing padded top; with a font size of 15 the
                // header bottom is 21, so innerRect.top becomes 4 + 22 = 26.
                innerRect.top += headerRect.bottom + 1;
            }

            // 終日予定表示箇所の設定
            Rect abRect = new Rect(innerRect);
            // The all-day entries occupy the right half of the inner area, inset by 2 px on each
            // side.
            abRect.left += abRect.width() / 2;
            abRect.inset(2, 2);
            allDayBox.rect = abRect;

            // Every layout pass releases the old bitmap and allocates a new one at the full size.
            if (bitmap != null) bitmap.recycle();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // totalWeight spreads innerRect's height over the rows in proportion to their weights.
            int rows = hourSplitterSettings.rows();
            int totalWeight = 0;
            for (int i = 0; i < rows; i++) {
                totalWeight += hourSplitterSettings.weights[i];
            }
            boxes = new HourBox[rows];
            for (int i = 0; i < rows; i++) {
                HourBox box = new HourBox();
                box.startTime = new Time(date);
                box.startTime.hour = hourSplitterSettings.hours[i];
                box.startTime.minute = 0;
                box.startTime.second = 0;
                box.startTime.normalize(true);

                // With 600 px and the daytime preset (total weight 8), a weight of 2 gives 150 px
                // and a weight of 1 gives 75 px; rounding down can leave a few pixels spare at the
                // bottom.
                int boxHeight = innerRect.height() * hourSplitterSettings.weights[i] / totalWeight;
                // Each box starts one pixel below the previous box's bottom, and its bottom is top
                // + boxHeight - 1.
                int boxTop = i == 0 ? innerRect.top : boxes[i - 1].outerRect.bottom + 1;

                box.hour = hourSplitterSettings.hours[i];
                // Row length in hours comes from the next start hour; with the default preset that
                // gives 9, 3, 3, 3 and 6.
                if (i < rows - 1) {
                    box.hours = hourSplitterSettings.hours[i + 1] - box.hour;
                } else {
                    box.hours = 24 - box.hour;
                }
                box.outerRect = new Rect(innerRect);
                box.outerRect.top = boxTop;
                box.outerRect.bottom = box.outerRect.top + boxHeight - 1;
                box.innerRect = new Rect(box.outerRect);
                box.innerRect.inset(1, 1);
                box.bodyRect = new Rect(box.innerRect);
                box.bodyRect.left = eventLeft + 8;
                box.labelRect = new Rect(box.innerRect);
                box.labelRect.right = eventLeft;

                // In 24-hour mode the label is the bare hour; otherwise it is Time's "%l" 12-hour
                // form of the row start.
                if (Setting.getTimeFormat(context).equals("24")) {
                    box.label = "" + box.hour;
                } else {
                    box.label = box.startTime.format("%l");
                }
                boxes[i] = box;
                Utils.cp("boxes[" + i + "] : " + box.outerRect);
            }
            Utils.cp("outerRect: " + outerRect);
            Utils.cp("innerRect: " + innerRect);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Before resize there is no bitmap, so nothing is drawn, not even the cursor.
        if (bitmap == null) {
            Utils.log("no operation (bitmap is null)");
            return;
        }
        if (needsBitmapUpdate) {
            render();
        }
        canvas.drawBitmap(bitmap, outerRect, outerRect, null);
        Paint paint = new Paint();
        // The highlight is drawn on the canvas each time and not on the cached bitmap, so moving
        // the cursor needs no re-render.
        if (cursorMode == CURSOR_PRESSED) {
            paint.setColor(Color.argb(180, 255, 255, 0));
            paint.setStyle(Paint.Style.FILL);
            Rect rect = getSelectedHourBox().outerRect;
            canvas.drawRect(rect, paint);
        } else if (cursorMode == CURSOR_SELECTED) {
            paint.setColor(Color.argb(200, 255, 255, 0));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            Rect rect = getSelectedHourBox().outerRect;
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void cursorUp() {
        cursorBias = 0;
        // The row index is clamped between 0 and the last box.
        if (cursor.y > 0) {
            cursor.y--;
        }
    }

    @Override
    public void cursorDown() {
        cursorBias = 0;
        if (cursor.y < boxes.length - 1) {
            cursor.y++;
        }
    }

    @Override
    public void cursorLeft() {
        // Left and right only record a direction in cursorBias and do not change the selected row.
        cursorBias = -1;
    }

    @Override
    public void cursorRight() {
        cursorBias = 1;
    }

    public void setDate(Time date) {
        // Stores a copy set to midnight, because the box start times and all Julian-day
        // comparisons are derived from it.
        this.date = new Time(date);
        this.date.hour = 0;
        this.date.minute = 0;
        this.date.second = 0;
        this.date.normalize(true);
        // Rebuilds the boxes for the new date if a layout exists; the events are not redistributed
        // here, which is setEvents' job.
        if (outerRect != null) {
            resize(outerRect.width(), outerRect.height(), true);
        } else {
            Utils.log("outerRect is null");
        }
        needsBitmapUpdate = true;
    }

    public Time getDate() {
        return date;
    }

    public void setEvents(List<Event> events) {
        // The list is copied, so later changes to the caller's list do not affect the stored
        // events.
        this.events.clear();
        this.events.addAll(events);

        // A forced resize rebuilds the boxes and the bitmap before the bars are placed against
        // them.
        if (outerRect != null) {
            // レイアウトを再設定
            resize(outerRect.width(), outerRect.height(), true);
        }
        // Before the first layout there are no boxes; the view sets the events again then.
        if (boxes == null) return;
        // Bars and all-day entries are rebuilt from scratch, so calling this again never
        // duplicates them.
        bars.clear();
        allDayBox.events.clear();
        allDayBox.drawers.clear();

        int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);

        // Eventを振り分け
        for (Event ev : events) {
            // Events starting after the shown day are skipped; the rest become all-day entries or
            // time bars.
            if (ev.startDay <= jday) {
                if (ev.allDay) {
                    allDayBox.events.add(ev);
                } else {
                    EventBar bar = createEventBar(ev);
                    bars.add(bar);
                }

            }
        }
        computeEventBars();
        computeAllDayBox();
    }

    private EventBar createEventBar(Event ev) {
        EventBar bar = new EventBar(ev);
        // The start time is prefixed to the title only if the event starts on the shown day, and
        // the end time text is kept only if it ends on that day.
        int juToday = Time.getJulianDay(date.toMillis(true), date.gmtoff);
        if (ev.allDay) {
            bar.title = ev.title.toString();
            bar.endTime = "";
        } else {
            if (ev.startDay == juToday) {
                bar.title = Utils.formatTime(context, ev.startMillis) + " " + ev.title;
            } else {
                bar.title = ev.title.toString();
            }
            if (ev.endDay == juToday) {
                bar.endTime = Utils.formatTime(context, ev.endMillis);
            } else {
                bar.endTime = "";
            }
        }
        // horizontal requirement（水平的な長さ）
        // is calculated when executing computeEventBars

        bar.titleDrawer = new TextDrawer(bar.title, eventPaint, null, null, 0, TextDrawer.Align.LEFT_CENTER);
        return bar;
    }

    /**
     * Positions each bar vertically from its start and end boxes, then moves it right past any
     * neighbour whose bar, title or end time it would overlap.
     */
    private void computeEventBars() {

        int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);

        for (EventBar bar : bars) {
            // 開始・終了の箱を取得
            HourBox bbox = getBeginningBox(bar.event);
            HourBox ebox = getEndingBox(bar.event);

            boolean pastDay = false;
            boolean futureDay = false;

            // 開始日が日付境界をまたぐか（ぶち抜き状態か）
            if (jday > bar.event.startDay) pastDay = true;

            // 終了日がまたぐか
            if (jday < bar.event.endDay) {
                // An event ending after this day, or ending this day during hour 0, is stretched
                // to the bottom of its ending box.
                futureDay = true;
            } else if (jday == bar.event.endDay && bar.event.getEndTime().hour == 0) {
                futureDay = true;
            }

            // 予定バーの垂直位置を設定
            bar.barRect.top = pastDay ? bbox.outerRect.top : bbox.timeY(bar.event.startMillis);
            // Events that started on an earlier day begin at the top of the first box; the others
            // begin at their start time's y in the box.
            bar.barRect.bottom = futureDay ? ebox.outerRect.bottom : ebox.timeY(bar.event.endMillis);
            bar.barRect.left = bbox.bodyRect.left;
            // Every bar starts 8 px wide at the left edge of its box body; only the overlap shift
            // below moves it.
            bar.barRect.right = bar.barRect.left + 8;

            // 位置が決まったのでRectなどを再設定
            endTimePaint.getTextBounds(bar.endTime, 0, bar.endTime.length(), bar.endTimeRect);
            bar.endTimeRect.offsetTo(bar.barRect.left, bar.barRect.bottom + 1);
            // The title is placed 2 px right of the bar at its top and the end time 1 px below its
            // bottom; both are set again after any shift.
            bar.titleDrawer.offsetTo(bar.barRect.right + 2, bar.barRect.top);

            // 予定タイトルが近接する予定バーを右にオフセットする
            int maxRight = 0;
            // Bars are handled in list order, so each one is checked against earlier bars at their
            // final positions and later bars at the positions they hold at that moment.
            for (EventBar b2 : bars) {
                if (b2 != bar) {
                    Rect rc1 = new Rect(bar.barRect);
                    rc1.union(bar.titleDrawer.bounds);
                    rc1.union(bar.endTimeRect);

                    if (Rect.intersects(b2.titleDrawer.bounds, rc1) && maxRight < b2.titleDrawer.bounds.right) {
                        maxRight = b2.titleDrawer.bounds.right;
                    }
                    if (Rect.intersects(b2.endTimeRect, rc1) && maxRight < b2.endTimeRect.right) {
                        maxRight = b2.endTimeRect.right;
                    }
                    if (Rect.intersects(b2.barRect, rc1) && maxRight < b2.barRect.right) {
                        maxRight = b2.barRect.right;
                    }
                }
            }
            if (maxRight > 0) {
                // For example, if an overlapping neighbour's title ends at x = 120 and
                // endTimeFontSize is 12, the bar moves to left = 132, keeping its width and top.
                bar.barRect.offsetTo(maxRight + endTimeFontSize, bar.barRect.top);
            }

            // 再度レイアウトを設定
            bar.titleDrawer.offsetTo(bar.barRect.right + 2, bar.barRect.top);
            bar.endTimeRect.offsetTo(bar.barRect.left, bar.barRect.bottom + 1);
        }
    }


    /**
     * Stacks the all-day entries one per row from the top of the all-day area; drawers are
     * appended, so setEvents clears them first.
     */
    private void computeAllDayBox() {
        Utils.log("computeAllDayBox: size = " + allDayBox.events.size());
        Rect rect = new Rect();
        // Row height is the font size plus padding above and below: 15 + 8 = 23, so row n spans
        // top + 23n to top + 23(n + 1) - 1.
        int h = theme.eventFontSize + allDayBox.padding * 2;
        Utils.log("eventHeight = " + h);
        int n = 0;

        TextDrawer lastDraw = null;

        for (Event ev : allDayBox.events) {
            rect.set(allDayBox.rect.left, allDayBox.rect.top + h * n, allDayBox.rect.right, allDayBox.rect.top + (n + 1) * h - 1);

            TextDrawer drawer = new TextDrawer(ev.title.toString(), theme.eventFontSize, allDayBox.padding, theme.invertedTextColor, ev.color, TextDrawer.Align.LEFT_CENTER);
            allDayBox.drawers.add(drawer);
            drawer.setBounds(rect);
            Utils.log("**** " + ev.title + " " + rect);
            lastDraw = drawer;
            n++;
        }

        // Shrinks the area to end at the last entry; with no entries the rect keeps the height
        // resize gave it.
        if (lastDraw != null) {
            allDayBox.rect.bottom = lastDraw.bounds.bottom;
        }
    }

    private HourBox getBeginningBox(Event ev) {
        int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);

        // Events that started on an earlier day always begin in the first box.
        if (jday > ev.startDay) {
            return boxes[0];
        } else {
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i].beginning(ev)) {
                    return boxes[i];
                }
            }
        }
        // Reached when no box's minute range contains the event's start.
        return null;
    }

    private HourBox getEndingBox(Event ev) {
        int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);

        // Events ending after this day end in the last box, and so does any end that no box's
        // range contains.
        if (jday < ev.endDay) {
            return boxes[boxes.length - 1];
        } else {
            for (int i = 0; i < boxes.length; i++) {
                if (boxes[i].ending(ev)) {
                    return boxes[i];
                }
            }
            return boxes[boxes.length - 1];
        }
    }

    /**
     * Clears the drawing data and repaints at once, so the bitmap immediately shows an empty day.
     */
    public void clearEvents() {
        bars.clear();
        events.clear();
        allDayBox.drawers.clear();
        needsBitmapUpdate = true;
        render();
    }

    /**
     * Needs a layout; cursor.y indexes the current boxes array.
     */
    public HourBox getSelectedHourBox() {
        return boxes[cursor.y];
    }

    public ArrayList<Event> getSelectedEvents() {
        int jday = Time.getJulianDay(date.toMillis(true), date.gmtoff);
        ArrayList<Event> ret = new ArrayList<Event>();
        HourBox box = getSelectedHourBox();
        for (Event event : events) {
            Utils.log("find: " + event.title + " " + event.getStartTime().format("%F %X") + "-" + event.getEndTime().format("%F %X"));
            // All-day events count only when the first row is selected and the event has already
            // started by the shown day.
            if (event.allDay) {
                // 予定の開始日以降でかつ00:00時点で選択した場合だけ対象にする
                if (box == boxes[0] && event.startDay <= jday) {
                    ret.add(event);
                }
            } else if (box.intersects(event)) {
                // Timed events are chosen by the half-open overlap test against the selected box's
                // time span.
                ret.add(event);
            }
        }
        return ret;
    }

    /**
     * Returns the shown date set to the selected row's start hour, for example 09:00 for the
     * second default row.
     */
    public Time getSelectedHour() {
        Time time = new Time(date);
        time.hour = getSelectedHourBox().hour;
        time.minute = 0;
        time.second = 0;
        time.normalize(true);
        return time;
    }

    /**
     * The day layout has no DayBox cells, so this always throws.
     */
    @Override
    public DayBox getSelectedBox() {
    	throw new RuntimeException("unsupported method");
    }
}
