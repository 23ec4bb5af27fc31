/*
 * Checks that a two-finger counter-clockwise twist on the review image saves the only frame of a
 * one-frame project as turned 270 degrees. The review activity is built straight from an intent
 * carrying the frame index, without the main screen. The test then waits for the photo to load and
 * sends a multi-touch gesture built by touch(). It presses back and reloads the working project to
 * read what was saved.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.os.Environment;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class ReviewImageRotationTest extends HyperionTestCase {

    /** A touch event with one finger at each x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x, y pairs; a trailing odd value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so the first pair is pointer 0 and the second
            // pointer 1.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Zero down and event times, meta and button state; precision 1 on both axes; no device,
        // edge flags or flags; a touchscreen source, so the view treats it as finger input.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void twistingTwoFingersLeftTurnsTheFrameLeft() throws Exception {
        // A 64 by 48 image written into the public pictures directory for the single frame.
        File file = writeImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "frame.png"), 64, 48, 0);
        Project project = new Project();
        project.addPhoto(new Photo(file));
        app.getWorkingProject().set(project);

        ReviewImageActivity review = Robolectric.buildActivity(ReviewImageActivity.class,
                new Intent().putExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", 0)).setup().get();
        // Picasso decodes on its own thread, then delivers after a 200 ms batch.
        ImageView image = (ImageView) review.findViewById(R.id.image);
        // Up to 50 rounds of a 100 ms sleep plus 250 ms of idle time, which lets the batched
        // delivery through; it stops as soon as a drawable is set.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(100);
            idle(250);
        }

        // The second finger, right of the first, moves up by 45 degrees: a counter-clockwise twist.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // Pointer index 1 goes into the action's pointer-index bits, so this marks the second
        // finger's touch-down.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        image.dispatchTouchEvent(touch(secondDown, 100, 200, 300, 200));
        // Against the fixed first finger at (100, 200), the second finger's angle goes from 0 to
        // about -26.6 degrees (offset 200, -100) and then to -45 degrees (offset 200, -200); since
        // screen y grows downward, that is a turn to the left.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 0));
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        image.dispatchTouchEvent(touch(secondUp, 100, 200, 300, 0));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
        // Lets any animation or posted work from the gesture finish before leaving.
        idle(1000);
        review.onBackPressed();

        // Drops the cached project, so getInstance reads what the back press saved.
        app.getWorkingProject().invalidate();
        // A quarter turn left from 0 is saved as 270.
        assertEquals(270, ((Project) app.getWorkingProject().getInstance()).getImageTransformation(0).orientation);
    }
}
