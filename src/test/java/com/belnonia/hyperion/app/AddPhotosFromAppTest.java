/*
 * Checks that a photo picked through another app's content URI is added to an empty project, and
 * that a URI with no file behind it adds nothing. Gallery is a content provider registered for the
 * authority the tests' URIs use, and its query answers with a single DATA column that points into
 * the Pictures folder. pick drives the main screen: it chooses the flyout's last item and feeds
 * the URI back as the chooser's result. The test then reads the outcome from the working project.
 */
package com.belnonia.hyperion.app;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Project;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddPhotosFromAppTest extends HyperionTestCase {

    /** Another app's pictures: a row names a file of the Pictures folder in its data column. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has only the DATA column, holding a path built from the URI's last
            // segment; for example, .../images/picked.png maps to Pictures/picked.png.
            MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            File file = new File(pictures(), uri.getLastPathSegment());
            // A missing file gives an empty cursor rather than a row with a dead path, which is
            // the case contentUriWithoutAFileAddsNothing checks.
            if (file.exists())
                rows.addRow(new Object[]{file.getPath()});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** Picks "Another app" in the flyout an empty project opens, and returns the app's pick. */
    private Project pick(Uri picked) {
        // The tutorial is switched off before the main screen starts, so the latest alert dialog
        // read below is the add-photos flyout.
        app.getPreferences().showMainTutorial = false;
        // The provider is registered before the pick so that a query on the picked content URI
        // reaches Gallery.
        Robolectric.buildContentProvider(Gallery.class).create("com.example.gallery");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The flyout's last item is taken as "Another app"; clicking it starts a chooser for a
        // result.
        choices.performItemClick(null, choices.getCount() - 1, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // Answering that request with RESULT_OK and the URI as data delivers the pick as if the
        // other app had returned it.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return (Project) app.getWorkingProject().getInstance();
    }

    @Test
    public void pickedContentUriBecomesAPhoto() throws Exception {
        // The file must exist before the pick, because Gallery returns a row only for existing
        // files.
        File file = writeImage(new File(pictures(), "picked.png"), 64, 48, 0);

        Project project = pick(Uri.parse("content://com.example.gallery/images/picked.png"));
        assertEquals(1, project.getCount());
        assertEquals(file, project.getPhoto(0).getFile());
    }

    @Test
    public void contentUriWithoutAFileAddsNothing() {
        assertEquals(0, pick(Uri.parse("content://com.example.gallery/images/missing.png")).getCount());
    }
}
