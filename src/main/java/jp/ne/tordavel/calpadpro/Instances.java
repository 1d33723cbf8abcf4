/*
 * Queries calendar instances between begin and end, given in milliseconds and appended as the
 * URI's last two path segments, limited by the calendar selector's clause.
 */
package jp.ne.tordavel.calpadpro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class Instances {
  public static final Uri CONTENT_URI = Uri.parse("content://calendar/instances/when");


  public final static Cursor query(ContentResolver cr, String[] projection,
                                   long begin, long end, String where, String orderBy,
                                   CalendarSelector calendarSelector) {
    Uri.Builder builder = CONTENT_URI.buildUpon();
    ContentUris.appendId(builder, begin);
    ContentUris.appendId(builder, end);
    
    String s;
    // A null or empty where uses the selector's clause alone; any other where adds selected=1 to
    // it.
    if (TextUtils.isEmpty(where)) {
      s = calendarSelector.getWhereClause();
    }
    else {
      s = "("+calendarSelector.getWhereClause()+") AND selected=1";
    }
    
    return cr.query(builder.build(), projection, s, null,
         orderBy == null ? "" : orderBy);

  }
}
