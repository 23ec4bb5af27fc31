/*
 * Shows one photo of the working project, either a frame or an overlay of a frame when an overlay
 * index comes in the intent, and lets the user pan, zoom and rotate it inside a crop mask to set
 * its stored ImageTransformation. The working transformation lives in PersistentState.
 * loadTransformation copies it from the project, updateImageFromTransformation turns it into view
 * padding and zoom, and writeTransformation reads the view geometry back into normalized bounds
 * and an orientation. save stores the result in the project and saves it, and it runs before each
 * move to another image and on back. Bitmaps load through Picasso with the user rotation applied
 * at load time, so each orientation change needs a reload.
 */
package com.belnonia.hyperion.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.belnonia.Size;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.TextPhoto;
import com.belnonia.hyperion.widget.CropMask;
import com.belnonia.hyperion.widget.PhotoUtils;
import com.belnonia.hyperion.widget.ReferenceGrid;
import com.belnonia.view.RotationGestureDetector;
import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ReviewImageActivity extends HyperionActivity
    implements RotationGestureDetector.OnRotationGestureListener
{
    /**
     * Bundle key under which PersistentState is stored in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_KEY = "mState";
    /**
     * Request codes checked in onActivityResult; the overlay code always reloads overlays, and the
     * text photo code changes the project only on RESULT_OK.
     */
    private static final int REQ_EDIT_OVERLAYS = 1;
    private static final int REQ_EDIT_TEXT_PHOTO = 2;
    /**
     * Passed to ZoomControls.setZoomSpeed, in milliseconds.
     */
    private static final int ZOOM_SPEED = 30; //ms
    /**
     * Zoom limits given to the image view; deltaZoom and updateImageFromTransformation clamp into
     * this range, so a crop that would need more than 10x is shown at 10x.
     */
    private static final float MIN_ZOOM = 0.25f;
    private static final float MAX_ZOOM = 10.0f;
    /**
     * Gesture angles in degrees: past 10 the touch listener consumes touches so the image stops
     * panning, and past 33 a quarter turn is performed.
     */
    private static final float ROTATE_FEEDBACK_THRESHOLD = 10.0f;
    private static final float ROTATE_PERFORM_THRESHOLD = 33.f;
    /**
     * Opacity percent the slider snaps back to when released below it, so the faded image is never
     * left nearly invisible.
     */
    private static final int MIN_PERSISTENT_OPACITY = 20;
    /**
     * Amount added to or taken from the current zoom factor by each zoom button press.
     */
    private static final float ZOOM_BUTTON_DELTA = 0.10f;

    private HyperionApplication mApplication;
    private HyperionPreferences mPreferences;
    private Project mProject;
    /**
     * Set in loadIntent; when true, indices, counts, photos and transformations all refer to the
     * overlays of mState.mFrameIndex instead of the project's frames.
     */
    private boolean mIsOverlay;
    private com.ortiz.touch.TouchImageView mImage;
    private ImageView mImageProgress;
    private CropMask mCropMask;
    private ImageView mPreviousImage;
    private RotationGestureDetector mRotationGestureDetector;
    private ReferenceGrid mReferenceGrid;
    private SeekBar mOpacitySlider;
    private ZoomControls mZoomControl;
    private TextView mDebugOverlay;
    private Toolbar mToolbar;
    private Menu mMenu;
    private ImageView mOverlaysImage;

    /**
     * One listener object handles image touches, zoom changes and crop mask layout changes.
     */
    private final ImageListener mImageListener = new ImageListener();
    /**
     * Created or restored in onCreate before loadIntent fills in its indices, so it is never null
     * after onCreate.
     */
    private PersistentState mState;
    /**
     * Slider progress 0..100 maps directly to a registration opacity of 0..1; each change
     * reapplies alpha without reloading the previous image.
     */
    private SeekBar.OnSeekBarChangeListener mOpacityChangeListener =
            new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    mPreferences.manualImageRegistrationOpacity = progress / 100.f;
                    updateManualRegistration(false);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Setting the progress here fires onProgressChanged again, so the preference
                    // becomes 0.20 before it is saved; values below 20 during a drag are shown but
                    // never saved.
                    if (seekBar.getProgress() < MIN_PERSISTENT_OPACITY)
                    {
                        seekBar.setProgress(MIN_PERSISTENT_OPACITY);
                    }
                    mPreferences.save();
                }
            };

    /**
     * Receives the main photo requested by loadImageContent. Picasso keeps only a weak reference
     * to a Target, so holding it in a field keeps it alive until the load finishes.
     */
    private Target mImageTarget = new Target()
    {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            mImageProgress.setVisibility(View.GONE);
            mImage.setImageBitmap(bitmap);

            // Zoom and padding depend on the bitmap's dimensions, so the transformation is applied
            // only after the bitmap is set.
            updateImageFromTransformation();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            mImage.setImageBitmap(null);
            // On failure the progress view shows the error drawable in place of the image.
            mImageProgress.setImageDrawable(errorDrawable);
            mImageProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPrepareLoad(Drawable placeholderDrawable)
        {
            mImageProgress.setImageDrawable(placeholderDrawable);
            mImageProgress.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.review_image, menu);

        mMenu = menu;

        // Preference 0 shows the off string; any other value n is shown with the lines string
        // formatted with n + 1, the same mapping used by the grid picker's formatter.
        mMenu.findItem(R.id.action_adjust_grid)
                .setTitle("Reference grid: " + (mPreferences.reviewReferenceGrid == 0
                    ? getResources().getString(R.string.reference_grid_off)
                    : getResources().getString(R.string.reference_grid_lines, mPreferences.reviewReferenceGrid + 1)));

        mMenu.findItem(R.id.action_show_zoom_control).setChecked(
                mPreferences.showReviewScreenZoomControls);

        // The menu did not exist when onCreate called this, so item visibility and checked states
        // are first set here.
        updateInteractionState();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every case listed counts as handled; anything else is passed to super.
        boolean handled = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.image_info:
                showImageInfo();
                break;

            case R.id.cancel_action:
                super.onBackPressed();   // Go straight to super so nothing is saved
                break;

            case R.id.action_delete:
                // PhotoUtils performs the deletion; once its callback reports the deleted photo,
                // remove() takes the entry out of the project, adjusts the index and reloads or
                // finishes.
                PhotoUtils.deletePhotos(this, Collections.singleton(getPhoto()), true, new MediaCallback<Photo>()
                {
                    @Override
                    public void onResult(@NonNull Collection<Photo> deleted)
                    {
                        remove();
                    }
                });
                break;

            case R.id.action_help:
                showTutorial();
                break;

            case R.id.action_copy_from_ref_xform:
                copyTransform(mProject.getReferenceIndex());
                break;

            case R.id.action_remove:
                remove();
                break;

            case R.id.action_copy_prev_xform:
                copyTransform(getPreviousIndex());
                break;

            case R.id.action_copy_next_xform:
                copyTransform(getNextIndex());
                break;

            case R.id.action_reset_translation:
                // Restores only position and size from the project's stored copy; the orientation
                // the user set is kept.
                ImageTransformation xform = getStoredTransformation();

                mState.mTransformation.x = xform.x;
                mState.mTransformation.y = xform.y;
                mState.mTransformation.width = xform.width;
                mState.mTransformation.height = xform.height;

                updateImageFromTransformation();
                break;

            case R.id.action_copy_rot_from_ref_xform:
                // The reference frame's orientation is adopted while the crop bounds stay;
                // updateImageFromTransformation must run before loadImageContent because it
                // recomputes mUserOrientation, which is the rotation the bitmap is loaded with.
                mState.mTransformation.orientation = mProject.getImageTransformation(mProject.getReferenceIndex()).orientation;

                updateImageFromTransformation();
                loadImageContent();
                break;

            case R.id.action_rotate_left:
                rotate(-90);
                break;

            case R.id.action_rotate_right:
                rotate(90);
                break;

            case R.id.action_reset_rotation:
                // Same order as for the reference rotation: recompute the user rotation first,
                // then reload the bitmap rotated by it.
                mState.mTransformation.orientation = getStoredTransformation().orientation;

                updateImageFromTransformation();
                loadImageContent();
                break;

            case R.id.action_adjust_grid:
                toggleAdjustGrid();
                break;

            case R.id.action_manual_registration:
                toggleManualRegistration();
                break;

            case R.id.action_show_zoom_control:
                toggleZoomControls();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Saves the current image, then steps to the previous one, wrapping from the first to the
     * last.
     */
    public void onBackClick(View view)
    {
        save();

        if (getCount() == 0)
        {
            Log.w(LOG_TAG, "Currently have 0 photos while on review screen (on back)");
        }
        else
        {
            // setIndex returns the value it stored, so from index 0 with 5 images it stores -1 and
            // the wrap then sets index 4.
            if (setIndex(getIndex() - 1) < 0)
            {
                setIndex(getCount() - 1);
            }
        }

        loadImage(true);
    }

    /**
     * Saves, then steps forward with wrap-around: with 5 images, index 4 becomes (4 + 1) % 5 = 0.
     */
    public void onNextClick(View view)
    {
        save();

        if (getCount() == 0)
        {
            Log.w(LOG_TAG, "Currently have 0 photos while on review screen (on next)");
        }
        else
        {
            setIndex((getIndex() + 1) % getCount());
        }

        loadImage(true);
    }

    /**
     * Turns a continuous rotation gesture into discrete quarter turns.
     */
    @Override
    public void onRotation(@NonNull RotationGestureDetector detector)
    {
        if (detector.isRotating())
        {
            if (Math.abs(detector.getAngle()) > ROTATE_PERFORM_THRESHOLD)
            {
                // signum yields -1, 0 or 1, so a gesture angle of 40 degrees gives -90 (rotate
                // left) and -40 gives 90 (rotate right).
                int amount = (int)Math.signum(detector.getAngle()) * -90;

                // Resetting before rotating means a continued twist must pass 33 degrees again
                // before the next quarter turn is made.
                detector.resetAngle();

                rotate(amount);
            }
        }
    }

    /**
     * Device back and toolbar home both end here: the edits are saved and RESULT_OK is reported;
     * the cancel menu item bypasses this method.
     */
    @Override
    public void onBackPressed()
    {
        save();
        setResult(RESULT_OK);

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mApplication = HyperionApplication.getLastInstance();

        if (savedInstanceState != null)
        {
            // Yields null when nothing was stored, which is the case whenever onSaveInstanceState
            // found no drawable; the fresh state created below then has mPersisted false.
            mState = savedInstanceState.getParcelable(STATE_KEY);
        }

        if (mState == null)
        {
            mState = new PersistentState();
        }

        boolean hideAds = false;

        // In landscape the window goes fullscreen before super.onCreate, and the ad container is
        // hidden once the layout is inflated.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideAds = true;
        }

        super.onCreate(savedInstanceState);

        View mainLayout = View.inflate(this, R.layout.review_image, null);
        setContentView(mainLayout);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        //noinspection ConstantConditions

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mImage = (com.ortiz.touch.TouchImageView)findViewById(R.id.image);
        mImageProgress = (ImageView)findViewById(R.id.image_progress);
        mCropMask = (CropMask)findViewById(R.id.crop_mask);
        mPreviousImage = (ImageView)findViewById(R.id.previous_image);
        mOverlaysImage = (ImageView)findViewById(R.id.overlays_image);
        mReferenceGrid = (ReferenceGrid)findViewById(R.id.grid);
        mOpacitySlider = (SeekBar)findViewById(R.id.opacity_slider);
        mZoomControl = (ZoomControls)findViewById(R.id.zoom_control);
        mDebugOverlay = (TextView)findViewById(R.id.crop_info_debug);

        if (hideAds)
        {
            findViewById(R.id.ad_container).setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    findViewById(R.id.button_panel).getLayoutParams();
            // A subject of 0 removes the ABOVE rule, so the button
            // panel drops to the bottom edge where the ad was.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ABOVE, 0);
        }

        // Must run before the set-up below, since it assigns mPreferences and mProject, which the
        // slider, grid and zoom controls read.
        loadIntent();

        mRotationGestureDetector = new RotationGestureDetector(this);

        mImage.setMinZoom(MIN_ZOOM);
        mImage.setMaxZoom(MAX_ZOOM);
        // Touches reach the image listener first, which feeds the rotation detector and, by
        // returning true, keeps the image view from handling them during a rotation.
        mImage.setOnTouchListener(mImageListener);
        mImage.setOnZoomChangedListener(mImageListener);
        // The first image load waits for the crop mask: onLayoutChange calls loadImage once the
        // mask has a size, because padding and zoom are derived from its geometry.
        mCropMask.addOnLayoutChangeListener(mImageListener);

        mOpacitySlider.setMax(100);
        // Preference opacity 0..1 scaled to the slider range 0..100 and rounded.
        mOpacitySlider.setProgress(Math.round(mPreferences.manualImageRegistrationOpacity * 100));
        mOpacitySlider.setOnSeekBarChangeListener(mOpacityChangeListener);

        mReferenceGrid.setLines(mPreferences.reviewReferenceGrid);

        if (!mPreferences.showReviewScreenZoomControls)
        {
            mZoomControl.hide();
        }

        mZoomControl.setZoomSpeed(ZOOM_SPEED);
        mZoomControl.setOnZoomInClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deltaZoom(true);
            }
        });
        mZoomControl.setOnZoomOutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deltaZoom(false);
            }
        });

        // The menu is still null at this point, so only the opacity slider's visibility is set.
        updateInteractionState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only stored once a bitmap is shown, because writeTransformation reads the live view
        // geometry; otherwise the recreated activity starts again from the project's stored
        // transformation.
        if (mImage.getDrawable() != null)
        {
            // We clone here so our cached one doesn't get affected by changes
            mState.mTransformation = mState.mTransformation.clone();
            writeTransformation(mState.mTransformation);
            // After recreation, onLayoutChange sees this flag and applies the restored
            // transformation instead of reloading the project's copy.
            mState.mPersisted = true;

            outState.putParcelable(STATE_KEY, mState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Overlays are reloaded whatever the result code.
        if (requestCode == REQ_EDIT_OVERLAYS)
        {
            loadImageOverlays();
        }

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQ_EDIT_TEXT_PHOTO:
                    // The edited text photo replaces the current overlay or frame in the project;
                    // the project is then saved and the image reloaded with its stored
                    // transformation.
                    TextPhoto updated = data.getParcelableExtra("com.belnonia.hyperion.EXTRA_TEXT_PHOTO");
                    if (isOverlayImage())
                    {
                        mProject.updateOverlay(updated, mState.mFrameIndex, mState.mOverlayIndex);
                    }
                    else
                    {
                        mProject.updatePhoto(updated, mState.mFrameIndex);
                    }

                    mApplication.getWorkingProject().save();

                    loadImage(true);
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with onResume, which registers the layout listener again.
        mCropMask.removeOnLayoutChangeListener(mImageListener);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        setIntent(intent);
        loadIntent();
        loadImage(true, true);

        if (mPreferences.showReviewTutorial)
        {
            mPreferences.showReviewTutorial = false;
            mPreferences.save();

            new AlertDialog.Builder(this)
                .setTitle("Tutorial")
                .setMessage("Need a quick tutorial? You can access it later from the Help menu.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showTutorial();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Removing first keeps the listener from being registered twice, since onCreate already
        // added it before the first onResume.
        mCropMask.removeOnLayoutChangeListener(mImageListener);
        mCropMask.addOnLayoutChangeListener(mImageListener);
    }

    /**
     * Reads which image to show from the current intent; runs from onCreate and again from
     * onNewIntent, each time also refreshing mProject and mPreferences from the application.
     */
    private void loadIntent()
    {
        mProject = mApplication.getWorkingProject().getInstance();
        mPreferences = mApplication.getPreferences();

        Intent intent = getIntent();
        intent.setExtrasClassLoader(getClassLoader());
        // -1 marks a missing extra: a missing frame index ends the activity with RESULT_CANCELED,
        // while a missing overlay index means frame mode.
        mState.mFrameIndex = intent.getIntExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", -1);
        mState.mOverlayIndex = intent.getIntExtra("com.belnonia.hyperion.EXTRA_OVERLAY_INDEX", -1);

        mIsOverlay = mState.mOverlayIndex != -1;

        if (mState.mFrameIndex < 0)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Syncs menu items and the opacity slider with the current image and preferences; before the
     * menu is created only the slider is updated.
     */
    private void updateInteractionState()
    {
        if (mMenu != null)
        {
            mMenu.findItem(R.id.action_copy_prev_xform).setVisible(!isOverlayImage());
            mMenu.findItem(R.id.action_copy_next_xform).setVisible(!isOverlayImage());
            // Copying from the reference frame is offered only for frames, only when the project
            // has a valid reference, and never on the reference frame itself.
            mMenu.findItem(R.id.action_copy_from_ref_xform).setVisible(!isOverlayImage()
                    && mProject.isReferenceIndexValid()
                    && mProject.getReferenceIndex() != mState.mFrameIndex);
            mMenu.findItem(R.id.action_copy_rot_from_ref_xform).setVisible(!isOverlayImage()
                    && mProject.isReferenceIndexValid()
                    && mProject.getReferenceIndex() != mState.mFrameIndex);
            // Previous and next wrap around, so with a single image both would point at the image
            // itself; they are disabled in that case.
            mMenu.findItem(R.id.action_copy_prev_xform).setEnabled(getCount() > 1);
            mMenu.findItem(R.id.action_copy_next_xform).setEnabled(getCount() > 1);
            // Enabled only while the user rotation differs from the file orientation.
            mMenu.findItem(R.id.action_reset_rotation).setEnabled(mState.mUserOrientation != 0);
            mMenu.findItem(R.id.action_show_zoom_control).setChecked(mPreferences.showReviewScreenZoomControls);
            mMenu.findItem(R.id.action_manual_registration).setChecked(mPreferences.manualImageRegistration);
        }

        mOpacitySlider.setVisibility(mPreferences.manualImageRegistration ? View.VISIBLE : View.GONE);
    }

    private boolean isOverlayImage()
    {
        return mIsOverlay;
    }

    /**
     * Number of images being browsed: the overlays of the current frame in overlay mode, else all
     * frames of the project.
     */
    private int getCount()
    {
        return isOverlayImage()
                ? mProject.getOverlayCount(mState.mFrameIndex)
                : mProject.getCount();
    }

    /**
     * Wraps around: index 0 gives count - 1, so with 4 images the previous of 0 is 3.
     */
    private int getPreviousIndex()
    {
        return getIndex() == 0
            ? getCount() - 1
            : getIndex() - 1;
    }

    /**
     * Wraps around: the last index gives 0.
     */
    private int getNextIndex()
    {
        return getIndex() == getCount() - 1
            ? 0
            : getIndex() + 1;
    }

    /**
     * Reads the view back into xform: the crop mask padding, known in view pixels, is scaled into
     * the fraction of the image that is visible, then trimmed from the visible rectangle.
     */
    private void writeTransformation(@NonNull ImageTransformation xform)
    {
        Rect boundsView = new Rect();
        mImage.getEffectiveDrawingRect(boundsView);

        Rect paddingCropMask = new Rect();
        mImage.getEffectivePadding(paddingCropMask);

        // Visible part of the image in normalized 0..1 image coordinates.
        RectF boundsNormImage = mImage.getZoomedRect();

        // Convert the crop mask padding from view pixels to normalized image coordinates
        RectF paddingNormCropMask = new RectF(
                ((float)paddingCropMask.left / boundsView.width()) * boundsNormImage.width(),
                ((float)paddingCropMask.top / boundsView.height()) * boundsNormImage.height(),
                ((float)paddingCropMask.right / boundsView.width()) * boundsNormImage.width(),
                ((float)paddingCropMask.bottom / boundsView.height()) * boundsNormImage.height());

        // Example: a 1000 px wide drawing rect with 100 px left padding while half the image width
        // is visible gives 0.1 * 0.5 = 0.05, so a visible left edge of 0.2 becomes a crop left
        // edge of 0.25.
        RectF boundsNormCropMask = new RectF(
                boundsNormImage.left + paddingNormCropMask.left,
                boundsNormImage.top + paddingNormCropMask.top,
                boundsNormImage.right - paddingNormCropMask.right,
                boundsNormImage.bottom - paddingNormCropMask.bottom);

        // File orientation plus user rotation, kept within 0..359 while both parts are
        // non-negative; the bounds set next are expressed in that oriented frame.
        xform.orientation = (mState.mCachedImageOrientation + mState.mUserOrientation) % 360;
        xform.setOrientedBounds(boundsNormCropMask);
    }

    /**
     * Logs an analytics event naming this activity before opening the help screen.
     */
    private void showTutorial()
    {
        Bundle b = new Bundle();
        b.putString("activity", getLocalClassName());
        HyperionApplication.getLastInstance()
                .getAnalytics()
                .logEvent("tutorial_begin", b);

        startActivity(new Intent(this, ReviewImageHelpActivity.class));
    }

    /**
     * Replaces the whole working transformation with a clone of another frame's, so later edits
     * here leave that frame's stored transformation unchanged.
     */
    private void copyTransform(int frameIndex)
    {
        int orientation = mState.mTransformation.orientation;
        mState.mTransformation = mProject.getImageTransformation(frameIndex).clone();

        updateImageFromTransformation();

        if (orientation != mState.mTransformation.orientation)
        {
            // If the new orientation is different that means we need to reload the image
            // just like rotating left or right
            loadImageContent();
        }
    }

    /**
     * Flips and saves the preference, then shows or hides the buttons and updates the menu's
     * checked state.
     */
    private void toggleZoomControls()
    {
        mPreferences.showReviewScreenZoomControls = !mPreferences.showReviewScreenZoomControls;
        mPreferences.save();

        if (mPreferences.showReviewScreenZoomControls)
        {
            mZoomControl.show();
        }
        else
        {
            mZoomControl.hide();
        }

        updateInteractionState();
    }

    /**
     * Flips and saves the preference; updateManualRegistration(true) then fades the image and
     * loads the previous one, or restores full opacity.
     */
    private void toggleManualRegistration()
    {
        mPreferences.manualImageRegistration = !mPreferences.manualImageRegistration;
        mPreferences.save();

        updateInteractionState();
        updateManualRegistration(true);
    }

    /**
     * Lets the user pick the reference grid line count in a dialog, previewing each value on the
     * grid immediately.
     */
    private void toggleAdjustGrid()
    {
        final int originalLines = mReferenceGrid.getLines();

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(0);
        // Values 0..10; 0 means off, and the formatter shows other values through the lines string
        // with value + 1.
        picker.setMaxValue(10);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // When the field cannot be read, the exception is ignored and the picker keeps its own
        // filters.
        try
        {
            // Clear the input filters of the picker's internal text field via reflection
            Field f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText)f.get(picker);
            inputText.setFilters(new InputFilter[0]);
        }
        catch (IllegalAccessException | NoSuchFieldException ignored)
        {
        }

        picker.setFormatter(new NumberPicker.Formatter()
        {
            @Override
            public String format(int value)
            {
                return value == 0
                        ? getResources().getString(R.string.reference_grid_off)
                        : getResources().getString(R.string.reference_grid_lines, value + 1);
            }
        });
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                mReferenceGrid.setLines(newVal);
            }
        });
        picker.setValue(originalLines);

        (new AlertDialog.Builder(this))
            .setTitle("Reference Grid")
            .setView(picker)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancel undoes the preview by restoring the count from before the dialog
                    // opened.
                    mReferenceGrid.setLines(originalLines);
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Only OK stores the count; invalidateOptionsMenu rebuilds the menu so the
                    // grid item title shows the new value.
                    mPreferences.reviewReferenceGrid = mReferenceGrid.getLines();
                    mPreferences.save();
                    invalidateOptionsMenu();
                }
            })
            .show();
    }

    /**
     * Removes the current image from the project and saves, then clamps the index to the new last
     * image: removing the last of 5 frames at index 4 leaves index 4 equal to the new count 4, so
     * it becomes 3.
     */
    private void remove()
    {
        if (isOverlayImage())
        {
            mProject.removeOverlay(mState.mFrameIndex, mState.mOverlayIndex);
        }
        else
        {
            mProject.remove(mState.mFrameIndex);
        }

        mApplication.getWorkingProject().save();

        if (isOverlayImage() && mState.mOverlayIndex >= mProject.getOverlayCount(mState.mFrameIndex))
        {
            mState.mOverlayIndex = mProject.getOverlayCount(mState.mFrameIndex) - 1;
        }
        else if (!isOverlayImage() && mState.mFrameIndex >= mProject.getCount())
        {
            mState.mFrameIndex = mProject.getCount() - 1;
        }

        // With nothing left to show the activity finishes; otherwise the image at the adjusted
        // index loads with its stored transformation.
        if (isOverlayImage() && mProject.getOverlayCount(mState.mFrameIndex) == 0)
        {
            finish();
        }
        else if (!isOverlayImage() && mProject.getCount() == 0)
        {
            finish();
        }
        else
        {
            loadImage(true);
        }
    }

    private void loadImage(boolean reset)
    {
        loadImage(reset, false);
    }

    /**
     * reset takes the transformation from the project, while false reapplies the in-memory one, as
     * after recreation; clearPrevious drops the shown bitmap first, before the new one loads.
     */
    private void loadImage(boolean reset, boolean clearPrevious)
    {
        if (clearPrevious)
        {
            mImage.setImageBitmap(null);
        }

        if (reset)
        {
            loadTransformation();
        }
        else
        {
            updateImageFromTransformation();
        }

        // Runs before loadImageContent so the fade and the previous image match the newly selected
        // index.
        updateManualRegistration(true);
        loadImageContent();

        // The subtitle shows a 1-based position, so index 2 of 7 images reads as 3 and 7.
        mToolbar.setSubtitle(getString(R.string.image_sequence_info_line, getIndex() + 1, getCount()));

        updateInteractionState();
    }

    /**
     * Takes a clone of the stored transformation and caches the photo's size and file orientation,
     * which writeTransformation, rotate and the info views rely on.
     */
    private void loadTransformation()
    {
        Photo photo = getPhoto();
        mState.mTransformation = getStoredTransformation().clone();

        mState.mCachedImageSize = photo.getSize();
        mState.mCachedImageOrientation = photo.getOrientation();

        // This assumes that we have a fresh (new, or just rotated) image that doesn't have any mState.mUserOrientation
        mState.mUserOrientation = (mState.mTransformation.orientation - mState.mCachedImageOrientation) % 360;
    }

    private void loadImageOverlays()
    {
    }

    /**
     * Zooms by one step around the centre of the visible region, clamped to the view's limits: at
     * 9.95 a zoom in gives 10.05, which is clamped to 10.0.
     */
    private void deltaZoom(boolean zoomIn)
    {
        float delta = ZOOM_BUTTON_DELTA;
        if (!zoomIn)
        {
            delta = -delta;
        }

        float zoom = mImage.getCurrentZoom() + delta;
        RectF rect = mImage.getZoomedRect();
        mImage.setZoom(Math.min(mImage.getMaxZoom(),
                    Math.max(mImage.getMinZoom(), zoom)), rect.centerX(),
                rect.centerY());
    }


    /**
     * Index of the image being browsed, depending on the mode.
     */
    private int getIndex()
    {
        return isOverlayImage() ? mState.mOverlayIndex : mState.mFrameIndex;
    }

    /**
     * Returns the value it assigned, which onBackClick uses to detect stepping below 0.
     */
    private int setIndex(int index)
    {
        return isOverlayImage() ? (mState.mOverlayIndex = index) : (mState.mFrameIndex = index);
    }

    @SuppressLint("DefaultLocale")
    private void save()
    {
        if (mImage.getDrawable() != null)
        {
            ImageTransformation old;
            if (isOverlayImage())
            {
                // The stored transformation is cloned before writing so the debug toast can
                // compare old and new bounds.
                old = mProject.getImageTransformation(mState.mFrameIndex, mState.mOverlayIndex).clone();
                writeTransformation(mState.mTransformation);
                mProject.setImageTransformation(mState.mFrameIndex, mState.mOverlayIndex, mState.mTransformation);
            }
            else
            {
                old = mProject.getImageTransformation(mState.mFrameIndex).clone();
                writeTransformation(mState.mTransformation);
                mProject.setImageTransformation(mState.mFrameIndex, mState.mTransformation);
            }

            if (HyperionPreferences.debug)
            {
                ImageTransformation now = mState.mTransformation;

                StringBuilder s = new StringBuilder();

                Rect pxbase = old.getOrientedPixelBounds(mState.mCachedImageSize);
                Rect pxrect = now.getOrientedPixelBounds(mState.mCachedImageSize);
                // Delta is old minus new in pixels, so a crop moved 10 px to the right shows
                // x=-10.
                s.append("\u0394Crop: ").append(String.format("x=%d,y=%d,w=%d,h=%d",
                        pxbase.left - pxrect.left, pxbase.top - pxrect.top,
                        pxbase.width() - pxrect.width(), pxbase.height() - pxrect.height()));

                HyperionToast.show(this, s, true);
            }

            mApplication.getWorkingProject().save();
        }
    }

    private void updateManualRegistration(boolean reload)
    {
        // Fading applies only to frames and only when there is more than one, since with one frame
        // the previous image would be the image itself.
        boolean useAlpha = !isOverlayImage() && (getCount() > 1) && mPreferences.manualImageRegistration;
        mImage.setAlpha(useAlpha ? mPreferences.manualImageRegistrationOpacity : 1);
        mPreviousImage.setVisibility(useAlpha ? View.VISIBLE : View.GONE);

        if (!useAlpha)
        {
            mPreviousImage.setImageBitmap(null);
        }
        else if (reload)
        {
            // The previous image is loaded at the crop mask's size with its own stored
            // transformation applied, so it shows that image's saved crop within the current crop
            // region.
            Rect cropMask = new Rect();
            mCropMask.getCropRect(cropMask);

            // Before layout the crop rect is empty, so the load is skipped until a later call with
            // reload true.
            if (cropMask.width() > 0 && cropMask.height() > 0)
            {
                int prevImageIndex = getPreviousIndex();

                Picasso.with(this)
                        .load((isOverlayImage() ?
                                mProject.getOverlay(mState.mFrameIndex, prevImageIndex) : mProject.getPhoto(prevImageIndex))
                                .getUri())
                        .centerInside()
                        .transform(isOverlayImage() ?
                                mProject.getImageTransformation(mState.mFrameIndex, prevImageIndex) :
                                mProject.getImageTransformation(prevImageIndex))
                        .resize(cropMask.width(), cropMask.height())
                        .into(mPreviousImage);
            }
            else
            {
                Log.d(LOG_TAG, "crop mask not laid out yet - will call updateManualRegistration() later");
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private void showImageInfo()
    {
        ImageTransformation xform = new ImageTransformation();
        writeTransformation(xform);

        RectF rect = xform.getOrientedBounds();
        Rect pxrect = xform.getOrientedPixelBounds(mState.mCachedImageSize);
        Photo photo = getPhoto();
        Size orientedSize = photo.getOrientedSize();

        List<Pair<String, String>> lines = new ArrayList<>(12);

        lines.add(new Pair<>("File", photo.getBitmapPath()));
        if (!photo.isValid())
        {
            lines.add(new Pair<>("File status", "*not found*"));
        }
        else
        {
            // Short date with long time, in the default locale.
            lines.add(new Pair<>("Timestamp", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault())
                    .format(photo.getTimestamp())));
            // Bytes divided by 1024 with one decimal, so 2048 bytes show as 2.0KB.
            lines.add(new Pair<>("File size", String.format("%.1fKB", (double)photo.getFile().length() / 1024.f)));
        }

        // The total here is not reduced modulo 360, so 270 plus 180 shows as 450.
        lines.add(new Pair<>("Rotation",
                String.format("%d\u00b0 (original) + %d\u00b0 (user) = %d\u00b0 (total)",
                mState.mCachedImageOrientation, mState.mUserOrientation, mState.mCachedImageOrientation + mState.mUserOrientation)));

        lines.add(new Pair<>("Size (after rotation, px)",
                String.format("%d x %d",
                orientedSize.width, orientedSize.height)));

        lines.add(new Pair<>("Crop (after rotation, px)",
                String.format("x=%d, y=%d, w=%d, h=%d",
                pxrect.left, pxrect.top, pxrect.width(), pxrect.height())));

        lines.add(new Pair<>("Crop (after rotation, %)",
                String.format("x=%.1f%%, y=%.1f%%, w=%.1f%%, h=%.1f%%",
                rect.left * 100, rect.top * 100, rect.width() * 100, rect.height() * 100)));

        lines.add(new Pair<>("Zoom", String.format("%.2f%%", mImage.getCurrentZoom() * 100)));

        if (isOverlayImage())
        {
            lines.add(new Pair<>("Position in overlays",
                    String.format("%d of %d", mState.mOverlayIndex + 1, mProject.getOverlayCount(mState.mFrameIndex))));
        }
        else
        {
            lines.add(new Pair<>("Position in animation",
                    String.format("%d of %d", mState.mFrameIndex + 1, mProject.getCount())));
            lines.add(new Pair<>("Duration in animation",
                    String.format("%dms", mProject.getDelay(mState.mFrameIndex))));
            lines.add(new Pair<>("Offset in animation",
                    String.format("%dms", mProject.getCumulativeDelay(mState.mFrameIndex))));
        }

        // Each row uses the platform two-line item, label above value; resource id 0 goes unused
        // because getView inflates the row itself.
        ListAdapter adapter = new ArrayAdapter<Pair<String, String>>(this, 0, lines)
        {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent)
            {
                if (convertView == null)
                {
                    convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
                }

                Pair<String, String> item = getItem(position);

                ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.first);
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(item.second);

                return convertView;
            }
        };

        AlertDialog dialog = (new AlertDialog.Builder(this))
            .setTitle("Photo Info")
            .setIcon(android.R.drawable.ic_dialog_info)
            .setAdapter(adapter, null)
            .setCancelable(true)
            .setPositiveButton(android.R.string.ok, null)
            .show();

        // Long-pressing a row copies its value to the clipboard, using the label as the clip
        // label, and shows a toast.
        dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                //noinspection unchecked
                Pair<String, String> item = (Pair<String, String>)parent.getAdapter().getItem(position);

                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(item.first, item.second));

                HyperionToast.show(ReviewImageActivity.this, getString(R.string.copied_text), false);

                return true;
            }
        });
    }

    /**
     * Captures the current crop first, so pan and zoom survive the turn, then shifts the user
     * rotation into 0..359: 0 minus 90 gives -90 in Java, and adding 360 makes it 270.
     */
    private void rotate(int amount)
    {
        writeTransformation(mState.mTransformation);

        mState.mUserOrientation = (mState.mUserOrientation + amount) % 360;
        if (mState.mUserOrientation < 0)
        {
            mState.mUserOrientation += 360;
        }

        // With a file orientation of 90 and a user rotation of 270, the stored orientation becomes
        // 0.
        mState.mTransformation.orientation = (mState.mCachedImageOrientation + mState.mUserOrientation) % 360;

        // Reapplying before loadImageContent matters because the new bitmap is rotated by
        // mUserOrientation.
        updateImageFromTransformation();
        loadImageContent();
    }

    /**
     * Applies mState.mTransformation to the view: derives the user rotation, pads the image view
     * to the crop region and sets zoom and centre from the normalized bounds.
     */
    private void updateImageFromTransformation()
    {
        Log.d(LOG_TAG, "updateImageFromTransformation");

        // Java's % keeps the sign of the dividend, hence the fix-up: orientation 90 with a file
        // orientation of 270 gives -180, which becomes 180.
        mState.mUserOrientation = (mState.mTransformation.orientation - mState.mCachedImageOrientation) % 360;
        if (mState.mUserOrientation < 0)
        {
            mState.mUserOrientation += 360;
        }

        updateInteractionState();

        // When the image view is not shown its layout cannot be used, so only the debug text is
        // refreshed.
        if (!mImage.isShown())
        {
            updateDebugOverlay();
            return;
        }

        // Calculate padding in pixels which is subtracted from all sides of TouchImageView
        Rect paddingPx = new Rect();
        mCropMask.getCropPaddingRect(paddingPx);

        // With this padding, zoom and centre are worked out against the crop region instead of the
        // whole view.
        mImage.setPadding(paddingPx.left, paddingPx.top, paddingPx.right, paddingPx.bottom);

        float zoom = getZoom(mState.mTransformation);
        RectF rect = mState.mTransformation.getOrientedBounds();
        // Clamped to the view's limits; empty bounds make getZoom return infinity, which ends at
        // the maximum of 10.
        mImage.setZoom(Math.min(Math.max(zoom, mImage.getMinZoom()), mImage.getMaxZoom()),
                rect.centerX(), rect.centerY());

        updateDebugOverlay();
    }

    @SuppressLint("DefaultLocale")
    private void updateDebugOverlay()
    {
        if (!HyperionPreferences.debug || mImage.getDrawable() == null)
        {
            return;
        }

        Photo photo = getPhoto();

        ImageTransformation newxform = new ImageTransformation();
        ImageTransformation oldxform = getStoredTransformation();

        // Old bounds are computed with the photo's current size, new ones with the cached size.
        Rect pxbase = oldxform.getOrientedPixelBounds(photo.getSize());
        writeTransformation(newxform);

        RectF rect = newxform.getOrientedBounds();
        Rect pxrect = newxform.getOrientedPixelBounds(mState.mCachedImageSize);
        Size orientedSize = photo.getOrientedSize();

        StringBuilder s = new StringBuilder();
        s.append("Rotation  ").append(String.format("%d\u00b0 (orig) + %d\u00b0 (user) = %d\u00b0",
                mState.mCachedImageOrientation, mState.mUserOrientation, mState.mCachedImageOrientation + mState.mUserOrientation)).append('\n');
        s.append("Size (px) ").append(String.format("%d x %d",
                orientedSize.width, orientedSize.height)).append('\n');
        s.append("Crop (px) ").append(String.format("x=%d,y=%d,w=%d,h=%d",
                pxrect.left, pxrect.top, pxrect.width(), pxrect.height())).append('\n');
        s.append("Crop (%)  ").append(String.format("x=%.1f%%,y=%.1f%%,w=%.1f%%,h=%.1f%%",
                rect.left * 100, rect.top * 100, rect.width() * 100, rect.height() * 100)).append('\n');
        s.append("Zoom      ").append(String.format("%.2f%%", mImage.getCurrentZoom() * 100)).append('\n');
        s.append("\u0394Crop     ").append(String.format("x=%d,y=%d,w=%d,h=%d",
                pxbase.left - pxrect.left, pxbase.top - pxrect.top, pxbase.width() - pxrect.width(),
                pxbase.height() - pxrect.height()));

        mDebugOverlay.setVisibility(View.VISIBLE);
        mDebugOverlay.setText(s);
    }

    private void loadImageContent()
    {
        Log.d(LOG_TAG, "loadImageContent");

        final Photo photo = getPhoto();

        RequestCreator requestCreator = Picasso.with(this)
                .load(photo.getUri())
                .error(R.drawable.ic_image_error)
                .placeholder(R.drawable.ic_image_loading)
                .rotate(mState.mUserOrientation);

        // Limit the loaded bitmap to the size of the display
        final Size size = photo.getSize();
        Display display = getWindowManager().getDefaultDisplay();           // Getting deprecation warning here is ok
        // Largest display side; when it is smaller than the image's smallest side, Size.resize
        // shrinks the size and the request is resized to it before decoding.
        int displayDim = Math.max(display.getWidth(), display.getHeight());
        if (displayDim < size.getMinimumDim())
        {
            size.resize(displayDim, true);
            requestCreator.resize(size.width, size.height);
        }

        requestCreator.into(mImageTarget);
    }

    /**
     * Example: 100 px padding on each side of an 800 px wide crop gives scalex = 1 + 200/800 =
     * 1.25; bounds 0.5 wide and 0.4 high, with scaley also 1.25, give min(0.625, 0.5) = 0.5, so
     * the zoom is 2.
     */
    private float getZoom(@NonNull ImageTransformation transformation)
    {
        // Takes in number between 0 and 1 (normalized coordinates in the image reference frame)
        // and returns the zoom level such that the crop mask will envelop it exactly
        Rect cropPadding = new Rect();
        mCropMask.getCropPaddingRect(cropPadding);

        Rect cropRect = new Rect();
        mCropMask.getCropRect(cropRect);

        // A crop mask that is not laid out has zero size; the padding term is then dropped instead
        // of dividing by zero.
        float scalex = 1 + (cropRect.width() == 0
                ? 0
                : (float)(cropPadding.left + cropPadding.right) / cropRect.width());
        float scaley = 1 + (cropRect.height() == 0
                ? 0
                : (float)(cropPadding.top + cropPadding.bottom) / cropRect.height());

        RectF rect = transformation.getOrientedBounds();
        return 1 / Math.min(rect.width() * scalex, rect.height() * scaley);
    }

    @NonNull
    private Photo getPhoto()
    {
        return isOverlayImage()
            ? mProject.getOverlay(mState.mFrameIndex, mState.mOverlayIndex)
            : mProject.getPhoto(mState.mFrameIndex);
    }

    /**
     * The transformation stored in the project for the image shown: the overlay's own in overlay
     * mode, else the frame's.
     */
    @NonNull
    private ImageTransformation getStoredTransformation()
    {
        return isOverlayImage()
            ? mProject.getImageTransformation(mState.mFrameIndex, mState.mOverlayIndex)
            : mProject.getImageTransformation(mState.mFrameIndex);
    }

    /**
     * Everything that must survive activity recreation: the indices, cached facts about the image
     * and the working transformation.
     */
    private static class PersistentState implements Parcelable
    {
        /**
         * Creator required by the Parcelable contract to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<PersistentState> CREATOR =
                new Parcelable.Creator<PersistentState>()
                {
                    @Override
                    public PersistentState createFromParcel(Parcel in)
                    {
                        return new PersistentState(in);
                    }

                    @Override
                    public PersistentState[] newArray(int size)
                    {
                        return new PersistentState[size];
                    }
                };

        @NonNull
        private ImageTransformation mTransformation;
        /**
         * True only on a state put into the instance bundle after its transformation was written
         * from the view; onLayoutChange reads it.
         */
        public boolean mPersisted;
        private int mFrameIndex;
        private int mOverlayIndex;
        /**
         * Orientation of the image file, cached by loadTransformation.
         */
        private int mCachedImageOrientation;
        /**
         * Rotation added by the user on top of the file orientation; within 0..359 after rotate or
         * updateImageFromTransformation.
         */
        private int mUserOrientation;
        /**
         * Image size in pixels used to turn normalized bounds into pixel bounds; 0 x 0 until
         * loadTransformation runs.
         */
        @NonNull private Size mCachedImageSize;

        public PersistentState()
        {
            mTransformation = new ImageTransformation();
            mCachedImageSize = new Size(0, 0);
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so the two must be
         * changed together.
         */
        protected PersistentState(Parcel in)
        {
            mPersisted = in.readInt() != 0;
            mFrameIndex = in.readInt();
            mOverlayIndex = in.readInt();
            mCachedImageOrientation = in.readInt();
            mUserOrientation = in.readInt();
            mCachedImageSize = in.readParcelable(Size.class.getClassLoader());
            mTransformation = in.readParcelable(ImageTransformation.class.getClassLoader());
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(mPersisted ? 1 : 0);
            dest.writeInt(mFrameIndex);
            dest.writeInt(mOverlayIndex);
            dest.writeInt(mCachedImageOrientation);
            dest.writeInt(mUserOrientation);
            dest.writeParcelable(mCachedImageSize, flags);
            dest.writeParcelable(mTransformation, flags);
        }
    }

    /**
     * Shared listener that starts the first load on layout, handles rotation gestures and keeps
     * the zoom buttons in step.
     */
    private class ImageListener implements View.OnLayoutChangeListener,
            com.ortiz.touch.TouchImageView.ZoomChangedListener, View.OnTouchListener
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                int oldTop, int oldRight, int oldBottom)
        {
            // Only size changes matter; moves are ignored. The first sized layout loads the image,
            // from the project unless a restored state is pending, and later ones reapply the
            // transformation to the new size.
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
            {
                if (mImage.getDrawable() == null)
                {
                    loadImage(!mState.mPersisted);
                }
                else
                {
                    updateImageFromTransformation();
                }
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            mRotationGestureDetector.onTouchEvent(event);

            // Check to see if we are still in the middle of rotating
            // We want to do this in order to prevent mImage from zooming while we are rotating
            updateDebugOverlay();
            // Returning true consumes the event, so the image view neither pans nor zooms during a
            // rotation.
            return mRotationGestureDetector.isRotating()
                    && Math.abs(mRotationGestureDetector.getAngle()) > ROTATE_FEEDBACK_THRESHOLD;
        }

        @Override
        public void zoomChanged()
        {
            float zoom = mImage.getCurrentZoom();

            // Each button is disabled once the zoom reaches its limit.
            mZoomControl.setIsZoomInEnabled(zoom < mImage.getMaxZoom());
            mZoomControl.setIsZoomOutEnabled(zoom > mImage.getMinZoom());

            updateDebugOverlay();
        }
    }
}
