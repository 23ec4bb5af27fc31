/*
 * Shows a project's animation results in a grid or a detail list, opens one in a viewer, and lets
 * the user select several to copy or delete. onCreate resolves the project from the intent's
 * project id, falling back to the working project. setThumbnailView then attaches the lazily built
 * adapter to exactly one of the two views. The adapter is filled by createAnimationResultCursor,
 * which adds one row per entry of the project's results array in array order. Selected and clicked
 * positions are used directly as indexes back into that array. Saving a view or sort preference, a
 * RESULT_DATACHANGE from the viewer, or a delete all rebuild the cursor through loadGallery.
 */
package com.belnonia.hyperion.app;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.belnonia.ObjectUtils;
import com.belnonia.ViewUtils;
import com.belnonia.hyperion.AnimationResult;
import com.belnonia.hyperion.HyperionApplication;
import com.belnonia.hyperion.HyperionPreferences;
import com.belnonia.hyperion.ImgurAnimationResult;
import com.belnonia.hyperion.MediaCallback;
import com.belnonia.hyperion.PhotoCardThumbnailView;
import com.belnonia.hyperion.Project;
import com.belnonia.hyperion.R;
import com.belnonia.hyperion.publishers.AnimationPublisher;
import com.belnonia.hyperion.widget.ImageBrowserAdapter;
import com.belnonia.hyperion.widget.PhotoUtils;
import com.belnonia.hyperion.widget.SelectionActionView;
import com.belnonia.hyperion.widget.SortOrderMenu;
import com.belnonia.hyperion.widget.ThumbnailViewMenu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AnimationBrowserActivity extends HyperionActivity
        implements AbsListView.MultiChoiceModeListener,
                   AdapterView.OnItemClickListener,
                   ThumbnailViewMenu.ThumbnailViewMenuListener,
                   SortOrderMenu.SortOrderMenuListener
{
    /**
     * Request code for the viewer started in onItemClick; onActivityResult reloads the gallery
     * only when that viewer reports RESULT_DATACHANGE.
     */
    private static final int REQ_SHOW_ANIMATION = 0;

    /**
     * Name of the cursor column the adapter reads image URIs from. For Imgur results it holds the
     * thumbnail link for the current thumbnail view; otherwise it holds the result's Uri.
     */
    public static final String URI_COLUMN = "URI";

    private GridView   mGridView;
    private ListView   mListView;
    private View mNoPhotosHint;
    private ViewSwitcher mViewSwitcher;
    private Toolbar mToolbar;
    /**
     * Non-null only between onCreateActionMode and onDestroyActionMode, so onBackPressed and the
     * delete callback can tell whether a selection mode is open and end it.
     */
    @Nullable
    private ActionMode       mInActionMode;

    private HyperionApplication  mApplication;
    private HyperionPreferences mPreferences;
    private Project mProject;
    private ImageBrowserAdapter mAdapter;
    private ThumbnailViewMenu mThumbnailViewMenu;

    /**
     * Attached only to the grid. In non-detailed views, card details are shown while the grid
     * scrolls and hidden again once it is idle; invalidateViews redraws the visible cells with the
     * new flag.
     */
    private AbsListView.OnScrollListener mGridScrollListener = new AbsListView.OnScrollListener()
    {
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if (getAdapter().getThumbnailView() != PhotoCardThumbnailView.DETAILED)
            {
                getAdapter().setDetailsVisible(scrollState != SCROLL_STATE_IDLE);
                mGridView.invalidateViews();
            }
        }

        public void onScroll(AbsListView view,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount)
        {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.animation_browser, menu);
        // The menu starts from the adapter's current view; onOptionsItemSelected relies on it
        // existing before any item can be chosen.
        mThumbnailViewMenu = new ThumbnailViewMenu(this, menu, this, getAdapter().getThumbnailView());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
            } break;

            default:
                // Anything other than Up goes to the thumbnail menu first, and only unconsumed
                // items reach the base class.
                return mThumbnailViewMenu.onOptionsItemSelected(item)
                        || super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Refreshes the selection count in the custom view; invalidate triggers onPrepareActionMode,
     * which reports no menu change.
     */
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
        ((SelectionActionView)mode.getCustomView()).update();
        mode.invalidate();
    }

    @Override
    public void onThumbnailViewChanged(@NonNull ThumbnailViewMenu menu)
    {
        ImageBrowserAdapter adapter = getAdapter();
        adapter.setThumbnailView(menu.getThumbnailView());
        // The choice is persisted before setThumbnailView runs, because isDetailView reads the
        // preference, not the adapter. Passing true reloads the gallery, since the Imgur URI
        // column depends on the thumbnail view.
        mPreferences.imageGalleryThumbnailView = adapter.getThumbnailView();
        mPreferences.save();
        setThumbnailView(true);
    }

    @Override
    public void onSortOrderChanged(@NonNull SortOrderMenu menu)
    {
        // The new order is saved and the cursor rebuilt so the gallery reflects it.
        mPreferences.imageBrowserSortOrder = menu.getSortOrder();
        mPreferences.save();
        loadGallery();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mInActionMode = mode;

        getMenuInflater().inflate(R.menu.animation_browser_action_mode, menu);
        // The selection view is bound to whichever list is currently showing; onDestroyActionMode
        // unbinds it with null.
        mode.setCustomView(new SelectionActionView(this).bind(getCurrentView()));

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // The action menu never changes after creation, so it reports no update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                onBackPressed();
            } break;

            case R.id.action_delete:
            {
                deleteAnimations();
            } break;

            case R.id.action_copy:
            {
                copyToClipboard(mode);
            } break;

            // Unknown items fall through as unhandled so the framework can try them.
            default: handled = false;
        }

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        SelectionActionView view = (SelectionActionView)mode.getCustomView();
        if (view != null)
        {
            view.bind(null);
        }

        mInActionMode = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // The clicked position is sent as the index into the project's results; the incoming
        // project id is forwarded as-is, 0 when absent.
        startActivityForResult(new Intent(this, AnimationResultViewerActivity.class)
                                       .putExtra("com.belnonia.hyperion.EXTRA_ANIMATION_RESULT", position)
                                       .putExtra("com.belnonia.hyperion.EXTRA_PROJECT_ID", getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_PROJECT_ID", 0)),
                               REQ_SHOW_ANIMATION);
    }

    @Override
    public void startActivity(final Intent intent)
    {
        // Only share intents not already marked as publishing are intercepted, and only when they
        // carry a result index; for example index 3 publishes results[3]. Everything else goes to
        // the base class.
        if (!intent.getBooleanExtra("com.belnonia.hyperion.EXTRA_IS_PUBLISHING", false) &&
            Intent.ACTION_SEND.equals(intent.getAction()))
        {
            int i = intent.getIntExtra("com.belnonia.hyperion.EXTRA_ANIMATION_RESULT", -1);
            if (i != -1)
            {
                final AnimationResult animationResult = mProject.getResults()[i];

                // When permission is not yet granted, checkPermission returns false and publishing
                // happens later in onAccept. A rejection does nothing, and the intent is never
                // started.
                if (!checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new OnCheckPermissionResult() {
                    @Override
                    public void onAccept(@NonNull String permission) {
                        AnimationPublisher.publishAnimation(AnimationBrowserActivity.this, intent, mProject, animationResult, null);
                    }

                    @Override
                    public void onReject(@NonNull String permission) {

                    }
                })) return;

                // Permission is already held, so the animation is published immediately instead of
                // starting the intent.
                AnimationPublisher.publishAnimation(this, intent, mProject, animationResult, null);
                return;
            }
        }

        super.startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Choices are cleared on both views before finishing, so a stale selection does not
        // reappear in the next action mode.
        if (mInActionMode != null)
        {
            mGridView.clearChoices();
            mListView.clearChoices();
            mInActionMode.finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mApplication = HyperionApplication.getLastInstance();
        mPreferences = mApplication.getPreferences();
        final int projectId = getIntent().getIntExtra("com.belnonia.hyperion.EXTRA_PROJECT_ID", 0);
        // An id of 0 or an id with no matching project falls back to the working project, so
        // mProject is always set before the views are built.
        if (projectId != 0)
        {
            mProject = mApplication.getProjects().get(projectId);
        }
        if (mProject == null)
        {
            mProject = mApplication.getWorkingProject().getInstance();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.animation_browser);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewSwitcher = (ViewSwitcher)findViewById(R.id.image_switcher);
        mGridView = (GridView)findViewById(R.id.grid);
        mListView = (ListView)findViewById(R.id.list);
        mNoPhotosHint = findViewById(R.id.no_animations_hint);

        // Both views share these listeners; only the one holding the adapter ever produces events.
        mGridView.setMultiChoiceModeListener(this);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(mGridScrollListener);

        mListView.setMultiChoiceModeListener(this);
        mListView.setOnItemClickListener(this);

        // false because getAdapter already loads the first cursor when it is built here.
        setThumbnailView(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQ_SHOW_ANIMATION:
            {
                if (resultCode == HyperionApplication.RESULT_DATACHANGE)
                {
                    loadGallery();
                }
            } break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private List<AnimationResult> getSelection()
    {
        // The checked count only sizes the list. The sparse array can also hold positions that
        // were unchecked, so only entries whose value is true are kept.
        int size = getCurrentView().getCheckedItemCount();
        SparseBooleanArray positions = getCurrentView().getCheckedItemPositions();
        ArrayList<AnimationResult> anims = new ArrayList<AnimationResult>(size);

        // Keys are view positions, which match result indexes because rows are added in results
        // order.
        AnimationResult[] results = mProject.getResults();
        for (int i = 0; i < positions.size(); i++)
        {
            if (positions.valueAt(i))
            {
                anims.add(results[positions.keyAt(i)]);
            }
        }

        return anims;
    }

    /**
     * Copies the selection's URIs to the clipboard and ends the action mode.
     */
    private void copyToClipboard(ActionMode mode)
    {
        List<AnimationResult> anims = getSelection();

        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = null;

        for (AnimationResult anim : anims)
        {
            // The first URI creates the ClipData and each later one is appended as an extra item.
            // The label is the project name, or "Hyperion Animation" when the name is missing.
            ClipData next = ClipData.newUri(getContentResolver(),
                                            ObjectUtils.coalesceString(mProject.getName(), "Hyperion Animation"),
                                            anim.getUri());
            if (clipData == null)
            {
                clipData = next;
            }
            else
            {
                clipData.addItem(next.getItemAt(0));
            }
        }

        // An empty selection leaves the clipboard untouched, but the toast still reports a count
        // of 0.
        int size = clipData == null ? 0 : clipData.getItemCount();

        if (size > 0)
        {
            clipboard.setPrimaryClip(clipData);
        }

        HyperionToast.show(this,
                String.format("Copied %s to the clipboard",
                               getResources().getQuantityString(R.plurals.animation_count, size, size)),
                               false);
        mode.finish();
    }

    private void setThumbnailView(boolean changed)
    {
        boolean detailView = isDetailView();
        ImageBrowserAdapter adapter = getAdapter();

        // MEDIUM uses 2 columns and other views 1, doubled in landscape. For example, MEDIUM in
        // landscape gives 4 and SMALL in landscape gives 2.
        int columns = adapter.getThumbnailView() == PhotoCardThumbnailView.MEDIUM ? 2 : 1;
        if (ViewUtils.isLandscapeDisplay(this)) columns *= 2;

        mGridView.setNumColumns(columns);
        // The detail list always shows one item per row, so the adapter is told 1 column there.
        adapter.setNumColumns(detailView ? 1 : columns);

        mGridView.setEmptyView(detailView ? null : mNoPhotosHint);
        // The adapter is attached to exactly one view and detached from the other; the empty hint
        // follows the grid only.
        mGridView.setAdapter(detailView ? null : adapter);
        mListView.setAdapter(detailView ? adapter : null);
        adapter.setDetailsVisible(adapter.getThumbnailView() == PhotoCardThumbnailView.DETAILED);

        // The switcher holds the grid and the list, so showNext toggles between them. It is called
        // only when the visible child disagrees with the detailed setting.
        if (adapter.getThumbnailView() == PhotoCardThumbnailView.DETAILED &&
                mViewSwitcher.getCurrentView() != mListView)
        {
            mViewSwitcher.showNext();
        }
        else if (adapter.getThumbnailView() != PhotoCardThumbnailView.DETAILED &&
                mViewSwitcher.getCurrentView() != mGridView)
        {
            mViewSwitcher.showNext();
        }

        if (changed)
        {
            loadGallery();
        }
    }

    private boolean isDetailView()
    {
        return mPreferences.imageGalleryThumbnailView == PhotoCardThumbnailView.DETAILED;
    }

    /**
     * Built on first use, which is setThumbnailView in onCreate. It takes its thumbnail view from
     * preferences and immediately receives the initial cursor.
     */
    @NonNull
    private ImageBrowserAdapter getAdapter()
    {
        if (mAdapter == null)
        {
            mAdapter = new ImageBrowserAdapter(this, (ImageView)findViewById(R.id.image_preview));

            mAdapter.setThumbnailView(mPreferences.imageGalleryThumbnailView);
            mAdapter.setImageUriColumnName(URI_COLUMN);
            // Any data change refreshes the toolbar title and count, so swapping in a new cursor
            // keeps the caption in sync.
            mAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    updateCaption();
                    super.onChanged();
                }
            });
            mAdapter.swapCursor(createAnimationResultCursor());
        }

        return mAdapter;
    }

    private void loadGallery()
    {
        updateCaption();
        // The caption is updated first, then the adapter receives a fresh cursor built from the
        // current results.
        getAdapter().swapCursor(createAnimationResultCursor());
    }

    private void updateCaption()
    {
        // The subtitle count comes from the results array, the same source the cursor rows are
        // built from.
        int count = mProject.getResults().length;

        setTitle(mProject.getNameOrDefault(this));
        mToolbar.setTitle(getTitle());
        mToolbar.setSubtitle(getResources().getQuantityString(R.plurals.animation_count, count, count));
    }

    private Cursor createAnimationResultCursor()
    {
        // _ID is the result's array index. The DATA column carries the AnimationResult object
        // itself rather than a path.
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_ADDED,
                URI_COLUMN,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE });

        AnimationResult[] results = mProject.getResults();
        for (int i = 0; i < results.length; i++)
        {
            AnimationResult result = results[i];
            ImgurAnimationResult imgur = (result instanceof ImgurAnimationResult) ? (ImgurAnimationResult) result : null;
            if (imgur != null)
            {
                // Imgur datetime is in seconds and is converted to milliseconds; for example 1500
                // becomes 1,500,000. Both date columns receive the same value.
                long datetime = imgur.getImage().datetime * 1000L;

                // HACK - if no datetime, fall back to the file's modification time
                if (datetime == 0)
                {
                    datetime = imgur.getFile().lastModified();
                }

                cursor.addRow(new Object[] {i,
                        result.getUri().toString(),
                        datetime,
                        datetime,
                        imgur.getImage().getThumbnailLink(mPreferences.imageGalleryThumbnailView),
                        result,
                        imgur.getImage().size});
            }
            else
            {
                // Local results take their name, dates and size from their file; the URI column
                // gets the Uri object rather than a string.
                cursor.addRow(new Object[] {i,
                        result.getFile().getName(),
                        result.getFile().lastModified(),
                        result.getFile().lastModified(),
                        result.getUri(),
                        result,
                        result.getFile().length()});
            }
        }

        return cursor;
    }

    private AbsListView getCurrentView()
    {
        // Uses the saved preference, so it matches the view setThumbnailView attached the adapter
        // to.
        return isDetailView() ? mListView : mGridView;
    }

    private void deleteAnimations()
    {
        final List<AnimationResult> selection = getSelection();

        PhotoUtils.deleteAnimations(this, selection, true, new MediaCallback<AnimationResult>() {
            @Override
            public void onResult(@NonNull Collection<AnimationResult> deleted) {
                // Nothing is changed when no file was deleted, so the action mode stays open with
                // its selection.
                if (deleted.size() == 0) return;

                if (mInActionMode != null)
                {
                    // The action mode ends before the results are removed, while the checked
                    // positions still refer to the old rows.
                    mInActionMode.finish();
                }

                // The results whose files were deleted are removed from the project, then the
                // project is saved and the gallery rebuilt.
                mProject.removeResults(deleted);
                mApplication.save(mProject, true);

                // The rebuilt cursor drops the removed results, and the adapter observer refreshes
                // the count.
                loadGallery();
            }
        });
    }
}
