/*
 * Encodes each RGB frame as a PPM image with jcodec's PPMEncoder and labels the MP4 track with the
 * icpf fourcc.
 */
package com.belnonia.hyperion.animators;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belnonia.hyperion.Project;

import java.nio.ByteBuffer;

import org.jcodec.codecs.ppm.PPMEncoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * An animator that uses PPM for the video encoding codec.
 *
 * @see Mp4CodecAnimator
 * @see Animator
 */
public class Mp4PpmAnimator extends Mp4CodecAnimator {

    private PPMEncoder encoder;

    public Mp4PpmAnimator(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initialize(@NonNull Project project) throws AnimatorException {
        // The encoder is created before the base initialization runs, so it already exists during
        // that call.
        encoder = new PPMEncoder();
        super.initialize(project);
    }

    @NonNull
    @Override
    protected ByteBuffer encodeFrame(@NonNull Picture rgbImage, @NonNull ByteBuffer buffer) {
        // The caller's buffer is not passed on; the returned buffer comes from the encoder
        // instead.
        return encoder.encodeFrame(rgbImage);
    }

    @NonNull
    @Override
    protected SampleEntry createVideoSample(@NonNull Size size) {
        return MP4Muxer.videoSampleEntry("icpf", size, "JCodec");
    }

}
