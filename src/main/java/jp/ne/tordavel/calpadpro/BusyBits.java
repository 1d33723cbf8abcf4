/*
 * Declares three column-name constants and a query over a day range; as shown, query ignores its
 * arguments and always returns null.
 */
package jp.ne.tordavel.calpadpro;

import android.content.ContentResolver;
import android.database.Cursor;

public class BusyBits {

	public static final String DAY = "";

	public static final String ALL_DAY_COUNT = "";
	
	public static final String BUSYBITS = "";
	
	public static Cursor query(ContentResolver cr, int begin, int end) {
		return null;
	}
}
