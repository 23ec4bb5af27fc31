/*
 * A checkable list row that shows a project's first photo (or a fallback icon), its name and a
 * three-line summary of photo count, duration and output image size. setProject fills the inflated
 * child views and returns the row so calls can be chained. setChecked and toggle change mChecked
 * and refresh the drawable state, which onCreateDrawableState turns into state_checked for the
 * checked_item_background drawable. The accessibility hooks report the same flag, so assistive
 * services see a checkable row in the right state.
 */
package com.belnonia.hyperion.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.squareup.picasso.Picasso;

class ProjectItem extends FrameLayout implements Checkable
{
	/**
	 * A single-entry state array that is merged into the drawable state while the row is checked;
	 * it needs the one spare slot reserved in onCreateDrawableState.
	 */
	private static final int[] CHECKED_STATE_SET = new int[] {
		android.R.attr.state_checked
	};

	private final TextView mTextName;
	private final TextView mTextInfo;
	private final ImageView mIcon;

	private boolean mChecked = false;

	public ProjectItem(Context context)
	{
		super(context);

		inflate(context, R.layout.project_info_item, this);
		mIcon = (ImageView)findViewById(R.id.image);
		mTextName = (TextView)findViewById(R.id.text);
		mTextInfo = (TextView)findViewById(R.id.text1);

		setBackgroundResource(R.drawable.checked_item_background);
	}

	public ProjectItem setProject(@NonNull Project project)
	{
		// Only a project with at least one photo gets a thumbnail, because index 0 below must
		// exist; a project with zero photos shows the static project icon instead.
		if (project.getCount() > 0)
		{
			// The icon is forced to a square of the DETAILED thumbnail size, and Picasso resizes
			// the bitmap to the same size so it matches the view.
			int size = PhotoCardThumbnailView.DETAILED.getSize(getContext());
			ViewGroup.LayoutParams params = mIcon.getLayoutParams();
			params.height = size;
			params.width = size;

			ImageTransformation transform = project.getImageTransformation(0);
			Picasso.with(getContext())
				.load(project.getPhoto(0).getUri())
				.resize(size, size).transform(transform)
				.error(R.drawable.ic_image_error)
				.into(mIcon);
		}
		else
		{
			mIcon.setImageResource(R.drawable.ic_project);
		}

		mTextName.setText(project.getNameOrDefault(getContext()));
		mTextInfo.setText(getProjectDetails(project));

		return this;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// Asks the superclass for one extra slot so that mergeDrawableStates has room for
		// state_checked without overrunning the array.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked)
		{
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onInitializeAccessibilityEvent(@NonNull AccessibilityEvent event)
	{
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(ProjectItem.class.getName());
		event.setChecked(isChecked());
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onInitializeAccessibilityNodeInfo(@NonNull AccessibilityNodeInfo info)
	{
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(ProjectItem.class.getName());
		info.setCheckable(true);
		info.setChecked(isChecked());
	}

	@NonNull
	private CharSequence getProjectDetails(@NonNull Project project)
	{
		StringBuilder s = new StringBuilder();

		// getQuantityString picks the plural form by the count and also formats the count into it,
		// so 1 photo and 3 photos get different wording.
		s.append(getContext().getResources().getQuantityString(R.plurals.photo_count, project.getCount(), project.getCount()))
			.append("\n");
		// The duration is treated as milliseconds; dividing by 1000f keeps the fraction, so 2500
		// becomes 2.5 seconds.
		s.append(getContext().getString(R.string.duration_seconds,
			project.getDuration(true) / 1000f)).append('\n');
		// The output size fills both placeholders, so the label always describes a square, such as
		// the same number for width and height.
		s.append(getContext().getString(
			R.string.image_size, project.getOutputImageSize(), project.getOutputImageSize()));

		return s;
	}

	@Override
	public boolean isChecked()
	{
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked)
	{
		// Skips the drawable refresh when the state is unchanged, so repeated setChecked calls
		// with the same value do no work.
		if (mChecked != checked)
		{
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle()
	{
		setChecked(!mChecked);
	}
}
