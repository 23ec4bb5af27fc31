/*
 * Robolectric tests of the frame review screen, each opened on the second frame of a three-frame
 * project built fresh before every test. open() puts that project into the working project, starts
 * the main screen, and taps its second card. It then builds the review activity from the intent
 * that tap started, and waits until the photo is drawn. Tests drive the screen through toolbar
 * menu items, button-panel children, the zoom control and touch events. They then read the saved
 * alignment back through leave(), which presses back and reloads the project from storage. Any
 * step that turns the photo is followed by shown(), because the image reloads with its width and
 * height swapped.
 */
package com.belnonia.hyperion.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.widget.*;

import com.belnonia.hyperion.*;
import com.belnonia.hyperion.widget.PhotoSetContainer;
import com.belnonia.hyperion.widget.ReferenceGrid;
import com.ortiz.touch.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The review screen, opened by a tap on the second of three cards of the main screen. */
public class ReviewImageActivityTest extends HyperionTestCase {

    /**
     * The in-memory project handed to the working project; tests read its starting values, while
     * stored() shows what the screen saved.
     */
    private Project project;
    /**
     * Set by open(); every test that touches the screen calls open() first.
     */
    private ReviewImageActivity review;

    /**
     * Wraps the file that jpeg(name) returns in a Photo.
     */
    static Photo photo(String name) throws Exception {
        return new Photo(jpeg(name));
    }

    /** A project of three frames, with the main screen's tutorials seen. */
    static Project threeFrames(HyperionApplication app) throws Exception {
        // Frames are added in order, so index 1 is the second card that open() taps.
        Project project = new Project();
        for (int i = 0; i < 3; i++)
            project.addPhoto(photo("frame" + i));
        HyperionPreferences preferences = app.getPreferences();
        // The chained assignment clears both tutorial flags, so no tutorial covers the screens the
        // tests tap.
        preferences.showMainTutorial = preferences.showPreReviewTutorial = false;
        // Saved rather than only set, so activities that load preferences afterwards see the flags
        // cleared.
        preferences.save();
        return project;
    }

    @Before
    public void leaveThreeFrames() throws Exception {
        project = threeFrames(app);
    }

    private void open() throws Exception {
        // Set before MainActivity is built, so its cards show these three frames.
        app.getWorkingProject().set(project);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets posted layout work run, so the card container has children to click.
        idle();
        PhotoSetContainer cards = (PhotoSetContainer) main.findViewById(R.id.photo_cards);
        // Position 1 picks the second frame, the index that leave() and
        // stored().getImageTransformation(1) read back.
        cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));
        // Under Robolectric the click only records the started intent; building the review
        // activity from it passes along whatever the main screen put in it.
        review = Robolectric.buildActivity(ReviewImageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // 64 is the upright width of the test photo.
        shown(64);
    }

    /** Waits for Picasso to show the photo at the given width (48 when turned). */
    private void shown(int width) throws Exception {
        // At most 50 tries, each sleeping 100 ms and then idling, about 5 s in all; on timeout it
        // returns quietly and the later assertions fail instead.
        for (int i = 0; i < 50; i++, Thread.sleep(100), idle()) {
            Drawable drawable = ((ImageView) review.findViewById(R.id.image)).getDrawable();
            // Matching the width, not just a non-null drawable, tells the turned image (48 wide)
            // from the upright one (64), so a stale drawable from before a rotation does not
            // count.
            if (drawable != null && drawable.getIntrinsicWidth() == width)
                return;
        }
    }

    /**
     * Runs the toolbar item as a tap would, then idles so work the item posts has run before the
     * test checks anything.
     */
    private void menu(int item) {
        ((Toolbar) review.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /**
     * Picks a child by position, so it depends on layout order; in button_panel, child 0 steps
     * back and child 2 steps forward, as nextAndPreviousSaveAndWrapAround shows.
     */
    private void click(int id, int child) {
        ((ViewGroup) review.findViewById(id)).getChildAt(child).performClick();
    }

    private void touch(int id, int action, float x) {
        View view = review.findViewById(id);
        // A single-pointer event at the given x and the view's vertical centre, with zero times
        // and meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    /** The second frame's alignment, saved by leaving. */
    private ImageTransformation leave() {
        // The back press saves the project; the activity object stays usable afterwards, so tests
        // call leave() more than once in a row.
        review.onBackPressed();
        return stored().getImageTransformation(1);
    }

    @Test
    public void draggingThePhotoMovesTheCrop() throws Exception {
        open();
        // The crop's x before the drag, to compare with the saved value.
        float x = project.getImageTransformation(1).x;
        // A 10 px drag to the left, from x 200 to 190.
        touch(R.id.image, MotionEvent.ACTION_DOWN, 200);
        touch(R.id.image, MotionEvent.ACTION_MOVE, 190);
        touch(R.id.image, MotionEvent.ACTION_UP, 190);
        // A leftward drag must raise the saved x by more than 0.005.
        assertTrue(leave().x > x + 0.005f);
    }

    @Test
    public void theZoomControlZoomsIn() throws Exception {
        open();
        float width = project.getImageTransformation(1).width;
        // Child 1 of the zoom control zooms in; a starting width of 1.0 should save as about 1.0 /
        // 1.1 = 0.909, within 0.02.
        click(R.id.zoom_control, 1);
        assertEquals(width / 1.1f, leave().width, 0.02f);
    }

    @Test
    public void rotateMenuItemsAndTheReferenceRotationTurnTheFrame() throws Exception {
        // The reference frame is turned 180 degrees so that copying its rotation shows up.
        project.getImageTransformation(0).orientation = 180;
        project.setReferenceIndex(0);
        open();
        menu(R.id.action_copy_rot_from_ref_xform);
        assertEquals(180, leave().orientation);
        // From 180: left gives 90, then right twice gives 180 and 270.
        menu(R.id.action_rotate_left);
        menu(R.id.action_rotate_right);
        menu(R.id.action_rotate_right);
        assertEquals(270, leave().orientation);
    }

    @Test
    public void copyAlignmentFromPreviousNextAndReference() throws Exception {
        // Compound assignment both shifts frames 0 and 2 and keeps the shifted values: frame 0 is
        // 0.1 further right, frame 2 is 0.1 further left.
        float previous = project.getImageTransformation(0).x += 0.1f, next = project.getImageTransformation(2).x -= 0.1f;
        project.setReferenceIndex(0);
        open();
        menu(R.id.action_copy_next_xform);
        assertEquals(next, leave().x, 0.01f);
        menu(R.id.action_copy_prev_xform);
        assertEquals(previous, leave().x, 0.01f);
        // Copying from the next frame and then from the reference (frame 0) must end on the
        // reference's x, so the later copy wins.
        menu(R.id.action_copy_next_xform);
        menu(R.id.action_copy_from_ref_xform);
        assertEquals(previous, leave().x, 0.01f);
    }

    @Test
    public void resetTranslationAndRotationRestoreTheStoredAlignment() throws Exception {
        open();
        float width = project.getImageTransformation(1).width;
        // Zooms in first, so the width check shows that resetting the translation also undoes the
        // zoom.
        click(R.id.zoom_control, 1);
        menu(R.id.action_reset_translation);
        menu(R.id.action_rotate_right);
        // The turned photo loads 48 wide; waiting for it keeps the rotation reset from racing the
        // reload.
        shown(48);
        menu(R.id.action_reset_rotation);
        shown(64);
        assertEquals(width, leave().width, 0.01f);
        // A second back press saves again; orientation is back to 0 after right-then-reset.
        assertEquals(0, leave().orientation);
    }

    @Test
    public void thePhotoIsDrawnWhereTheViewPlacesIt() throws Exception {
        // Rewrites the opened frame as a plain white 64 by 48 image, so any pixel inside the photo
        // reads white.
        writeImage(project.getPhoto(1).getFile(), 64, 48, Color.WHITE);
        open();
        TouchImageView image = (TouchImageView) review.findViewById(R.id.image);
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into an offscreen bitmap the same size as the view.
        image.draw(new Canvas(drawn));
        Rect placed = new Rect();
        // The rectangle where the view says the photo lands after its own scaling and offset.
        image.getEffectiveDrawingRect(placed);
        assertEquals(Color.WHITE, drawn.getPixel(placed.left + 2, placed.top + 2));
        assertEquals(Color.WHITE, drawn.getPixel(placed.right - 3, placed.bottom - 3));
    }

    @Test
    public void gridLinesArePickedAndKept() throws Exception {
        open();
        menu(R.id.action_adjust_grid);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // setValue does not notify the listener, so the next line calls it by hand with old value
        // 5 and new value 3.
        picker.setValue(3);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 5, 3);
        press(BUTTON_POSITIVE);
        // Both the grid view and the saved preference must hold the 3 chosen in the picker.
        assertEquals(3, ((ReferenceGrid) review.findViewById(R.id.grid)).getLines());
        assertEquals(3, app.getPreferences().reviewReferenceGrid);
    }

    @Test
    public void opacitySliderFadesThePhotoOverThePreviousFrame() throws Exception {
        open();
        SeekBar slider = (SeekBar) review.findViewById(R.id.opacity_slider);
        // An x 10% of the way along the track, measured between the left and right paddings.
        float x = slider.getPaddingLeft() + 0.1f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        touch(R.id.opacity_slider, MotionEvent.ACTION_DOWN, x);
        touch(R.id.opacity_slider, MotionEvent.ACTION_UP, x);
        // The assertions tie slider progress 20 to opacity 0.2, both in the saved preference and
        // in the image's alpha.
        assertEquals(20, slider.getProgress());
        assertEquals(0.2f, app.getPreferences().manualImageRegistrationOpacity, 0.001f);
        assertEquals(0.2f, review.findViewById(R.id.image).getAlpha(), 0.001f);
        // The previous frame shows beneath the faded photo.
        assertEquals(View.VISIBLE, review.findViewById(R.id.previous_image).getVisibility());
    }

    /** Opens the help screen from the review screen's menu. */
    private ReviewImageHelpActivity help() throws Exception {
        // Each help test opens the review screen first, so the help activity is built from the
        // intent the review screen started.
        open();
        menu(R.id.action_help);
        return Robolectric.buildActivity(ReviewImageHelpActivity.class, shadowOf(review).getNextStartedActivity()).setup().get();
    }

    private static String title(ReviewImageHelpActivity help) {
        return ((TextView) help.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void helpScreenOpensOnItsFirstSlide() throws Exception {
        ReviewImageHelpActivity help = help();
        assertEquals(help.getString(R.string.review_image_tutorial_01_title), title(help));
        assertEquals(help.getString(R.string.review_image_tutorial_01), ((TextView) help.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void helpScreenPlaysTheTutorialOnATap() throws Exception {
        ReviewImageHelpActivity help = help();
        // One tap on the preview advances from slide 01 to slide 02.
        help.findViewById(R.id.preview).performClick();
        idle();
        assertEquals(help.getString(R.string.review_image_tutorial_02_title), title(help));
    }

    @Test
    public void helpScreensMediaBarDraggedToItsEndRestsOnTheLastSlide() throws Exception {
        ReviewImageHelpActivity help = help();
        SeekBar bar = (SeekBar) help.findViewById(R.id.seekbar);
        // Pressing and releasing at the bar's full width puts it at its maximum, which must show
        // slide 11.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth(), bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth(), bar.getHeight() / 2f, 0));
        assertEquals(help.getString(R.string.review_image_tutorial_11_title), title(help));
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void removeTakesTheFrameOutOfTheProjectOnly() throws Exception {
        open();
        Photo photo = project.getPhoto(1);
        // Removing drops the frame from the saved project (3 to 2) but leaves its file on disk.
        menu(R.id.action_remove);
        assertEquals(2, stored().getCount());
        assertTrue(photo.getFile().exists());
    }

    @Test
    public void deleteRemovesTheFileFromTheDevice() throws Exception {
        open();
        Photo photo = project.getPhoto(1);
        menu(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        // Deletion finishes asynchronously; polls up to 200 times with 10 ms sleeps, about 2 s,
        // until the in-memory project drops below 3 frames.
        for (int i = 0; i < 200 && project.getCount() == 3; i++, Thread.sleep(10))
            idle();
        assertFalse(photo.getFile().exists());
        assertEquals(2, stored().getCount());
    }

    @Test
    public void nextAndPreviousSaveAndWrapAround() throws Exception {
        open();
        // Turns frame 2 right to 90 degrees, so the save done by the step forward can be checked.
        menu(R.id.action_rotate_right);
        click(R.id.button_panel, 2);
        assertEquals(90, stored().getImageTransformation(1).orientation);
        // From frame 3 of 3 the next step wraps to 1 of 3; from 1 the previous step wraps back to
        // 3.
        click(R.id.button_panel, 2);
        assertEquals("1 of 3", ((Toolbar) review.findViewById(R.id.toolbar)).getSubtitle());
        click(R.id.button_panel, 0);
        assertEquals("3 of 3", ((Toolbar) review.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void cancelLeavesWithoutSaving() throws Exception {
        open();
        menu(R.id.action_rotate_right);
        // After cancel, the stored frame keeps its original 0 orientation despite the rotation.
        menu(R.id.cancel_action);
        assertEquals(0, stored().getImageTransformation(1).orientation);
    }
}
