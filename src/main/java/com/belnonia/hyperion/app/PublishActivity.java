/*
 * Shows a looping preview of a project and lets the user share it, save it as GIF or MP4, or open
 * its settings. onCreate uses the project named by an id extra or else the working project, wires
 * the MediaBar to the AnimationView and restores the saved frame and play state. Send and view
 * intents from the menu pass through the overridden startActivity. It checks storage permission
 * and hands them to AnimationPublisher instead of launching them. The preview pauses while
 * publishing and resumes afterwards if it was playing. A RESULT_OK return from the settings screen
 * reloads the preview and info and saves the project.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.animators.AnimatorException;
import com.belnonia.hyperion.publishers.AnimationPublisher;
import com.belnonia.hyperion.widget.AnimationView;
import com.belnonia.hyperion.widget.CreateAnimationTask;
import com.belnonia.hyperion.widget.MediaBar;

public class PublishActivity extends HyperionActivity implements AnimationView.AnimationViewListener {
    private static final String KEY_FRAME_NUM = "KEY_FRAME_NUM";
    private static final String KEY_IS_PLAYING = "KEY_IS_PLAYING";

    /**
     * Request code matched in onActivityResult to spot returns from the settings screen.
     */
    private static final int REQ_PROJECT_SETTINGS = 1;

    private HyperionApplication mApplication;
    private AnimationView mPreview;
    private TextView mAnimationInfo;
    private MediaBar mMediaBar;
    private TextView mImageNumber;
    private Project mProject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mApplication = HyperionApplication.getLastInstance();

        // 0 means no id was given. The working project is used then, or when the lookup yields
        // null.
        int projectId = getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_PROJECT_ID", 0);
        if (projectId != 0)
            mProject = mApplication.getProjects().get(projectId);

        if (mProject == null)
            mProject = mApplication.getWorkingProject().getInstance();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setSubtitle(mProject.getNameOrDefault(this));
        }

        mPreview = (AnimationView)findViewById(R.id.preview);
        mAnimationInfo = (TextView)findViewById(R.id.animation_info);
        mMediaBar = (MediaBar)findViewById(R.id.mediabar);
        mImageNumber = (TextView)findViewById(R.id.image_number);

        mMediaBar.setCallback(mPreview.getMediaBarCallback());
        // Positions are zero-based frame indexes, so the last one is count - 1.
        mMediaBar.setMaxPosition(mProject.getCount() - 1);
        // Loops unless the project repeats exactly once.
        mMediaBar.setLoop(mProject.getRepeat() != 1);

        mPreview.setAnimationViewListener(this);
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreview.getMediaBarCallback().togglePlayback(mMediaBar);
            }
        });

        updateAnimationInfo();
        updateFrameNumber(true);
        // Playback state is only restored below when the project produced an animation.
        mPreview.setProject(mProject);

        if (mPreview.hasAnimation()) {
            if (savedInstanceState != null) {
                // -1 marks "no frame saved", and a missing play flag counts as playing.
                int frameNum = savedInstanceState.getInt(KEY_FRAME_NUM, -1);
                boolean isPlaying = savedInstanceState.getBoolean(KEY_IS_PLAYING, true);

                // Clamps a saved frame past the end, e.g. a saved frame 9 with 5 frames becomes 4.
                if (frameNum >= mProject.getCount())
                    frameNum = mProject.getCount() - 1;

                if (isPlaying) {
                    if (frameNum > -1) mPreview.play(frameNum);
                    else mPreview.play();
                } else {
                    mPreview.pause();
                    if (frameNum > -1) mPreview.setFrame(frameNum);
                }
            } else
                mPreview.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        mPreview.pause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_IS_PLAYING, mPreview.isPlaying());
        outState.putInt(KEY_FRAME_NUM, mPreview.getFrameIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.publish, menu);
        final MenuItem shareItem = menu.findItem(R.id.action_publish_share);
        final ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        // The share action offers the default GIF send intent with the project name.
        shareActionProvider.setShareIntent(getDefaultIntent(Intent.ACTION_SEND));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            case R.id.action_settings:
                Intent intent = new Intent(PublishActivity.this, ProjectSettingsActivity.class);
                startActivityForResult(intent, REQ_PROJECT_SETTINGS);
                handled = true;
                break;

            case R.id.action_save_gif:
                startActivity(getDefaultIntent(Intent.ACTION_VIEW));
                handled = true;
                break;

            case R.id.action_save_mp4:
                // Same view intent as the GIF save, with the type switched to MP4.
                startActivity(getDefaultIntent(Intent.ACTION_VIEW).setType("video/mp4"));
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void startActivity(final Intent intent) {
        // Only send and view intents without the publishing flag are routed to publishing. Flagged
        // ones and every other action go straight to the framework. When checkPermission returns
        // true, publishing starts at once; otherwise onAccept starts it later, and a rejection
        // does nothing.
        if (!intent.getBooleanExtra("com.belnonia.hyperion.EXTRA_IS_PUBLISHING", false) &&
                (Intent.ACTION_SEND.equals(intent.getAction()) ||
                        Intent.ACTION_VIEW.equals(intent.getAction()))) {
            if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new OnCheckPermissionResult() {
                    @Override
                    public void onAccept(@NonNull String permission) {
                        startPublish(intent);
                    }

                    @Override
                    public void onReject(@NonNull String permission) {}
                })) {
                startPublish(intent);
            }
        } else
            super.startActivity(intent);
    }

    /**
     * Pauses the preview while publishing and resumes it on cancel, error or success, but only if
     * it was playing before.
     */
    private void startPublish(final Intent intent) {
        final boolean previewWasPlaying = mPreview.isPlaying();
        mPreview.pause();
        AnimationPublisher.publishAnimation(PublishActivity.this, intent,
            mProject,
            null,
            new CreateAnimationTask.CreateAnimationListener() {
                @Override
                public void onCancelled() {
                    onDone();
                }

                @Override
                public void onError(@NonNull AnimatorException e) {
                    onDone();
                }

                @Override
                public void onSuccess(@NonNull AnimationResult result) {
                    onDone();
                }

                private void onDone() {
                    if (previewWasPlaying)
                        mPreview.play();
                }
            });
    }

    @Override
    public void onPlaybackChanged(AnimationView animationView) {
        updateFrameNumber(true);
    }

    /**
     * Keeps the frame label and media bar in step with each frame of the preview.
     */
    @Override
    public void onFrameChanged(AnimationView animationView) {
        updateFrameNumber(false);
        mMediaBar.setPosition(animationView.getFrameIndex());
        mMediaBar.setPlaying(animationView.isPlaying());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored. Settings returns OK whenever it is left by
        // back or up.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_PROJECT_SETTINGS:
                    mPreview.setProject(mProject);
                    updateAnimationInfo();
                    saveProjectIfAlreadySaved();
                    // Rebuilds the menu so the share intent is recreated with the current project
                    // name.
                    invalidateOptionsMenu();
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mPreview.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPreview.play();
    }

    private void updateAnimationInfo() {
        // Duration in milliseconds is shown in seconds, and the output size fills two format
        // arguments.
        mAnimationInfo.setText(getResources().getString(R.string.animation_info_line,
                (float)mProject.getDuration(true) / 1000.f,
                mProject.getOutputImageSize(),
                mProject.getOutputImageSize()));
    }

    private void updateFrameNumber(boolean playbackChanged) {
        // The 1-based frame number is shown only while paused. Visibility changes only when
        // playback changes, not on every frame.
        if (playbackChanged)
            mImageNumber.setVisibility(mPreview.isPlaying() ? View.GONE : View.VISIBLE);

        int frameNum = mPreview.getFrameIndex() + 1;
        mImageNumber.setText(String.valueOf(frameNum));
    }

    private void saveProjectIfAlreadySaved() {
        mApplication.save(mProject, true);
    }

    /**
     * Builds a GIF intent carrying the project name as both title and subject.
     */
    private Intent getDefaultIntent(@NonNull String action) {
        return new Intent(action)
                .setType("image/gif")
                .putExtra("android.intent.extra.title", mProject.getName())
                .putExtra(Intent.EXTRA_SUBJECT, mProject.getName());
    }

}
