/*
 * Shows the application's stored projects in a list and finishes with the tapped project's id as
 * its result. onCreate takes the preferences and the project store from the application, builds
 * the adapter in the saved sort order, and wires the list's item clicks back to this activity. The
 * options menu then builds the sort-order menu with that same saved order, so its checked item
 * matches the list. Later sort changes are saved to the preferences before they are passed on to
 * the adapter.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.ProjectAdapter;
import com.belnonia.hyperion.widget.SortOrderMenu;

/**
 * Lists the saved projects in the preferred sort order. The picked project's id goes back to
 * MainActivity as PROJECT_INDEX_KEY.
 */
public class ProjectBrowserActivity extends HyperionActivity
        implements AdapterView.OnItemClickListener,
                   SortOrderMenu.SortOrderMenuListener
{
    /**
     * Shared preferences object; the sort order read here in onCreate is also written back here
     * when the user picks another one.
     */
    private HyperionPreferences mPreferences;
    private ProjectAdapter mAdapter;
    private SortOrderMenu mSortOrderMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        HyperionApplication application = HyperionApplication.getLastInstance();
        mPreferences = application.getPreferences();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_browser);
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_project_browser);

        // The adapter shows the application's own project list, so projects added or removed
        // elsewhere come from the same store.
        mAdapter = new ProjectAdapter(this, application.getProjects());
        mAdapter.setSortOrder(mPreferences.projectSortOrder);

        ListView listView = (ListView)findViewById(R.id.list);
        // When the adapter has no projects, the list is hidden and the no_projects_hint view is
        // shown in its place.
        listView.setEmptyView(findViewById(R.id.no_projects_hint));
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu starts from the saved order and reports changes to this activity through
        // onSortOrderChanged.
        mSortOrderMenu = new SortOrderMenu(this, menu, this, mPreferences.projectSortOrder);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up arrow behaves like Back, so the activity closes without calling setResult and the
        // caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        // The sort menu sees the item first, and the superclass handles it only if the sort menu
        // did not consume it.
        return mSortOrderMenu.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSortOrderChanged(@NonNull SortOrderMenu menu)
    {
        // The order is saved first, so the list opens in the same order next time even if the
        // activity is closed right away.
        mPreferences.projectSortOrder = menu.getSortOrder();
        mPreferences.save();
        mAdapter.setSortOrder(menu.getSortOrder());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The adapter's ids are the project ids, which MainActivity looks up in the store.
        setResult(RESULT_OK, new Intent().putExtra("PROJECT_INDEX_KEY", (int)id));
        finish();
    }
}
