/*
 * Photo drawn from a drawable resource in an app package rather than from a file. It is identified
 * by an android.resource URI built from the package name and drawable id. The id is also carried
 * through parcels after the base Photo fields. It reports orientation 0, timestamp 0, a generic
 * "image" mime type and no local file, and getFile throws.
 */
package com.belnonia.hyperion;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.belnonia.Size;

import java.io.File;

public class ResourcePhoto extends Photo
{
	private static final long serialVersionUID = 0;

	public static final Parcelable.Creator<ResourcePhoto> CREATOR = new Parcelable.Creator<ResourcePhoto>()
	{
		public ResourcePhoto createFromParcel(Parcel in)
		{
			return new ResourcePhoto(in);
		}

		public ResourcePhoto[] newArray(int size)
		{
			return new ResourcePhoto[size];
		}
	};

	private final int mDrawableId;

	public ResourcePhoto(@NonNull Context context, @DrawableRes int drawableId)
	{
		// Uses the calling context's own package, so the drawable must belong to this app.
		this(context.getPackageName(), drawableId);
	}

	public ResourcePhoto(@NonNull String packageName,
		@DrawableRes int drawableId)
	{
		super(createUri(packageName, drawableId));
		mDrawableId = drawableId;
	}

	private ResourcePhoto(Parcel in)
	{
		super(in);
		// Read order must match writeToParcel: base fields first, then the drawable id.
		mDrawableId = in.readInt();
	}

	public int getDrawableId()
	{
		return mDrawableId;
	}

	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public int getOrientation()
	{
		return 0;
	}

	@Override
	public long getTimestamp()
	{
		return 0;
	}

	@Override
	public @NonNull Size getOrientedSize()
	{
		// Orientation is always 0, so the oriented size is just the raw size.
		return getSize();
	}

	@Override
	public @NonNull String getBitmapPath()
	{
		return getUri().toString();
	}

	@Override
	public @NonNull File getFile()
	{
		// There is no backing file, so this throws on every call.
		throw new RuntimeException("Not supported.");
	}

	@Override
	public @NonNull String getMimeType()
	{
		return "image";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(mDrawableId);
	}

	@Override
	public boolean isLocalFile()
	{
		return false;
	}

	private static Uri createUri(String packageName, int drawableId)
	{
		return Uri.parse("android.resource://" + packageName
			+ "/" + drawableId);
	}
}
