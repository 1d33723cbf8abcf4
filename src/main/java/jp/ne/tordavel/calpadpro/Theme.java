/*
 * Holds the colors, font sizes and layout flags for rendering a calendar component, with widget
 * defaults chosen from the component name. getBundle and setBundle convert between the fields and
 * a key-value Bundle, and the other methods go through them. save and load write and read that
 * Bundle as a file named after the component, setColor edits one key by round-tripping the Bundle,
 * and reset copies defaults from a fresh instance. Fields absent from the Bundle, such as cell
 * padding, the date and event font sizes and the inner margin, keep their initial values.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

public class Theme {
	String componentName;

	/**
	 * Appended after the component name and a dot to form the theme file name.
	 */
	public static final String FILE_EXT = "calpad_theme";
	int cellPaddingX = 1;
	int cellPaddingY = 1;
	int headerTextColor = 0xffffff00; // yellow;
	int headerFontSize = 12;
	int dateFontSize = 12;
	int dateFontRatio = 100;
	int eventFontSize = 10;

	int baseColor = 0xffffffff; // white (argb)
	int otherMonthBgColor = Color.rgb(180, 180, 180);
	int todayBgColor = 0xffffff00; // 黄色
	int sundayBgColor = Color.rgb(255, 230, 230);
	int saturdayBgColor = Color.rgb(230, 230, 255);
	int dateTextColor = 0xff000000; // 黒文字
	int gridColor = 0xff444444; // グレー
	int invertedTextColor = 0xffffffff; // 白文字

	int headerBgColor = 0xffffffff;
	int headerColor1 = Color.argb(255, 0, 0, 0);
	int headerColor2 = Color.argb(50, 255, 255, 255);

	boolean showHeader = true;
	boolean showBorder = true;
	int innerMargin = 2;
	boolean widgetAlphaGradation = true;
	boolean useAndroidFrame = false;
	
	public Theme(String componentName) {
		this.componentName = componentName;
		
		// Names ending in _widget get a translucent base color and a grid alpha of 120; all others
		// hide the header.
		if (componentName.endsWith("_widget")) {
			// ウィジェット
			baseColor = Color.argb(50, 255, 255, 255);
			gridColor = Color.argb(50+70, 90, 90, 90);
		} else {
			showHeader = false;
		}
	}
	
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putInt("header_text_color", headerTextColor);
		bundle.putInt("header_font_size", headerFontSize);
		
		bundle.putInt("base_color", baseColor);
		bundle.putInt("other_month_bg_color", otherMonthBgColor);
		bundle.putInt("today_bg_color", todayBgColor);
		bundle.putInt("date_text_color", dateTextColor);
		bundle.putInt("date_font_ratio", dateFontRatio);
		bundle.putInt("grid_color", gridColor);
		bundle.putInt("inverted_text_color", invertedTextColor);

		bundle.putInt("header_bg_color", headerBgColor);
		bundle.putInt("header_color1", headerColor1);
		bundle.putInt("header_color2", headerColor2);
		
		bundle.putInt("sunday_bg_color", sundayBgColor);
		bundle.putInt("saturday_bg_color", saturdayBgColor);

		bundle.putBoolean("show_header", showHeader);
		bundle.putBoolean("show_border", showBorder);
		bundle.putBoolean("use_android_frame", useAndroidFrame);
		
		return bundle;
	}
	
	public int getColorByKey(String key) {
		// Builds a full Bundle on every call just to read one key; an unknown key returns 0.
		Bundle bundle = getBundle();
		return bundle.getInt(key);
	}
	
	public void save(Context context) {
		Bundle bundle = getBundle();
		Utils.saveBundle(context, bundle, componentName + "." + FILE_EXT);
	}
	
	public void setBundle(Bundle bundle) {
		// Missing keys fall back to fixed color defaults rather than current values, so a partial
		// Bundle resets the colors it does not mention. Those fallbacks are the non-widget base
		// and grid colors even on a widget theme. The three booleans instead keep their current
		// values when absent.
		headerTextColor = bundle.getInt("header_text_color", 0xffffff00);

		baseColor = bundle.getInt("base_color", 0xffffffff);
		otherMonthBgColor = bundle.getInt("other_month_bg_color", Color.rgb(180, 180, 180));
		todayBgColor = bundle.getInt("today_bg_color", 0xffffff00);
		dateTextColor = bundle.getInt("date_text_color", 0xff000000);
		dateFontRatio = bundle.getInt("date_font_ratio", 100);
		gridColor = bundle.getInt("grid_color", 0xff444444);
		invertedTextColor = bundle.getInt("inverted_text_color", 0xffffffff);

		headerBgColor = bundle.getInt("header_bg_color", 0xffffffff);
		headerColor1 = bundle.getInt("header_color1", Color.argb(255, 0, 0, 0));
		headerColor2 = bundle.getInt("header_color2", Color.argb(50, 255, 255, 255));

		sundayBgColor = bundle.getInt("sunday_bg_color", Color.rgb(255, 230, 230));
		saturdayBgColor = bundle.getInt("saturday_bg_color", Color.rgb(230, 230, 255));

		showHeader = bundle.getBoolean("show_header", showHeader);
		showBorder = bundle.getBoolean("show_border", showBorder);
		useAndroidFrame = bundle.getBoolean("use_android_frame", useAndroidFrame);
	}

	public void load(Context context) {
		Bundle bundle = Utils.loadBundle(context, componentName + "." + FILE_EXT);
		setBundle(bundle);
	}

	public void setColor(String key, int val) {
		// Because it round-trips through the Bundle, the key only takes effect if setBundle reads
		// it; any other key is dropped.
		Bundle bundle = getBundle();
		bundle.putInt(key, val);
		setBundle(bundle);
	}

	public void reset() {
		Theme newOne = this.newOne(componentName);
		// 初期値を読み込ませる
		newOne.setBundle(new Bundle());
		// それを読み込む
		Bundle bundle = newOne.getBundle();
		setBundle(bundle);
	}

	/**
	 * Subclasses can override this so that reset builds an instance of their own type.
	 */
	protected Theme newOne(String componentName) {
		return new Theme(componentName);
	}
	
	public boolean isWidget() {
		return componentName.endsWith("_widget");
	}
	
}
