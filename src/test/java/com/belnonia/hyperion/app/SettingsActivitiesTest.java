/*
 * Robolectric tests that the project and app settings screens write the values picked in their
 * rows when back is pressed. click() and choose() tap rows the way a user would. They idle the
 * main looper around each tap, so dialogs have opened and choices have applied before the next
 * step. Each test then reads the saved project or preferences from storage, not from the activity.
 */
package com.belnonia.hyperion.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.publishers.FacebookPublishOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivitiesTest extends HyperionTestCase {

    /** Taps the preference's row between idles of the main looper. */
    private static Preference click(PreferenceActivity settings, int keyRes) {
        // Idling first lets pending list work run, so the row can be found and clicked.
        shadowOf(getMainLooper()).idle();
        Preference preference = clickPreference(settings, keyRes);
        // Idling afterwards lets the dialog or toggle the tap triggers take effect.
        shadowOf(getMainLooper()).idle();
        return preference;
    }

    /** Taps a list preference's row, then the entry with the value in its dialog. */
    private static void choose(PreferenceActivity settings, int keyRes, String value) {
        ListPreference preference = (ListPreference) click(settings, keyRes);
        // The entry's position in the dialog list; it is -1 when no entry has that value.
        int index = preference.findIndexOfValue(value);
        // Clicks the entry at that position; the row view is passed as null.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void projectSettingsAreSavedIntoTheWorkingProjectOnBack() {
        ProjectSettingsActivity settings = Robolectric.buildActivity(ProjectSettingsActivity.class).setup().get();

        EditTextPreference name = (EditTextPreference) click(settings, R.string.animation_pref_name_key);
        name.getEditText().setText("Sunset");
        // Confirms the name dialog so the typed text is applied.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One tap toggles auto-reverse on, as asserted below.
        click(settings, R.string.animation_pref_autoreverse_key);
        // Speed modes are stored by their ordinal written as a string.
        choose(settings, R.string.animation_pref_speed_key, String.valueOf(SpeedMode.FIXED_DELAY.ordinal()));
        choose(settings, R.string.animation_pref_speed_value_key, "500");
        settings.onBackPressed();

        // Back must finish with RESULT_OK, not only save.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // Invalidating forces the next getInstance to load the saved project.
        app.getWorkingProject().invalidate();
        Project saved = (Project) app.getWorkingProject().getInstance();
        assertEquals("Sunset", saved.getName());
        assertTrue(saved.isAutoReverse());
        assertEquals(SpeedMode.FIXED_DELAY, saved.getSpeedMode());
        // The fixed delay chosen, read back for frame 0.
        assertEquals(500, saved.getDelay(0));
    }

    @Test
    public void appSettingsAreSavedOnBack() throws Exception {
        HyperionPreferences preferences = app.getPreferences();
        // Cleared only in memory; after the reset and back, the stored flag is true again, showing
        // that reset restores it.
        preferences.showMainTutorial = false;
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();

        shadowOf(settings).clickMenuItem(R.id.reset);
        click(settings, R.string.app_settings_facebook_publish_option_key);
        // The video option row in the publish option dialog, which saves as Mp4Video.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_video).performClick();
        click(settings, R.string.app_settings_ga_optout);
        // The version row's summary must end with the installed package's versionName.
        assertTrue(settings.findPreference(settings.getString(R.string.app_settings_app_version_key))
                .getSummary().toString().endsWith(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName));
        settings.onBackPressed();
        // Idles so the save that back triggers has run before storedPreferences() reads it.
        shadowOf(getMainLooper()).idle();

        HyperionPreferences saved = storedPreferences();
        assertEquals(FacebookPublishOption.Mp4Video, saved.facebookPublishOption);
        assertTrue(saved.optOutGoogleAnalytics);
        assertTrue(saved.showMainTutorial);
    }
}
