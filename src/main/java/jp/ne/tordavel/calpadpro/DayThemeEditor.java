/*
 * Activity that edits the day widget's colors. onCreate loads the saved DayTheme and inflates one
 * row for each index of the parallel label and key arrays, showing each color as a bitmap on an
 * ImageButton. Tapping a color button opens a ColorPickerDialog, and the chosen color is written
 * into the in-memory theme under the matching key. Save persists the theme and broadcasts the day
 * widget update action so that placed widgets redraw. Reset calls theme.reset() and repaints every
 * swatch. Cancel finishes without calling save.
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

public class DayThemeEditor extends ThemeEditor implements View.OnClickListener,
		ColorPickerDialog.OnColorChoosedListener {
	/**
	 * This array and VIEW_COLOR_KEYS are parallel: index i pairs a label with a theme key, so both
	 * need the same length and order.
	 */
	private static final int[] VIEW_BUTTON_NAME_IDS = {
		R.string.base_color, R.string.base_color2, R.string.date_text_color,
		R.string.week_fg_color, R.string.week_bg_color,
		R.string.sunday_text_color, R.string.saturday_text_color,
		R.string.month_year_fg_color, R.string.month_year_bg_color };
	private static final String[] VIEW_COLOR_KEYS = {
		"base_color", "base_color2", "date_text_color", "week_fg_color",
		"week_bg_color", "sunday_text_color", "saturday_text_color",
		"month_year_fg_color", "month_year_bg_color" };

	/**
	 * The same action that DayWidgetProvider redraws on, and that its midnight alarm sends.
	 */
	private String savedAction = "jp.ne.tordavel.calpadpro.ACTION_DAY_WIDGET_UPDATE";
	private Button selectedRatioButton;
	
	private int[] colorButtonNameIds = VIEW_BUTTON_NAME_IDS;
	private String[] colorKeys = VIEW_COLOR_KEYS;

	private LinearLayout linear;
	private ImageButton[] colorButtons;
	private Button saveButton;
	private Button cancelButton;
	private Button resetButton;
	private ImageButton selectedButton;

	private DayRender.DayTheme theme;

	private Button weekFontRatioButton;
	private Button dateFontRatioButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getDataString();

		theme = new DayRender.DayTheme();
		theme.load(this);
		
		setContentView(R.layout.day_theme_editor);

		setTitle(getString(R.string.theme_editor_title));

		linear = (LinearLayout) findViewById(R.id.LinearLayout00);
		colorButtons = new ImageButton[colorButtonNameIds.length];

		Bundle colorBundle = theme.getBundle();
		// inflate() with a non-null root attaches the row to linear and returns linear itself.
		// getChildAt(i) therefore picks the row just added, which assumes LinearLayout00 starts
		// with no children.
		for (int i = 0; i < colorButtonNameIds.length; i++) {
			// inflate to variable
			LinearLayout rowView = (LinearLayout) getLayoutInflater()
					.inflate(R.layout.color_setting_row, linear);
			// get child with index
			LinearLayout cellView = (LinearLayout) rowView.getChildAt(i);
			TextView text = (TextView) cellView.findViewById(R.id.TextView01);
			ImageButton button = (ImageButton) cellView
					.findViewById(R.id.colorButton);
			button.setOnClickListener(this);
			text.setText(getString(colorButtonNameIds[i]));

			// The initial color is read from the theme Bundle by key. A key missing from getBundle
			// would make Bundle.getInt return 0.
			button.setImageBitmap(createColorBitmap(colorBundle
					.getInt(colorKeys[i])));
			colorButtons[i] = button;
		}

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		resetButton = (Button) findViewById(R.id.reset);
		resetButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		if (v == dateFontRatioButton) {
			selectedRatioButton = dateFontRatioButton;
			showRatioList(theme.dateFontRatio);
		} else if (v == cancelButton) {
			finish();
		} else if (v == saveButton) {
			theme.save(this);
			
			// save to all (including widgets on home screen) with broadcast
			Intent intent = new Intent(savedAction);
			sendBroadcast(intent);
			Toast.makeText(this,
					"Theme saved",
					Toast.LENGTH_SHORT).show();
			finish();
		} else if (v == resetButton) {
			theme.reset();
			Toast.makeText(this,
					getString(R.string.theme_was_reset),
					Toast.LENGTH_SHORT).show();
			loadTheme();
		}
		// Runs after the button chain above. A color button matches none of those buttons, so it
		// falls through to this identity search.
		for (int i = 0; i < colorKeys.length; i++) {
			if (colorButtons[i] == v) {
				selectedButton = (ImageButton) v;
				new ColorPickerDialog(this, this, theme
						.getColorByKey(colorKeys[i])).show();
			}
		}
	}

	private void loadTheme() {
		for (int i = 0; i < colorKeys.length; i++) {
			colorButtons[i].setImageBitmap(createColorBitmap(theme
					.getColorByKey(colorKeys[i])));
		}
	}

	@Override
	public void onColorChoosed(int color) {
		// selectedButton was set in onClick just before the picker opened. The key is found again
		// by looking up that button's position in colorButtons.
		selectedButton.setImageBitmap(createColorBitmap(color));
		for (int i = 0; i < colorButtons.length; i++) {
			if (colorButtons[i] == selectedButton) {
				theme.setColor(colorKeys[i], color);
				break;
			}
		}
	}
	
	private static int[] fontSizeRatioNums;
	private static CharSequence[] fontSizeRatios;

	/**
	 * Builds 39 choices from 5% to 195% in steps of 5. A value of 100 preselects index 19. A value
	 * that is not one of these multiples leaves selected at -1, so no item is checked.
	 */
	public void showRatioList(int value) {
		int cnt = 39;
		fontSizeRatios = new CharSequence[cnt];
		fontSizeRatioNums = new int[cnt];
		
		for (int i = 0; i < cnt; i++) {
			fontSizeRatios[i] = (5 * (i + 1)) + "%";
			fontSizeRatioNums[i] = (5 * (i + 1));
		}
		
		int selected = -1;
		for (int i = 0; i < fontSizeRatioNums.length; i++) {
			if (value == fontSizeRatioNums[i]) {
				selected = i;
			}
		}
		
		AlertDialog.Builder alb = new AlertDialog.Builder(this);
		alb.setTitle("Choose font size");
		alb.setSingleChoiceItems(fontSizeRatios, selected,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes both static arrays, which this call has just rebuilt.
						selectedRatioButton.setText(fontSizeRatios[which]);
						if (selectedRatioButton == dateFontRatioButton) {
							theme.dateFontRatio = fontSizeRatioNums[which];
						}
						dialog.dismiss();
					}
				});
		alb.setNegativeButton("Cancel", null);
		alb.setCancelable(true);
		AlertDialog ad = alb.create();
		ad.show();
	}
}
