package com.mobeta.android.dslv;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for com.mobeta.android.dslv.DragSortListView (drag-sort-listview, served by no
 * registry): a ListView whose rows are dragged to a new place (DropListener) or removed
 * (RemoveListener) through its DragSortController. Each row is wrapped in a
 * DragSortItemViewCheckable. The layout attributes it reads are declared in
 * res/values/attrs_dslv.xml.
 */
public class DragSortListView extends ListView
{
    public interface DropListener
    {
        void drop(int from, int to);
    }

    public interface RemoveListener
    {
        void remove(int which);
    }

    /**
     * Makes the view that follows the finger while a row is dragged.
     */
    public interface FloatViewManager
    {
        View onCreateFloatView(int position);

        void onDestroyFloatView(View floatView);
    }

    protected static final int IDLE = 0;
    protected static final int DRAGGING = 1;

    /**
     * IDLE, or DRAGGING while a float view is out.
     */
    protected int mDragState = IDLE;

    private boolean mDragEnabled = true;
    private FloatViewManager mFloatViewManager;
    private DragSortController mController;
    private DropListener mDropListener;
    private RemoveListener mRemoveListener;

    private View mFloatView;
    private View mSrcView;
    private int mSrcPos;
    private int mFloatLeft;
    private int mFloatTop;
    private int mDeltaY;
    private boolean mGestureTaken;

    public DragSortListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        int dragHandleId = 0, flingHandleId = -1, clickRemoveId = 0;
        int dragInitMode = DragSortController.ON_DRAG, removeMode = DragSortController.FLING_REMOVE;
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++)
        {
            switch (attrs.getAttributeName(i))
            {
                case "drag_enabled": mDragEnabled = attrs.getAttributeBooleanValue(i, true); break;
                case "drag_handle_id": dragHandleId = attrs.getAttributeResourceValue(i, 0); break;
                case "fling_handle_id": flingHandleId = attrs.getAttributeResourceValue(i, 0); break;
                case "click_remove_id": clickRemoveId = attrs.getAttributeResourceValue(i, 0); break;
                case "drag_start_mode": dragInitMode = attrs.getAttributeIntValue(i, dragInitMode); break;
                case "remove_mode": removeMode = attrs.getAttributeIntValue(i, removeMode); break;
            }
        }
        // Without its own fling handle, a row is flung away by its drag handle.
        if (flingHandleId == -1)
            flingHandleId = dragHandleId;
        setFloatViewManager(new DragSortController(this, dragHandleId, dragInitMode, removeMode,
                clickRemoveId, flingHandleId));
    }

    /**
     * A DragSortController given here also takes over the list's touches.
     */
    public void setFloatViewManager(FloatViewManager manager)
    {
        mFloatViewManager = manager;
        if (manager instanceof DragSortController)
            mController = (DragSortController) manager;
    }

    public FloatViewManager getFloatViewManager()
    {
        return mFloatViewManager;
    }

    public boolean isDragEnabled()
    {
        return mDragEnabled;
    }

    public void setDragEnabled(boolean enabled)
    {
        mDragEnabled = enabled;
    }

    public float getFloatAlpha()
    {
        return 1.0f;
    }

    /**
     * An adapter that is a DropListener or RemoveListener receives the drops and removals.
     */
    @Override
    public void setAdapter(ListAdapter adapter)
    {
        mDropListener = adapter instanceof DropListener ? (DropListener) adapter : null;
        mRemoveListener = adapter instanceof RemoveListener ? (RemoveListener) adapter : null;
        super.setAdapter(adapter == null ? null : new ItemAdapter(adapter));
    }

    /**
     * Lifts the row at position (not counting headers) out of the list; deltaX and deltaY are the
     * touch point within the row.
     */
    public boolean startDrag(int position, int dragFlags, int deltaX, int deltaY)
    {
        View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
        if (!mDragEnabled || mFloatView != null || row == null || mFloatViewManager == null)
            return false;

        View floatView = mFloatViewManager.onCreateFloatView(position);
        if (floatView == null)
            return false;

        floatView.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        floatView.layout(0, 0, row.getWidth(), row.getHeight());
        mFloatView = floatView;
        mSrcView = row;
        mSrcPos = position;
        mFloatLeft = row.getLeft();
        mFloatTop = row.getTop();
        mDeltaY = deltaY;
        row.setVisibility(INVISIBLE);
        mDragState = DRAGGING;
        invalidate();
        return true;
    }

    /**
     * Ends the drag: the row is dropped where the float view's middle is, or removed. Returns
     * false when no drag was on.
     */
    public boolean stopDrag(boolean remove)
    {
        if (mFloatView == null)
            return false;

        int to = dropPosition();
        mFloatViewManager.onDestroyFloatView(mFloatView);
        mFloatView = null;
        mSrcView.setVisibility(VISIBLE);
        mDragState = IDLE;
        if (remove)
            removeItem(mSrcPos);
        else if (mDropListener != null)
            mDropListener.drop(mSrcPos, to);
        invalidate();
        return true;
    }

    public void removeItem(int which)
    {
        if (mRemoveListener != null)
            mRemoveListener.remove(which);
    }

    private int dropPosition()
    {
        int middle = mFloatTop + mFloatView.getHeight() / 2;
        int last = getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1;
        for (int i = 0; i < getChildCount(); i++)
        {
            if (middle < getChildAt(i).getBottom())
                return Math.max(0, Math.min(last, getFirstVisiblePosition() + i - getHeaderViewsCount()));
        }
        return last;
    }

    /**
     * The controller sees every touch first. Once it takes a gesture (a drag, a removal), the
     * rows and the list see that gesture cancelled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean taken = mController != null && mController.onTouch(this, ev);
        int action = ev.getActionMasked();
        if (mFloatView != null)
        {
            taken = true;
            if (action == MotionEvent.ACTION_MOVE)
            {
                mFloatTop = (int) ev.getY() - mDeltaY;
                invalidate();
            }
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            {
                stopDrag(false);
            }
        }

        if (taken && !mGestureTaken)
        {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        mGestureTaken = taken && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        return taken || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if (mFloatView != null)
        {
            canvas.save();
            canvas.translate(mFloatLeft, mFloatTop);
            mFloatView.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Hands on to the caller's adapter and wraps each of its views in a
     * DragSortItemViewCheckable.
     */
    private class ItemAdapter extends BaseAdapter
    {
        private final ListAdapter mAdapter;

        ItemAdapter(ListAdapter adapter)
        {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            DragSortItemViewCheckable item = (DragSortItemViewCheckable) convertView;
            View child = mAdapter.getView(position, item == null ? null : item.getChildAt(0), DragSortListView.this);
            if (item == null)
                item = new DragSortItemViewCheckable(getContext());
            if (item.getChildAt(0) != child)
            {
                item.removeAllViews();
                item.addView(child);
            }
            return item;
        }

        @Override public int getCount() { return mAdapter.getCount(); }
        @Override public Object getItem(int position) { return mAdapter.getItem(position); }
        @Override public long getItemId(int position) { return mAdapter.getItemId(position); }
        @Override public boolean hasStableIds() { return mAdapter.hasStableIds(); }
        @Override public boolean areAllItemsEnabled() { return mAdapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return mAdapter.isEnabled(position); }
        @Override public int getItemViewType(int position) { return mAdapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return mAdapter.getViewTypeCount(); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { mAdapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { mAdapter.unregisterDataSetObserver(observer); }
    }
}
