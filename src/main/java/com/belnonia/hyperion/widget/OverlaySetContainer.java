/*
 * Shows one frame of a Project as a drag-sort list, backed by an OverlaySetAdapter that reads the
 * project, frame index and thumbnail mode back from this view. Frame index and thumbnail mode
 * refresh the adapter only when their value changes. A single observer refreshes the rows when the
 * project's photos change; it is added on becoming visible and removed on hiding, on detaching and
 * when the project is replaced. The checked-item helpers turn the list's checked positions into
 * Photo objects through the adapter.
 */
package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;

import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Observable;
import java.util.Observer;

/**
 * Drag-sort list of one frame's overlays. It observes the project only while visible and
 * attached to a window.
 */
public class OverlaySetContainer extends DragSortListView
{

    private static final String LOG_TAG = "OverlaySetContainer";

    //region Properties
    private Project mProject;
    //endregion

    //region Layout
    private int mFrameIndex = -1;
    private PhotoCardThumbnailView mThumbnailView = PhotoCardThumbnailView.DETAILED;
    private OverlaySetAdapter mAdapter;
    //endregion

    //region Observers
    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable o, Object arg)
        {
            notifyDataSetChanged();
        }
    };
    //endregion


    //region Setup
    public OverlaySetContainer(Context context)
    {
        // Starts with an empty Project so getProject has a value before setProject is called.
        super(context, null);
        mProject = new Project();
        init();
    }


    public OverlaySetContainer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mProject = new Project();
        init();
    }


    private void init()
    {
        if (!isInEditMode())
        {
            // The adapter needs the Activity's LoaderManager, so the context must be an Activity;
            // in edit mode mAdapter stays null, which notifyDataSetChanged allows for.
            setAdapter(mAdapter = new OverlaySetAdapter(this, ((Activity)getContext()).getLoaderManager()));
        }
    }
    //endregion

    //region Methods
    /**
     * Gets the view for a photo if it is on screen (or effectively so.)
     *
     * @param position     index of the photo in the overlay set
     * @param createIfNeeded if true, builds card if not on screen
     * @return the card, or null if there is none for the position
     */
    @Nullable
    public PhotoCard getPhotoCardAt(int position, boolean createIfNeeded)
    {
        PhotoCard view = null;
        if (position >= 0 && position < getCount())
        {
            int first = getFirstVisiblePosition();
            // With first 4 and three children, positions 4 to 6 are on screen and position 5 is
            // child 1.
            int last = first + getChildCount() - 1;

            if (position >= first && position <= last)
                view = (PhotoCard)getChildAt(position - first);
            else if (createIfNeeded)
                view = (PhotoCard)mAdapter.getView(position, null, this);
        }

        return view;
    }


    public int getPhotoIndex(@Nullable Photo photo)
    {
        return photo == null ? -1 : mProject.indexOf(photo);
    }


    @Override
    public int getCheckedItemPosition()
    {
        // SparseBooleanArray keys are in ascending order, so this gives the lowest checked
        // position, or -1 when none is checked.
        int position = -1;
        SparseBooleanArray checked = this.getCheckedItemPositions();
        if (checked != null)
        {
            for (int i = 0; i < checked.size(); i++)
            {
                if (checked.valueAt(i))
                {
                    position = checked.keyAt(i);
                    break;
                }
            }
        }
        return position;
    }


    @Nullable
    public Photo getCheckedPhoto()
    {
        int position = getCheckedItemPosition();
        return (position == -1) ? null : mAdapter.getItem(position);
    }


    @NonNull
    public Photo[] getCheckedPhotos()
    {
        SparseBooleanArray checked = this.getCheckedItemPositions();
        Photo[] photos;
        if (checked == null)
        {
            photos = new Photo[0];
        }
        else
        {
            // Sized by the checked count and filled with the true entries in ascending position
            // order.
            photos = new Photo[this.getCheckedItemCount()];
            int index = 0;
            for (int i = 0; i < checked.size(); i++)
            {
                if (checked.valueAt(i))
                    photos[index++] = mAdapter.getItem(checked.keyAt(i));
            }
        }
        return photos;
    }
    //endregion

    //region Layout Methods
    public PhotoCardThumbnailView getThumbnailView()
    {
        return mThumbnailView;
    }


    public void setThumbnailView(PhotoCardThumbnailView thumbnailView)
    {
        // getView reads the mode on each bind, so rebinding the rows is enough to apply it.
        if (mThumbnailView != thumbnailView)
        {
            mThumbnailView = thumbnailView;
            mAdapter.notifyDataSetChanged();
        }
    }


    //endregion

    //region View Overrides

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // Skipped in edit mode, where no adapter exists.
        if (mProject != null && !isInEditMode())
        {
            if (visibility == VISIBLE)
                mProject.addPhotosChangedObserver(mObserver);
            else
                mProject.removePhotosChangedObserver(mObserver);
        }
    }


    @Override
    protected void onDetachedFromWindow()
    {
        // Attaching again runs onVisibilityChanged, which observes the project again.
        mProject.removePhotosChangedObserver(mObserver);
        // The observer is removed before the view leaves the window.
        super.onDetachedFromWindow();
    }


    @Override
    public void setDragEnabled(boolean enabled)
    {
        // Compared before super changes the state; invalidateViews rebinds the rows so getView
        // shows or hides each drag thumb.
        boolean modeChanged = (enabled != isDragEnabled());
        super.setDragEnabled(enabled);
        if (modeChanged)
        {
            invalidateViews();
        }
    }

    //endregion

    //region Methods
    public void notifyDataSetChanged()
    {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
    //endregion

    //region Properties
    @NonNull
    public Project getProject()
    {
        return mProject;
    }


    public void setProject(@Nullable Project project)
    {
        if (mProject != null)
            mProject.removePhotosChangedObserver(mObserver);

        // A null project is replaced by a new empty Project, keeping getProject non-null.
        mProject = ObjectUtils.coalesce(project, new Project());

        // Observes only while visible, as onVisibilityChanged does.
        if (getVisibility() == View.VISIBLE)
            mProject.addPhotosChangedObserver(mObserver);
    }


    public int getFrameIndex()
    {
        return mFrameIndex;
    }


    public void setFrameIndex(int frameIndex)
    {
        if (mFrameIndex != frameIndex)
        {
            // Setting -1 empties the list, since the adapter then reports no items.
            mFrameIndex = frameIndex;
            notifyDataSetChanged();
        }
    }
    //endregion


}
