/*
 * Loads one image at a time from a list of URIs into a zoomable view, with previous/next buttons
 * that wrap around. Once an image has loaded, its zoom limits are derived from the crop mask so
 * that the project's default frame area fills the mask. The URI list, the current index and the
 * deleted URIs are kept in instance state, and a restored list takes precedence over the launching
 * intent. A delete removes the image through PhotoUtils and, from its callback, updates the list,
 * the index and the activity result.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.CropMask;
import com.belnonia.hyperion.widget.PhotoUtils;
import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Full-screen viewer for one or several image URIs with wrap-around navigation and deletion. After
 * each deletion, the deleted URIs are returned as the result.
 */
public class ImageViewerActivity extends HyperionActivity {

    /**
     * Position of the first image to show. It is read from the intent only when there is no saved
     * state.
     */
    static final String EXTRA_INDEX = "com.belnonia.hyperion.EXTRA_INDEX";
    private static final float MAX_ZOOM = 10;

    private TouchImageView mImage;
    private CropMask mMask;
    private View mBack;
    private View mNext;
    private TextView mInfo;

    private ArrayList<Uri> mImageUris;
    private int mIndex;
    private ArrayList<Uri> mDeletedUris; // track which uris have been deleted

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is set before the content view is created.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // A saved bundle restores the list, the position and any deletions, so a configuration
        // change keeps the user's place.
        if (savedInstanceState != null) {
            mImageUris = savedInstanceState.getParcelableArrayList("mImageUris");
            mIndex = savedInstanceState.getInt("mIndex", 0);
            mDeletedUris = savedInstanceState.getParcelableArrayList("mDeletedUris");
        }

        if (mDeletedUris == null) mDeletedUris = new ArrayList<>();
        // Restored deletions are the result again, as after a delete.
        if (!mDeletedUris.isEmpty()) setDeletedResult();

        if (mImageUris == null) {
            Intent intent = getIntent();
            // A shared list of streams is preferred. Otherwise a single data URI is wrapped in a
            // mutable ArrayList, because delete later removes entries and a singleton list cannot
            // be changed.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()) &&
                    intent.hasExtra(Intent.EXTRA_STREAM)) {
                mImageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            }
            if (mImageUris == null && intent.getData() != null) {
                mImageUris = new ArrayList<>(Collections.singletonList(intent.getData()));
            }
            mIndex = intent.getIntExtra(EXTRA_INDEX, 0);
            // Only the upper bound is checked: for example, index 3 with three URIs ends the
            // activity.
            if (mImageUris == null || mIndex >= mImageUris.size()) {
                Log.e(LOG_TAG, "no data provided");
                finish();
                return;
            }
        }

        mImage = (TouchImageView) findViewById(R.id.image);
        mMask = (CropMask) findViewById(R.id.crop_mask);
        mBack = findViewById(R.id.btn_previous);
        mNext = findViewById(R.id.btn_next);
        mInfo = (TextView) findViewById(R.id.image_info);

        loadImage();
    }

    private void loadImage() {
        // Buttons and title are updated before loading starts, so they reflect mIndex while the
        // placeholder shows.
        updateNavButtons();

        Picasso.with(this)
                .load(current())
                .placeholder(R.drawable.ic_image_loading)
                .error(R.drawable.ic_image_error)
                .fit().centerInside()
                .into(mImage, new Callback.EmptyCallback() {
                    @Override
                    public void onSuccess() {
                        // The zoom is computed only after a successful load. An error image keeps
                        // the view's default zoom.
                        readTransformation();
                    }
                });
    }

    private void updateNavButtons() {
        // For example, a single image hides both navigation buttons and uses the plain title.
        boolean showBack = mImageUris.size() > 1;

        // Show back and next buttons only if there are multiple images
        int vis = showBack ? View.VISIBLE : View.GONE;
        mBack.setVisibility(vis);
        mNext.setVisibility(vis);

        // Show the file name (a content URI's last segment), and the position in the sequence as title
        mInfo.setText(current().getLastPathSegment());
        if (showBack) {
            // The position is shown one-based: index 0 of 3 reads as 1 of 3.
            setTitle(getString(R.string.image_sequence_info_line, mIndex+1, mImageUris.size()));
        } else {
            setTitle("Photo");
        }
    }

    @NonNull
    private Uri current() {
        return mImageUris.get(mIndex);
    }

    private void readTransformation() {
        // Set padding and zoom range based on crop mask
        Rect maskPadding = new Rect();
        mMask.getCropPaddingRect(maskPadding);
        mImage.setMaxZoom(MAX_ZOOM);
        mImage.setPadding(maskPadding.left, maskPadding.top, maskPadding.right, maskPadding.bottom);
        Rect cropRect = new Rect();
        mMask.getCropRect(cropRect);
        // Each scale is 1 plus the padding's share of the crop size. For example, 200 px of
        // horizontal padding around an 800 px wide crop gives wScale 1.25. A zero-sized crop
        // leaves the scale at 1 instead of dividing by zero.
        float wScale = 1.0f + (cropRect.width()  == 0 ? 0 : (float) (maskPadding.left + maskPadding.right)  / cropRect.width() );
        float hScale = 1.0f + (cropRect.height() == 0 ? 0 : (float) (maskPadding.top  + maskPadding.bottom) / cropRect.height());
        mImage.setMinZoom(1.0f / Math.min(wScale, hScale));

        // Set zoom to show projected frame area
        RectF area = Project.getDefaultTransformation(new Photo(current())).getOrientedBounds();
        // The zoom is the inverse of the smaller padded side of the default bounds. For example,
        // bounds of 0.5 by 0.4 with both scales at 1.25 give min(0.625, 0.5) = 0.5 and zoom 2. The
        // result is clamped between the minimum zoom and MAX_ZOOM and centred on the bounds.
        float zoom = 1.0f / Math.min(area.width() * wScale, area.height() * hScale);
        mImage.setZoom(Math.min(Math.max(zoom, mImage.getMinZoom()), mImage.getMaxZoom()),
                area.centerX(), area.centerY());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putParcelableArrayList("mImageUris", mImageUris);
        outState.putInt("mIndex", mIndex);
        outState.putParcelableArrayList("mDeletedUris", mDeletedUris);
        super.onSaveInstanceState(outState);
    }


    // Menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                delete();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setDeletedResult() {
        // Each call replaces the previous result, so the result always carries every deletion so
        // far.
        setResult(RESULT_OK,
                new Intent(Intent.ACTION_DELETE)
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, mDeletedUris));
    }

    private void delete() {
        PhotoUtils.deletePhotos(this, Collections.singletonList(new Photo(current())), true,
                new MediaCallback<Photo>() {
                    @Override
                    public void onResult(@NonNull Collection<Photo> photos) {
                        // Update properties
                        mDeletedUris.add(current());
                        mImageUris.remove(current());
                        // Deleting the last entry clamps to the new end: with three images,
                        // deleting index 2 leaves index 1. An empty list leaves -1, but the
                        // activity then finishes without loading.
                        if (mIndex >= mImageUris.size()) mIndex = mImageUris.size() - 1;

                        // The deleted uris are the result after every delete.
                        setDeletedResult();

                        // Continue or finish
                        if (mImageUris.size() == 0) {
                            finish();
                        } else {
                            loadImage();
                        }
                    }
                });
    }


    // Navigation clicks

    public void onBackClick(View view) {
        // Going back from index 0 wraps to the last image.
        if (--mIndex < 0) mIndex = mImageUris.size() - 1;
        loadImage();
    }

    public void onNextClick(View view) {
        // Going forward from the last image wraps to the first: index 2 of 3 becomes 3 % 3 = 0.
        mIndex = ++mIndex % mImageUris.size();
        loadImage();
    }

}
