/*
 * Runs the main screen for the working project: a drag-sortable container of photo cards, a
 * toolbar caption and menus for new, open, save, save-as and delete. onCreate builds the views and
 * wires MainActivityHandler as the container's click, multi-choice and delay listener. It then
 * loads the application's working project through changeProject. changeProject moves the
 * photos-changed observer from the old Project to the new one and stores the new one as the
 * working project. Photo edits (copy, remove, delete, transform reset) change mProject, save the
 * working project and close the handler's action mode. Results from project settings and the
 * project browser come back through onActivityResult by request code.
 */
package com.belnonia.hyperion.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImageTransformation;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.Photo;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.widget.MultiDragSortController;
import com.belnonia.hyperion.widget.PhotoSetContainer;
import com.belnonia.hyperion.widget.PhotoUtils;
import com.belnonia.hyperion.widget.ProgressToast;
import com.belnonia.hyperion.widget.ThumbnailViewMenu;
import com.belnonia.hyperion.widget.TutorialBuilder;

import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

public class MainActivity extends HyperionActivity {

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on REQ_PROJECT_SETTINGS
     * and REQ_PROJECTS; onBackPressed also uses REQ_REVIEW to close a review screen this activity
     * opened.
     */
    private static final int REQ_PROJECT_SETTINGS = 1;
    private static final int REQ_PROJECTS = 4;
    private static final int REQ_APP_SETTINGS = 5;
    private static final int REQ_REVIEW = 6;

    private HyperionApplication mApplication;

    /**
     * Never null. Apart from its initializer it is assigned only in changeProject, which also
     * moves mPhotosChangedObserver, so any new assignment must do the same.
     */
    @NonNull
    Project mProject = new Project();

    private ProgressToast mProgressToast;
    private MainActivityHandler mActivityHandler;
    private TextView mAddHint;
    /**
     * Null until showTutorial or showPreReviewTutorial runs; onBackPressed checks it before
     * cancelling a showing tutorial.
     */
    @Nullable
    private TutorialBuilder mTutorial;
    private AddPhotosFlyout mAddPhotosFlyout;

    private Toolbar mToolbar;
    /**
     * May be null when the inflated layout has no R.id.info view; updateCaption then puts the
     * whole caption in the toolbar subtitle.
     */
    @Nullable
    private TextView mProjectInfo;
    PhotoSetContainer mPhotoCardsContainer;

    /**
     * Created only in onCreateOptionsMenu; onOptionsItemSelected's default branch relies on the
     * menu having been created first.
     */
    private ThumbnailViewMenu mThumbnailViewMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Creating MainActivity");

        // Android requires window features to be requested before content is added, so this runs
        // before setContentView and even before super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        mApplication = HyperionApplication.getLastInstance();
        final HyperionPreferences preferences = mApplication.getPreferences();

        super.onCreate(savedInstanceState);

        ViewGroup mainLayout = (ViewGroup) View.inflate(this, R.layout.main, null);
        setContentView(mainLayout);

        //Activity must have a Toolbar with id toolbar assigned.
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(mToolbar);

        mPhotoCardsContainer = (PhotoSetContainer) findViewById(R.id.photo_cards);

        mProjectInfo = (TextView) findViewById(R.id.info);

        this.mActivityHandler = new MainActivityHandler(this);

        this.mAddPhotosFlyout = new AddPhotosFlyout(this, mActivityHandler);

        this.mProgressToast = new ProgressToast(this);

        // The hint is built in code and inserted directly after the photo container with the same
        // layout params, so it takes the container's place. setEmptyView below lets the container
        // show it when the project has no photos. Tapping it opens the add-photos flyout, just
        // like the add button.
        mAddHint = new TextView(this);
        mAddHint.setId(R.id.add_hint);
        mAddHint.setLayoutParams(mPhotoCardsContainer.getLayoutParams());
        mAddHint.setGravity(Gravity.CENTER);
        mAddHint.setText(R.string.get_started_hint);
        mAddHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddPhotosFlyout.toggle();
            }
        });
        mAddHint.setTextAppearance(this, android.R.style.TextAppearance_Large);
        mAddHint.setVisibility(View.GONE);
        mainLayout.addView(mAddHint, mainLayout.indexOfChild(mPhotoCardsContainer) + 1);

        // The controller is given the container and installed as its float view manager, so cards
        // can be dragged to reorder them.
        MultiDragSortController dragController = new MultiDragSortController(mPhotoCardsContainer);
        mPhotoCardsContainer.setFloatViewManager(dragController);
        mPhotoCardsContainer.setEmptyView(mAddHint);
        mPhotoCardsContainer.setOnItemClickListener(mActivityHandler);
        mPhotoCardsContainer.setMultiChoiceModeListener(mActivityHandler);

        mPhotoCardsContainer.setCustomDelayChangedListener(mActivityHandler);

        mPhotoCardsContainer.setThumbnailView(preferences.thumbnailView);

        mPhotoCardsContainer.setOverlaysVisible(preferences.showOverlays);

        // Loads the saved working project without a save prompt. The field still holds its blank
        // initial Project, and this call also moves the observer and shows the flyout if the
        // project is empty.
        changeProject(mApplication.getWorkingProject().getInstance(), false);

        updateCaption();

        // The flag is cleared and saved before the tutorial is shown, so it appears only once even
        // if the activity is closed mid-tutorial.
        if (preferences.showMainTutorial) {
            preferences.showMainTutorial = false;
            preferences.save();
            showTutorial();
        }
    }

    @Override
    protected void onDestroy() {

        // Detaches the project from the container and removes the observer, so the Project no
        // longer holds callbacks into this destroyed activity.
        if (mPhotoCardsContainer != null)
            mPhotoCardsContainer.setProject(null);

        if (mAddPhotosFlyout != null) {
            mAddPhotosFlyout.destroy();
        }

        mProject.removePhotosChangedObserver(mPhotosChangedObserver);

        super.onDestroy();
    }

    public void showToast(final String message, final boolean lengthLong) {
        HyperionToast.show(this, message, lengthLong);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.main, menu);
        // The thumbnail-view choices live in the overflow submenu. They are seeded with the
        // container's current thumbnail view and report changes to mActivityHandler.
        mThumbnailViewMenu = new ThumbnailViewMenu(this, menu.findItem(R.id.action_overflow).getSubMenu(), mActivityHandler, mPhotoCardsContainer.getThumbnailView());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Defaults to true for every listed action. The project menu returns false so its submenu
        // still opens normally, and unknown items go first to the thumbnail menu, then to the
        // superclass.
        boolean handled = true;
        //noinspection SimplifiableIfStatement
        switch (item.getItemId()) {
            case R.id.action_help:
                showTutorial();
                break;
            case R.id.action_refresh:
                refreshListView();
                break;
            case R.id.action_project_menu: {
                // Save As and Delete make sense only for a project already in the saved list, so
                // both are hidden for an unsaved working project.
                final boolean saved = mApplication.getProjects().contains(mProject);
                item.getSubMenu().findItem(R.id.action_project_save_as).setVisible(saved);
                item.getSubMenu().findItem(R.id.action_project_delete).setVisible(saved);
                handled = false;
                break;
            }
            case R.id.action_project_new:
                createNewProject();
                break;
            case R.id.action_project_open:
                showProjects();
                break;
            case R.id.action_project_save:
                saveProject(mProject);
                break;
            case R.id.action_project_save_as:
                copyProject();
                break;
            case R.id.action_project_delete:
                deleteProject(true);
                break;
            case R.id.action_animations:
                startActivity(new Intent(this, AnimationBrowserActivity.class));
                break;
            case R.id.action_settings:
                showAppSettings();
                break;
            default:
                if (!mThumbnailViewMenu.onOptionsItemSelected(item))
                    if (!super.onOptionsItemSelected(item))
                        handled = false;
        }
        return handled;
    }

    public void onProjectSettingsClick(View view) {
        showProjectSettings();
    }

    public void onAddPhotosClick(View view) {
        mAddPhotosFlyout.toggle();
    }

    public void onPublishClick(View view) {
        publishAnimation();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses a showing tutorial. Otherwise it closes any review screen started
        // with REQ_REVIEW before the usual back handling.
        if (mTutorial != null && mTutorial.isShowing())
            mTutorial.cancel();
        else {
            finishActivity(REQ_REVIEW);
            super.onBackPressed();
        }
    }

    /**
     * Inserts copies just after the selected photo with the highest index. Example: selected
     * photos at 2 and 5 give lastPosition 5, so copies go at 6. If every selected photo is at
     * index 0 or not found (-1), lastPosition stays 0 and the copies are appended: in a 4-photo
     * project that is 3 + 1 = 4.
     */
    void copy(@NonNull final Photo[] photos) {

        int lastPosition = 0;
        for (Photo photo : photos) {
            int i = mProject.indexOf(photo);
            if (i > lastPosition)
                lastPosition = i;
        }

        if (lastPosition == 0)                          // also covers an empty project
            lastPosition = mProject.getCount() - 1;
        mProject.copy(lastPosition + 1, photos);
    }

    /**
     * Shows the project's photos through the container's own adapter, so the chosen row index is a
     * project index. The chosen photo's transformation is cloned once per selected photo, so the
     * photos never share one mutable ImageTransformation.
     */
    void copyTransform(@NonNull final Photo[] photos) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle("Set Alignment To...");
        builder.setAdapter(mPhotoCardsContainer.getAdapter(), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                final ImageTransformation sourceTransformation = mProject.getImageTransformation(item);
                for (Photo photo : photos) {
                    mProject.setImageTransformation
                            (mProject.indexOf(photo), sourceTransformation.clone());
                }
                mPhotoCardsContainer.notifyDataSetChanged();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Removes the photos from the project only; unlike delete, the media files are left alone. The
     * toast count is the number passed in, formatted with the photo_count plural.
     */
    void remove(@NonNull final Photo[] photos) {
        mProject.remove(photos);

        mApplication.getWorkingProject().save();
        mActivityHandler.finishActionMode();

        showToast(getString(R.string.photos_removed_message, getResources().getQuantityString(R.plurals.photo_count, photos.length, photos.length)), true);
    }

    /**
     * PhotoUtils handles deleting the media and any confirmation. The project is changed and saved
     * only inside its callback, so if that callback never fires, the project keeps the photos.
     */
    void delete(@NonNull final Photo[] photos, boolean triggeredByMenu) {
        PhotoUtils.deletePhotos(this, Arrays.<Photo>asList(photos), triggeredByMenu,
                new MediaCallback<Photo>() {
                    @Override
                    public void onResult(@NonNull Collection<Photo> deleted) {
                        mProject.remove(photos);
                        mApplication.getWorkingProject().save();
                        mActivityHandler.finishActionMode();
                    }
                });
    }

    /**
     * REORDER_TO_FRONT brings an existing review screen forward instead of stacking a new one. The
     * extras give the class to return to and the photo's index as the container reports it.
     */
    void reviewPhoto(@NonNull final Photo photo) {
        startActivityForResult(new Intent(this, ReviewImageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("com.belnonia.hyperion.EXTRA_REORDER_ON_FINISH", MainActivity.this.getClass())
                .putExtra("com.belnonia.hyperion.EXTRA_FRAME_INDEX", mPhotoCardsContainer.getPhotoIndex(photo)), REQ_REVIEW);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are acted on. For REQ_PROJECTS the browser's PROJECT_INDEX_KEY
        // (default -1) is looked up in the project list, and a null result keeps the current
        // project.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_PROJECT_SETTINGS:
                    onProjectSettingsChanged();
                    break;
                case REQ_PROJECTS: {
                    final int id = data.getIntExtra("PROJECT_INDEX_KEY", -1);
                    final Project project = mApplication.getProjects().get(id);
                    if (project != null)
                        changeProject(project, true);
                }
                break;
                default:
                    break;
            }
        }

        // The flyout receives every result, whatever the code or status, so it can handle the
        // requests it started itself.
        this.mAddPhotosFlyout.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume so the photo count, duration and unsaved marker are current
        // when this screen returns.
        updateCaption();
    }

    /**
     * The progress toast stays up for a while after the redraw, so the user sees feedback even for
     * a quick refresh.
     */
    private void refreshListView() {
        mProgressToast.show(true);
        mPhotoCardsContainer.notifyDataSetChanged();
        mProgressToast.hideAfterEnoughFeedback();
    }

    /**
     * Duration is in milliseconds, so it is divided by 1000f for the seconds string: 2500 becomes
     * 2.5. The subtitle gets a trailing "*" when hasProjectChanged is true. Without an info view,
     * name and caption share the subtitle, joined by " / ".
     */
    private void updateCaption() {
        String caption = getString(R.string.project_info,
                getResources().getQuantityString(R.plurals.photo_count, mProject.getCount(), mProject.getCount()),
                getString(R.string.duration_seconds, mProject.getDuration(true) / 1000f));

        if (mProjectInfo != null) {
            mToolbar.setSubtitle(mProject.getNameOrDefault(this) + (hasProjectChanged() ? "*" : ""));
            mProjectInfo.setText(caption);
        } else {
            mToolbar.setSubtitle(mProject.getNameOrDefault(this) + (hasProjectChanged() ? "*" : "") + " / " + caption);
        }
    }

    private boolean hasProjectChanged() {
        // Returns true if the working copy of the project is different from the saved copy.

        // An unsaved working project counts as changed once it has photos or a name.
        boolean changed;
        // Membership in the saved list decides which rule applies: an unsaved project is compared
        // against nothing, a saved one against its stored copy.
        if (!mApplication.getProjects().contains(mProject))
            changed = mProject.getCount() > 0 || mProject.hasName();

        else {
            // Otherwise, have to compare.
            mApplication.getProjects().invalidate();
            final Project project = mApplication.getProjects().get(mProject.getId());
            changed = project != null && project.getVersion() != mProject.getVersion();
        }
        return changed;
    }

    private void showTutorial() {
        // The hint is made INVISIBLE during the first step so it keeps its space. It is made
        // visible again on dismissal only if it was visible before.
        final boolean hintWasShown = mAddHint.getVisibility() == View.VISIBLE;
        // The flyout is hidden first so it does not cover the views the steps point at. The steps
        // target the add button, no view, the project settings button and the publish button, in
        // that order.
        mAddPhotosFlyout.hide();
        mTutorial = new TutorialBuilder(this)
                .addViewStep(new Runnable() {
                    @Override
                    public void run() {
                        mAddHint.setVisibility(View.INVISIBLE);
                    }
                }, R.id.btn_add_photos,
                        R.string.tutorial_main_1_title, R.string.tutorial_main_1_text, null)
                .addViewStep(null, Target.NONE,
                        R.string.tutorial_main_2_title, R.string.tutorial_main_2_text, null)
                .addViewStep(R.id.btn_project_settings,
                        R.string.tutorial_main_3_title, R.string.tutorial_main_3_text)
                .addViewStep(null, R.id.publish,
                        R.string.tutorial_main_4_title, R.string.tutorial_main_4_text, null)
                .onDismiss(new Runnable() {
                    @Override
                    public void run() {
                        if (hintWasShown)
                            mAddHint.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    /**
     * A single step with no target view. It is package-private and is not called from within this
     * class.
     */
    void showPreReviewTutorial() {
        mTutorial = new TutorialBuilder(this)
                .addViewStep(null, Target.NONE,
                        R.string.tutorial_prereview_1_title, R.string.tutorial_prereview_1_text, null)
                .show();
    }

    private void showWhatsNew() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setPositiveButton(R.string.ok, null)
                .setTitle(getString(R.string.whats_new_title, "1.1.34"))
                .setMessage(R.string.whats_new)
                .show();
    }

    private void createNewProject() {
        // A user-started new project always goes through the save prompt in changeProject.
        createNewProject(true);
    }

    private void createNewProject(boolean promptToSave) {
        changeProject(new Project(), promptToSave);
    }

    private void saveProject(@NonNull final Project project) {
        // A saved or named project is written straight to the list; the toast appears only when
        // add returns true, worded by whether the project was already saved. An unnamed new
        // project first gets a name dialog instead.
        final boolean fromSavedProject = mApplication.getProjects().contains(project);
        if (fromSavedProject || project.hasName()) {
            if (mApplication.getProjects().add(project))
                showToast(getString(fromSavedProject ? R.string.project_saved_notification
                        : R.string.project_saved_as_notification,
                        project.getNameOrDefault(MainActivity.this)), false);
            updateCaption();
        } else {
            final EditText editText = new EditText(this);
            // Prefills the application's next default name, fully selected so typing replaces it.
            editText.setText(mApplication.getNextProjectName());
            editText.selectAll();

            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.label_save_project)
                    .setIcon(R.drawable.ic_save).setView(editText)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After setName the recursive call takes the first branch, assuming
                            // hasName now holds, and adds the project.
                            project.setName(editText.getText().toString());
                            saveProject(project);
                        }
                    })
                    .create();

            //noinspection ConstantConditions
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
    }

    private void showProjects() {
        Intent intent = new Intent(this, ProjectBrowserActivity.class);
        startActivityForResult(intent, REQ_PROJECTS);
    }

    private void deleteProject(boolean promptConfirmation) {
        // With confirmation, OK calls this method again with false, so removal has a single code
        // path.
        if (promptConfirmation)
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_delete_project)
                    .setMessage(R.string.message_delete_project)
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteProject(false);
                                }
                            })
                    .show();
        else {
            if (mApplication.getProjects().remove(mProject))
                showToast(getString(R.string.project_deleted_notification,
                        mProject.getNameOrDefault(MainActivity.this)), false);
            // Switches without a prompt: the removed project is no longer in the saved list, so
            // hasProjectChanged would report it changed and offer to save what was just deleted.
            createNewProject(false);
        }
    }

    private void copyProject() {
        // The clone is named from getNextProjectName if unnamed; otherwise "-Copy" is appended, so
        // "Trip" becomes "Trip-Copy". Its results are cleared and it is added to the saved list
        // while mProject stays the working project.
        Project clone = mProject.clone();
        if (!clone.hasName())
            clone.setName(mApplication.getNextProjectName());
        else
            clone.setName(clone.getName() + "-Copy");
        clone.clearResults();
        mApplication.getProjects().add(clone);
        showToast(getString(R.string.project_copied_notification,
                clone.getNameOrDefault(MainActivity.this)), true);
    }

    private void changeProject(@NonNull final Project project, boolean promptToSave) {
        // With unsaved changes the dialog offers three paths: Cancel keeps the current project,
        // Yes saves then switches, No switches and drops the changes. Each button re-enters with
        // promptToSave false so it cannot loop.
        if (promptToSave && hasProjectChanged()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Save Changes");
            builder.setMessage("Save your working project first?");
            builder.setCancelable(true);
            builder.setIcon(android.R.drawable.ic_menu_save);

            builder.setNeutralButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });

            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    // For an unnamed project saveProject only opens its naming dialog, and the
                    // switch below happens straight away without waiting for it.
                    saveProject(mProject);
                    changeProject(project, false);
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                    changeProject(project, false);
                }
            });

            builder.create().show();
        } else {
            // Disengage from the current project.
            mProject.removePhotosChangedObserver(mPhotosChangedObserver);

            mProject = project;
            mPhotoCardsContainer.setProject(mProject);

            // Engage with the new project.
            mProject.addPhotosChangedObserver(mPhotosChangedObserver);

            // Stored as the working project, which onCreate reloads through
            // getWorkingProject().getInstance().
            mApplication.getWorkingProject().set(mProject);

            // An empty project opens the add-photos flyout at once, since there is nothing else to
            // act on.
            if (mProject.getCount() == 0)
                mAddPhotosFlyout.show();

            // Refresh the caption and reference photo, and persist the working project.
            onProjectSettingsChanged();
        }
    }

    /**
     * Any photos-changed notification from the observed project refreshes the caption and
     * reference photo and saves the working project.
     */
    private Observer mPhotosChangedObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            onProjectSettingsChanged();
        }

    };

    /**
     * Shared by project switching, photo changes and a successful project-settings result. It
     * redraws the caption, marks the reference photo and saves the working project.
     */
    void onProjectSettingsChanged() {
        updateCaption();
        mPhotoCardsContainer.setReferencePhoto(mProject.getReferenceIndex());
        mApplication.getWorkingProject().save();
    }

    private void showAppSettings() {
        Intent intent = new Intent(this, AppSettingsActivity.class);
        startActivityForResult(intent, REQ_APP_SETTINGS);
    }

    private void showProjectSettings() {
        startActivityForResult(new Intent(this, ProjectSettingsActivity.class), REQ_PROJECT_SETTINGS);
    }

    private void publishAnimation() {
        // An animation needs at least two photos; the message tells zero photos apart from exactly
        // one.
        if (mProject.getCount() <= 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_create_animation)
                    .setMessage(mProject.getCount() == 0 ? R.string.no_project_photos_message
                            : R.string.insufficient_project_photos_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            startActivity(new Intent(this, PublishActivity.class));
        }
    }

    /**
     * Photos not found in the project (indexOf -1) are skipped. Each found photo gets its own
     * default transformation from Project.getDefaultTransformation, and the project is saved once
     * after the loop.
     */
    public void resetTransform(Photo[] photos) {
        for (Photo photo : photos) {
            int photoIndex = mProject.indexOf(photo);
            if (photoIndex != -1) {
                ImageTransformation defaultTransformation = Project.getDefaultTransformation(photo);
                mProject.setImageTransformation(photoIndex, defaultTransformation);
            }
        }
        mApplication.getWorkingProject().save();
        mActivityHandler.finishActionMode();

        showToast(getString(R.string.transforms_reset_message, getResources().getQuantityString(R.plurals.photo_count, photos.length, photos.length)), true);
    }

}
