package com.belnonia.hyperion.widget;

import android.app.Activity;
import android.graphics.Point;
import android.support.annotation.IdRes;
import android.support.v7.widget.Toolbar;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * Special ShowcaseView Target subclass designed to target an action item
 * belonging to a {@link android.support.v7.widget.Toolbar}.
 */
public class ToolbarActionItemTarget implements Target
{
	/** Stores the toolbar used to obtain a menu item view. */
	private final Toolbar toolbar;
	/** Stores the id of the menu item in the {@link #toolbar}*/
	private final int menuItemId;

	/**
	 * Creates a new instance.
	 * @param context Used to obtain toolbar.
	 * @param toolbarId Used to obtain toolbar.
	 * @param itemId Used to obtain a menu item view.
	 */
	public ToolbarActionItemTarget(Activity context, @IdRes int toolbarId, @IdRes int itemId)
	{
		// The toolbar is looked up once here, so it must already be in the activity's layout.
		this.toolbar = (Toolbar) context.findViewById(toolbarId);
		this.menuItemId = itemId;
	}

	/**
	 * Creates a new instance.
	 * @param toolbar Used to obtain item view.
	 * @param itemId Used to obtain a menu item view.
	 */
	public ToolbarActionItemTarget(Toolbar toolbar, @IdRes int itemId)
	{
		this.toolbar = toolbar;
		this.menuItemId = itemId;
	}

	@Override
	public Point getPoint()
	{
		// The item view is looked up on every call, so the point follows the toolbar's current
		// layout.
		ViewTarget target = new ViewTarget(toolbar.findViewById(menuItemId));
		return target.getPoint();
	}
}
