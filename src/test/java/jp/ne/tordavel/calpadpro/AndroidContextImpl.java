/*
 * A Robolectric shadow of ContextImpl that overrides two behaviours of the default shadow and
 * defers to it for everything else.
 */
package jp.ne.tordavel.calpadpro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Starts services and sends broadcasts as Android does, where Robolectric's default shadow does
 * not: an implicit service intent is refused only from target SDK 21 on, and an explicit
 * broadcast reaches the named receiver alone, not every receiver whose filter has its action.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class AndroidContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// The choice follows the app's own targetSdkVersion, not the SDK level that the test
		// emulates.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}

	@Override
	@Implementation
	protected void sendBroadcast(Intent intent) {
		// With no component set, the default shadow's matching by action applies.
		if (intent.getComponent() == null) {
			super.sendBroadcast(intent);
			return;
		}
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Receivers are matched by class name only, so every registered instance of that class
			// gets the intent. Each delivery is posted to the main looper and runs when a test
			// idles it.
			if (w.broadcastReceiver.getClass().getName().equals(intent.getComponent().getClassName())) {
				new Handler(Looper.getMainLooper()).post(() -> w.broadcastReceiver.onReceive(w.context, intent));
			}
		}
	}
}
