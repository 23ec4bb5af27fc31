package com.mobeta.android.dslv;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Stand-in for com.mobeta.android.dslv.DragSortController (drag-sort-listview, served by no
 * registry): reads the touches of a DragSortListView. A row is dragged by its drag handle, at the
 * touch (ON_DOWN) or once the finger moves (ON_DRAG); a sideways fling removes the dragged row or
 * the row whose fling handle was touched (FLING_REMOVE); a tap on the click-remove view removes
 * its row (CLICK_REMOVE). A handle id of 0 makes the whole row the handle. The float view is a
 * picture of the row.
 */
public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager
{
    public static final int ON_DOWN = 0;
    public static final int ON_DRAG = 1;

    public static final int CLICK_REMOVE = 0;
    public static final int FLING_REMOVE = 1;

    private final DragSortListView mDslv;
    private final int mDragHandleId;
    private final int mDragInitMode;
    private final int mRemoveMode;
    private final int mClickRemoveId;
    private final int mFlingHandleId;
    private final int mTouchSlop;
    private final GestureDetector mDetector;

    private int mHitPos = AdapterView.INVALID_POSITION;
    private int mFlingPos = AdapterView.INVALID_POSITION;
    private int mDownX, mDownY;
    private int mItemX, mItemY;

    public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode,
            int clickRemoveId, int flingHandleId)
    {
        mDslv = dslv;
        mDragHandleId = dragHandleId;
        mDragInitMode = dragInitMode;
        mRemoveMode = removeMode;
        mClickRemoveId = clickRemoveId;
        mFlingHandleId = flingHandleId;
        mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
        mDetector = new GestureDetector(dslv.getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                if (mRemoveMode != FLING_REMOVE || Math.abs(velocityX) < 2 * Math.abs(velocityY))
                    return false;
                if (mDslv.stopDrag(true))
                    return true;
                if (mFlingPos == AdapterView.INVALID_POSITION)
                    return false;
                mDslv.removeItem(mFlingPos);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                int position = mRemoveMode == CLICK_REMOVE && mClickRemoveId != 0
                        ? hitPosition(e, mClickRemoveId) : AdapterView.INVALID_POSITION;
                if (position == AdapterView.INVALID_POSITION)
                    return false;
                mDslv.removeItem(position);
                return true;
            }
        });
    }

    public int getDragHandleId() { return mDragHandleId; }
    public int getDragInitMode() { return mDragInitMode; }
    public int getRemoveMode() { return mRemoveMode; }
    public int getClickRemoveId() { return mClickRemoveId; }
    public int getFlingHandleId() { return mFlingHandleId; }

    /**
     * Returns true when this event started a drag or removed a row.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev)
    {
        if (!mDslv.isDragEnabled())
            return false;

        boolean taken = mDetector.onTouchEvent(ev);
        int x = (int) ev.getX(), y = (int) ev.getY();
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mFlingPos = mRemoveMode == FLING_REMOVE ? hitPosition(ev, mFlingHandleId) : AdapterView.INVALID_POSITION;
                mHitPos = hitPosition(ev, mDragHandleId);
                if (mHitPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DOWN)
                    taken |= startDrag(mHitPos, mItemX, mItemY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHitPos != AdapterView.INVALID_POSITION && mDragInitMode == ON_DRAG
                        && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop)
                {
                    taken |= startDrag(mHitPos, mItemX, mItemY);
                    mHitPos = AdapterView.INVALID_POSITION;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHitPos = mFlingPos = AdapterView.INVALID_POSITION;
                break;
        }
        return taken;
    }

    /**
     * Drags the row at position (not counting headers); deltaX and deltaY are the touch point
     * within the row.
     */
    public boolean startDrag(int position, int deltaX, int deltaY)
    {
        return mDslv.startDrag(position, 0, deltaX, deltaY);
    }

    /**
     * Returns the row whose view with the given id (0: the row itself) is under the touch, and
     * keeps the touch point within that row.
     */
    private int hitPosition(MotionEvent ev, int id)
    {
        int x = (int) ev.getX(), y = (int) ev.getY();
        int position = mDslv.pointToPosition(x, y);
        int first = mDslv.getHeaderViewsCount();
        if (position < first || position >= mDslv.getCount() - mDslv.getFooterViewsCount())
            return AdapterView.INVALID_POSITION;

        View row = mDslv.getChildAt(position - mDslv.getFirstVisiblePosition());
        View handle = id == 0 ? row : row.findViewById(id);
        if (handle == null || !handle.isShown())
            return AdapterView.INVALID_POSITION;

        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        mDslv.offsetDescendantRectToMyCoords(handle, bounds);
        if (!bounds.contains(x, y))
            return AdapterView.INVALID_POSITION;

        mItemX = x - row.getLeft();
        mItemY = y - row.getTop();
        return position - first;
    }

    @Override
    public View onCreateFloatView(int position)
    {
        View row = mDslv.getChildAt(position + mDslv.getHeaderViewsCount() - mDslv.getFirstVisiblePosition());
        if (row == null)
            return null;

        row.setDrawingCacheEnabled(true);
        ImageView floatView = new ImageView(mDslv.getContext());
        floatView.setImageBitmap(Bitmap.createBitmap(row.getDrawingCache()));
        row.setDrawingCacheEnabled(false);
        floatView.setAlpha(mDslv.getFloatAlpha());
        return floatView;
    }

    @Override
    public void onDestroyFloatView(View floatView)
    {
        ((ImageView) floatView).setImageDrawable(null);
    }
}
