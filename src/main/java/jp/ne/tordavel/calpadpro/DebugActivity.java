/*
 * Debug activity that turns on Utils.debugMode and at once shows a PreviewDialog of a WeekRender.
 * The render uses the current time, an empty event list, a fixed 300 by 400 size and a
 * "week_widget" CalendarSelector.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.debugMode = true;
        previewWeekWidget();
    }

	private void previewWeekWidget() {
		CalendarSelector calsel = new CalendarSelector("week_widget");
		Time time = new Time();
		time.set(System.currentTimeMillis());
		List<Event> events = new ArrayList<Event>();
		int width = 300;
		int height = 400;
		WeekRender render = new WeekRender(this, time, events, width, height, true, calsel);
		new PreviewDialog(this, render).show();
	}

}
