/*
 * Hands each received broadcast to App.enqueueIntent when App.isDeviceSecured passes; otherwise it
 * logs the refusal to Logcat and the status file.
 */
package com.symbol.selfdiagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SESReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!App.isDeviceSecured(context)) {
			Log.d("SESReceiver ", "Device is not symbol secured!");
			App.logMessage("Device is not symbol secured!", true);
		} else {
			App.enqueueIntent(intent);
		}
	}
}
