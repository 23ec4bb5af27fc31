package com.belnonia.hyperion.app;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.PhotoCard;
import com.belnonia.hyperion.widget.SelectionActionView;
import com.belnonia.hyperion.widget.ThumbnailViewMenu;

/**
 * Handles MainActivity's photo cards: picked photos, taps, the multiple-selection action mode,
 * custom delays and the thumbnail size. The actions themselves are MainActivity's.
 */
class MainActivityHandler implements AddPhotosFlyout.OnPhotosSelectedListener,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener,
        PhotoCard.CustomDelayChangedListener, ThumbnailViewMenu.ThumbnailViewMenuListener {

    private final MainActivity mMain;
    @Nullable
    private ActionMode mActionMode;

    MainActivityHandler(@NonNull MainActivity main) {
        mMain = main;
    }

    void finishActionMode() {
        if (mActionMode != null)
            mActionMode.finish();
    }

    @Override
    public void onPhotosSelected(Photo[] photos) {
        // The project's observer refreshes the list and saves the working project.
        mMain.mProject.addPhotos(photos);
    }

    /**
     * The first tap shows the pre-review tutorial instead; later taps open the review screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HyperionPreferences preferences = HyperionApplication.getLastInstance().getPreferences();
        if (preferences.showPreReviewTutorial) {
            preferences.showPreReviewTutorial = false;
            preferences.save();
            mMain.showPreReviewTutorial();
        } else {
            mMain.reviewPhoto(mMain.mProject.getPhoto(position));
        }
    }

    // Multiple-selection logic

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        ((SelectionActionView) mode.getCustomView()).update();
        mode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActionMode = mode;
        mMain.getMenuInflater().inflate(R.menu.main_action_mode, menu);
        mode.setCustomView(new SelectionActionView(mMain).bind(mMain.mPhotoCardsContainer));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Remove, delete and reset end the selection themselves; copies keep it.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Photo[] photos = mMain.mPhotoCardsContainer.getCheckedPhotos();
        switch (item.getItemId()) {
            case R.id.action_copy:
                mMain.copy(photos);
                return true;
            case R.id.action_copy_alignment:
                mMain.copyTransform(photos);
                return true;
            case R.id.action_remove:
                mMain.remove(photos);
                return true;
            case R.id.action_delete:
                mMain.delete(photos, true);
                return true;
            case R.id.action_reset_alignment:
                mMain.resetTransform(photos);
                return true;
            case R.id.action_overlays:
                mMain.startActivity(new Intent(mMain, ImageOverlaysActivity.class)
                        .putExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX",
                                mMain.mPhotoCardsContainer.getPhotoIndex(mMain.mPhotoCardsContainer.getCheckedPhoto())));
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        SelectionActionView customView = (SelectionActionView) mode.getCustomView();
        if (customView != null) customView.bind(null);

        mActionMode = null;
    }

    /**
     * The container has already set the frame's delay in the project; this shows and keeps it.
     */
    @Override
    public void onDelayChanged(@NonNull Photo photo, int delay) {
        mMain.onProjectSettingsChanged();
    }

    @Override
    public void onThumbnailViewChanged(@NonNull ThumbnailViewMenu thumbnailViewMenu) {
        mMain.mPhotoCardsContainer.setThumbnailView(thumbnailViewMenu.getThumbnailView());
        HyperionPreferences preferences = HyperionApplication.getLastInstance().getPreferences();
        preferences.thumbnailView = thumbnailViewMenu.getThumbnailView();
        preferences.save();
    }
}
