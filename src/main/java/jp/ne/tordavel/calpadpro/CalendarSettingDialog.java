/*
 * Edits one calendar setting's background colour and show-event flag. Edits are held in bgColor
 * and the check box until the dismiss button copies them into the Setting shared with the
 * selector; cancelling leaves the Setting unchanged. Every close ends in onDismiss, which notifies
 * the opening context so it can redraw its list. The context must therefore implement
 * OnLocalDismissListener.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

public class CalendarSettingDialog extends Dialog 
implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, View.OnClickListener,
		ColorPickerDialog.OnColorChoosedListener {
	CalendarSelector.Setting setting;
	CalendarSelector selector;
	OnLocalDismissListener onLocalDismissListener;
	int index;
	int bgColor;
	
	ImageButton bgColorButton;
	Button clearBgButton, dismissButton, cancelButton;
	CheckBox showEventCheck;
	
	public CalendarSettingDialog(Context context, CalendarSelector selector, int index) {
		super(context);
		this.selector = selector;
		this.index = index;
		setting = selector.settings.get(index);
		bgColor = setting.bgColor;
		// This cast throws ClassCastException if the context does not implement
		// OnLocalDismissListener.
		onLocalDismissListener = (OnLocalDismissListener)context;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	setContentView(R.layout.calendar_setting_form);
    	setTitle(setting.calendarName);
    	setCancelable(true);
    	setOnDismissListener(this);
    	setOnCancelListener(this);
		bgColorButton = (ImageButton)findViewById(R.id.bg_color_button);
		clearBgButton = (Button)findViewById(R.id.clear_bg_button);
		showEventCheck = (CheckBox)findViewById(R.id.show_event);
		dismissButton = (Button)findViewById(R.id.dismiss);
		cancelButton = (Button)findViewById(R.id.cancel);
		
		bgColorButton.setOnClickListener(this);
		clearBgButton.setOnClickListener(this);
		dismissButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Reuses the colour callback to draw the preview bitmap and set the clear button's state.
		// It needs both buttons, so it must run after the findViewById calls.
		onColorChoosed(bgColor);
		showEventCheck.setChecked(setting.showEvent);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Android's cancel also dismisses the dialog, so the listener refreshes after a cancel
		// too.
		onLocalDismissListener.onDismiss();
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel();
	}

	public void onClick(View v) {
		if(v == bgColorButton) {
			// The picker reports back through onColorChoosed, which changes only the local bgColor
			// until the dismiss button is pressed.
			new ColorPickerDialog(getContext(), this, bgColor).show();
		} else if(v == dismissButton) {
			setting.showEvent = showEventCheck.isChecked();
			setting.bgColor = bgColor;
			dismiss();
		} else if(v == cancelButton) {
			cancel();
		} else if(v == clearBgButton) {
			// Colour 0 stands for no background; onColorChoosed disables the clear button while
			// bgColor is 0.
			onColorChoosed(0);
		}
	}

	@Override
	public void onColorChoosed(int color) {
		bgColor = color;
		bgColorButton.setImageBitmap(Utils.createColorBitmap(getContext(), bgColor));
		if(color == 0) {
			clearBgButton.setEnabled(false);
		} else {
			clearBgButton.setEnabled(true);
		}
	}

	public interface OnLocalDismissListener {
		void onDismiss();
	}
}
