/*
 * Shows a Project's photos as a drag-sortable list backed by a PhotoSetAdapter, and keeps the list
 * in step with that project. While the view is visible it observes the project and refreshes the
 * adapter on each photo change; setProject and onVisibilityChanged add and remove that observer.
 * An internal scroll listener records whether the list is moving, then forwards events to any
 * listener set from outside. Delay edits from cards are written into the project before being
 * passed on. The checked-item helpers read the list's choice state and map positions to photos
 * through the adapter.
 */
package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.SupportActionModeWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AbsListView;

import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.mobeta.android.dslv.DragSortItemViewCheckable;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Observable;
import java.util.Observer;

public class PhotoSetContainer extends DragSortListView implements PhotoCard.CustomDelayChangedListener
{
    private static final String LOG_TAG = "PhotoSetContainer";

    private PhotoSetAdapter mAdapter;

    private Project mProject;

    private ActionMode mActionMode;

    /**
     * Whether the list is currently scrolling.
     */
    private boolean mTimelineVisible;

    /**
     * Installed through super.setOnScrollListener in init, so it sees scroll events first,
     * whatever listener a caller sets.
     */
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Any non-idle state counts as moving: touch scrolling or a fling sets it true, and
            // returning to SCROLL_STATE_IDLE sets it false.
            boolean visible = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
            // Children are redrawn only when the flag actually flips, not on every state callback
            // such as a change from touch scroll to fling.
            if (visible != mTimelineVisible)
            {
                mTimelineVisible = visible;
                // Only redraw while no drag is in progress
                if (mDragState == IDLE)
                    invalidateViews();
            }

            if (mUserScrollListener != null)
                mUserScrollListener.onScrollStateChanged(view, scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (mUserScrollListener != null)
                mUserScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    };

    /**
     * Similar to {@link #mScrollListener} but for an externally instantiated OnScrollListener.
     */
    private OnScrollListener mUserScrollListener;

    /**
     * Stores the listener so it is called after the internal one.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l)
    {
        // The base class listener slot stays held by mScrollListener; replacing it here would stop
        // the scroll state from being tracked.
        mUserScrollListener = l;
    }

    public PhotoSetContainer(final Context context)
    {
        super(context, null);
        init();
    }

    public PhotoSetContainer(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }
    
    private void init()
    {
        // Must go through super, since the override above would only store the listener instead of
        // installing it.
        super.setOnScrollListener(mScrollListener);

        // Passing null makes setProject install an empty Project, so mProject is non-null from
        // here on and getProject can be marked NonNull.
        setProject(null);

        // The adapter needs a LoaderManager from an Activity context, which the layout editor does
        // not provide, so in edit mode the list has no adapter.
        if (!isInEditMode())
        {
            mAdapter = new PhotoSetAdapter(this, ((Activity) getContext()).getLoaderManager());
            setAdapter(mAdapter);
        }
    }

    /**
     * Returns the current PhotoCard at the specified index. For optimization purposes, this may return
     * null.
     */
    @Nullable
    public PhotoCard getPhotoCardAt(int index, boolean createIfNeeded)
    {
        PhotoCard photoCard = null;
        // Out-of-range indexes, including -1, yield null.
        if (index >= 0 && index < getCount())
        {
            int firstVisiblePosition = getFirstVisiblePosition();
            // Children cover a consecutive run of positions; for example, with first position 10
            // and 4 children the visible range is 10 to 13, and index 12 maps to child 2.
            int lastVisiblePosition = firstVisiblePosition + getChildCount() - 1;
            if (index >= firstVisiblePosition && index <= lastVisiblePosition)
            {
                photoCard = unwrap(getChildAt(index - firstVisiblePosition));
            }
            else if (createIfNeeded)
            {
                // An off-screen card is built fresh by the adapter with no view to recycle, and it
                // is not attached to this list.
                photoCard = unwrap(mAdapter.getView(index, null, this));
            }
        }

        return photoCard;
    }

    @Nullable
    private PhotoCard unwrap(@Nullable View potentialPhotoCard)
    {
        if (potentialPhotoCard == null)
            return null;

        if (potentialPhotoCard instanceof PhotoCard)
            return (PhotoCard) potentialPhotoCard;

        // DragSortListView wraps each adapter view in an item view, so the card is its first
        // child; the cast assumes that child is a PhotoCard.
        if (potentialPhotoCard instanceof DragSortItemViewCheckable)
        {
            View wrappedCard = ((DragSortItemViewCheckable) potentialPhotoCard).getChildAt(0);
            return (PhotoCard) wrappedCard;
        }

        return null;
    }

    private PhotoCard.CustomDelayChangedListener mCustomDelayChangedListener;

    public void setCustomDelayChangedListener(PhotoCard.CustomDelayChangedListener customDelayChangedListener)
    {
        mCustomDelayChangedListener = customDelayChangedListener;
    }

    public int getPhotoIndex(@Nullable Photo originalPhoto)
    {
        // For a photo that is not in the project, the result is whatever Project.indexOf returns
        // for a miss.
        return originalPhoto == null ? -1 : mProject.indexOf(originalPhoto);
    }

    @Override
    public void onDelayChanged(@NonNull Photo photo, int newCustomDelay)
    {
        int index = getPhotoIndex(photo);
        Log.d(LOG_TAG, String.format("Setting photo %d (%s) delay to %dms", index, photo.getBitmapPath(),
              newCustomDelay));
        // The project is updated first, so the external listener already sees the new delay.
        mProject.setDelay(index, newCustomDelay);

        if (mCustomDelayChangedListener != null)
            mCustomDelayChangedListener.onDelayChanged(photo, newCustomDelay);
    }

    @Override
    public int getCheckedItemPosition()
    {
        SparseBooleanArray checkedItems = getCheckedItemPositions();
        if (checkedItems == null)
            return -1;

        // SparseBooleanArray keeps keys ascending and may hold false entries for unchecked rows,
        // so the first true entry is the lowest checked position.
        for (int i = 0; i < checkedItems.size(); i++)
        {
            if (checkedItems.valueAt(i))
                return checkedItems.keyAt(i);
        }

        return -1;
    }

    @Nullable
    public Photo getCheckedPhoto()
    {
        int checkedPosition = getCheckedItemPosition();
        // -1 means nothing is checked, so no adapter lookup happens.
        return checkedPosition == -1 ? null : mAdapter.getItem(checkedPosition);
    }

    /**
     * Always returns a non-null array, even if the list is empty.
     */
    @NonNull
    public int[] getCheckedItemPositionsArray()
    {
        SparseBooleanArray checkedItems = getCheckedItemPositions();
        if (checkedItems == null)
            return new int[0];

        // getCheckedItemCount counts only true entries, which is exactly how many this loop
        // writes; for {2:true, 5:false, 7:true} the result is [2, 7].
        int[] checked = new int[getCheckedItemCount()];
        int index = 0;
        for (int i = 0; i < checkedItems.size(); i++)
        {
            if (checkedItems.valueAt(i))
                checked[index++] = checkedItems.keyAt(i);
        }

        return checked;
    }

    /**
     * Always returns a non-null array, even if the list is empty.
     */
    @NonNull
    public Photo[] getCheckedPhotos()
    {
        SparseBooleanArray checkedItems = getCheckedItemPositions();
        if (checkedItems == null)
            return new Photo[0];

        // Sized the same way as getCheckedItemPositionsArray, with each checked position mapped to
        // its photo through the adapter.
        Photo[] checked = new Photo[getCheckedItemCount()];
        int index = 0;
        for (int i = 0; i < checkedItems.size(); i++)
        {
            if (checkedItems.valueAt(i))
                checked[index++] = mAdapter.getItem(checkedItems.keyAt(i));
        }

        return checked;
    }

    private PhotoCardThumbnailView mThumbnailView = PhotoCardThumbnailView.DETAILED;
    public PhotoCardThumbnailView getThumbnailView()
    {
        return mThumbnailView;
    }
    public void setThumbnailView(PhotoCardThumbnailView thumbnailView)
    {
        // Rebinding every row is skipped when the view mode is unchanged.
        if (mThumbnailView != thumbnailView)
        {
            mThumbnailView = thumbnailView;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the Project being viewed.
     */
    @NonNull
    public Project getProject()
    {
        return mProject;
    }

    public void setProject(@Nullable Project project)
    {
        // Detach from the old project first, so that project no longer refreshes this list.
        if (mProject != null)
            mProject.removePhotosChangedObserver(mObserver);

        mProject = ObjectUtils.coalesce(project, new Project());

        // While the view is hidden, registration is left to onVisibilityChanged.
        if (getVisibility() == VISIBLE)
            mProject.addPhotosChangedObserver(mObserver);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Guards against visibility callbacks that arrive before init has set a project, and
        // against layout-editor rendering.
        if (mProject == null || isInEditMode())
            return;

        if (visibility == VISIBLE)
            mProject.addPhotosChangedObserver(mObserver);
        else
            mProject.removePhotosChangedObserver(mObserver);
    }

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            // Refreshes through the container method, which tolerates a missing adapter.
            notifyDataSetChanged();
        }
    };

    @Override
    public void setDragEnabled(boolean enabled)
    {
        // Read before calling super, since afterwards isDragEnabled already returns the new value.
        boolean changed = enabled != isDragEnabled();

        super.setDragEnabled(enabled);

        if (changed)
        {
            // Redraw the cards when the drag mode changes.
            invalidateViews();
        }
    }

    public void setReferencePhoto(int photoIndex)
    {
        // Refreshes the whole list rather than one row: it rebinds through the adapter, then
        // redraws the current children.
        notifyDataSetChanged();
        invalidateViews();
    }

    boolean isTimelineVisible()
    {
        return mTimelineVisible;
    }

    public void notifyDataSetChanged()
    {
        // mAdapter is null in the layout editor, where init skips creating it.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private boolean mOverlaysVisible = true;

    public void setOverlaysVisible(boolean overlaysVisible)
    {
        if (overlaysVisible != mOverlaysVisible)
        {
            mOverlaysVisible = overlaysVisible;
            // Redraws current children without rebinding them to data.
            invalidateViews();
        }
    }
    public boolean isOverlaysVisible()
    {
        return mOverlaysVisible;
    }

    @Override
    public android.view.ActionMode startActionMode(android.view.ActionMode.Callback callback)
    {
        // Bridges the framework action mode that the list requests, as for modal multiple choice,
        // to the AppCompat action mode, which requires the context to be an AppCompatActivity; the
        // support mode is kept so startDrag can finish it.
        mActionMode = ((AppCompatActivity) getContext()).startSupportActionMode(
            new SupportActionModeWrapper.CallbackWrapper(getContext(), callback));
        // The wrapper turns the support mode back into the framework type this override must
        // return.
        return new SupportActionModeWrapper(getContext(), mActionMode);
    }

    /**
     * Items are selected. If the user drags something else, the current selection
     * should be cleared.
     */
    @Override
    public boolean startDrag(int position, int dragFlags, int deltaX, int deltaY)
    {
        // Only a live modal multiple-choice selection is affected; dragging an item that is
        // already checked keeps the selection.
        if (mActionMode != null && getChoiceMode() == CHOICE_MODE_MULTIPLE_MODAL)
        {
            if (!isItemChecked(position))
            {
                mActionMode.finish();
                // Cleared so later drags do not finish a mode that has already ended.
                mActionMode = null;
            }
        }

        return super.startDrag(position, dragFlags, deltaX, deltaY);
    }
}
