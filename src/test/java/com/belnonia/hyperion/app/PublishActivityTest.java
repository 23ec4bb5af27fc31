/*
 * Runs PublishActivity under Robolectric on a saved project of three 64x48 single-colour PNG
 * frames with a 32-pixel output size, opened from MainActivity as a user would. Before each test,
 * AsyncTask work is made to run inline, and tests that need another thread swap in their own
 * executor. Outputs are checked by reading the files back: GIFs through ImageIO and MP4s through
 * JCodec's demuxer and AVC decoder, with helpers for per-frame GIF delays and MP4 start times and
 * durations. Sharing is tested by installing fake target activities in the shadow package manager
 * and picking them from the share submenu.
 */
package com.belnonia.hyperion.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnonia.AsyncTaskState;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.HyperionTestCase;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.SpeedMode;
import com.belnonia.hyperion.animators.Animator;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.animators.GifAnimator;
import com.belnonia.hyperion.publishers.FacebookPublishOption;
import com.belnonia.hyperion.widget.AnimationView;
import com.belnonia.hyperion.widget.CreateAnimationTask;

import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.common.FileChannelWrapper;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.FramesMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The publish screen on a saved project of three frames (red, green, blue), opened from the main
 * screen's publish button. Animation tasks run when started.
 */
public class PublishActivityTest extends HyperionTestCase {

    /**
     * Saved both as a stored project and as the working project before each test; a test that
     * changes it afterwards must call resave() or save the working project before start().
     */
    private final Project project = new Project();
    private PublishActivity publish;

    @Before
    public void leaveWorkingProject() throws Exception {
        // Running each AsyncTask's background work inline on the calling thread makes an animation
        // task finish within the menu or share call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff};
        // Each frame is a solid colour, so the colour at the centre of an output frame shows which
        // frame was read.
        for (int i = 0; i < 3; i++)
            project.addPhoto(new Photo(writeImage(new File(app.getFilesDir(), "frame" + i + ".png"), 64, 48, colors[i])));
        // A 32-pixel output size makes the default outputs 32x32, which the GIF, MP4 and YouTube
        // checks rely on.
        project.setOutputImageSize(32);
        project.setName("Beach");
        app.save(project, false);
        app.getWorkingProject().set(project);
        app.getWorkingProject().save();
        // Marked seen so the main screen opens without its tutorial before start() clicks the
        // publish button.
        markMainTutorialSeen();
    }

    /** Starts the publish screen from the main screen's publish button. */
    private void start() {
        // The publish intent is taken from the main screen instead of being built by hand, so the
        // test uses whatever extras that button puts on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.publish).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        publish = Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
        idle();
    }

    @Test
    public void previewPlaysAndTheMediaBarStepsSeeksAndPauses() {
        start();
        AnimationView preview = (AnimationView) publish.findViewById(R.id.preview);
        TextView number = (TextView) publish.findViewById(R.id.image_number);
        SeekBar seekBar = (SeekBar) publish.findViewById(R.id.seekbar);
        assertTrue(preview.isPlaying());

        publish.findViewById(R.id.btn_next).performClick();
        // Stepping forward pauses playback; the number label is 1-based, so frame index f shows f
        // + 1, while the seek bar's progress equals the index itself.
        assertFalse(preview.isPlaying());
        int frame = preview.getFrameIndex();
        assertEquals(String.valueOf(frame + 1), number.getText().toString());
        assertEquals(frame, seekBar.getProgress());

        // A DPAD_LEFT key on the seek bar moves back one frame, and a click on the preview resumes
        // play.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(frame - 1, preview.getFrameIndex());
        preview.performClick();
        assertTrue(preview.isPlaying());
    }

    @Test
    public void previewWithAutoReverseComesBackToTheFirstFrame() {
        project.setSpeed(SpeedMode.FIXED_DELAY, 100);
        project.setAutoReverse(true);
        resave();
        start();
        List<Integer> shown = new ArrayList<>();
        // Samples are taken every 100 ms for 800 ms at a fixed 100 ms delay; with auto-reverse the
        // order runs 0, 1, 2, 1, 0, so frame 0 must appear among them.
        for (int i = 0; i < 8; i++) {
            idle(100);
            shown.add(((AnimationView) publish.findViewById(R.id.preview)).getFrameIndex());
        }
        assertTrue(shown.toString(), shown.contains(0));
    }

    @Test
    public void playedOnceNextEndsOnTheLastFrame() {
        // With one repetition the preview stops at the end, so stepping to frame 2, the last,
        // disables next and leaves previous enabled.
        project.setRepeat(1);
        app.getWorkingProject().save();
        start();
        AnimationView preview = (AnimationView) publish.findViewById(R.id.preview);
        while (preview.getFrameIndex() < 2)
            publish.findViewById(R.id.btn_next).performClick();
        assertFalse(publish.findViewById(R.id.btn_next).isEnabled());
        assertTrue(publish.findViewById(R.id.btn_previous).isEnabled());
    }

    /** Picks a menu item, then lets the progress dialog show and the animation task finish. */
    private Intent menu(int id) {
        // A RoboMenuItem carrying only the id is enough for onOptionsItemSelected; the returned
        // intent is null when nothing was started.
        publish.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
        return shadowOf(publish).getNextStartedActivity();
    }

    @Test
    public void saveGifWritesTheFramesAndOffersTheFile() throws Exception {
        start();
        // The chooser wraps a view intent whose type must be image/gif; the file is the first
        // stored result and must sit in the resolved video output directory.
        Intent chooser = menu(R.id.action_save_gif);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", view.getType());
        File gif = stored().getResults()[0].getFile();
        assertEquals(app.getPreferences().resolveVideoOutputDirectory(), gif.getParentFile());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) scans the whole file, so a count of 3 means one GIF image per
            // frame.
            assertEquals(3, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            assertEquals(32, first.getWidth());
            assertEquals(32, first.getHeight());
            // The mask keeps the high four bits of each channel, so small colour shifts from GIF
            // palette quantisation still match; the centre of frame 0 must read as red.
            assertEquals(0xf00000, first.getRGB(16, 16) & 0xf0f0f0);
        }
        // The last broadcast sent must be a media-scanner request carrying the new GIF's URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(gif), scan.getData());
    }

    @Test
    public void saveGifDrawsTheFramesOverlays() throws Exception {
        // Overlays load with Picasso's get, which refuses the main thread: the task runs on its own.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The overlay is transparent except for its magenta left half, drawn on a bitmap the size
        // of the frames.
        Bitmap overlay = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        overlay.eraseColor(Color.TRANSPARENT);
        Paint magenta = new Paint();
        magenta.setColor(Color.MAGENTA);
        new Canvas(overlay).drawRect(0, 0, 32, 48, magenta);
        File file = new File(app.getFilesDir(), "overlay.png");
        try (OutputStream out = new FileOutputStream(file)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The overlay is added after the saves made before each test, so the working project is
        // saved again before start().
        project.addOverlay(0, 0, new Photo(file));
        app.getWorkingProject().save();
        start();
        menu(R.id.action_save_gif);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(stored().getResults()[0].getFile())) {
            reader.setInput(in);
            BufferedImage first = reader.read(0);
            // Point 6,16 falls inside the magenta half and point 26,16 falls outside it, where
            // frame 0's red shows through; the same 0xf0f0f0 mask absorbs palette error.
            assertEquals(0xf000f0, first.getRGB(6, 16) & 0xf0f0f0);
            assertEquals(0xf00000, first.getRGB(26, 16) & 0xf0f0f0);
        }
    }

    @Test
    public void anAnimatorsMessageFromItsWorkerReachesTheDialog() throws Exception {
        // This executor starts each task on a new thread and does not wait for it, so messages
        // from the task have to cross from a worker thread to the dialog.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        start();
        Animator gif = new GifAnimator(publish);
        List<String> outcome = new ArrayList<>();
        CountDownLatch shown = new CountDownLatch(1);
        // The wrapping animator makes a real GIF, then blocks on the latch until the test releases
        // it after idle(), and only then publishes its message, so the message arrives while the
        // progress dialog is up.
        CreateAnimationTask.createAnimation(publish, "Generating animation...", new Animator() {
            @Override
            public AnimationResult createAnimation(Project project, AsyncTaskState state) throws AnimatorException {
                // Made, then posted as an upload is, once the dialog shows the progress.
                AnimationResult made = gif.createAnimation(project, state);
                try {
                    shown.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                state.publishMessage("Uploading to Imgur...");
                return made;
            }

            @Override
            public String getMimeType() {
                return gif.getMimeType();
            }
        }, project, new CreateAnimationTask.CreateAnimationListener() {
            @Override public void onSuccess(AnimationResult result) { outcome.add("made"); }
            @Override public void onCancelled() { outcome.add("cancelled"); }
            @Override public void onError(AnimatorException error) { outcome.add(error.getMessage()); }
        });
        idle();
        // Releasing the latch lets the worker publish and return; the loop then polls for up to
        // 500 × 20 ms, ten seconds, for a listener outcome.
        shown.countDown();
        for (int i = 0; i < 500 && outcome.isEmpty(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // A single outcome of "made" means the message reached the dialog without the task failing
        // or being cancelled.
        assertEquals(List.of("made"), outcome);
    }

    @Test
    public void saveMp4WritesTheFramesAndOffersTheFile() throws Exception {
        start();
        Intent chooser = menu(R.id.action_save_mp4);
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", view.getType());
        File mp4 = stored().getResults()[0].getFile();
        assertTrue(mp4.getName().endsWith(".mp4"));

        try (FileChannelWrapper in = NIOUtils.readableFileChannel(mp4)) {
            // The video track is cast to FramesMP4DemuxerTrack for its frame count and
            // frame-by-frame reading.
            FramesMP4DemuxerTrack track = (FramesMP4DemuxerTrack) new MP4Demuxer(in).getVideoTrack();
            assertEquals(3, track.getFrameCount());
            AVCMP4Adaptor decoder = new AVCMP4Adaptor(track);
            Picture yuv = decoder.decodeFrame(track.nextFrame(), decoder.allocatePicture());
            // The frame keeps the 32x32 output size; in the check below, index 8 * 16 + 8 is row
            // 8, column 8 of a chroma plane 16 samples wide, the middle of a frame whose colour
            // planes are half size each way.
            assertEquals(32, yuv.getWidth());
            assertEquals(32, yuv.getHeight());
            // The first frame is red: high Cr, low Cb.
            assertTrue(yuv.getPlaneData(2)[8 * 16 + 8] > 200 && yuv.getPlaneData(1)[8 * 16 + 8] < 128);
        }
    }

    /** Installs an app that takes shared GIFs, then picks it from the share action's list. */
    private Intent share(String packageName) throws Exception {
        // The fake app's activity is named after its package and registered with a filter for
        // sending image/gif; it is installed before start() so the share submenu can list it.
        ComponentName target = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/gif");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, filter);
        start();
        Menu menu = ((Toolbar) publish.findViewById(R.id.toolbar)).getMenu();
        // The share item is opened first so its submenu of apps is filled; item 0 is picked, which
        // is why the Facebook and Instagram test removes its first app before installing the
        // second.
        menu.performIdentifierAction(R.id.action_publish_share, 0);
        SubMenu apps = menu.findItem(R.id.action_publish_share).getSubMenu();
        apps.performIdentifierAction(apps.getItem(0).getItemId(), 0);
        idle();
        // idle() lets the share's animation finish and its intent start; the intent returned is
        // the one sent to the chosen app.
        return shadowOf(publish).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheGifToTheAppChosenAndKeepsTheResult() throws Exception {
        Intent sent = share("com.example.chat");
        assertEquals("com.example.chat", sent.getComponent().getPackageName());
        assertEquals("image/gif", sent.getType());
        // The stream extra must repeat the data URI, and the single result must be kept in the
        // stored project.
        assertEquals(sent.getData(), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(1, stored().getResults().length);
    }

    @Test
    public void instagramGetsAnMp4WithinItsLimits() throws Exception {
        Intent sent = share("com.instagram.android");
        assertEquals("video/mp4", sent.getType());
        AnimationResult result = stored().getResults()[0];
        // The video must be 640 wide instead of the project's 32, and must last at least 3100 ms.
        assertEquals(640, result.getSize().width);
        assertTrue(result.getDuration() >= 3100);
    }

    /** Saves the project again after a change to it. */
    private void resave() {
        // Both the stored copy and the working project are written, the same two saves made before
        // each test.
        app.save(project, false);
        app.getWorkingProject().save();
    }

    /** The delay of each frame of a GIF, in hundredths of a second. */
    private static String[] gifDelays(File gif) throws Exception {
        // Uses the first GIF reader ImageIO offers and the standard GIF image metadata tree, in
        // which each frame's GraphicControlExtension holds a delayTime attribute.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // getNumImages(true) sizes the array to cover every frame in the file.
            String[] delays = new String[reader.getNumImages(true)];
            for (int i = 0; i < delays.length; i++)
                delays[i] = ((Element) ((Element) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0"))
                        .getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime");
            return delays;
        }
    }

    /** The time each frame of an MP4 starts at, in ms. */
    private static long[] mp4Starts(File mp4) throws Exception {
        try (FileChannelWrapper in = NIOUtils.readableFileChannel(mp4)) {
            FramesMP4DemuxerTrack track = (FramesMP4DemuxerTrack) new MP4Demuxer(in).getVideoTrack();
            long[] starts = new long[(int) track.getFrameCount()];
            for (int i = 0; i < starts.length; i++) {
                Packet frame = track.nextFrame();
                // pts counts timescale units from the start, so multiplying by 1000 before
                // dividing keeps the fraction: pts 9000 at timescale 90000 gives 100 ms.
                starts[i] = frame.getPts() * 1000 / frame.getTimescale();
            }
            return starts;
        }
    }

    /** The duration of each frame of an MP4, in ms. */
    private static long[] mp4Durations(File mp4) throws Exception {
        List<Long> durations = new ArrayList<>();
        try (FileChannelWrapper in = NIOUtils.readableFileChannel(mp4)) {
            // Frames are read until nextFrame returns null, and each duration is converted from
            // timescale units to ms in the same way as in mp4Starts.
            FramesMP4DemuxerTrack track = (FramesMP4DemuxerTrack) new MP4Demuxer(in).getVideoTrack();
            for (Packet frame; (frame = track.nextFrame()) != null; )
                durations.add(frame.getDuration() * 1000 / frame.getTimescale());
        }
        return durations.stream().mapToLong(Long::longValue).toArray();
    }

    @Test
    public void autoReverseGivesEachFrameShownItsOwnDelay() throws Exception {
        // The frames get 100, 200 and 300 ms, and auto-reverse shows 0, 1, 2, 1; the GIF's delays
        // in hundredths therefore read 10, 20, 30, 20, and the MP4's start times add up to 0, 100,
        // 300, 600. The MP4 is results[1] because the GIF was saved first.
        project.setSpeed(SpeedMode.CUSTOM_DELAY, 0);
        for (int i = 0; i < 3; i++)
            project.setDelay(i, 100 * (i + 1));
        project.setAutoReverse(true);
        resave();
        start();
        menu(R.id.action_save_gif);
        assertArrayEquals(new String[] {"10", "20", "30", "20"}, gifDelays(stored().getResults()[0].getFile()));
        menu(R.id.action_save_mp4);
        assertArrayEquals(new long[] {100, 200, 300, 200}, mp4Durations(stored().getResults()[1].getFile()));
        assertArrayEquals(new long[] {0, 100, 300, 600}, mp4Starts(stored().getResults()[1].getFile()));
    }

    @Test
    public void facebookAndInstagramLengthenOnlyTheLastFrameToTheirMinimum() throws Exception {
        // Three frames at 100 ms played once last 300 ms; only the last frame is stretched, to 900
        // for Facebook (1100 ms in all) and to 2900 for Instagram (3100 ms, the minimum the
        // Instagram test checks).
        project.setSpeed(SpeedMode.FIXED_DELAY, 100);
        project.setRepeat(1);
        resave();
        HyperionPreferences preferences = app.getPreferences();
        // Setting the video option up front skips the dialog that asks for it, which
        // facebookVideoAsksForTheOptionThenReportsTheMissingApp exercises.
        preferences.facebookPublishOption = FacebookPublishOption.Mp4Video;
        preferences.save();
        share("com.facebook.katana");
        // This video is read from the output directory instead of from the stored results.
        assertArrayEquals(new long[] {100, 100, 900}, mp4Durations(app.getPreferences().resolveVideoOutputDirectory().listFiles()[0]));

        // Removing the first fake app leaves the next one installed as submenu item 0.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.facebook.katana", "com.facebook.katana.Share"));
        share("com.instagram.android");
        assertArrayEquals(new long[] {100, 100, 2900}, mp4Durations(stored().getResults()[0].getFile()));
    }

    @Test
    public void aGifSavedAfterAnInstagramVideoIsAGif() throws Exception {
        // At 1100 ms per frame the Instagram video is made first; the GIF saved next must still be
        // a GIF, and its file is the second result.
        project.setSpeed(SpeedMode.FIXED_DELAY, 1100);
        resave();
        share("com.instagram.android");
        Intent chooser = menu(R.id.action_save_gif);
        assertEquals("image/gif", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertTrue(stored().getResults()[1].getFile().getName().endsWith(".gif"));
    }

    @Test
    public void youTubeGetsAnMp4() throws Exception {
        Intent sent = share("com.google.android.youtube");
        assertEquals("video/mp4", sent.getType());
        // Unlike the Instagram case, this video keeps the project's 32-pixel width.
        assertEquals(32, stored().getResults()[0].getSize().width);
    }

    @Test
    public void facebookVideoAsksForTheOptionThenReportsTheMissingApp() throws Exception {
        share("com.facebook.katana");
        // With no option saved, sharing to this app asks for one; picking video and confirming
        // must store Mp4Video, and the next alert's message must mention the app.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.option_video).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(FacebookPublishOption.Mp4Video, app.getPreferences().facebookPublishOption);
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.contains("Facebook app"));
    }

    @Test
    public void projectSettingsFromTheMenuRefreshTheInfo() {
        start();
        Intent settings = menu(R.id.action_settings);
        assertEquals(ProjectSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The output size is changed on the working project, then an OK result is delivered; the
        // info line must then end with the new 64 x 64 size.
        app.getWorkingProject().getInstance().setOutputImageSize(64);
        shadowOf(publish).receiveResult(settings, Activity.RESULT_OK, null);
        String info = ((TextView) publish.findViewById(R.id.animation_info)).getText().toString();
        assertTrue(info, info.endsWith("64 x 64"));
    }
}
