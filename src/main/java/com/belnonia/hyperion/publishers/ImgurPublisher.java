/*
 * Publishes an animation to Imgur for share intents aimed at an Imgur app. publish returns an
 * earlier Imgur upload as it is. Otherwise, when a network is available, it can first
 * re-authenticate with the stored OAuth token, then renders a GIF through createAnimation and
 * uploads it on a ModalAsyncTask. The shared ImgurApi from HyperionApplication carries the access
 * token between these steps: authenticate sets it, unauthenticate clears it, and the upload places
 * the image in an app album only while the API holds a token. Results reach the caller's listener
 * through onSuccess, onError or onCancelled.
 */
package com.belnonia.hyperion.publishers;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.animators.GifAnimator;
import com.belnonia.hyperion.publishers.imgur.Album;
import com.belnonia.hyperion.publishers.imgur.Image;
import com.belnonia.hyperion.publishers.imgur.ImgurApi;
import com.belnonia.hyperion.widget.CreateAnimationTask;
import com.belnonia.view.ModalAsyncTask;

import java.io.IOException;

public class ImgurPublisher extends AnimationPublisher {
    /**
     * When false, publish never re-authenticates, even with a stored token, and goes straight to
     * rendering.
     */
    private final boolean mAutoAuthenticate;
    /**
     * Loaded in the constructor and reloaded at the start of each publish, so the token check
     * reads the application's current preferences.
     */
    private HyperionPreferences mPreferences;
    private static final String LOG_TAG = "ImgurPublisher";

    public ImgurPublisher(boolean autoAuthenticate) {
        mPreferences = HyperionApplication.getLastInstance().getPreferences();
        mAutoAuthenticate = autoAuthenticate;
    }

    public boolean isMatch(@NonNull Intent intent) {
        // Only explicit intents whose component package starts with "com.imgur." match; an intent
        // with a type but no component never does.
        return (intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("com.imgur."));
    }

    public void publish(@NonNull  final Context context, @NonNull final Intent intent, @NonNull final Project project, @Nullable AnimationResult existingAnimationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        mPreferences = HyperionApplication.getLastInstance().getPreferences();
        // An ImgurAnimationResult means this project was already uploaded, so it is returned
        // without rendering or uploading again; instanceof is also false for null.
        if (existingAnimationResult instanceof ImgurAnimationResult) {
            listener.onSuccess(existingAnimationResult);
        }
        else if (HyperionApplication.getLastInstance().notifyIfNoInternet(context)) {
            // Without a stored token, or with auto-authentication off, the GIF is rendered at
            // once, and the upload then uses whatever token the shared ImgurApi already holds.
            if (mPreferences.imgurAccessToken == null || !mAutoAuthenticate)
                generateGif(context, intent, project, listener);
            else {
                authenticate(context, mPreferences.imgurAccessToken, new ImgurApi.AuthenticationListener() {
                    @Override
                    public void onAuthenticated(ImgurApi imgur) {
                        // The API's token after authenticating is saved, so a refreshed token
                        // replaces the stored one before rendering starts.
                        mPreferences.imgurAccessToken = imgur.getAccessToken();
                        mPreferences.save();

                        generateGif(context, intent, project, listener);
                    }

                    @Override
                    public void onError(ImgurApi imgur, @NonNull Throwable t) {
                        listener.onError(new AnimatorException("Failed to authenticate with Imgur", t));
                    }

                    @Override
                    public void onCancel(ImgurApi imgur) {
                        listener.onCancelled();
                    }
                });
            }
        }
    }

    /**
     * Loads the given token, which may be null, into the shared ImgurApi before asking it to
     * authenticate, so the API starts from that token; the outcome arrives through
     * authenticationListener.
     */
    public void authenticate(@NonNull Context context, @Nullable OAuth2AccessToken accessToken, @NonNull ImgurApi.AuthenticationListener authenticationListener) {
        ImgurApi api = HyperionApplication.getLastInstance().getImgurApi();
        api.setAccessToken(accessToken);

        api.authenticate(context, authenticationListener);
    }

    /**
     * Clears the token only on the shared ImgurApi; the token saved in preferences is left as it
     * is.
     */
    public void unauthenticate() {
        ImgurApi api = HyperionApplication.getLastInstance().getImgurApi();
        api.setAccessToken(null);
    }

    /**
     * Renders the project with a GifAnimator and chains into postToImgur on success; cancel and
     * error go straight to the caller's listener, so no upload is attempted.
     */
    private void generateGif(@NonNull final Context context, @NonNull final Intent intent, @NonNull final Project project, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        GifAnimator animator = new GifAnimator(context);

        createAnimation(context, project, animator, new CreateAnimationTask.CreateAnimationListener() {
            @Override
            public void onCancelled() {
                listener.onCancelled();
            }

            @Override
            public void onError(@NonNull AnimatorException e) {
                listener.onError(e);
            }

            @Override
            public void onSuccess(@NonNull AnimationResult animationResult) {
                postToImgur(context, intent, project, animationResult, listener);
            }
        });
    }

    private void postToImgur(@NonNull final Context context, @NonNull final Intent intent, final Project project, @NonNull final AnimationResult animationResult, @NonNull final CreateAnimationTask.CreateAnimationListener listener) {
        final ImgurApi api = HyperionApplication.getLastInstance().getImgurApi();

        // The upload runs off the main thread in a modal task titled "Create Animation"; the task
        // itself is handed to each API call.
        new ModalAsyncTask<Void,Image>(context, "Create Animation", "Posting to Imgur...", true, false)
        {
            // Holds the caught exception so onPostExecute can attach it as the cause when no image
            // came back.
            private Exception mError;

            @Override
            protected Image doInBackground(Void... params) {
                Image result = null;

                try {
                    String albumId = null;

                    // Album handling needs an account, so without a token albumId stays null and
                    // the image is posted with no album.
                    if (api.getAccessToken() != null) {
                        // The first album of "me" matching the app's short name is reused; when
                        // none match, a new public album titled with the full app name is created,
                        // and if that call returns null the upload goes ahead without an album.
                        Album[] albums = api.getAlbumsByName("me", context.getString(R.string.app_name_simple), this);
                        if (albums.length > 0)
                            albumId = albums[0].id;
                        else {
                            Album album = new Album(null);
                            album.title = context.getString(R.string.app_name);
                            album.privacy = Album.Privacy.PUBLIC;
                            album.description = "Public album for sharing Hyperion animations";

                            album = api.postAlbum(album, this);
                            if (album != null)
                                albumId = album.id;
                        }
                    }

                    result = api.postImage(animationResult.getFile(), intent.getStringExtra(Intent.EXTRA_SUBJECT), null, albumId, this);
                } catch (IOException e) {
                    mError = e;
                    HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Failed to post to Imgur", e);
                } catch (HyperionException e) {
                    mError = e;
                    // Detail messages are string resource ids, so the int comparison picks out
                    // rate limiting, whose report also includes the API's current rate limits.
                    if (e.getDetailMessage() == R.string.imgur_rate_limited) {
                        HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Rate limited by Imgur - " + api.getRateLimits(), e);
                    }
                    else {
                        HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Failed to post to Imgur", e);
                    }
                }

                return result;
            }

            @Override
            protected void onCancelled() {
                listener.onCancelled();
            }

            @Override
            protected void onPostExecute(Image image) {
                super.onPostExecute(image);

                // A null image means an exception was caught or postImage returned null; the
                // listener gets an AnimatorException with mError as its cause.
                if (image == null)
                    listener.onError(new AnimatorException("Failed to post to Imgur", mError));
                else {
                    // Keeps the rendered file and project next to the uploaded Image, so passing
                    // this result to a later publish returns it at once through the instanceof
                    // check.
                    listener.onSuccess(new ImgurAnimationResult(animationResult.getFile(), project, image));
                }
            }
        }.execute();
    }
}
