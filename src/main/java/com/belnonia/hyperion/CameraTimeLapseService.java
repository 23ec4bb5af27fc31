/*
 * Handles each time-lapse wake-up on a worker thread by bringing CameraActivity to the front, then
 * releasing the wake lock taken by CameraTimeLapseReceiver.
 */
package com.belnonia.hyperion;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnonia.hyperion.app.CameraActivity;

public class CameraTimeLapseService extends IntentService {
	private static final String LOG_TAG = "CameraTimeLapseService";

	public CameraTimeLapseService() {
		super(LOG_TAG);
	}

	public static Intent createShowCameraIntent(Context context) {
		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		return new Intent(context, CameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(LOG_TAG, "handling timelapse event");
		startActivity(createShowCameraIntent(this));
		// Releases the receiver's wake lock; it runs after startActivity so the device stays awake
		// while the launch is issued.
		CameraTimeLapseReceiver.completeWakefulIntent(intent);
	}
}
