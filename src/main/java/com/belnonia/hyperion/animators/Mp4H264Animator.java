/*
 * Encodes RGB frames as H.264 for an MP4 track. Each frame is converted into a reused YUV picture
 * in the encoder's first supported color space and then encoded. Its SPS and PPS parameter sets
 * are stripped into two lists, and its NAL units are rewritten as length-prefixed MOV packets.
 * createVideoSample builds the sample entry from those lists, so it must be called after encoding
 * and reflects only the last frame encoded.
 */
package com.belnonia.hyperion.animators;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belnonia.hyperion.Project;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * An animator that uses H264 for the video encoding codec.
 *
 * @see Mp4CodecAnimator
 * @see Animator
 */
public class Mp4H264Animator extends Mp4CodecAnimator {
    private Picture mYuvImage;
    private H264Encoder mEncoder;
    private Transform mTransform;
    private ArrayList<ByteBuffer> mSpsList;
    private ArrayList<ByteBuffer> mPpsList;

    public Mp4H264Animator(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void initialize(@NonNull Project project) throws AnimatorException {
        super.initialize(project);
        mEncoder = new H264Encoder();
        ColorSpace colorSpace = mEncoder.getSupportedColorSpaces()[0];
        mTransform = ColorUtil.getTransform(ColorSpace.RGB, colorSpace);

        mSpsList = new ArrayList<>();
        mPpsList = new ArrayList<>();
        // Both dimensions come from the project's output image size, so the picture is square.
        mYuvImage = Picture.create(project.getOutputImageSize(), project.getOutputImageSize(), colorSpace);
    }

    @NonNull
    @Override
    protected ByteBuffer encodeFrame(@NonNull Picture rgbImage, @NonNull ByteBuffer buffer) {
        mTransform.transform(rgbImage, mYuvImage);
        ByteBuffer result = mEncoder.encodeFrame(mYuvImage, buffer);
        // The lists are cleared for every frame so they hold only this frame's parameter sets.
        mSpsList.clear();
        mPpsList.clear();
        H264Utils.wipePS(result, mSpsList, mPpsList);
        H264Utils.encodeMOVPacket(result);
        return result;
    }

    @NonNull
    @Override
    protected SampleEntry createVideoSample(@NonNull Size size) {
        // The last argument is the NAL length-prefix size in bytes.
        return H264Utils.createMOVSampleEntry(mSpsList, mPpsList, 4);
    }

    @Override
    protected void close() {
        mYuvImage = null;
        super.close();
    }
}
