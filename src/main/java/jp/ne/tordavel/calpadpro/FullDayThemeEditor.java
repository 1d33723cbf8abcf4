/*
 * Edits the colors of one full-day theme, named by the launching intent's data string. Each color
 * key gets a row with a swatch button; a tap opens a color picker seeded with that key's current
 * color, and the choice is stored in the theme object. Save writes the theme and broadcasts
 * savedAction so open views or widgets reload, Cancel just finishes, and Reset restores the theme
 * and repaints the swatches.
 */
package jp.ne.tordavel.calpadpro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FullDayThemeEditor extends ThemeEditor
                             implements View.OnClickListener,
                                        ColorPickerDialog.OnColorChoosedListener {


  /**
   * Parallel to VIEW_COLOR_KEYS: index i labels the row whose color is kept under key i, so both
   * arrays must keep the same order and length.
   */
  private static final int[] VIEW_BUTTON_NAME_IDS = new int[] {
    R.string.base_color,
    R.string.grid_color,
    R.string.time_color,
    R.string.inverted_text_color,
    R.string.hour_label_box_bg,
    R.string.hour_label_box_fg,
    R.string.future_time_bg,
    R.string.current_time_color,
    R.string.hour_splitter
  };
  
  private static final String[] VIEW_COLOR_KEYS = new String[] {
    "base_color",
    "grid_color",
    "time_color",
    "inverted_text_color",
    "hour_label_box_bg",
    "hour_label_box_fg",
    "future_time_bg",
    "current_time_color",
    "hour_splitter"
  };
  
  /**
   * The same action FullDayActivity listens for, so open day views reload their theme after a
   * save; the day-schedule widgets' own action for full_day_widget.
   */
  private String savedAction = "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_VIEW_UPDATE";
  
  private FullDayRender.FullDayTheme theme;
  private LinearLayout linear;
  private ImageButton[] colorButtons;
  private ImageButton selectedButton;
  private Button saveButton;
  private Button cancelButton;
  private Button resetButton;
 
  private int[] colorButtonNameIds = VIEW_BUTTON_NAME_IDS;
  private String[] colorKeys = VIEW_COLOR_KEYS;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    String themeName = intent.getDataString();
    theme = new FullDayRender.FullDayTheme(themeName);
    // Only the full_day_widget theme switches to the widget action; any other name, null data
    // included, keeps the day-view action.
    if ("full_day_widget".equals(themeName)) {
      savedAction = "jp.ne.tordavel.calpadpro.ACTION_FULL_DAY_WIDGET_UPDATE";
    }
    theme.load(this);
    setContentView(R.layout.full_day_theme_editor);
    setTitle(getString(R.string.theme_editor_title));
    
    linear = (LinearLayout)findViewById(R.id.LinearLayout00);
    colorButtons = new ImageButton[colorButtonNameIds.length];
    Bundle colorBundle = theme.getBundle();

    
    for (int i=0; i<colorButtonNameIds.length; i++) {
      // With a non-null root, inflate attaches the row and returns the root itself, so the new row
      // is child i; this counts on linear holding only these rows, in order.
      LinearLayout row = (LinearLayout)getLayoutInflater().inflate(R.layout.color_setting_row, linear);
      LinearLayout rowLayout = (LinearLayout)row.getChildAt(i);
      TextView text = (TextView)rowLayout.findViewById(R.id.TextView01);
      ImageButton button = (ImageButton)rowLayout.findViewById(R.id.colorButton);
      button.setOnClickListener(this);
      text.setText(getString(colorButtonNameIds[i]));
      button.setImageBitmap(createColorBitmap(colorBundle.getInt(colorKeys[i])));
      colorButtons[i] = button;
    }

    saveButton = (Button)findViewById(R.id.save);
    saveButton.setOnClickListener(this);
    cancelButton = (Button)findViewById(R.id.cancel);
    cancelButton.setOnClickListener(this);
    resetButton = (Button)findViewById(R.id.reset);
    resetButton.setOnClickListener(this);
	} 
  
  public void onClick(View v) {
    if (v==cancelButton) {
      finish();
    }
    else if (v==saveButton) {
      theme.save(this);

      Intent intent = new Intent(savedAction);
      sendBroadcast(intent);
      
      Toast.makeText(this, "Theme saved", Toast.LENGTH_SHORT).show();
      finish();
    }
    else if (v==resetButton) {
      theme.reset();
      Toast.makeText(this, getString(R.string.theme_was_reset), Toast.LENGTH_SHORT).show();
      loadTheme();
    }

    // Also runs after the button branches, but Save, Cancel and Reset are not swatches, so only a
    // swatch tap matches; selectedButton records which row the picker result belongs to.
    for (int i=0; i<colorKeys.length; i++) {
      if (colorButtons[i]==v) {
        selectedButton = (ImageButton)v;
        new ColorPickerDialog(this, this, theme.getColorByKey(colorKeys[i])).show();
      }
    }
  }
  
  
  private void loadTheme() {
    for (int i=0; i<colorKeys.length; i++) {
      colorButtons[i].setImageBitmap(createColorBitmap(
        theme.getColorByKey(colorKeys[i])));
    }
  }
  
  
  public void onColorChoosed(int color) {
    selectedButton.setImageBitmap(createColorBitmap(color));
    // The key is found by matching the button, so the chosen color lands under that row's key.
    for (int i=0; i<colorButtons.length; i++) {
      if (colorButtons[i]==selectedButton) {
        theme.setColor(colorKeys[i], color);
        break;
      }
    }
  }
}
