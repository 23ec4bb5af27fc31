/*
 * Shows one project photo as a checkable card: a square thumbnail, its 1-based number, optional
 * text info and a delay slider, all inflated from the photo_card layout. Callers set the overlay
 * flag and thumbnail mode before setPhoto, because setPhoto reads both when it builds the Picasso
 * request. setPhoto also stores the Photo and ImageTransformation, which setPhotoInfo's debug line
 * and the slider listener read later. The checked flag feeds both the drawable state and the
 * accessibility info. User drags on the slider are passed, with the bound photo, to a
 * CustomDelayChangedListener.
 */
package com.belnonia.hyperion.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnonia.AnimationListenerAdapter;
import com.belnonia.Size;
import com.belnonia.ViewUtils;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.OverlayTransformation;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoCard extends FrameLayout implements Checkable {
    /**
     * Merged into the drawable state while checked, so background selectors can react to
     * state_checked.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private ImageView mImageView;
    private TextView mImageNumber;
    private TextView mImageInfo;
    private ViewGroup mImageContainer;

    private View mDragThumb;
    /**
     * Holds this photo's delay in milliseconds; init caps it at 5000.
     */
    private MillisSeekBar mSeekBar;

    private boolean mChecked;
    /**
     * Read only when the three-argument setPhoto builds its image request, so it must be set
     * before that call to take effect.
     */
    private boolean mOverlaysVisible;

    /**
     * Null until the first setPhoto; the slider listener forwards nothing while it is null.
     */
    @Nullable private Photo mPhoto;
    @Nullable private ImageTransformation mTransformation;

    /**
     * Starts as DETAILED, so calling setDetailsView(DETAILED) first changes nothing and keeps the
     * layout params from the inflated layout.
     */
    private PhotoCardThumbnailView mDetailsView = PhotoCardThumbnailView.DETAILED;
    private Animation mFadeOutOverlay;
    private CustomDelayChangedListener mCustomDelayChangedListener;

    public PhotoCard(Context context) {
        super(context);
        init();
    }

    public PhotoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Read straight from the slider, so it includes user edits the project may not hold yet.
     */
    public int getDelay() {
		return this.mSeekBar.getValue();
	}

	/**
	 * Sets the value in code; the slider listener forwards only changes flagged as coming from the
	 * user.
	 */
	private void setDelay(int millis) {
		this.mSeekBar.setValue(millis);
	}

	@Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one spare slot so state_checked can be merged in without overflowing the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Nullable
    public Photo getPhoto() {
        return mPhoto;
    }

    /**
     * Overlay variant: photo and transformation come from the position and reference pair, and the
     * label shows referencePosition + 1 (reference 0 shows "1"). It leaves the delay slider alone,
     * uses a loading placeholder and adds no OverlayTransformation.
     */
    public void setPhoto(@NonNull Project project, int position, int referencePosition, boolean reloadImage) {
        mPhoto = project.getOverlay(position, referencePosition);
        mTransformation = project.getImageTransformation(position, referencePosition);

        mImageNumber.setText(Integer.toString(referencePosition + 1));

        if (reloadImage) {
            int thumbnailSize = mDetailsView.getSize(getContext());
            // A size of 0 or less skips the load, so the ImageView keeps whatever it showed
            // before.
            if (thumbnailSize > 0) {
                Picasso.with(getContext())
                        .load(mPhoto.getUri())
                        .resize(thumbnailSize, thumbnailSize)
                        .transform(mTransformation)
                        .error(R.drawable.ic_image_error)
                        .placeholder(R.drawable.ic_image_loading)
                        .into(mImageView);
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshes the drawable state only when the flag actually changes.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    /**
     * Main variant: stores the photo and transformation, copies the project's delay into the
     * slider and labels the card with position + 1.
     */
    public void setPhoto(@NonNull Project project, int position, boolean reloadImage) {
        mPhoto = project.getPhoto(position);
        mTransformation = project.getImageTransformation(position);
        int delay = project.getDelay(position);
        
		setDelay(delay);
        mImageNumber.setText(Integer.toString(position + 1));

        if (reloadImage) {
            int thumbnailSize = mDetailsView.getSize(getContext());
            if (thumbnailSize > 0) {
                final RequestCreator requestCreator = Picasso.with(getContext())
                        .load(mPhoto.getUri())
                        .error(R.drawable.ic_image_error)
                        .resize(thumbnailSize, thumbnailSize)
                        .transform(mTransformation);

                // With overlays on, an OverlayTransformation for this project and position is
                // applied after the image transformation.
                if (mOverlaysVisible) {
                    requestCreator.transform(new OverlayTransformation(getContext(), project, position))
                            .into(mImageView);

                } else {
                    requestCreator.into(mImageView);
                }
            }
        }
    }

    /**
     * Builds up to three lines: name, short date with long time, then size in whole KB. Each line
     * appears only if its value is present, and newlines go only between lines. For example, a
     * size of 3072 bytes gives "3KB", and a size of 0 adds no line. imagePixelSize is used only
     * for the debug line.
     */
    public void setPhotoInfo(Date timestamp, String displayName, @NonNull Size imagePixelSize, long size) {
        StringBuilder info = new StringBuilder();

        if (displayName != null) {
            info.append(displayName);
        }

        if (timestamp != null) {
            if (info.length() > 0) {
                info.append('\n');
            }
            info.append(DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.LONG, Locale.getDefault()).format(timestamp));
        }

        if (size > 0) {
            if (info.length() > 0) {
                info.append('\n');
            }
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(0);
            info.append(numberFormat.format(size / 1024.0f)).append("KB");
        }

        // Debug line: rotation, then the transformation's bounds in original pixels as "(left,top)
        // widthxheight". It always starts with a newline, even when nothing came before it.
        if (HyperionPreferences.debug && mTransformation != null) {
            info.append("\nr").append(mTransformation.orientation);
            Rect bounds = mTransformation.getOriginalPixelBounds(imagePixelSize);
            info.append(" (").append(bounds.left).append(',').append(bounds.top).append(") ").append(bounds.width()).append('x').append(bounds.height());
        }

        mImageInfo.setText(info);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(PhotoCard.class.getName());
        event.setChecked(isChecked());
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(PhotoCard.class.getName());
        info.setCheckable(true);
        info.setChecked(isChecked());
    }

    /**
     * Rebuilds the layout only when the mode changes. The slider spans the width left of the grip,
     * and the image container becomes a square of the requested mode's thumbnail size.
     */
    public void setDetailsView(PhotoCardThumbnailView detailsView) {
        if (mDetailsView != detailsView) {
            mDetailsView = detailsView;

            RelativeLayout.LayoutParams offsetLp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            offsetLp.addRule(RelativeLayout.LEFT_OF, R.id.grip);

            int thumbnailSize = mDetailsView.getSize(getContext());
            RelativeLayout.LayoutParams imageViewLp = new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
            imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            // Every mode becomes DETAILED on extra-large tablets. MEDIUM becomes DETAILED on
            // landscape or large screens. LARGE becomes DETAILED only on landscape large or
            // extra-large screens. The thumbnail size above still comes from the requested mode.
            PhotoCardThumbnailView actualSize = detailsView;

            // Tablets and landscape displays have room for the detailed layout
            if (ViewUtils.isXLargeTablet(getContext())) {
                actualSize = PhotoCardThumbnailView.DETAILED;
            } else if (detailsView == PhotoCardThumbnailView.MEDIUM && (ViewUtils.isLandscapeDisplay(getContext()) || ViewUtils.isLargeTablet(getContext()) || ViewUtils.isXLargeTablet(getContext()))) {
                actualSize = PhotoCardThumbnailView.DETAILED;
            } else if (detailsView == PhotoCardThumbnailView.LARGE && ViewUtils.isLandscapeDisplay(getContext()) && (ViewUtils.isLargeTablet(getContext()) || ViewUtils.isXLargeTablet(getContext()))) {
                actualSize = PhotoCardThumbnailView.DETAILED;
            }

            // DETAILED puts the slider right of the image and shows the info text. MEDIUM and
            // LARGE put the slider below the image and hide the text, and LARGE also stretches the
            // container to the right edge.
            switch (actualSize) {
                case DETAILED:
                    offsetLp.addRule(RelativeLayout.RIGHT_OF, R.id.image_container);
                    mImageInfo.setVisibility(View.VISIBLE);
                    mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    break;

                case MEDIUM:
                    offsetLp.addRule(RelativeLayout.BELOW, R.id.image_container);
                    mImageInfo.setVisibility(View.GONE);
                    mImageView.setScaleType(ImageView.ScaleType.FIT_START);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    break;

                case LARGE:
                    offsetLp.addRule(RelativeLayout.BELOW, R.id.image_container);
                    mImageInfo.setVisibility(View.GONE);
                    mImageView.setScaleType(ImageView.ScaleType.FIT_START);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    imageViewLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                    break;

                default:
                    break;
            }

            // Replaces the params that came from the inflated layout.
            mSeekBar.setLayoutParams(offsetLp);
            mImageContainer.setLayoutParams(imageViewLp);
        }
    }

    public void setDragThumbVisible(boolean dragThumbVisible) {
        // INVISIBLE keeps the grip's space, so the slider, laid out LEFT_OF the grip, keeps its
        // width.
        mDragThumb.setVisibility(dragThumbVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    public void setReferencePhoto(boolean referencePhoto) {
        // The reference photo is marked through the ImageView's selected state.
        mImageView.setSelected(referencePhoto);
    }

    public void setPhotoInfoOverlayVisible(boolean imageOverlaysVisible) {
        setImageNumberOverlayVisible(imageOverlaysVisible);
    }

    /**
     * Showing is immediate and ends a pending fade. Hiding waits out the fade's 500 ms start
     * offset, and the number becomes GONE only when the animation ends.
     */
    public void setImageNumberOverlayVisible(boolean imageNumberOverlayVisible) {
        if (imageNumberOverlayVisible) {
            mImageNumber.clearAnimation();
            mImageNumber.setVisibility(View.VISIBLE);
        } else {
            // Reuses the one shared animation; the number stays VISIBLE until the end listener
            // sets it to GONE.
            mImageNumber.startAnimation(mFadeOutOverlay);
        }
    }

    public boolean isOverlaysVisible() {
        return mOverlaysVisible;
    }

    public void setOverlaysVisible(boolean overlaysVisible) {
        // Only stores the flag; it takes effect at the next setPhoto with reloadImage true.
        mOverlaysVisible = overlaysVisible;
    }

    public void setDelaySlidersVisible(boolean delaySlidersVisible) {
        mSeekBar.setVisibility(delaySlidersVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Package-private; the adapter passes in its container.
     */
    void setCustomDelayChangedListener(CustomDelayChangedListener customDelayChangedListener) {
        mCustomDelayChangedListener = customDelayChangedListener;
    }

    private void init() {
        // Inflation must come first so that each findViewById below finds its child.
        inflate(getContext(), R.layout.photo_card, this);
        mImageView = (ImageView) findViewById(R.id.image);
        mImageInfo = (TextView) findViewById(R.id.image_info);
        mDragThumb = findViewById(R.id.grip);
        mSeekBar = (MillisSeekBar) findViewById(R.id.delay_seekbar);
        mImageContainer = (ViewGroup) findViewById(R.id.image_container);
        mImageNumber = (TextView) findViewById(R.id.image_number);

        mFadeOutOverlay = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        // Holds the number on screen for 500 ms before the fade starts.
        mFadeOutOverlay.setStartOffset(500);
        mFadeOutOverlay.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mImageNumber.setVisibility(View.GONE);
            }
        });
        // The slider's range ends at 5000 ms.
        mSeekBar.setMaxValue(5000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
			@Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Forwards only user-driven changes, and only once a photo is bound.
                if (mCustomDelayChangedListener != null && user && mPhoto != null) {
					mCustomDelayChangedListener.onDelayChanged(mPhoto, progress);
                }
			}
        });

        setBackgroundResource(R.drawable.photo_card_background);

        setDelay(getDelay());
        // The slider starts as GONE until the adapter shows it for the custom-delay speed mode.
        setDelaySlidersVisible(false);
    }
    
    public interface CustomDelayChangedListener {
    	/**
    	 * Receives the bound photo and the new delay in milliseconds from the slider.
    	 */
    	void onDelayChanged(@NonNull Photo photo, int delay);
    }
}
