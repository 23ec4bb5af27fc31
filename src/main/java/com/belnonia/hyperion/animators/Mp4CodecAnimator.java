package com.belnonia.hyperion.animators;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Project;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.BitmapUtil;

/**
 * Muxes encoded frames into an MP4 file via jcodec. Subclasses supply the codec through
 * encodeFrame and createVideoSample.
 */
public abstract class Mp4CodecAnimator extends AnimatorBase
{
	private static final String LOG_TAG = "Mp4CodecAnimator";

	/**
	 * Ticks per second for timestamps, so one tick is a millisecond.
	 */
	private final int TIMESCALE = 1000;
	private int mFrameIndex;
	private long mPts;

	private MP4Muxer muxer;
	private File outputFile;
	private FileChannelWrapper ch;
	private FramesMP4MuxerTrack track;
	private ByteBuffer out;
	private Picture rgbImage;

	protected Mp4CodecAnimator(@NonNull Context context)
	{
		super(context);
	}

	@Override
	protected void initialize(@NonNull Project project)
		throws AnimatorException
	{
		try
		{
			outputFile = project.getOutputFile(
				HyperionApplication.getLastInstance()
					.getPreferences().resolveVideoOutputDirectory(),
				getMimeType());

			ch = NIOUtils.writableFileChannel(outputFile.toString());

			muxer = new MP4Muxer(ch, Brand.MP4);
		}
		catch (IOException e)
		{
			throw new AnimatorException("Error initializing encoder", e);
		}

		// Reset per run, since pts and frame numbers derive from them.
		mFrameIndex = 0;
		mPts = 0;

		track = muxer.addTrack(TrackType.VIDEO, TIMESCALE);

		// Allocate a buffer big enough to hold output frames: three bytes a pixel, as much as
		// uncompressed RGB, holds a V210 frame (16 bytes per 6 pixels) and a high-quality JPEG.
		out = ByteBuffer.allocate(
			project.getOutputImageSize() * project.getOutputImageSize() * 3);

		// Create a picture to hold the photo
		rgbImage = Picture.create(project.getOutputImageSize(),
			project.getOutputImageSize(), ColorSpace.RGB);
	}

	/**
	 * Encodes src into dst and returns the encoded frame data.
	 */
	@NonNull
	protected abstract ByteBuffer encodeFrame(
		@NonNull Picture src, @NonNull ByteBuffer dst);

	@NonNull
	protected ByteBuffer encodeFrame(@NonNull Project project,
		@NonNull ByteBuffer buffer, int frameIndex)
		throws AnimatorException
	{
		try
		{
			// The shared rgbImage is overwritten for every frame.
			BitmapUtil.fromBitmap(getBitmap(project, frameIndex), rgbImage);
		}
		catch (IOException e)
		{
			throw new AnimatorException("IOException", e);
		}
		return encodeFrame(rgbImage, out);
	}

	@Override
	protected void addFrame(@NonNull Project project, int index)
		throws AnimatorException
	{
		// Encode image into a frame, using the 'out' buffer
		((Buffer)out).clear();
		ByteBuffer result;
		try
		{
			result = encodeFrame(project, out, index);
		}
		catch (AnimatorException e)
		{
			// An encoding failure drops the frame; mFrameIndex still advances, but pts does not.
			Log.e(LOG_TAG, "failed to encode frame " + index, e);
			result = null;
		}

		if (result != null)
		{
			float frameFps = project.getFramerate(index);
			// For example, 25 fps gives round(1000 / 25) = 40 ticks. Each frame starts where the
			// one before ended, so delays of 100 and 300 ms give pts 0, 100 and 400.
			long frameDuration = Math.round(TIMESCALE / frameFps);
			long pts = mPts;
			mPts += frameDuration;

			// Add packet to video track
			try
			{
				// Every packet is marked as a keyframe.
				track.addFrame(new MP4Packet(result,
					pts,
					TIMESCALE,
					frameDuration,
					mFrameIndex,
					true,
					null,
					pts,
					0));
			}
			catch (IOException e)
			{
				throw new AnimatorException("failed to add frame " + index, e);
			}
		}

		mFrameIndex++;
	}

	@Override
	protected @NonNull AnimationResult finish(@NonNull Project project)
		throws AnimatorException
	{
		// Add the video sample entry to the track
		track.addSampleEntry(
			createVideoSample(new Size(project.getOutputImageSize(),
				project.getOutputImageSize())));

		try
		{
			// Write MP4 header
			muxer.writeHeader();
			// Cleared so close does not close the channel a second time.
			NIOUtils.closeQuietly(ch);
			ch = null;
		}
		catch (IOException e)
		{
			throw new AnimatorException("Failed to finish MP4 file.", e);
		}

		return new AnimationResult(outputFile, project);
	}

	@Override
	protected void close()
	{
		if (ch != null)
		{
			NIOUtils.closeQuietly(ch);
			ch = null;
		}
		// References are dropped so the buffers can be collected between runs.
		out = null;
		rgbImage = null;
		muxer = null;
		track = null;
	}

	@NonNull
	protected abstract SampleEntry createVideoSample(@NonNull Size size);

	@Override
	public @NonNull String getMimeType()
	{
		return "video/mp4";
	}
}
