/*
 * Adapts a fixed snapshot of projects to list rows built as ProjectItem views, ordering them by
 * the current SortOrder. The ordered copy is computed on first access after a change and cached in
 * mSorted, which notifyDataSetChanged, notifyDataSetInvalidated and setSortOrder clear.
 */
package com.belnonia.hyperion.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.SortOrder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ProjectAdapter extends BaseAdapter
{
    public ProjectAdapter(@NonNull Context context, @NonNull Collection<Project> projects)
    {
        mContext = context;
        // Copied into an array once, so later changes to the passed collection are not seen.
        mProjects = projects.toArray(new Project[projects.size()]);
    }

    @Override
    public int getCount()
    {
        return mProjects.length;
    }

    @Override
    public Project getItem(int position)
    {
        // The sorted copy is built lazily and cached until the data changes
        switch (mSortOrder)
        {
            case ALPHABETICAL:
                if (mSorted == null)
                {
                    // Sorted on a copy, so mProjects keeps its original order for the other modes.
                    mSorted = Arrays.copyOf(mProjects, mProjects.length);
                    Arrays.sort(mSorted, Project.NAME_COMPARATOR);
                }

                return mSorted[position];
            case TIMESTAMP:
                if (mSorted == null)
                {
                    mSorted = Arrays.copyOf(mProjects, mProjects.length);
                    // TIMESTAMP reverses the order the collection was given in, so [A, B, C]
                    // becomes [C, B, A]; no timestamps are compared here.
                    List<Project> temp = Arrays.asList(mSorted);
                    Collections.reverse(temp);
                    mSorted = temp.toArray(new Project[temp.size()]);
                }

                return mSorted[position];
            default:
                // Any other order returns projects as given.
                return mProjects[position];
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Ids come from the projects themselves, so they stay stable when sorting moves rows, as
        // hasStableIds promises.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are assumed to be ProjectItem views created here.
        if (convertView == null)
            convertView = new ProjectItem(mContext);

        ((ProjectItem) convertView).setProject(getItem(position));

        return convertView;
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Dropping the cached order makes the next getItem sort again.
        mSorted = null;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated()
    {
        mSorted = null;
        super.notifyDataSetInvalidated();
    }

    public SortOrder getSortOrder()
    {
        return mSortOrder;
    }
    public void setSortOrder(SortOrder sortOrder)
    {
        if (mSortOrder != sortOrder)
        {
            mSortOrder = sortOrder;
            notifyDataSetChanged();
        }
    }

    @NonNull private final Context mContext;
    @NonNull private final Project[] mProjects;
    private Project[] mSorted;
    private SortOrder mSortOrder = SortOrder.TIMESTAMP;
}
