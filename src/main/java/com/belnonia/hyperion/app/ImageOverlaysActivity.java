/*
 * Shows one frame of the working project as a large parent card, with that frame's overlays listed
 * beneath it in a sortable container. The activity, the card, the container and the review screen
 * all share the same project and frame index, which must arrive in the launching intent. Tapping
 * an overlay opens the review screen for a result, and a successful review redraws the card.
 * Photos picked in the add-photos flyout become overlays, the project is saved, and both views
 * refresh. While multi-selection is active, dragging is off and taps toggle selection instead of
 * opening a review.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.MultiDragSortController;
import com.belnonia.hyperion.widget.OverlaySetContainer;
import com.belnonia.hyperion.widget.PhotoCard;
import com.belnonia.hyperion.widget.SelectionActionView;

public class ImageOverlaysActivity extends HyperionActivity implements AddPhotosFlyout.OnPhotosSelectedListener {

    /**
     * Distinguishes the review screen's result from others. Every result is still forwarded to the
     * flyout afterwards.
     */
    private static final int REQ_REVIEW_IMAGE = 4;

    private HyperionPreferences mPreferences;
    private Project mProject;
    private int mFrameIndex;

    private HyperionApplication mApplication;
    private PhotoCard mParentCard;
    private OverlaySetContainer mOverlaysContainer;
    private AddPhotosFlyout mAddPhotosFlyout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing extra yields the -1 default, which is treated as an error. super.onCreate is
        // still called before finishing, as an activity requires.
        mFrameIndex = getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", -1);
        if (mFrameIndex == -1) {
            Log.e(LOG_TAG, "missing frameIndex");
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        mApplication = HyperionApplication.getLastInstance();
        mPreferences = mApplication.getPreferences();
        mProject = mApplication.getWorkingProject().getInstance();
        // One listener object serves both the item-click and the multi-choice callbacks, so they
        // share its action-mode state.
        OverlaysContainerListener overlaysContainerListener = new OverlaysContainerListener();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_overlays);

        mParentCard = (PhotoCard) findViewById(R.id.parent_card);
        mOverlaysContainer = (OverlaySetContainer) findViewById(R.id.photo_cards);
        mAddPhotosFlyout = new AddPhotosFlyout(this, this);

        // Overlays are made visible before the photo is bound, so the first bind already draws
        // them.
        mParentCard.setOverlaysVisible(true);
        invalidateParentCard();
        mParentCard.setDelaySlidersVisible(false);
        mParentCard.setDetailsView(PhotoCardThumbnailView.DETAILED);
        mParentCard.setDragThumbVisible(false);
        mParentCard.setImageNumberOverlayVisible(true);

        mOverlaysContainer.setFloatViewManager(new MultiDragSortController(mOverlaysContainer));
        mOverlaysContainer.setEmptyView(findViewById(R.id.add_hint));
        // The container gets the same project and frame index as the card, so it lists this
        // frame's overlays. The empty view shows the add hint when there are none.
        mOverlaysContainer.setProject(mProject);
        mOverlaysContainer.setFrameIndex(mFrameIndex);
        mOverlaysContainer.setThumbnailView(mPreferences.thumbnailView);
        mOverlaysContainer.setOnItemClickListener(overlaysContainerListener);
        mOverlaysContainer.setMultiChoiceModeListener(overlaysContainerListener);
    }


    // Menu methods

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The flyout is null when onCreate finished early because the frame index was missing.
        if (mAddPhotosFlyout != null) {
            mAddPhotosFlyout.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful review redraws the card. Results with any code and outcome then go to
        // the flyout, so it can handle requests it started itself.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_REVIEW_IMAGE:
                    invalidateParentCard();
                    break;
            }
        }

        mAddPhotosFlyout.onActivityResult(requestCode, resultCode, intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }


    // Card actions

    private void invalidateParentCard() {
        mParentCard.setPhoto(mProject, mFrameIndex, true);
    }

    /**
     * The list position is passed unchanged as the overlay index, so list order must match the
     * project's overlay order.
     */
    private void reviewOverlay(int overlayIndex) {
        startActivityForResult(
                new Intent(this, ReviewImageActivity.class)
                        .putExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", mFrameIndex)
                        .putExtra("com.belnonia.hyperion.EXTRA_OVERLAY_INDEX", overlayIndex),
                REQ_REVIEW_IMAGE);
    }


    // Add photos flyout

    public void onAddPhotosClick(View view) {
        mAddPhotosFlyout.toggle();
    }

    public void onGetStartedHintClick(View view) {
        // The view argument is unused, so null is acceptable.
        onAddPhotosClick(null);
    }

    @Override
    public void onPhotosSelected(Photo[] photos) {
        // The selected photos become overlays of this frame. The working project is saved so the
        // change persists, then the card and list are refreshed to show them.
        mProject.addOverlays(mFrameIndex, -1, photos);
        mApplication.getWorkingProject().save();
        invalidateParentCard();
        mOverlaysContainer.notifyDataSetChanged();
    }


    // Multiple-selection logic

    private class OverlaysContainerListener
            implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {
        /**
         * Non-null only while multi-choice mode is active. onItemClick uses it to choose between
         * toggling a check and opening a review.
         */
        private ActionMode mActionMode;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mActionMode != null) {
                // The checked-positions array reports false for positions never checked, so the
                // first tap on an item checks it and a second tap unchecks it.
                mOverlaysContainer.setItemChecked(position,
                        !mOverlaysContainer.getCheckedItemPositions().get(position));
                return;
            }

            reviewOverlay(position);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            ((SelectionActionView) mode.getCustomView()).update();
            mode.invalidate();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActionMode = mode;
            getMenuInflater().inflate(R.menu.overlays_action_mode, menu);
            mode.setCustomView(
                    new SelectionActionView(ImageOverlaysActivity.this)
                            .bind(mOverlaysContainer));
            // Dragging is off while selecting and turned back on in onDestroyActionMode.
            mOverlaysContainer.setDragEnabled(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            SelectionActionView customView = (SelectionActionView) mode.getCustomView();
            // Unbinding detaches the selection view from the container once the mode ends. The
            // null check covers a mode that has no custom view.
            if (customView != null) customView.bind(null);

            mActionMode = null;
            mOverlaysContainer.setDragEnabled(true);
        }
    }
}
