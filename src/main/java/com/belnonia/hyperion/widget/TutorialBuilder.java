/*
 * Shows a chain of ShowcaseView overlays, one per added step, each highlighting a target with a
 * title and a text. The addViewStep overloads collect steps in order. show() logs a begin event
 * and, outside the auto-test flavor, displays the first step. Hiding a step that is not last shows
 * the next one; hiding the last step logs completion and runs the dismiss callback. mStepIndex is
 * the shared cursor: it starts at -1, showNext() advances it before each display, and cancel()
 * moves it past the end. At least one step must be added before show(), because showNext() then
 * reads index 0.
 */
package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialBuilder
{
    /**
     * One tutorial page, which also listens to the overlay it builds; hiding one page is what
     * drives the next.
     */
    private class Step implements OnShowcaseEventListener
    {
        private final Runnable mOnShow;
        private final Target mTarget;
        private final int mTitleId;
        private final int mTextId;
        private final Runnable mOnHide;
        /**
         * Overlay built by showStep(); it stays null until the step has been shown.
         */
        private ShowcaseView mView;

        Step(Runnable onShow, Target target, int titleId, int textId,
                Runnable onHide)
        {
            mOnShow = onShow;
            mTarget = target;
            mTitleId = titleId;
            mTextId = textId;
            mOnHide = onHide;
        }

        /**
         * Builds a new overlay on each call, using the outer activity and the shared button
         * position. The button reads done on the last step and next on the others, so with three
         * steps only index 2 gets done.
         */
        void showStep()
        {
            ShowcaseView.Builder toBuild = new ShowcaseView.Builder(mContext)
                    .setTarget(mTarget)
                    .setShowcaseEventListener(this)
                    .setContentTitle(mTitleId)
                    .setContentText(mTextId)
                    .setStyle(R.style.AppTheme_CustomShowcaseView);
            ShowcaseView builtView = toBuild.build();

            // Without a custom position, setButtonPosition is not called and the builder's
            // placement stands.
            if (mButtonPosition != null)
            {
                builtView.setButtonPosition(mButtonPosition);
            }

            builtView.setButtonText(
                    mContext.getString(isLastStep() ?
                            R.string.tutorial_done :
                            R.string.tutorial_next));

            builtView.show();

            mView = builtView;
        }

        @Override
        public void onShowcaseViewHide(ShowcaseView showcaseView)
        {
            // Checks the outer cursor, not this step, so the choice uses whatever index is current
            // when the hide arrives.
            if (!isLastStep())
            {
                showNext();
            }
            else
            {
                // log the completion of the tutorial, unless cancel() ended it
                if (mStepIndex < mSteps.size())
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("activity", mContext.getLocalClassName());
                    HyperionApplication.getLastInstance().getAnalytics()
                            .logEvent("tutorial_complete", bundle);
                }

                if (mOnDismiss != null)
                {
                    mOnDismiss.run();
                }
            }
        }

        @Override
        public void onShowcaseViewShow(ShowcaseView showcaseView)
        {
            if (mOnShow != null)
            {
                mOnShow.run();
            }
        }

        /**
         * The per-step onHide runs here, separately from the advancing done in onShowcaseViewHide.
         */
        @Override
        public void onShowcaseViewDidHide(ShowcaseView showcaseView)
        {
            if (mOnHide != null)
            {
                mOnHide.run();
            }
        }

        @Override
        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent)
        {
            // Intentionally empty
        }

        /**
         * False before showStep() has run, and false once the overlay reports it is no longer
         * showing.
         */
        boolean isShowing()
        {
            return mView != null && mView.isShowing();
        }
    }

    @NonNull
    private final Activity mContext;
    /**
     * Steps in display order; mStepIndex indexes into this list.
     */
    private final List<Step> mSteps;
    @Nullable
    private Runnable mOnDismiss;
    @Nullable
    private RelativeLayout.LayoutParams mButtonPosition;
    /**
     * -1 before show(), 0 to size-1 while steps are shown, and size after cancel().
     */
    private int mStepIndex;

    public TutorialBuilder(@NonNull Activity context)
    {
        this(context, null);
    }

    /**
     * The optional layout params are applied to the button of every step's overlay.
     */
    public TutorialBuilder(@NonNull Activity context,
            @Nullable RelativeLayout.LayoutParams buttonPosition)
    {
        mContext = context;
        mButtonPosition = buttonPosition;
        mSteps = new ArrayList<>();
        mStepIndex = -1;
    }

    public TutorialBuilder addViewStep(Runnable onShow, @NonNull Target target,
            @StringRes int titleId, @StringRes int textId, Runnable onHide)
    {
        mSteps.add(new Step(onShow, target, titleId, textId, onHide));
        return this;
    }

    public TutorialBuilder addViewStep(Runnable onShow, @IdRes int targetId,
            @StringRes int titleId, @StringRes int textId, Runnable onHide)
    {
        // Resolves the view id against the activity to build the target.
        Target target = new ViewTarget(targetId, mContext);
        return addViewStep(onShow, target, titleId, textId, onHide);
    }

    /**
     * Shortest form, with no show or hide callbacks.
     */
    public TutorialBuilder addViewStep(@IdRes int targetId,
            @StringRes int titleId, @StringRes int textId)
    {
        return addViewStep(null, targetId, titleId, textId, null);
    }

    /**
     * Replaces any earlier callback; it runs when the last step hides.
     */
    public TutorialBuilder onDismiss(Runnable onDismiss)
    {
        mOnDismiss = onDismiss;
        return this;
    }

    public TutorialBuilder show()
    {
        Bundle bundle = new Bundle();
        bundle.putString("activity", mContext.getLocalClassName());
        HyperionApplication.getLastInstance().getAnalytics()
                .logEvent("tutorial_begin", bundle);

        // In the auto-test flavor the begin event is still logged but no step is shown, so the
        // index stays -1 and isShowing() reports false.
        if (!HyperionApplication.isAutoTestBuildFlavor())
        {
            return showNext();
        }
        else
        {
            return this;
        }
    }

    public boolean isShowing()
    {
        // The bounds checks come first so that neither the -1 start nor the past-end value set by
        // cancel() reaches get().
        return mStepIndex >= 0 && mStepIndex < mSteps.size() &&
                mSteps.get(mStepIndex).isShowing();
    }

    public void cancel()
    {
        if (isShowing())
        {
            // Read before the index moves, because the moved index no longer points to this step.
            Step activeStep = mSteps.get(mStepIndex);

            // prevent showing of further steps
            mStepIndex = mSteps.size();

            if (activeStep.isShowing())
            {
                // Because the index now equals size, isLastStep() is true, so a hide callback from
                // this step takes the completion branch, which logs no completion for it, instead
                // of calling showNext().
                activeStep.mView.hide();
            }

            if (!isLastStep() && mOnDismiss != null)
            {
                mOnDismiss.run();
            }
        }
    }

    private TutorialBuilder showNext()
    {
        // Pre-increment, so the first call moves -1 to 0. The callers are show() and the hide
        // handler of a step that is not last.
        Step stepToShow = mSteps.get(++mStepIndex);
        stepToShow.showStep();
        return this;
    }

    /**
     * True at the final index and beyond it; with 4 steps, true for index 3 and for 4, the value
     * cancel() sets.
     */
    private boolean isLastStep()
    {
        return mStepIndex >= mSteps.size() - 1;
    }
}
