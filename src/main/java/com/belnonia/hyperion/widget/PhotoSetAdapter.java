/*
 * Feeds a drag-sort list with one PhotoCard per project photo, set up from the container's flags
 * and the project. Drop and remove edit the project, acting on all checked photos when more than
 * one is checked, then refresh the list. Outside LARGE mode, each row's file info is loaded in the
 * background. A PhotoInfo acts as the loader callbacks: it queries the media store by file path,
 * falls back to the file itself, caches itself by position and notifies a change, so the next
 * getView fills the card from the cache.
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
import com.belnonia.hyperion.SpeedMode;
import com.mobeta.android.dslv.DragSortListView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

class PhotoSetAdapter extends BaseAdapter implements DragSortListView.DropListener, DragSortListView.RemoveListener {
    private final PhotoSetContainer mContainer;
    private final LoaderManager mLoaderManager;
    /**
     * Loaded info keyed by list position. An entry counts only if its photo is the same instance
     * that now sits at that position.
     */
    private final SparseArray<PhotoInfo> mPhotoInfoMap = new SparseArray<>();

    public PhotoSetAdapter(@NonNull PhotoSetContainer container, @NonNull LoaderManager loaderManager) {
        mContainer = container;
        mLoaderManager = loaderManager;
    }

    @Override public boolean hasStableIds() { return true; }
    /**
     * The project is fetched from the container on every call rather than held here.
     */
    @Override public int getCount() { return project().getCount(); }

    @Override
    public Photo getItem(int position) {
        // Out-of-range positions give null, which getItemId turns into id 0.
        if (position < 0 || position >= project().getCount()) {
            return null;
        }
        return project().getPhoto(position);
    }

    @Override
    public long getItemId(int position) {
        Photo item = getItem(position);
        return item == null ? 0 : item.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photo photo = getItem(position);
        PhotoCard photoCard = null;

        // New cards get the container as their delay listener; recycled views are cast to
        // PhotoCard.
        if (convertView == null) {
            photoCard = new PhotoCard(mContainer.getContext());
            photoCard.setCustomDelayChangedListener(mContainer);
        } else {
            photoCard = (PhotoCard) convertView;
        }

        // Must precede setPhoto, which reads the overlay flag and the mode's thumbnail size while
        // building the image request.
        photoCard.setOverlaysVisible(mContainer.isOverlaysVisible());
        photoCard.setDetailsView(mContainer.getThumbnailView());
        photoCard.setPhoto(project(), position, true);
        photoCard.setDragThumbVisible(mContainer.isDragEnabled());
        photoCard.setReferencePhoto(project().getReferenceIndex() == position);
        photoCard.setPhotoInfoOverlayVisible(mContainer.isTimelineVisible());

        // LARGE mode hides the info text, so no info is loaded there.
        if (mContainer.getThumbnailView() != PhotoCardThumbnailView.LARGE) {
            PhotoInfo photoInfo = mPhotoInfoMap.get(position);
            // The identity check catches a different photo at this position after a move or
            // removal.
            if (photoInfo != null && photoInfo.photo == photo) {
                photoCard.setPhotoInfo(photoInfo.timestamp, photoInfo.displayName, photoInfo.size, photoInfo.bytes);
            } else {
                mPhotoInfoMap.remove(position);
                // The photo's pixel size is stored for setPhotoInfo's debug bounds.
                photoInfo = new PhotoInfo(photo, position, photo.getUri());
                photoInfo.size = photo.getSize();
                // The loader id is the photo's hashCode, and restartLoader replaces any running
                // loader with that id.
                mLoaderManager.restartLoader(photo.hashCode(), null, photoInfo);
            }
        }

        photoCard.setDelaySlidersVisible(project().getSpeedMode() == SpeedMode.CUSTOM_DELAY);

        return photoCard;
    }

    @Override
    public void drop(int from, int to) {
        // With more than one photo checked, all checked photos move to the target, and the dragged
        // row index is ignored.
        if (mContainer.getCheckedItemCount() > 1) {
            project().move(mContainer.getCheckedPhotos(), to);
        } else {
            project().move(from, to);
        }
        notifyDataSetChanged();
    }

    @Override
    public void remove(int which) {
        // With more than one photo checked, all checked photos are removed, and the swiped row
        // index is ignored.
        if (mContainer.getCheckedItemCount() > 1) {
            project().remove(mContainer.getCheckedPhotos());
        } else {
            project().remove(which);
        }
        notifyDataSetChanged();
    }

    /**
     * One object per request: it builds the query, holds the result fields and becomes the cache
     * entry once loading finishes.
     */
    private class PhotoInfo implements LoaderManager.LoaderCallbacks<Cursor> {
        private final Uri uri;
        private final int position;
        Date timestamp;
        String displayName;
        String bucketName;
        long bytes;
        Size size;
        final Photo photo;

        public PhotoInfo(Photo photo, int position, Uri uri) {
            this.photo = photo;
            this.position = position;
            this.uri = uri;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = new CursorLoader(mContainer.getContext());
            // Queries the permitted media content URI for rows whose DATA column equals the
            // photo's file path.
            loader.setUri(HyperionApplication.getPermittedMediaStorageContentUri(mContainer.getContext()));
            loader.setProjection(new String[]{
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
            });
            loader.setSelection(MediaStore.Images.ImageColumns.DATA + "=?");
            String path = null;
            // A malformed URI leaves the selection argument null.
            try { path = new File(new URI(uri.toString())).toString(); } catch (URISyntaxException ignored) { }
            loader.setSelectionArgs(new String[]{path});
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
            // A null or empty cursor falls back to the file's own name, timestamp and length.
            if (data != null && data.moveToFirst()) {
                int columnIndex;
                displayName = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                bucketName = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                columnIndex = data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN);
                // DATE_TAKEN is in milliseconds; if it is null or not positive, DATE_ADDED in
                // seconds is used instead, so 1500 becomes 1500000 ms. If both are missing, the
                // timestamp stays null.
                long timestamp = data.isNull(columnIndex) ? 0 : data.getLong(columnIndex);
                if (timestamp <= 0) {
                    // date_added is stored in seconds
                    columnIndex = data.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED);
                    timestamp = data.isNull(columnIndex) ? 0 : data.getLong(columnIndex) * 1000;
                }
                if (timestamp > 0) {
                    this.timestamp = new Date(timestamp);
                }

                // SIZE may be missing from the cursor, and then bytes stays 0 and setPhotoInfo
                // adds no size line.
                columnIndex = data.getColumnIndex(MediaStore.Images.ImageColumns.SIZE);
                if (columnIndex != -1) {
                    bytes = data.isNull(columnIndex) ? 0 : data.getLong(columnIndex);
                }
            } else {
                displayName = photo.getFile().getName();
                long timestamp = photo.getTimestamp();
                if (timestamp > 0) {
                    this.timestamp = new Date(timestamp);
                }
                bytes = photo.getFile().length();
            }

            // Caching before notifying means the getView that follows finds a matching entry and
            // fills the card instead of loading again.
            mPhotoInfoMap.put(position, this);
            notifyDataSetChanged();
        }

        @Override public void onLoaderReset(Loader<Cursor> cursorLoader) { }
    }

    @NonNull
    private Project project() {
        return mContainer.getProject();
    }
}
