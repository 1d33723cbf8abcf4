/*
 * Dialog that shows a snapshot of a calendar: on creation it renders the given CalendarRender to a
 * bitmap and puts it in the layout's image view.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

public class PreviewDialog extends Dialog {
	
	CalendarRender render;
	
	public PreviewDialog(Context context, CalendarRender render) {
		super(context);
		this.render = render;
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_frame);
		
		ImageView image = (ImageView)findViewById(R.id.image);
		image.setImageBitmap(render.render());
		
	}
}
