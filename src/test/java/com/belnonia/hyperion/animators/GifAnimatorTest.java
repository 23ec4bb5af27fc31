/*
 * Builds a three-frame project, renders it with GifAnimator, and reads the GIF back through
 * ImageIO to check the frame count, frame size, and each frame's delay and disposal. RUNNING is a
 * task state that never reports cancellation and discards every message and progress update;
 * Mp4V210AnimatorTest reuses it too.
 */
package com.belnonia.hyperion.animators;

import com.belnonia.AsyncTaskState;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.SpeedMode;

import org.junit.Test;
import org.w3c.dom.Element;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertEquals;

public class GifAnimatorTest extends HyperionTestCase {

    static final AsyncTaskState RUNNING = new AsyncTaskState() {
        @Override public boolean isCancelled() { return false; }
        @Override public void publishMessage(CharSequence message) { }
        @Override public void publishProgress(int current, int max) { }
        @Override public void publishSecondaryProgress(int current, int max) { }
    };

    @Test
    public void theGifHoldsEveryFrameAtTheProjectsSizeWithItsDelay() throws Exception {
        Project project = new Project();
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
        for (int i = 0; i < 3; i++)
            project.addPhoto(new Photo(writeImage(new File(app.getFilesDir(), "frame" + i + ".png"), 64, 48, colors[i])));
        // The source frames are 64 by 48, but setOutputImageSize(40) should make every GIF frame
        // 40 by 40, as checked below.
        project.setOutputImageSize(40);
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        for (int i = 0; i < 3; i++)
            project.setDelay(i, 100 * (i + 1));

        File gif = new GifAnimator(app).createAnimation(project, RUNNING).getFile();

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // Passing true makes the reader scan the whole stream, so it returns the real frame
            // count instead of -1.
            assertEquals(3, reader.getNumImages(true));
            for (int i = 0; i < 3; i++) {
                assertEquals(40, reader.read(i).getWidth());
                assertEquals(40, reader.read(i).getHeight());
                Element control = (Element) ((Element) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"))
                        .getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays count hundredths of a second, so project delays of 100, 200 and 300
                // appear as delayTime 10, 20 and 30.
                assertEquals(String.valueOf(10 * (i + 1)), control.getAttribute("delayTime"));
                assertEquals(i == 0 ? "doNotDispose" : "none", control.getAttribute("disposalMethod"));
            }
        }
    }
}
