/*
 * Exercises the animations browser and its single-result viewer on a project saved with two 8x8
 * frames and three result files in the preferences' video output folder. Setup saves that project
 * and sets it as the working project, and it makes paused AsyncTasks run at once, so idle() is
 * enough to settle each step. start() opens the browser from the main screen's toolbar, act()
 * checks grid items and fires selection-bar actions, and open() with view() takes a tapped result
 * into AnimationResultViewerActivity. Tests then check files on disk, the stored project, the
 * clipboard, the video view's state and the intents the viewer starts.
 */
package com.belnonia.hyperion.app;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.publishers.FacebookPublishOption;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animations of a saved project of two frames with three results: a.gif, b.gif, c.mp4. */
public class AnimationBrowserActivityTest extends HyperionTestCase {

    /**
     * This is the project the browser loads; tests also add results to it and compare against its
     * results.
     */
    private final Project project = new Project();
    /**
     * Holds the files of a.gif, b.gif and c.mp4 in that order, matching both the result indexes
     * and the grid positions the tests use.
     */
    private final File[] files = new File[3];
    /**
     * Set by start() and null until a test opens the browser.
     */
    private AnimationBrowserActivity browser;

    @Before
    public void leaveProjectWithResults() throws Exception {
        // Running AsyncTask work on the calling thread makes loads and saves finish before the
        // next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (int i = 0; i < 2; i++)
            project.addPhoto(new Photo(writeImage(new File(app.getFilesDir(), "frame" + i + ".png"), 8, 8, 0)));
        project.setOutputImageSize(32);
        project.setName("Beach");
        // Result files are written to the folder the preferences resolve for video output.
        File folder = app.getPreferences().resolveVideoOutputDirectory();
        String[] names = {"a.gif", "b.gif", "c.mp4"};
        for (int i = 0; i < 3; i++)
            project.addResult(new AnimationResult(files[i] = writeImage(new File(folder, names[i]), 8, 8, 0), project));
        // The project is saved on its own and also as the working project, so the main screen and
        // the browser can load it from storage.
        app.save(project, false);
        app.getWorkingProject().set(project);
        app.getWorkingProject().save();
        // Marking the main tutorial as seen keeps it from showing when the main screen starts.
        markMainTutorialSeen();
    }

    /** Opens the animations from the main screen's menu. */
    private void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the main screen finish loading before its toolbar menu is used.
        idle();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_animations, 0);
        // The intent the menu action started is given to a newly built browser, because
        // Robolectric does not launch started activities itself.
        browser = Robolectric.buildActivity(AnimationBrowserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private GridView grid() {
        return (GridView) browser.findViewById(R.id.grid);
    }

    /** Checks the grid items, then picks an action from the selection bar. */
    private void act(int action, int... positions) {
        // Checking items puts the grid into selection mode, which brings up the action mode bar
        // searched next.
        for (int position : positions)
            grid().setItemChecked(position, true);
        ViewGroup bar = (ViewGroup) browser.findViewById(R.id.action_mode_bar);
        // The action items are found by type, in the ActionMenuView among the bar's children.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ActionMenuView)
                ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(action, 0);
        idle();
    }

    /** Taps a result in the grid and opens the viewer it asks for. */
    private ShadowActivity.IntentForResult open(int position) {
        start();
        // performItemClick is given the child view, the position and the row id, as a real tap
        // would pass them.
        grid().performItemClick(grid().getChildAt(position), position, grid().getItemIdAtPosition(position));
        // The tap starts the viewer for a result; the returned request's intent is also what the
        // browser later receives a result for.
        return shadowOf(browser).getNextStartedActivityForResult();
    }

    private static AnimationResultViewerActivity view(ShadowActivity.IntentForResult opened) {
        AnimationResultViewerActivity viewer = Robolectric.buildActivity(AnimationResultViewerActivity.class, opened.intent).setup().get();
        idle();
        return viewer;
    }

    /** Opens a result in the viewer and shares it to the app given, the one app that takes its type. */
    private AnimationResultViewerActivity shareFromTheViewer(int index, ComponentName target, String type) throws Exception {
        // Registering one activity with a SEND filter for this type makes it the only app that
        // takes the share, so it is the first entry of the share submenu.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        AnimationResultViewerActivity viewer = view(open(index));

        Menu menu = ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu();
        // The share item is performed first, and then the first entry of its submenu, the
        // registered target, is chosen.
        menu.performIdentifierAction(R.id.action_publish_share, 0);
        SubMenu apps = menu.findItem(R.id.action_publish_share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        idle();
        return viewer;
    }

    @Test
    public void gridAndListViewsWithThumbnailSizes() {
        start();
        ListView list = (ListView) browser.findViewById(R.id.list);
        ViewSwitcher switcher = (ViewSwitcher) browser.findViewById(R.id.image_switcher);
        assertEquals(3, grid().getCount());
        // By default a grid cell is as tall as the medium thumbnail size.
        assertEquals(PhotoCardThumbnailView.MEDIUM.getSize(browser), grid().getChildAt(0).getLayoutParams().height);

        Menu menu = ((Toolbar) browser.findViewById(R.id.toolbar)).getMenu();
        // The detailed view switches to the list and detaches the grid's adapter, so only one view
        // holds the results.
        menu.performIdentifierAction(R.id.action_thumbnail_view_detailed, 0);
        idle();
        assertSame(list, switcher.getCurrentView());
        assertEquals(3, list.getCount());
        assertNull(grid().getAdapter());

        menu.performIdentifierAction(R.id.action_thumbnail_view_large, 0);
        idle();
        assertSame(grid(), switcher.getCurrentView());
        assertEquals(PhotoCardThumbnailView.LARGE.getSize(browser), grid().getChildAt(0).getLayoutParams().height);
        // Choosing large is also saved as the gallery thumbnail preference.
        assertEquals(PhotoCardThumbnailView.LARGE, app.getPreferences().imageGalleryThumbnailView);
    }

    @Test
    public void deleteSeveralRemovesTheirFilesAndResults() {
        start();
        // Positions 0 and 2 are a.gif and c.mp4; after the confirmation only b.gif is left on
        // disk, in the stored project and in the grid.
        act(R.id.action_delete, 0, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
        assertFalse(files[2].exists());
        assertEquals(1, stored().getResults().length);
        assertEquals(1, grid().getCount());
    }

    @Test
    public void copyLinksPutsTheirUrisOnTheClipboard() {
        start();
        // Copying two selected results puts two clip items in the clipboard, and item 1 holds the
        // second result's URI.
        act(R.id.action_copy, 0, 1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(2, clipboard.getPrimaryClip().getItemCount());
        assertEquals(project.getResults()[1].getUri(), clipboard.getPrimaryClip().getItemAt(1).getUri());
    }

    @Test
    public void aResultOpensAndPlays() {
        AnimationResultViewerActivity viewer = view(open(2));
        ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.video));
        // c.mp4 is played from its file URI and is already started when the viewer opens.
        assertEquals(Uri.fromFile(files[2]).toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    /** Adds d.mp4, made with the project's current settings, as the fourth result. */
    private void addMp4() throws Exception {
        project.addResult(new AnimationResult(writeImage(new File(files[2].getParentFile(), "d.mp4"), 8, 8, 0), project));
        app.save(project, false);
        app.getWorkingProject().save();
    }

    @Test
    public void aResultRepeatedThreeTimesPlaysThreeTimesAndATapPausesIt() throws Exception {
        // The repeat count is set before addMp4, because d.mp4 takes the project's settings at the
        // moment it is added.
        project.setRepeat(3);
        addMp4();
        VideoView videoView = (VideoView) view(open(3)).findViewById(R.id.video);
        ShadowVideoView video = shadowOf(videoView);
        // The shadow media player learns that d.mp4 is a 1000 ms clip with no preparation delay,
        // so it can prepare and complete.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("d.mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("d.mp4");
        player.prepare();
        // The video view's own prepared listener receives this player, so the viewer controls its
        // playback from here on.
        video.getOnPreparedListener().onPrepared(player);
        int[] completions = {0};
        // Each completion is counted and then passed to the video view's listener, which decides
        // whether to play again.
        player.setOnCompletionListener(mp -> {
            completions[0]++;
            video.getOnCompletionListener().onCompletion(mp);
        });
        player.start();
        // 5000 ms covers three 1000 ms passes with room to spare, so an extra pass would show up
        // as a count of 4.
        idle(5000);
        assertEquals(3, completions[0]);
        assertFalse(player.isPlaying());

        // A tap after the last pass pauses the video, so the next tap plays it again
        videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void infoRowIsCopiedOnALongPress() {
        AnimationResultViewerActivity viewer = view(open(0));
        // The info dialog is opened by calling the options handler directly with a RoboMenuItem.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.image_info));
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Long-pressing row 0 is expected to copy that row's text, which for a.gif is its file
        // path.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(files[0].toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deleteInTheViewerRemovesItAndTheBrowserReloads() {
        // open(1) opens b.gif; deleting it finishes the viewer, removes the file and leaves two
        // stored results.
        ShadowActivity.IntentForResult opened = open(1);
        AnimationResultViewerActivity viewer = view(opened);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(viewer.isFinishing());
        assertFalse(files[1].exists());
        assertEquals(2, stored().getResults().length);
        // Feeding the viewer's result code back to the browser is what makes its grid drop to two
        // items.
        shadowOf(browser).receiveResult(opened.intent, shadowOf(viewer).getResultCode(), null);
        assertEquals(2, grid().getCount());
    }

    @Test
    public void shareInTheViewerSendsTheAnimationToTheAppChosen() throws Exception {
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.Share");
        // Result 0 is a.gif, so the share goes out as image/gif.
        AnimationResultViewerActivity viewer = shareFromTheViewer(0, target, "image/gif");
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(target, sent.getComponent());
        assertEquals("image/gif", sent.getType());
        // The data sent is the result's external file URI for the app, not its plain file URI.
        assertEquals(project.getResults()[0].getExternalFileUri(app), sent.getData());
        // Sharing leaves the stored results unchanged.
        assertEquals(3, stored().getResults().length);
        // After a share, the viewer's result code is expected to be 11.
        assertEquals(11, shadowOf(viewer).getResultCode());
    }

    @Test
    public void facebookVideoFromTheViewerSharesItsMp4ThroughTheShareDialog() throws Exception {
        HyperionPreferences preferences = app.getPreferences();
        // The publish option is set to MP4 video and saved, and the fixed-delay speed is set, all
        // before addMp4 so that d.mp4 is made with them.
        preferences.facebookPublishOption = FacebookPublishOption.Mp4Video;
        preferences.save();
        project.setSpeed(SpeedMode.FIXED_DELAY, 600);
        addMp4();
        // Index 3 is d.mp4, which is shared to a registered target of type video/mp4.
        shareFromTheViewer(3, new ComponentName("com.facebook.katana", "com.facebook.katana.Share"), "video/mp4");
        // Facebook's share dialog needs the Facebook app itself, which is not here
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.contains("Facebook app"));
    }
}
