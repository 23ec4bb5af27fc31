package com.belnonia.hyperion.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnonia.hyperion.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortItemViewCheckable;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Drag controller for a list with several checked rows. It draws a count badge on the float image
 * and hides the other checked rows while the drag lasts.
 */
public class MultiDragSortController extends DragSortController
{

    private final DragSortListView mListView;
    private final List<View> mHiddenMultipleSelect;
    private Bitmap mFloatBitmap;
    private ImageView mImageView;


    public MultiDragSortController(DragSortListView dslv)
    {
        // Copies the settings of the list's current float view manager, which must be a
        // DragSortController or the cast throws.
        super(
                dslv,
                ((DragSortController)dslv.getFloatViewManager()).getDragHandleId(),
                ((DragSortController)dslv.getFloatViewManager()).getDragInitMode(),
                ((DragSortController)dslv.getFloatViewManager()).getRemoveMode(),
                ((DragSortController)dslv.getFloatViewManager()).getClickRemoveId(),
                ((DragSortController)dslv.getFloatViewManager()).getFlingHandleId()
        );

        mListView = dslv;
        mHiddenMultipleSelect = new ArrayList<>();
    }


    /**
     * By default, calls {@link com.mobeta.android.dslv.DragSortListView#startDrag(int,int,int)}
     * on the hit DragSortListView, dragging a copy of the touched item view. To
     * provide your own dragging View, call
     * {@link DragSortListView#startDragWithFloatView(int, View)} manually (given
     * the position returned by this method), or override
     * {@link #onCreateFloatView(int)}.
     *
     * @param position Flat ListView position of item to drag.
     * @param deltaX   Fixed horizontal distance between the ListView items left
     *                 edge and the touched point.
     * @param deltaY   Fixed vertical distance between the ListView item top
     *                 edge and the touched point.
     * @return True if drag started.
     */
    @Override
    public boolean startDrag(int position, int deltaX, int deltaY) {
        return super.startDrag(position, deltaX, deltaY);
    }

    /**
     * Override to provide your own floating View for the currently
     * dragged item.
     *
     * @param position Flat ListView position of item to drag.
     * @return The View to use as the drag float View.
     */
    @Override
    public View onCreateFloatView(int position)
    {
        // Child index is the adapter position plus the header count minus the first visible
        // position. It is null when the row is off screen.
        View v = mListView.getChildAt(position + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
        // Cleared before the null return so that a later onDestroyFloatView never re-shows rows
        // from an earlier drag.
        mHiddenMultipleSelect.clear();
        if(v == null)
            return null;

        v.setPressed(false);

        // Create a copy of the drawing cache so that it does not get recycled
        // by the framework when the list tries to clean up memory
        v.setDrawingCacheEnabled(true);
        // Only this copy outlives the cache. It is recycled in onDestroyFloatView.
        mFloatBitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        SparseBooleanArray positions = mListView.getCheckedItemPositions();
        if (positions != null && mListView.getCheckedItemCount() > 1)
        {
            //Draw the circle over original
            Canvas canvas = new Canvas(mFloatBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.FILL);

            //calculate circle's x and y
            float size = Math.min(200.0f, Math.max(50.0f,v.getHeight()/3.0f));
            float offset = size / 5.0f;
            canvas.drawCircle(size / 2f + offset, size / 2f + offset, size / 2f, paint);

            //Draw text in circle
            Paint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(size / 2f);
            canvas.drawText(Integer.toString(mListView.getCheckedItemCount()), size / 2f + offset, size / 2f + offset, textPaint);

            for(int i = 0; i < positions.size(); i++)
            {
                // The dragged row stays visible, because its image is the float view.
                if(positions.valueAt(i) && positions.keyAt(i) != position)
                {
                    // Off-screen rows give null, which fails the instanceof test and is skipped.
                    View hide = mListView.getChildAt(positions.keyAt(i) + mListView.getHeaderViewsCount() - mListView.getFirstVisiblePosition());
                    if (hide instanceof DragSortItemViewCheckable)
                    {
                        // The wrapped item view is hidden, not the checkable wrapper. Each hidden
                        // view is recorded so it can be restored.
                        View viewItem = ((ViewGroup) hide).getChildAt(0);
                        if (viewItem != null)
                        {
                            viewItem.setVisibility(View.GONE);
                            mHiddenMultipleSelect.add(viewItem);
                        }
                    }
                }
            }
        }

        // One ImageView is reused across drags.
        if (mImageView == null)
        {
            mImageView = new ImageView(mListView.getContext());
        }
        mImageView.setBackgroundColor(mListView.getResources().getColor(R.color.checked_background));
        mImageView.setAlpha(mListView.getFloatAlpha());
        mImageView.setPadding(0, 0, 0, 0);
        mImageView.setImageBitmap(mFloatBitmap);
        // Sized like the source row so the float view covers the same area.
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

        return mImageView;
    }

    /**
     * Releases the float bitmap and shows again the items that were
     * hidden while dragging a multiple selection.
     *
     * @param floatView The floating View.
     */
    @Override
    public void onDestroyFloatView(View floatView)
    {
      ((ImageView) floatView).setImageDrawable(null);
      // Expects a prior onCreateFloatView that set mFloatBitmap. The image is detached first so
      // the view never draws a recycled bitmap.
      mFloatBitmap.recycle();
      mFloatBitmap = null;

        // Restores every row hidden for a multiple-selection drag.
        for(View view : mHiddenMultipleSelect)
            view.setVisibility(View.VISIBLE);

        mHiddenMultipleSelect.clear();
    }
}
