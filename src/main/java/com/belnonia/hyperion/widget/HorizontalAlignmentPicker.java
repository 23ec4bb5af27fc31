/*
 * Translates between Paint.Align values and the checked index of a three-choice single-line
 * picker, using index 0 for left, 1 for center and 2 for right. The base class owns the layout and
 * the checked state; this class only converts values, and every constructor starts it at center.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.belnonia.hyperion.R;

/**
 * A left/center/right alignment picker that displays on a single line
 */
public class HorizontalAlignmentPicker extends AlignmentPickerBase
{
    public HorizontalAlignmentPicker(Context context)
    {
        super(context, R.layout.horizontal_alignment_picker);
        init();
    }

    public HorizontalAlignmentPicker(Context context, AttributeSet attrs)
    {
        super(context, R.layout.horizontal_alignment_picker, attrs);
        init();
    }

    public HorizontalAlignmentPicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, R.layout.horizontal_alignment_picker, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setAlignment(Paint.Align.CENTER);
    }

    @Nullable
    public Paint.Align getAlignment()
    {
        Paint.Align textAlign = null;

        // Any index outside 0 to 2, such as the -1 that a null alignment sets, yields null.
        int index = getCheckedIndex();
        switch (index)
        {
            case 0:
                textAlign = Paint.Align.LEFT;
                break;

            case 1:
                textAlign = Paint.Align.CENTER;
                break;

            case 2:
                textAlign = Paint.Align.RIGHT;
                break;
        }

        return textAlign;
    }

    public void setAlignment(@Nullable Paint.Align textAlignment)
    {
        // A null alignment keeps -1, which is handed to setCheckedIndex() unchanged.
        int index = -1;

        if (textAlignment != null)
        {
            switch (textAlignment)
            {
                case LEFT:
                    index = 0;
                    break;

                case CENTER:
                    index = 1;
                    break;

                case RIGHT:
                    index = 2;
                    break;
            }
        }

        setCheckedIndex(index);
    }
}
