/*
 * Robolectric tests of Imgur account linking, publishing, sharing and deleting against an
 * ImgurServer started for each test. They also include two plain unit checks of RateLimits and
 * ImgurCursor. setUp starts the server and installs a two-frame working project; tearDown stops
 * whichever server is current. link() drives the account row through its sign-in dialog, and
 * signIn() posts the sign-in form over HTTP and passes the redirect to the dialog's WebView
 * client. share() starts PublishActivity and sends a GIF share intent to one package, and
 * publish() waits for the first result that sharing produces. waitFor() polls background work for
 * up to 20 seconds.
 */
package com.belnonia.hyperion.publishers.imgur;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.ActionMenuView;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.app.AnimationBrowserActivity;
import com.belnonia.hyperion.app.AppSettingsActivity;
import com.belnonia.hyperion.app.PublishActivity;
import com.belnonia.hyperion.publishers.FacebookPublishOption;
import com.belnonia.hyperion.publishers.imgur.stub.ImgurServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Imgur jobs against the stand-in Imgur server, and the rate-limit rules.
 */
public class ImgurTest extends HyperionTestCase {

    /**
     * Replaced in one test by a server started with different limits; tearDown stops the current
     * one.
     */
    private ImgurServer server;
    private Project project;

    @Before
    public void setUp() throws Exception {
        startServer(ImgurServer.start());
        project = new Project();
        for (int i = 0; i < 2; i++)
            project.addPhoto(new Photo(jpeg("frame" + i)));
        app.getWorkingProject().set(project);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startServer(ImgurServer started) {
        server = started;
        // Set on every start, so a replacement server's endpoint overrides the first one.
        System.setProperty("imgur.endpoint", server.getEndpoint());
    }

    @Test
    public void linksAndUnlinksAnAccountInAppSettingsThenPublishesAnonymously() throws Exception {
        // The account summary now shows the linked user name.
        AppSettingsActivity settings = link();
        Preference account = settings.findPreference(settings.getString(R.string.app_settings_imgur_account));
        assertEquals("alice", account.getSummary());
        // Kept so the unlinked account can be queried again at the end.
        OAuth2AccessToken alice = app.getImgurApi().getAccessToken();

        // Tapping the linked row again and confirming unlinks it, so the summary reads "(not
        // linked)".
        clickPreference(settings, R.string.app_settings_imgur_account);
        idle();
        press(BUTTON_POSITIVE);
        assertEquals("(not linked)", account.getSummary());
        settings.onBackPressed();
        assertNull(storedPreferences().imgurAccessToken);

        publish("com.imgur.mobile");
        // Restores the old token only to query the account: it has no app-named album, so the
        // publish above went up anonymously.
        app.getImgurApi().setAccessToken(alice);
        assertEquals(0, app.getImgurApi().getAlbumsByName("me", app.getString(R.string.app_name), null).length);
    }

    @Test
    public void publishesAnonymouslyAndRefusesOnceTheUploadQuotaIsSpent() throws Exception {
        server.stop();
        // Restarts the server with limits that let one upload through and leave none.
        startServer(ImgurServer.start(100, 100, 1));

        ImgurAnimationResult result = publish("com.imgur.mobile");
        // The bytes served at the result's URI must equal the local result file.
        assertArrayEquals(Files.readAllBytes(result.getFile().toPath()), read(result.getUri().toString()));
        idle();
        // Idles so the rate limits from the upload's response are saved; the upload quota left is
        // then 0.
        assertEquals(0, storedPreferences().imgurRateLimits.getPostRemaining());

        // A second share is refused, logged under ImgurPublisher as rate limited, and adds no
        // result.
        share("com.imgur.mobile");
        waitFor(() -> ShadowLog.getLogsForTag("ImgurPublisher").size() > 0);
        assertTrue(ShadowLog.getLogsForTag("ImgurPublisher").get(0).msg.startsWith("Rate limited by Imgur"));
        assertEquals(1, project.getResults().length);
    }

    @Test
    public void publishesSignedInIntoTheAppAlbum() throws Exception {
        // Back saves the linked token, so the publish below runs signed in.
        link().onBackPressed();

        ImgurAnimationResult result = publish("com.imgur.mobile");
        Album album = app.getImgurApi().getAlbumsByName("me", app.getString(R.string.app_name), null)[0];
        // The upload lands in the app-named album, the only album of the account.
        assertEquals(1, album.imageCount);
        assertEquals(1, app.getImgurApi().getAlbumCount("alice"));
        assertEquals(album.title, app.getImgurApi().getAlbum(album.id).title);
        ImgurCursor<Image> images = app.getImgurApi().getImages(album.id);
        assertEquals(result.getImage().id, images.toList().get(0).id);
        // A second list runs the query again and reads it from the start
        assertEquals(1, images.toList().size());
    }

    @Test
    public void sharesToFacebookAsAnImgurLink() throws Exception {
        HyperionPreferences preferences = app.getPreferences();
        // Facebook shares go out as an anonymous Imgur upload.
        preferences.facebookPublishOption = FacebookPublishOption.ImgurAnonymous;
        preferences.save();

        PublishActivity publish = share("com.facebook.katana");
        waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
        Bundle extras = shadowOf(publish).getNextStartedActivity().getExtras();
        // The share extras, searched through nested bundles, must hold a link on the server's host
        // with the /3/ segment reduced to /.
        assertTrue(extras.toString(), find(extras, server.getEndpoint().replace("/3/", "/")));
    }

    @Test
    public void cancellingTheSignInForFacebookReportsOneCancel() throws Exception {
        HyperionPreferences preferences = app.getPreferences();
        // Facebook shares here need an Imgur sign-in, so sharing opens the link prompt.
        preferences.facebookPublishOption = FacebookPublishOption.ImgurAuthenticated;
        preferences.save();

        share("com.facebook.katana");
        // Confirms the sign-in prompt, which opens the sign-in dialog.
        press(BUTTON_POSITIVE);
        // The code exchange is held back, so its progress is cancelled while it runs
        ShadowPausedAsyncTask.overrideExecutor(exchange -> { });
        // After the no-op executor, the code exchange's task never runs, so the progress dialog is
        // still up when cancelled.
        signIn();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("Cancelled animation", ShadowToast.getTextOfLatestToast());
        // Cancelling must show exactly one toast, not one per dialog closed.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void deletesAnImgurAnimationFromTheAnimationsScreen() throws Exception {
        ImgurAnimationResult result = publish("com.imgur.mobile");
        AnimationBrowserActivity browser = Robolectric.buildActivity(AnimationBrowserActivity.class).setup().get();
        AbsListView grid = (AbsListView) browser.findViewById(R.id.grid);
        ((AbsListView) (grid.getAdapter() != null ? grid : browser.findViewById(R.id.list))).setItemChecked(0, true);
        // The delete item sits in the action mode's menu view.
        find(find(browser.getWindow().getDecorView(), ActionBarContextView.class), ActionMenuView.class)
                .getMenu().performIdentifierAction(R.id.action_delete, 0);
        idle();
        // The first confirmation; a second dialog, titled "Delete From Device", then asks about
        // the local file.
        press(BUTTON_POSITIVE);
        waitFor(() -> "Delete From Device".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        Dialog device = ShadowDialog.getLatestDialog();
        press(BUTTON_POSITIVE);
        // Stops once the result is gone, or once a dialog other than the device prompt and any
        // progress dialog has appeared.
        waitFor(() -> project.getResults().length == 0 ||
                ShadowDialog.getLatestDialog() != device && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));

        assertEquals(0, project.getResults().length);
        assertEquals("Deleted 1 animation", ShadowToast.getTextOfLatestToast());
        assertFalse(result.getFile().exists());
        // The deleted upload must no longer be served; HttpURLConnection reports a missing
        // resource as FileNotFoundException.
        try {
            read(result.getUri().toString());
            fail("still on Imgur");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aSpentQuotaRefusesOnlyTheRequestsThatNeedIt() throws Exception {
        RateLimits limits = new RateLimits();
        // Passes, since no limits are known before any response headers.
        limits.throttleRequest(false, true, null);
        Map<String, List<String>> headers = new HashMap<>();
        // The null key holds the status line, as in HttpURLConnection's header map.
        headers.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
        headers.put("x-ratelimit-userremaining", Collections.singletonList("0"));
        // The account quota stays spent until an hour from now, while a reset time of 0 means the
        // upload quota has already reset.
        headers.put("X-RateLimit-UserReset", Collections.singletonList(String.valueOf(System.currentTimeMillis() / 1000 + 3600)));
        headers.put("X-Post-Rate-Limit-Remaining", Collections.singletonList("0"));
        headers.put("X-Post-Rate-Limit-Reset", Collections.singletonList("0"));
        limits.update(headers);

        // Anonymous requests have their own user quota, and the upload quota has reset
        limits.throttleRequest(true, false, null);
        try {
            // The same kind of call that passed before the headers is now refused, because the
            // account quota is spent.
            limits.throttleRequest(false, true, null);
            fail("the account's spent quota was not refused");
        } catch (HyperionException e) {
            assertEquals(R.string.imgur_rate_limited, e.getDetailMessage());
        }
    }

    /** Links the account "alice" in App settings: the prompt, the sign-in page, the code exchanged. */
    private AppSettingsActivity link() throws Exception {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // Tapping the unlinked account row asks whether to link; the press below confirms it.
        clickPreference(settings, R.string.app_settings_imgur_account);
        idle();
        press(BUTTON_POSITIVE);
        signIn();
        Preference account = settings.findPreference(settings.getString(R.string.app_settings_imgur_account));
        // The code exchange runs in the background, so this waits until the summary shows the
        // linked name.
        waitFor(() -> "alice".equals(account.getSummary()));
        return settings;
    }

    /** Signs in as "alice" on the sign-in page shown, as a browser does: posts the form, which redirects to the callback. */
    private static void signIn() throws Exception {
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the callback URL in the Location header can be read.
        signIn.setInstanceFollowRedirects(false);
        // With output enabled the request is sent as a POST carrying the form body below.
        signIn.setDoOutput(true);
        signIn.getOutputStream().write("username=alice&password=secret&allow=yes".getBytes("UTF-8"));
        // Reading a header sends the request; the redirect target is handed to the WebView client
        // as a page load would hand it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
    }

    /** Shares the working project from the publish screen to an app, as its share menu does, unnamed. */
    private PublishActivity share(String packageName) {
        // The share runs from a fresh PublishActivity over the working project.
        PublishActivity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
        publish.startActivity(new Intent(Intent.ACTION_SEND).setType("image/gif")
                .setComponent(new ComponentName(packageName, packageName + ".Share")));
        idle();
        // Declines the prompt that the share opens, so the animation stays unnamed.
        press(BUTTON_NEGATIVE);
        return publish;
    }

    private ImgurAnimationResult publish(String packageName) {
        share(packageName);
        // Waits for the background publish to add its result to the project.
        waitFor(() -> project.getResults().length > 0);
        return (ImgurAnimationResult) project.getResults()[0];
    }

    private static byte[] read(String url) throws Exception {
        // The stream is closed even when the read or the open throws.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Lets the app's background tasks and their results on the main thread run, for up to 20 s. */
    private static void waitFor(BooleanSupplier done) {
        // 400 rounds of 50 ms idle plus a 50 ms sleep, about 20 s; on timeout it returns quietly
        // and the following assertion fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    private static boolean find(Bundle bundle, String text) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested bundles are searched recursively; any other value, null included, is compared
            // through its String.valueOf text.
            if (value instanceof Bundle ? find((Bundle) value, text) : String.valueOf(value).contains(text))
                return true;
        }
        return false;
    }

    @Test
    public void anEmptyRowIsPassedOverAndTheNextListed() throws Exception {
        // The first row is an empty object and the second has an id.
        JSONArray rows = new JSONArray("[{}, {\"id\": \"a\"}]");
        // doQuery hands back the fixed rows, and getCurrent builds an Image from the current row.
        ImgurCursor<Image> images = new ImgurCursor<Image>() {
            @Override
            protected JSONArray doQuery() {
                return rows;
            }

            @Override
            public Image getCurrent() throws JSONException {
                return new Image(getRow());
            }
        };
        List<Image> listed = images.toList();
        // The empty row is skipped, so only the image with id "a" is listed.
        assertEquals(1, listed.size());
        assertEquals("a", listed.get(0).id);
    }
}
