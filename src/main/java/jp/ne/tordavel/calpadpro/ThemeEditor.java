/*
 * Gives theme editor screens one shared way to make color swatch bitmaps, through Utils.
 */
package jp.ne.tordavel.calpadpro;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Base of the theme editor screens.
 */
public abstract class ThemeEditor extends Activity {

	/**
	 * The swatch that a color button shows.
	 */
	protected Bitmap createColorBitmap(int color) {
		return Utils.createColorBitmap(this, color);
	}
}
