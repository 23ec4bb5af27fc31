package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.R;

/**
 * Inflates a thumbnail-size submenu into an activity's options menu and tracks the chosen
 * PhotoCardThumbnailView among DETAILED, MEDIUM and LARGE. The matching item is checked and its
 * icon is copied to the parent switch-view item, so the toolbar shows the current choice. Item
 * selections come in through onOptionsItemSelected, and the listener is called only when the view
 * mode actually changes.
 */
public class ThumbnailViewMenu
{
	@Nullable
	private final ThumbnailViewMenuListener mListener;
	@NonNull
	private final Menu mMenu;

	@NonNull
	private PhotoCardThumbnailView mThumbnailView;

	public ThumbnailViewMenu(@NonNull Activity activity, @NonNull Menu menu, @Nullable ThumbnailViewMenuListener listener, @NonNull PhotoCardThumbnailView initialView)
	{
		mListener = listener;
		mMenu = menu;
		mThumbnailView = initialView;

		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.thumbnail_view_menu, menu);

		// Marks the initial view mode in the freshly inflated menu.
		updateThumbnailViewMenu();
	}

	private void updateThumbnailViewMenu()
	{
		MenuItem switchViewItem = getMenuItem();
		SubMenu switchView = (switchViewItem == null ? null : switchViewItem.getSubMenu());
		// A missing switch-view item, or one without a submenu, leaves the menu unchanged.
		if (switchView != null)
		{
			MenuItem layoutItem = null;
			PhotoCardThumbnailView viewMode = mThumbnailView;
			int id = 0;
			switch (viewMode)
			{
				case DETAILED: id = R.id.action_thumbnail_view_detailed; break;
				case MEDIUM: id = R.id.action_thumbnail_view_medium; break;
				case LARGE: id = R.id.action_thumbnail_view_large; break;
			}

			layoutItem = switchView.findItem(id);
			if (layoutItem != null)
			{
				layoutItem.setChecked(true);
				// The parent item takes the icon of the selected child, so the toolbar shows a
				// different icon for each of the three sizes.
				switchViewItem.setIcon(layoutItem.getIcon());
			}
		}
	}

	/**
	 * Returns null when the inflated menu holds no switch-view item.
	 */
	@Nullable
	private MenuItem getMenuItem()
	{
		return mMenu.findItem(R.id.action_switch_view);
	}

	@NonNull
	public PhotoCardThumbnailView getThumbnailView()
	{
		return mThumbnailView;
	}

	/**
	 * Returns true only for the three view-size items, so the caller can handle any other item
	 * itself.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_thumbnail_view_detailed:
				selectThumbnailView(PhotoCardThumbnailView.DETAILED);
				return true;
			case R.id.action_thumbnail_view_medium:
				selectThumbnailView(PhotoCardThumbnailView.MEDIUM);
				return true;
			case R.id.action_thumbnail_view_large:
				selectThumbnailView(PhotoCardThumbnailView.LARGE);
				return true;

			default:
				return false;
		}
	}

	private void selectThumbnailView(PhotoCardThumbnailView thumbnailView)
	{
		// The change is tested before assignment: choosing the current size again still refreshes
		// the menu but sends no callback.
		boolean changed = mThumbnailView != thumbnailView;
		mThumbnailView = thumbnailView;
		updateThumbnailViewMenu();

		if (changed && mListener != null)
		{
			mListener.onThumbnailViewChanged(this);
		}
	}

	public interface ThumbnailViewMenuListener
	{

		void onThumbnailViewChanged(@NonNull ThumbnailViewMenu thumbnailViewMenu);
	}
}
