/*
 * Holds one shared camera and turns it into a photo source in three modes: a single shot through
 * takePicture, or preview frames kept at most once per mMillisPerFrame for burst and time-lapse,
 * with time-lapse able to run from alarms while in the background. A camera must be acquired with
 * createCameraInstance before start, stop or the parameter methods work, and releaseCamera undoes
 * that. Captured bytes flow from CameraCallback into savePictureAsync, which keeps at most three
 * AsyncTasks in flight; each decodes the frame, may align it to a reference frame with OpenCV, and
 * writes a JPEG file. Listener calls made through CameraListenerList run on the thread of its
 * Handler.
 */
package com.belnonia.hyperion;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.belnonia.StreamUtils;
import com.belnonia.ValidationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * Provides an easy wrapper around the native Android camera hardware.
 */
public class CameraWrapper {

	/**
	 * Type codes accepted by getOutputMediaFile, which maps each to a file name prefix and
	 * extension; any other value gets IllegalArgumentException.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_TEXT = 3;

	/**
	 * Number of int arrays cycled through when converting NV21 previews; start lets only the first
	 * one fail fatally, and savePicture skips any left null.
	 */
	private static final int RGB_BUFFERS = 1;
	/**
	 * Size of the scratch array handed to BitmapFactory as inTempStorage; savePicture allocates it
	 * once, lazily, and every later save reuses it.
	 */
	private static final int DECODE_BUFFER_SIZE = 16384;
	/**
	 * Total milliseconds stop waits for all queued saves together, not per task.
	 */
	private static final long WAIT_FOR_FINISH_TIMEOUT = 5000;

	/**
	 * savePicture loops this many times, and only an OutOfMemoryError leads to another pass, so 2
	 * means one retry after a garbage collection.
	 */
	private static final int SAVE_ATTEMPTS = 2;
	@NonNull
	private static final String LOG_TAG = "Camera";
	/**
	 * Created lazily by getInstance; the private constructor leaves that method as the only way to
	 * get a wrapper.
	 */
	private static CameraWrapper mInstance;

	/**
	 * Defaults to true; changing it through setStabilizationEnabled drops the reference frame, so
	 * the next frame becomes the new reference.
	 */
	private boolean mStabilizationEnabled;

	/**
	 * When set in TIME_LAPSE mode, start schedules alarms instead of running the preview callback;
	 * setRunInBackground moves a running time-lapse between the two.
	 */
	private boolean mRunInBackground;

	/**
	 * Rotation in degrees computed by CameraCallback.onOrientationChanged; savePicture reads it
	 * under the object lock and writes it into EXIF for preview frames.
	 */
	private int mRotation;

	private Mode mMode = Mode.SINGLE;

	/**
	 * Id given to Camera.open, reused by onOrientationChanged to look up the sensor's facing and
	 * mounting angle.
	 */
	private int mCameraId;
	@Nullable private Camera mCamera;
	/**
	 * Filled by the first getParameters call and cleared by invalidateParameters; callers edit
	 * this same object and push it back through setParameters.
	 */
	@Nullable private Camera.Parameters mCachedParameters;

	/**
	 * Minimum gap between kept preview frames and the alarm interval in time-lapse; zero or less
	 * makes onPreviewFrame keep every frame.
	 */
	private long mMillisPerFrame;
	private int mCaptureQuality;

	@Nullable private OrientationEventListener mOrientationListener;

	private final CameraListenerList mCameraListeners = new CameraListenerList();

	/**
	 * True from a successful start until stop, or until a takePicture result has been saved;
	 * listeners hear only real changes through setRecording.
	 */
	private boolean mRecording;
	/**
	 * Guarded by the object lock; set by startPreview, cleared by stopPreview and releaseCamera.
	 */
	private boolean mPreviewRunning;

	/**
	 * Copied from the parameters in start under the object lock, and read by savePicture under the
	 * same lock to pick the decode path for preview frames.
	 */
	private int mPreviewFormat;
	private Camera.Size mPreviewSize;
	/**
	 * Incremented before use, so with one buffer the index is always 0.
	 */
	private int mRgbBufferIndex;
	@Nullable private byte[] mDecodeBuffer;

	/**
	 * Allocated in start only for NV21 previews, one int per pixel, and nulled in stop.
	 */
	private int[][] mRgbBuffers;

	/**
	 * One callback object for takePicture results and preview frames; it also holds
	 * mLastFrameTime, which paces frames and alarms.
	 */
	private final CameraCallback mListener = new CameraCallback();

	/**
	 * The three stabilization Mats are guarded by mStabLock and freed by deleteStabBuffers.
	 */
	@Nullable private Mat mRefFrameBuffer;
	@Nullable private Mat mStabInputFrameBuffer;
	@Nullable private Mat mStabOutputFrameBuffer;
	private final Object mStabLock = new Object();

	private static final int MAX_ASYNC_FRAMES = 3;
	/**
	 * offer fails once three save tasks are pending, and savePictureAsync then drops the frame
	 * instead of waiting.
	 */
	private final LinkedBlockingQueue<AsyncTask<SavePictureArgs, Void, Uri>> mSaveAsyncQueue = new LinkedBlockingQueue<>(MAX_ASYNC_FRAMES);

	/**
	 * Synchronized so concurrent first calls end up with the same instance.
	 */
	@NonNull
	public static synchronized CameraWrapper getInstance() {
		if (mInstance == null) {
			mInstance = new CameraWrapper();
		}
		return mInstance;
	}

	/**
	 * Defaults: JPEG quality 75, stabilization on, one frame per 1000 ms.
	 */
	private CameraWrapper() {
		mCaptureQuality = 75;
		mStabilizationEnabled = true;
		mMillisPerFrame = 1000;
	}

	/**
	 * Tries to acquire a Camera instance.
	 */
	@Nullable
	public Camera createCameraInstance(@NonNull Context context, int cameraId) throws HyperionException {
		// Without the camera feature or any camera, the current mCamera, possibly null, is
		// returned and nothing is opened.
		if (!isCameraSupported(context)) {
			return mCamera;
		}
		try {
			final Camera camera = Camera.open(cameraId);
			mCameraId = cameraId;
			mCamera = camera;
			// Cleared right after the new camera is stored so getParameters reads this camera, not
			// a cache from an earlier one.
			invalidateParameters();
			Camera.Parameters parameters = getParameters();

			// Hardware video stabilization is turned on only when the driver reports the string
			// "true" under this key.
			if ("true".equals(parameters.get("video-stabilization-supported"))) {
				parameters.set("video-stabilization", "true");
			}

			setParameters(parameters);

			// broadcast our orientation to the hardware so it knows how to rotate the jpeg buffer
			final OrientationEventListener orientationListener = getOrientationListener(context);
			if (orientationListener.canDetectOrientation()) {
				orientationListener.enable();
			}
		} catch (Exception e) {
			// Any failure, such as Camera.open throwing because the camera is in use, becomes a
			// HyperionException with the cause attached.
			throw new HyperionException("Can't acquire camera", e);
		}
		return mCamera;
	}

	public boolean isCameraSupported(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) && getNumberCameras() > 0;
	}

	public int getNumberCameras() {
		return Camera.getNumberOfCameras();
	}

	public int getCameraId() {
		return mCameraId;
	}

	public void releaseCamera() {
		// stop any image save tasks that are still left in the queue
		List<AsyncTask<SavePictureArgs, Void, Uri>> remaining = new ArrayList<>(MAX_ASYNC_FRAMES);
		// Tasks move to a local list first, so the loop works on a snapshot while each task's
		// onCancelled removes itself from the now-empty queue.
		mSaveAsyncQueue.drainTo(remaining);
		for (AsyncTask<SavePictureArgs, Void, Uri> task : remaining) {
			task.cancel(true);
		}

		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		synchronized (this) {
			mPreviewRunning = false;
		}

		// Cached parameters belong to the released camera, so they are dropped.
		invalidateParameters();

		// Disabled rather than cleared, so getOrientationListener reuses it when a camera is
		// acquired again.
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
	}

	@NonNull
	public Mode getMode() {
		return mMode;
	}

	public void setMode(@NonNull Mode mode) {
		mMode = mode;
	}

	/**
	 * Returns false without a camera or on any exception. SINGLE only clears the recording flag.
	 * BURST and TIME_LAPSE cancel the alarm, stop the preview and its callback, wait for queued
	 * saves, then free the decode and stabilization buffers.
	 */
	public boolean stop(@NonNull Context context) {
		if (!hasCamera()) {
			return false;
		}
		try {
			switch (mMode) {
				case SINGLE:
					setRecording(false);
					break;

				case BURST:
				case TIME_LAPSE:
					Camera camera = getCamera();
					cancelAlarm(context);
					if (isPreviewRunning()) {
						stopPreview();
					}
					camera.setPreviewCallback(null);
					setRecording(false);
					final List<AsyncTask<SavePictureArgs, Void, Uri>> remaining = new ArrayList<>(MAX_ASYNC_FRAMES);
					mSaveAsyncQueue.drainTo(remaining);
					// The deadline is shared: with a 5000 ms budget, if the first task takes 3000
					// ms the second waits at most 2000 ms, and once the budget is used up every
					// remaining task is cancelled.
					long startTime = now();
					for (AsyncTask<SavePictureArgs, Void, Uri> task : remaining) {
						final long timeout = WAIT_FOR_FINISH_TIMEOUT - (now() - startTime);
						if (timeout <= 0 || task.getStatus() == AsyncTask.Status.FINISHED) {
							task.cancel(true);
						} else {
							try {
								task.get(timeout, TimeUnit.MILLISECONDS);
							} catch (Exception e) {
								task.cancel(true);
							}
						}
					}
					// Nulled under the object lock because savePicture reads them under the same
					// lock.
					synchronized (this) {
						mRgbBuffers = null;
						mDecodeBuffer = null;
					}
					deleteStabBuffers();
					break;
				default:
			}
			return true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to stop camera in " + mMode + " mode", e);
			return false;
		}
	}

	public boolean hasCamera() {
		return mCamera != null;
	}

	@NonNull
	public Camera getCamera() {
		if (mCamera == null) {
			throw new IllegalStateException("No camera has been acquired yet.");
		}
		return mCamera;
	}

	/**
	 * Calls made through CameraListenerList run on its Handler's thread. isPreview is true for
	 * frames from the preview stream and false for takePicture results.
	 */
	public interface CameraListener {
		void onGotPhoto(@NonNull Uri imageFile, boolean isPreview);

		void onSavingPhoto(boolean isPreview);

		void onSavingPhotoCancelled(boolean isPreview);

		void onRecordingChanged(boolean recording);

		void onPreviewStart();

		void onPreviewStop();
	}

	/**
	 * Removing first keeps each listener registered once, so adding it again moves it to the end
	 * of the call order.
	 */
	public void addCameraListener(@NonNull CameraListener cameraListener) {
		synchronized (mCameraListeners) {
			mCameraListeners.remove(cameraListener);
			mCameraListeners.add(cameraListener);
		}
	}

	public void removeCameraListener(@NonNull CameraListener cameraListener) {
		synchronized (mCameraListeners) {
			mCameraListeners.remove(cameraListener);
		}
	}

	/**
	 * Returns -1 when not recording, and 0 in SINGLE mode or before the first frame; otherwise the
	 * time left in the interval. Example: last frame at 10000 ms, interval 1000, now 10400 gives
	 * 600; a late frame gives a negative value.
	 */
	public long getMillisUntilNextPicture() {
		long result = 0;
		if (!isRecording()) {
			result = -1;
		} else if (mMode != Mode.SINGLE) {
			final long lastFrameTime = mListener.mLastFrameTime;
			if (lastFrameTime != 0) {
				final long time = now();
				result = lastFrameTime + mMillisPerFrame - time;
			}
		}
		return result;
	}

	public boolean isRecording() {
		return mRecording;
	}

	private void setRecording(boolean recording) {
		if (mRecording != recording) {
			mRecording = recording;
			mCameraListeners.onRecordingChanged(recording);
		}
	}

	/**
	 * Shares the object lock with isPreviewRunning; throws IllegalStateException through getCamera
	 * when no camera is held.
	 */
	public synchronized void stopPreview() {
		getCamera().stopPreview();
		mPreviewRunning = false;
		mCameraListeners.onPreviewStop();
	}

	public boolean start(@NonNull Context context) {
		return start(context, true);
	}

	/**
	 * The frame time is stamped before the asynchronous capture; the last argument is the JPEG
	 * callback, so the image arrives in onPictureTaken and is saved with isPreview false.
	 */
	public void takeOne() {
		mListener.mLastFrameTime = now();
		getCamera().takePicture(null, null, null, mListener);
	}

	public synchronized void startPreview() {
		getCamera().startPreview();
		mPreviewRunning = true;
		mCameraListeners.onPreviewStart();
	}

	public boolean isStabilizationEnabled() {
		return mStabilizationEnabled;
	}

	public void setStabilizationEnabled(boolean stabilizationEnabled) {
		if (mStabilizationEnabled != stabilizationEnabled) {
			mStabilizationEnabled = stabilizationEnabled;
			deleteStabBuffers();
		}
	}

	/**
	 * Creates a not yet existing file for saving an image, video or text image.
	 */
	@NonNull
	public synchronized File getOutputMediaFile(int type) throws IOException {
		// The directory comes from the application preferences; only a free name is chosen here,
		// and the file is created later by the writer.
		File mediaStorageDir = HyperionApplication.getLastInstance().getPreferences().resolveImageOutputDirectory();

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String prefix;
		String extension;
		switch (type) {
			case MEDIA_TYPE_IMAGE:
				prefix = "IMG_";
				extension = ".jpg";
				break;
			case MEDIA_TYPE_VIDEO:
				prefix = "VID_";
				extension = ".mp4";
				break;
			case MEDIA_TYPE_TEXT:
				prefix = "TXT_";
				extension = ".png";
				break;
			default:
				throw new IllegalArgumentException("Invalid media type.");
		}
		int i = 0;
		File result = new File(String.format("%s%s%s%s%s", mediaStorageDir.getPath(), File.separator, prefix, timeStamp, extension));
		// Several frames within one second share a timestamp, so a counter suffix is raised until
		// a name is free: IMG_<stamp>.jpg, then IMG_<stamp>_1.jpg, IMG_<stamp>_2.jpg.
		while (result.exists()) {
			result = new File(String.format("%s%s%s%s_%d%s", mediaStorageDir.getPath(), File.separator, prefix, timeStamp, ++i, extension));
		}
		return result;
	}

	public long getMillisPerFrame() {
		return mMillisPerFrame;
	}

	public void setMillisPerFrame(long millisPerFrame) {
		this.mMillisPerFrame = millisPerFrame;
	}

	public synchronized boolean isPreviewRunning() {
		return mPreviewRunning;
	}

	public int getCaptureQuality() {
		return mCaptureQuality;
	}

	public void setCaptureQuality(int captureQuality) {
		// Only negative values are checked here; Bitmap.compress itself takes 0 to 100.
		ValidationUtils.nonNegative(captureQuality, "captureQuality");
		mCaptureQuality = captureQuality;
	}

	public boolean isRunInBackground() {
		return mRunInBackground;
	}

	/**
	 * Only a recording TIME_LAPSE session is moved. Going to the background stops the preview,
	 * schedules the next alarm and sets recording again, since stop cleared it. Coming back
	 * restarts the preview without resetting mLastFrameTime, so pacing continues from the last
	 * frame. With a null context only the flag changes.
	 */
	public void setRunInBackground(@Nullable Context context, boolean runInBackground) {
		final boolean change = runInBackground != mRunInBackground;
		mRunInBackground = runInBackground;
		if (context != null && change) {
			if (isRecording()) {
				if (mMode == Mode.TIME_LAPSE) {
					stop(context);
					if (runInBackground) {
						Log.d(LOG_TAG, "moving timelapse into background service");
						createNextAlarm(context);
						setRecording(true);
					} else {
						Log.d(LOG_TAG, "moving timelapse from background service");
						start(context, false);
					}
				}
			}
		}
	}

	/**
	 * Invalidates the {@link Camera#getParameters()}.  This will result in them being re-read
	 * from hardware on the next request to them.
	 */
	public synchronized void invalidateParameters() {
		mCachedParameters = null;
	}

	/**
	 * Returns the parameters of the Camera instance.  They will be read only once.
	 */
	@NonNull
	public synchronized Camera.Parameters getParameters() {
		// A read failure is swallowed. If nothing was ever cached, the method throws
		// IllegalStateException; with no camera but an earlier cache, that cache is returned.
		if (mCamera != null) {
			if (mCachedParameters != null) {
				return mCachedParameters;
			}
			try {
				mCachedParameters = mCamera.getParameters();
			} catch (Exception ignore) {
			}
		}
		if (mCachedParameters == null) {
			throw new IllegalStateException("No camera parameters can be read at this time.");
		}
		return mCachedParameters;
	}

	/**
	 * Sets the parameters based on the last call to {@link #getParameters()}.
	 *
	 * @return true if the parameters were successfully set.
	 */
	public synchronized boolean setParameters() {
		// Pushes the cached object back, so callers edit the instance from getParameters in place;
		// false when nothing is cached or the camera refuses it.
		return mCachedParameters != null && setParameters(mCachedParameters);
	}

	/**
	 * Sets the parameters of the Camera instance.
	 *
	 * @return true if the parameters were set successfully.
	 */
	public synchronized boolean setParameters(@NonNull Camera.Parameters parameters) {
		if (mCamera != null) {
			try {
				mCamera.setParameters(parameters);
				return true;
			} catch (Exception e) {
				Log.w(LOG_TAG, "failed to set parameters", e);
			}
		}
		return false;
	}

	@NonNull
	private OrientationEventListener getOrientationListener(@NonNull final Context context) {
		// Built once and bound to the first context passed; later calls return it even for another
		// context.
		if (mOrientationListener == null) {
			mOrientationListener = new OrientationEventListener(context) {
				@Override
				public void onOrientationChanged(int orientation) {
					mListener.onOrientationChanged(orientation);
				}
			};
		}
		return mOrientationListener;
	}

	private void cancelAlarm(@NonNull Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling matches the PendingIntent from createAlarmIntent, so it removes the alarm set
		// by createNextAlarm.
		alarmManager.cancel(createAlarmIntent(context));
	}

	private void createNextAlarm(@NonNull Context context) {
		PendingIntent pi = createAlarmIntent(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		final long lastFrameTime = mListener.mLastFrameTime;
		final long now = now();
		final long interval = mMillisPerFrame;
		// One interval after the last frame, or now if no frame has been taken yet. Example: last
		// frame at 20000 ms and interval 5000 give 25000; a time already past makes the alarm fire
		// at once.
		final long next = lastFrameTime == 0 ? now : lastFrameTime + interval;
		Log.d(LOG_TAG, "next alarm in " + (next - now) / 1000 + "s");
		// setExact exists only from API 19; from that level on, set may be deferred by the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setAlarm19(pi, alarmManager, next);
		} else {
			setAlarm(pi, alarmManager, next);
		}
	}

	private void setAlarm(PendingIntent pi, AlarmManager alarmManager, long next) {
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pi);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setAlarm19(PendingIntent pi, AlarmManager alarmManager, long next) {
		alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pi);
	}

	private PendingIntent createAlarmIntent(@NonNull Context context) {
		Intent intent = new Intent(context, CameraTimeLapseReceiver.class);
		// The same receiver class and request code 0 give the same PendingIntent on every call,
		// which both scheduling and cancelling rely on.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Starts up the camera using current mode.
	 * <p/>
	 * This enables the preview thread in burst and timelapse mode because it needs it to run the
	 * preview callback
	 */
	private boolean start(@NonNull Context context, boolean newRecording) {
		// newRecording false keeps mLastFrameTime, so a resumed time-lapse stays on its schedule.
		// Any failure is reported and returns false.
		boolean result = false;
		if (!hasCamera()) {
			return false;
		}
		try {
			Camera camera = getCamera();
			deleteStabBuffers();
			cancelAlarm(context);
			final OrientationEventListener orientationListener = getOrientationListener(context);
			final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final int rotation = windowManager.getDefaultDisplay().getRotation();
			// getRotation returns a quarter-turn index from 0 to 3, so times 90 gives degrees,
			// e.g. 1 gives 90; the rotation is set before the first capture.
			orientationListener.onOrientationChanged(90 * rotation);
			if (newRecording) {
				mListener.mLastFrameTime = 0;
			}
			switch (mMode) {
				case SINGLE:
					result = true;
					// Recording stays true until the JPEG is saved; onPostExecute clears it for
					// takePicture results.
					setRecording(true);
					takeOne();
					break;

				case BURST:
				case TIME_LAPSE:
					Camera.Parameters parameters = getParameters();
					synchronized (this) {
						mPreviewFormat = parameters.getPreviewFormat();
						mPreviewSize = parameters.getPreviewSize();

						// allocate our bitmap buffers
						if (mPreviewFormat == ImageFormat.NV21) {
							Log.d(LOG_TAG, "Image format is NV21 - creating conversion buffer/s");
							mRgbBuffers = new int[RGB_BUFFERS][];
							mRgbBufferIndex = 0;
							// One int per pixel, e.g. 640x480 gives 307200 ints.
							final int size = mPreviewSize.width * mPreviewSize.height;
							for (int i = 0; i < mRgbBuffers.length; i++) {
								try {
									mRgbBuffers[i] = new int[size];
								} catch (Throwable t) {
									// A failure on the first buffer is rethrown; later failures
									// are only logged, leaving null entries that savePicture
									// skips.
									if (i != 0) {
										Log.w(LOG_TAG, "Failed to allocate RGB buffer[" + i + "] of " + size + " bytes");
									} else {
										throw t;
									}
								}
							}
						}
					}

					result = true;
					setRecording(true);
					// In the background no preview runs and each alarm drives a capture through
					// the receiver. In the foreground every preview frame reaches onPreviewFrame,
					// which applies the pacing.
					if (mRunInBackground) {
						createNextAlarm(context);
					} else {
						camera.setPreviewCallback(mListener);
						startPreview();
					}

					break;
				default:
			}
		} catch (Exception e) {
			HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "failed to start camera in " + mMode + " mode", e);
			result = false;
		}
		return result;
	}

	/**
	 * Freeing native memory under mStabLock keeps stabilize from using a Mat while it is released.
	 */
	private void deleteStabBuffers() {
		synchronized (mStabLock) {
			if (mRefFrameBuffer != null) {
				mRefFrameBuffer.release();
				mRefFrameBuffer = null;
			}
			if (mStabInputFrameBuffer != null) {
				mStabInputFrameBuffer.release();
				mStabInputFrameBuffer = null;
			}
			if (mStabOutputFrameBuffer != null) {
				mStabOutputFrameBuffer.release();
				mStabOutputFrameBuffer = null;
			}
		}
	}

	/**
	 * The task enters the queue before execute, so its onDone removal finds it; when three are
	 * pending the frame is dropped and listeners are not told.
	 */
	private void savePictureAsync(@NonNull final byte[] data, final boolean isPreview) {
		final AsyncTask<SavePictureArgs, Void, Uri> asyncTask = new AsyncTask<SavePictureArgs, Void, Uri>() {
			@Override
			protected Uri doInBackground(SavePictureArgs... params) {
				return savePicture(params[0].data, params[0].isPreview);
			}

			@Override
			protected void onPreExecute() {
				// let the listeners know that the picture is being written
				mCameraListeners.onSavingPhoto(isPreview);
			}

			@Override
			protected void onPostExecute(Uri uri) {
				onDone();
				if (uri != null) {
					mCameraListeners.onGotPhoto(uri, isPreview);
				}
				// Preview frames never end recording. A takePicture result does, unless the
				// session is a background time-lapse that continues between alarms.
				if (!isPreview && (mMode != Mode.TIME_LAPSE || !mRunInBackground)) {
					setRecording(false);
				}
			}

			@Override
			protected void onCancelled() {
				onDone();
				mCameraListeners.onSavingPhotoCancelled(isPreview);
			}

			private void onDone() {
				// Removal frees a slot in the bounded queue for the next frame.
				mSaveAsyncQueue.remove(this);
			}
		};

		boolean dropping = !mSaveAsyncQueue.offer(asyncTask);
		if (dropping) {
			Log.d(LOG_TAG, "dropped frame");
		} else {
			asyncTask.execute(new SavePictureArgs(data, isPreview));
		}
	}

	@Nullable
	private Uri savePicture(@NonNull byte[] data, boolean isPreview) {
		Log.d(LOG_TAG, "savePicture()");
		Uri uri = null;
		// Returns the file's Uri, or null. A file or IO error ends the loop at once; only running
		// out of memory leads to another attempt, after System.gc.
		for (int retries = 0; retries < SAVE_ATTEMPTS; retries++) {
			try {
				File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				Bitmap bitmap = null;
				int rotation;
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(pictureFile);
					final int previewFormat;
					final Camera.Size previewSize;
					// Format, size, rotation and the shared decode buffer are read together under
					// the object lock so they match the session that produced the frame.
					synchronized (this) {
						previewFormat = mPreviewFormat;
						previewSize = mPreviewSize;
						rotation = mRotation;
						if (mDecodeBuffer == null) {
							mDecodeBuffer = new byte[DECODE_BUFFER_SIZE];
						}
					}
					if (!isPreview || previewFormat == ImageFormat.JPEG) {
						boolean stabilized = false;
						if (mStabilizationEnabled) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inTempStorage = mDecodeBuffer;
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
							// The first frame after a reset only becomes the reference, so
							// stabilize returns false and the original bytes are written.
							stabilized = stabilize(bitmap);
						}
						// A frame warped onto the reference is written as stabilized; any other
						// keeps the camera's own JPEG.
						if (stabilized) {
							bitmap.compress(Bitmap.CompressFormat.JPEG, mCaptureQuality, fos);
						} else {
							fos.write(data);
						}
					} else {
						if (previewFormat == ImageFormat.NV21) {
							int b;
							synchronized (this) {
								// Moves round-robin through the buffers and skips null ones.
								// Holding a buffer's own lock while decoding keeps two save tasks
								// from filling it at once.
								do {
									// use the next buffer and skip any buffers that haven't been created yet
									b = ++mRgbBufferIndex % mRgbBuffers.length;
								} while (mRgbBuffers[b] == null);
							}
							synchronized (mRgbBuffers[b]) {
								decodeYUV420SP(mRgbBuffers[b], data, previewSize.width, previewSize.height);
								bitmap = Bitmap.createBitmap(mRgbBuffers[b], previewSize.width, previewSize.height, Bitmap.Config.RGB_565);
							}
						} else if (previewFormat == ImageFormat.RGB_565) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inDither = true;
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inTempStorage = mDecodeBuffer;
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						} else {
							throw new IllegalArgumentException("Unexpected preview format: " + previewFormat);
						}

						// For decoded previews the result is ignored: a frame that was not warped
						// is still compressed from the decoded bitmap.
						if (mStabilizationEnabled) {
							stabilize(bitmap);
						}

						// the quality is a percentage between 0-100
						bitmap.compress(Bitmap.CompressFormat.JPEG, mCaptureQuality, fos);
					}
				} finally {
					// Recycling frees the pixel memory at once; the stream is closed even when
					// decoding or writing fails.
					if (bitmap != null) {
						bitmap.recycle();
					}
					StreamUtils.closeQuietly(fos);
				}
				// Parameters.setRotation applies to takePicture JPEGs, not to preview frames, so
				// only previews get the tag written here; rotation 0 needs none.
				if (isPreview && rotation > 0) {
					saveRotationMetadata(pictureFile, rotation);
				}
				Log.d(LOG_TAG, "wrote picture");
				uri = Uri.fromFile(pictureFile);
				break;
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, "File not found", e);
				break;
			} catch (OutOfMemoryError e) {
				// try again one more time
				if (retries < SAVE_ATTEMPTS - 1) {
					Log.w(LOG_TAG, "out of memory while saving frame - trying again");
					System.gc();
				} else {
					HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "out of memory while saving frame", e);
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "Error accessing file", e);
				break;
			}
		}
		return uri;
	}

	/**
	 * Rewrites the EXIF orientation only when it differs from the wanted rotation; Photo converts
	 * between degrees and EXIF codes. Failures are logged, and the file stays as written.
	 */
	private void saveRotationMetadata(File pictureFile, int rotation) {
		try {
			ExifInterface ei = new ExifInterface(pictureFile.toString());
			int existingOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			int existingRotation = Photo.exifOrientationToRotation(existingOrientation);
			if (existingRotation != rotation) {
				ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(Photo.rotationToExifOrientation(rotation)));
				ei.saveAttributes();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Failed to write camera orientation into photo", e);
		}
	}

	/**
	 * The first call after a reset copies the frame into the reference and returns false. Later
	 * calls estimate a rigid transform from the reference to the frame, warp the frame back and
	 * copy the result into the same bitmap. An empty estimate or an OpenCV error returns false.
	 * Holding mStabLock throughout makes concurrent saves take turns.
	 */
	private boolean stabilize(@NonNull Bitmap bitmap) throws FileNotFoundException {
		final long start = now();
		boolean success = false;
		synchronized (mStabLock) {
			if (mRefFrameBuffer == null) {
				mRefFrameBuffer = new MatOfByte();
				Utils.bitmapToMat(bitmap, mRefFrameBuffer);
				return false;
			} else {
				if (mStabInputFrameBuffer == null) {
					mStabInputFrameBuffer = new MatOfByte();
				}
				Utils.bitmapToMat(bitmap, mStabInputFrameBuffer);
				Mat affine = null;
				try {
					// With fullAffine false the estimate is limited to rotation, translation and
					// uniform scale.
					affine = Video.estimateRigidTransform(mRefFrameBuffer, mStabInputFrameBuffer, false);
					if (!affine.empty()) {
						if (mStabOutputFrameBuffer == null) {
							mStabOutputFrameBuffer = new MatOfByte();
						}
						// flag 16 = WARP_INVERSE_MAP
						Imgproc.warpAffine(mStabInputFrameBuffer, mStabOutputFrameBuffer, affine, mStabInputFrameBuffer.size(), Imgproc.WARP_INVERSE_MAP);
						Utils.matToBitmap(mStabOutputFrameBuffer, bitmap);
						success = true;
					}
				} catch (CvException e) {
					HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "error applying affine xform", e);
				} finally {
					if (affine != null) {
						affine.release();
					}
				}
			}
		}
		if (!success) {
			Log.d(LOG_TAG, "unable to apply affine xform for this frame");
		}
		Log.d(LOG_TAG, "affine xform took " + (now() - start) + "ms");
		return success;
	}

	/**
	 * NV21 layout: width*height luma bytes, then one interleaved V,U pair per 2x2 pixel block.
	 * Each pair of rows reads chroma from frameSize + (j/2)*width. Example for 4x2: frameSize 8,
	 * both rows read chroma at 8 and 10.
	 */
	private static void decodeYUV420SP(@NonNull int[] rgb, @NonNull byte[] yuv420sp, int width, int height) {
		final int frameSize = width * height;
		int yp = 0;
		for (int j = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++) {
				// Get the Y value from the yuv data
				int y = yuv420sp[yp] & 0xff;
				// Luma is offset by 16 and floored at zero before scaling.
				y -= 16;
				if (y < 0) {
					y = 0;
				}
				// Do the YUV -> RGB conversion
				if ((i & 1) == 0) {
					// Get the U and V Values once per 2x2 block
					// (more speficically every other Y-value)
					v = (yuv420sp[uvp++] & 0xff) - 128;
					u = (yuv420sp[uvp++] & 0xff) - 128;
				}
				// Integer arithmetic with 10 fractional bits: the shifts move bits 10 to 17 of
				// each channel into its ARGB byte. Example: r at 262143 becomes 0xFFFFC0 after the
				// shift by 6 and 0xFF0000 after the mask.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				// Clamp RGB values to [0,262143]
				r = r < 0 ? 0 : r > 262143 ? 262143 : r;
				g = g < 0 ? 0 : g > 262143 ? 262143 : g;
				b = b < 0 ? 0 : b > 262143 ? 262143 : b;
				// Combine ARGB888 to an integer
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
				yp++;
			}
		}
	}

	/**
	 * Both the listener registry and the dispatcher: a callback made on another thread reposts
	 * itself to the Handler, then calls each listener from a snapshot. The no-argument Handler
	 * uses the Looper of the thread that creates the wrapper, so that thread needs one.
	 */
	private class CameraListenerList extends ArrayList<CameraListener> implements CameraListener {
		private final Handler mHandler = new Handler();

		@Override
		public void onGotPhoto(@NonNull final Uri imageFile, final boolean isPreview) {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onGotPhoto(imageFile, isPreview);
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onGotPhoto(imageFile, isPreview);
				}
			}
		}

		@Override
		public void onRecordingChanged(final boolean recording) {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onRecordingChanged(recording);
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onRecordingChanged(recording);
				}
			}
		}

		@Override
		public void onSavingPhoto(final boolean isPreview) {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onSavingPhoto(isPreview);
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onSavingPhoto(isPreview);
				}
			}
		}

		@Override
		public void onSavingPhotoCancelled(final boolean isPreview) {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onSavingPhotoCancelled(isPreview);
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onSavingPhotoCancelled(isPreview);
				}
			}
		}

		@Override
		public void onPreviewStart() {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPreviewStart();
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onPreviewStart();
				}
			}
		}

		@Override
		public void onPreviewStop() {
			if (mHandler.getLooper().getThread() != Thread.currentThread()) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onPreviewStop();
					}
				});
			} else {
				for (CameraListener l : getAll()) {
					l.onPreviewStop();
				}
			}
		}

		/**
		 * A snapshot lets listeners add or remove themselves during dispatch. This uses the same
		 * monitor as addCameraListener and removeCameraListener.
		 */
		private synchronized CameraListener[] getAll() {
			return toArray(new CameraListener[size()]);
		}
	}

	private class CameraCallback implements Camera.PictureCallback, Camera.PreviewCallback {
		/**
		 * Volatile because the camera callback thread and start write it, while
		 * getMillisUntilNextPicture and createNextAlarm read it on other threads.
		 */
		private volatile long mLastFrameTime;

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data == null) {
				HyperionApplication.getLastInstance().reportCaughtException(LOG_TAG, "Dropped explicitly taken picture");
			} else {
				savePictureAsync(data, false);
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			final long time = now();
			// A frame is kept when pacing is off, when it is the first frame, or when a full
			// interval has passed. Example: interval 1000 and last frame at 5000; frames at 5600
			// and 6050 give gaps of 600 (skipped) and 1050 (kept, logged lag 50).
			if (mMillisPerFrame <= 0 || mLastFrameTime == 0 || time - mLastFrameTime >= mMillisPerFrame) {
				if (data == null) {
					Log.w(LOG_TAG, "dropped preview frame");
				} else {
					Log.d(LOG_TAG, "onPreviewFrame() - frame lag = " + (mLastFrameTime == 0 ? 0 : time - mLastFrameTime - mMillisPerFrame) + "ms");
					// Stamping the actual arrival time lets each frame's lag shift the next
					// frame's schedule.
					mLastFrameTime = time;
					savePictureAsync(data, true);
				}
			}
		}

		/**
		 * Snaps the angle to the nearest quarter turn: 50 becomes 90, 44 becomes 0 and 359 becomes
		 * 360, which the modulo folds. Back cameras add it to the sensor's mounting angle and
		 * front cameras subtract it: sensor 90 and device 90 give 180 for back, 0 for front.
		 */
		void onOrientationChanged(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return;
			}
			if (mCamera == null) {
				return;
			}
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			orientation = (orientation + 45) / 90 * 90;
			final int rotation;
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				rotation = (info.orientation - orientation + 360) % 360;
			} else {
				rotation = (info.orientation + orientation) % 360;
			}
			// Locking the wrapper keeps the update of the cached parameters and mRotation
			// consistent with savePicture's read of mRotation.
			synchronized (CameraWrapper.this) {
				Camera.Parameters parameters = getParameters();
				parameters.setRotation(rotation);
				setParameters(parameters);
				mRotation = rotation;
			}
		}
	}

	private static class SavePictureArgs {
		final boolean isPreview;
		public final byte[] data;

		/**
		 * Keeps a reference to the frame array; assignment does not copy it.
		 */
		SavePictureArgs(byte[] data, boolean isPreview) {
			this.data = data;
			this.isPreview = isPreview;
		}
	}

	/**
	 * Elapsed realtime keeps counting in deep sleep and is the ELAPSED_REALTIME_WAKEUP clock, so
	 * frame times and alarm times compare directly.
	 */
	private static long now() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Picks the path in start and stop: SINGLE uses takePicture, and the other two use the paced
	 * preview callback.
	 */
	@SuppressWarnings("JavadocReference")
	public enum Mode {
		/**
		 * Works like a standard camera
		 */
		SINGLE,

		/**
		 * Saves various photos one after another at the set delay frequency using the preview callback.
		 */
		BURST,

		/**
		 * Saves photos at the set delay frequency, using an {@link android.app.AlarmManager}
		 * when running in the background.
		 *
		 * @see com.belnonia.hyperion.CameraTimeLapseReceiver
		 */
		TIME_LAPSE
	}
}
