/*
 * Writes a project's frames as an animated GIF. initialize opens the output file and sets up the
 * encoder with size, quality and repeat count. addFrame gives each frame its delay and disposal
 * before encoding it, and finish requires at least one encoded frame. A frame that fails is
 * reported and skipped without ending the run. close finishes the encoder and closes the stream
 * even when an earlier step threw.
 */
package com.belnonia.hyperion.animators;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belnonia.StreamUtils;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Project;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.nbadal.animatedgifencoder.AnimatedGifEncoder;

public class GifAnimator extends AnimatorBase
{
	private static final String LOG_TAG = "GifAnimator";

	/**
	 * Set up by initialize and cleared by close, so one instance can run again.
	 */
	private OutputStream mOutputStream;
	private AnimatedGifEncoder mEncoder;
	private File mOutputFile;

	public GifAnimator(@NonNull Context context)
	{
		super(context);
	}

	@Override
	protected void initialize(@NonNull Project project)
		throws AnimatorException
	{
		try
		{
			// Open the output file.
			mOutputFile = project.getOutputFile(
				HyperionApplication.getLastInstance()
					.getPreferences().resolveVideoOutputDirectory(),
				getMimeType());
			mOutputStream = new FileOutputStream(mOutputFile);
		}
		catch (FileNotFoundException e)
		{
			// A failure here still reaches close through the base class, which tolerates a null
			// stream.
			throw new AnimatorException("Failed to open file for writing", e);
		}

		// Initialize the GIF encoder.
		mEncoder = new AnimatedGifEncoder();
		if (!mEncoder.start(mOutputStream))
			throw new AnimatorException("Failed to start encoder");
		// Frames are square, with each side the project's output image size.
		mEncoder.setSize(
			project.getOutputImageSize(), project.getOutputImageSize());
		// Map project quality 0..100 onto encoder quality 30..0.
		int quality = (int)Math.round(
			30.0 * (100 - project.getQuality()) / 100.0);
		// For example, project quality 50 gives round(30 * 50 / 100) = 15, and 100 gives 0.
		mEncoder.setQuality(quality);
		mEncoder.setRepeat(project.getRepeat());
	}

	@Override
	protected void addFrame(@NonNull Project project, int index)
		throws AnimatorException
	{
		// Add a frame.
		mEncoder.setDelay(project.getDelay(index));
		mEncoder.setDispose(index == 0 ? 1 : 0);
		try
		{
			// A false return is only reported; the frame count then stays lower, which finish
			// checks.
			if (!mEncoder.addFrame(getBitmap(project, index)))
			{
				HyperionApplication.getLastInstance().reportCaughtException(
					LOG_TAG, "failed to add frame " + index);
			}
		}
		catch (IOException e)
		{
			HyperionApplication.getLastInstance().reportCaughtException(
				LOG_TAG, "failed to add frame " + index, e);
		}
	}

	@Override
	protected @NonNull AnimationResult finish(@NonNull Project project)
		throws AnimatorException
	{
		// If every frame failed, the run fails here rather than producing an empty GIF.
		if (mEncoder.getFrameCount() == 0)
			throw new AnimatorException(
				"Failed to add any frames to the animation.");
		if (!mEncoder.finish())
			throw new AnimatorException(
				"Failed to finish GIF encoding.");

		return new AnimationResult(mOutputFile, project);
	}

	@Override
	protected void close()
	{
		if (mEncoder != null)
		{
			// Also finishes the encoder for runs that threw before finish.
			mEncoder.finish();
			mEncoder = null;
		}
		if (mOutputStream != null)
		{
			StreamUtils.closeQuietly(mOutputStream);
			mOutputStream = null;
		}
	}

	@Override
	public @NonNull String getMimeType()
	{
		return "image/gif";
	}

	@Override
	protected boolean frameRequiresComposition(Project project, int index)
	{
		// GIF frames are encoded independently, with no drawing over the previous frame.
		return false;
	}
}
