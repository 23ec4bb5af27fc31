/*
 * An activity that lets the user pick one or more images from a single MediaStore image bucket and
 * hands their content URIs back to the caller as its result. The gallery-list loader reads every
 * image row and fills mBuckets (bucket id to display name) and mBucketCounts (bucket id to image
 * count). When no bucket is stored in the preferences, it picks the bucket with the most images.
 * The gallery loader then queries the chosen bucket's images into the shared ImageBrowserAdapter,
 * shown in either the grid or the list depending on the thumbnail-view preference. Multi-choice
 * mode on the current view returns or deletes the checked photos, a single tap returns one image,
 * and both bucket maps are kept in the saved instance state.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.belnonia.EnumerableUtils;
import com.belnonia.ObjectUtils;
import com.belnonia.ViewUtils;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.Media;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.ImageBrowserAdapter;
import com.belnonia.hyperion.widget.PhotoUtils;
import com.belnonia.hyperion.widget.ProgressToast;
import com.belnonia.hyperion.widget.SelectionActionView;
import com.belnonia.hyperion.widget.SortOrderMenu;
import com.belnonia.hyperion.widget.ThumbnailViewMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class ImageBrowserActivity extends HyperionActivity
        implements AbsListView.MultiChoiceModeListener, AdapterView.OnItemClickListener,
        ThumbnailViewMenu.ThumbnailViewMenuListener, SortOrderMenu.SortOrderMenuListener {
    /**
     * Loader ids for the image query of the selected bucket and for the bucket list; distinct ids
     * keep the two LoaderManager loaders apart.
     */
    private static final int LOADER_GALLERY = 1;
    private static final int LOADER_GALLERY_LIST = 2;
    /**
     * Bundle key telling the gallery-list loader whether to open the gallery selector when it
     * finishes.
     */
    private static final String LOADER_ARG_PROMPT_WHEN_DONE = "LOADER_ARG_PROMPT_WHEN_DONE";
    private HyperionPreferences mPreferences;
    /**
     * Maps bucket id to bucket display name; its keys are the entries of the gallery selector
     * dialog.
     */
    private Bundle mBuckets = new Bundle();
    /**
     * Maps bucket id to the number of image rows counted in the last gallery-list load; used to
     * pick a default bucket and for the selector's second line.
     */
    private Bundle mBucketCounts = new Bundle();
    private GridView mGridView;
    private ListView mListView;
    private ViewSwitcher mViewSwitcher;
    private View mNoPhotosHint;
    private TextView mCaptionView;
    private ProgressToast mProgressToast;
    /**
     * Created lazily, so callers go through getAdapter() rather than reading this field.
     */
    @Nullable
    private ImageBrowserAdapter mAdapter;
    /**
     * Set in onPrepareActionMode and cleared in onDestroyActionMode; non-null means selection mode
     * is active and Back ends it.
     */
    private ActionMode mInActionMode;
    private SortOrderMenu mSortOrderMenu;
    private ThumbnailViewMenu mThumbnailViewMenu;
    private LoaderManager.LoaderCallbacks<Cursor> mGalleryLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_ADDED};
            // Stays null for any other sort order value, which leaves row order to the content
            // provider.
            String sortOrder = null;
            switch (mPreferences.imageBrowserSortOrder) {
                case TIMESTAMP:
                    sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                    break;
                case ALPHABETICAL:
                    sortOrder = MediaStore.Images.Media.DISPLAY_NAME + " ASC";
                    break;
            }

            Log.d(LOG_TAG, "running loader for image bucket " + mPreferences.imageGalleryBucketId);
            // Shown at load start and hidden in onLoadFinished.
            mProgressToast.show(true);

            // Restricts rows to the stored bucket id, passed as a selection argument, and to MIME
            // types starting with "image/".
            return new CursorLoader(
                    ImageBrowserActivity.this, HyperionApplication.getPermittedMediaStorageContentUri(ImageBrowserActivity.this),
                    projection, MediaStore.Images.Media.BUCKET_ID + "=? AND "
                    + MediaStore.Images.Media.MIME_TYPE + " LIKE 'image/%'", new String[]{mPreferences.imageGalleryBucketId},
                    sortOrder
            ) {
                @Override
                public Cursor loadInBackground() {
                    Cursor cursor;
                    try {
                        // If the query throws, an empty MatrixCursor with the same projection is
                        // returned, so the adapter gets a valid empty cursor instead of the
                        // exception escaping the loader.
                        cursor = super.loadInBackground();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "failed to load gallery", e);
                        cursor = new MatrixCursor(projection);
                    }
                    return cursor;
                }
            };
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            Log.d(LOG_TAG, "finished loader for image bucket " + mPreferences.imageGalleryBucketId);

            // The adapter's data set observer, registered in getAdapter, also refreshes the
            // caption when the data changes.
            getAdapter().swapCursor(data);

            updateCaption();
            mProgressToast.hideAfterEnoughFeedback();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Detaches the adapter from the cursor the loader is releasing.
            getAdapter().changeCursor(null);
        }
    };
    private LoaderManager.LoaderCallbacks<Cursor> mGalleryListLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        // Kept across callbacks; set only when onCreateLoader receives arguments and cleared after
        // the selector has been shown once.
        private boolean mPromptWhenDone;

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            if (args != null) {
                mPromptWhenDone = args.getBoolean(LOADER_ARG_PROMPT_WHEN_DONE, false);
            }

            // Returns one row per image, not per bucket, sorted by bucket name; onLoadFinished
            // relies on this to count images per bucket.
            return new CursorLoader(
                    ImageBrowserActivity.this,
                    HyperionApplication.getPermittedMediaStorageContentUri(ImageBrowserActivity.this),
                    new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Images.Media.BUCKET_ID},
                    MediaStore.Images.Media.MIME_TYPE + " LIKE 'image/%'", null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
            );
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            String bucketId;

            mBuckets.clear();
            mBucketCounts.clear();

            // Example: rows for buckets A, A, B give mBuckets {A: nameA, B: nameB} and
            // mBucketCounts {A: 2, B: 1}; getInt yields 0 for a missing key, so a bucket's first
            // row counts as 1.
            while ((data != null) && data.moveToNext()) {
                bucketId = data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                if (!mBuckets.containsKey(bucketId)) {
                    mBuckets.putString(bucketId, data.getString(data.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                }
                mBucketCounts.putInt(bucketId, mBucketCounts.getInt(bucketId) + 1);
            }

            // A bucket is chosen automatically only when the preferences hold none.
            if (TextUtils.isEmpty(mPreferences.imageGalleryBucketId)) {
                bucketId = null;
                if (mBucketCounts.size() > 0) {
                    // Starts from the first key, and the strict comparison keeps the earliest
                    // bucket visited among equal counts. Example: {A: 2, B: 5, C: 5} visited in
                    // that order selects B.
                    bucketId = mBucketCounts.keySet().iterator().next();
                    int max = 0;
                    for (String bid : mBucketCounts.keySet()) {
                        int maxCandidate = mBucketCounts.getInt(bid);
                        if (maxCandidate > max) {
                            max = maxCandidate;
                            bucketId = bid;
                        }
                    }
                }

                // The choice is saved before loadGallery because the gallery loader reads the
                // bucket id from the preferences.
                if (bucketId != null) {
                    mPreferences.imageGalleryBucketId = bucketId;
                    mPreferences.save();

                    loadGallery();
                } else if (mPromptWhenDone && (mBuckets.size() > 0)) {
                    mPromptWhenDone = false;

                    selectGallery();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // Drops the cached bucket data together with the loader's cursor.
            mBuckets.clear();
            mBucketCounts.clear();
        }
    };
    /**
     * Attached to the grid only; the list view does not use it.
     */
    private AbsListView.OnScrollListener mGridScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Outside the DETAILED view, details show only while the grid scrolls. A fling turns
            // them on and SCROLL_STATE_IDLE turns them off; invalidateViews redraws the visible
            // cells with the new setting.
            if (getAdapter().getThumbnailView() != PhotoCardThumbnailView.DETAILED) {
                getAdapter().setDetailsVisible(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                mGridView.invalidateViews();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_browser, menu);

        // Both menu helpers are created here and used by onOptionsItemSelected, so items can only
        // be handled once the options menu exists.
        mThumbnailViewMenu = new ThumbnailViewMenu(this, menu, this, getAdapter().getThumbnailView());
        mSortOrderMenu = new SortOrderMenu(this, menu.findItem(R.id.action_overflow).getSubMenu(), this, mPreferences.imageBrowserSortOrder);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_select_collection:
                selectGallery();
                break;

            case R.id.action_refresh:
                loadGallery();
                break;

            default:
                // Delegates in order to the thumbnail-view menu, the sort-order menu and the
                // superclass; the item counts as unhandled only if all three decline.
                if (!mThumbnailViewMenu.onOptionsItemSelected(item)
                        && !mSortOrderMenu.onOptionsItemSelected(item)
                        && !super.onOptionsItemSelected(item)) {
                    handled = false;
                }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // During selection mode, Back clears the checked items in both views and ends the mode
        // instead of leaving the activity.
        if (mInActionMode != null) {
            mGridView.clearChoices();
            mListView.clearChoices();

            mInActionMode.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refreshes the SelectionActionView installed by onCreateActionMode each time an item's
     * checked state changes.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        ((SelectionActionView) mode.getCustomView()).update();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        getMenuInflater().inflate(R.menu.image_browser_action_mode, menu);

        // The custom view is bound to whichever of grid or list is current, and
        // onDestroyActionMode unbinds it again.
        mode.setCustomView(new SelectionActionView(ImageBrowserActivity.this).bind(getCurrentView()));

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Records the active mode; returning false reports that the menu was not changed.
        mInActionMode = mode;
        return false;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean handled;
        Collection<Uri> uris;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            case R.id.action_ok:
                handled = true;

                // Each selected URI is canonicalized again. A failure is reported and mapped to
                // null, and the nulls are filtered out below.
                uris = EnumerableUtils.select(getSelectedPhotos(), new EnumerableUtils.Selector<Uri, Photo>() {
                    @Override
                    public Uri select(Photo photo) {
                        Uri uri;

                        try {
                            uri = Media.canonicalizeMediaUri(ImageBrowserActivity.this, photo.getUri());
                        } catch (HyperionException e) {
                            HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Unable to access requested image", e);
                            uri = null;
                        }

                        return uri;
                    }
                });

                ArrayList<Uri> validUris = new ArrayList<>(uris.size());
                for (Uri uri : uris) {
                    if (uri != null) {
                        validUris.add(uri);
                    }
                }

                // Warns when any photo was dropped, but the result is still returned with the
                // remaining URIs, possibly as an empty array.
                if (uris.size() != validUris.size()) {
                    HyperionToast.show(this, getString(R.string.insufficient_permissions_read_photo), true);
                }

                // Multiple selections are returned as ACTION_SEND_MULTIPLE with a Uri array in
                // EXTRA_STREAM.
                setResult(RESULT_OK, new Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM,
                        validUris.toArray(new Uri[validUris.size()])));
                finish();
                break;

            case R.id.action_delete:
                handled = true;

                // Once deletion reports its result, selection mode ends and the gallery reloads so
                // the deleted rows disappear.
                PhotoUtils.deletePhotos(ImageBrowserActivity.this, getSelectedPhotos(), true, new MediaCallback<Photo>() {
                    @Override
                    public void onResult(@NonNull Collection<Photo> deleted) {
                        mode.finish();

                        loadGallery();
                    }
                });

                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // The custom view may be null, so it is checked before being unbound from the list view.
        SelectionActionView view = (SelectionActionView) mode.getCustomView();
        if (view != null) {
            view.bind(null);
        }

        mInActionMode = null;
    }

    /**
     * Opens the gallery selector; the View argument is not used.
     */
    public void onGalleryInfoClick(View view) {
        selectGallery();
    }


    /**
     * The new thumbnail view is written to the adapter and the preferences before setThumbnailView
     * runs, because isDetailView reads the preference.
     */
    @Override
    public void onThumbnailViewChanged(@NonNull ThumbnailViewMenu menu) {
        ImageBrowserAdapter adapter = getAdapter();
        adapter.setThumbnailView(menu.getThumbnailView());
        //noinspection ConstantConditions
        mPreferences.imageGalleryThumbnailView = adapter.getThumbnailView();
        mPreferences.save();

        setThumbnailView(true);
    }

    @Override
    public void onSortOrderChanged(@NonNull SortOrderMenu menu) {
        // mGalleryLoader reads the sort order in onCreateLoader, so restarting it through
        // loadGallery applies the change.
        mPreferences.imageBrowserSortOrder = menu.getSortOrder();
        mPreferences.save();

        loadGallery();
    }

    /**
     * A single tap returns just that image as ACTION_SEND data, built from the row id; unlike the
     * multi-select path, this URI is not canonicalized.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK, new Intent(Intent.ACTION_SEND).setData(getImageUri(id)));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences and the saved bucket maps are read before super.onCreate, so
        // gotCachedBuckets reflects the restored state.
        final HyperionApplication application = HyperionApplication.getLastInstance();
        mPreferences = application.getPreferences();

        if (savedInstanceState != null) {
            mBuckets = ObjectUtils.coalesce(savedInstanceState.getBundle("mBuckets"), mBuckets);
            mBucketCounts = ObjectUtils.coalesce(savedInstanceState.getBundle("mBucketCounts"), mBucketCounts);
        }
        // When restored buckets exist, the gallery-list loader is not started again.
        final boolean gotCachedBuckets = (mBuckets.size() > 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_browser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.image_switcher);
        mGridView = (GridView) findViewById(R.id.grid);
        mListView = (ListView) findViewById(R.id.list);
        mNoPhotosHint = findViewById(R.id.no_photos_hint);
        mCaptionView = (TextView) findViewById(R.id.image_info);

        mProgressToast = new ProgressToast(this);

        mGridView.setMultiChoiceModeListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(mGridScrollListener);
        mListView.setMultiChoiceModeListener(this);
        mListView.setOnItemClickListener(this);

        // Sets up grid or list before any loader starts; passing false avoids triggering a reload.
        setThumbnailView(false);

        // If checkPermission returns true the loaders start at once; otherwise the callback starts
        // them after either outcome.
        if (checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                new OnCheckPermissionResult() {
                    @Override
                    public void onAccept(@NonNull String permission) {
                        initGalleryListLoader(!gotCachedBuckets);
                    }

                    @Override
                    public void onReject(@NonNull String permission) {
                        initGalleryListLoader(!gotCachedBuckets);
                    }
                })) {
            initGalleryListLoader(!gotCachedBuckets);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that onCreate can restore the bucket maps and skip the gallery-list query.
        outState.putBundle("mBuckets", mBuckets);
        outState.putBundle("mBucketCounts", mBucketCounts);
    }

    /**
     * Reads the preference, which onThumbnailViewChanged keeps in step with the adapter's
     * thumbnail view.
     */
    protected boolean isDetailView() {
        return (mPreferences.imageGalleryThumbnailView == PhotoCardThumbnailView.DETAILED);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    protected ImageBrowserAdapter getAdapter() {
        // Built once with the preview ImageView and the stored thumbnail view; the observer
        // refreshes the caption after every data change.
        if (mAdapter == null) {
            mAdapter = new ImageBrowserAdapter(this, (ImageView) findViewById(R.id.image_preview));
            //noinspection ConstantConditions
            mAdapter.setThumbnailView(mPreferences.imageGalleryThumbnailView);
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateCaption();
                    super.onChanged();
                }
            });
        }
        return mAdapter;
    }

    protected void updateCaption() {
        mCaptionView.setText(getCaptionText());
    }

    protected AbsListView getCurrentView() {
        return isDetailView() ? mListView : mGridView;
    }

    /**
     * The caption is refreshed first with the adapter's current count. restartLoader discards any
     * running load and queries again with the current bucket and sort order.
     */
    protected void loadGallery() {
        updateCaption();

        getLoaderManager().restartLoader(LOADER_GALLERY, null, mGalleryLoader);
    }

    @NonNull
    protected CharSequence getCaptionText() {
        // Looks up the bucket's display name with a synchronous query on the calling thread; any
        // exception is ignored and leaves bucketName null.
        final String bucketId = mPreferences.imageGalleryBucketId;
        String bucketName = null;

        if (!TextUtils.isEmpty(bucketId)) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        HyperionApplication.getPermittedMediaStorageContentUri(this),
                        new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME},
                        MediaStore.Images.Media.BUCKET_ID + "=?",
                        new String[]{bucketId}, null
                );
                if (cursor.moveToFirst()) {
                    bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                }
            } catch (Exception e) {
                // quash any error we might encounter here
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        StringBuilder s = new StringBuilder();

        // Example: a bucket named "Camera" whose adapter holds 3 rows gives "Camera: " followed by
        // the photo_count plural for 3.
        if (TextUtils.isEmpty(bucketId)) {
            s.append("(no gallery selected)");
        } else {
            if (TextUtils.isEmpty(bucketName)) {
                bucketName = "(unnamed gallery)";
            }

            s.append(bucketName).append(": ");

            // The count comes from the adapter, so it reflects the last loaded cursor rather than
            // mBucketCounts.
            int count = getAdapter().getCount();

            s.append(getResources().getQuantityString(R.plurals.photo_count, count, count));
        }

        return s;
    }

    /**
     * Lists the cached buckets; picking one stores its bucket id in the preferences and loads its
     * images.
     */
    protected void selectGallery() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ArrayAdapter<String> adapter = createGallerySelectorAdapter();

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPreferences.imageGalleryBucketId = adapter.getItem(which);
                mPreferences.save();

                dialog.dismiss();

                loadGallery();
            }
        });
        builder.setTitle("Select Gallery");

        builder.setCancelable(true);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    @NonNull
    protected ArrayAdapter<String> createGallerySelectorAdapter() {
        // The array items are bucket ids; getView replaces text1 with the display name and text2
        // with the image count.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_2, android.R.id.text1,
                mBuckets.keySet().toArray(new String[mBuckets.size()])) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String key = getItem(position);
                View view = super.getView(position, convertView, parent);

                // getInt yields 0 for a bucket id missing from mBucketCounts.
                Integer photoCount = mBucketCounts.getInt(key);

                ((TextView) view.findViewById(android.R.id.text1)).setText(mBuckets.getString(key));
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        getResources().getQuantityString(R.plurals.photo_count, photoCount, photoCount)
                );

                return view;
            }
        };

        // Sorts bucket ids case-insensitively by display name; a missing name compares as "" and
        // so sorts first.
        adapter.sort(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return String.CASE_INSENSITIVE_ORDER.compare(
                        ObjectUtils.coalesceString(mBuckets.getString(lhs), ""),
                        ObjectUtils.coalesceString(mBuckets.getString(rhs), "")
                );
            }
        });

        return adapter;
    }

    /**
     * Collects the checked photos of the current view, in order of position.
     */
    protected Collection<Photo> getSelectedPhotos() {
        int count = getCurrentView().getCheckedItemCount();
        SparseBooleanArray positions = getCurrentView().getCheckedItemPositions();
        ImageBrowserAdapter adapter = getAdapter();

        Uri uri;

        ArrayList<Photo> photos = new ArrayList<>(count);

        // The checked-positions array can hold entries whose value is false, so only true entries
        // are used. Each position maps to a row id, then to an image URI, which is canonicalized;
        // failures are reported and skipped, so the result may hold fewer than count photos.
        for (int i = 0; i < positions.size(); ++i) {
            if (positions.valueAt(i)) {
                try {
                    uri = Media.canonicalizeMediaUri(this, getImageUri(adapter.getItemId(positions.keyAt(i))));
                } catch (HyperionException e) {
                    HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Unable to access selected photo", e);
                    continue;
                }
                photos.add(new Photo(uri));
            }
        }

        return photos;
    }

    private void initGalleryListLoader(boolean reloadGalleryList) {
        // The prompt flag is true only when no bucket is stored, so the selector can open after
        // the list loads.
        if (reloadGalleryList) {
            Bundle args = new Bundle();
            args.putBoolean(LOADER_ARG_PROMPT_WHEN_DONE, TextUtils.isEmpty(mPreferences.imageGalleryBucketId));
            getLoaderManager().initLoader(LOADER_GALLERY_LIST, args, mGalleryListLoader);
        }

        if (!TextUtils.isEmpty(mPreferences.imageGalleryBucketId)) {
            // initLoader registers the callbacks, and loadGallery then restarts the loader so it
            // queries with the current preferences.
            getLoaderManager().initLoader(LOADER_GALLERY, null, mGalleryLoader);
            loadGallery();
        }
    }

    /**
     * Switches between grid and list by giving the adapter to only one of them, and sets the
     * column count.
     */
    private void setThumbnailView(boolean changed) {
        final boolean detailView = isDetailView();
        final ImageBrowserAdapter imageAdapter = getAdapter();
        // MEDIUM uses 2 columns and every other view 1, doubled in landscape; for example, MEDIUM
        // in landscape gives 4 and DETAILED in portrait gives 1.
        int columns = imageAdapter.getThumbnailView() == PhotoCardThumbnailView.MEDIUM ? 2 : 1;

        if (ViewUtils.isLandscapeDisplay(this)) {
            columns *= 2;
        }

        mGridView.setNumColumns(columns);
        //noinspection ConstantConditions
        imageAdapter.setNumColumns(detailView ? 1 : columns);
        mGridView.setEmptyView(detailView ? null : mNoPhotosHint);
        mGridView.setAdapter(detailView ? null : imageAdapter);
        mListView.setAdapter(detailView ? imageAdapter : null);
        //noinspection ConstantConditions
        imageAdapter.setDetailsVisible(imageAdapter.getThumbnailView() == PhotoCardThumbnailView.DETAILED);

        // showNext is called only when the displayed child does not match the mode, so repeated
        // calls leave the switcher unchanged.
        if ((imageAdapter.getThumbnailView() == PhotoCardThumbnailView.DETAILED) && (mViewSwitcher.getCurrentView() != mListView)) {
            mViewSwitcher.showNext();
        } else if ((imageAdapter.getThumbnailView() != PhotoCardThumbnailView.DETAILED) && (mViewSwitcher.getCurrentView() != mGridView)) {
            mViewSwitcher.showNext();
        }

        // Reloads only after a user change into the detail view; the initial call from onCreate
        // passes false.
        if (changed && isDetailView()) {
            loadGallery();
        }
    }

    @NonNull
    private Uri getImageUri(long imageId) {
        return ContentUris.withAppendedId(HyperionApplication.getPermittedMediaStorageContentUri(this), imageId);
    }
}
