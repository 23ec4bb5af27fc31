/*
 * Wraps one inflated image-and-text item in a frame, draws a checked state for list selection, and
 * fades its text out when details are hidden. The image is sized as a square of the thumbnail
 * size; for every size except DETAILED the text is moved to the top-left corner over the image
 * with its own background.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belnonia.AnimationListenerAdapter;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.R;

/**
 * A checkable view with an image and some text that can fade out.
 */

class ImageBrowserItem extends FrameLayout implements Checkable {

    private final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean mChecked;
    private View mText;
    @Nullable
    private Animation mFadeOutOverlay;

    ImageBrowserItem(Context context) {

        // The one-argument form uses the DETAILED layout.
        this(context, PhotoCardThumbnailView.DETAILED);

    }

    ImageBrowserItem(Context context, PhotoCardThumbnailView thumbnailView) {

        super(context);

        setBackgroundResource(R.drawable.checked_item_background);

        View view = inflate(getContext(), R.layout.image_browser_item, null);

        View image = view.findViewById(R.id.image);

        int size = thumbnailView.getSize(context);
        image.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

        mText = view.findViewById(R.id.image_info);

        // Non-detailed sizes lay the text over the image instead of using the layout's own
        // placement.
        if (thumbnailView != PhotoCardThumbnailView.DETAILED) {

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

            mText.setLayoutParams(params);

            mText.setBackgroundResource(R.drawable.subtle_text_background);

        }

        addView(view);

    }

    public void setDetailsVisible(boolean visibility) {

        if (visibility) {

            // A running fade is ended first, so its end does not hide the text again.
            mText.clearAnimation();
            mText.setVisibility(View.VISIBLE);

        } else {

            // The fade-out is loaded once and reused; its end listener sets the text to GONE so
            // the text stays hidden after the fade finishes.
            if (mFadeOutOverlay == null) {

                mFadeOutOverlay = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                mFadeOutOverlay.setStartOffset(0L);
                mFadeOutOverlay.setAnimationListener(new AnimationListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        mText.setVisibility(View.GONE);

                    }

                });

            }

            mText.startAnimation(mFadeOutOverlay);

        }

    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {

        // One extra slot is requested so state_checked can be merged into the array when the item
        // is checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

        if (mChecked) mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        return drawableState;

    }

    @Override
    public void setChecked(boolean checked) {

        // The drawable state is refreshed only on a real change, which redraws the checked
        // background.
        if (mChecked != checked) {

            mChecked = checked;
            refreshDrawableState();

        }

    }

    @Override
    public boolean isChecked() {

        return mChecked;

    }

    @Override
    public void toggle() {

        setChecked(!mChecked);

    }

}
