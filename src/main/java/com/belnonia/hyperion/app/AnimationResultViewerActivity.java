/*
 * Shows one saved animation of a project, picked by the project id and result index in the
 * launching intent. It plays the animation in a VideoView and switches to a WebView when the video
 * player reports an error. The activity is its own touch, prepared, completion and error listener,
 * so looping, repeat counting and pausing are driven by those callbacks once onCreate sets the URI
 * and starts playback. Send and view intents passing through startActivity are turned into a
 * publish after a storage permission check, which pauses the preview and resumes it when
 * publishing ends. The menu opens an info dialog whose rows can be copied with a long press, or
 * deletes the animation and finishes with a data-change result.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.publishers.AnimationPublisher;
import com.belnonia.hyperion.widget.CreateAnimationTask;
import com.belnonia.hyperion.widget.PhotoUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AnimationResultViewerActivity extends HyperionActivity implements View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	@SuppressWarnings("FieldCanBeLocal")
	private WebView mWeb;
	@SuppressWarnings("FieldCanBeLocal")
	private VideoView mVideo;
	/**
	 * Holds the video view and the web view; onError calls showNext, which relies on the video
	 * being the child shown first.
	 */
	private ViewSwitcher mSwitcher;
	@Nullable
	private Project mProject;
	@Nullable
	private AnimationResult mAnimationResult;
	/**
	 * Counts completed plays for a finite repeat; it starts at 0 and is only incremented in
	 * onCompletion.
	 */
	private int mRepeatCount;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.animation_result_viewer, menu);

		// The share intent needs both the project and the result, and getDefaultIntent asserts
		// both.
		if (mProject != null && mAnimationResult != null) {
			ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_publish_share));
			actionProvider.setShareIntent(getDefaultIntent(Intent.ACTION_SEND));
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.image_info:
				showAnimationInfo();
				return true;
			case R.id.action_delete:
				delete();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_UP is consumed, so for other actions the view's own touch handling, such as
		// the WebView's pinch zoom and scrolling, still runs.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_UP:
				// Reloading the page restarts the animation in the fallback view. On the video,
				// the tap toggles between pausing and starting.
				if (v == mWeb) {
					mWeb.reload();
				}
				else {
					if (mVideo.isPlaying()) {
						mVideo.pause();
					}
					else {
						mVideo.start();
					}
				}
				return true;
		}

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mAnimationResult != null) {
			// A repeat of 0 loops. Any other value plays that many times, restarted on completion.
			mp.setLooping(mAnimationResult.getRepeat() == 0);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mAnimationResult != null) {
			// The count only advances when repeat is above 1, because the condition
			// short-circuits. With repeat 3, playback restarts twice and ends on the third completion.
			if (mAnimationResult.getRepeat() > 1 && ++mRepeatCount < mAnimationResult.getRepeat()) {
				mp.start();
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Without a result there is nothing to fall back to, so returning false leaves the error
		// to VideoView's own handling.
		if (mAnimationResult == null) {
			return false;
		}

		// fallback
		mSwitcher.showNext();
		// The video URI is cleared before the same file URI is loaded as a page in the WebView,
		// where a tap reloads it to replay.
		mVideo.setVideoURI(null);
		mWeb.loadUrl(mAnimationResult.getAnimationFileUri().toString());

		return true;
	}

	@Override
	public void startActivity(final Intent intent) {
		// An intent carrying this extra goes straight to the system, so it is never routed back
		// into startPublish.
		if (intent.getBooleanExtra("com.belnonia.hyperion.EXTRA_IS_PUBLISHING", false)) {
			super.startActivity(intent);
			return;
		}

		// Only send and view intents are intercepted. When checkPermission returns true,
		// publishing starts at once; otherwise it starts only from onAccept, and a rejection drops
		// the intent.
		if (Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, new OnCheckPermissionResult() {
				@Override
				public void onAccept(@NonNull String permission) {
					startPublish(intent);
				}

				@Override
				public void onReject(@NonNull String permission) {
				}
			})) {
				startPublish(intent);
			}
		}
		else {
			super.startActivity(intent);
		}
	}

	private void startPublish(final Intent intent) {
		// Records whether the preview was playing, so that onDone restarts only a preview that was
		// running.
		final boolean previewWasPlaying = mVideo.isPlaying();
		if (previewWasPlaying && mVideo.canPause()) {
			mVideo.pause();
		}

		assert mProject != null;

		// Every outcome calls onDone. Only success sets RESULT_DATACHANGE, which tells the caller
		// that project data changed.
		AnimationPublisher.publishAnimation(this, intent, mProject, mAnimationResult, new CreateAnimationTask.CreateAnimationListener() {
			@Override
			public void onCancelled() {
				onDone();
			}

			@Override
			public void onError(@NonNull AnimatorException error) {
				onDone();
			}

			@Override
			public void onSuccess(@NonNull AnimationResult animationResult) {
				setResult(HyperionApplication.RESULT_DATACHANGE);
				onDone();
			}

			private void onDone() {
				if (previewWasPlaying) {
					mVideo.start();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		HyperionApplication application = HyperionApplication.getLastInstance();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.animation_result_viewer);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		mVideo = (VideoView) findViewById(R.id.video);
		mWeb = (WebView) findViewById(R.id.web);
		mSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

		TextView info = (TextView) findViewById(R.id.animation_info);

		// A project id of 0 means none was given. When there is no id, or the lookup returns null,
		// the working project is used instead.
		int projectId = getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_PROJECT_ID", 0);
		if (projectId != 0) {
			mProject = application.getProjects().get(projectId);
		}

		if (mProject == null) {
			// infer project from the working project
			mProject = application.getWorkingProject().getInstance();
		}

		// A missing extra (-1) or an index outside the results array gives null. For example, with
		// 3 results, index 3 is rejected and the activity finishes as cancelled.
		int animationIndex = getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_ANIMATION_RESULT", -1);
		mAnimationResult = (animationIndex >= 0 && animationIndex < mProject.getResults().length)
				                   ? mProject.getResults()[animationIndex]
				                   : null;

		if (mAnimationResult == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		String mimeType = mAnimationResult.getMimeType();
		// The MIME type is compared case-insensitively. "image/gif" gets the GIF label,
		// "video/mp4" the MP4 label, and anything else the generic one.
		actionBar.setTitle(mimeType.equalsIgnoreCase("image/gif")
				                   ? R.string.label_animated_gif
				                   : (mimeType.equalsIgnoreCase("video/mp4") ? R.string.label_mp4 : R.string.label_animation));
		actionBar.setSubtitle(mProject.getNameOrDefault(this));
		File animationFile = mAnimationResult.getFile();

		// Duration goes from milliseconds to seconds (2500 becomes 2.5) and size from bytes to KB
		// (51200 becomes 50.0). The last argument is the remote URI for Imgur results and the file
		// name otherwise.
		info.setText(getResources().getString(
				R.string.animation_result_info,
				((float) mAnimationResult.getDuration()) / 1000f,
				mAnimationResult.getSize().width,
				mAnimationResult.getSize().height,
				(float) animationFile.length() / 1024f,
				(mAnimationResult instanceof ImgurAnimationResult ? mAnimationResult.getUri().toString() : animationFile.getName())));

		// Sets up the fallback WebView: pinch zoom without on-screen controls, and a wide viewport
		// with overview mode so the image starts out fitted to the width.
		WebSettings settings = mWeb.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setBlockNetworkImage(false);
		settings.setBlockNetworkLoads(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mWeb.setOnTouchListener(this);

		// Listeners are registered before the URI is set, so onPrepared and onError see the first
		// load.
		mVideo.setOnPreparedListener(this);
		mVideo.setOnCompletionListener(this);
		mVideo.setOnTouchListener(this);
		mVideo.setOnErrorListener(this);

		mVideo.setVideoURI(mAnimationResult.getAnimationFileUri());
		mVideo.start();
	}

	@SuppressLint("DefaultLocale")
	private void showAnimationInfo() {
		assert mAnimationResult != null;

		// Null for results stored only on the device; the Imgur rows below depend on it.
		ImgurAnimationResult imgurAnimationResult = (mAnimationResult instanceof ImgurAnimationResult
				                                             ? (ImgurAnimationResult) mAnimationResult
				                                             : null);

		// The capacity is only an initial size. The list holds at most 6 rows: file and location,
		// then status or timestamp and size, plus two Imgur rows.
		List<Pair<String, String>> data = new ArrayList<>(12);
		data.add(new Pair<>("File", mAnimationResult.getFile().toString()));
		data.add(new Pair<>("Location", imgurAnimationResult != null ? "Imgur" : "Device"));

		// A missing file gets a status row instead of a timestamp and size, since both would be
		// read from the file.
		if (!mAnimationResult.getFile().exists()) {
			data.add(new Pair<>("File status", "*not found*"));
		}
		else {
			// The date is formatted SHORT and the time LONG, in the default locale.
			data.add(new Pair<>("Timestamp", DateFormat
					.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault())
					.format(mAnimationResult.getFile().lastModified())));
			// Converts bytes to KB with one decimal; for example, 1536 bytes shows "1.5KB".
			data.add(new Pair<>("File size", String.format("%.1fKB", (mAnimationResult.getFile().length() / 1024d))));
		}

		if (imgurAnimationResult != null) {
			data.add(new Pair<>("Imgur animation title", imgurAnimationResult.getImage().title));
			data.add(new Pair<>("Imgur URL", imgurAnimationResult.getImage().link));
		}

		// The layout id 0 is never used, because getView inflates simple_list_item_2 itself and
		// reuses convertView when one is given.
		ListAdapter adapter = new ArrayAdapter<Pair<String, String>>(this, 0, data) {
			@Override
			public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
				convertView = convertView == null
						              ? getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)
						              : convertView;
				Pair<String, String> item = getItem(position);
				((TextView) convertView.findViewById(android.R.id.text1)).setText(item.first);
				((TextView) convertView.findViewById(android.R.id.text2)).setText(item.second);
				return convertView;
			}
		};

		// A null click listener on the adapter leaves plain taps inert; copying is done with a
		// long press.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Animation Info")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setAdapter(adapter, null)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, null)
				.show();
		// The list view is reached only after show(). A long press copies the row's value, with
		// its key as the clip label.
		dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				Pair<String, String> pair = (Pair<String, String>) parent.getAdapter().getItem(position);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard == null) {
					HyperionToast.show(AnimationResultViewerActivity.this, getString(R.string.clipboard_unavailable_text), true);
				}
				else {
					clipboard.setPrimaryClip(ClipData.newPlainText(pair.first, pair.second));
					HyperionToast.show(AnimationResultViewerActivity.this, getString(R.string.copied_text), false);
				}
				return true;
			}
		});
	}

	/**
	 * Builds the share intent from the result's MIME type, with the project name as both title and
	 * subject.
	 */
	private Intent getDefaultIntent(String action) {
		assert mAnimationResult != null;
		assert mProject != null;
		return new Intent(action)
				.setType(mAnimationResult.getMimeType())
				.putExtra("android.intent.extra.title", mProject.getName())
				.putExtra(Intent.EXTRA_SUBJECT, mProject.getName());
	}

	private void delete() {
		assert mProject != null;

		PhotoUtils.deleteAnimations(this, Collections.singleton(mAnimationResult), true, new MediaCallback<AnimationResult>() {
			@Override
			public void onResult(@NonNull Collection<AnimationResult> result) {
				// An empty collection leaves the project and the activity untouched.
				if (result.size() == 0) {
					return;
				}

				// Removes the results from the project, saves it, and reports the change to the
				// caller before closing.
				mProject.removeResults(result);
				HyperionApplication.getLastInstance().save(mProject, true);

				setResult(HyperionApplication.RESULT_DATACHANGE);
				finish();
			}
		});
	}
}
