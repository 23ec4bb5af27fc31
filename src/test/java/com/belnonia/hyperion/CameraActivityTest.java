/*
 * Robolectric tests of CameraActivity against a shadow camera. They cover single shots, burst and
 * time-lapse capture, stabilization, deleting shots in ImageViewerActivity, settings that persist
 * to HyperionPreferences, the battery icon, and start-up failure. Each test opens the activity
 * through start(), which writes the mode and first-run flags to the preferences and then builds
 * the activity as though it was called for a result. Tests drive it by clicking views and menu
 * items, hand it preview frames with frame() or a taken picture with jpeg(), and read the returned
 * photos through done(). setUpCamera resets the CameraWrapper singleton and makes AsyncTask work
 * run inline, so each saved photo exists as soon as its callback returns.
 */
package com.belnonia.hyperion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnonia.hyperion.app.CameraActivity;
import com.belnonia.hyperion.app.ImageViewerActivity;
import com.belnonia.hyperion.widget.CameraModeActionView;
import com.belnonia.hyperion.widget.CameraPreview;
import com.belnonia.hyperion.widget.MillisPicker;
import com.belnonia.hyperion.widget.ReferenceGrid;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

public class CameraActivityTest extends HyperionTestCase {

    @Before
    public void setUpCamera() {
        // Robolectric reports no camera unless the feature is set; camera id 0 is registered so
        // the activity can open it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // A fresh camera singleton per test; photos are saved as soon as they arrive.
        ReflectionHelpers.setStaticField(CameraWrapper.class, "mInstance", null);
        // Runnable::run executes each AsyncTask on the thread that submits it, instead of on a
        // background pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ActivityController<CameraActivity> start(CameraWrapper.Mode mode, boolean firstTime) {
        HyperionPreferences preferences = app.getPreferences();
        preferences.cameraMode = mode;
        preferences.showCameraTutorial = firstTime;
        // Stabilization follows firstTime, so tests that pass true also start with stabilization
        // on and the tutorial flag set.
        preferences.cameraStabilizationEnabled = firstTime;
        preferences.save();
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class);
        // Started for result, as AddPhotosFlyout does.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app, "com.belnonia.hyperion.app.MainActivity"));
        controller.setup();
        idle(100);
        return controller;
    }

    /**
     * The camera the wrapper singleton opened; each test gets a fresh one because setUpCamera
     * clears the singleton.
     */
    private static Camera camera() {
        return CameraWrapper.getInstance().getCamera();
    }

    /** The camera hands over a preview frame (NV21 at its 640x480 preview size). */
    private static void frame() {
        // 640 * 480 luma bytes plus half as many chroma bytes gives 460800 bytes, all zero, which
        // is a valid NV21 frame of that size.
        frame(new byte[640 * 480 * 3 / 2]);
    }

    private static void frame(byte[] data) {
        // The shadow hands the bytes to the activity's preview callback, and idle then runs
        // whatever that callback posted to the main looper.
        shadowOf(camera()).invokePreviewCallback(data);
        shadowMainLooper().idle();
    }

    /** An NV21 frame: dark grey, with a light 160 x 120 square whose corner is at (x, y). */
    private static byte[] nv21(int x, int y) {
        // Every byte starts at 128, the neutral chroma value, so only the luma plane written below
        // sets the picture's brightness.
        byte[] data = new byte[640 * 480 * 3 / 2];
        Arrays.fill(data, (byte) 128);
        for (int i = 0; i < 640 * 480; i++)
            data[i] = (byte) (i % 640 >= x && i % 640 < x + 160 && i / 640 >= y && i / 640 < y + 120 ? 220 : 40);
        return data;
    }

    /** The same picture as a JPEG frame. */
    private static byte[] jpeg(int x, int y) {
        // Draws the same dark picture with its light square in ARGB and compresses it at JPEG
        // quality 90, for tests that use JPEG previews.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 40, 40));
        Paint light = new Paint();
        light.setColor(Color.rgb(220, 220, 220));
        new Canvas(picture).drawRect(x, y, x + 160, y + 120, light);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The camera hands over the JPEG of the picture it was asked to take. */
    private static void jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The picture's content does not matter here; an 8x8 bitmap only needs to yield valid JPEG
        // bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Reads the JPEG callback that the shadow camera kept from takePicture and calls it
        // directly, as the camera would once the picture is ready.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera(), "mJpegCallback");
        callback.onPictureTaken(out.toByteArray(), camera());
        shadowMainLooper().idle();
    }

    private static ArrayList<Uri> done(Activity activity) {
        // Presses Done and checks for an OK result carrying the camera-photos action, then returns
        // the photo Uris from EXTRA_STREAM.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("com.belnonia.hyperion.camera-photos", result.getAction());
        return result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void singleShotIsReturnedToTheCaller() {
        CameraActivity activity = start(CameraWrapper.Mode.SINGLE, false).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        jpeg();

        ArrayList<Uri> photos = done(activity);
        assertEquals(1, photos.size());
        // The single returned Uri must open as a valid Photo, so the JPEG was saved to that Uri.
        assertTrue(new Photo(photos.get(0)).isValid());
    }

    @Test
    public void aSingleShotStartsTheStoppedPreviewAgain() {
        CameraActivity activity = start(CameraWrapper.Mode.SINGLE, false).get();
        // The preview's surface exists, as on a device, and the preview is stopped.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Replaces the shadow view's holder field by reflection so that getSurface returns a real
        // Surface, which the preview needs to start again.
        ReflectionHelpers.setField(Shadow.extract(activity.findViewById(R.id.preview)), "fakeSurfaceHolder",
                new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return surface;
                    }
                });
        activity.findViewById(R.id.btn_shutter).performClick();
        jpeg();
        // After the picture arrives, the preview must be running again.
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void burstSavesOneFramePerInterval() {
        CameraActivity activity = start(CameraWrapper.Mode.BURST, false).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        frame();
        idle(300);
        frame(); // within the 500 ms interval: skipped
        idle(200);
        // 300 + 200 = 500 ms after the first saved frame the interval has passed, so this frame is
        // the second one saved.
        frame();
        // A second press stops the burst.
        activity.findViewById(R.id.btn_shutter).performClick();
        assertFalse(CameraWrapper.getInstance().isRecording());

        assertEquals(2, done(activity).size());
    }

    @Test
    public void stoppingABurstKeepsTheFrameStillBeingSaved() {
        CameraActivity activity = start(CameraWrapper.Mode.BURST, false).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        // This frame is saved in the background, and only once the burst has been stopped.
        ShadowPausedAsyncTask.overrideExecutor(save -> new Thread(() -> {
            while (CameraWrapper.getInstance().isRecording())
                LockSupport.parkNanos(1_000_000);
            save.run();
        }).start());
        frame();
        // Only the single frame below goes through the delayed executor; inline execution is
        // restored before the burst is stopped.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.btn_shutter).performClick();
        shadowMainLooper().idle();

        // The frame still being saved when the burst stopped is counted and returned.
        assertEquals("1 photo", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(1, done(activity).size());
    }

    @Test
    public void burstOfTexturedFramesIsStabilizedAndKept() {
        // firstTime is true, which also turns stabilization on.
        CameraActivity activity = start(CameraWrapper.Mode.BURST, true).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        frame(nv21(240, 180));
        idle(500);
        // The square has moved 24 px right and 12 px down, as if the camera shook; after the full
        // 500 ms interval this second frame is saved too.
        frame(nv21(264, 192));
        activity.findViewById(R.id.btn_shutter).performClick();

        assertEquals(2, done(activity).size());
    }

    @Test
    public void stabilizedJpegFrameIsSavedAligned() {
        // The shadow camera now reports JPEG previews, so frames arrive as JPEG bytes instead of
        // NV21.
        Camera.open(0).getParameters().setPreviewFormat(ImageFormat.JPEG);
        CameraActivity activity = start(CameraWrapper.Mode.BURST, true).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        frame(jpeg(240, 180));
        idle(500);
        frame(jpeg(264, 192));

        // The first square covers x 240..399 and y 180..299, and the shifted one covers x 264..423
        // and y 192..311, so (250, 185) lies only in the first square and (410, 305) only in the
        // shifted one.
        Bitmap second = BitmapFactory.decodeFile(done(activity).get(1).getPath());
        assertEquals(220, Color.red(second.getPixel(250, 185)), 16); // in the first square, not the shifted one
        assertEquals(40, Color.red(second.getPixel(410, 305)), 16); // in the shifted square only
    }

    @Test
    public void timeLapseCountsDownToTheNextPhoto() {
        CameraActivity activity = start(CameraWrapper.Mode.TIME_LAPSE, false).get();
        activity.findViewById(R.id.btn_shutter).performClick();
        // The first frame after the shutter press is saved and starts the countdown.
        frame();
        idle(2000);
        // This frame arrives 2 s later, inside the interval, so it is not saved. The expected
        // "next in 3 s" corresponds to a 5 s interval.
        frame();

        assertEquals("1 photo, next in 3 s", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals(1, done(activity).size());
        // Pressing Done also ends the time-lapse recording.
        assertFalse(CameraWrapper.getInstance().isRecording());
    }

    @Test
    public void timeLapseGoesOnByTheAlarmWhenTheScreenIsLeft() {
        ActivityController<CameraActivity> controller = start(CameraWrapper.Mode.TIME_LAPSE, false);
        controller.get().findViewById(R.id.btn_shutter).performClick();
        // One photo is taken on screen before the activity is paused and stopped, as when the user
        // leaves it.
        frame();
        controller.pause().stop();

        final List<Intent> broadcasts = new ArrayList<>();
        // Collects the camera-photos broadcasts that the activity started by the alarm sends with
        // its shot.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.belnonia.hyperion.camera-photos"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        idle(5000);
        // Once the interval has passed, the pending alarm is fired; it starts
        // CameraTimeLapseService.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowMainLooper().idle();
        // Robolectric only records a started service, so the service is built and its intent is
        // handled here directly.
        Robolectric.buildService(CameraTimeLapseService.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());

        // The service starts the camera activity, which is built from that recorded intent.
        ActivityController<CameraActivity> byAlarm = Robolectric.buildActivity(CameraActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        frame();
        // After taking one shot, the activity started by the alarm finishes and broadcasts that
        // shot instead of returning a result.
        assertTrue(byAlarm.get().isFinishing());
        assertEquals(1, broadcasts.get(0).<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        byAlarm.pause();
        assertTrue(CameraWrapper.getInstance().isRecording());
        // Leaving that screen keeps recording on, with one alarm scheduled for the next shot.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void shotDeletedInReviewLeavesTheResult() {
        ActivityController<CameraActivity> controller = start(CameraWrapper.Mode.SINGLE, false);
        controller.get().findViewById(R.id.btn_shutter).performClick();
        jpeg();
        ArrayList<Uri> shots = deleteShownShotInReview(controller, false);

        // The deleted shot's file is gone, and Done returns no photos.
        assertFalse(new File(shots.get(0).getPath()).exists());
        assertEquals(0, done(controller.get()).size());
    }

    @Test
    public void oneOfSeveralShotsDeletedInReviewLeavesTheResult() {
        ActivityController<CameraActivity> controller = start(CameraWrapper.Mode.SINGLE, false);
        CameraActivity activity = controller.get();
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.btn_shutter).performClick();
            jpeg();
        }
        ArrayList<Uri> shots = deleteShownShotInReview(controller, false); // the last shot, shown first

        assertEquals("2 photos", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // The two shots that remain come back in the order they were taken.
        assertEquals(shots.subList(0, 2), done(activity));
    }

    @Test
    public void aShotDeletedInReviewStaysDeletedAfterThePhoneIsTurned() {
        ActivityController<CameraActivity> controller = start(CameraWrapper.Mode.SINGLE, false);
        for (int i = 0; i < 3; i++) {
            controller.get().findViewById(R.id.btn_shutter).performClick();
            jpeg();
        }
        // This time the viewer is recreated after the delete, so the deletion must survive the
        // viewer's saved state.
        ArrayList<Uri> shots = deleteShownShotInReview(controller, true);

        assertEquals("2 photos", ((TextView) controller.get().findViewById(R.id.status)).getText().toString());
        assertEquals(shots.subList(0, 2), done(controller.get()));
    }

    /**
     * Opens Review, deletes the shot shown there, turns the phone if asked, goes back and hands the
     * viewer's result to the camera; the shots reviewed.
     */
    private static ArrayList<Uri> deleteShownShotInReview(ActivityController<CameraActivity> controller, boolean turn) {
        CameraActivity activity = controller.get();
        activity.findViewById(R.id.btn_review).performClick();
        // The Intent that Review started for a result; it lists the shots in EXTRA_STREAM.
        Intent review = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Copied so that the list returned to the test does not change when the viewer deletes a
        // shot.
        ArrayList<Uri> shots = new ArrayList<>(review.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // Android hands the viewer its own copy of the list.
        Intent copy = new Intent(review).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(shots));
        // The camera is paused, as it would be while the viewer covers it.
        controller.pause();

        ActivityController<ImageViewerActivity> viewerController = Robolectric.buildActivity(ImageViewerActivity.class, copy).setup();
        shadowOf(viewerController.get()).clickMenuItem(R.id.action_delete);
        // Confirms the delete in the dialog the viewer shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        if (turn)
            viewerController.recreate();
        ImageViewerActivity viewer = viewerController.get();
        // The viewer may already be finishing after the delete; otherwise Back closes it and sets
        // its result.
        if (!viewer.isFinishing())
            viewer.onBackPressed();
        // The viewer's result is delivered to the camera as the result of the review request, and
        // the camera is then resumed.
        shadowOf(activity).receiveResult(review, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        controller.resume();
        return shots;
    }

    @Test
    public void settingsApplyToTheCameraAndAreKept() {
        ActivityController<CameraActivity> controller = start(CameraWrapper.Mode.SINGLE, true);
        CameraActivity activity = controller.get();
        ((CameraModeActionView) activity.findViewById(R.id.action_mode)).setMode(CameraWrapper.Mode.BURST);
        ((Spinner) activity.findViewById(R.id.flash)).setSelection(1);
        idle(100);
        shadowOf(activity).clickMenuItem(R.id.action_crop_mask);
        shadowOf(activity).clickMenuItem(R.id.action_interval);
        ((MillisPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setValue(2000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();
        activity.findViewById(R.id.btn_shutter).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_stabilization);
        shadowOf(activity).clickMenuItem(R.id.action_adjust_grid);

        // Stabilization was on because firstTime is true, so the toggle turns it off and shows the
        // stabilization tip.
        assertFalse(CameraWrapper.getInstance().isStabilizationEnabled());
        assertTrue(((ReferenceGrid) activity.findViewById(R.id.reference_grid)).isAdjustGrid());
        assertEquals("on", camera().getParameters().getFlashMode());
        assertEquals(2000, CameraWrapper.getInstance().getMillisPerFrame());
        assertEquals(View.GONE, activity.findViewById(R.id.crop_mask).getVisibility());
        assertEquals(app.getString(R.string.camera_stabilization_tip), ShadowToast.getTextOfLatestToast());
        HyperionPreferences kept = app.getPreferences();
        // Every setting is written to the preferences, and both the tutorial flag and the tip flag
        // are cleared once they have been shown.
        assertEquals(CameraWrapper.Mode.BURST, kept.cameraMode);
        assertEquals("on", kept.cameraFlash);
        assertEquals(2000, kept.cameraBurstSpeed);
        assertFalse(kept.cameraShowCropMask);
        assertFalse(kept.cameraStabilizationEnabled);
        assertFalse(kept.showCameraTutorial);
        assertFalse(kept.showCameraStabilizationTip);
    }

    @Test
    public void cameraGetsStabilizationOnAndAPreviewFormatItSupports() {
        // A camera that has video stabilization, previews in NV21 and takes JPEG or RGB 565 pictures.
        Camera.Parameters hardware = Camera.open(0).getParameters();
        // "yuv420sp" is the Camera API's parameter name for NV21, so NV21 is the only preview
        // format the camera lists.
        hardware.set("video-stabilization-supported", "true");
        hardware.set("preview-format-values", "yuv420sp");
        hardware.set("picture-format-values", "jpeg,rgb565");
        hardware.set("preview-size-values", "640x480");
        CameraPreview preview = (CameraPreview) start(CameraWrapper.Mode.SINGLE, false).get().findViewById(R.id.preview);
        // The system reports the preview's surface, in RGB 565.
        Surface surface = new Surface(new SurfaceTexture(0));
        // A proxy holder returns the real surface for getSurface and forwards every other call to
        // the preview's own holder.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("getSurface") ? surface : method.invoke(preview.getHolder(), args));
        // Calls surfaceChanged directly, as the system would, with an RGB 565 surface of 640x480.
        preview.surfaceChanged(holder, PixelFormat.RGB_565, 640, 480);

        assertTrue(camera().getParameters().getVideoStabilization());
        // The preview format must be NV21 even though the surface is RGB 565, because NV21 is the
        // only format the camera lists.
        assertEquals(ImageFormat.NV21, camera().getParameters().getPreviewFormat());
    }

    @Test
    public void theBatteryIconKeepsTheChargeWhenTheChargerIsUnplugged() {
        // Sent as a sticky broadcast before start, so the activity can read a charge of 20 out of
        // 100 while discharging as soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 100));
        CameraActivity activity = start(CameraWrapper.Mode.SINGLE, false).get();
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        idle();
        ImageView icon = find(activity.findViewById(R.id.battery), ImageView.class);
        // A charge of 20 out of 100 stays shown as low after the charger is unplugged.
        assertEquals(R.drawable.ic_battery_low, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void timeLapseIntervalCarriesSecondsPastAFullHour() {
        HyperionPreferences preferences = app.getPreferences();
        // 59 min 59 s, which is 3599000 ms.
        preferences.cameraTimeLapseSpeed = (59 * 60 + 59) * 1000L;
        preferences.save();
        CameraActivity activity = start(CameraWrapper.Mode.TIME_LAPSE, false).get();
        shadowOf(activity).clickMenuItem(R.id.action_interval);
        NumberPicker seconds = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.seconds);
        seconds.setValue(0);
        // NumberPicker.setValue does not notify its listener, so the wrap from 59 to 0 is reported
        // to the listener by hand.
        shadowOf(seconds).getOnValueChangeListener().onValueChange(seconds, 59, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // The wrap carries into the minutes: 59:59 becomes 60:00, which is 3600 * 1000 ms.
        assertEquals(3600 * 1000L, app.getPreferences().cameraTimeLapseSpeed);
    }

    @Test
    public void noCameraEndsTheScreen() {
        // With no camera registered, opening the camera fails, so the activity shows a message and
        // finishes.
        ShadowCamera.clearCameraInfo();
        CameraActivity activity = start(CameraWrapper.Mode.SINGLE, false).get();
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.message_camera_start_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theViewerShowsASharedContentImagesName() {
        Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.parse("content://media/external/images/media/7"))));
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shared).setup().get();
        // For this content Uri the info line is expected to show 7, the Uri's last path segment.
        assertEquals("7", ((TextView) viewer.findViewById(R.id.image_info)).getText().toString());
    }
}
