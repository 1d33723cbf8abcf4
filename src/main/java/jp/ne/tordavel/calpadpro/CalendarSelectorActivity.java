/*
 * Lets the user reorder and configure the calendars of one display component, named by the
 * launching intent's data string. onCreate loads a CalendarSelector for that component, picks the
 * broadcast action to send after saving, and builds one row per setting with up, down and setup
 * buttons. Up and down change the selector's order and rebuild the rows. Setup opens a
 * CalendarSettingDialog, whose dismissal calls onDismiss here to rebuild again. Save and reset
 * persist through the selector, broadcast the chosen action and close the activity.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class CalendarSelectorActivity extends Activity 
implements View.OnClickListener, CalendarSettingDialog.OnLocalDismissListener {
	private String componentName;
	private String savedAction;
	private CalendarSelector selector;
	private LinearLayout container;
	private TableRow[] rows;
	Buttons[] buttons;
	Button saveButton, resetButton, cancelButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		componentName = intent.getDataString();
		selector = new CalendarSelector(componentName);
		selector.load(this);
		
        // savedAction stays null when the data string matches none of these four names.
        if("month_view".equals(componentName)) {
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_MONTH_VIEW_UPDATE"; 
		} else if("month_widget".equals(componentName)) {
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_MONTH_WIDGET_UPDATE"; 
		} else if("week_view".equals(componentName)) {
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_WEEK_VIEW_UPDATE"; 
		} else if("week_widget".equals(componentName)) {
			savedAction = "jp.ne.tordavel.calpadpro.ACTION_WEEK_WIDGET_UPDATE"; 
		}	
		
		setContentView(R.layout.calendar_selector);
		container = (LinearLayout)findViewById(R.id.container);
		saveButton = (Button)findViewById(R.id.save_button);
		resetButton = (Button)findViewById(R.id.reset_button);
		cancelButton = (Button)findViewById(R.id.cancel_button);
		saveButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		updateList();
	}

	private void updateList() {
		// Rows are found by container.getChildAt(i), so the old rows must be removed first, or the
		// indexes would point at stale rows.
		container.removeAllViews();
		int count = selector.settings.size();
		Utils.log("calendar count = " + count);
		
		buttons = new Buttons[count];
		rows = new TableRow[count];
		Buttons button;
		for(int i=0; i<count; i++) {
			CalendarSelector.Setting s = selector.settings.get(i);
			
			// Inflating with container as root attaches the new row as its last child, which is
			// child i because the container was emptied.
			getLayoutInflater().inflate(R.layout.calendar_selector_row, container);
			rows[i] = (TableRow)container.getChildAt(i);
			getNameView(i).setText(s.calendarName);
			getNameView(i).setTextColor(Color.WHITE);
			getNameView(i).setBackgroundColor(s.color);
			rows[i].setBackgroundColor(s.bgColor);
			
			button = new Buttons();
			button.setting = s;
			button.up = getButton(i, R.id.up_button);
			button.down = getButton(i, R.id.down_button);
			button.setup = getButton(i, R.id.setup_button);
			buttons[i] = button;
			button.up.setOnClickListener(this);
			button.down.setOnClickListener(this);
			button.setup.setOnClickListener(this);
			// The first row cannot move up and the last cannot move down. With a single row, both
			// buttons are disabled.
			if(i == 0) {
				button.up.setEnabled(false);
			}
			if(i == count - 1) {
				button.down.setEnabled(false);
			}
		}
	}

    public void onClick(View v) {
    	Utils.log("onClick");
    	if(v == saveButton) {
    		selector.save(this);
    		Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
    		Intent intent = new Intent(savedAction);
    		sendBroadcast(intent);
    		finish();
    	} else if(v == cancelButton) {
    		finish();
    	} else if(v == resetButton) {
    		selector.reset(this);
    		Toast.makeText(this, R.string.reset_complete, Toast.LENGTH_SHORT).show();
    		updateList();
    		Intent intent = new Intent(savedAction);
    		sendBroadcast(intent);
    		finish();
    	} else {
        	// The buttons array follows the order of selector.settings, so the matching index i is
        	// what up, down and the dialog expect.
        	for(int i=0; i<buttons.length; i++) {
        		if(v == buttons[i].up) {
        			selector.up(i);
        			updateList();
        		} else if(v == buttons[i].down) {
        			selector.down(i);
        			updateList();
        		} else if(v == buttons[i].setup) {
        			// The dialog casts this activity to OnLocalDismissListener and calls onDismiss
        			// when it closes.
        			new CalendarSettingDialog(this, selector, i).show();
        		}
        	}
    	}
    }
	
	private TextView getNameView(int index) {
		return (TextView)rows[index].findViewById(R.id.calendar_name);
	}
    
	private Button getButton(int index, int id) {
		return (Button)rows[index].findViewById(id);
	}
    
	@Override
	public void onDismiss() {
		updateList();
	}

	/**
	 * Groups one row's three buttons with the setting shown in that row.
	 */
	private static class Buttons { 
		CalendarSelector.Setting setting;
		Button up, down, setup;
	}
}
