/*
 * Shows a dialog of photo sources and turns whatever comes back into Photo objects for a listener.
 * Each choice hides the dialog and starts an activity for a result, which the hosting activity
 * must forward to onActivityResult. Camera photos can also arrive as a local broadcast routed
 * through that same method. The result is read as stream URIs, then as a single data URI, then as
 * ClipData on Jelly Bean and later, keeping only valid photos. The context must be an Activity,
 * and destroy must be called to unregister the receiver.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belnonia.hyperion.CameraWrapper;
import com.belnonia.hyperion.HyperionException;
import com.belnonia.hyperion.Media;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public class AddPhotosFlyout {
    /**
     * Request codes passed to startActivityForResult; onActivityResult parses only results that
     * carry one of these three.
     */
    private static final int REQ_SELECT_CAMERA_IMAGES = 103;
    /**
     * Both the device browser and the another-app chooser use this code, so their results are
     * parsed the same way.
     */
    private static final int REQ_SELECT_IMAGE_FILES = 102;
    private static final int REQ_SELECT_TEXT_IMAGES = 104;
    /**
     * Same key as the framework's allow-multiple extra; a picker that honors it can return several
     * items at once.
     */
    private static final String EXTRA_ALLOW_MULTIPLE = "android.intent.extra.ALLOW_MULTIPLE";

    /**
     * Option identifiers stored as the adapter's items. They are not list positions, because the
     * camera entry may be left out.
     */
    private static final int FROM_CAMERA = 0;
    private static final int FROM_DEVICE = 1;
    private static final int FROM_APP = 2;

    /**
     * Built on the first show and reused afterwards; null until then.
     */
    @Nullable
    private AlertDialog mDialog;
    private final Context mContext;
    private final OnPhotosSelectedListener mOnPhotosSelectedListener;
    /**
     * Forwards camera photos sent as a local broadcast into onActivityResult as a RESULT_OK camera
     * result, so both paths share the same parsing.
     */
    private BroadcastReceiver mCameraReceiverCompat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActivityResult(REQ_SELECT_CAMERA_IMAGES, Activity.RESULT_OK, intent);
        }
    };

    AddPhotosFlyout(@NonNull Context context, @NonNull OnPhotosSelectedListener onPhotosSelectedListener) {
        mContext = context;
        mOnPhotosSelectedListener = onPhotosSelectedListener;
        // The receiver is registered on construction and stays registered until destroy is called.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCameraReceiverCompat, new IntentFilter("com.belnonia.hyperion.camera-photos"));
    }

    public void destroy() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCameraReceiverCompat);
    }

    public void toggle() {
        if (isShown()) {
            hide();
        } else {
            show();
        }
    }

    public boolean isShown() {
        return mDialog != null && mDialog.isShowing();
    }

    public void hide() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void show() {
        if (mDialog == null) {
            // The camera check runs only when the dialog is first built, so later calls keep the
            // option list from that moment.
            List<Integer> options = new ArrayList<>(3);
            if (CameraWrapper.getInstance().isCameraSupported(mContext)) {
                options.add(FROM_CAMERA);
            }
            options.add(FROM_DEVICE);
            options.add(FROM_APP);
            final ListAdapter adapter = new ArrayAdapter<Integer>(mContext, 0, options) {
                @Override
                @NonNull
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    // Recycled rows are reused. Otherwise a big_choice_item row is inflated, which
                    // must contain a TextView with id text1.
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.big_choice_item, null);
                    }
                    // The title and left-hand icon are both set on the same TextView. An unmatched
                    // option would show an empty title and no icon, since 0 means no drawable.
                    String title = "";
                    int iconRes = 0;
                    switch (getItem(position)) {
                        case FROM_CAMERA:
                            title = "Camera";
                            iconRes = R.drawable.ic_camera;
                            break;
                        case FROM_DEVICE:
                            title = mContext.getString(R.string.from_device);
                            iconRes = R.drawable.ic_photos;
                            break;
                        case FROM_APP:
                            title = "Another app";
                            iconRes = R.drawable.ic_import;
                            break;
                    }
                    TextView view = (TextView) convertView.findViewById(android.R.id.text1);
                    view.setText(title);
                    view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                    return convertView;
                }
            };
            mDialog = new AlertDialog.Builder(mContext)
                  .setTitle("Add Photos From")
                  .setAdapter(adapter, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                          // The camera option may be missing, so map the position to its option
                          switch ((Integer) adapter.getItem(which)) {
                              case FROM_CAMERA:
                                  onFromCameraClick(true);
                                  break;
                              case FROM_DEVICE:
                                  onFromDeviceClick();
                                  break;
                              case FROM_APP:
                                  onImportPhotosClick();
                                  break;
                          }
                      }
                  }).setCancelable(true)
                  .create();
        }
        mDialog.show();
    }

    /**
     * Must be called by the hosting activity with its results. Cancelled results and unknown
     * request codes are ignored, so the listener is not called for them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_SELECT_CAMERA_IMAGES ||
                  requestCode == REQ_SELECT_IMAGE_FILES ||
                  requestCode == REQ_SELECT_TEXT_IMAGES) {
                onPhotosSelected(data);
            }
        }
    }

    /**
     * Builds the Photo array and always hands it to the listener, even when it is empty.
     */
    private void onPhotosSelected(Intent data) {
        Photo[] photos;
        // Multi-item results are either ACTION_SEND_MULTIPLE or the camera broadcast action, with
        // the URIs held in EXTRA_STREAM.
        if ((android.content.Intent.ACTION_SEND_MULTIPLE.equals(data.getAction())
              || "com.belnonia.hyperion.camera-photos".equals(data.getAction()))
              && data.hasExtra(Intent.EXTRA_STREAM)) {
            ArrayList<Uri> paths = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // When the extra is not an ArrayList of URIs, it is read as a Parcelable array
            // instead. Entries that are not URIs are skipped, and a missing array gives an empty
            // list.
            if (paths == null) {
                Parcelable[] rawPaths = data.getParcelableArrayExtra(Intent.EXTRA_STREAM);
                paths = new ArrayList<>();
                if (rawPaths != null) {
                    for (Parcelable p : rawPaths) {
                        if (p instanceof Uri) {
                            paths.add((Uri) p);
                        }
                    }
                }
            }
            ArrayList<Photo> addPhotos = new ArrayList<>(paths.size());
            Photo p;
            // These URIs are used as given, without canonicalization, and only photos reporting
            // isValid are kept. For example, three URIs with one invalid photo yield an array of
            // two.
            for (Uri uri : paths) {
                p = new Photo(uri);
                if (p.isValid()) {
                    addPhotos.add(p);
                }
            }
            photos = addPhotos.toArray(new Photo[addPhotos.size()]);
        } else {
            // In the single-item case the data URI is canonicalized first. If that fails, a
            // warning is logged and the empty URI goes through the same isValid check.
            if (data.getData() != null) {
                Uri uri;
                try {
                    uri = Media.canonicalizeMediaUri(mContext, data.getData());
                } catch (HyperionException e) {
                    Log.w("AddPhotosFlyout", "Unable to access photo at " + data.getData(), e);
                    uri = Uri.EMPTY;
                }
                Photo p = new Photo(uri);
                if (p.isValid()) {
                    photos = new Photo[]{p};
                } else {
                    photos = new Photo[0];
                }
            } else {
                photos = new Photo[0];
            }
        }
        // An empty result on Jelly Bean or later falls back to ClipData. This also covers a
        // single-data result that held nothing valid.
        if (photos.length == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            photos = getClipData(data);
        }
        mOnPhotosSelectedListener.onPhotosSelected(photos);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Photo[] getClipData(Intent data) {
        // Each ClipData item with a URI is canonicalized, and items without a URI are skipped. A
        // failed canonicalization logs a warning and skips only that item. A null ClipData gives
        // an empty array.
        ClipData clip = data.getClipData();
        Photo[] photos;
        if (clip != null) {
            ArrayList<Photo> addPhotos = new ArrayList<>(clip.getItemCount());
            Photo p;
            ClipData.Item item;
            for (int i = 0; i < clip.getItemCount(); i++) {
                item = clip.getItemAt(i);
                if (item.getUri() != null) {
                    Uri uri;
                    try {
                        uri = Media.canonicalizeMediaUri(mContext, item.getUri());
                    } catch (HyperionException e) {
                        Log.w("AddPhotosFlyout", "Unable to access photo at " + item.getUri(), e);
                        continue;
                    }
                    p = new Photo(uri);
                    if (p.isValid()) {
                        addPhotos.add(p);
                    }
                }
            }
            photos = addPhotos.toArray(new Photo[addPhotos.size()]);
        } else {
            photos = new Photo[0];
        }
        return photos;
    }

    /**
     * With checkPerms false, the permission checks are skipped and the camera opens directly. With
     * it true, the camera opens only if both checkPermission calls return true; the && skips the
     * storage check when the camera check returns false.
     */
    private void onFromCameraClick(boolean checkPerms) {
        // Checked on every entry, including re-entries from the permission callbacks below.
        if (!CameraWrapper.getInstance().isCameraSupported(mContext)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("Take Photos");
            builder.setMessage("Your device doesn't appear to have a camera.");
            builder.setPositiveButton(android.R.string.ok, null).show();
        } else if (!checkPerms || (((HyperionActivity) mContext).checkPermission(Manifest.permission.CAMERA, new HyperionActivity.OnCheckPermissionResult() {
            // Granting camera access re-runs the full check; rejecting it leaves the camera
            // closed.
            @Override
            public void onAccept(@NonNull String permission) {
                onFromCameraClick(true);
            }

            @Override
            public void onReject(@NonNull String permission) { }
        }) && ((HyperionActivity) mContext).checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new HyperionActivity.OnCheckPermissionResult() {
            // Granting storage access re-runs the full check. Rejecting it re-enters with
            // checkPerms false, so the camera still opens without storage access.
            @Override
            public void onAccept(@NonNull String permission) {
                onFromCameraClick(true);
            }

            @Override
            public void onReject(@NonNull String permission) {
                onFromCameraClick(false);
            }
        }))) {
            startActivityForResult(new Intent(mContext, CameraActivity.class), REQ_SELECT_CAMERA_IMAGES);
        }
    }

    private void onFromDeviceClick() {
        startActivityForResult(new Intent(mContext, ImageBrowserActivity.class), REQ_SELECT_IMAGE_FILES);
    }

    /**
     * Lets any app offering openable images answer through a chooser, with the image MIME type and
     * multi-select requested.
     */
    private void onImportPhotosClick() {
        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT)
              .setType("image/*")
              .putExtra(EXTRA_ALLOW_MULTIPLE, true)
              .addCategory(Intent.CATEGORY_OPENABLE), "Select Photos From"), REQ_SELECT_IMAGE_FILES);
    }


    /**
     * Hides the dialog before launching. The context must be an Activity so that the result
     * returns to it for forwarding.
     */
    private void startActivityForResult(Intent intent, int code) {
        hide();
        ((Activity) mContext).startActivityForResult(intent, code);
    }

    /**
     * Receives the selected photos; the array may be empty but this class never passes null.
     */
    public interface OnPhotosSelectedListener {
        void onPhotosSelected(Photo[] photos);
    }
}
