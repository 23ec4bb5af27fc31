/*
 * Toolbar widget that lets the user pick a CameraWrapper.Mode from a Spinner built in code.
 * ModeAdapter supplies three fixed entries, SINGLE, BURST and TIME_LAPSE at positions 0 to 2, each
 * with its own icon and label. setMode selects by the mode's ordinal and getMode casts the
 * selected item back, so ordinals must match those positions. Each selection made in the spinner
 * is reported to the registered OnModeChangedListener, which reads the result through getMode.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonia.hyperion.CameraWrapper;
import com.belnonia.hyperion.R;

public class CameraModeActionView extends FrameLayout {

    private Spinner mSpinner;

    private OnModeChangedListener mOnModeChangedListener;

    public CameraModeActionView(Context context) {
        super(context);

        init();
    }

    public CameraModeActionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CameraModeActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mSpinner = new Spinner(getContext());
        mSpinner.setBackgroundResource(R.drawable.toolbar_title_mode);
        mSpinner.setAdapter(new ModeAdapter());

        addView(mSpinner);

        // The initial selection is set before the selection listener is attached.
        setMode(CameraWrapper.Mode.SINGLE);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mOnModeChangedListener != null) {
                    mOnModeChangedListener.onChanged(CameraModeActionView.this);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Uses the ordinal as the adapter position, so only modes whose ordinal is 0, 1 or 2 can be
     * selected.
     */
    public void setMode(@NonNull CameraWrapper.Mode mode) {
        mSpinner.setSelection(mode.ordinal());
    }

    @NonNull
    public CameraWrapper.Mode getMode() {
        // The cast holds because ModeAdapter.getItem returns only modes.
        return (CameraWrapper.Mode)mSpinner.getSelectedItem();
    }

    public void setOnModeChangedListener(OnModeChangedListener onModeChangedListener) {
        mOnModeChangedListener = onModeChangedListener;
    }

    public void show() {
        // Clicking the spinner opens its drop-down list of modes.
        mSpinner.performClick();
    }

    public void hide() {
    }

    private class ModeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at three; getItem and updateView both throw for any other position.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            Object item;

            switch (position) {
                case 0:
                    item = CameraWrapper.Mode.SINGLE;
                    break;
                case 1:
                    item = CameraWrapper.Mode.BURST;
                    break;
                case 2:
                    item = CameraWrapper.Mode.TIME_LAPSE;
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }

            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled view only as a CheckedTextView, which is the type this method
            // creates.
            CheckedTextView view = (CheckedTextView)convertView;

            if (view == null) {
                view = new CheckedTextView(getContext());
                initView(view);
                view.setCheckMarkDrawable(android.R.drawable.btn_radio);
            }

            // A drawable id of 0 leaves the drop-down entries without a right-hand drawable.
            updateView(position, view, 0);

            // Marks the entry whose position equals the selected mode's ordinal.
            view.setChecked(getMode().ordinal() == position);

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView)convertView;

            if (view == null) {
                view = new TextView(getContext());
                initView(view);
            }

            // The closed spinner shows a down arrow to the right of the label.
            updateView(position, view, android.R.drawable.arrow_down_float);

            return view;
        }

        /**
         * Sets the mode's icon on the left, drawableRightId on the right, and the mode's label as
         * text.
         */
        private void updateView(int position, TextView view, int drawableRightId) {
            int srcId;
            int textId;

            switch (position) {
                case 0:
                    srcId = R.drawable.ic_camera;
                    textId = R.string.camera_mode_single;
                    break;
                case 1:
                    srcId = R.drawable.ic_camera_burst;
                    textId = R.string.camera_mode_burst;
                    break;
                case 2:
                    srcId = R.drawable.ic_camera_timelapse;
                    textId = R.string.camera_mode_timelapse;
                    break;
                default:
                    throw new IndexOutOfBoundsException();
            }

            view.setText(textId);
            view.setCompoundDrawablesWithIntrinsicBounds(srcId, 0, drawableRightId, 0);
        }

        private void initView(TextView view) {
            view.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
            // Padding values are raw pixels, not density-scaled.
            view.setCompoundDrawablePadding(30);
            view.setPadding(0, 0, 30, 10);
            view.setTextAppearance(getContext(), R.style.AppTheme_Toolbar_Title);
        }
    }

    public interface OnModeChangedListener {

        void onChanged(@NonNull CameraModeActionView modeActionView);
    }
}
