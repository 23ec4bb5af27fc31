/*
 * Ties a rendered animation file to an Imgur Image so the result can be parcelled, linked and
 * deleted both on the device and on Imgur. The Image travels through a Parcel as a Serializable
 * after the fields the superclass writes, and the private Parcel constructor reads it back in that
 * same order. Deletion asks the Imgur API to remove the image and then has the superclass remove
 * the local file.
 */
package com.belnonia.hyperion;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belnonia.AsyncTaskState;
import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.publishers.imgur.Image;
import com.belnonia.hyperion.publishers.imgur.ImgurApi;

import java.io.File;

public class ImgurAnimationResult extends AnimationResult {

    private static final long serialVersionUID = 0;

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<ImgurAnimationResult> CREATOR = new Creator<ImgurAnimationResult>() {
        @Override
        public ImgurAnimationResult createFromParcel(Parcel source) {
            return new ImgurAnimationResult(source);
        }

        @Override
        public ImgurAnimationResult[] newArray(int size) {
            return new ImgurAnimationResult[size];
        }
    };

    @NonNull
    private final Image mImage;

    public ImgurAnimationResult(@NonNull File animationFile, @NonNull Project project, @NonNull Image image) {
        super(animationFile, project);
        mImage = image;
    }

    private ImgurAnimationResult(Parcel source) {
        super(source);
        // Must come after super(source) has consumed the base fields, matching the order
        // writeToParcel writes them.
        mImage = (Image) source.readSerializable();
    }

    @Override
    @WorkerThread
    public boolean delete(@NonNull Context context, @Nullable AsyncTaskState asyncTaskState) {
        ImgurApi api = HyperionApplication.getLastInstance().getImgurApi();
        // The image is addressed by its deleteHash when that is present, and otherwise by its id.
        boolean apiResult = api.deleteImage(ObjectUtils.coalesceString(mImage.deleteHash, mImage.id), asyncTaskState);
        // The local file is deleted even when the API call failed, so one failure does not leave
        // the other copy behind.
        boolean fileResult = super.delete(context, asyncTaskState);
        return apiResult || fileResult;  // return true if *either* succeed
    }

    @Override
    public boolean isLocalFile() {
        // The animation's file is on the device, though getUri is its Imgur link.
        return true;
    }

    @Override
    @NonNull
    public Uri getUri() {
        // Prefers the image's link, with its gifv address as the alternative.
        return Uri.parse(ObjectUtils.coalesceString(mImage.link, mImage.gifv));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields so that the Parcel constructor can read it last.
        dest.writeSerializable(mImage);
    }

    @NonNull
    public Image getImage() {
        return mImage;
    }
}
