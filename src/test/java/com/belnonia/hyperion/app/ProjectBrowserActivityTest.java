/*
 * Runs ProjectBrowserActivity under Robolectric over two saved projects, "beta" and "Alpha", added
 * in an order that is not alphabetical. Tests pick sort orders from the toolbar menu and read the
 * list's Project items by position. They check that the chosen order is saved and comes back on
 * the next launch. They also follow a pick made in a browser opened by MainActivity back into that
 * screen through the activity result.
 */
package com.belnonia.hyperion.app;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SortOrder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProjectBrowserActivityTest extends HyperionTestCase {

    /**
     * Added to the project list before alpha, so the list's insertion order differs from name
     * order.
     */
    private final Project beta = new Project();
    private final Project alpha = new Project();

    @Before
    public void saveProjects() {
        beta.setName("beta");
        alpha.setName("Alpha");
        app.getProjects().add(beta);
        app.getProjects().add(alpha);
    }

    /**
     * The intent is null when the browser is opened on its own, or is the one MainActivity started
     * for a result when a test checks a pick.
     */
    private ProjectBrowserActivity startBrowser(Intent intent) {
        ProjectBrowserActivity browser = Robolectric.buildActivity(ProjectBrowserActivity.class, intent).setup().get();
        idle(500);
        return browser;
    }

    /**
     * Reads the Project behind a list row; a project that was never named yields null here.
     */
    private static String nameAt(ProjectBrowserActivity browser, int position) {
        ListView list = (ListView) browser.findViewById(R.id.list);
        return ((Project) list.getItemAtPosition(position)).getName();
    }

    @Test
    public void sortOrderIsKept() {
        ProjectBrowserActivity browser = startBrowser(null);
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort_abc, 0);
        assertEquals("Alpha", nameAt(browser, 0));
        assertEquals(SortOrder.ALPHABETICAL, storedPreferences().projectSortOrder);

        // A second browser opened without picking a sort must start in name order with the sort
        // item checked, which shows the order was restored from preferences.
        ProjectBrowserActivity again = startBrowser(null);
        assertEquals("beta", nameAt(again, 1));
        assertTrue(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sort_abc).isChecked());
    }

    @Test
    public void anUnnamedProjectIsListedFirstByName() {
        // A third, never-named project must sort ahead of every named one, with its null name at
        // position 0.
        app.getProjects().add(new Project());
        ProjectBrowserActivity browser = startBrowser(null);
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort_abc, 0);
        assertNull(nameAt(browser, 0));
        assertEquals("Alpha", nameAt(browser, 1));
    }

    @Test
    public void createdOrderListsTheNewestFirst() throws Exception {
        for (String name : new String[]{"Charlie", "Delta", "Echo"}) {
            // The 20 ms pauses give the three projects distinct creation times, so a newest-first
            // order must list Echo, Delta, Charlie.
            Thread.sleep(20);
            Project project = new Project();
            project.setName(name);
            app.getProjects().add(project);
        }
        ProjectBrowserActivity browser = startBrowser(null);
        ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort_created, 0);
        assertEquals("Echo", nameAt(browser, 0));
        assertEquals("Delta", nameAt(browser, 1));
        assertEquals("Charlie", nameAt(browser, 2));
    }

    @Test
    public void pickedProjectBecomesTheWorkingProject() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The open item starts the browser for a result, and that intent is handed to the browser
        // as a real launch would do.
        shadowOf(main).clickMenuItem(R.id.action_project_open);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        ProjectBrowserActivity browser = startBrowser(request.intent);
        ListView list = (ListView) browser.findViewById(R.id.list);
        // Clicking row 1 must finish the browser; its result code and intent are then fed back to
        // the main screen, which must take the picked project both as its own and as the working
        // project.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Project picked = (Project) list.getItemAtPosition(1);
        assertTrue(browser.isFinishing());

        shadowOf(main).receiveResult(request.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        assertEquals(picked, main.mProject);
        assertEquals(picked, app.getWorkingProject().getInstance());
    }
}
