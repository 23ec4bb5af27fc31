package com.mobeta.android.dslv;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

/**
 * Stand-in for com.mobeta.android.dslv.DragSortItemViewCheckable (drag-sort-listview, served by
 * no registry): the frame a DragSortListView puts around each row view (its child 0). The
 * list's checked state goes to that row view when it is Checkable.
 */
public class DragSortItemViewCheckable extends FrameLayout implements Checkable
{
    public DragSortItemViewCheckable(Context context)
    {
        super(context);
    }

    @Override
    public boolean isChecked()
    {
        View child = getChildAt(0);
        return child instanceof Checkable && ((Checkable) child).isChecked();
    }

    @Override
    public void setChecked(boolean checked)
    {
        View child = getChildAt(0);
        if (child instanceof Checkable)
            ((Checkable) child).setChecked(checked);
    }

    @Override
    public void toggle()
    {
        setChecked(!isChecked());
    }
}
