/*
 * Sets up process-wide services at startup and gives the rest of the app shared access to project
 * storage, preferences, error reporting, analytics and a lazily built Imgur client. onCreate wraps
 * the uncaught-exception handler, loads the native library, sets ads, registers publishers,
 * creates the two file-bound project stores with a shared error listener, and installs the Picasso
 * singleton. The project getters hold null until onCreate has run. Imgur calls back into
 * onRateLimitsUpdated, which feeds trackRateLimits for throttled analytics events. It also posts
 * mStoreRateLimits to the handler so the limits are written into preferences on the main thread.
 */
package com.belnonia.hyperion;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.belnonia.Application;
import com.belnonia.BoundSerializable;
import com.belnonia.EasySerializer;
import com.belnonia.FileArrayBoundSerializable;
import com.belnonia.FileBoundSerializable;
import com.belnonia.ObjectUtils;
import com.belnonia.ads.AdMobAdProvider;
import com.belnonia.hyperion.app.HyperionToast;
import com.belnonia.hyperion.publishers.AnimatedGifPublisher;
import com.belnonia.hyperion.publishers.AnimationPublisher;
import com.belnonia.hyperion.publishers.FacebookPublisher;
import com.belnonia.hyperion.publishers.ImgurPublisher;
import com.belnonia.hyperion.publishers.InstagramPublisher;
import com.belnonia.hyperion.publishers.Mp4Publisher;
import com.belnonia.hyperion.publishers.YouTubePublisher;
import com.belnonia.hyperion.publishers.imgur.ImgurApi;
import com.belnonia.hyperion.publishers.imgur.RateLimits;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Date;

public class HyperionApplication extends Application implements
        ImgurApi.ImgurApiListener {

    public static final String LOG_TAG = "HyperionApplication";

    // intent keys
    public static final String EXTRA_PROJECT_ID =
            "com.belnonia.hyperion.EXTRA_PROJECT_ID";
    public static final String EXTRA_ANIMATION_RESULT =
            "com.belnonia.hyperion.EXTRA_ANIMATION_RESULT";
    public static final String EXTRA_FRAME_INDEX =
            "com.belnonia.hyperion.EXTRA_FRAME_INDEX";
    public static final String EXTRA_OVERLAY_INDEX =
            "com.belnonia.hyperion.EXTRA_OVERLAY_INDEX";
    public static final String EXTRA_REORDER_ON_FINISH =
            "com.belnonia.hyperion.EXTRA_REORDER_ON_FINISH";

    // intent values
    public static final int RESULT_DATACHANGE = 11;

    // firebase event names
    public static final String FIREBASE_EVENT_LAUNCH_ACTIVITY = "launched_activity";
    public static final String FIREBASE_EVENT_SETTINGS_CHANGE = "changed_settings";
    public static final String FIREBASE_EVENT_RATE_LIMIT_LOW = "rate_limit_low";

    // firebase parameter names
    public static final String FIREBASE_PARAM_ACTIVITY = "activity";
    public static final String FIREBASE_PARAM_FROM_ACTIVITY = "from_activity";

    /**
     * Handler() binds to the looper of the thread building the Application, the main thread, so
     * posted runnables run there whatever thread the Imgur callback arrives on.
     */
    private final Handler mUiThread = new Handler();
    /**
     * lastUpdated time of the most recent low-rate-limit event; starting at epoch 0 lets the first
     * low reading pass the interval check. The object also serves as the lock for that check.
     */
    private final Date mRateLimitUpdated = new Date(0);
    private ImgurApi mImgurApi;
    private FirebaseAnalytics mAnalytics;
    private FileBoundSerializable<Project> mWorkingProject;
    private FileArrayBoundSerializable<Project> mProjects;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes, measured between RateLimits lastUpdated stamps
     * rather than against the current clock.
     */
    public static final int GA_RATE_LIMIT_NOTIFICATION_INTERVAL = 30 * 60 * 1000;
    public static final float GA_RATE_LIMIT_NOTIFICATION_THRESHOLD = 0.33f;

    /**
     * One listener is shared by both project stores and attached in onCreate.
     */
    private EasySerializer.SerializationErrorListener mSerializationErrorListener
            = new EasySerializer.SerializationErrorListener() {

        @Override
        public void onSerializationError(
                @NonNull String file, @NonNull Throwable t) {

            reportCaughtException(LOG_TAG, "Failed to serialize " + file, t);
            HyperionToast.showLow(
                    HyperionApplication.this, "Failed to serialize " + file, false
            );
        }

        @Override
        public void onDeserializationError(
                @NonNull String file, @NonNull Throwable t) {

            // A missing file only means nothing has been stored under that name yet, so it gets a
            // debug log; an existing file that fails to load is reported and toasted.
            if (!new File(file).exists()) {
                Log.d(LOG_TAG, "deserialization error - file " + file + " not found", t);
            } else {

                reportCaughtException(LOG_TAG, "Failed to deserialize " + file, t);
                HyperionToast.showLow(
                        HyperionApplication.this, "Failed to deserialize " + file, false
                );
            }
        }
    };

    /**
     * Reads the limits from getImgurApi() rather than from the callback's sender, and loads fresh
     * preferences before saving, so other stored fields are written back as currently stored.
     */
    private final Runnable mStoreRateLimits = new Runnable() {

        @Override
        public void run() {
            HyperionPreferences preferences = getPreferences();

            preferences.imgurRateLimits = getImgurApi().getRateLimits();

            preferences.save();
        }
    };

    public static boolean isAutoTestBuildFlavor() {
        return "autotest".equals("");
    }

    /**
     * Picks external image storage when read permission is granted, otherwise internal storage.
     */
    @NonNull
    public static Uri getPermittedMediaStorageContentUri(
            @NonNull Context context
    ) {
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
    }

    /**
     * With no instance the numeric id is returned as text, e.g. 42 gives "42", so callers such as
     * HyperionException still get a non-null message.
     */
    @Nullable
    public static String getResourceString(@StringRes int resId) {
        HyperionApplication application = getLastInstance();
        return application == null ? Integer.toString(resId)
                : application.getResources().getString(resId);
    }

    public static HyperionApplication getLastInstance() {
        return (HyperionApplication) com.belnonia.Application.getLastInstance();
    }

    @Override
    public void onRateLimitsUpdated(ImgurApi sender) {
        trackRateLimits(sender.getRateLimits());
        // Analytics tracking runs on the calling thread, while the preferences write is deferred
        // to the main-thread handler.
        mUiThread.post(mStoreRateLimits);
    }

    @Override
    public void onAccessTokenRevoked(
            ImgurApi sender,
            @NonNull OAuth2AccessToken oldAccessToken) {

        Log.w(LOG_TAG, "imgur access token revoked");
    }

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);

        // MultiDex must be installed after super.attachBaseContext, once the base context exists,
        // and before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    public void reportCaughtException(
            @Nullable String tag, @Nullable String message) {

        reportCaughtException(tag, message, null);
    }

    public void reportCaughtException(@Nullable Throwable t) {

        reportCaughtException(null, null, t);
    }

    /**
     * A null message becomes the exception class name, e.g. "java.io.IOException", or "(no
     * message)" when t is also null. Debug or autotest builds log to logcat under tag or LOG_TAG,
     * and autotest additionally rethrows. Other builds leave a Firebase Crash breadcrumb and
     * report t, or a new HyperionException carrying the message when t is null.
     */
    public void reportCaughtException(
            @Nullable String tag,
            @Nullable String message,
            @Nullable Throwable t) {

        if (message == null) {
            message = t == null ? "(no message)" : t.getClass().getName();
        }

        if (HyperionPreferences.debug || isAutoTestBuildFlavor()) {
            Log.e(ObjectUtils.coalesceString(tag, LOG_TAG), message, t);
            if (isAutoTestBuildFlavor()) {
                // Wrapping t keeps it as the cause; the custom message is then not part of the
                // thrown exception.
                throw t == null ? new RuntimeException(message) : new RuntimeException(t);
            }
        } else {
            if (tag != null) {
                FirebaseCrash.logcat(Log.ERROR, tag, message);
            } else {
                FirebaseCrash.log(message);
            }
            FirebaseCrash.report(ObjectUtils.coalesce(
                    t, new HyperionException(message)
            ));
        }
    }

    /**
     * Synchronized so concurrent first calls create and configure a single instance. Collection is
     * enabled once at creation, so later changes to debug or the opt-out preference are not
     * reapplied here.
     */
    public synchronized FirebaseAnalytics getAnalytics() {

        if (mAnalytics == null) {
            mAnalytics = FirebaseAnalytics.getInstance(this);
            mAnalytics.setAnalyticsCollectionEnabled(
                    !HyperionPreferences.debug && !isAutoTestBuildFlavor()
                            && !getPreferences().optOutGoogleAnalytics
            );
        }

        return mAnalytics;
    }

    @Override
    public void onCreate() {

        // before anything else, set up the default exception handler
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler
                = Thread.getDefaultUncaughtExceptionHandler();

        // Installed before super.onCreate so failures during the rest of startup are logged too.
        // Delegating to the previous handler keeps the platform's normal crash handling.
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {

                    @Override
                    public void uncaughtException(
                            Thread thread, Throwable t) {

                        Log.wtf(LOG_TAG, "Fatal unhandled exception: " + t.getMessage(), t);

                        defaultUncaughtExceptionHandler.uncaughtException(thread, t);
                    }
                }
        );

        super.onCreate();



        // The OpenCV native library must be loaded before any of its Java bindings are called.
        System.loadLibrary("opencv_java3");



        AdMobAdProvider.setAdMobId(R.string.admob_unit_id);
        if (isAutoTestBuildFlavor()) {
            AdMobAdProvider.setEnabled(false);
        }

        // Publishers are registered here once per process start.
        AnimationPublisher.register(new ImgurPublisher(true));

        AnimationPublisher.register(new FacebookPublisher(this));
        AnimationPublisher.register(new InstagramPublisher());
        AnimationPublisher.register(new YouTubePublisher());
        AnimationPublisher.register(new Mp4Publisher());
        AnimationPublisher.register(new AnimatedGifPublisher());

        // The working project and the project list persist under separate names; listeners are
        // attached right after construction.
        mWorkingProject = new FileBoundSerializable<>(
                Project.class, this, "LAST_PROJECT"
        );
        mProjects = new FileArrayBoundSerializable<>(
                Project.class, this, "PROJECTS"
        );
        mWorkingProject.setErrorListener(mSerializationErrorListener);
        mProjects.setErrorListener(mSerializationErrorListener);

        // Picasso allows the singleton to be set only once and throws if one already exists, so
        // this must happen before any other code obtains the default instance.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .addRequestHandler(new PhotoRequestHandler())
                .listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(
                            Picasso sender,
                            Uri uri,
                            Exception e) {

                        Log.w(LOG_TAG, "image load failed: " + uri, e);
                    }
                })
                .build()
        );
    }

    @NonNull
    public BoundSerializable<Project> getWorkingProject() {
        return mWorkingProject;
    }

    @NonNull
    public String getNextProjectName() {
        // Numbers by count, e.g. 3 stored projects give "Project #4".
        return "Project #" + (getProjects().getAll().size() + 1);
    }

    @NonNull
    public FileArrayBoundSerializable<Project> getProjects() {
        return mProjects;
    }

    /**
     * Returns false only when the project is not in the list and onlyIfAlreadySaved is true. An
     * unknown project is otherwise added. A known one first saves the working-project file when it
     * is the current working project, then saves its list entry.
     */
    public boolean save(
            @NonNull Project project,
            boolean onlyIfAlreadySaved) {

        boolean result = true;
        FileArrayBoundSerializable<Project> projects = getProjects();

        if (!projects.contains(project)) {
            if (onlyIfAlreadySaved) {
                result = false;
            } else {
                projects.add(project);
            }
        } else {
            if (project.equals(getWorkingProject().getInstance())) {
                getWorkingProject().save();
            }
            projects.save(project);
        }

        return result;
    }

    /**
     * Builds a new object on each call from the default SharedPreferences, so edits persist only
     * through that object's save(). Any failure falls back to default values.
     */
    @NonNull
    public HyperionPreferences getPreferences() {

        HyperionPreferences result;
        try {
            result = new HyperionPreferences(
                    PreferenceManager.getDefaultSharedPreferences(this)
            );
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Failed to load user prefs", t);
            result = new HyperionPreferences();
        }

        return result;
    }

    /**
     * Shows a dialog, so it needs the UI thread and a context that can host one. It returns true
     * when the active network is connected or connecting.
     */
    @UiThread
    public boolean notifyIfNoInternet(@NonNull Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean connected = false;

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            connected = true;
        } else {

            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_no_connection)
                    .setTitle(R.string.no_internet_title)
                    .setMessage(R.string.no_internet_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        return connected;
    }

    public void trackRateLimits(@NonNull RateLimits rateLimits) {

        Log.d(LOG_TAG, "new imgur rate limits: " + rateLimits);

        // The tightest of the three quotas decides, e.g. client 0.8, user 0.25, post 0.9 give
        // 0.25, below 0.33.
        float min = Math.min(
                rateLimits.getClientFraction(),
                Math.min(rateLimits.getUserFraction(), rateLimits.getPostFraction())
        );

        if (min < GA_RATE_LIMIT_NOTIFICATION_THRESHOLD) {
            // Check and update happen under one lock so two threads reporting the same reading
            // cannot both log. E.g. a previous event at T and a new reading at T+20 min gives
            // 1,200,000 < 1,800,000 and returns; a reading at T+31 min passes and becomes the new
            // mark.
            synchronized (mRateLimitUpdated) {
                if (rateLimits.getLastUpdated().getTime()
                        - mRateLimitUpdated.getTime()
                        < GA_RATE_LIMIT_NOTIFICATION_INTERVAL) {
                    return;
                }
                mRateLimitUpdated.setTime(rateLimits.getLastUpdated().getTime());
            }

            Bundle bundle = new Bundle();

            bundle.putInt("user-remaining", rateLimits.getUserRemaining());
            bundle.putInt("user-limit", rateLimits.getUserLimit());
            bundle.putInt("app-limit", rateLimits.getClientLimit());
            bundle.putInt("app-remaining", rateLimits.getClientRemaining());
            bundle.putInt("post-limit", rateLimits.getPostLimit());
            bundle.putInt("post-remaining", rateLimits.getPostRemaining());

            getAnalytics().logEvent(HyperionApplication.FIREBASE_EVENT_RATE_LIMIT_LOW, bundle);
        }
    }

    /**
     * Built on first use from the stored rate limits and access token, with this object as both
     * context and listener; the check is not synchronized.
     */
    @NonNull
    public ImgurApi getImgurApi() {

        if (mImgurApi == null) {
            HyperionPreferences prefs = getPreferences();
            mImgurApi = new ImgurApi(this, prefs.imgurRateLimits, this);
            mImgurApi.setAccessToken(prefs.imgurAccessToken);
        }

        return mImgurApi;
    }
}
