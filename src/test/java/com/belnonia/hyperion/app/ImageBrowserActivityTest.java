/*
 * Tests the device image browser against the platform's MediaProvider, set up under the media
 * authority, after it scans four PNGs under DCIM. Setup writes three photos to DCIM/Camera and one
 * to DCIM/trip with modification times whole days apart, then scans, and AsyncTasks run inline.
 * startBrowser builds the activity from an intent, which is null for plain browsing or the main
 * screen's From device request for picking, and then idles 500 ms. shown reads display names
 * straight from the adapter's cursor, while fromDevice, files and the result hand-off check what a
 * pick adds to the main screen's project.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.providers.media.MediaProvider;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageBrowserActivityTest extends HyperionTestCase {

    /**
     * Kept so that tests can scan files added after setup.
     */
    private MediaProvider media;
    /**
     * DCIM/Camera, where three of the four photos are written.
     */
    private File camera;

    /** DCIM/Camera holds b (newest), a, c; DCIM/trip holds t. Loaders and tasks run when started. */
    @Before
    public void putPhotosOnDevice() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        camera = new File(dcim, "Camera");
        // Days 3, 2 and 1 make b, a, c the newest-first order; t has day 4 but sits in the smaller
        // collection.
        photo(camera, "b.png", 3);
        photo(camera, "a.png", 2);
        photo(camera, "c.png", 1);
        photo(new File(dcim, "trip"), "t.png", 4);
        // The provider is registered before the scan, so the scanned rows are what the browser's
        // queries read.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        media.scan(dcim);
    }

    private static File photo(File folder, String name, int day) throws Exception {
        File file = writeImage(new File(folder, name), 4, 3, 0);
        // Each day adds 86400000 ms to a fixed base, so day 3 comes two days after day 1.
        file.setLastModified(1500000000000L + day * 86400000L);
        return file;
    }

    private static ImageBrowserActivity startBrowser(Intent intent) {
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup().get();
        // Idling 500 ms lets loaders deliver a cursor before the tests assert on it.
        idle(500);
        return browser;
    }

    private static void menu(ImageBrowserActivity browser, int id) {
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(500);
    }

    private static void actionModeItem(ImageBrowserActivity browser, int id) {
        ViewGroup bar = (ViewGroup) browser.findViewById(R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) {
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(id, 0);
            }
        }
        idle(500);
    }

    private static List<String> shown(ImageBrowserActivity browser) {
        List<String> names = new ArrayList<>();
        Cursor rows = browser.getAdapter().getCursor();
        // Moving to -1 first makes the loop start at row 0 even if the cursor was read before.
        for (rows.moveToPosition(-1); rows.moveToNext(); ) {
            names.add(rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)));
        }
        return names;
    }

    private static String caption(ImageBrowserActivity browser) {
        return ((TextView) browser.findViewById(R.id.image_info)).getText().toString();
    }

    /** Opens the add-photos flyout on the main screen and picks From device. */
    private static ShadowActivity.IntentForResult fromDevice(MainActivity main) {
        main.findViewById(R.id.btn_add_photos).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The From device row is found by its text1 label rather than by position, by building
        // each row's view through the adapter.
        for (int i = 0; i < choices.getCount(); i++) {
            View row = choices.getAdapter().getView(i, null, choices);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().equals(main.getString(R.string.from_device))) {
                choices.performItemClick(row, i, i);
            }
        }
        // The click starts the browser for a result; its intent both builds the browser and
        // carries the result back.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static List<File> files(MainActivity main) {
        List<File> files = new ArrayList<>();
        for (Photo photo : main.mProject.getPhotos()) {
            files.add(photo.getFile());
        }
        return files;
    }

    @Test
    public void largestCollectionShownFirst() {
        // With no intent the browser opens on Camera, which has three photos against trip's one,
        // and its caption begins with the name and the count.
        ImageBrowserActivity browser = startBrowser(null);
        assertEquals(Arrays.asList("b.png", "a.png", "c.png"), shown(browser));
        assertTrue(caption(browser), caption(browser).startsWith("Camera: 3"));
    }

    @Test
    public void anotherCollectionChosenIsKept() {
        ImageBrowserActivity browser = startBrowser(null);
        browser.findViewById(R.id.image_info).performClick();
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Row 1 of the collections dialog is expected to be trip.
        View trip = rows.getAdapter().getView(1, null, rows);
        assertEquals("trip", ((TextView) trip.findViewById(android.R.id.text1)).getText().toString());
        rows.performItemClick(trip, 1, 1);
        idle(500);
        assertEquals(Arrays.asList("t.png"), shown(browser));
        assertTrue(caption(browser), caption(browser).startsWith("trip: 1"));

        // A fresh browser still opens on trip, so the choice outlives the first activity.
        assertEquals(Arrays.asList("t.png"), shown(startBrowser(null)));
    }

    @Test
    public void gridAndListViewsWithThumbnailSizes() {
        ImageBrowserActivity browser = startBrowser(null);
        GridView grid = (GridView) browser.findViewById(R.id.grid);
        ListView list = (ListView) browser.findViewById(R.id.list);
        ViewSwitcher switcher = (ViewSwitcher) browser.findViewById(R.id.image_switcher);
        int medium = PhotoCardThumbnailView.MEDIUM.getSize(browser);
        // The adapter is asked for a view directly, with the grid as parent, to read the cell
        // height.
        assertEquals(medium, browser.getAdapter().getView(0, null, grid).getLayoutParams().height);

        menu(browser, R.id.action_thumbnail_view_detailed);
        assertSame(list, switcher.getCurrentView());
        // The list takes over the same adapter and the grid's adapter is cleared.
        assertSame(browser.getAdapter(), list.getAdapter());
        assertNull(grid.getAdapter());
        assertEquals(3, list.getCount());

        menu(browser, R.id.action_thumbnail_view_large);
        assertSame(grid, switcher.getCurrentView());
        assertEquals(PhotoCardThumbnailView.LARGE.getSize(browser), browser.getAdapter().getView(0, null, grid).getLayoutParams().height);
        assertEquals(PhotoCardThumbnailView.LARGE, app.getPreferences().imageGalleryThumbnailView);
    }

    @Test
    public void sortByNameOrDate() {
        ImageBrowserActivity browser = startBrowser(null);
        // Sorting by name gives a, b, c; sorting by creation gives newest first: b (day 3), a (day
        // 2), c (day 1).
        menu(browser, R.id.sort_abc);
        assertEquals(Arrays.asList("a.png", "b.png", "c.png"), shown(browser));
        menu(browser, R.id.sort_created);
        assertEquals(Arrays.asList("b.png", "a.png", "c.png"), shown(browser));
    }

    @Test
    public void refreshShowsNewPhotos() throws Exception {
        ImageBrowserActivity browser = startBrowser(null);
        // d.png (day 5) is scanned into the provider, yet the shown cursor keeps three rows until
        // a refresh.
        media.scan(photo(camera, "d.png", 5));
        assertEquals(3, shown(browser).size());
        menu(browser, R.id.action_refresh);
        // After the refresh d.png leads, being the newest.
        assertEquals(Arrays.asList("d.png", "b.png", "a.png", "c.png"), shown(browser));
    }

    @Test
    public void tapAddsOnePhotoToTheProject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = fromDevice(main);
        ImageBrowserActivity browser = startBrowser(request.intent);
        GridView grid = (GridView) browser.findViewById(R.id.grid);
        // In a pick request, tapping position 1 (a.png) with nothing checked finishes the browser
        // at once with that one photo.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertTrue(browser.isFinishing());

        // Passing the browser's result code and intent to the main screen's request is what adds
        // the photo to mProject.
        shadowOf(main).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(Arrays.asList(new File(camera, "a.png")), files(main));
    }

    @Test
    public void okAddsSeveralPhotosToTheProject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = fromDevice(main);
        ImageBrowserActivity browser = startBrowser(request.intent);
        GridView grid = (GridView) browser.findViewById(R.id.grid);
        // Checking position 0 starts a selection, so the tap on position 2 adds c.png to it
        // instead of returning; OK then returns both.
        grid.setItemChecked(0, true);
        grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
        actionModeItem(browser, R.id.action_ok);
        // Several photos come back as ACTION_SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shadowOf(browser).getResultIntent().getAction());

        shadowOf(main).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        // The photos are added in grid order, b then c.
        assertEquals(Arrays.asList(new File(camera, "b.png"), new File(camera, "c.png")), files(main));
    }

    @Test
    public void deletePhotosFromDevice() {
        ImageBrowserActivity browser = startBrowser(null);
        GridView grid = (GridView) browser.findViewById(R.id.grid);
        // Deleting position 1 (a.png) asks for confirmation; the positive button removes the file,
        // reloads the rows and clears the checked items.
        grid.setItemChecked(1, true);
        actionModeItem(browser, R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertFalse(new File(camera, "a.png").exists());
        assertEquals(Arrays.asList("b.png", "c.png"), shown(browser));
        assertEquals(0, grid.getCheckedItemCount());
    }

    @Test
    public void readPermissionIsRequested() {
        // With read access denied, the browser requests it and shows no rows.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageBrowserActivity browser = startBrowser(null);
        ShadowActivity.PermissionsRequest request = shadowOf(browser).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, browser.getAdapter().getCount());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is delivered by calling onRequestPermissionsResult with the request's own code
        // and permissions.
        browser.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle(500);
        assertEquals(3, shown(browser).size());
    }
}
