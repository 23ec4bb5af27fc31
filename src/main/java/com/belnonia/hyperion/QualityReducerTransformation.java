/*
 * Picasso transformation that lowers image quality by encoding the bitmap as JPEG and decoding it
 * back. The level is set directly with setQuality, which clamps it to 0..100, or taken from a
 * project's quality mapped onto 20..100. At 100 the bitmap passes through untouched.
 */
package com.belnonia.hyperion;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class QualityReducerTransformation implements Transformation
{
	private static final int MIN_REDUCED_QUALITY = 20;

	private int mQuality = 100;

	public int getQuality()
	{
		return mQuality;
	}

	public QualityReducerTransformation setQualityFromProject(
		@NonNull Project project)
	{
		int quality = project.getQuality();
		// Maps 0..100 linearly onto MIN_REDUCED_QUALITY..100: project quality 50 gives round(0.5 *
		// 80 + 20) = 60, and 0 gives 20.
		quality = Math.round(
			quality / 100f
				* (100 - MIN_REDUCED_QUALITY) + MIN_REDUCED_QUALITY);
		setQuality(quality);
		return this;
	}

	public void setQuality(int quality)
	{
		if (quality < 0)
			quality = 0;
		else if (quality > 100)
			quality = 100;
		mQuality = quality;
	}

	@Override
	public Bitmap transform(Bitmap source)
	{
		Bitmap result = source;
		if (mQuality != 100)
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.JPEG, mQuality, baos);
			result = BitmapFactory.decodeStream(
				new ByteArrayInputStream(baos.toByteArray()));
			// The source is recycled once the decoded copy exists, so callers must not use it
			// afterwards.
			source.recycle();
		}
		return result;
	}

	@Override
	public String key()
	{
		// The key includes the quality, so cached results at different qualities stay apart.
		return "QualityReducerTransformation_" + mQuality;
	}
}
