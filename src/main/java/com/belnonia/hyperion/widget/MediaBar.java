/*
 * Combines a seek bar with back and next buttons, inflated into this frame, and reports user
 * actions to an optional Callback. The buttons' enabled state is worked out again after each
 * change of position, maximum or loop mode: with looping on both stay enabled, otherwise back
 * needs a position above 0 and next a position below the maximum. The playing state is only stored
 * here and read back through isPlaying.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.belnonia.hyperion.R;

/**
 * A simple bar with a progress slider and buttons for changing the position, used for controlling
 * media playback.
 */

public class MediaBar extends FrameLayout {

    private SeekBar mSeekBar;
    private ImageButton mBack;
    private ImageButton mNext;
    @Nullable
    private Callback mCallback;
    private boolean mLoop;
    private boolean mPlaying;

    /**
     * Every progress change updates the buttons, but only changes made by the user are reported
     * through seek, so setPosition does not call back into the callback.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            updateUIState();

            if (fromUser && mCallback != null) mCallback.seek(MediaBar.this);

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public MediaBar(Context context) {

        super(context);
        init();

    }

    public MediaBar(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();

    }

    public MediaBar(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();

    }

    public int getPosition() {

        return mSeekBar.getProgress();

    }

    public void setPosition(int position) {

        mSeekBar.setProgress(position);

    }

    public void setMaxPosition(int max) {

        mSeekBar.setMax(max);
        updateUIState();

    }

    /**
     * The layout must be inflated before the views are looked up; updateUIState at the end sets
     * the first button state from the starting progress.
     */
    private void init() {

        inflate(getContext(), R.layout.media_bar, this);

        mSeekBar = findViewById(R.id.seekbar);
        mBack = findViewById(R.id.btn_previous);
        mNext = findViewById(R.id.btn_next);

        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCallback != null) mCallback.back(MediaBar.this);

            }
        });
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mCallback != null) mCallback.next(MediaBar.this);

            }
        });

        updateUIState();

    }

    public void setCallback(@Nullable Callback callback) {

        mCallback = callback;

    }

    public boolean isPlaying() {

        return mPlaying;

    }

    public void setPlaying(boolean playing) {

        mPlaying = playing;
        updateUIState();

    }

    public boolean isLoop() {

        return mLoop;

    }

    public void setLoop(boolean loop) {

        mLoop = loop;
        updateUIState();

    }

    /**
     * Example without looping: with max 10, progress 0 disables back, 10 disables next, and 5
     * leaves both enabled.
     */
    private void updateUIState() {

        mBack.setEnabled(mLoop || mSeekBar.getProgress() > 0);
        mNext.setEnabled(mLoop || mSeekBar.getProgress() < mSeekBar.getMax());

    }

    /**
     * Receives user actions; each method gets this bar so it can read the new position with
     * getPosition.
     */
    public interface Callback {

        void seek(MediaBar mediaBar);

        void back(MediaBar mediaBar);

        void next(MediaBar mediaBar);

        void togglePlayback(MediaBar mediaBar);

    }

}
