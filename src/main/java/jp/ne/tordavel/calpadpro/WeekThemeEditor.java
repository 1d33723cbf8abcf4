/*
 * Edits the colors and the date font ratio of a week theme and saves them. The intent's data
 * string picks the set of editable color keys, their labels and the broadcast action: "week_view"
 * gets 12 keys, any other value (null included) gets the widget set of 14. One swatch row is
 * inflated per key, and clicking a swatch opens a ColorPickerDialog whose callback writes into the
 * theme. The ratio button opens a single-choice list. Save persists the theme, broadcasts the
 * action and closes; reset reloads the buttons from the theme; cancel only closes.
 */
package jp.ne.tordavel.calpadpro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class WeekThemeEditor extends ThemeEditor implements View.OnClickListener, ColorPickerDialog.OnColorChoosedListener{	

	/**
	 * Broadcast after a save; chosen in onCreate from the intent data, together with the key
	 * arrays.
	 */
	private String savedAction;
	private WeekRender.WeekTheme theme;
	/**
	 * Parallel to colorKeys and colorButtonNameIds by index, so all three must keep the same order
	 * and length.
	 */
	private ImageButton[] colorButtons;
	private LinearLayout linear;
	private Button dateFontRatioButton;
	private Button saveButton, cancelButton, resetButton;

	/**
	 * Set before the ratio list is shown so the dialog callback knows which button and theme field
	 * to update.
	 */
	private Button selectedRatioButton;
	/**
	 * Swatch clicked last; onColorChoosed maps it back to its key, so it must be set before the
	 * picker opens.
	 */
	private ImageButton selectedButton;
	private String[] colorKeys;
	
	private int[] colorButtonNameIds;
	/**
	 * Static and rebuilt on each showRatioList call; the dialog callback reads both arrays at the
	 * chosen index.
	 */
	private static CharSequence[] fontSizeRatios;
	private static int[] fontSizeRatioNums;

	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		String action = getIntent().getDataString();
		theme = new WeekRender.WeekTheme(action);
	    if ("week_view".equals(action)) {
    		colorKeys = VIEW_COLOR_KEYS;
    		colorButtonNameIds = VIEW_BUTTON_NAME_IDS;
	    	savedAction = "jp.ne.tordavel.calpadpro.ACTION_WEEK_VIEW_UPDATE";
	    } else {
    		colorKeys = WIDGET_COLOR_KEYS;
    		colorButtonNameIds = WIDGET_BUTTON_NAME_IDS;
	    	savedAction = "jp.ne.tordavel.calpadpro.ACTION_WEEK_WIDGET_UPDATE";
	    }
		// Runs after the key arrays are chosen; the theme object was built with the same data
		// string.
		theme.load(this);
		
		setContentView(R.layout.week_theme_editor);
		setTitle(getString(R.string.theme_editor_title));

		linear = (LinearLayout) findViewById(R.id.LinearLayout00);
		colorButtons = new ImageButton[colorButtonNameIds.length];

		// Read once here only to paint the first swatches; later repaints use getColorByKey.
		Bundle colorBundle = theme.getBundle();
		
		for (int i = 0; i < colorButtonNameIds.length; i++) {
			// inflating into the container returns the container itself, so the new row is child i
			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.color_setting_row, linear);
			// This index works only if the container starts empty and each color_setting_row adds
			// exactly one child, so row i lands at child i.
			LinearLayout cell = (LinearLayout) row.getChildAt(i);
			TextView text = (TextView) cell.findViewById(R.id.TextView01);
			ImageButton button = (ImageButton) cell.findViewById(R.id.colorButton);
			button.setOnClickListener(this);
			text.setText(getString(colorButtonNameIds[i]));
			button.setImageBitmap(createColorBitmap(colorBundle.getInt(colorKeys[i])));
			colorButtons[i] = button;
		}
		
		dateFontRatioButton = (Button) findViewById(R.id.date_font_ratio);
		// Shown as a percent, e.g. a ratio of 100 reads "100%".
		dateFontRatioButton.setText(theme.dateFontRatio+"%");
		dateFontRatioButton.setOnClickListener(this);
		
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		
		resetButton = (Button) findViewById(R.id.reset);
		resetButton.setOnClickListener(this);
	}

	public void onClick(View v) {
	
		// The branches below do not return, so every click still falls through to the swatch loop,
		// which matches only swatch buttons.
		if (v == dateFontRatioButton) {
			selectedRatioButton = dateFontRatioButton;
			showRatioList(theme.dateFontRatio);

		} else if (v == cancelButton) {
			finish();
			
		} else if (v == saveButton) {
			// The theme is saved before the broadcast is sent.
			theme.save(this);
			Intent intent = new Intent(savedAction);
			sendBroadcast(intent);
			Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
			finish();

		} else if (v == resetButton) {
			theme.reset();
			Toast.makeText(this, getString(R.string.theme_was_reset), Toast.LENGTH_SHORT).show();
			// Reset changes the theme values, so every button is repainted from them.
			loadTheme();
		}

		for (int i = 0; i < colorKeys.length; i++) {
			if (colorButtons[i] == v) {
				selectedButton = (ImageButton) v;
				// The picker opens on the key's current color; the choice comes back through
				// onColorChoosed.
				new ColorPickerDialog(this, this, theme.getColorByKey(colorKeys[i])).show();
			}
		}
	}

	/**
	 * Repaints every swatch and the ratio label from the current theme values.
	 */
	private void loadTheme() {
		for (int i = 0; i < colorKeys.length; i++) {
			colorButtons[i].setImageBitmap(createColorBitmap(theme.getColorByKey(colorKeys[i])));
		}
		dateFontRatioButton.setText(theme.dateFontRatio+"%");
	}

	/**
	 * Paints the chosen color on the clicked swatch, then finds that swatch's index to get the
	 * key; the first match ends the search.
	 */
	public void onColorChoosed(int color) {
		selectedButton.setImageBitmap(createColorBitmap(color));
		for (int i = 0; i < colorButtons.length; i++) {
			if (colorButtons[i] == selectedButton) {
				theme.setColor(colorKeys[i], color);
				break;
			}
		}
	}
	
	/**
	 * Labels for the view theme, in the same order as VIEW_COLOR_KEYS.
	 */
	private static final int[] VIEW_BUTTON_NAME_IDS = {
		R.string.base_color,
		R.string.today_bg_color,
		R.string.sunday_bg_color,
		R.string.saturday_bg_color,
		R.string.grid_color,
		R.string.inverted_text_color,
		R.string.date_text_color,
		R.string.date_bg_color,
		R.string.minical_text_color,
		R.string.minical_sunday_color,
		R.string.minical_saturday_color,
		R.string.minical_other_month_color
	};

	/**
	 * Widget labels add the two header colors, matching the last two WIDGET_COLOR_KEYS.
	 */
	private static final int[] WIDGET_BUTTON_NAME_IDS = {
		R.string.base_color,
		R.string.today_bg_color,
		R.string.sunday_bg_color,
		R.string.saturday_bg_color,
		R.string.grid_color,
		R.string.inverted_text_color,
		R.string.date_text_color,
		R.string.date_bg_color,
		R.string.minical_text_color,
		R.string.minical_sunday_color,
		R.string.minical_saturday_color,
		R.string.minical_other_month_color,
		R.string.header_color1,
		R.string.header_color2,
	};
	
	private static final String[] VIEW_COLOR_KEYS = {
		"base_color",
		"today_bg_color",
		"sunday_bg_color",
		"saturday_bg_color",
		"grid_color",
		"inverted_text_color",
		"date_text_color",
		"date_bg_color",
		"minical_text_color",
		"minical_sunday_color",
		"minical_saturday_color",
		"minical_other_month_color",
	};

	private static final String[] WIDGET_COLOR_KEYS = {
		"base_color",
		"today_bg_color",
		"sunday_bg_color",
		"saturday_bg_color",
		"grid_color",
		"inverted_text_color",
		"date_text_color",
		"date_bg_color",
		"minical_text_color",
		"minical_sunday_color",
		"minical_saturday_color",
		"minical_other_month_color",
		"header_color1",
		"header_color2",
	};
	
	
	/**
	 * Builds 39 choices from 5% to 195% in steps of 5 (i=0 gives 5, i=38 gives 195). A value that
	 * is not one of them, e.g. 102, leaves selectedIndex at -1, so no item is preselected.
	 */
	public void showRatioList(int value) {

		int cnt= 39;

		fontSizeRatios = new CharSequence[cnt];
		fontSizeRatioNums = new int[cnt];
		for(int i=0; i<cnt; i++){
			fontSizeRatios[i] = ((i+1)*5)+"%";
			fontSizeRatioNums[i]= (i+1)*5;
		}

		int selectedIndex = -1;
		for (int i = 0; i < fontSizeRatioNums.length; i++) {
			if (value == fontSizeRatioNums[i]) {
				selectedIndex = i;
			}
		}

		AlertDialog.Builder alb = new AlertDialog.Builder(WeekThemeEditor.this);
		alb.setTitle("Choose font size");
		alb.setSingleChoiceItems(fontSizeRatios, selectedIndex, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				selectedRatioButton.setText(fontSizeRatios[which]);
				// Only the date button is wired to a theme field; the new ratio stays in memory
				// until Save.
				if (selectedRatioButton == dateFontRatioButton) { theme.dateFontRatio = fontSizeRatioNums[which]; }
				dialog.dismiss();
			}
		});

		// Cancel closes the list and leaves the ratio as it was.
		alb.setNegativeButton("Cancel", null);
		alb.setCancelable(true);
		alb.create().show();
	}
}
