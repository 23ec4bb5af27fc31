/*
 * Feeds a list or grid of images from a media cursor, where each row gives its image either as a
 * content URI string in a named column or as a row id appended to the permitted media storage URI.
 * newView builds an ImageBrowserItem sized to the current thumbnail size, and bindView loads its
 * picture through Picasso and fills a text block with name, date, pixel size and file size. The
 * indexes of those detail columns are looked up again whenever the cursor is swapped or the
 * thumbnail size changes. When a preview view is given, hovering over an id-based item loads a
 * large copy into it, and leaving the item hides it.
 */
package com.belnonia.hyperion.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonia.Size;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Media;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DateFormat;
import java.util.Locale;

/**
 * An adapter for image browsers.
 */
public class ImageBrowserAdapter extends CursorAdapter {

    /**
     * Indexes of optional detail columns in the current cursor; -1 means the column is absent, and
     * loadDetails skips any column with that value.
     */
    private int mDisplayNameColumnIndex;
    private int mDateTakenColumnIndex;
    private int mDateAddedColumnIndex;
    private int mSizeColumnIndex;

    /**
     * Id of the image last requested for the hover preview, so hover moves over the same item do
     * not restart the load.
     */
    private long mPendingPreviewImageId;

    @NonNull
    private final Context mContext;
    @Nullable
    private final ImageView mImagePreviewView;
    private PhotoCardThumbnailView mThumbnailView = PhotoCardThumbnailView.MEDIUM;
    private int mNumColumns = 1;
    /**
     * When set, rows supply their image as a URI string in this column instead of being found by
     * _ID; this also changes what getItem returns and turns off hover previews.
     */
    private String mImageUriColumnName;
    private boolean mSquareCrop;
    private boolean mDetailsVisible;

    public ImageBrowserAdapter(@NonNull Context context, @Nullable ImageView imagePreviewView) {
        // The adapter starts without a cursor; data arrives through swapCursor.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        mContext = context;
        mImagePreviewView = imagePreviewView;

        //Invalid column indexes
        mDisplayNameColumnIndex = mDateTakenColumnIndex = mDateAddedColumnIndex =
                mSizeColumnIndex = -1;

    }

    /**
     * Only stored here; items pick it up when they are next bound.
     */
    public void setDetailsVisible(boolean visibility) {

        mDetailsVisible = visibility;

    }

    @NonNull
    public PhotoCardThumbnailView getThumbnailView() {

        return mThumbnailView;

    }

    public void setThumbnailView(@NonNull PhotoCardThumbnailView thumbnailView) {

        // Work is done only on a real change: the columns are indexed again and the list is asked
        // to redraw its items.
        if (mThumbnailView != thumbnailView) {

            mThumbnailView = thumbnailView;

            initColumns();

            notifyDataSetChanged();

        }
    }

    @Override
    public Object getItem(int position) {

        Object item;

        // With a URI column, the item is the parsed Uri, or null when the row can't be reached or
        // its column holds null; otherwise it is the row id as a Long from the cursor's _ID.
        if (mImageUriColumnName != null) {

            Uri contentUri = null;
            Cursor cursor = getCursor();
            if (cursor != null && cursor.moveToPosition(position)) {

                int columnIndex = cursor.getColumnIndexOrThrow(mImageUriColumnName);

                if (!cursor.isNull(columnIndex))
                    contentUri = Uri.parse(cursor.getString(columnIndex));

            }

            item = contentUri;

        } else {

            item = super.getItemId(position);

        }

        return item;

    }

    @Override
    public long getItemId(int position) {

        Object item = getItem(position);
        // Maps the item to an id: -1 for null, the value itself for a Long, and the Uri's hash
        // code otherwise, so two rows with the same URI share an id.
        return item == null
                ? -1
                : item instanceof Long ? (Long) item : item.hashCode();

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ImageBrowserItem itemView = new ImageBrowserItem(context, mThumbnailView);

        // DETAILED items keep their default layout params; every other size gets full width and a
        // fixed row height equal to the thumbnail size.
        if (mThumbnailView != PhotoCardThumbnailView.DETAILED) {

            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    mThumbnailView.getSize(context)));

        }

        return itemView;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ImageBrowserItem itemView = (ImageBrowserItem) view;

        itemView.setDetailsVisible(mDetailsVisible);

        ImageView image = itemView.findViewById(R.id.image);
        Uri contentUri;

        // URI-based rows pass 0 to listenHover, which removes any hover listener left from an
        // earlier bind of this recycled view.
        if (mImageUriColumnName != null) {

            contentUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(mImageUriColumnName)));
            loadImage(context, image, contentUri, mThumbnailView);
            listenHover(itemView, 0);

        } else {

            long id = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
            contentUri = loadImage(context, image, id, mThumbnailView);
            listenHover(itemView, id);

        }

        TextView text = itemView.findViewById(R.id.image_info);
        // contentUri is passed on so loadDetails reads the pixel size from the same image that was
        // loaded.
        loadDetails(context, text, cursor, contentUri);

    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {

        // Column indexes belong to one cursor, so they are looked up again after each swap.
        Cursor cursor = super.swapCursor(newCursor);
        initColumns();

        return cursor;

    }

    public void setNumColumns(int numColumns) {

        if (mNumColumns != numColumns) {

            mNumColumns = numColumns;
            notifyDataSetChanged();

        }

    }

    public void setImageUriColumnName(String uriColumnName) {

        mImageUriColumnName = uriColumnName;

    }

    public void setSquareCrop(boolean squareCrop) {

        mSquareCrop = squareCrop;

    }

    /**
     * Builds one line per known detail and leaves out any that is empty or unavailable.
     */
    private void loadDetails(Context context, TextView text, Cursor cursor, Uri contentUri) {

        StringBuilder info = new StringBuilder();

        String name = null;
        if (mDisplayNameColumnIndex >= 0) {

            name = cursor.getString(mDisplayNameColumnIndex);
            appendInfo(info, name);

        }

        long dateTaken = 0;
        if (mDateTakenColumnIndex >= 0) {

            dateTaken = cursor.getLong(mDateTakenColumnIndex);

        }

        // DATE_TAKEN is in milliseconds, and 0 means it is missing; DATE_ADDED is in seconds, so
        // it is multiplied by 1000 before use as the fallback.
        if (dateTaken == 0 && mDateAddedColumnIndex >= 0) {

            dateTaken = cursor.getLong(mDateAddedColumnIndex) * 1000L;

        }

        if (dateTaken > 0) {

            DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT, Locale.getDefault());

            appendInfo(info, dateFormatter.format(dateTaken));

        }

        Size size = null;
        // Any failure while reading the pixel size is caught and leaves size null, so the size
        // line is simply left out.
        try {

            size = new Photo(Media.canonicalizeMediaUri(context, contentUri)).getSize();

        } catch (Throwable th) {
        }

        if (size != null && !size.isZero())
            appendInfo(info, context.getString(R.string.image_size, size.width, size.height));

        long fileSize = 0;
        if (mSizeColumnIndex >= 0 && !cursor.isNull(mSizeColumnIndex)) {

            fileSize = cursor.getLong(mSizeColumnIndex);

        }

        // Example: 3072 bytes gives 3072 / 1024 = 3.0, printed with no decimals as "3KB".
        if (fileSize > 0)
            appendInfo(info, String.format("%.0f", fileSize / 1024f) + "KB");

        text.setText(info);

    }

    /**
     * Builds the content URI by appending the row id to the media storage base URI and returns it,
     * so callers can reuse it for details and hover.
     */
    private Uri loadImage(Context context, ImageView imageView, long id, PhotoCardThumbnailView thumbnailView) {

        Uri baseUri = HyperionApplication.getPermittedMediaStorageContentUri(context);

        Uri contentUri = Uri.withAppendedPath(baseUri, Long.toString(id));
        loadImage(context, imageView, contentUri, thumbnailView);

        return contentUri;

    }

    private void loadImage(Context context, ImageView imageView, Uri contentUri, PhotoCardThumbnailView thumbnailView) {

        // Both dimensions of the resize use the thumbnail's single size, so the target box is
        // always square.
        int size = thumbnailView.getSize(context);

        RequestCreator rc = Picasso.with(context)
                .load(contentUri)
                .placeholder(R.drawable.ic_image_loading)
                .error(R.drawable.ic_image_error)
                .resize(size, size);

        // Square crop hands the bitmap to the project's default transformation; otherwise the
        // image is fit inside the box and never scaled up.
        if (mSquareCrop)
            rc = rc.transform(Project.getDefaultTransformation(new Photo(contentUri)));
        else
            rc = rc.onlyScaleDown().centerInside();

        rc.into(imageView);

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void listenHover(View view, final long id) {

        // An id of 0 marks a row with no usable id and clears the listener.
        if (id == 0) {

            view.setOnHoverListener(null);

        } else {

            view.setOnHoverListener(new View.OnHoverListener() {

                @Override
                public boolean onHover(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER
                            || event.getAction() == MotionEvent.ACTION_HOVER_EXIT
                            || event.getAction() == MotionEvent.ACTION_HOVER_MOVE) {

                        ImageBrowserAdapter.this.onHover(id, event.getAction() != MotionEvent.ACTION_HOVER_EXIT);

                    }

                    // Returning true consumes every hover event, including ones that are not
                    // enter, move or exit.
                    return true;

                }

            });

        }

    }

    /**
     * Enter and move arrive here with hoverEnter true, and exit with false.
     */
    private void onHover(long id, boolean hoverEnter) {

        if (mImagePreviewView != null) {

            if (hoverEnter) {

                // Skipping the same id avoids cancelling and restarting the load on each hover
                // move within one item.
                if (mPendingPreviewImageId != id) {

                    Picasso.with(mContext).cancelRequest(mImagePreviewView);

                    loadImage(mContext, mImagePreviewView, id, PhotoCardThumbnailView.LARGE);
                    mPendingPreviewImageId = id;

                    mImagePreviewView.setVisibility(View.VISIBLE);

                }

            } else {

                // Leaving cancels any load still running, so a late result can't fill the view,
                // then clears and hides the preview.
                Picasso.with(mContext).cancelRequest(mImagePreviewView);
                mImagePreviewView.setImageBitmap(null);
                mImagePreviewView.setVisibility(View.GONE);

            }

        }

    }

    /**
     * Adds a newline before every piece but the first, and ignores null or empty pieces.
     */
    private static StringBuilder appendInfo(StringBuilder info, String append) {

        if (append != null && append.length() != 0) {

            if (info.length() > 0) info.append('\n');
            info = info.append(append);

        }

        return info;

    }

    private void initColumns() {

        Cursor cursor = getCursor();
        if (cursor != null) {

            // getColumnIndex returns -1 for a missing column, which turns the matching detail off.
            mDisplayNameColumnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            mDateTakenColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            mDateAddedColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            mSizeColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);

        }

    }

}
