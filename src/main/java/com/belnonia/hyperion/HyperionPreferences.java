/*
 * Holds the app's user settings as public mutable fields that carry their own defaults, loads them
 * from a SharedPreferences store in the second constructor and writes them back to the app's
 * default shared preferences in save(). Field initializers run before the loading constructor's
 * body, so each read falls back to the field's default when its key is missing. Callers change
 * fields directly and must call save() to keep the change. getStoragePath picks default media
 * folders, and the resolve methods make sure a chosen output folder exists before it is used.
 */
package com.belnonia.hyperion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.belnonia.EnumUtils;
import com.belnonia.PreferenceBoundSerializable;
import com.belnonia.hyperion.publishers.FacebookPublishOption;
import com.belnonia.hyperion.publishers.imgur.RateLimits;

import java.io.File;
import java.io.FileNotFoundException;

public class HyperionPreferences
{
    public static boolean debug = false;

    public static final String HTTP_USER_AGENT = "Hyperion for Android";
    /**
     * Name of the app folder that getStoragePath puts under the public media folders or under the
     * external storage root.
     */
    private static final String APP_DIR_NAME = "com.belnonia.hyperion";

    @NonNull public PhotoCardThumbnailView thumbnailView = PhotoCardThumbnailView.DETAILED;
    @NonNull public PhotoCardThumbnailView imageGalleryThumbnailView = PhotoCardThumbnailView.MEDIUM;
    @Nullable public String imageGalleryBucketId;
    public float manualImageRegistrationOpacity = 1;
    public boolean manualImageRegistration = true;
    /**
     * Computed on every instance creation, including the no-argument constructor, so building a
     * preferences object may create folders on external storage.
     */
    @NonNull public File imageOutputDirectory = getStoragePath(true);
    @NonNull public File videoOutputDirectory = getStoragePath(false);
    @NonNull public SortOrder projectSortOrder = SortOrder.TIMESTAMP;
    @NonNull public SortOrder imageBrowserSortOrder = SortOrder.TIMESTAMP;
    public FacebookPublishOption facebookPublishOption = FacebookPublishOption.Unset;
    public boolean optOutGoogleAnalytics;

    @NonNull public CameraWrapper.Mode cameraMode = CameraWrapper.Mode.SINGLE;
    /**
     * Intervals are stored with putLong and read with getLong, so the stored type must stay long;
     * reading a key stored as another type throws ClassCastException.
     */
    public long cameraBurstSpeed = 500;
    public long cameraTimeLapseSpeed = 5000;
    public boolean cameraShutterSounds = true;
    public boolean cameraShowCropMask = true;
    @Nullable public String cameraWhiteBalance;
    @Nullable public String cameraFlash;
    public int cameraId;
    public boolean cameraStabilizationEnabled = true;
    public int reviewReferenceGrid = 5;
    public boolean cameraContinuousFocus;
    public boolean showOverlays = true;
    public boolean showReviewScreenZoomControls = true;
    public boolean showReviewScreenOverlays = true;

    public boolean showMainTutorial = true;
    public boolean showReviewTutorial = true;
    public boolean showCameraTutorial = true;
    public boolean showPreReviewTutorial = true;
    public boolean showCameraStabilizationTip = true;

    @Nullable public OAuth2AccessToken imgurAccessToken;
    @Nullable public RateLimits imgurRateLimits;
    /**
     * Holds a marker value rather than a flag; only getWhatsNewShown and setWhatsNewShown
     * interpret it, and it is persisted under the key whatsNewVersion.
     */
    private int whatsNewVersion;

    public HyperionPreferences() {}

    /**
     * Reads each setting under its key and falls back to the value the field already holds; enum
     * settings are read as names and passed to EnumUtils with the current field as the fallback,
     * so a missing key keeps the default.
     */
    public HyperionPreferences(@NonNull SharedPreferences sharedPreferences)
    {
        facebookPublishOption = EnumUtils.valueOf(FacebookPublishOption.class, sharedPreferences.getString("facebookPublishOption", null), facebookPublishOption);
        showMainTutorial = sharedPreferences.getBoolean("showMainTutorial", showMainTutorial);
        showReviewTutorial = sharedPreferences.getBoolean("showReviewTutorial", showReviewTutorial);
        showCameraTutorial = sharedPreferences.getBoolean("showCameraTutorial", showCameraTutorial);
        showPreReviewTutorial = sharedPreferences.getBoolean("showPreReviewTutorial", showPreReviewTutorial);
        showCameraStabilizationTip = sharedPreferences.getBoolean("showCameraStabilizationTip", showCameraStabilizationTip);
        thumbnailView = EnumUtils.valueOf(PhotoCardThumbnailView.class, sharedPreferences.getString("thumbnailView", null), thumbnailView);
        manualImageRegistrationOpacity = sharedPreferences.getFloat("manualImageRegistrationOpacity", manualImageRegistrationOpacity);
        manualImageRegistration = sharedPreferences.getBoolean("manualImageRegistration", manualImageRegistration);
        projectSortOrder = EnumUtils.valueOf(SortOrder.class, sharedPreferences.getString("projectSortOrder", null), projectSortOrder);
        showOverlays = sharedPreferences.getBoolean("showOverlays", showOverlays);
        imageGalleryThumbnailView = EnumUtils.valueOf(PhotoCardThumbnailView.class, sharedPreferences.getString("imageGalleryThumbnailView", null), imageGalleryThumbnailView);
        imageGalleryBucketId = sharedPreferences.getString("imageGalleryBucketId", imageGalleryBucketId);
        // Output folders are stored as absolute path strings; the default is the path
        // getStoragePath chose during field initialization, and nothing here creates or checks the
        // folder.
        imageOutputDirectory = new File(sharedPreferences.getString("imageOutputDirectory", imageOutputDirectory.getAbsolutePath()));
        videoOutputDirectory = new File(sharedPreferences.getString("videoOutputDirectory", videoOutputDirectory.getAbsolutePath()));
        imageBrowserSortOrder = EnumUtils.valueOf(SortOrder.class, sharedPreferences.getString("imageBrowserSortOrder", null), imageBrowserSortOrder);
        reviewReferenceGrid = sharedPreferences.getInt("reviewReferenceGrid", reviewReferenceGrid);
        showReviewScreenZoomControls = sharedPreferences.getBoolean("showReviewScreenZoomControls", showReviewScreenZoomControls);
        showReviewScreenOverlays = sharedPreferences.getBoolean("showReviewScreenOverlays", showReviewScreenOverlays);
        cameraMode = EnumUtils.valueOf(CameraWrapper.Mode.class, sharedPreferences.getString("cameraMode", null), cameraMode);
        cameraBurstSpeed = sharedPreferences.getLong("cameraBurstSpeed", cameraBurstSpeed);
        cameraTimeLapseSpeed = sharedPreferences.getLong("cameraTimeLapseSpeed", cameraTimeLapseSpeed);
        cameraShutterSounds = sharedPreferences.getBoolean("cameraShutterSounds", cameraShutterSounds);
        // The key is cameraCropMask, not the field name; save writes under the same key, and the
        // two must stay in step.
        cameraShowCropMask = sharedPreferences.getBoolean("cameraCropMask", cameraShowCropMask);
        cameraWhiteBalance = sharedPreferences.getString("cameraWhiteBalance", cameraWhiteBalance);
        cameraFlash = sharedPreferences.getString("cameraFlash", cameraFlash);
        cameraId = sharedPreferences.getInt("cameraId", cameraId);
        cameraStabilizationEnabled = sharedPreferences.getBoolean("cameraStabilizationEnabled", cameraStabilizationEnabled);
        cameraContinuousFocus = sharedPreferences.getBoolean("cameraContinuousFocus", cameraContinuousFocus);
        // The Imgur token and rate limits go through PreferenceBoundSerializable under these keys
        // and may be null; save writes them back under the same keys.
        imgurAccessToken = PreferenceBoundSerializable.load(sharedPreferences, "imgurAccessToken");
        imgurRateLimits = PreferenceBoundSerializable.load(sharedPreferences, "imgurRateLimits");
        optOutGoogleAnalytics = sharedPreferences.getBoolean("optOutGoogleAnalytics", optOutGoogleAnalytics);
        whatsNewVersion = sharedPreferences.getInt("whatsNewVersion", whatsNewVersion);
    }

    /**
     * Chooses a media folder in up to three steps: the app folder inside the public Pictures or
     * Movies folder, then a Pictures or Movies folder inside an app folder at the external storage
     * root, and last that media folder under the app's internal files directory. Each step is
     * tried only when the previous folder neither exists nor could be created. The internal
     * fallback is returned without being created; resolveDirectory creates it later.
     */
    @NonNull
    public static File getStoragePath(boolean photo)
    {
        String mediaDirectory = photo ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_MOVIES;

        File dir;
        // When external storage is not mounted, the internal files directory is used at once,
        // without trying the external paths.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(Environment.getExternalStoragePublicDirectory(mediaDirectory), APP_DIR_NAME);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    dir = new File(new File(Environment.getExternalStorageDirectory(), APP_DIR_NAME), mediaDirectory);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            dir = new File(HyperionApplication.getLastInstance().getFilesDir(), mediaDirectory);
                        }
                    }
                }
            }
        } else {
            dir = new File(HyperionApplication.getLastInstance().getFilesDir(), mediaDirectory);
        }

        return dir;
    }

    /**
     * Writes every field to the app's default shared preferences under the keys the loading
     * constructor reads. apply() updates the in-memory store at once and writes to disk in the
     * background, so it reports no failure to the caller.
     */
    public void save()
    {
        Context context = HyperionApplication.getLastInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean("showMainTutorial", showMainTutorial);
        editor.putBoolean("showReviewTutorial", showReviewTutorial);
        editor.putBoolean("showCameraTutorial", showCameraTutorial);
        editor.putBoolean("showPreReviewTutorial", showPreReviewTutorial);
        editor.putBoolean("showCameraStabilizationTip", showCameraStabilizationTip);

        // Enums are stored by their constant name, which the loading constructor parses back
        // through EnumUtils, so renaming a constant changes which stored values match it.
        editor.putString("facebookPublishOption", facebookPublishOption.name());
        editor.putString("thumbnailView", thumbnailView.name());
        editor.putFloat("manualImageRegistrationOpacity", manualImageRegistrationOpacity);
        editor.putBoolean("manualImageRegistration", manualImageRegistration);
        editor.putString("imageGalleryThumbnailView", imageGalleryThumbnailView.name());
        // The nullable strings may be null here; putString with null removes the key, so the next
        // load returns the null default again.
        editor.putString("imageGalleryBucketId", imageGalleryBucketId);
        editor.putString("imageOutputDirectory", imageOutputDirectory.getAbsolutePath());
        editor.putString("videoOutputDirectory", videoOutputDirectory.getAbsolutePath());
        editor.putString("projectSortOrder", projectSortOrder.name());
        editor.putString("imageBrowserSortOrder", imageBrowserSortOrder.name());
        editor.putBoolean("showOverlays", showOverlays);
        editor.putInt("reviewReferenceGrid", reviewReferenceGrid);
        editor.putBoolean("showReviewScreenZoomControls", showReviewScreenZoomControls);
        editor.putBoolean("showReviewScreenOverlays", showReviewScreenOverlays);
        editor.putString("cameraMode", cameraMode.name());
        editor.putLong("cameraBurstSpeed", cameraBurstSpeed);
        editor.putLong("cameraTimeLapseSpeed", cameraTimeLapseSpeed);
        editor.putBoolean("cameraShutterSounds", cameraShutterSounds);
        editor.putBoolean("cameraCropMask", cameraShowCropMask);
        editor.putString("cameraWhiteBalance", cameraWhiteBalance);
        editor.putString("cameraFlash", cameraFlash);
        editor.putInt("cameraId", cameraId);
        editor.putBoolean("cameraStabilizationEnabled", cameraStabilizationEnabled);
        editor.putBoolean("cameraContinuousFocus", cameraContinuousFocus);

        PreferenceBoundSerializable.save(editor, "imgurAccessToken", imgurAccessToken);
        PreferenceBoundSerializable.save(editor, "imgurRateLimits", imgurRateLimits);

        editor.putBoolean("optOutGoogleAnalytics", optOutGoogleAnalytics);
        editor.putInt("whatsNewVersion", whatsNewVersion);

        editor.apply();
    }

    /**
     * Creates the stored image folder on demand; resolveDirectory decides when this throws.
     */
    @NonNull
    public File resolveImageOutputDirectory() throws FileNotFoundException
    {
        return resolveDirectory(imageOutputDirectory);
    }

    @NonNull
    public File resolveVideoOutputDirectory() throws FileNotFoundException
    {
        return resolveDirectory(videoOutputDirectory);
    }

    /**
     * Turns all five tutorial and tip flags back on and marks the what's-new screen as not shown;
     * it only changes fields, so save() must follow for the change to last.
     */
    public void resetShowTutorials()
    {
        showCameraStabilizationTip = true;
        showPreReviewTutorial = true;
        showReviewTutorial = true;
        showMainTutorial = true;
        showCameraTutorial = true;
        setWhatsNewShown(false);
    }

    /**
     * True only when the stored marker equals the value setWhatsNewShown(true) writes; any other
     * stored value, including the default 0, reads as not shown.
     */
    public boolean getWhatsNewShown()
    {
        return 101034 == whatsNewVersion;
    }

    public void setWhatsNewShown(boolean whatsNewShown)
    {
        this.whatsNewVersion = whatsNewShown ? 101034 : 0;
    }

    /**
     * The exists() check comes first because mkdirs() returns false for a folder that already
     * exists; without it every existing folder would raise the exception.
     */
    @NonNull
    private File resolveDirectory(File directory) throws FileNotFoundException
    {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new FileNotFoundException("Unable to access the output directory for " + directory.getAbsolutePath());
        }
        return directory;
    }
}
