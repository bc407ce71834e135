/*
 * Phone-layout file browser for favorites: items that have a sync state in the local database. It
 * reuses the file fragment's navigation and lists, but at the root it swaps in database queries
 * for sync-state items. Searches run as a FavoriteSearchTask, and only one is kept at a time: each
 * new search, each back navigation and view teardown cancels the current one. The menu hides
 * adding and shows a sync action that starts a sync, and selection turns off move and photo
 * editing. Slideshows are built from the items on screen.
 */
package com.ixlalor.mobile.android.sharebox.activity.favorite;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.PhoneFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FilePhoneFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;

import java.util.List;

public class FavoritePhoneFragment extends FilePhoneFragment implements PhoneFragmentInterface {

    /**
     * The task used to search items in favorites by pattern.
     */
    private FileFragment.FavoriteSearchTask searchAsyncTask;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Uses the favorites layout instead of the parent's, which onViewCreated in the superclass
        // then fills.
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled after super has torn down the view, so a running search is not left holding a
        // reference to this fragment.
        cancelSearchTask();
    }

    @Override
    protected boolean backContext() {
        // Leaving the current context ends any search, so late results cannot overwrite the level
        // the user returns to.
        cancelSearchTask();
        return super.backContext();
    }

    private void cancelSearchTask() {
        if (searchAsyncTask != null) {
            // The task is asked to stop and its reference is dropped; passing false does not
            // request interruption of work already running.
            searchAsyncTask.cancel(false);
            searchAsyncTask = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after super.onViewCreated so these favorites texts replace whatever the parent set.
        this.directoryEmptyMsg = R.string.EMPTY_FAVORITE_EXPLAIN;
        this.parentRootName = getString(R.string.MY_DOCUMENTS_FAVORITES);
    }

    @Override
    protected List<Item>[] getDirectoryAndFileItemsFromDB(Item item) {
        // The result is a pair of lists, directories at index 0 and files at index 1; only the
        // root differs, listing just the items that have a sync state, with the file list passed
        // through ItemUtils.withItemCreator.
        if (isRoot(item)) {
            List<Item> favoriteFileItems = databaseService.getHasSyncStateRootFileItems();
            List<Item> items = ItemUtils.withItemCreator(favoriteFileItems);

            return new List[]{databaseService.getHasSyncStateRootDirItems(), items};
        }

        return super.getDirectoryAndFileItemsFromDB(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Adding items is not offered in favorites, so the action is both hidden and disabled.
        menu.findItem(R.id.menu_add).setVisible(false);
        menu.findItem(R.id.menu_add).setEnabled(false);

        // Do not show sync button while navigating in search result
        menu.findItem(R.id.menu_launchsync).setVisible(!isCurrentContextSearchItem());
        // Visible and enabled are set apart: outside search results the sync action is shown but
        // stays greyed out while offline.
        menu.findItem(R.id.menu_launchsync).setEnabled(isOnline());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
        // Sync is handled here only when super did not already handle the item, so the parent
        // keeps priority on shared ids.
        if (!onOptionsItemSelected && item.getItemId() == R.id.menu_launchsync) {
            onMenuSync();
            return true;
        }
        return onOptionsItemSelected;
    }



    @Override
    protected void searchItems(String searchPattern) {
        cancelSearchTask();

        // Any earlier search is cancelled first, so at most one search task is tracked and its
        // results alone apply.
        searchAsyncTask = new FileFragment.FavoriteSearchTask(searchPattern);
        searchAsyncTask.execute();
    }

    // ///////////////////////////////
    // Selected items
    // ///////////////////////////////


    @Override
    protected boolean selectionAcceptMoveFeature() {
        // Items in favorites cannot be moved from this screen, so the move action is not offered.
        return false;
    }



    @Override
    protected boolean selectionAcceptEditPhotoFeature() {
        // Photo editing is also withheld for selections made here.
        return false;
    }


    // ///////////////////////////////
    // Navigation between photos
    // ///////////////////////////////


    @Override
    public boolean showDiaporama(final DiaporamaSource source) {
        // The slideshow is rebuilt from the gallery-capable items now listed, keeping the selected
        // item and sort type of the given source.
        final DiaporamaSource staticSource = new StaticItemDiaporamaSource(source.selectedItem(),
                ItemUtils.getGalleryableItems(getAllItems()), source.sortType(), false);
        return super.showDiaporama(staticSource);
    }


}
