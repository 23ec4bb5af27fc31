package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnonia.ViewUtils;
import com.belnonia.hyperion.R;

/**
 * A header control that shows how many items of a bound AbsListView are checked, with a checkbox
 * that is ticked when every item is checked. bind stores the list and refreshes the display.
 * Tapping the checkbox or the label calls ViewUtils.toggleSelectAll, which receives and returns
 * mPreviousSelection, and then the count is redrawn. The view registers no listener on the list,
 * so callers must call update after the list's selection changes.
 */
public class SelectionActionView extends FrameLayout
{
	private TextView mText;
	private CheckBox mCheckBox;

	@Nullable
	private AbsListView mListView;

	private SparseBooleanArray mPreviousSelection;

	private OnClickListener mClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			toggleSelectAll();
		}
	};

	public SelectionActionView(Context context)
	{
		super(context);
		init();
	}

	public SelectionActionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SelectionActionView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	@NonNull
	public SelectionActionView bind(@Nullable AbsListView listView)
	{
		// Both branches refresh the display; only a different list replaces the stored reference.
		if (mListView == listView)
		{
			update();
		}
		else
		{
			mListView = listView;
			update();
		}

		return this;
	}

	public void update()
	{
		if (mListView == null)
		{
			update(0, 0);
		}
		else
		{
			update(mListView.getCheckedItemCount(), mListView.getCount());
		}
	}

	public void update(int count, int total)
	{
		mText.setText(getResources().getString(R.string.selection_label, count));
		// With no list, or an empty list, 0 equals 0 and the box is ticked; with 3 of 5 checked
		// the label shows 3 and the box is cleared.
		mCheckBox.setChecked(count == total);
	}

	private void init()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.selection_action_view, this);
		mCheckBox = (CheckBox)findViewById(R.id.checkbox);
		mText = (TextView)findViewById(R.id.text);

		mCheckBox.setOnClickListener(mClick);
		mText.setOnClickListener(mClick);
	}

	private void toggleSelectAll()
	{
		if (mListView != null)
		{
			// The selection returned by the helper is stored and handed back on the next tap, so
			// each toggle gets whatever the previous one returned.
			mPreviousSelection = ViewUtils.toggleSelectAll(mListView, mPreviousSelection);
			update();
		}
	}
}
