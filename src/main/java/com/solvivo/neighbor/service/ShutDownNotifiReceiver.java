/*
 * Stops NotifiService on any broadcast it receives; the service's onDestroy then saves the
 * watermarks, clears notifications and cancels polling.
 */
package com.solvivo.neighbor.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutDownNotifiReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, NotifiService.class);
		context.stopService(serviceIntent);
	}

}
