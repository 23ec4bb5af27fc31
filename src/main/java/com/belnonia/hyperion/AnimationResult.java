/*
 * Describes a rendered animation file produced from a Project, keeping the project's version, ID,
 * duration, output size and repeat setting as they were at creation. It can travel between
 * components as a Parcelable, and it exposes the file as a File, a file URI and a MIME type.
 */
package com.belnonia.hyperion;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belnonia.Size;

import java.io.File;

public class AnimationResult extends Media {
	private static final long serialVersionUID = 0L;

	public static final Parcelable.Creator<AnimationResult> CREATOR = new Parcelable.Creator<AnimationResult>() {
		@Override
		public AnimationResult createFromParcel(Parcel in) {
			return new AnimationResult(in);
		}

		@Override
		public AnimationResult[] newArray(int size) {
			return new AnimationResult[size];
		}
	};

	private final int mVersion;
	private final int mProjectId;

	@NonNull
	private final String mAnimationFile;
	@NonNull
	private final Size mImageSize;
	private final int mDuration;
	private final int mRepeat;

	public AnimationResult(@NonNull File animationFile, @NonNull Project project) {
        mVersion = project.getVersion();
		mProjectId = project.getId();
		// Stored as an absolute path string so it can be written to a parcel; the File is rebuilt
		// on each getFile call.
		mAnimationFile = animationFile.getAbsolutePath();
		mDuration = project.getDuration(true);
		mImageSize = project.getOutputXYSize();
		mRepeat = project.getRepeat();
    }

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; reordering either side
	 * corrupts every later field.
	 */
	protected AnimationResult(Parcel in) {
		mVersion = in.readInt();
        mProjectId = in.readInt();
        mAnimationFile = in.readString();
		mDuration = in.readInt();
		mImageSize = in.readParcelable(Size.class.getClassLoader());
        mRepeat = in.readInt();
    }

	@Override
	public int hashCode() {
		// Only the file URI, version and project ID take part, matching equals, so two results for
		// the same file and project version compare equal even if duration, size or repeat differ.
		int result = getUri().hashCode();
		result = 31 * result + mVersion;
		result = 31 * result + mProjectId;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AnimationResult that = (AnimationResult) o;

		return mVersion == that.mVersion && mProjectId == that.mProjectId && getUri().equals(that.getUri());
	}

	@NonNull
	@Override
	public final File getFile() {
		return new File(mAnimationFile);
	}

	@NonNull
	@Override
	public Uri getUri() {
		return getAnimationFileUri();
	}

	@NonNull
	@Override
	public Size getSize() {
		return mImageSize;
	}

	public int getVersion() {
		return mVersion;
	}

	@NonNull
	public final Uri getAnimationFileUri() {
		return Uri.fromFile(getFile());
	}

	@NonNull
	public String getMimeType() {
		String filename = getFile().getName();
		String extension;
		// lastIndexOf takes the last dot, so "clip.v2.gif" yields extension "gif" for the lookup.
		int index = filename.lastIndexOf('.');
		if (index != -1) {
			extension = filename.substring(index + 1);
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (!TextUtils.isEmpty(mime)) {
				return mime;
			}
		}
		// Used when the name has no dot or the extension has no known MIME type, for example
		// "output" or "clip.xyz".
		return "video";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mVersion);
		dest.writeInt(mProjectId);
		dest.writeString(mAnimationFile);
		dest.writeInt(mDuration);
		dest.writeParcelable(mImageSize, flags);
        dest.writeInt(mRepeat);
    }

	public int getDuration() {
		return mDuration;
	}

	public int getRepeat() {
		return mRepeat;
	}
}
