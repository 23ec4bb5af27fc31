/*
 * Forwards each received broadcast to CameraTimeLapseService as a wakeful start, holding a wake
 * lock until the service completes the intent.
 */
package com.belnonia.hyperion;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CameraTimeLapseReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(context, CameraTimeLapseService.class);
		intent.setComponent(new ComponentName(context.getPackageName(),
		  CameraTimeLapseService.class.getName()));
		startWakefulService(context, serviceIntent);
	}
}
