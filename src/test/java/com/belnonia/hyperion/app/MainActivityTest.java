/*
 * Drives MainActivity under Robolectric against a working project of three JPEG frames. Each test
 * shapes the project or preferences first, then builds the screen with start(). Tests act as a
 * user would: they tap cards, check cards to open the contextual bar through act(), answer dialogs
 * with press() and pick toolbar items with menu(). They then check main.mProject, stored(), files
 * on disk, preferences and started intents. Work that finishes later, such as deleting files or
 * loading card info, is waited for by polling with short sleeps and idle() in bounded loops.
 */
package com.belnonia.hyperion.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.widget.MillisPicker;
import com.belnonia.hyperion.widget.PhotoCard;
import com.belnonia.hyperion.widget.PhotoSetContainer;
import com.belnonia.hyperion.widget.SelectionActionView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's jobs on a working project of three frames, reached through its cards, the
 * multiple-selection action bar, its dialogs and its options menu.
 */
public class MainActivityTest extends HyperionTestCase {

    /**
     * Filled with three frames before each test, and shaped further by some tests before start()
     * hands it to the screen.
     */
    private final Project project = new Project();
    /**
     * Null until start() builds the activity.
     */
    private MainActivity main;

    /**
     * Runs before every test, so each test begins with frames frame0 to frame2 and with both
     * tutorials turned off; the one test that needs the pre-review tutorial turns it back on
     * before start().
     */
    @Before
    public void leaveWorkingProject() throws Exception {
        for (int i = 0; i < 3; i++)
            project.addPhoto(new Photo(jpeg("frame" + i)));
        // While these flags are set, the first tap on a card shows a tutorial instead of acting,
        // as the first-tap test shows.
        HyperionPreferences preferences = app.getPreferences();
        preferences.showMainTutorial = false;
        preferences.showPreReviewTutorial = false;
        preferences.save();
    }

    private void start() {
        // This must come before the activity is built so that setup() finds this project, which is
        // why tests change speed or delays on project before calling start().
        app.getWorkingProject().set(project);
        app.getWorkingProject().invalidate();
        // setup() takes the activity through create, start and resume, and get() returns it.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private PhotoSetContainer cards() {
        return (PhotoSetContainer) main.findViewById(R.id.photo_cards);
    }

    /**
     * Passes the child view, its position and its adapter id, the same three values a real click
     * on a list item reports, so the screen's item-click listener runs as it would for a touch.
     */
    private void tap(int position) {
        cards().performItemClick(cards().getChildAt(position), position, cards().getItemIdAtPosition(position));
    }

    /** Checks the cards, which starts the multiple-selection mode, and picks an action from its bar. */
    private void act(int action, int... positions) {
        for (int position : positions)
            cards().setItemChecked(position, true);
        // The contextual bar exists only once a card is checked, so the cards are checked first;
        // its menu is found inside the ActionBarContextView of the window's decor view, and
        // performIdentifierAction runs the item as if it were tapped.
        find(find(main.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class)
                .getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /**
     * Runs an item of the activity's own toolbar menu, unlike act(), which uses the contextual bar
     * shown during a selection.
     */
    private void menu(int item) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private ImageTransformation moveFrame(int index) {
        // Cloned so the current transformation object is not changed in place; the new value is
        // set back through setImageTransformation, and the returned object lets tests compare by
        // value and by identity.
        ImageTransformation moved = main.mProject.getImageTransformation(index).clone();
        moved.x += 0.1f;
        main.mProject.setImageTransformation(index, moved);
        return moved;
    }

    @Test
    public void photosFromAnotherAppAreAdded() throws Exception {
        start();
        main.findViewById(R.id.btn_add_photos).performClick();
        AlertDialog flyout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The last entry of the add-photos list starts a chooser for another app; its result
        // carries one JPEG URI, taking the project from 3 frames to 4.
        flyout.getListView().performItemClick(null, flyout.getListView().getCount() - 1, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();

        shadowOf(main).receiveResult(chooser.intent, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked"))));
        assertEquals(4, main.mProject.getCount());
        assertEquals(4, stored().getCount());
    }

    @Test
    public void photosFromTheCameraAreAddedByResultAndByTheTimeLapseBroadcast() throws Exception {
        // A camera feature and one camera are declared before start(), so the add-photos list
        // offers the camera as its first entry.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        main.findViewById(R.id.btn_add_photos).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        // The result carries two shots, so 3 + 2 = 5 frames; the broadcast below adds a third for
        // 6, and idle() is needed because LocalBroadcastManager delivers broadcasts on the main
        // looper.
        shadowOf(main).receiveResult(camera.intent, MainActivity.RESULT_OK, shots("shot0", "shot1"));
        assertEquals(5, main.mProject.getCount());
        LocalBroadcastManager.getInstance(app).sendBroadcast(shots("shot2"));
        idle();
        assertEquals(6, stored().getCount());
    }

    /**
     * Builds the same intent shape for both paths: the action string plus an EXTRA_STREAM list
     * holding one file URI per name.
     */
    private Intent shots(String... names) throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names)
            uris.add(Uri.fromFile(jpeg(name)));
        return new Intent("com.belnonia.hyperion.camera-photos").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void firstTapShowsThePreReviewTutorialThenTapsReviewTheFrame() {
        HyperionPreferences preferences = app.getPreferences();
        preferences.showPreReviewTutorial = true;
        preferences.save();
        start();
        // The first tap only shows the tutorial and clears its flag, so no activity starts; the
        // second tap on the same card opens the review screen for frame 1.
        tap(1);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(app.getPreferences().showPreReviewTutorial);

        tap(1);
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(ReviewImageActivity.class.getName(), review.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of reading as frame 0.
        assertEquals(1, review.getIntExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", -1));
    }

    @Test
    public void selectAllCompletesASelectionWithAnUncheckedCard() {
        start();
        for (int i = 0; i < 3; i++)
            cards().setItemChecked(i, true);
        // Unchecking card 2 leaves a partial selection of two, so the click on the selection text
        // has to check every card to reach 3.
        cards().setItemChecked(2, false);
        find(main.getWindow().getDecorView(), SelectionActionView.class).findViewById(R.id.text).performClick();
        assertEquals(3, cards().getCheckedItemCount());
    }

    @Test
    public void copyInsertsCopiesAfterTheLastChecked() {
        start();
        Photo first = main.mProject.getPhoto(0);
        // Frames 0 and 1 are copied and inserted after frame 1, the last one checked, so the
        // copies sit at positions 2 and 3; that gives 3 + 2 = 5 frames, with a new Photo holding
        // frame 0's URI at position 2.
        act(R.id.action_copy, 0, 1);
        assertEquals(5, main.mProject.getCount());
        assertEquals(first.getUri(), main.mProject.getPhoto(2).getUri());
        assertNotSame(first, main.mProject.getPhoto(2));
    }

    @Test
    public void copyAlignmentTakesTheChosenFramesAlignment() {
        start();
        ImageTransformation moved = moveFrame(0);
        // The dialog lists the frames to take an alignment from; entry 0 is the frame moved above,
        // and frame 2 must end with a transformation that is equal to it but a separate object.
        act(R.id.action_copy_alignment, 2);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(moved, main.mProject.getImageTransformation(2));
        assertNotSame(moved, main.mProject.getImageTransformation(2));
    }

    @Test
    public void removeTakesThePhotosOutOfTheProjectOnly() {
        start();
        Photo first = main.mProject.getPhoto(0);
        // Removing frame 0 leaves 2 stored frames, ends the selection and keeps the JPEG on disk,
        // unlike the delete action below.
        act(R.id.action_remove, 0);
        assertEquals(2, stored().getCount());
        assertEquals(0, cards().getCheckedItemCount());
        assertTrue(first.getFile().exists());
    }

    @Test
    public void deleteRemovesTheFileFromTheDevice() throws Exception {
        start();
        Photo first = main.mProject.getPhoto(0);
        act(R.id.action_delete, 0);
        // Confirming starts the deletion; the loop polls for up to 200 × 10 ms, two seconds,
        // calling idle() between sleeps until the count falls below 3.
        press(DialogInterface.BUTTON_POSITIVE);
        for (int i = 0; i < 200 && main.mProject.getCount() == 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(first.getFile().exists());
        assertEquals(2, stored().getCount());
    }

    @Test
    public void resetAlignmentRestoresTheDefault() {
        start();
        moveFrame(1);
        act(R.id.action_reset_alignment, 1);
        // The expected value is computed from the photo itself, so the test holds for whatever
        // default Project derives for that frame.
        assertEquals(Project.getDefaultTransformation(main.mProject.getPhoto(1)), stored().getImageTransformation(1));
    }

    @Test
    public void overlaysOpenForTheCheckedPhoto() {
        start();
        act(R.id.action_overlays, 1);
        Intent overlays = shadowOf(main).getNextStartedActivity();
        assertEquals(1, overlays.getIntExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", -1));
        // Building ImageOverlaysActivity from the started intent and finding it not finishing
        // shows the intent carries what that screen needs to open.
        assertFalse(Robolectric.buildActivity(ImageOverlaysActivity.class, overlays).setup().get().isFinishing());
    }

    @Test
    public void customDelayIsKeptForThatFrame() {
        // CUSTOM_DELAY lets each frame keep its own delay, which the slider on each card changes.
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        start();
        SeekBar slider = (SeekBar) cards().getChildAt(1).findViewById(R.id.seekbar);
        // One DPAD_RIGHT step moves card 1's slider off its start; the new delay must differ from
        // DEFAULT_DELAY, be stored for frame 1 and leave frame 0 at the default.
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int delay = ((PhotoCard) find(cards().getChildAt(1), PhotoCard.class)).getDelay();
        assertTrue(delay != Project.DEFAULT_DELAY);
        assertEquals(delay, stored().getDelay(1));
        assertEquals(Project.DEFAULT_DELAY, stored().getDelay(0));
    }

    @Test
    public void aFramesPickedDelayShowsInTheInfoLine() {
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        start();
        cards().getChildAt(1).findViewById(R.id.label).performClick();
        // The picker is found inside the dialog opened by the card's label and is set to 1500 ms
        // before the dialog is confirmed.
        find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), MillisPicker.class).setValue(1500);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1500, stored().getDelay(1));
        // The info line is rebuilt from the project's duration after the change, so the expected
        // text is computed the same way here instead of being written out.
        assertEquals("3 photos, " + main.getString(R.string.duration_seconds, main.mProject.getDuration(true) / 1000f),
                ((TextView) main.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aCardShowsThePhotosExifDateNotItsFileDate() throws Exception {
        // Frame 0 gets an EXIF date that differs from its file's modified time, so a card that
        // showed the file date would fail the check.
        File photo = project.getPhoto(0).getFile();
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2019:05:04 12:34:56");
        exif.saveAttributes();
        // The modified time is set after saveAttributes, because that call rewrites the file and
        // would move the time again.
        photo.setLastModified(new GregorianCalendar(2021, Calendar.MARCH, 3).getTimeInMillis());
        // The second has only the GPS date and time.
        File gps = project.getPhoto(1).getFile();
        exif = new ExifInterface(gps.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, "2018:03:02");
        exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, "12:00:00");
        exif.saveAttributes();
        gps.setLastModified(new GregorianCalendar(2021, Calendar.MARCH, 3).getTimeInMillis());
        start();
        String info = "", gpsInfo = "";
        // The card's info comes from a loader on a background thread.
        for (int i = 0; i < 200 && (info.isEmpty() || gpsInfo.isEmpty()); i++) {
            Thread.sleep(10);
            idle();
            info = ((TextView) cards().getChildAt(0).findViewById(R.id.image_info)).getText().toString();
            gpsInfo = ((TextView) cards().getChildAt(1).findViewById(R.id.image_info)).getText().toString();
        }
        // The expected strings use the default locale's short date format, so the checks hold in
        // any locale the test runs under.
        assertTrue(info, info.contains(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2019, Calendar.MAY, 4).getTime())));
        assertTrue(gpsInfo, gpsInfo.contains(DateFormat.getDateInstance(DateFormat.SHORT).format(new GregorianCalendar(2018, Calendar.MARCH, 2).getTime())));
    }

    @Test
    public void aFramesDelayPickerAndSliderStayAtItsOwnDelay() {
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        // The delays are set per frame before start(); the 25 ms tolerance in the checks below
        // allows for the picker and the slider snapping to their nearest step.
        int[] delays = {35, 83, 975};
        for (int i = 0; i < 3; i++)
            project.setDelay(i, delays[i]);
        start();
        for (int i = 0; i < 3; i++) {
            // Each opens at the nearest of its choices; the slider is nudged right and back.
            View card = cards().getChildAt(i);
            card.findViewById(R.id.label).performClick();
            assertEquals(delays[i], ((MillisPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getValue(), 25);
            // The negative button closes the picker without changing the delay, so only the slider
            // can move it afterwards.
            press(DialogInterface.BUTTON_NEGATIVE);
            SeekBar slider = (SeekBar) card.findViewById(R.id.seekbar);
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            // Right then left should bring the slider back to its starting step, storing a delay
            // within 25 ms of the original.
            slider.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            assertEquals(delays[i], stored().getDelay(i), 25);
        }
    }

    @Test
    public void thumbnailSizeIsAppliedAndKept() {
        start();
        menu(R.id.action_thumbnail_view_large);
        // Checked on both the container and the preferences, so the size is applied now and also
        // kept.
        assertEquals(PhotoCardThumbnailView.LARGE, cards().getThumbnailView());
        assertEquals(PhotoCardThumbnailView.LARGE, app.getPreferences().thumbnailView);
    }

    @Test
    public void refreshRebindsTheCards() {
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        start();
        // The delay is changed on the project behind the cards' back, so card 0 shows 1000 only if
        // refresh rebinds it.
        main.mProject.setDelay(0, 1000);
        menu(R.id.action_refresh);
        assertEquals(1000, find(cards().getChildAt(0), PhotoCard.class).getDelay());
    }

    @Test
    public void helpShowsTheTutorialAndBackClosesIt() {
        start();
        menu(R.id.action_help);
        ShowcaseView step = find(main.getWindow().getDecorView(), ShowcaseView.class);
        assertTrue(step.isShowing());
        // Back must close the tutorial step and leave the activity running instead of finishing
        // it.
        main.onBackPressed();
        idle();
        assertFalse(step.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void newProjectWithoutSavingStartsEmpty() {
        start();
        menu(R.id.action_project_new);
        // The negative answer declines to save, so no project is stored and the screen moves to an
        // empty project.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, main.mProject.getCount());
        assertEquals(0, stored().getCount());
        assertTrue(app.getProjects().isEmpty());
    }

    @Test
    public void saveAsksForANameFirst() {
        start();
        menu(R.id.action_project_save);
        // An unnamed project makes save ask for a name first; confirming the proposed name stores
        // the project as "Project #1".
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getProjects().contains(main.mProject));
        assertEquals("Project #1", main.mProject.getName());
    }

    @Test
    public void saveAsStoresACopyAndKeepsWorking() {
        // The project is named before start(), so save stores it without a dialog; save-as then
        // adds a second stored project while the screen keeps the one named Beach.
        project.setName("Beach");
        start();
        menu(R.id.action_project_save);
        menu(R.id.action_project_save_as);
        assertEquals(2, app.getProjects().size());
        assertTrue(app.getProjects().contains(main.mProject));
        assertEquals("Beach", main.mProject.getName());
    }

    @Test
    public void deleteProjectRemovesItAndStartsAnEmptyOne() {
        project.setName("Beach");
        start();
        menu(R.id.action_project_save);
        menu(R.id.action_project_delete);
        // Confirming removes the only saved project and leaves the screen on an empty one.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.getProjects().isEmpty());
        assertEquals(0, main.mProject.getCount());
    }

    @Test
    public void aRecreatedScreenLeavesTheProjectsChangesToItsSuccessor() throws Exception {
        // The controller is built here instead of through start(), so the test can recreate the
        // activity while keeping the old info view to check it.
        app.getWorkingProject().set(project);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        TextView before = (TextView) controller.get().findViewById(R.id.info);
        String shown = before.getText().toString();
        controller.recreate();
        idle();
        // A frame added after recreation must leave the old screen's text unchanged and show up on
        // the new screen, whose info text starts with the frame count 4.
        project.addPhoto(new Photo(jpeg("frame3")));
        assertEquals(shown, before.getText().toString());
        assertTrue(((TextView) controller.get().findViewById(R.id.info)).getText().toString().startsWith("4"));
    }
}
