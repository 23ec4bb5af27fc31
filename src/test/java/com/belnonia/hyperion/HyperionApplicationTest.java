/*
 * Checks that the application created from the manifest can be used. OpenCV's native matrices
 * work, and AnimationPublisher.find picks a publisher from an intent's MIME type or its target
 * component. The working project and the output folders both survive a save followed by a fresh
 * read from storage.
 */
package com.belnonia.hyperion;

import android.content.ComponentName;
import android.content.Intent;

import com.belnonia.hyperion.publishers.AnimatedGifPublisher;
import com.belnonia.hyperion.publishers.FacebookPublisher;
import com.belnonia.hyperion.publishers.ImgurPublisher;
import com.belnonia.hyperion.publishers.AnimationPublisher;
import com.belnonia.hyperion.publishers.Mp4Publisher;

import org.junit.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HyperionApplicationTest extends HyperionTestCase {

    @Test
    public void startsFromTheManifestWithOpenCvAndThePublishers() {
        // Building a Mat calls into OpenCV's native code, so a 2-row, 3-column four-channel matrix
        // reporting 3 columns shows that code is loaded.
        assertEquals(3, new Mat(2, 3, CvType.CV_8UC4).cols());
        assertTrue(AnimationPublisher.find(new Intent().setType("image/gif")) instanceof AnimatedGifPublisher);
        assertTrue(AnimationPublisher.find(new Intent().setType("video/mp4")) instanceof Mp4Publisher);
        // These two intents carry a component and no type, so the publisher must be chosen from
        // the component's package name alone.
        assertTrue(AnimationPublisher.find(new Intent().setComponent(
                new ComponentName("com.imgur.mobile", "A"))) instanceof ImgurPublisher);
        assertTrue(AnimationPublisher.find(new Intent().setComponent(
                new ComponentName("com.facebook.katana", "A"))) instanceof FacebookPublisher);
    }

    @Test
    public void workingProjectSavedIsReadBackByTheNextStart() {
        Project project = (Project) app.getWorkingProject().getInstance();
        project.setName("Garden");
        // Saving before the invalidate below is what lets "Garden" survive it, since the read-back
        // can only come from what save wrote.
        app.getWorkingProject().save();

        // what the next process start sees: nothing cached, only the file
        app.getWorkingProject().invalidate();
        assertEquals("Garden", ((Project) app.getWorkingProject().getInstance()).getName());
    }

    @Test
    public void outputFoldersSavedAreReadBackByTheNextStart() {
        HyperionPreferences preferences = app.getPreferences();
        preferences.imageOutputDirectory = new File(app.getFilesDir(), "photos");
        preferences.videoOutputDirectory = new File(app.getFilesDir(), "animations");
        preferences.save();

        // storedPreferences builds a fresh HyperionPreferences over the default shared
        // preferences, so these compare what save wrote, not the fields set above.
        assertEquals(new File(app.getFilesDir(), "photos"), storedPreferences().imageOutputDirectory);
        assertEquals(new File(app.getFilesDir(), "animations"), storedPreferences().videoOutputDirectory);
    }
}
