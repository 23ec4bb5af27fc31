package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the checkable buttons of a layout, of which at most one is checked. The buttons are
 * indexed in their layout order.
 */
public class AlignmentPickerBase extends LinearLayout implements View.OnClickListener
{
    private final List<Checkable> mButtons = new ArrayList<>();

    public AlignmentPickerBase(Context context, @LayoutRes int layoutId)
    {
        super(context);
        init(layoutId);
    }

    public AlignmentPickerBase(Context context, @LayoutRes int layoutId, AttributeSet attrs)
    {
        super(context, attrs);
        init(layoutId);
    }

    public AlignmentPickerBase(Context context, @LayoutRes int layoutId, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(layoutId);
    }

    private void init(@LayoutRes int layoutId)
    {
        inflate(getContext(), layoutId, this);
        findButtons(this);
    }

    private void findButtons(View view)
    {
        if (view instanceof Checkable)
        {
            mButtons.add((Checkable)view);
            view.setOnClickListener(this);
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                findButtons(group.getChildAt(i));
            }
        }
    }

    /**
     * @return the index of the checked button, or -1 if none is checked
     */
    public int getCheckedIndex()
    {
        for (int i = 0; i < mButtons.size(); i++)
        {
            if (mButtons.get(i).isChecked())
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks the button at the index and unchecks the others. An index out of range, such as -1,
     * unchecks them all.
     */
    public void setCheckedIndex(int index)
    {
        for (int i = 0; i < mButtons.size(); i++)
        {
            mButtons.get(i).setChecked(i == index);
        }
    }

    @Override
    public void onClick(View view)
    {
        setCheckedIndex(mButtons.indexOf(view));
    }
}
