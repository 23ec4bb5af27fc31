package com.belnonia;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ViewUtils
{
  /**
   * How long to sleep so that a button animation or highlight can be completed on slower devices
   */
  public static final int SLEEP_FOR_FEEDBACK_DURATION = 500;

  /**
   * Selects the first position whose item matches by ObjectUtils.equals, so a null item matches a
   * null entry. With no match it returns false and leaves the selection unchanged.
   */
  public static boolean setSelectedItem(@NonNull AdapterView spinner, @Nullable Object item)
  {
    int count = spinner.getCount();
    for(int i = 0; i < count; i++)
    {
      if(ObjectUtils.equals(item, spinner.getItemAtPosition(i)))
      {
        spinner.setSelection(i);
        return true;
      }
    }
    // if the item doesn't match any of the items, leave it unchanged
    return false;
  }

  /**
   * Switches between all checked and a saved selection. The returned array is what the caller
   * passes back as preserve on the next call to restore it. Null is returned after clearing or
   * restoring, with no adapter, and in no-choice or single-choice mode.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Nullable
  public static SparseBooleanArray toggleSelectAll(@NonNull AbsListView listView, @Nullable SparseBooleanArray preserve)
  {
    if(listView.getAdapter() != null && listView.getChoiceMode() != AbsListView.CHOICE_MODE_NONE && listView.getChoiceMode() != AbsListView.CHOICE_MODE_SINGLE)
    {
      int count = listView.getAdapter().getCount();
      SparseBooleanArray items = listView.getCheckedItemPositions();

      // check if all the items are checked
      if(listView.getCheckedItemCount() == count)
      {
        if(preserve == null)
        {
          // only clear the choices if there wasn't a previous selection to restore
          listView.clearChoices();
        }
        else
        {
          // if we're restoring the previous selection, go through the entire container and explicitly set each
          // item as checked or not checked
          for(int index = 0; index < count; index++)
          {
            // Positions absent from preserve default to false, so they are unchecked.
            listView.setItemChecked(index, preserve.get(index, false));
          }
        }
        // since we cleared or restored the selection, indicate no selections are preserved
        return null;
      }
      else
      {
        // otherwise, save off the current selection and check all the items
        preserve = items.clone();
        for(int i = 0; i < count; i++)
        {
          listView.setItemChecked(i, true);
        }
        return preserve;
      }
    }

    return null;
  }

  /**
   * Determines if the current screen is a large tablet.
   *
   * @param context The current application context.
   *
   * @return Indicates if the current screen is a large tablet.
   */
  @SuppressWarnings("unused")
  public static boolean isLargeTablet(@NonNull Context context)
  {
    // Keeps only the size bits of screenLayout. The size constants ascend, so >= LARGE also
    // accepts XLARGE.
    return(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * Determines if the current screen is an xlarge tablet.
   *
   * @param context The current application context.
   *
   * @return Indicates if the current screen is an xlarge tablet.
   */
  public static boolean isXLargeTablet(@NonNull Context context)
  {
    // Only XLARGE passes. LARGE fails here but passes isLargeTablet.
    return(context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }

  /**
   * Determines if the current device is in a landscape oriented display.
   *
   * @param ctx The current application context.
   *
   * @return Indicates if the current device is in a landscape oriented display.
   */
  @SuppressWarnings("deprecation")
  public static boolean isLandscapeDisplay(@NonNull Context ctx)
  {
    WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // A square display counts as portrait here, unlike Size.isLandscape.
    return display.getWidth() > display.getHeight();
  }

  /**
   * This is a convenience method for calling {@link View#measure(int, int)} using the view's existing {@link android.view.ViewGroup.LayoutParams} dimensions constrained by {@link View.MeasureSpec#EXACTLY}.
   *
   * @param v The view to measure in the current state.
   */
  public static void measureNow(@NonNull View v)
  {
    int oldVisibility = v.getVisibility();
    if(oldVisibility == View.GONE) v.setVisibility(View.INVISIBLE);

    // Requires layout params. Their width and height are passed as exact pixel sizes.
    v.measure(
      View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(v.getLayoutParams().height, View.MeasureSpec.EXACTLY)
    );

    // Visibility is put back only when it was GONE. Other states were never changed.
    if(oldVisibility == View.GONE) v.setVisibility(oldVisibility);
  }

  /**
   * Depth-first search over descendants, excluding the container itself. A matching ViewGroup is
   * added and also searched. A null container gives an empty list.
   */
  @NonNull
  public static <T extends View> Collection<T> findViews(@NonNull Class<T> clazz, @Nullable ViewGroup container)
  {
    List<T> views = new ArrayList<T>();
    if(container != null)
    {
      for(int index = 0; index < container.getChildCount(); index++)
      {
        View view = container.getChildAt(index);
        if(clazz.isInstance(view))
        {
          views.add((T)view);
        }
        if(view instanceof ViewGroup)
        {
          views.addAll(findViews(clazz, (ViewGroup)view));
        }
      }
    }
    return views;
  }

  /**
   * Causes the current thread to sleep for {@code SLEEP_FOR_FEEDBACK_DURATION} milliseconds so that a UI action can be completed.
   */
  public static void sleepForFeedback()
  {
    // Blocks the calling thread for 500 ms. An interrupt ends the sleep early, and the interrupt
    // flag is left cleared.
    try
    {
      Thread.sleep(SLEEP_FOR_FEEDBACK_DURATION);
    }
    catch(InterruptedException ignored) {}
  }
}
