/*
 * Robolectric tests for two app components. Opening DebugActivity should turn on Utils.debugMode
 * and show a PreviewDialog holding a 300 by 400 widget bitmap whose centre pixel is not 0. A
 * broadcast that names Receiver explicitly should be logged under the calpad tag with its action.
 */
package jp.ne.tordavel.calpadpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugAndReceiverTest {

	@After
	public void tearDown() {
		// Utils.debugMode is a static field that DebugActivity sets, so it is cleared after every
		// test.
		Utils.debugMode = false;
	}

	@Test
	public void debugActivityTurnsOnDebugModeAndPreviewsAWeekWidget() {
		Robolectric.buildActivity(DebugActivity.class).setup();
		assertTrue(Utils.debugMode);
		Dialog preview = ShadowDialog.getLatestDialog();
		assertTrue(preview instanceof PreviewDialog);
		ImageView image = preview.findViewById(R.id.image);
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(300, b.getWidth());
		assertEquals(400, b.getHeight());
		assertNotEquals(0, b.getPixel(150, 200));
	}

	@Test
	public void receiverLogsTheActionItReceives() {
		Application app = RuntimeEnvironment.getApplication();
		// Delivery waits on the main looper, so the looper is idled before the log is read.
		app.sendBroadcast(new Intent("jp.ne.tordavel.calpadpro.PING").setClassName(app, Receiver.class.getName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("calpad").stream()
				.anyMatch(l -> l.msg.endsWith("Receiver#onReceive: jp.ne.tordavel.calpadpro.PING")));
	}
}
