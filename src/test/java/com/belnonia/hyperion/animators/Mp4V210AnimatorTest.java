package com.belnonia.hyperion.animators;

import android.graphics.Color;

import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;

import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

public class Mp4V210AnimatorTest extends HyperionTestCase {

    @Test
    public void theV210VideoCarriesTheFramesPicture() throws Exception {
        Project project = new Project();
        project.addPhoto(new Photo(writeImage(new File(app.getFilesDir(), "white.png"), 64, 48, Color.WHITE)));
        // 320 is no multiple of 48, so each row is padded out to 336 pixels.
        project.setOutputImageSize(320);

        File mp4 = new Mp4V210Animator(app).createAnimation(project, GifAnimatorTest.RUNNING).getFile();
        try (FileChannelWrapper in = NIOUtils.readableFileChannel(mp4)) {
            ByteBuffer frame = new MP4Demuxer(in).getVideoTrack().nextFrame().getData().order(ByteOrder.LITTLE_ENDIAN);
            // The first word packs the first pixel's 10-bit luma in its middle bits: 940 is white.
            assertEquals(940, (frame.getInt(frame.position()) >> 10) & 0x3ff);
        }
    }
}
