/*
 * Robolectric tests that build the main activity over a project of three photos and drive its
 * PhotoSetContainer with synthetic MotionEvents aimed at a card's grip, then check the project's
 * order and size or the drawn list. showThreeCards runs first and sets up the cards view that
 * grip() and touch() use. Each test sets downTime before its first touch, because every event is
 * timed from it.
 */
package com.belnonia.hyperion.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * The main screen's cards, dragged by their grip and flung away.
 */
public class PhotoCardsDragTest extends HyperionTestCase {

    /**
     * JUnit creates a new instance for each test, so each test starts from its own fresh project
     * of three photos.
     */
    private final Project project = new Project();
    private PhotoSetContainer cards;
    private long downTime;

    @Before
    public void showThreeCards() throws Exception {
        for (int i = 0; i < 3; i++)
            project.addPhoto(new Photo(jpeg("frame" + i)));
        markMainTutorialSeen();
        app.getWorkingProject().set(project);
        app.getWorkingProject().invalidate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        cards = (PhotoSetContainer) main.findViewById(R.id.photo_cards);
    }

    /** The middle of a card's grip, in the list's coordinates. */
    private Rect grip(int position) {
        View grip = cards.getChildAt(position).findViewById(R.id.grip);
        // The rect starts in the grip's own coordinates, and offsetDescendantRectToMyCoords moves
        // it into the list's coordinates, so callers can aim at its centre.
        Rect rect = new Rect(0, 0, grip.getWidth(), grip.getHeight());
        cards.offsetDescendantRectToMyCoords(grip, rect);
        return rect;
    }

    private void touch(int action, long time, float x, float y) {
        // Every event uses downTime as its down time and is stamped time milliseconds later.
        // Recycling hands the pooled event back once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, downTime + time, action, x, y, 0);
        cards.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aCardDraggedByItsGripOntoTheLastCardBecomesTheLast() {
        Photo first = cards.getProject().getPhoto(0);
        Rect from = grip(0), to = grip(2);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, from.centerX(), from.centerY());
        // This point is half the target's y measured from the list's top, not halfway between the
        // two grips; with a target centre at 400 it is y 200.
        touch(MotionEvent.ACTION_MOVE, 300, from.centerX(), to.centerY() / 2);
        touch(MotionEvent.ACTION_MOVE, 600, from.centerX(), to.centerY());
        touch(MotionEvent.ACTION_UP, 900, from.centerX(), to.centerY());

        assertEquals(first, cards.getProject().getPhoto(2));
        assertEquals(3, cards.getProject().getCount());
    }

    @Test
    public void aCardFlungSidewaysByItsGripIsRemoved() {
        Photo second = cards.getProject().getPhoto(1);
        Rect grip = grip(1);
        downTime = SystemClock.uptimeMillis();
        // Events come at 0, 10, 20 and 30 ms, each 60 px further left: DOWN at the grip's centre,
        // two MOVEs, then UP 180 px away, about 6 px per ms, all at the same y.
        for (int i = 0; i < 4; i++)
            touch(i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    10 * i, grip.centerX() - 60 * i, grip.centerY());

        assertEquals(2, cards.getProject().getCount());
        assertEquals(-1, cards.getProject().indexOf(second));
    }

    @Test
    public void draggingACheckedCardNeitherHidesNorCountsAnUncheckedOne() {
        cards.setItemChecked(0, true);
        cards.setItemChecked(2, true);
        cards.setItemChecked(2, false);
        Rect from = grip(0);
        downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, from.centerX(), from.centerY());
        // No ACTION_UP follows, so the assertions run while card 0 is still being dragged.
        touch(MotionEvent.ACTION_MOVE, 300, from.centerX(), from.centerY() + 20);

        assertEquals(View.VISIBLE, ((ViewGroup) cards.getChildAt(2)).getChildAt(0).getVisibility());
        // A single checked card gets no count badge, a red disc.
        Bitmap drawn = Bitmap.createBitmap(cards.getWidth(), cards.getHeight(), Bitmap.Config.ARGB_8888);
        cards.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        // Only an exactly opaque pure red pixel fails this check.
        for (int pixel : pixels)
            assertNotEquals(Color.RED, pixel);
    }
}
