/*
 * Edits the app-wide HyperionPreferences object held by the application. onCreate loads the
 * settings XML, nests the about XML under its about group, and calls readPreferences to set the
 * analytics checkbox and summaries. onPreferenceChange is also called directly to refresh
 * summaries after the Facebook option picker, Imgur sign-in or unlink, and reset. Those edits
 * change the object only in memory; applyOptions, run from onBackPressed (which the up button also
 * calls), copies the checkbox states into it, saves it and logs an analytics event.
 */
package com.belnonia.hyperion.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.publishers.FacebookPublishOption;
import com.belnonia.hyperion.publishers.imgur.ImgurApi;
import com.belnonia.hyperion.widget.FacebookPublishOptionPicker;
import com.belnonia.support.v7.PreferenceActivity;

public class AppSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	private CheckBoxPreference mShowTutorials;
	private CheckBoxPreference mAllowGA;
	private Preference mFacebookPublishOption;
	private Preference mImgurAccount;
	private HyperionPreferences mPreferences;

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// A null value becomes an empty string. For list preferences the summary is the label of
		// the matching entry, or it is cleared when no entry matches.
		String value = newValue == null ? "" : newValue.toString();

		// store the new value in the description
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			int index = listPreference.findIndexOfValue(value);
			preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
		}
		else {
			// The value is cast to FacebookPublishOption; readPreferences and the picker both pass
			// that type.
			if (mFacebookPublishOption.getKey().equals(preference.getKey()) && newValue != null) {
				switch ((FacebookPublishOption) newValue) {
					case Unset:
						value = "(not yet set)";
						break;
					case Mp4Video:
						value = getString(R.string.post_as_video);
						break;
					case ImgurAnonymous:
						value = getString(R.string.share_anonymously);
						break;
					case ImgurAuthenticated:
						value = getString(R.string.share_via_imgur);
						break;
				}
			}
			else if (mImgurAccount.getKey().equals(preference.getKey())) {
				// Any value that is not an access token, such as the null passed after unlinking,
				// is looked up as null, and an empty username shows "(not linked)".
				value = ImgurApi.getUsername(newValue instanceof OAuth2AccessToken ? (OAuth2AccessToken) newValue : null);
				if (TextUtils.isEmpty(value)) {
					value = "(not linked)";
				}
			}

			preference.setSummary(value);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		// Settings are applied and saved before the activity closes, so leaving by back or up
		// keeps the changes.
		applyOptions();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.app_settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
			case R.id.reset:
				// Restores only the two output directories and the Facebook option from a fresh
				// defaults object, and turns tutorials back on. The analytics opt-out and the
				// Imgur token are kept. Nothing is saved until applyOptions runs.
				HyperionPreferences preferenceDefaults = new HyperionPreferences();
				mPreferences.imageOutputDirectory = preferenceDefaults.imageOutputDirectory;
				mPreferences.videoOutputDirectory = preferenceDefaults.videoOutputDirectory;
				mPreferences.facebookPublishOption = preferenceDefaults.facebookPublishOption;
				mPreferences.resetShowTutorials();
				mShowTutorials.setChecked(true);
				this.readPreferences();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		// A selection writes the option into the preferences first, then refreshes the summary
		// from it.
		if (mFacebookPublishOption.getKey().equals(preference.getKey())) {
			FacebookPublishOptionPicker.showDialog(
					this,
					new FacebookPublishOptionPicker.FacebookPublishOptionPickerListener() {
						@Override
						public void onSelected(@NonNull FacebookPublishOption option) {
							mPreferences.facebookPublishOption = option;
							onPreferenceChange(preference, option);
						}

						@Override
						public void onCancelled() {
						}
					});

			return true;
		}

		if (mImgurAccount.getKey().equals(preference.getKey())) {
			// With no token, a tap starts sign-in; with a token, it asks whether to unlink.
			if (mPreferences.imgurAccessToken == null) {
				// only if online
				if (HyperionApplication.getLastInstance().notifyIfNoInternet(this)) {
					ImgurApi imgurApi = HyperionApplication.getLastInstance().getImgurApi();
					imgurApi.authenticate(this, new ImgurApi.AuthenticationListener() {
						@Override
						public void onAuthenticated(ImgurApi api) {
							// The token and rate limits are kept in memory and saved later by
							// applyOptions.
							mPreferences.imgurAccessToken = api.getAccessToken();
							mPreferences.imgurRateLimits = api.getRateLimits();
							onPreferenceChange(preference, mPreferences.imgurAccessToken);
						}

						@Override
						public void onError(ImgurApi api, @NonNull Throwable error) {
							new AlertDialog.Builder(AppSettingsActivity.this)
									.setTitle("Failed to authenticate with Imgur")
									.setMessage(error.getLocalizedMessage())
									.show();
						}

						@Override
						public void onCancel(ImgurApi api) {
						}
					});
				}
			}
			else {
				new AlertDialog.Builder(this)
						.setTitle(mImgurAccount.getTitle())
						.setCancelable(true)
						.setMessage("Unlink this Imgur account? You'll have to log on again if you want to post to Facebook.")
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton("Unlink", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clears both the stored token and the API's token so the two stay
								// consistent, then refreshes the summary to "(not linked)".
								mPreferences.imgurAccessToken = null;
								HyperionApplication.getLastInstance().getImgurApi().setAccessToken(null);
								onPreferenceChange(preference, null);
							}
						})
						.show();
				return true;
			}
		}

		// The click always counts as handled, whether or not a dialog was shown.
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPreferences = HyperionApplication.getLastInstance().getPreferences();
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.app_settings);

		PreferenceGroup about = (PreferenceGroup) findPreference(getString(R.string.app_settings_about_key));
		// Moves the about entries under the about group rather than leaving them at the top level.
		addPreferencesFromResource(R.xml.about, about);
		Preference version = about.findPreference(getString(R.string.app_settings_app_version_key));
		version.setSummary("by " + getString(R.string.company_name) + "\n" + getAppVersion());

		mFacebookPublishOption = findPreference(getString(R.string.app_settings_facebook_publish_option_key));
		mFacebookPublishOption.setOnPreferenceClickListener(this);

		mImgurAccount = findPreference(getString(R.string.app_settings_imgur_account));
		mImgurAccount.setOnPreferenceClickListener(this);

		mShowTutorials = (CheckBoxPreference) findPreference(getString(R.string.app_settings_show_tutorials_key));
		mAllowGA = (CheckBoxPreference) findPreference(getString(R.string.app_settings_ga_optout));

		this.readPreferences();
	}

	@Override
	protected void setupActionBar(@NonNull ActionBar actionBar) {
		super.setupActionBar(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void readPreferences() {
		mAllowGA.setChecked(!mPreferences.optOutGoogleAnalytics);
		onPreferenceChange(mFacebookPublishOption, mPreferences.facebookPublishOption);
		onPreferenceChange(mImgurAccount, mPreferences.imgurAccessToken);
	}

	/**
	 * Inflates the resource at the top level, then moves each newly added preference, always found
	 * at index preferenceCount, into newParent. For example, with 5 existing entries and 3 added,
	 * index 5 is moved three times until the count is back to 5.
	 */
	private void addPreferencesFromResource(int id, PreferenceGroup newParent) {
		PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		int preferenceCount = preferenceScreen.getPreferenceCount();
		this.addPreferencesFromResource(id);
		while (preferenceScreen.getPreferenceCount() > preferenceCount) {
			Preference preference = preferenceScreen.getPreference(preferenceCount);
			preferenceScreen.removePreference(preference);
			newParent.addPreference(preference);
		}
	}

	/**
	 * Returns an empty string when there is no package manager or the package name is not found.
	 */
	private String getAppVersion() {
		try {
			PackageManager manager = getPackageManager();
			if (manager != null) {
				PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
				return info.versionName;
			}
		}
		catch (PackageManager.NameNotFoundException ignore) {
		}
		return "";
	}

	private void applyOptions() {
		// getStoragePath is called with true for the image directory and false for the video one.
		mPreferences.imageOutputDirectory = HyperionPreferences.getStoragePath(true);
		mPreferences.videoOutputDirectory = HyperionPreferences.getStoragePath(false);
		mPreferences.optOutGoogleAnalytics = !mAllowGA.isChecked();
		// Analytics collection is enabled only outside debug builds and when the user has not
		// opted out.
		HyperionApplication.getLastInstance().getAnalytics().setAnalyticsCollectionEnabled(!HyperionPreferences.debug && !mPreferences.optOutGoogleAnalytics);

		// A checked box resets the tutorial flags; an unchecked one leaves them as they are.
		if (mShowTutorials.isChecked()) {
			mPreferences.resetShowTutorials();
		}

		mPreferences.save();
		setResult(RESULT_OK);

		Bundle analyticsData = new Bundle();
		analyticsData.putString("activity", getLocalClassName());
		HyperionApplication.getLastInstance().getAnalytics().logEvent("changed_settings", analyticsData);
	}
}
