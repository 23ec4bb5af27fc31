package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SortOrder;

/**
 * Inflates a sort-order submenu into an activity's options menu and keeps its checked item and the
 * parent item's icon in step with the current SortOrder. The activity forwards item selections to
 * onOptionsItemSelected. A recognized item updates mSortOrder, refreshes the menu and notifies the
 * listener only if the order actually changed; getSortOrder exposes the current choice.
 */
public class SortOrderMenu
{
	@Nullable
	private final SortOrderMenuListener mListener;
	@NonNull
	private final Menu mMenu;
	@NonNull
	private SortOrder mSortOrder;

	public SortOrderMenu(@NonNull Activity activity, @NonNull Menu menu, @Nullable SortOrderMenuListener listener, @NonNull SortOrder initialSort)
	{
		mListener = listener;
		mMenu = menu;
		mSortOrder = initialSort;

		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.sortorder_view_menu, menu);

		// Marks the initial order in the freshly inflated menu before it is shown.
		updateSortOrderMenu();
	}

	@NonNull
	public SortOrder getSortOrder()
	{
		return mSortOrder;
	}

	/**
	 * Returns true only for the two sort items, so the caller can pass any other item on to its
	 * own handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.sort_abc:
				setSortOrder(SortOrder.ALPHABETICAL);
				return true;
			case R.id.sort_created:
				setSortOrder(SortOrder.TIMESTAMP);
				return true;

			default:
				return false;
		}
	}

	private void setSortOrder(SortOrder order)
	{
		// The change is tested before assignment: choosing the current order again still refreshes
		// the menu but sends no callback.
		boolean changed = mSortOrder != order;
		mSortOrder = order;
		updateSortOrderMenu();

		if (changed && mListener != null)
		{
			mListener.onSortOrderChanged(this);
		}
	}

	private void updateSortOrderMenu()
	{
		MenuItem sortMenuItem = mMenu.findItem(R.id.sort_order);
		// If the menu has no sort item, or that item has no submenu, the menu is left untouched.
		SubMenu sortMenu = (sortMenuItem == null ? null : sortMenuItem.getSubMenu());

		if (sortMenu != null)
		{
			MenuItem sortOrderItem = null;
			SortOrder sortOrder = mSortOrder;
			int id = 0, icon = 0;

			switch (sortOrder)
			{
				case ALPHABETICAL: id = R.id.sort_abc; break;
				case TIMESTAMP: id = R.id.sort_created; break;
			}

			// Every order other than ALPHABETICAL, including TIMESTAMP, gets the sort-by-size
			// icon.
			if (sortOrder == SortOrder.ALPHABETICAL)
			{
				icon = android.R.drawable.ic_menu_sort_alphabetically;
			}
			else
			{
				icon = android.R.drawable.ic_menu_sort_by_size;
			}

			mMenu.findItem(R.id.sort_order).setIcon(icon);

			sortOrderItem = sortMenu.findItem(id);
			if (sortOrderItem != null)
			{
				sortOrderItem.setChecked(true);
			}
		}
	}

	public interface SortOrderMenuListener
	{

		void onSortOrderChanged(@NonNull SortOrderMenu sortOrderMenu);
	}
}
