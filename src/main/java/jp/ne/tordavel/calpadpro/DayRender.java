/*
 * Draws a one-day calendar tile into a new ARGB bitmap of the size the caller gives. The weekday
 * name goes in a top band, the month and year in a bottom band, and the day of the month in the
 * area between them. The constructor records the current time and loads a DayTheme, whose colors
 * come from a Bundle with fixed keys and defaults. Each render() recomputes the band rectangles
 * and font sizes from width and height, recycles the previous bitmap, then paints the background,
 * bands and text. The returned bitmap is still held in the field, so callers release it with
 * cleanup().
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.text.format.Time;

public class DayRender {
	/**
	 * Set once in the constructor, so a DayRender keeps drawing the date it was built on, even if
	 * render() runs after midnight.
	 */
	Time today;
	Rect boundsRect;
	Rect innerRect;
	Rect weekDayRect; // top
	Rect yearMonthRect; // bottom
	Rect dayRect;
	
	/**
	 * These starting sizes are overwritten by calcMetrics() on every render().
	 */
	int weekDayFontSize = 10;
	int dayFontSize = 14;
	int yearMonthFontSize = 12;
	
	Bitmap bitmap;
	int width;
	int height;

	public static class DayTheme extends Theme {
		int baseColor2;
		int weekFgColor;
		int weekBgColor;
		int sundayTextColor;
		int saturdayTextColor;
		int monthYearFgColor;
		int monthYearBgColor;
		boolean useAndroidFrame; 

		public DayTheme() {
			super("day_widget");
		}

		@Override
		protected Theme newOne(String comp) {
			return new DayTheme();
		}
		
		@Override
		public Bundle getBundle() {
			// The keys here must match those read in setBundle, and DayThemeEditor looks colors up
			// by the same names.
			Bundle result = new Bundle();
			result.putInt("base_color", baseColor);
			result.putInt("base_color2", baseColor2);
			result.putInt("date_text_color", dateTextColor);
			result.putInt("week_fg_color", weekFgColor);
			result.putInt("week_bg_color", weekBgColor);
			result.putInt("sunday_text_color", sundayTextColor);
			result.putInt("saturday_text_color", saturdayTextColor);
			result.putInt("month_year_fg_color", monthYearFgColor);
			result.putInt("month_year_bg_color", monthYearBgColor);
			result.putBoolean("use_android_frame", useAndroidFrame);
			return result;
		}

		@Override
		public void setBundle(Bundle bundle) {
			// Each key falls back to its own default when it is absent, so an empty Bundle gives
			// the default theme.
			baseColor = bundle.getInt("base_color", Color.argb(200, 255, 255, 255));
			baseColor2 = bundle.getInt("base_color2", Color.argb(80, 200, 200, 200));
			dateTextColor = bundle.getInt("date_text_color", Color.BLACK);
			weekFgColor = bundle.getInt("week_fg_color", Color.WHITE);
			weekBgColor = bundle.getInt("week_bg_color", Color.argb(100, 150, 180, 180));
			sundayTextColor = bundle.getInt("sunday_text_color", Color.RED);
			saturdayTextColor = bundle.getInt("saturday_text_color", Color.BLUE);
			monthYearFgColor = bundle.getInt("month_year_fg_color", Color.WHITE);
			monthYearBgColor = bundle.getInt("month_year_bg_color", Color.argb(100, 90, 180, 180));
			useAndroidFrame = bundle.getBoolean("use_android_frame", false);
		}
	}

	DayTheme theme;
	
	public DayRender(Context context, int width, int height) {
		this.width = width;
		this.height = height;

		today = new Time();
		today.set(System.currentTimeMillis());

		theme = new DayTheme();
		theme.load(context);
		Utils.log("*** LOADED");
	}
	
	public Bitmap render() {
		calcMetrics();
		cleanup();
        // A fresh bitmap is made on each call, after cleanup() has recycled the previous one.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);  
        Canvas canvas = new Canvas(bitmap);
        
        Paint paint = new Paint();
    	paint.setColor(theme.baseColor);
    	RectF rf = new RectF(boundsRect);
    	// shadow
    	rf.offsetTo(2, 2);
    	// The diagonal gradient fades from baseColor at the top-left to baseColor2 at the
    	// bottom-right. The same shaded paint draws both the shadow and the frame.
    	LinearGradient lg = new LinearGradient(boundsRect.left, boundsRect.top, boundsRect.right, boundsRect.bottom, 
    			theme.baseColor, theme.baseColor2, Shader.TileMode.CLAMP);
    	paint.setShader(lg);
    	canvas.drawRoundRect(rf, 2, 2, paint);
    	
    	// frame
    	canvas.drawRoundRect(new RectF(boundsRect), 2, 2, paint);
    	
    	// week name top
    	paint.reset();
    	paint.setAntiAlias(true);
    	paint.setColor(theme.weekBgColor);
    	paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(weekDayRect, paint);
        // Sunday and Saturday replace the normal weekday text color with their own theme colors.
        if (today.weekDay == Time.SUNDAY) {
        	Utils.log("==== sunday ");
        	paint.setColor(theme.sundayTextColor);
        } else if (today.weekDay == Time.SATURDAY) {
        	paint.setColor(theme.saturdayTextColor);
        } else {
        	paint.setColor(theme.weekFgColor);
        }
        paint.setTextSize(weekDayFontSize);
    	canvas.drawText(today.format("%a"), weekDayRect.left + 2, Utils.baseLine(paint, weekDayRect.top - 1), paint);
    	
    	// month year bottom
    	paint.setColor(theme.monthYearBgColor);
    	canvas.drawRect(yearMonthRect, paint);
    	paint.setColor(theme.monthYearFgColor);
    	paint.setTextSize(yearMonthFontSize);
    	canvas.drawText(today.format("%b %Y"), yearMonthRect.left + 2, Utils.baseLine(paint, yearMonthRect.top), paint);
    	
    	// day middle
    	paint.setTextSize(dayFontSize);
    	int shadowColor = Color.argb(120, 255, 255, 255);
    	paint.setColor(shadowColor);
    	// The shadow copy is drawn first, 2 px right and down in translucent white, so the real
    	// date is painted on top of it.
    	canvas.drawText("" + today.monthDay, dayRect.left + 2 + 2, Utils.baseLine(paint, dayRect.top) + 2, paint); // shadow
    	paint.setColor(theme.dateTextColor);
    	canvas.drawText("" + today.monthDay, dayRect.left + 2, Utils.baseLine(paint, dayRect.top), paint);
    	
    	return bitmap;
	}
	
	/**
	 * Worked example for 100x100: bounds are (0,0,97,97) and inner is (4,4,93,93) with a height of
	 * 89. The week band bottom is 4+26=30, so its font is 23 and the bottom then becomes 31. The
	 * year-month top is 93-17=76, so its font is 15. The day area runs from 31 to 76 (45 px), so
	 * its font is 40. Integer division truncates each percentage.
	 */
	private void calcMetrics() {
		boundsRect = new Rect(0, 0, width - 3, height - 3);
		innerRect = new Rect(boundsRect);
		innerRect.inset(4, 4);

		weekDayRect = new Rect(innerRect);
		weekDayRect.bottom = weekDayRect.top + innerRect.height() * 30/100;
		weekDayFontSize = weekDayRect.height() * 90/100;
		// The font size is taken before this extra pixel is added. dayRect starts at the new
		// bottom, so the two bands do not touch.
		weekDayRect.bottom++; // to avoid glued

		yearMonthRect = new Rect(innerRect);
		yearMonthRect.top = yearMonthRect.bottom - innerRect.height() * 20/100;
		yearMonthFontSize = yearMonthRect.height() * 90/100;
		
		dayRect = new Rect(innerRect);
		dayRect.top = weekDayRect.bottom;
		dayRect.bottom = yearMonthRect.top;
		dayFontSize = dayRect.height() * 90/100;
	}
	
	/**
	 * Recycles the last rendered bitmap. render() calls this itself before making a new one.
	 */
	public void cleanup() {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
}
