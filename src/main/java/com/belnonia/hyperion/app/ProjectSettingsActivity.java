/*
 * Edits the working project's settings on a preference screen and writes them back only when the
 * user leaves. onCreate looks up the preferences and routes their changes to onPreferenceChange.
 * loadOptions then copies the project's values in, snapping each number to the nearest list entry.
 * onPreferenceChange refreshes summaries, and when the speed mode changes it rebuilds the speed
 * value list through onSpeedModeChanged and updateSpeedParam. Leaving by back or up runs
 * applyOptions, which copies every preference into the project, saves it and sets RESULT_OK.
 */
package com.belnonia.hyperion.app;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.support.v7.PreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private EditTextPreference mName;
    /**
     * Parent of the speed value preference, which is removed from it and added back as the speed
     * mode changes.
     */
    private PreferenceCategory mPlaybackCategory;
    /**
     * Held as a field so it can still be re-added and read after it has been removed from the
     * screen.
     */
    private ListPreference mSpeedValuePreference;
    private Project mProject;
    private HyperionApplication mApplication;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts every fragment name.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The project is fetched before super.onCreate, so it is already set when the rest of
        // onCreate and loadOptions use it.
        mApplication = HyperionApplication.getLastInstance();
        mProject = mApplication.getWorkingProject().getInstance();

        super.onCreate(savedInstanceState);

        // The casts below assume each key is declared in this XML with the matching preference
        // type.
        addPreferencesFromResource(R.xml.project_settings);

        mName = (EditTextPreference)findPreference(getString(R.string.animation_pref_name_key));
        mName.setOnPreferenceChangeListener(this);

        mPlaybackCategory = (PreferenceCategory)findPreference(getString(R.string.animation_prefcat_playback));

        ListPreference preference;
        preference = (ListPreference)findPreference(getString(R.string.animation_pref_speed_key));
        preference.setOnPreferenceChangeListener(this);

        mSpeedValuePreference = (ListPreference)findPreference(getString(R.string.animation_pref_speed_value_key));
        mSpeedValuePreference.setOnPreferenceChangeListener(this);

        preference = (ListPreference)findPreference(getString(R.string.animation_pref_quality_key));
        preference.setOnPreferenceChangeListener(this);

        preference = (ListPreference)findPreference(getString(R.string.animation_pref_repeat_key));
        preference.setOnPreferenceChangeListener(this);

        preference = (ListPreference)findPreference(getString(R.string.animation_pref_size_key));
        preference.setOnPreferenceChangeListener(this);

        // The checkbox is never cast here because only its change listener is needed.
        findPreference(getString(R.string.animation_pref_autoreverse_key)).setOnPreferenceChangeListener(this);

        // Runs after every listener is attached, because it calls onPreferenceChange directly to
        // fill summaries and build the speed value list.
        loadOptions();
    }

    @Override
    protected void setupActionBar(@NonNull ActionBar actionbar) {
        super.setupActionBar(actionbar);

        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Writes settings and sets the result before the framework finishes the activity, so the
        // caller sees RESULT_OK.
        applyOptions();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button takes the same path as back, so settings are saved either way.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        String stringValue = value == null ? "" : value.toString();
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;
            int index = listPreference.findIndexOfValue(stringValue);
            preference.setSummary(index >= 0 ? ((ListPreference)preference).getEntries()[index] : null);
        } else if (getString(R.string.animation_pref_size_key).equals(preference.getKey())) {
            int size = Integer.parseInt(stringValue);
            preference.setSummary(getString(R.string.image_height, size));
        } else if (getString(R.string.animation_pref_name_key).equals(preference.getKey())) {
            preference.setSummary(TextUtils.isEmpty(stringValue) ? getString(R.string.unnamed_project) :
                    stringValue);
            EditTextPreference p = (EditTextPreference)preference;
            p.setText(stringValue);
        } else if (getString(R.string.animation_pref_autoreverse_key).equals(preference.getKey())) {
            // The checkbox keeps its own summary
        } else
            preference.setSummary(stringValue);

        // Runs after the summary is set, so for the speed value updateSpeedLabel replaces the
        // plain number with a formatted one, e.g. "250" in FIXED_DELAY becomes "0.250 sec".
        if (getString(R.string.animation_pref_speed_key).equals(preference.getKey()))
            onSpeedModeChanged(SpeedMode.fromValue(Integer.parseInt(stringValue)));
        else if (getString(R.string.animation_pref_speed_value_key).equals(preference.getKey()))
            updateSpeedLabel(Integer.parseInt(stringValue), getSpeedMode());

        return true;
    }

    /**
     * setValue does not fire change listeners, so each preference is passed to onPreferenceChange
     * by hand to set its summary. The speed call also rebuilds and loads the speed value list from
     * the project. The checkbox is skipped because it keeps its own summary.
     */
    private void loadOptions() {
        ListPreference speed = (ListPreference)findPreference(getString(R.string.animation_pref_speed_key));
        ListPreference repeat = (ListPreference)findPreference(getString(R.string.animation_pref_repeat_key));
        ListPreference size = (ListPreference)findPreference(getString(R.string.animation_pref_size_key));
        ListPreference quality = (ListPreference)findPreference(getString(R.string.animation_pref_quality_key));
        CheckBoxPreference autoreverse = (CheckBoxPreference)findPreference(getString(R.string.animation_pref_autoreverse_key));

        // The speed list stores the SpeedMode ordinal as a string, which getSpeedMode later parses
        // back.
        speed.setValue(String.valueOf(mProject.getSpeedMode().ordinal()));
        setToNearestValue(repeat, mProject.getRepeat());
        setToNearestValue(size, mProject.getOutputImageSize());
        setToNearestValue(quality, mProject.getQuality());

        autoreverse.setChecked(mProject.isAutoReverse());

        onPreferenceChange(mName, mProject.getName());
        onPreferenceChange(speed, speed.getValue());
        onPreferenceChange(repeat, repeat.getValue());
        onPreferenceChange(size, size.getValue());
        onPreferenceChange(quality, quality.getValue());
    }

    private void applyOptions() {
        // Captured before setSpeed so a switch into CUSTOM_DELAY can be detected below.
        SpeedMode oldSpeed = mProject.getSpeedMode();

        mProject.setName(mName.getText());
        mProject.setSpeed(getSpeedMode(), getSpeedModeValue());
        mProject.setQuality(Integer.parseInt(((ListPreference)findPreference(
                getString(R.string.animation_pref_quality_key))).getValue()));
        mProject.setRepeat(Integer.parseInt(((ListPreference)findPreference(
                getString(R.string.animation_pref_repeat_key))).getValue()));
        mProject.setOutputImageSize(Integer.parseInt(((ListPreference)findPreference(
                getString(R.string.animation_pref_size_key))).getValue()));
        mProject.setAutoReverse(((CheckBoxPreference)findPreference(
                getString(R.string.animation_pref_autoreverse_key))).isChecked());

        // On switching into CUSTOM_DELAY, the first frame's delay is spread to every frame, e.g.
        // 250 ms becomes a constant 250 ms delay. A first delay of 0 falls back to 4 fps instead.
        if (mProject.getSpeedMode() == SpeedMode.CUSTOM_DELAY && mProject.getSpeedMode() != oldSpeed) {
            int delayMillis = mProject.getDelay(0);
            mProject.clearDelays();
            if (delayMillis == 0)
                mProject.setFramerate(4);
            else
                mProject.setConstantDelay(delayMillis);
        }

        // Saved before setResult, so the caller reloads an already saved project.
        mApplication.getWorkingProject().save();
        setResult(RESULT_OK);
    }

    /**
     * Selects the entry equal to value or else the next larger one, clamped to the last entry.
     * Entry values must be integers sorted ascending for binarySearch. For entries 0,1,5,10, value
     * 3 gives -3, so index 2 selects "5", and value 20 gives insertion point 4, clamped to index
     * 3.
     */
    private void setToNearestValue(ListPreference preference, int value) {
        CharSequence[] entryValuesStr = preference.getEntryValues();
        int[] entryValues = new int[entryValuesStr.length];
        for (int i = 0; i < entryValues.length; i++)
            entryValues[i] = Integer.parseInt(entryValuesStr[i].toString());

        int index = Arrays.binarySearch(entryValues, value);
        if (index < 0) {
            // Not found: use the insertion point
            index = -index - 1;
        }
        if (index == entryValues.length)
            index = entryValues.length - 1;

        preference.setValueIndex(index);
    }

    /**
     * Entries must already hold the current mode's values, since the stored value is snapped into
     * them. The summary shows the exact value passed in, not the snapped one. Modes with no case
     * keep the blank title.
     */
    private void updateSpeedLabel(int value, @NonNull SpeedMode speedMode) {
        int hintTextId = R.string.blank;
        switch (speedMode) {
            case FIXED_FRAMERATE:
                hintTextId = R.string.speed_mode_framerate_label;
                break;

            case FIXED_DELAY:
                hintTextId = R.string.speed_mode_delay_label;
                break;

            case FIXED_DURATION:
                hintTextId = R.string.speed_mode_duration_label;
                break;
        }

        ListPreference speedValuePreference = (ListPreference)findPreference(getString(R.string.animation_pref_speed_value_key));
        speedValuePreference.setTitle(hintTextId);
        speedValuePreference.setDialogTitle(hintTextId);
        speedValuePreference.setSummary(getSpeedDisplayValue(speedMode, value));

        setToNearestValue(speedValuePreference, value);
    }

    /**
     * Seeds the value list from the project. FIXED_FRAMERATE uses the rounded framerate,
     * FIXED_DELAY the first frame's delay, and FIXED_DURATION the sum of all delays (three frames
     * of 200 ms give 600). Other modes take no value, so the preference is hidden.
     */
    private void onSpeedModeChanged(SpeedMode mode) {
        int value = 0;
        int photosSize = mProject.getCount();

        switch (mode) {
            case FIXED_FRAMERATE:
                value = Math.round(mProject.getFramerate());
                updateSpeedParam(mode, value, 1, 1000);
                break;

            case FIXED_DELAY:
                value = mProject.getDelay(0);
                updateSpeedParam(mode, value, 0, 60000);
                break;

            case FIXED_DURATION:
                for (int i = 0; i < photosSize; i++)
                    value += mProject.getDelay(i);
                updateSpeedParam(mode, value, 100, 600000);
                break;

            default:
                mPlaybackCategory.removePreference(mSpeedValuePreference);
                break;
        }
    }

    /**
     * Clamps value into [min, max], re-shows the value preference and fills it with entries from
     * min to max. The step grows with the value, so the delay range 0 to 60000 yields 48 entries:
     * 0 to 9, tens to 90, hundreds to 900, thousands to 9000, fives of thousands to 55000, and
     * 60000.
     */
    private void updateSpeedParam(SpeedMode currentMode, int value, int min, int max) {
        if (value < min)
            value = min;
        if (value > max)
            value = max;

        mPlaybackCategory.addPreference(mSpeedValuePreference);

        List<CharSequence> labels = new ArrayList<CharSequence>(50);
        List<CharSequence> values = new ArrayList<CharSequence>(50);

        for (int i = min; i <= max; i += getSpeedValueStep(currentMode, i)) {
            values.add(Integer.toString(i));
            labels.add(getSpeedDisplayValue(currentMode, i));
        }

        mSpeedValuePreference.setEntries(labels.toArray(new CharSequence[labels.size()]));
        mSpeedValuePreference.setEntryValues(values.toArray(new CharSequence[values.size()]));
        // Called after the entries are set, so a clamped delay of 250 snaps to the entry 300.
        updateSpeedLabel(value, currentMode);
    }

    /**
     * Delay and duration are milliseconds shown as seconds, with three decimals under one second
     * ("0.250 sec") and none above ("5 sec"). Other modes show "%d fps". The default locale
     * decides the decimal separator.
     */
    private String getSpeedDisplayValue(SpeedMode mode, int value) {
        String result;

        if (mode == SpeedMode.FIXED_DELAY || mode == SpeedMode.FIXED_DURATION) {
            float secondsValue = ((float)value / 1000.f);
            result = String.format("%." + (value < 1000 ? 3 : 0) + "f sec", secondsValue);
        } else
            result = String.format("%d fps", value);

        return result;
    }

    /**
     * The step is never zero, so the loop in updateSpeedParam always ends. Coarser steps at larger
     * values keep the list short, e.g. 50 fps steps above 100.
     */
    private int getSpeedValueStep(SpeedMode mode, int value) {
        int result;

        if (mode == SpeedMode.FIXED_DELAY || mode == SpeedMode.FIXED_DURATION) {
            if (value < 10)
                result = 1;
            else if (value < 100)
                result = 10;
            else if (value < 1000)
                result = 100;
            else if (value < 10000)
                result = 1000;
            else if (value < 60000)
                result = 5000;
            else
                result = 60000;
        } else {
            if (value < 20)
                result = 1;
            else if (value < 100)
                result = 5;
            else
                result = 50;
        }
        return result;
    }

    private SpeedMode getSpeedMode() {
        // Parses the stored ordinal string written by loadOptions or chosen from the list.
        return SpeedMode.fromValue(Integer.parseInt((((ListPreference)findPreference(
                getString(R.string.animation_pref_speed_key))).getValue())));
    }

    /**
     * Returns 0 for CUSTOM_DELAY, and also when the stored value is null or not a number, since
     * parseInt throws NumberFormatException for both.
     */
    private int getSpeedModeValue() {
        int value = 0;

        SpeedMode mode = getSpeedMode();
        if (mode != SpeedMode.CUSTOM_DELAY) {
            try { value = Integer.parseInt(mSpeedValuePreference.getValue()); }
            catch (NumberFormatException e) {}
        }

        return value;
    }

}
