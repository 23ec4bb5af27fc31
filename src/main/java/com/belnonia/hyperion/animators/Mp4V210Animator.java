package com.belnonia.hyperion.animators;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belnonia.hyperion.Project;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.codecs.raw.V210Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;

/**
 * An animator that uses V210 for the video encoding codec.
 *
 * @see Mp4CodecAnimator
 * @see Animator
 */
public class Mp4V210Animator extends Mp4CodecAnimator {
    /**
     * Unlike yuvImage, the encoder needs no project data, so it is built with the instance.
     */
    private V210Encoder encoder = new V210Encoder();
    private Picture yuvImage;

    public Mp4V210Animator(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initialize(@NonNull Project project) throws AnimatorException {
        super.initialize(project);
        // The square picture uses 4:2:2 sampling, which matches V210's packed 4:2:2 layout.
        yuvImage = Picture.create(project.getOutputImageSize(), project.getOutputImageSize(), ColorSpace.YUV422);
    }

    @NonNull
    @Override
    protected ByteBuffer encodeFrame(@NonNull Picture rgbImage, @NonNull ByteBuffer buffer) {
        try {
            // V210 packs 10-bit samples, so the frame is converted at 10 bits.
            ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV422_10).transform(rgbImage, yuvImage);
            return encoder.encodeFrame(buffer, yuvImage);
        } catch (IOException e) {
            e.printStackTrace();
            // The overridden signature declares no checked exceptions, so IOException is rethrown
            // as an Error.
            throw new Error(e);
        }
    }

    @NonNull
    @Override
    protected SampleEntry createVideoSample(@NonNull Size size) {
        // The sample entry gets its own Size instance with the same dimensions. QuickTime names
        // the codec with the lower-case fourcc v210.
        return MP4Muxer.videoSampleEntry("v210", new Size(size.getWidth(), size.getHeight()), "JCodec");
    }
}
