/*
 * Wraps Imgur's REST API so that every request, whether the JSON calls in doRequest or the
 * multipart upload in postImage, follows one path: throttle against the shared RateLimits, send
 * the Authorization, User-Agent and key headers, then pass the parsed body, status and response
 * headers to handleResponse. handleResponse updates the rate limits and, on a 401 or 403 while a
 * user token is held, tries one refresh of the OAuth2 token. When it returns false the caller
 * sends the request once more, and mIsRetry stops this from looping; the caller resets the flag in
 * a finally block. Any status other than 200 becomes an IOException, which tryGet, tryPost and
 * tryDelete report to the application and turn into null or false. Sign-in starts from
 * authenticate on the UI thread: a held token is checked by a background request, otherwise the
 * user is prompted, and a WebView login's callback code is exchanged for a token in
 * getNewAccessToken.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.belnonia.AsyncTaskState;
import com.belnonia.ObjectUtils;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.MultipartUtility;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.view.ModalAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Imgur API class
 * <p/>
 * Handles authentication, uploading and deleting images, and managing albums on Imgur (through Mashape).
 */
public class ImgurApi {
    private static final String LOG_TAG = "ImgurApi";
    @Nullable
    private OAuth2AccessToken mAccessToken;
    @NonNull
    private RateLimits mRateLimits;
    @Nullable
    private final ImgurApiListener mApiListener;
    /**
     * True while a request is being resent after a token refresh, so that a second 401 or 403
     * drops the token instead of refreshing again. The resending caller clears it in a finally
     * block.
     */
    private boolean mIsRetry;
    private final OAuth20Service mOAuth2;
    private final String mMashapeKey;
    public static final String ME = "me";

    public ImgurApi(@NonNull Context context, @Nullable RateLimits savedRateLimits, @Nullable ImgurApiListener apiListener) {
        // The callback string picks the OAuth response type: "oob" asks for a PIN, any other value
        // asks for an authorization code.
        mMashapeKey = context.getString(R.string.mashape_key);
        mOAuth2 = new ServiceBuilder(context.getString(R.string.imgur_client_id))
                .responseType("oob".equals(context.getString(R.string.imgur_callback)) ? "pin" : "code")
                .apiSecret(context.getString(R.string.imgur_client_secret))
                .callback(context.getString(R.string.imgur_callback))
                .build(new MashapeApiService(mMashapeKey));
        // Saved limits, when given, are reused so throttling carries on from an earlier instance;
        // otherwise a fresh RateLimits is used.
        mRateLimits = ObjectUtils.coalesce(savedRateLimits, new RateLimits());
        mApiListener = apiListener;
    }

    @Nullable
    public static String getUsername(@Nullable OAuth2AccessToken accessToken) {
        String username = null;
        if (accessToken != null) {
            try {
                JSONObject data = new JSONObject(accessToken.getRawResponse());
                if (data.has("account_username")) {
                    username = data.getString("account_username");
                }
            } catch (JSONException e) {
                // Ignored; no username available
            }
        }
        return username;
    }

    /**
     * The endpoint base: the system property "imgur.endpoint", else Imgur's API through Mashape.
     */
    static String getEndpoint() {
        // Relative paths such as "credits" and "../oauth2/secret" are appended directly to this
        // base, so it must end with a slash.
        return System.getProperty("imgur.endpoint", "https://imgur-apiv3.p.mashape.com/3/");
    }

    @NonNull
    public RateLimits getRateLimits() {
        return mRateLimits;
    }

    /**
     * Fetches the account's credit counts and replaces the stored limits with them. When tryGet
     * gives null it returns false and keeps the old limits.
     */
    public boolean updateRateLimits() {
        JSONObject data = (JSONObject) tryGet("credits", null);
        if (data == null) return false;

        mRateLimits = new RateLimits(data);
        if (mApiListener != null) mApiListener.onRateLimitsUpdated(this);
        return true;
    }

    @NonNull
    public Image postImage(@NonNull File imageFile, String title, String description, String albumId, @Nullable AsyncTaskState asyncState)
            throws IOException, HyperionException {
        throttleRequest(true, asyncState);
        if (asyncState != null) asyncState.publishMessage("Uploading to Imgur...");

        MultipartUtility multipart = new MultipartUtility(getEndpoint() + "upload", "UTF-8");
        setHeaders(multipart.getConnection());
        multipart.addFormField("type", "file");
        if (title != null) multipart.addFormField("title", title);
        if (description != null) multipart.addFormField("description", description);
        if (albumId != null) multipart.addFormField("album", albumId);
        multipart.addFilePart("image", imageFile, asyncState);
        MultipartUtility.Response response = multipart.finish();
        JSONObject data = null;
        try {
            // Only the inner data object is kept. A body that cannot be parsed leaves data null,
            // so handleResponse still judges the request by its status.
            data = new JSONObject(response.getResponseBody()).getJSONObject("data");
        } catch (JSONException e) {
            // Do nothing
        }

        Image image;
        // A false result means the token was just refreshed, so the whole upload is sent again
        // once and mIsRetry is cleared whatever the outcome.
        if (!handleResponse(data, response.getStatus(), response.getHeaders())) {
            // Access token was refreshed, retry
            try {
                image = postImage(imageFile, title, description, albumId, asyncState);
            } finally {
                mIsRetry = false;
            }
        } else {
            // A 200 with no parsable data still fails here, because handleResponse throws only on
            // statuses other than 200.
            if (data == null) throw new IOException("Failed to parse Imgur response");

            try {
                image = new Image(data);
            } catch (JSONException e) {
                throw new IOException("Failed to parse Imgur response", e);
            }
        }

        return image;
    }

    private void throttleRequest(boolean post, @Nullable AsyncTaskState asyncState) throws HyperionException {
        // Tells RateLimits whether this is a POST and whether a user token is held, and passes the
        // task state along with them.
        mRateLimits.throttleRequest(post, mAccessToken != null, asyncState);
    }

    @UiThread
    public void authenticate(@NonNull Context context, @NonNull final AuthenticationListener listener) {
        authenticate(context, listener, true);
    }

    @Nullable
    public OAuth2AccessToken getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(@Nullable OAuth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public int getAlbumCount(@NonNull String username) {
        // Returns 0 when the request fails or its data is not an Integer.
        Object count = tryGet("account/" + username + "/albums/count", null);
        return (count instanceof Integer ? (Integer) count : 0);
    }

    @NonNull
    public ImgurCursor<Image> getImages(@NonNull final String albumId) {
        return new ImgurCursor<Image>() {
            @Override
            @Nullable
            public Image getCurrent() throws JSONException {
                JSONObject row = getRow();
                return (row == null ? null : new Image(row));
            }

            @Override
            public String[] getColumnNames() {
                return new String[] {
                    "id",
                    "title",
                    "datetime",
                    "name",
                    "link",
                    "type"
                };
            }

            @Override
            @Nullable
            protected JSONArray doQuery() {
                // Null when the request fails, which leaves the cursor empty.
                return (JSONArray) tryGet("album/" + albumId + "/images", null);
            }

            @Override
            public int getColumnIndex(String columnName) {
                if ("_id".equals(columnName) || "bucket_id".equals(columnName)) {
                    columnName = "id";
                } else if ("bucket_display_name".equals(columnName)) {
                    columnName = "title";
                } else if ("date_added".equals(columnName) || "date_modified".equals(columnName) || "datetaken".equals(columnName)) {
                    columnName = "datetime";
                } else if ("mime_type".equals(columnName)) {
                    columnName = "type";
                } else if ("_data".equals(columnName)) {
                    columnName = "link";
                }
                return super.getColumnIndex(columnName);
            }
        };
    }

    @NonNull
    public Album[] getAlbumsByName(String username, String albumName, @Nullable AsyncTaskState asyncTaskState) {
        List<Album> albums = getAlbums(username, asyncTaskState).toList();
        List<Album> matches = new ArrayList<>(1);
        for (Album album : albums) {
            if (String.CASE_INSENSITIVE_ORDER.compare(album.title, albumName) == 0) matches.add(album);
        }
        return matches.toArray(new Album[matches.size()]);
    }

    @NonNull
    public ImgurCursor<Album> getAlbums(String username, @Nullable AsyncTaskState asyncTaskState) {
        // No request is made here; it runs when the cursor is requeried, for example by toList.
        return new AlbumCursor(this, "account/" + username + "/albums", asyncTaskState);
    }

    @Nullable
    public Album getAlbum(String albumId) {
        // Reads a single album through the same cursor type and gives null when the cursor yields
        // no rows.
        List<Album> albums = new AlbumCursor(this, "album/" + albumId, null).toList();
        return (albums.size() == 0 ? null : albums.get(0));
    }

    public boolean deleteImage(String deleteHash, @Nullable AsyncTaskState asyncTaskState) {
        // The image is deleted by its delete hash rather than its id. False means the request
        // failed and the failure was reported.
        return tryDelete("image/" + deleteHash, asyncTaskState);
    }

    @Nullable
    public Album postAlbum(@NonNull Album album, @Nullable AsyncTaskState asyncTaskState) {
        try {
            JSONObject data = (JSONObject) tryPost("album", album.toJson(), asyncTaskState);
            return (data == null ? null : new Album(data));
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    protected Object tryGet(String endpoint, @Nullable AsyncTaskState asyncTaskState) {
        try {
            return doRequest(endpoint, "GET", null, asyncTaskState).opt("data");
        } catch (Exception e) {
            HyperionApplication.getLastInstance().reportCaughtException("Imgur", endpoint + " failed", e);
            return null;
        }
    }

    @Nullable
    protected Object tryPost(String endpoint, @Nullable JSONObject post, @Nullable AsyncTaskState asyncTaskState) {
        try {
            return doRequest(endpoint, "POST", post, asyncTaskState).opt("data");
        } catch (Exception e) {
            HyperionApplication.getLastInstance().reportCaughtException("Imgur", endpoint + " failed on POST", e);
            return null;
        }
    }

    /**
     * Both callbacks are made inline on the thread that made the request, from handleResponse and
     * updateRateLimits.
     */
    public interface ImgurApiListener {
        void onRateLimitsUpdated(ImgurApi imgurApi);

        void onAccessTokenRevoked(ImgurApi imgurApi, @NonNull OAuth2AccessToken lastAccessToken);
    }

    private void setHeaders(HttpURLConnection connection) {
        // The header is built for each request, so a retry after a refresh carries the new token.
        connection.setRequestProperty("Authorization", getAuthorizationHeader());
        connection.setRequestProperty("User-Agent", "Hyperion for Android");
        connection.setRequestProperty("X-Mashape-Key", mMashapeKey);
    }

    /**
     * Returns false only when a rejected token was just refreshed and the caller should resend;
     * otherwise it returns true or throws from handleHttpStatus. Trace: a first 401 with a refresh
     * token sets mIsRetry and returns false once the refresh succeeds. If the resent request also
     * gets a 401, it finds mIsRetry set, nulls the token and notifies the listener.
     */
    private boolean handleResponse(JSONObject data, int status, Map<String, List<String>> responseHeaders) throws IOException {
        // Rate-limit headers are read from every response, error responses included, before any
        // status check.
        mRateLimits.update(responseHeaders);
        if (mApiListener != null) mApiListener.onRateLimitsUpdated(this);
        // Kept so that the revoked-token callback can receive the rejected token even after
        // mAccessToken has been cleared.
        OAuth2AccessToken lastAccessToken = mAccessToken;
        if (lastAccessToken != null && (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)) {
            // Access token rejected
            if (!mIsRetry) {
                // See if we can get a new access token with a refresh token
                try {
                    // Set before the refresh, so a resent request that is rejected again takes the
                    // else branch instead of refreshing again.
                    mIsRetry = true;
                    if (!TextUtils.isEmpty(mAccessToken.getRefreshToken())) {
                        try {
                            mAccessToken = mOAuth2.refreshAccessToken(mAccessToken.getRefreshToken());
                        } catch (Exception e) {
                            // A failed refresh leaves no token, which triggers
                            // onAccessTokenRevoked below.
                            mAccessToken = null;
                        }

                        if (mAccessToken != null) {
                            // Refreshed; the caller clears the retry flag once the retry is done
                            return false;
                        }
                    }
                    // Reached when there is no refresh token. No retry will run, so the flag is
                    // cleared here, and the token stays set while the call fails through
                    // handleHttpStatus.
                    mIsRetry = false;
                } catch (RuntimeException e) {
                    // Keeps the flag from staying set after an unchecked exception, so later
                    // requests can still try a refresh.
                    mIsRetry = false;
                    throw e;
                }
            } else {
                // Still rejected after a refresh
                mAccessToken = null;
            }

            // Alert any listener if the access token is gone
            if (mAccessToken == null && mApiListener != null) mApiListener.onAccessTokenRevoked(this, lastAccessToken);
        }

        // Also reached after a token was dropped, so a 401 or 403 still ends in an IOException.
        handleHttpStatus(data, status);
        return true;
    }

    @NonNull
    private String getAuthorizationHeader() {
        // Uses the bearer token when one is held with a non-empty value; otherwise it sends the
        // app's client id, so requests without a user still identify the application.
        return (mAccessToken == null || TextUtils.isEmpty(mAccessToken.getAccessToken()) ? "Client-ID " + mOAuth2.getConfig().getApiKey() :
                                                                                                                   "Bearer " + mAccessToken.getAccessToken());
    }

    private void handleHttpStatus(@Nullable JSONObject data, int status) throws IOException {
        // Any status other than 200 throws. The message comes from the error text inside the
        // body's data object when present, for example a 404 with no such text gives "Failed to
        // access Imgur - HTTP 404".
        if (status != HttpURLConnection.HTTP_OK) {
            String error = null;
            if (data != null) {
                JSONObject errorData = data.optJSONObject("data");
                error = (errorData == null ? null : errorData.optString("error"));
            }
            if (error != null) {
                throw new IOException(error);
            } else {
                throw new IOException("Failed to access Imgur - HTTP " + status);
            }
        }
    }

    private void authenticate(@NonNull final Context context, @NonNull final AuthenticationListener listener, boolean checkAccessToken) {
        // With checkAccessToken false the held token is ignored and the user is always prompted;
        // the verification task below uses this once a token has turned out to be revoked.
        if (!checkAccessToken || mAccessToken == null) {
            // Ask user for permission
            AlertDialog promptDialog = new AlertDialog.Builder(context).setTitle(R.string.authenticate_imgur_title)
                    .setMessage("You'll need to authenticate with " + "Imgur" + " first.\n\n" +
                                        "If you already have an account, use the following screen to authorize the \"Hyperion\" application. " +
                                        "If not, please go to imgur.com and create one first.\n\n" +
                                        "If you get an error, try this again.")
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            listener.onCancel(ImgurApi.this);
                        }
                    }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();

                            // Initialize new auth dialog
                            final Dialog authDialog = new Dialog(context);
                            authDialog.setContentView(R.layout.oauth_dialog);
                            authDialog.setCanceledOnTouchOutside(false);

                            final WebView web = (WebView) authDialog.findViewById(R.id.webview);
                            WebSettings webSettings = web.getSettings();
                            webSettings.setJavaScriptEnabled(true);
                            webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
                            webSettings.setDomStorageEnabled(true);

                            Map<String, String> headers = new Hashtable<>();
                            // Only the first load of the authorization page carries this header;
                            // later navigations inside the WebView are loaded without it.
                            headers.put("X-Mashape-Key", mMashapeKey);

                            web.setWebViewClient(new WebViewClient() {
                                boolean mHttpRedirectHack = true;
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    boolean ret = true;
                                    Log.d(LOG_TAG, url);
                                    // Any URL containing the callback ends the flow: a code
                                    // parameter is exchanged for a token, and an error parameter
                                    // is passed to onError. A callback URL with neither is
                                    // swallowed, because ret stays true.
                                    if (url.contains(mOAuth2.getConfig().getCallback())) {
                                        if (url.contains("code=")) {
                                            authDialog.dismiss();
                                            web.stopLoading();
                                            web.destroy();

                                            String code = Uri.parse(url).getQueryParameter("code");
                                            Log.d(LOG_TAG, "got auth code");
                                            getNewAccessToken(context, code, listener);
                                        } else if (url.contains("error=")) {
                                            authDialog.dismiss();
                                            web.stopLoading();
                                            web.destroy();

                                            String error = Uri.parse(url).getQueryParameter("error");
                                            Log.w(LOG_TAG, "got error: " + error);
                                            listener.onError(ImgurApi.this, new OAuthException(error));
                                        }
                                    } else {
                                        // An http authorize URL is loaded again as https by
                                        // replacing the leading four characters "http" with
                                        // "https".
                                        if (mHttpRedirectHack && url.startsWith("http://api.imgur.com/oauth2/authorize")) {
                                            mHttpRedirectHack = true;
                                            url = "https" + url.substring(4);
                                            Log.w(LOG_TAG, "hacking URL to prevent invalid redirect to http by Imgur");
                                            view.loadUrl(url);
                                        } else {
                                            // Every other URL gets the WebViewClient's default
                                            // handling.
                                            ret = super.shouldOverrideUrlLoading(view, url);
                                        }
                                    }

                                    return ret;
                                }
                            });

                            web.loadUrl(mOAuth2.getAuthorizationUrl(), headers);
                            authDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    listener.onCancel(ImgurApi.this);
                                }
                            });

                            authDialog.show();
                            authDialog.setCancelable(true);
                            authDialog.setTitle(R.string.authenticate_imgur_title);
                        }
                    }).show();
        } else {
            // Verify existing auth
            new ModalAsyncTask<Void, Void>(context, "Imgur", "Authenticating with Imgur...", true, true) {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The leading ../ steps out of the versioned API path. This task also
                        // serves as the AsyncTaskState for throttling.
                        doRequest("../oauth2/secret", "GET", null, this);
                    } catch (Exception e) {
                        // Ignored; onPostExecute checks whether the access token is still set
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (mAccessToken == null) {
                        // Revoked
                        authenticate(context, listener, false);
                    } else {
                        listener.onAuthenticated(ImgurApi.this);
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    listener.onCancel(ImgurApi.this);
                }
            }.execute();
        }
    }

    @NonNull
    private JSONObject doRequest(
            String endpoint, String method, JSONObject post, @Nullable AsyncTaskState asyncTaskState)
            throws IOException, HyperionException {
        throttleRequest("POST".equals(method), asyncTaskState);

        URL url = new URL(getEndpoint() + endpoint);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(method);
            setHeaders(connection);
            if (post != null) {
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "utf8");
                writer.write(post.toString());
                writer.close();
            }

            int status = connection.getResponseCode();
            JSONObject returned = null;
            try {
                StringWriter body = new StringWriter();
                // Statuses of 400 and above make getInputStream throw, so their body is read from
                // the error stream.
                BufferedReader reader = new BufferedReader(new InputStreamReader(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    body.write(line);
                    body.write("\n");
                }
                reader.close();
                // A read failure leaves returned null so the status still decides the outcome,
                // whereas malformed JSON fails the whole request.
                returned = new JSONObject(body.toString());
            } catch (IOException e) {
                // Ignored; the HTTP status is handled below
            } catch (JSONException e) {
                throw new IOException("Invalid JSON resposne", e);
            }

            if (!handleResponse(returned, status, connection.getHeaderFields())) {
                // Access token refreshed; retry
                try {
                    return doRequest(endpoint, method, post, asyncTaskState);
                } finally {
                    mIsRetry = false;
                }
            }

            // Callers can call opt on the result without checking for null.
            return ObjectUtils.coalesce(returned, new JSONObject());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public interface AuthenticationListener {
        void onAuthenticated(ImgurApi imgurApi);

        void onCancel(ImgurApi imgurApi);

        void onError(ImgurApi imgurApi, @NonNull Throwable e);
    }

    /**
     * Exchanges the authorization code off the UI thread. On success it stores the token and calls
     * onAuthenticated; on failure it reports the exception and passes it, wrapped, to onError;
     * cancelling the dialog calls onCancel.
     */
    private void getNewAccessToken(final Context context, final String code, @NonNull final AuthenticationListener listener) {
        new ModalAsyncTask<Void, OAuth2AccessToken>(
                context, context.getString(R.string.authenticate_imgur_title), "Authenticating with Imgur...", true, true) {
            private Exception mError;

            @Override
            protected OAuth2AccessToken doInBackground(Void... params) {
                OAuth2AccessToken accessToken;
                try {
                    accessToken = mOAuth2.getAccessToken(code);
                } catch (Exception e) {
                    mError = e;
                    HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Failed to get access token from Imgur", e);
                    accessToken = null;
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(OAuth2AccessToken oAuth2AccessToken) {
                super.onPostExecute(oAuth2AccessToken);
                if (oAuth2AccessToken != null) {
                    mAccessToken = oAuth2AccessToken;
                    Log.d(LOG_TAG, "got access token");
                    listener.onAuthenticated(ImgurApi.this);
                } else {
                    listener.onError(ImgurApi.this, new AnimatorException("Failed to authenticate with Imgur. You may want to try again.", mError));
                }
            }

            @Override
            protected void onCancelled() {
                listener.onCancel(ImgurApi.this);
            }
        }.execute();
    }

    private boolean tryDelete(String endpoint, @Nullable AsyncTaskState asyncTaskState) {
        // True once the DELETE returns a 200; any failure is reported and gives false.
        try {
            doRequest(endpoint, "DELETE", null, asyncTaskState);
            return true;
        } catch (Exception e) {
            HyperionApplication.getLastInstance().reportCaughtException("Imgur", endpoint + " failed on DELETE", e);
            return false;
        }
    }
}
