/*
 * Plays a fixed tutorial animation of eleven bundled drawables and shows a title and text for each
 * frame. onCreate builds an in-memory Project before super.onCreate, sets it to loop endlessly
 * with 5000 ms per frame, and shows frame 0. On each frame change, onFrameChanged moves the media
 * bar and finds the strings named after the frame's drawable resource.
 */
package com.belnonia.hyperion.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.ResourcePhoto;
import com.belnonia.hyperion.widget.AnimationView;
import com.belnonia.hyperion.widget.MediaBar;

public class ReviewImageHelpActivity extends HyperionActivity implements AnimationView.AnimationViewListener {
    private Project mHelpProject;
    private AnimationView mPreview;
    private TextView mTitle;
    private TextView mText;
    private MediaBar mMediaBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mHelpProject = new Project();
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_01));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_02));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_03));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_04));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_05));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_06));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_07));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_08));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_09));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_10));
        mHelpProject.addPhoto(new ResourcePhoto(this, R.drawable.review_image_tutorial_11));

        // 0 loops endlessly
        mHelpProject.setRepeat(0);
        // Each tutorial frame stays 5000 ms.
        mHelpProject.setConstantDelay(5000);
        mHelpProject.setOutputImageSize(640);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_image_help);

        mPreview = (AnimationView)findViewById(R.id.preview);
        mMediaBar = (MediaBar)findViewById(R.id.mediabar);
        mTitle = (TextView)findViewById(R.id.title);
        mText = (TextView)findViewById(R.id.text);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mMediaBar.setCallback(mPreview.getMediaBarCallback());
        mMediaBar.setMaxPosition(mHelpProject.getCount() - 1);
        // Repeat 0 here means endless, so the media bar is set to loop.
        mMediaBar.setLoop(mHelpProject.getRepeat() == 0);

        mPreview.setAnimationViewListener(this);
        mPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPreview.getMediaBarCallback().togglePlayback(mMediaBar);
            }
        });

        mPreview.setProject(mHelpProject);
        // Starts on the first tutorial frame.
        mPreview.setFrame(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onPlaybackChanged(AnimationView animationView) {}

    @Override
    public void onFrameChanged(AnimationView animationView) {
        mMediaBar.setPosition(animationView.getFrameIndex());
        mMediaBar.setPlaying(animationView.isPlaying());

        // The cast holds because every photo added in onCreate is a ResourcePhoto.
        final ResourcePhoto photo = (ResourcePhoto)mHelpProject.getPhoto(animationView.getFrameIndex());
        // The full resource name has the form "package:type/name", so the part after "/" is the
        // bare drawable name, e.g. review_image_tutorial_01.
        String resourceNameWithoutExtension = getResources().getResourceName(photo.getDrawableId()).split("/")[1];
        // Looks up "<name>_title" for the title and "<name>" for the body. getIdentifier returns 0
        // when either string is missing.
        int titleId = getResources().getIdentifier(resourceNameWithoutExtension + "_title","string", getPackageName());
        int textId = getResources().getIdentifier(resourceNameWithoutExtension,"string", getPackageName());
        // A missing title becomes a single space and a missing body an empty string.
        String title = titleId == 0 ? " " : getString(titleId);
        String text = textId == 0 ? "" : getString(textId);
        mTitle.setText(title);
        mText.setText(text);
    }

}
