/*
 * Tablet-layout twin of the phone favorites fragment: it browses items that have a sync state in
 * the local database. Root listing comes from database queries for sync-state items, and deeper
 * levels use the parent's logic. One search task is tracked at a time and is cancelled on a new
 * search, on back navigation and on view teardown. The sync action starts the sync service
 * directly and records a tracking event, while the slideshow uses a copy of the current items.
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
import com.ixlalor.mobile.android.sharebox.activity.TabletFragmentInterface;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.StaticItemDiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileTabletFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;

import java.util.List;

public class FavoriteTabletFragment extends FileTabletFragment implements TabletFragmentInterface{

  /**
   * The search now running, if any; null when none is pending.
   */
  private FileFragment.FavoriteSearchTask mSearchAsyncTask;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_favorite, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cancelled after super.onDestroyView so results cannot arrive for a view that no longer
    // exists.
    cancelSearchTask();
  }

  @Override
  protected boolean backContext() {
    // Cancelling before going back keeps a late result from replacing the listing at the level the
    // user returns to.
    cancelSearchTask();
    return super.backContext();
  }

  private void cancelSearchTask() {
    if (mSearchAsyncTask != null) {
      mSearchAsyncTask.cancel(false);
      // The field is cleared so a second cancel, or the null check in searchItems, does nothing.
      mSearchAsyncTask = null;
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.directoryEmptyMsg = R.string.EMPTY_FAVORITE_EXPLAIN;
    this.parentRootName = getString(R.string.MY_DOCUMENTS_FAVORITES);
  }

  @Override
  protected List<Item>[] getDirectoryAndFileItemsFromDB(Item item) {
    // At root, directories (index 0) and files (index 1) come from sync-state queries, with files
    // passed through ItemUtils.withItemCreator; other levels defer to the parent.
    if (isRoot(item)) {
      List<Item> favoriteFileItems = databaseService.getHasSyncStateRootFileItems();
      List<Item> items = ItemUtils.withItemCreator(favoriteFileItems);

      return new List[] { databaseService.getHasSyncStateRootDirItems(), items };
    }

    return super.getDirectoryAndFileItemsFromDB(item);
  }

  @Override
  protected void searchItems(String searchPattern) {
    cancelSearchTask();

    // Replaces any previous task after cancelling it, so at most one search is tracked.
    mSearchAsyncTask = new FileFragment.FavoriteSearchTask(searchPattern);
    mSearchAsyncTask.execute();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    menu.findItem(R.id.menu_add).setVisible(false);
    menu.findItem(R.id.menu_add).setEnabled(false);

    // Do not show sync button while navigating in search result
    menu.findItem(R.id.menu_launchsync).setVisible(!isCurrentContextSearchItem());
    // Offline, the sync action stays visible but cannot be pressed.
    menu.findItem(R.id.menu_launchsync).setEnabled(isOnline());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean onOptionsItemSelected = super.onOptionsItemSelected(item);
    if (!onOptionsItemSelected && item.getItemId() == R.id.menu_launchsync) {
      // Starts the sync service directly, whereas the phone fragment goes through onMenuSync; the
      // tracking event follows the start.
      startSyncItemsService();
      getShareBoxApplication().getTrackingService().trackEvent("FavoritesAction", "FavStartSynchro");
      return true;
    }
    return onOptionsItemSelected;
  }

  @Override
  protected boolean selectionAcceptMoveFeature() {
    // Items in favorites cannot be moved from this tablet screen.
    return false;
  }



  @Override
  protected boolean selectionAcceptEditPhotoFeature() {
    // Photo editing is not offered for these selections either.
    return false;
  }
  
  // ///////////////////////////////
  // Navigation between photos
  // ///////////////////////////////

  @Override
  public boolean showDiaporama(final DiaporamaSource source) {
    // Built from copyAllItems, so the slideshow works on a copy of the current items; the selected
    // item and sort type carry over from the incoming source.
    final DiaporamaSource staticSource = new StaticItemDiaporamaSource(source.selectedItem(),
            ItemUtils.getGalleryableItems(copyAllItems()), source.sortType(), false);
    return super.showDiaporama(staticSource);
  }
}
