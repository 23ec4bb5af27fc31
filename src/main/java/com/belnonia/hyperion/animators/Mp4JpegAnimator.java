/*
 * Writes each frame as a JPEG still inside an MP4 track labelled with the jpeg fourcc. Frames come
 * through the Project-based encodeFrame. It takes the frame's bitmap from the base class,
 * compresses it at the project's quality and copies the bytes into the caller's buffer. The
 * Picture-based overload throws on any call.
 */
package com.belnonia.hyperion.animators;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.belnonia.StreamUtils;
import com.belnonia.hyperion.Project;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

/**
 * An animator that uses JPEG for the video encoding codec.
 *
 * @see Mp4CodecAnimator
 * @see Animator
 */
public class Mp4JpegAnimator extends Mp4CodecAnimator {

    public Mp4JpegAnimator(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected ByteBuffer encodeFrame(@NonNull Picture rgbImage, @NonNull ByteBuffer buffer) {
        throw new IllegalStateException("Method not implemented for this class.");
    }

    @NonNull
    @Override
    protected SampleEntry createVideoSample(@NonNull Size size) {
        return MP4Muxer.videoSampleEntry("jpeg", size, "JCodec");
    }

    @NonNull
    @Override
    protected ByteBuffer encodeFrame(@NonNull Project project, @NonNull ByteBuffer buffer, int frame) throws AnimatorException {
        // The finally block closes the stream on every path, and an IOException from flush is
        // rethrown as an AnimatorException.
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            Bitmap image = getBitmap(project, frame);
            image.compress(Bitmap.CompressFormat.JPEG, project.getQuality(), stream);
            stream.flush();

            // The buffer must have room for the whole JPEG, or put throws. flip then sets the
            // position to zero and the limit to the JPEG's length, so the caller reads exactly
            // those bytes.
            buffer.put(stream.toByteArray());
            buffer.flip();

            return buffer;
        } catch (IOException e) {
            throw new AnimatorException("IOException", e);
        } finally {
            StreamUtils.closeQuietly(stream);
        }
    }
}
