/*
 * Broadcast receiver that only logs the action of each intent it gets and does no further work.
 */
package jp.ne.tordavel.calpadpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Utils.log("Receiver#onReceive: " + action);
	}

}
