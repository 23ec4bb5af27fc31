/*
 * Supplies PhotoCard rows for the overlays of the container's current frame, asking the container
 * for the project and frame index on every call so the list follows whatever the container holds.
 * Drops and removals edit the project's overlay list and then refresh the rows. Outside LARGE
 * thumbnail mode, each row's file details are fetched in the background by a MediaStore
 * CursorLoader whose callbacks object, a PhotoInfo, stores itself by position once loaded. A
 * stored entry is shown only while the same Photo instance still sits at that position.
 */
package com.belnonia.hyperion.widget;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belnonia.Size;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

class OverlaySetAdapter extends BaseAdapter
        implements DragSortListView.DropListener, DragSortListView.RemoveListener
{

    /**
     * Loaded details by list position; an entry whose photo is not the instance now at its
     * position is discarded and loaded again.
     */
    private final SparseArray<PhotoInfo> mPhotoInfoMap = new SparseArray<>();


    private final LoaderManager mLoaderManager;
    private final OverlaySetContainer mContainer;


    public OverlaySetAdapter(@NonNull OverlaySetContainer container, @NonNull LoaderManager loaderManager)
    {
        mContainer = container;
        mLoaderManager = loaderManager;
    }


    @Override
    public boolean hasStableIds()
    {
        return true;
    }


    @Override
    public int getCount()
    {
        // A negative frame index means no frame is chosen, so the list is empty.
        return frameIndex() < 0 ? 0 : project().getOverlayCount(frameIndex());
    }


    @Override
    public Photo getItem(int position)
    {
        // Out-of-range positions give null instead of throwing, and getItemId turns that into id
        // 0.
        return (position < 0 || frameIndex() < 0 || position >= project().getOverlayCount(frameIndex()))
                ? null
                : project().getOverlay(frameIndex(), position);
    }


    @Override
    public long getItemId(int position)
    {
        Photo item = getItem(position);
        // Ids come from the Photo's hashCode rather than from the position, which is what
        // hasStableIds declares.
        return (item == null) ? 0 : item.hashCode();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Photo photo = getItem(position);
        PhotoCard view;
        if (convertView == null)
        {
             // Only new cards get the info overlay and delay sliders hidden; recycled cards keep
             // what they had when they were created.
             view = new PhotoCard(mContainer.getContext());
            view.setPhotoInfoOverlayVisible(false);
            view.setDelaySlidersVisible(false);
        }
        else
        {
            view = (PhotoCard) convertView;
        }

        // Thumbnail mode, photo and drag thumb are applied on every bind, because a recycled card
        // may have shown another position.
        view.setDetailsView(mContainer.getThumbnailView());
        view.setPhoto(project(), frameIndex(), position, true);
        view.setDragThumbVisible(mContainer.isDragEnabled());

        // LARGE thumbnails skip the details lookup.
        if (mContainer.getThumbnailView() != PhotoCardThumbnailView.LARGE)
        {
            PhotoInfo photoInfo = mPhotoInfoMap.get(position);
            if (photoInfo != null && photoInfo.photo == photo)
            {
                view.setPhotoInfo(photoInfo.timestamp, photoInfo.displayName, photoInfo.size, 0);
            }
            else
            {
                mPhotoInfoMap.remove(position);

                photoInfo = new PhotoInfo(photo, position, photo.getUri());
                // Size comes from the photo itself, since the query does not ask for it.
                photoInfo.size = photo.getSize();
                // The photo's hash code is the loader id, so restartLoader replaces any loader
                // already running for this photo and the new PhotoInfo receives the result.
                mLoaderManager.restartLoader(photo.hashCode(), null, photoInfo);
            }
        }

        return view;
    }


    @Override
    public void drop(int from, int to)
    {
        project().moveOverlay(frameIndex(), from, to);
        // Stored details are keyed by position; after a move the identity check in getView drops
        // the ones that no longer match.
        notifyDataSetChanged();
    }


    @Override
    public void remove(int which)
    {
        project().removeOverlay(frameIndex(), which);
        notifyDataSetChanged();
    }


    @NonNull
    private Project project()
    {
        return mContainer.getProject();
    }


    private int frameIndex()
    {
        return mContainer.getFrameIndex();
    }


    /**
     * Serves as both the loader callbacks and the holder of the loaded details for one photo at
     * one position.
     */
    private class PhotoInfo implements LoaderManager.LoaderCallbacks<Cursor>
    {


        public PhotoInfo(Photo photo, int position, Uri uri)
        {
            this.photo = photo;
            this.position = position;
            this.uri = uri;
        }


        //region Properties
        final Photo photo;
        private final int position;
        private final Uri uri;
        //endregion

        //region State
        Date timestamp;
        String bucketName;
        Size size;
        String displayName;
        //endregion


        //region LoaderManager.LoaderCallbacks<Cursor>
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            CursorLoader cursorLoader = new CursorLoader(mContainer.getContext());
            cursorLoader.setUri(HyperionApplication.getPermittedMediaStorageContentUri(mContainer.getContext()));
            cursorLoader.setProjection(new String[] {
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            });
            // Matches the MediaStore row whose DATA column equals the photo's file path.
            cursorLoader.setSelection(MediaStore.Images.Media.DATA + "=?");
            String path = null;
            try
            {
                // The photo's URI string is turned into a filesystem path; on a syntax error the
                // path stays null.
                path = new File(new URI(uri.toString())).toString();
            } catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
            cursorLoader.setSelectionArgs(new String[] { path });
            return cursorLoader;
        }


        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data)
        {
            if (data != null && data.moveToFirst())
            {
                displayName = data.getString(data.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                bucketName = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                int columnIndex = data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                // DATE_TAKEN is in milliseconds; if missing or not positive, DATE_ADDED in seconds
                // is used, so 1,500,000,000 s becomes 1,500,000,000,000 ms.
                long epochMilliseconds = data.isNull(columnIndex) ? 0 : data.getLong(columnIndex);
                if (epochMilliseconds <= 0)
                {
                    columnIndex = data.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
                    epochMilliseconds = data.isNull(columnIndex) ? 0 : data.getLong(columnIndex) * 1000;
                }

                // With neither date usable, timestamp stays null.
                if (epochMilliseconds > 0)
                    timestamp = new Date(epochMilliseconds);
            }

            // Stored even when no row matched; the refresh rebinds this row, finds a matching
            // entry and so does not start another load.
            mPhotoInfoMap.put(position, this);
            notifyDataSetChanged();
        }


        @Override
        public void onLoaderReset(Loader<Cursor> loader)
        {

        }
        //endregion
    }
}
