/*
 * Tests the overlays screen for the second of three frames built by threeFrames, reached by
 * checking that frame's card on the main screen and choosing Overlays from the contextual bar.
 * open adds a given number of white 64x48 overlay photos to frame 1, makes the project the working
 * project and starts the screen from the intent the main screen issued. Helpers drag a card by its
 * grip with touch events, wait for the frame card's bitmap, and open an overlay in
 * ReviewImageActivity. Tests check overlay order, removal, transformations and observer counts,
 * mostly through the stored project.
 */
package com.belnonia.hyperion.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnonia.hyperion.*;
import com.belnonia.hyperion.widget.OverlaySetContainer;
import com.belnonia.hyperion.widget.PhotoSetContainer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Observable;

import static com.belnonia.hyperion.app.ReviewImageActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlays of the second of three frames, opened from the main screen's selection bar. */
public class ImageOverlaysActivityTest extends HyperionTestCase {

    /**
     * Set by open(); tests change this same object directly before opening reviews.
     */
    private Project project;
    /**
     * The controller is kept so that a test can drive the screen through pause, stop and destroy.
     */
    private ActivityController<ImageOverlaysActivity> screen;
    private ImageOverlaysActivity overlays;
    /**
     * The overlay card list, read once the screen has idled.
     */
    private OverlaySetContainer cards;

    private void open(int overlayCount) throws Exception {
        project = threeFrames(app);
        for (int i = 0; i < overlayCount; i++)
            project.addOverlay(1, -1, new Photo(writeImage(new File(app.getFilesDir(), "overlay" + i + ".png"), 64, 48, Color.WHITE)));
        app.getWorkingProject().set(project);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((PhotoSetContainer) main.findViewById(R.id.photo_cards)).setItemChecked(1, true);
        // The Overlays item is in the ActionMenuView inside the ActionBarContextView, both found
        // by type from the decor view.
        find(find(main.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class)
                .getMenu().performIdentifierAction(R.id.action_overlays, 0);
        screen = Robolectric.buildActivity(ImageOverlaysActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        overlays = screen.get();
        idle();
        cards = (OverlaySetContainer) overlays.findViewById(R.id.photo_cards);
    }

    @Test
    public void aClosedScreenNoLongerObservesTheProject() throws Exception {
        open(1);
        // The private observable is read by reflection so its observers can be counted.
        Observable photos = ReflectionHelpers.getField(project, "mPhotosObservable");
        int observers = photos.countObservers();
        screen.pause().stop().destroy();
        // Destroying the screen is expected to remove exactly one observer from the project's
        // photos observable.
        assertEquals(observers - 1, photos.countObservers());
    }

    /** Drags a card by its grip, by dx and dy in three steps. */
    private void drag(int position, int dx, int dy) {
        View grip = cards.getChildAt(position).findViewById(R.id.grip);
        // The grip's bounds are mapped into the list's coordinates so that touches land on the
        // grip's centre.
        Rect rect = new Rect(0, 0, grip.getWidth(), grip.getHeight());
        cards.offsetDescendantRectToMyCoords(grip, rect);
        // Sends four events 100 ms apart: DOWN at the centre, MOVE at half the offset, MOVE at the
        // full offset, then UP there too; dy 90 gives y offsets 0, 45, 90, 90.
        for (int i = 0; i < 4; i++)
            cards.dispatchTouchEvent(MotionEvent.obtain(0, 100 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, rect.centerX() + dx * Math.min(i, 2) / 2, rect.centerY() + dy * Math.min(i, 2) / 2, 0));
    }

    /** Waits for the frame card to show a picture rather than its placeholder, and returns it. */
    private Bitmap frameCardPicture() throws Exception {
        ImageView image = (ImageView) overlays.findViewById(R.id.parent_card).findViewById(R.id.image);
        // Idles up to 50 times, sleeping 100 ms between tries (about 5 s), until the drawable is a
        // bitmap.
        for (int i = 0; i < 50 && !(image.getDrawable() instanceof BitmapDrawable); i++, Thread.sleep(100))
            idle();
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void theFrameCardShowsItsOverlays() throws Exception {
        open(1);
        Bitmap shown = frameCardPicture();
        // The white overlay covers the centre of the frame.
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void photosFromAnotherAppAreAddedAsOverlays() throws Exception {
        open(0);
        overlays.findViewById(R.id.btn_add_photos).performClick();
        AlertDialog flyout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The flyout's last item is the other-app choice, which starts a chooser for a result.
        flyout.getListView().performItemClick(null, flyout.getListView().getCount() - 1, 0);
        Intent chooser = shadowOf(overlays).getNextStartedActivityForResult().intent;
        // The picked URI comes from the photo helper statically imported from
        // ReviewImageActivityTest and is returned as RESULT_OK data.
        shadowOf(overlays).receiveResult(chooser, ImageOverlaysActivity.RESULT_OK, new Intent().setData(photo("picked").getUri()));
        idle();
        assertEquals(1, stored().getOverlayCount(1));
        assertEquals(1, cards.getCount());
    }

    @Test
    public void aCardDraggedByItsGripOntoTheLastBecomesTheLast() throws Exception {
        open(3);
        Uri first = project.getOverlay(1, 0).getUri();
        // Moving by the gap between the tops of cards 0 and 2 drops the first card onto the last.
        drag(0, 0, cards.getChildAt(2).getTop() - cards.getChildAt(0).getTop());
        assertEquals(first, stored().getOverlay(1, 2).getUri());
    }

    @Test
    public void aCardFlungSidewaysByItsGripIsRemoved() throws Exception {
        open(3);
        Uri third = project.getOverlay(1, 2).getUri();
        // A 180-pixel leftward drag with no vertical move removes card 1, so the third overlay
        // moves up to index 1.
        drag(1, -180, 0);
        assertEquals(2, stored().getOverlayCount(1));
        assertEquals(third, stored().getOverlay(1, 1).getUri());
    }

    /** Taps the second overlay's card and waits for its review to show it. */
    private ReviewImageActivity reviewSecond() throws Exception {
        cards.performItemClick(cards.getChildAt(1), 1, cards.getItemIdAtPosition(1));
        ReviewImageActivity review = Robolectric.buildActivity(ReviewImageActivity.class,
                shadowOf(overlays).getNextStartedActivityForResult().intent).setup().get();
        for (int i = 0; i < 50 && ((ImageView) review.findViewById(R.id.image)).getDrawable() == null; i++, Thread.sleep(100))
            idle();
        return review;
    }

    @Test
    public void aTapReviewsThatOverlayAndLeavingSavesIt() throws Exception {
        open(2);
        ReviewImageActivity review = reviewSecond();
        ((Toolbar) review.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_rotate_right, 0);
        review.onBackPressed();
        assertEquals(90, stored().getImageTransformation(1, 1).orientation);
        assertEquals(0, stored().getImageTransformation(1).orientation);
    }

    @Test
    public void theFrameCardShowsAnOverlayAsItsReviewLeftIt() throws Exception {
        open(2);
        // The second overlay becomes magenta on its left half and see-through on its right.
        Bitmap halfMagenta = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Paint magenta = new Paint();
        magenta.setColor(Color.MAGENTA);
        new Canvas(halfMagenta).drawRect(0, 0, 32, 48, magenta);
        // Writing over the overlay's file replaces its picture before the review opens.
        try (OutputStream out = new FileOutputStream(project.getOverlay(1, 1).getUri().getPath())) {
            halfMagenta.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ReviewImageActivity review = reviewSecond();
        ((Toolbar) review.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_rotate_right, 0);
        review.onBackPressed();
        // The review's result is handed to the overlays screen by hand, so the frame card redraws
        // with the change.
        shadowOf(overlays).receiveResult(review.getIntent(), shadowOf(review).getResultCode(), shadowOf(review).getResultIntent());

        Bitmap shown = frameCardPicture();
        // Rotated 90 degrees to the right, the magenta left half becomes the top half, and the
        // transparent half shows the white first overlay beneath it.
        assertEquals(Color.MAGENTA, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4));
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4));
    }

    @Test
    public void resetOnAnOverlayRestoresTheOverlaysOwnAlignment() throws Exception {
        open(2);
        // The frame and the overlay get different values, so the test can tell which
        // transformation the resets restore.
        project.getImageTransformation(1).x = 0.2f;
        project.getImageTransformation(1).orientation = 180;
        ImageTransformation own = project.getImageTransformation(1, 1);
        own.x = 0.05f;
        own.width = 0.9f;
        ReviewImageActivity review = reviewSecond();
        Menu menu = ((Toolbar) review.findViewById(R.id.toolbar)).getMenu();
        // The order is translation reset, then a right rotation, then a rotation reset.
        menu.performIdentifierAction(R.id.action_reset_translation, 0);
        menu.performIdentifierAction(R.id.action_rotate_right, 0);
        menu.performIdentifierAction(R.id.action_reset_rotation, 0);
        review.onBackPressed();
        // The overlay keeps its own x of 0.05 and width of 0.9 and ends at orientation 0, not the
        // frame's 0.2 and 180.
        assertEquals(0.05f, stored().getImageTransformation(1, 1).x, 0.001f);
        assertEquals(0.9f, stored().getImageTransformation(1, 1).width, 0.001f);
        assertEquals(0, stored().getImageTransformation(1, 1).orientation);
    }

    @Test
    public void withoutAFrameTheScreenCancels() {
        // Built without an intent, so no frame is named.
        ImageOverlaysActivity opened = Robolectric.buildActivity(ImageOverlaysActivity.class).create().get();
        // Android crashes an app whose activity returns from onCreate without calling through
        assertTrue((Boolean) ReflectionHelpers.getField(opened, "mCalled"));
        assertTrue(opened.isFinishing());
        // With no frame the screen finishes at once and reports RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(opened).getResultCode());
    }
}
