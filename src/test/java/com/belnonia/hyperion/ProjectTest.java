/*
 * Checks Project's frame editing. It covers per-frame delays under CUSTOM_DELAY, and sorting a
 * selection within the slots it already occupies. It also checks that a clone's overlays and
 * transformations are independent of the original's. Finally it checks that output files parse
 * back and that the version rises after a clear.
 */
package com.belnonia.hyperion;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProjectTest extends HyperionTestCase {

    /**
     * Builds a project of JPEGs with the given names in order and delays 100, 200, 300 and so on;
     * the speed mode is set before any frame is added.
     */
    private Project project(String... names) throws Exception {
        Project project = new Project();
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        for (int i = 0; i < names.length; i++) {
            project.addPhoto(new Photo(jpeg(names[i])));
            project.setDelay(i, 100 * (i + 1));
        }
        return project;
    }

    @Test
    public void aFrameCopiedInFrontOfItselfTakesItsOwnDelay() throws Exception {
        Project project = project("a", "b", "c");
        // Copying frame 2 (delay 300) to index 0 pushes the others right; the copy at 0 must carry
        // 300, not the 100 of the frame it displaced.
        project.copy(0, new Photo[] {project.getPhoto(2)});
        assertEquals(300, project.getDelay(0));
    }

    @Test
    public void aSelectionIsSortedIntoItsOwnPositionsWhateverOrderItIsGivenIn() throws Exception {
        Project project = project("c", "b", "a");
        // Frames hold c, b, a. The selection names positions 2 and 0 in reverse, and sorting by
        // file name writes a into 0 and c into 2, while b at 1 is untouched.
        project.sort(new Photo[] {project.getPhoto(2), project.getPhoto(0)}, PhotoComparator.byFileName());
        assertEquals("a.jpg", project.getPhoto(0).getFile().getName());
        assertEquals("c.jpg", project.getPhoto(2).getFile().getName());
    }

    @Test
    public void editingACopysOverlayLeavesTheOriginals() throws Exception {
        Project project = project("a");
        project.addOverlay(0, 0, new Photo(jpeg("overlay")));
        // The original is cloned, and moved is cloned from that, so editing moved cannot reach the
        // project's own transformation through a shared object.
        ImageTransformation original = project.getImageTransformation(0, 0).clone();

        Project copy = project.clone();
        ImageTransformation moved = original.clone();
        moved.x += 0.1f;
        copy.setImageTransformation(0, 0, moved);
        copy.updateOverlay(new Photo(jpeg("other")), 0, 0);
        assertEquals(original, project.getImageTransformation(0, 0));
        assertEquals("overlay.jpg", project.getOverlay(0, 0).getFile().getName());
    }

    @Test
    public void outputFilesAreReadBackAndNotReusedAfterAClear() throws Exception {
        Project project = project("a");
        File gif = project.getOutputFile(app.getFilesDir(), "image/gif");
        // parseOutputFile receives only the file, yet must yield a result equal to one built from
        // both the file and the project.
        assertEquals(new AnimationResult(gif, project), Project.parseOutputFile(gif));

        int version = project.getVersion();
        project.clear();
        project.addPhoto(new Photo(jpeg("b")));
        // After a clear and a new frame, the version must exceed the one the earlier output was
        // made under.
        assertTrue(project.getVersion() > version);
    }
}
