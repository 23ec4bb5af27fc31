package com.belnonia.hyperion;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.belnonia.FileBoundSerializable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric with the application the manifest names (TestHyperionApplication sets
 * up the host before it starts), and holds the helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HyperionTestCase {

    protected HyperionApplication app;

    @Before
    public void setUpHost() {
        app = (HyperionApplication) RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper run for 300 ms, past Picasso's 200 ms batch. */
    protected static void idle() {
        idle(300);
    }

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Presses a button of the latest dialog, an AlertDialog, then idles. */
    protected static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Taps the preference's row in the settings list, as a user does. */
    protected static Preference clickPreference(PreferenceActivity settings, int keyRes) {
        Preference preference = settings.findPreference(settings.getString(keyRes));
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItem(i) == preference)
                settings.getListView().performItemClick(null, i, rows.getItemId(i));
        return preference;
    }

    /** The first view of the type in the tree, a parent before its children. */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Writes a picture of the size in one colour: a JPEG if the file's name ends in .jpg, else a PNG. */
    protected static File writeImage(File file, int width, int height, int color) throws Exception {
        boolean jpeg = file.getName().endsWith(".jpg");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 90 : 100, out);
        }
        return file;
    }

    /** A 64 x 48 JPEG of that name in the app's files. */
    protected static File jpeg(String name) throws Exception {
        return writeImage(new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".jpg"), 64, 48, 0);
    }

    /** The working project as saved. */
    protected Project stored() {
        return new FileBoundSerializable<>(Project.class, app, "LAST_PROJECT").getInstance();
    }

    /** The settings as saved. */
    protected HyperionPreferences storedPreferences() {
        return new HyperionPreferences(PreferenceManager.getDefaultSharedPreferences(app));
    }

    protected void markMainTutorialSeen() {
        HyperionPreferences preferences = app.getPreferences();
        preferences.showMainTutorial = false;
        preferences.save();
    }
}
