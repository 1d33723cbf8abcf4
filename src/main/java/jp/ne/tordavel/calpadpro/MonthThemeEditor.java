/*
 * Activity that edits the colours and the week and date font-size ratios of one month theme,
 * either the in-app month view's or the widget's, chosen by the intent's data string. onCreate
 * picks a pair of parallel arrays (label ids and colour keys), loads the theme and builds one
 * colour row per entry. Clicks either open a colour picker or a ratio list, and both write their
 * choice into the in-memory theme. Nothing is persisted until Save, which stores the theme and
 * broadcasts an update action; Cancel just finishes and drops the edits.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MonthThemeEditor
extends ThemeEditor
implements View.OnClickListener,
ColorPickerDialog.OnColorChoosedListener {
	/**
	 * Index i here labels the colour stored under VIEW_COLOR_KEYS[i], so the two arrays must keep
	 * the same order and length.
	 */
	private static final int[] VIEW_BUTTON_NAME_IDS = {
		R.string.base_color,
		R.string.other_month_bg_color,
		R.string.today_bg_color,
		R.string.sunday_bg_color,
		R.string.saturday_bg_color,
		R.string.date_text_color,
		R.string.grid_color,
		R.string.inverted_text_color,
		R.string.week_bg_color,
		R.string.week_fg_color
	};
	/**
	 * The widget variant has two more entries, the header colours, and must stay index-aligned
	 * with WIDGET_COLOR_KEYS.
	 */
	private static final int[] WIDGET_BUTTON_NAME_IDS = {
		R.string.base_color,
		R.string.other_month_bg_color,
		R.string.today_bg_color,
		R.string.sunday_bg_color,
		R.string.saturday_bg_color,
		R.string.date_text_color,
		R.string.grid_color,
		R.string.inverted_text_color,
		R.string.header_color1,
		R.string.header_color2,
		R.string.week_bg_color,
		R.string.week_fg_color
	};

	private static final String[] VIEW_COLOR_KEYS = {
		"base_color",
		"other_month_bg_color",
		"today_bg_color",
		"sunday_bg_color",
		"saturday_bg_color",
		"date_text_color",
		"grid_color",
		"inverted_text_color",
		"week_bg_color",
		"week_fg_color"
	};

	private static final String[] WIDGET_COLOR_KEYS = {
		"base_color",
		"other_month_bg_color",
		"today_bg_color",
		"sunday_bg_color",
		"saturday_bg_color",
		"date_text_color",
		"grid_color",
		"inverted_text_color",
		"header_color1",
		"header_color2",
		"week_bg_color",
		"week_fg_color"
	};

	/** 選択されたフォントサイズ変更希望を持つ */
	private Button selectedRatioButton; 
	/**
	 * Broadcast after saving; for the widget it equals the update action that MonthWidgetProvider
	 * reports as its own.
	 */
	private String savedAction;

	private MonthRender.MonthTheme theme;
	private ImageButton[] colorButtons;
	private ImageButton selectedButton;
	private LinearLayout linear;
	private Button resetButton, saveButton, cancelButton;
	private CheckBox useAndroidFrameCheck;
	private Button weekFontRatioButton, dateFontRatioButton; //　週や日付のフォントの割合
	private String[] colorKeys;
	private int[] colorButtonNameIds;
	/**
	 * Static and rebuilt on every showRatioList call, so the dialog callback reads the arrays of
	 * the most recent call.
	 */
	private static int[] fontSizeRatioNums;
	private static CharSequence[] fontSizeRatios = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String dataString = getIntent().getDataString();
		// The theme is built from the data string and then filled by load() below, before any
		// button shows its colours.
		theme = new MonthRender.MonthTheme(dataString);

		// Any other data string, null included, takes the widget set, because
		// "month_view".equals(null) is false.
		if ("month_view".equals(dataString)) {
			colorKeys = VIEW_COLOR_KEYS;
			colorButtonNameIds = VIEW_BUTTON_NAME_IDS;
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_MONTH_VIEW_UPDATE";
		} else {
			colorKeys = WIDGET_COLOR_KEYS;
			colorButtonNameIds = WIDGET_BUTTON_NAME_IDS;
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_MONTH_WIDGET_UPDATE";
		}

		theme.load(this);

		setContentView(R.layout.month_theme_editor);
		setTitle(getString(R.string.theme_editor_title));

		linear = (LinearLayout)findViewById(R.id.LinearLayout00);

		colorButtons = new ImageButton[colorButtonNameIds.length];
		
		Bundle bundle = theme.getBundle();
		for(int i = 0; i < colorButtonNameIds.length; i++) {
			// Inflating with a parent attaches the new row and returns the parent itself, so the
			// row just added is fetched by index i; this relies on the rows being the container's
			// first children.
			LinearLayout rowLayout = (LinearLayout)getLayoutInflater()
			.inflate(R.layout.color_setting_row, linear);
			LinearLayout row = (LinearLayout)rowLayout.getChildAt(i);
			TextView text = (TextView)row.findViewById(R.id.TextView01);
			ImageButton button = (ImageButton)row.findViewById(R.id.colorButton);
			button.setOnClickListener(this);
			
			text.setText(getString(colorButtonNameIds[i]));
			// Each button starts with the colour the loaded theme stores under the matching key.
			button.setImageBitmap(createColorBitmap(bundle.getInt(colorKeys[i])));
			
			colorButtons[i] = button;
		}
		weekFontRatioButton = (Button)findViewById(R.id.week_font_ratio);
		weekFontRatioButton.setText(theme.weekFontRatio + "%");
		weekFontRatioButton.setOnClickListener(this);
		dateFontRatioButton = (Button)findViewById(R.id.date_font_ratio);
		dateFontRatioButton.setText(theme.dateFontRatio + "%");
		dateFontRatioButton.setOnClickListener(this);

		saveButton = (Button)findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		cancelButton = (Button)findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		resetButton = (Button)findViewById(R.id.reset);
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ratio buttons remember which one was pressed, because the shared dialog callback uses it
		// to decide whether the week or the date ratio changes.
		if (v == weekFontRatioButton) {
			selectedRatioButton = weekFontRatioButton;
			showRatioList(theme.weekFontRatio);
		} else if (v == dateFontRatioButton) {
			selectedRatioButton = dateFontRatioButton;
			showRatioList(theme.dateFontRatio);
		} else if (v == cancelButton) {
			finish();
		} else if (v == saveButton) {
			// The theme is saved before the broadcast so that receivers reading it see the new
			// values.
			theme.save(this);
			Intent intent = new Intent(savedAction);
			sendBroadcast(intent);
			Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Reset only changes the in-memory theme and redraws the buttons; it is stored only if
			// Save follows.
			if (v == resetButton) {
				theme.reset();
				Toast.makeText(this, getString(R.string.theme_was_reset), Toast.LENGTH_SHORT).show();
				loadTheme();
			}

			// Finds which colour button was clicked by identity and opens the picker seeded with
			// that key's current colour.
			for(int i = 0; i < colorKeys.length; i++) {
				if (colorButtons[i] == v) {
					selectedButton = (ImageButton)v;
					new ColorPickerDialog(this, this, theme.getColorByKey(colorKeys[i]))
					.show();
				}
			}
		}
	}

	/**
	 * Repaints every colour swatch and both ratio labels from the theme, used after a reset.
	 */
	private void loadTheme() {
		for(int i = 0; i < colorKeys.length; i++) {
			colorButtons[i].setImageBitmap(
					createColorBitmap(theme.getColorByKey(colorKeys[i])));
		}
		dateFontRatioButton.setText(theme.dateFontRatio + "%");
		weekFontRatioButton.setText(theme.weekFontRatio + "%");
	}
	
	// ///////////////////////////////////////////////////////////////////////////
	// 色選択が完了
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	public void onColorChoosed(int color) {
		// selectedButton was set in onClick just before the picker opened; its index is searched
		// again to find the key to update.
		selectedButton.setImageBitmap(createColorBitmap(color));
		for(int i = 0; i < colorButtons.length; i++) {
			if (colorButtons[i] == selectedButton) {
				theme.setColor(colorKeys[i], color);
				break;
			}
		}
	}

	// ///////////////////// date/week フォントサイズ変更関連 /////////////////////////
	public void showRatioList(int ratio) {

		// 初期化
		fontSizeRatios = new CharSequence[39];
		// There are 39 choices from 5% to 195% in steps of 5: j = 0 gives 5 and j = 38 gives 195.
		fontSizeRatioNums = new int[39];
		for (int j = 0; j < 39; j++) {
			fontSizeRatios[j] = ((j + 1) * 5) + "%";
			fontSizeRatioNums[j] = (j + 1) * 5;
		}

		// Stays -1, leaving no item checked, when the current ratio is not in the list, for
		// example 102.
		int selected = -1;
		for (int i = 0; i < fontSizeRatioNums.length; i++) {
			if (ratio == fontSizeRatioNums[i]) {
				selected = i;
			}
		}

		AlertDialog.Builder alb = new AlertDialog.Builder(MonthThemeEditor.this);
		alb.setTitle("Choose font size");
		alb.setSingleChoiceItems(fontSizeRatios, selected,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both arrays, so the label and the stored number always
						// agree.
						selectedRatioButton.setText(fontSizeRatios[which]);
						if (selectedRatioButton == weekFontRatioButton)
							theme.weekFontRatio = fontSizeRatioNums[which];
						if (selectedRatioButton == dateFontRatioButton)
							theme.dateFontRatio = fontSizeRatioNums[which];
						dialog.dismiss();
					}
				});
		alb.setNegativeButton(getString(R.string.cancel), null);
		alb.setCancelable(true);
		alb.create().show();
	}

}
