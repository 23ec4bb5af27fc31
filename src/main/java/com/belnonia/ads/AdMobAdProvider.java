/*
 * Shows an AdMob banner as a Fragment and also implements the AdProvider contract, so hosts can
 * drive it directly or through fragment callbacks. The ad unit ID, test device list and enabled
 * flag are static, so they apply to every instance and must be set before create. The fragment's
 * lifecycle calls map onto the provider methods: onCreateView builds the view, onStart loads the
 * ad, and onResume, onPause and onDestroy forward to the AdView.
 */
package com.belnonia.ads;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belnonia.Application;

import java.util.ArrayList;
import java.util.List;

public class AdMobAdProvider extends Fragment implements AdProvider {
	private static final String GPS_MISSING_SHOWN_KEY = "GPS_MISSING_SHOWN";

	/**
	 * Static and appended to without removal, so a device added once stays in every later request
	 * from any instance.
	 */
	private static List<String> mTestDeviceIds = new ArrayList<String>();
	@Nullable
	private static String mAdMobId;
	private static boolean mEnabled = true;

	public static void addTestDevice(@NonNull String deviceId) {
		mTestDeviceIds.add(deviceId);
	}
	public static void setAdMobId(@StringRes int adMobIdResId) {
		setAdMobId(Application.getLastInstance().getString(adMobIdResId));
	}
	public static void setAdMobId(@Nullable String adMobId) {
		mAdMobId = adMobId;
	}
	public static boolean isEnabled() {
		return mEnabled;
	}
	public static void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	private AdView mAdView;
	private boolean mLoaded;

	@Override
	public void verifyPrerequisites(@NonNull Activity activity, int verifyRequestCode) {
		// The flag lives in this activity's private preferences, so another activity can show the
		// dialog again.
		SharedPreferences mainPreferences = activity.getPreferences(Context.MODE_PRIVATE);
		if(!mainPreferences.getBoolean(GPS_MISSING_SHOWN_KEY, false)) {
			int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
			// The flag is written only after a failure, so the dialog appears at most once while a
			// device with Play Services keeps being checked.
			if (result != ConnectionResult.SUCCESS) {
				GoogleApiAvailability.getInstance().getErrorDialog(activity, result, verifyRequestCode).show();
				SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
				editor.putBoolean(GPS_MISSING_SHOWN_KEY, true);
				editor.apply();
			}
		}
	}

	@NonNull
	@Override
	public View create(@NonNull Activity activity) {
		if (mAdMobId == null) {
			throw new IllegalStateException("No AdMob ID provided");
		}
		// The view is built once per fragment and reused, so later calls return the same AdView
		// with its original ad unit ID.
		if (mAdView == null) {
			mAdView = new AdView(activity.getApplicationContext());
			mAdView.setAdSize(AdSize.SMART_BANNER);
			mAdView.setAdUnitId(mAdMobId);
			// A disabled view is still built and kept in the layout, only made fully transparent.
			if (!mEnabled) {
				mAdView.setAlpha(0f);
			}
		}
		return mAdView;
	}

	@Override
	public void start() {
		if(mAdView == null) {
			throw new IllegalStateException("Ad view not created yet");
		}
		// mLoaded is never reset, so each instance loads at most one ad; when disabled, nothing is
		// requested.
		if(!mLoaded && mEnabled) {
			AdRequest.Builder builder = new AdRequest.Builder();
			builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			for(String deviceId : mTestDeviceIds) {
				builder.addTestDevice(deviceId);
			}
			mAdView.loadAd(builder.build());
			mLoaded = true;
		}
	}

	@Override
	public void resume() {
		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void pause() {
		if (mAdView != null) {
			mAdView.pause();
		}
	}

	@Override
	public void destroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return create(getActivity());
	}

	@Override
	public void onStart() {
		// The null check avoids the not-created exception, and any other runtime error from
		// loading is logged instead of crashing the host.
		if (mAdView != null) {
			try {
				start();
			} catch (RuntimeException ex) {
				Log.e("AdMobAdProvider", "Failed to start AdMob", ex);
			}
		}
		super.onStart();
	}

	@Override
	public void onResume() {
		// The request code falls in 1000..1999: Math.random() gives [0,1), times 1000 and
		// truncated gives 0..999, plus 1000.
		verifyPrerequisites(getActivity(), (int) (Math.random() * 1000) + 1000);
		resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		destroy();
		super.onDestroy();
	}
}
