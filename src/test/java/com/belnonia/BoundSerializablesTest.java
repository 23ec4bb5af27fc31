/*
 * Tests for the serializable stores and for ModalAsyncTask. One test saves the application's
 * project list to a file and reads it back into a second FileArrayBoundSerializable. Others check
 * that projects removed or cleared from the store can no longer be found by id, and that a
 * preference-bound list keeps its stored value when given a list it cannot serialize. The last
 * test checks that a ModalAsyncTask cancelled from code closes its dialog. Each test uses the
 * shared app and idle() from HyperionTestCase.
 */
package com.belnonia;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Project;
import com.belnonia.view.ModalAsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BoundSerializablesTest extends HyperionTestCase {

    /**
     * Adds a named project to the application's store and asserts that the add worked; it returns
     * the same object so a test can look it up by its id.
     */
    private Project savedProject(String name) {
        Project project = new Project();
        project.setName(name);
        assertTrue(app.getProjects().add(project));
        return project;
    }

    @Test
    public void projectsSavedToAFileAreLoadedFromIt() throws Exception {
        savedProject("Beach");
        File file = new File(app.getCacheDir(), "projects.bin");
        assertTrue(app.getProjects().save(file));

        // A separate store under its own key; because it is filled only by load, the name it
        // returns must have come from the file.
        FileArrayBoundSerializable<Project> other = new FileArrayBoundSerializable<>(Project.class, app, "OTHER");
        assertTrue(other.load(file));
        assertEquals("Beach", other.getAll().iterator().next().getName());
    }

    @Test
    public void removedOrClearedProjectsAreGoneAfterBeingRead() {
        Project beach = savedProject("Beach");
        Project garden = savedProject("Garden");
        // Each project is found again by the id it got when it was added.
        assertEquals("Beach", app.getProjects().get(beach.getId()).getName());
        assertEquals("Garden", app.getProjects().get(garden.getId()).getName());

        assertTrue(app.getProjects().remove(beach));
        assertFalse(app.getProjects().contains(beach));
        assertNull(app.getProjects().get(beach.getId()));

        // After clear, looking up any earlier id returns null, the same as after remove.
        app.getProjects().clear();
        assertFalse(app.getProjects().contains(garden));
        assertNull(app.getProjects().get(garden.getId()));
    }

    @Test
    public void aValueThatCannotBeSerializedKeepsTheStoredOne() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        ArrayList<Object> list = new ArrayList<>();
        list.add("kept");
        PreferenceBoundSerializable<ArrayList<Object>> bound = new PreferenceBoundSerializable<>(
                (Class<ArrayList<Object>>) (Class<?>) ArrayList.class, preferences, "list");
        assertTrue(bound.set(list));

        ArrayList<Object> unserializable = new ArrayList<>();
        // A plain Object is not Serializable, so serializing this list fails and set returns
        // false.
        unserializable.add(new Object());
        assertFalse(bound.set(unserializable));
        // The static load reads the stored preference directly, which shows that the entry still
        // holds the list with "kept".
        assertEquals(list, PreferenceBoundSerializable.load(preferences, "list"));
    }

    @Test
    public void aTaskCancelledByCodeClosesItsDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The latch is never counted down, so the background work blocks until cancel(true)
        // interrupts its thread.
        final CountDownLatch never = new CountDownLatch(1);
        ModalAsyncTask<Void, Void> task = new ModalAsyncTask<Void, Void>(activity, "Title", "Working", false, true) {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    never.await();
                } catch (InterruptedException ignored) {
                }
                return null;
            }
        };
        task.execute();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        task.cancel(true);
        // Polls up to 100 times at 20 ms each, about 2 s in all, and runs the main looper on each
        // pass so the task's cancel callback can close the dialog.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(dialog.isShowing());
    }
}
