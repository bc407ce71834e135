/*
 * Carries out item actions for list fragments: opening, downloading, deleting, sharing, syncing,
 * playing and preparing uploads, each started from a protected or public method that subclasses
 * call. Long work runs as mOperationService operations whose handles are kept in fields, so
 * several actions cancel the previous request of their kind first and onDestroyView cancels them
 * all. Confirmation and cancellable waiting dialogs carry their data in Intent extras and hand it
 * back through onActivityResult or onProgressDialogCancelled, keyed by request code. Results reach
 * subclasses through empty hooks such as onItemDeleted and onItemPreCreated.
 */
package com.ixlalor.mobile.android.sharebox.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.DiaporamaActivity;
import com.ixlalor.mobile.android.sharebox.activity.diaporama.source.DiaporamaSource;
import com.ixlalor.mobile.android.sharebox.activity.file.FilePropertiesActivity;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.activity.settings.SettingsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.FillContactActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareItemsActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareMailFileActivity;
import com.ixlalor.mobile.android.sharebox.activity.share.ShareRecipientsActivity;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService.TransformationType;
import com.ixlalor.mobile.android.sharebox.model.ValueCallback;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLocalState;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation.ShareByMailCreationType;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.search.SearchMemoryCache;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils.ItemMimeType;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.ConfigDependantService;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.service.android.PlayerAudioService;
import com.ixlalor.mobile.android.sharebox.service.android.SyncItemsService;
import com.ixlalor.mobile.android.sharebox.ui.audio.AudioDataSource;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ProgressDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ShareLinkDialogFragment;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;
import com.ixlalor.mobile.android.sharebox.utils.ListUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.TextUtils;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Base API to manage item: delete, create, properties ...
 */
public class ItemActionFragment extends MainActivityFragment implements
        ProgressDialogFragment.OnProgressDialogCallback {

    /**
     * Request codes for the activities and dialogs started here. onActivityResult and
     * onProgressDialogCancelled dispatch on them, so each value has to stay distinct from the
     * others and from codes used elsewhere in the fragment hierarchy.
     */
    protected static final int REQUEST_CODE_SHARE_MAIL = 11;
    protected static final int REQUEST_CODE_DIAPORAMA = 12;
    protected static final int REQUEST_CODE_PROPERTIES = 13;
    protected static final int REQUEST_CODE_MOVE = 14;
    protected static final int REQUEST_CODE_VERSIONS = 15;
    private static final int REQUEST_CODE_EDITPHOTO = 16;
    private static final int REQUEST_CODE_CONFIRM_SYNC = 17;
    private static final int REQUEST_CODE_CONFIRM_DELETION = 18;
    private static final int REQUEST_CODE_CONFIRM_EXISTING_FILES = 19;
    private static final int REQUEST_CODE_CONFIRM_VERSION_DELETION = 20;

    /**
     * Codes for the cancellable waiting dialogs of downloadSynchronous and
     * downloadDocumentSynchronous. They return through onProgressDialogCancelled, not
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WAITING_DOWNLOAD_SYNCHRONOUS = 21;
    private static final int REQUEST_CODE_WAITING_DOWNLOAD_DOC_SYNCHRONOUS = 22;

    /**
     * Passed to requestPermissions in download. onRequestPermissionsResult reacts only to this
     * code.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_PERMISSION = 100;

    /**
     * Keys for data carried through confirmation and waiting dialogs and read back when they
     * return. EXTRA_CONFIRM_DELETION_ITEMS holds a list of items for confirmDeletion but a single
     * Item for deleteVersion; the request code decides which reader runs.
     */
    private static final String EXTRA_CONFIRM_DELETION_ITEMS = "EXTRA_CONFIRM_DELETION_ITEMS";
    private static final String EXTRA_CONFIRM_EXISTING_FILES_EXISTING_ITEMS = "EXTRA_CONFIRM_EXISTING_FILES_EXISTING_ITEMS";
    private static final String EXTRA_CONFIRM_EXISTING_FILES_ITEM_TO_DOWNLOAD = "EXTRA_CONFIRM_EXISTING_FILES_ITEM_TO_DOWNLOAD";
    private static final String EXTRA_CONFIRM_EXISTING_FILES_DOWNLOAD_DIR = "EXTRA_CONFIRM_EXISTING_FILES_DOWNLOAD_DIR";
    private static final String EXTRA_WAITING_DOWNLOAD_SYNCHRONOUS_DEST_DIR = "EXTRA_WAITING_DOWNLOAD_SYNCHRONOUS_DEST_DIR";
    private static final String EXTRA_WAITING_DOWNLOAD_DOC_SYNCHRONOUS_FILE = "EXTRA_WAITING_DOWNLOAD_DOC_SYNCHRONOUS_FILE";

    /**
     * Application-wide services, all assigned in bindServices from ShareBoxApplication before
     * super.onCreate runs.
     */
    protected AdvHttpRequester advHttpRequester;
    protected AdvImageLoader advImageLoader;
    protected Configuration configuration;
    protected PreferencesService preferenceService;
    protected SearchMemoryCache searchMemoryCache;
    protected ApplicationPreference appPreference;
    protected EventBusService eventBusService;
    protected SyncManager syncManager;
    protected PathService mPathService;
    protected EventsMonitorService mEventsMonitorService;

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the fragment. loadVersionFromDb uses it to hand results back from background work.
     */
    protected Handler handler = new Handler();
    private AlertDialog emailChooserDialog;
    /**
     * Handles of running operations, kept so that a new request of the same kind can cancel the
     * old one and onDestroyView can cancel them all.
     */
    private Operation searchContactOperation;
    private Operation getItemPropertiesOperation;
    private Operation getItemInfosOperation;
    private Operation getItemVersionsOperation;
    private Operation shareByLink;
    private Operation deleteItemsV2Operation;
    private Operation downloadItemOperation;
    private Operation downloadDocumentOperation;
    /**
     * Current sort order, shared by sortItems and the comparator in preCreateItems. It is NAME
     * until setItemSortType changes it.
     */
    protected SortType itemSortType = SortType.NAME;
    /**
     * Largest analysed sync size that forceAnalyzeSyncItems starts without asking, compared with
     * the listener's totalSize. The value is 52428800 (50 × 1024 × 1024) on Wi-Fi and 10485760 (10
     * × 1024 × 1024) on a mobile network.
     */
    private static final long THRESHOLD_SIZE_FOR_AUTOSYNC_WIFI = 52428800L;
    private static final long THRESHOLD_SIZE_FOR_AUTOSYNC_MOBILE = 10485760L;
    /**
     * Items of the current download request. They are kept when the storage permission is missing,
     * so the permission callback can retry them, and cleared once a request with permission has
     * been handled.
     */
    protected Set<Item> itemsToDownload = new HashSet<>();

    /**
     * GEO has no case in sortItems or in the preCreateItems comparator, so it leaves the order
     * unchanged.
     */
    public static enum SortType {
        DATE, NAME, TYPE, AUTHOR, GEO;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Services are bound first, so the fields are already set when the superclass onCreate
        // runs.
        bindServices();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the storage permission request made by download is handled here; other request
        // codes are ignored.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_PERMISSION) {
            // The Function0 passed here re-runs download with the items that the denied attempt
            // left in itemsToDownload.
            ContextExtensionKt.handlePermissionRequestResult(getActionBarActivity(), grantResults,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    R.string.storage_permission_refused, R.string.go_to_app_settings,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            // Trigger download again
                            download(ItemUtils.copy(itemsToDownload));
                            return null;
                        }
                    });
        }
    }

    /**
     * Copies the service references out of ShareBoxApplication into fields. It has to run before
     * any action method uses them.
     */
    private void bindServices() {
        ShareBoxApplication shareBoxApplication = getShareBoxApplication();
        searchMemoryCache = shareBoxApplication.getSearchMemoryCache();
        advImageLoader = shareBoxApplication.getAdvImageLoader();
        advHttpRequester = shareBoxApplication.getAdvHttpRequester();
        mPathService = shareBoxApplication.getPathService();
        configuration = shareBoxApplication.getConfiguration();
        preferenceService = shareBoxApplication.getPreferencesService();
        appPreference = shareBoxApplication.getApplicationPreference();
        eventBusService = shareBoxApplication.getEventBusService();
        syncManager = shareBoxApplication.getSyncManager();
        mEventsMonitorService = shareBoxApplication.getEventsMonitorService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissEmailChooserDialog();

        // Cancels each tracked operation once the view is gone, because their listeners show
        // snackbars and popups on this fragment.
        mOperationService.cancelOperation(deleteItemsV2Operation);
        mOperationService.cancelOperation(shareByLink);
        mOperationService.cancelOperation(getItemVersionsOperation);
        mOperationService.cancelOperation(getItemPropertiesOperation);
        mOperationService.cancelOperation(getItemInfosOperation);
        mOperationService.cancelOperation(searchContactOperation);
        mOperationService.cancelOperation(downloadDocumentOperation);
        mOperationService.cancelOperation(downloadItemOperation);
    }

    /**
     * Clearing the field after dismiss stops a second call from dismissing the same dialog again.
     */
    private void dismissEmailChooserDialog() {
        if (emailChooserDialog != null) {
            emailChooserDialog.dismiss();
            emailChooserDialog = null;
        }
    }

    /** Sort the items according to the selected mode */
    protected void sortItems(List<Item> items) {
        // Sorts the list in place through ItemUtils according to itemSortType. GEO leaves the list
        // as it was.
        switch (itemSortType) {
            case DATE:
                ItemUtils.sortByAddDate(items);
                break;
            case NAME:
                ItemUtils.sortByName(items);
                break;
            case TYPE:
                ItemUtils.sortByType(items);
                break;
            case AUTHOR:
                ItemUtils.sortByAuthor(items);
            default:
                break;
        }
    }

    /**
     * Changes only the field. Lists already on screen keep their order until sortItems is called
     * again.
     */
    public void setItemSortType(SortType sortType) {
        this.itemSortType = sortType;
    }

    /**
     * @return true, if diaporama can be started
     */
    public boolean showDiaporama(DiaporamaSource source) {
        // Refuses the slideshow when the selected item is not galleryable, is still uploading, or
        // is offline without a synced local copy. For example, an unsynced photo while offline
        // returns false and no activity starts. Otherwise DiaporamaActivity receives the whole
        // source, and its result comes back with REQUEST_CODE_DIAPORAMA.
        Item selectedItem = source.selectedItem();
        // check if diaporama can be started
        if (!selectedItem.isGalleryable ||
                selectedItem.localState == ItemLocalState.UPLOADING
                || ((!isOnline()) && !selectedItem.isSynced())) {
            return false;
        }
        final Intent intent = new Intent(getActivity(), DiaporamaActivity.class);
        intent.putExtra("EXTRA_SOURCE", source);
        startActivityForResult(intent, REQUEST_CODE_DIAPORAMA);
        return true;
    }

    /**
     * filter Album item on preferences
     */
    protected List<Item> filterAlbumItems(List<Item> photos) {
        // Works on a copy while iterating the original list, so removing from selectedPhotos never
        // disturbs the loop. A small picture is dropped when hideSmallPics is on; otherwise a name
        // ending in gif or bmp is dropped when hideByTypePics is on. For example, with only
        // hideByTypePics on, [a.jpg, b.gif] becomes [a.jpg].
        boolean isHidePics = appPreference.hideByTypePics();
        boolean isHiddenSmallPics = appPreference.hideSmallPics();
        List<Item> selectedPhotos = new ArrayList<>(photos);

        for (final Item item : photos) {
            // Deselect Small Photos
            if (isHiddenSmallPics && ItemUtils.isAlbumItemSmall(item)) {
                selectedPhotos.remove(item);
            } else if (isHidePics && ItemUtils.itemNameEndsWith(item, "gif", "bmp")) {
                // Deselect Gif or bmp
                selectedPhotos.remove(item);
            }
        }

        return selectedPhotos;
    }

    /**
     * Reads the item's versions from the local database inside runInBackground, then posts the
     * list to handler. As a result cb runs on the handler's thread rather than the background one.
     */
    protected void loadVersionFromDb(final Item item, final ValueCallback<List<Item>> cb) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Item> versions = beanService.getItems(item);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onCallBack(versions);
                    }
                });
            }
        });
    }

    protected void loadVersionsFromServer(final Item item,
                                          final BaseOperationResultListener<List<Item>> operationResultListener) {
        // Only one version request is kept: the previous one is cancelled before the field is
        // overwritten.
        mOperationService.cancelOperation(getItemVersionsOperation);

        getItemVersionsOperation = mOperationService.getItems(item.id,
                new BaseOperationResultListener<List<Item>>() {
                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception, ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, exception, errorCode);
                        // The caller gets the plain operationFailed, not the detailed form with
                        // the error code.
                        operationResultListener.operationFailed(operation, exception);

                    }

                    @Override
                    public void operationFinished(Operation operation, final List<Item> result) {
                        super.operationFinished(operation, result);
                        // Merges the server list into the local beans before forwarding, so the
                        // caller's listener sees the database already updated.
                        beanService.mergeItems(item, result);
                        operationResultListener.operationFinished(operation, result);
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        // Forwarded without calling super, unlike the other two callbacks.
                        operationResultListener.operationTerminated(operation);
                    }
                });

    }

    /**
     * Opens the properties screen with the item itself, so FilePropertiesActivity receives both
     * the id and the full Item.
     */
    protected void properties(Item item) {
        showActivityProperties(item.id, item, FilePropertiesActivity.PropertiesType.ITEM);
    }

    /**
     * Albums pass only itemId. With a null item, no EXTRA_ITEM is put into the intent.
     */
    protected void properties(Album album) {
        // starts the activity, not the operation
        showActivityProperties(album.itemId, null, FilePropertiesActivity.PropertiesType.ALBUM);
    }

    private void showActivityProperties(int itemId, Item item, FilePropertiesActivity.PropertiesType type) {
        Intent intent = new Intent(getActivity(), FilePropertiesActivity.class);
        intent.putExtra("EXTRA_ITEM_ID", itemId);
        if (item != null){
            intent.putExtra("EXTRA_ITEM", item);
        }
        intent.putExtra("EXTRA_PROPERTIES_TYPE", type);
        startActivityForResult(intent, REQUEST_CODE_PROPERTIES);
        // The event is tracked after the activity starts, for both item and album properties.
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemProperties");
    }

    /** Share item by link on social network */
    protected void shareByLinkSocial(Collection<Integer> itemIds, ShareLinkType shareLinkType) {
        // Cancels any pending link request and shows the waiting popup before creating the new
        // one. The popup is hidden on success and again in operationTerminated.
        mOperationService.cancelOperation(shareByLink);
        PopupUtils.waiting(this, R.string.GENERATING_LINK);

        ShareByLinkCreation createModel = new ShareByLinkCreation();
        createModel.itemIds = itemIds;
        shareByLink = mOperationService.shareByLink(createModel, shareLinkType,
                new BaseOperationResultListener<ItemLink>() {

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException exception,
                                                        ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, exception, errorCode);

                        // When advPopupManager.warning returns false for this error code, the
                        // generic link error snackbar is shown instead.
                        if (!advPopupManager.warning(getActivity(), errorCode)) {
                            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_LINK_ERROR);
                        }
                    }

                    @Override
                    public void operationFinished(Operation operation, final ItemLink result) {
                        super.operationFinished(operation, result);

                        PopupUtils.hideWaiting(ItemActionFragment.this);

                        // The link exists before any app is chosen; the chooser only receives its
                        // URL inside the share text.
                        showShareByLinkSocialChooser(result);
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        super.operationTerminated(operation);
                        PopupUtils.hideWaiting(ItemActionFragment.this);
                    }
                });
    }

    /**
     * Builds an ACTION_SEND text chooser that leaves out this app. Each resolver from another
     * package gets its own package-bound intent: the first becomes the chooser's base intent and
     * the rest go into EXTRA_INITIAL_INTENTS. For example, with resolvers A, this app and B, A is
     * the base and B an initial intent. If every resolver is this app, a generic intent is the
     * base and the array is empty.
     */
    public void showShareByLinkSocialChooser(ItemLink result) {
        String title = getString(R.string.SELECT_APP_SHARE_SOCIAL_LINK);
        String appName = getString(R.string.APP_NAME);
        String shareText = getString(R.string.SHARE_SOCIAL_LINK_MSG, appName, result.url);

        Intent shareIntent;
        Context context = getActivity();
        final List<ResolveInfo> activityList = context.getPackageManager().
                queryIntentActivities(createShareIntent(shareText), 0);

        // Check if there are intent handlers : if so, creates a chooser witch excludes ShareBox
        if (!activityList.isEmpty()) {
            final List<Intent> targetIntents = new ArrayList<>();
            for (final ResolveInfo info : activityList) {
                final Intent targetIntent = createShareIntent(shareText);
                if (!info.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    targetIntent.setPackage(info.activityInfo.packageName);
                    targetIntents.add(targetIntent);
                }
            }
            shareIntent = Intent.createChooser(targetIntents.isEmpty()
                    ? createShareIntent(shareText) : targetIntents.remove(0), title);
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[0]));
        } else { //else, just show the normal chooser
            shareIntent = Intent.createChooser(createShareIntent(shareText), title);
        }

        // Started with startActivity, so no result comes back to onActivityResult.
        startActivity(shareIntent);
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemShareSocial");
    }

    /**
     * Returns a fresh intent on every call, because each targeted copy gets its own package set on
     * it.
     */
    private static Intent createShareIntent(String shareText) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Wraps the single id in a list for the multi-item overload.
     */
    protected void shareByLink(int itemId, ShareLinkType shareLinkType) {
        ArrayList<Integer> itemIds = new ArrayList<>();
        itemIds.add(itemId);
        shareByLink(itemIds, shareLinkType);
    }

    /** Share items by link */
    protected void shareByLink(ArrayList<Integer> itemIds, ShareLinkType shareLinkType) {

        trackingService.trackFilesShareLink();

        // The dialog takes the ids and link type from here; this fragment does nothing more for
        // this action.
        ShareLinkDialogFragment shareLinkDialogFragment = ShareLinkDialogFragment.newInstance(itemIds, shareLinkType);
        shareLinkDialogFragment.show(getFragmentManager(), "share_link");

    }

    protected void shareByMail(Collection<Item> items, ShareByMailCreationType shareCreationType) {
        // showRightToAdd is true only for exactly one item that is a directory. Two items, or one
        // file, give false.
        shareByMailIds(ItemUtils.toItemIds(items), shareCreationType,
                items != null && items.size() == 1 && items.iterator().next().isDir);
    }

    protected void shareByMailIds(Collection<Integer> itemIds, ShareByMailCreationType shareCreationType,
                                  boolean showRightToAdd) {

        showActivityShareByMail(itemIds, shareCreationType, showRightToAdd);

    }

    private void showActivityShareByMail(Collection<Integer> itemIds, ShareByMailCreationType shareCreationType,
                                         boolean showRightToAdd) {
        // Ids go in as a new ArrayList because putIntegerArrayListExtra needs that type. The
        // creation type travels as its enum name string.
        Intent intent = new Intent(getActivity(), ShareMailFileActivity.class);
        intent.putIntegerArrayListExtra("EXTRA_SELECTED_ITEM_IDS",
                new ArrayList<>(itemIds));
        intent.putExtra("EXTRA_SHARE_CREATION_TYPE", shareCreationType.name());
        intent.putExtra("EXTRA_SHOW_RIGHTTOADD", showRightToAdd);
        startActivityForResult(intent, REQUEST_CODE_SHARE_MAIL);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked separately after the superclass has seen the result. Every
        // branch except the existing-files one needs RESULT_OK; that one also runs on refusal and
        // passes the outcome as a flag.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_SHARE_MAIL) {
            // A missing data intent gives null, which onShareMailActivityResult treats like an
            // empty list.
            onShareMailActivityResult(data != null
                    ? data.<ShareRecipient>getParcelableArrayListExtra("EXTRA_RECIPIENTS_TO_FILL")
                    : null);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EDITPHOTO) {
            onEditPhotoActivityResult(data);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CONFIRM_SYNC) {
            startSyncItemsService();
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CONFIRM_DELETION) {
            onDeletionConfirmed(data);
        }
        if (requestCode == REQUEST_CODE_CONFIRM_EXISTING_FILES) {
            onExistingFilesConfirmed(data, resultCode == Activity.RESULT_OK);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CONFIRM_VERSION_DELETION) {
            onDeleteVersionConfirmed(data);
        }
    }

    private void onShareMailActivityResult(final ArrayList<ShareRecipient> recipientsToFill) {
        // When some recipients still lack names, a long snackbar offers an action that opens
        // FillContactActivity with that list. Otherwise only the success message is shown.
        if (recipientsToFill != null && !recipientsToFill.isEmpty()) {
            DesignSnackbarKt.longSnackbar(getView(), R.string.SHARE_BY_MAIL_SUCCESS, R.string.NAME_RECIPIENT, new Function1<View, Unit>() {
                @Override
                public Unit invoke(View v) {
                    Intent intent = new Intent(getActivity(), FillContactActivity.class);
                    intent.putExtra("EXTRA_RECIPIENTS_TO_FILL", recipientsToFill);
                    startActivity(intent);
                    return Unit.INSTANCE;
                }
            });
        } else {
            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_BY_MAIL_SUCCESS);
        }
    }

    // -----------------------------------
    // Ouverture des fichiers
    // -----------------------------------
    public boolean openItem(Item item) {
        // These ACTION_VIEW intents are only probes, built from the item name and MIME type, to
        // check that some app handles that type. The file actually opened is the downloaded cache
        // copy passed to FileUtils.openWithDefault.
        Intent intentForFile = new Intent(Intent.ACTION_VIEW);
        intentForFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentForFile.setDataAndType(Uri.fromFile(new File(item.name)), item.mimeType);
        final boolean hasIntentForFile = ItemUtils.isIntentAvailable(requireActivity(), intentForFile);

        // item.document, when present, gives a PDF fallback that is probed the same way.
        boolean hasIntentForPdf = false;
        if (item.document != null) {
            Intent intentForPdf = new Intent(Intent.ACTION_VIEW);
            intentForPdf.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentForPdf.setDataAndType(Uri.fromFile(new File(item.document)), "application/pdf");
            hasIntentForPdf = ItemUtils.isIntentAvailable(requireActivity(), intentForPdf);
        }

        // With no handler for either form, nothing is downloaded and false is returned.
        if (!hasIntentForFile && !hasIntentForPdf) {
            DesignSnackbarKt.snackbar(getView(), R.string.NO_DEFAULT_APPLICATION);
            return false;
        }

        // The original file is preferred; the PDF is used only when no app takes the original
        // type. True is returned once a download has started or a cached copy was found, before
        // the file is actually opened.
        if (hasIntentForFile) {
            downloadSynchronous(item, new BaseOperationResultListener<File>() {
                @Override
                public void operationFinished(Operation operation, final File result) {
                    if (!FileUtils.openWithDefault(getActivity(), result)) {
                        DesignSnackbarKt.snackbar(getView(), R.string.NO_DEFAULT_APPLICATION);
                    }
                }
            });
        } else if (hasIntentForPdf) { // fallback to pdf document
            ShareBoxLogger.d(this, "retry opening file as pdf " + item);
            downloadDocumentSynchronous(item, new BaseOperationResultListener<File>() {
                @Override
                public void operationFinished(Operation operation, final File result) {
                    if (!FileUtils.openWithDefault(getActivity(), result)) {
                        DesignSnackbarKt.snackbar(getView(), R.string.NO_DEFAULT_APPLICATION);
                    }
                }
            });
        }
        return true;
    }

    // (cancelable process)
    protected void downloadDocumentSynchronous(final Item item,
                                               final OperationResultListener<File> onDownloaded) {
        // 1- check if the file is already in the lookup table ( Cache )
        File file = mPathService.getPrivateCacheItemDocumentFile(item);
        // A cached copy goes to the listener at once, with a null operation and no waiting dialog,
        // so listeners have to accept a null operation.
        if (file.exists()) {
            onDownloaded.operationFinished(null, file);
        } else {
            // The target file travels in the dialog's intent, so onProgressDialogCancelled can
            // delete a partial download if the user cancels.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_WAITING_DOWNLOAD_DOC_SYNCHRONOUS_FILE, file);
            PopupUtils.waitingCancelable(this, intent, REQUEST_CODE_WAITING_DOWNLOAD_DOC_SYNCHRONOUS);
            // Only one document download is kept: an older one is cancelled before the new handle
            // is stored.
            mOperationService.cancelOperation(downloadDocumentOperation);
            downloadDocumentOperation = mOperationService.downloadDocument(item, file,
                    new BaseOperationResultListener<File>() {
                        @Override
                        public void operationFailedDetailed(Operation operation, OperationException exception,
                                                            ErrorCode errorCode) {
                            super.operationFailedDetailed(operation, exception, errorCode);
                            // Callbacks can arrive after the activity is gone. In that case they
                            // return without touching dialogs or the listener.
                            if (getActivity() == null) {
                                // Activity destroyed : return
                                return;
                            }
                            // The listener learns of a failure only when advPopupManager.warning
                            // returns false for the error code.
                            if (!advPopupManager.warning(getActivity(), errorCode)) {
                                onDownloaded.operationFailed(operation, exception);
                            }
                        }

                        @Override
                        public void operationFinished(Operation operation, File result) {
                            super.operationFinished(operation, result);
                            if (getActivity() == null) {
                                // Activity destroyed : return
                                return;
                            }
                            onDownloaded.operationFinished(operation, result);
                        }

                        @Override
                        public void operationTerminated(Operation operation) {
                            // The waiting dialog is hidden here rather than in the finished or
                            // failed callbacks.
                            PopupUtils.hideWaiting(ItemActionFragment.this);
                        }

                        @Override
                        public void operationPostProgress(Operation operation, Long totalCount,
                                                          Long currentCount) {
                            super.operationPostProgress(operation, totalCount, currentCount);
                            if (getActivity() == null) {
                                // Activity destroyed : return
                                return;
                            }
                            // Progress is shown as a ratio: 512 of 2048 gives 0.25, which is
                            // passed to formatPercentage.
                            PopupUtils.updateWaiting(
                                    ItemActionFragment.this,
                                    getString(R.string.DOWNLOADING) + " "
                                            + FormatUtils.formatPercentage((double) currentCount / totalCount));
                        }
                    });
        }
    }

    // (cancelable process)
    protected void downloadSynchronous(final Item item,
                                       final OperationResultListener<File> onDownloaded) {

        // 1- check if the file is already in the lookup table ( Cache )
        File dir = mPathService.getPrivateCacheItemDir(item);
        // A cached file short-circuits: the listener gets it immediately, with a null operation
        // and no dialog.
        File file = mPathService.getPrivateCacheItemFile(item);
        if (file.exists()) {
            onDownloaded.operationFinished(null, file);
        } else {
            // Unlike the document variant, the item's cache directory, not just its file, goes
            // into the dialog extras, so cancelling deletes that whole directory.
            Intent intent = new Intent();
            intent.putExtra(EXTRA_WAITING_DOWNLOAD_SYNCHRONOUS_DEST_DIR, dir);
            PopupUtils.waitingCancelable(this, intent, REQUEST_CODE_WAITING_DOWNLOAD_SYNCHRONOUS);
            // Any earlier item download started here is cancelled before the field is replaced.
            mOperationService.cancelOperation(downloadItemOperation);
            downloadItemOperation = mOperationService.downloadItem(item, file,
                    new BaseOperationResultListener<File>() {
                        @Override
                        public void operationFailedDetailed(Operation operation, OperationException exception,
                                                            ErrorCode errorCode) {
                            super.operationFailedDetailed(operation, exception, errorCode);
                            // Failures reach the listener only when advPopupManager.warning
                            // returns false.
                            if (!advPopupManager.warning(getActivity(), errorCode)) {
                                onDownloaded.operationFailed(operation, exception);
                            }
                        }

                        @Override
                        public void operationFinished(Operation operation, File result) {
                            super.operationFinished(operation, result);
                            onDownloaded.operationFinished(operation, result);
                        }

                        @Override
                        public void operationTerminated(Operation operation) {
                            PopupUtils.hideWaiting(ItemActionFragment.this);
                        }

                        @Override
                        public void operationPostProgress(Operation operation, Long totalCount,
                                                          Long currentCount) {
                            super.operationPostProgress(operation, totalCount, currentCount);
                            // -1 means the total size is unknown
                            if (totalCount != -1L) {
                                // With a known total, 3 of 4 gives 0.75; with an unknown total the
                                // dialog keeps its last text.
                                PopupUtils.updateWaiting(
                                        ItemActionFragment.this,
                                        getString(R.string.DOWNLOADING) + " "
                                                + FormatUtils.formatPercentage((double) currentCount
                                                / totalCount));
                            }
                        }
                    });
        }
    }

    @Override
    public void onProgressDialogCancelled(int requestCode, Intent extras) {
        // extras is the intent given to waitingCancelable. It carries the cache directory for an
        // item download or the cache file for a document download, and the running operation is
        // cancelled before that path is deleted.
        if (requestCode == REQUEST_CODE_WAITING_DOWNLOAD_SYNCHRONOUS) {
            File filesToDelete = (File) extras.getSerializableExtra(EXTRA_WAITING_DOWNLOAD_SYNCHRONOUS_DEST_DIR);
            mOperationService.cancelOperation(downloadItemOperation);
            FileUtils.delete(filesToDelete);
        } else if (requestCode == REQUEST_CODE_WAITING_DOWNLOAD_DOC_SYNCHRONOUS) {
            // Idem
            File filesToDelete = (File) extras.getSerializableExtra(EXTRA_WAITING_DOWNLOAD_DOC_SYNCHRONOUS_FILE);
            mOperationService.cancelOperation(downloadDocumentOperation);
            FileUtils.delete(filesToDelete);
        }
    }

    // -------------------------------------
    // Download
    // -------------------------------------

    protected void download(Item item) {
        // The single-item and list overloads both target the public download directory.
        ArrayList<Item> items = new ArrayList<>();
        items.add(item);
        download(mPathService.getPublicDownloadDir(), items);
    }

    protected void download(ArrayList<Item> items) {
        download(mPathService.getPublicDownloadDir(), items);
    }

    protected void download(File dir, ArrayList<Item> items) {
        // An empty list returns before the permission check, so itemsToDownload is left untouched.
        if (items.isEmpty()) {
            return;
        }
        // Items are recorded first, so a permission refusal can retry them from
        // onRequestPermissionsResult.
        itemsToDownload.addAll(items);

        // Start the download if permission given
        if (ContextExtensionKt.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            trackingService.trackFilesDownload();

            // Items whose name already exists in dir trigger a confirmation that carries the full
            // list, the clashing ones and dir; the answer comes back through
            // onExistingFilesConfirmed. Without clashes, every item is queued at once.
            ArrayList<Item> existingItem = getExistingItem(items, dir);

            if (existingItem != null && !existingItem.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CONFIRM_EXISTING_FILES_EXISTING_ITEMS, existingItem);
                intent.putExtra(EXTRA_CONFIRM_EXISTING_FILES_ITEM_TO_DOWNLOAD, items);
                intent.putExtra(EXTRA_CONFIRM_EXISTING_FILES_DOWNLOAD_DIR, dir);

                BasicDialogFragment confirmDialog = BasicDialogFragment.confirmWarning(getString(R.string.MSG_EXISTING_FILES),
                        intent);
                confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_EXISTING_FILES);
                confirmDialog.show(getFragmentManager(), "confirm_existing_files");
            } else {
                downloadItems(items, dir);
            }
        } else {
            // Permission not granted: request it, items are kept for the retry
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_EXTERNAL_PERMISSION);
            return;
        }
        // Reached only when permission was present, after either the dialog was shown or the
        // downloads were queued. The path without permission returns earlier and keeps the set.
        itemsToDownload.clear();
    }

    /**
     * Runs for both answers of the existing-files dialog. Confirming downloads every selected
     * item, existing names included; refusing downloads only the others. For example, with a, b
     * and c selected and b present, refusing queues a and c, and refusing when all exist queues
     * nothing.
     */
    private void onExistingFilesConfirmed(Intent data, boolean isConfirmed) {
        // All three extras have to be present; otherwise nothing happens.
        if (data != null && data.hasExtra(EXTRA_CONFIRM_EXISTING_FILES_DOWNLOAD_DIR) && data.hasExtra(EXTRA_CONFIRM_EXISTING_FILES_EXISTING_ITEMS)
                && data.hasExtra(EXTRA_CONFIRM_EXISTING_FILES_ITEM_TO_DOWNLOAD)) {

            ArrayList<Item> selectedItems = data.getParcelableArrayListExtra(EXTRA_CONFIRM_EXISTING_FILES_ITEM_TO_DOWNLOAD);
            ArrayList<Item> existingItems = data.getParcelableArrayListExtra(EXTRA_CONFIRM_EXISTING_FILES_EXISTING_ITEMS);
            File dir = (File) data.getSerializableExtra(EXTRA_CONFIRM_EXISTING_FILES_DOWNLOAD_DIR);

            if (isConfirmed) {
                downloadItems(selectedItems, dir);
            } else {
                Collection<Item> selectedItemsWithoutExistings = ListUtils.exclude(
                        selectedItems, existingItems);
                if (!selectedItemsWithoutExistings.isEmpty()) {
                    downloadItems(selectedItemsWithoutExistings, dir);
                }
            }
        }
    }

    /**
     * Queues one background download per item into dir under the item's name, skipping names that
     * resolve outside dir.
     */
    private void downloadItems(Collection<Item> items, File dir) {
        for (Item item : items) {
            File destFile = new File(dir, item.name);
            if (!isInsideDir(dir, destFile)) {
                ShareBoxLogger.d(this, "skipping download outside of destination dir " + item);
                continue;
            }
            mOperationService.downloadItemInBackground(item, destFile);
        }
    }

    /**
     * Compares canonical paths and adds a trailing separator to dir, so a sibling sharing the
     * prefix does not pass. For dir /sdcard/Download, the name ../x resolves to /sdcard/x and is
     * rejected, and /sdcard/Download2/x fails against /sdcard/Download/. An IOException during
     * canonicalisation counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the items whose name already exists in dir. The result is an empty list, never null,
     * when nothing clashes.
     */
    private ArrayList<Item> getExistingItem(Collection<Item> items, File dir) {
        ArrayList<Item> existingFiles = new ArrayList<>();
        for (Item item : items) {
            File itemFile = new File(dir, item.name);
            if (itemFile.exists()) {
                existingFiles.add(item);
            }
        }
        return existingFiles;
    }

    /**
     * Builds a confirmation that mentions the version's last modification date and time, and
     * stores the single version Item in the dialog intent. The answer returns with
     * REQUEST_CODE_CONFIRM_VERSION_DELETION.
     */
    protected void deleteVersion(Item version) {
        Resources resources = getResources();

        String lastChangedDate = resources.getString(R.string.LAST_MODIFIED_THE,
                FormatUtils.formatDate(getActivity(), version.modificationDate),
                FormatUtils.formatTime(getActivity(), version.modificationDate));

        String message = resources.getString(R.string.MSG_CONFIRM_DELETE_VERSION,
                lastChangedDate);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONFIRM_DELETION_ITEMS, version);
        BasicDialogFragment confirmDialog = BasicDialogFragment.confirmWarning(message,
                R.string.DELETE, intent);
        confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_VERSION_DELETION);
        confirmDialog.show(getFragmentManager(), "confirm_deletion");
    }

    /**
     * Deletes one version on the server. On success the local bean is removed and onItemDeleted
     * gets a one-element list; the waiting popup is hidden only in operationTerminated.
     */
    private void onDeleteVersionConfirmed(Intent data) {
        if (data != null && data.hasExtra(EXTRA_CONFIRM_DELETION_ITEMS)) {
            Item version = data.getParcelableExtra(EXTRA_CONFIRM_DELETION_ITEMS);
            PopupUtils.waiting(this, R.string.MSG_DELETING);
            // Final so the listener can remove exactly this list from the local model.
            final List<Item> items = Collections.singletonList(version);
            deleteItemsV2Operation = mOperationService.deleteItemsV2(items,
                    new BaseOperationResultListener<List<Integer>>() {
                        @Override
                        public void operationFailedDetailed(Operation operation, OperationException exception,
                                                            ErrorCode errorCode) {
                            DesignSnackbarKt.snackbar(getView(), R.string.MSG_ERROR_DELETING_SELECTION);
                        }

                        @Override
                        public void operationFinished(Operation operation, List<Integer> result) {
                            DesignSnackbarKt.snackbar(getView(), R.string.MSG_SUCCESS_DELETE_SELECTION);

                            beanService.deleteItems(items);
                            onItemDeleted(items);
                            super.operationFinished(operation, result);
                        }

                        @Override
                        public void operationTerminated(Operation operation) {
                            PopupUtils.hideWaiting(ItemActionFragment.this);
                        }
                    });
        }
    }

    // ------------------------
    // Suppression
    // ------------------------
    protected void confirmDeletion(Item item) {
        ArrayList<Item> items = new ArrayList<>();
        items.add(item);
        confirmDeletion(items);
    }

    /**
     * Stops early on an empty list. When ItemUtils.containsToSync is true while the sync manager
     * is busy, it shows a snackbar and opens no dialog.
     */
    protected void confirmDeletion(ArrayList<Item> items) {
        if (items.isEmpty()) {
            return;
        }
        if (ItemUtils.containsToSync(items) && syncManager.isBusy()) {
            DesignSnackbarKt.longSnackbar(getView(), R.string.CANNOT_PERFORM_ACTION_CAUSE_ITEMSYNC);
            return;
        }

        // A single item gets a message naming it; two or more items keep the generic selection
        // message.
        int size = items.size();
        // formulate the message
        String message = getResources().getString(R.string.MSG_CONFIRM_DELETE_SELECTION);
        if (size == 1) { //Otherwise, it uses the default message
            String name = items.iterator().next().name;
            message = getResources().getString(R.string.MSG_CONFIRM_DELETE_ONE_FILE, name);
        }

        Intent intent = new Intent();
        // The list rides in the dialog intent and returns in onDeletionConfirmed through
        // REQUEST_CODE_CONFIRM_DELETION.
        intent.putExtra(EXTRA_CONFIRM_DELETION_ITEMS, items);
        BasicDialogFragment confirmDialog = BasicDialogFragment.confirmWarning(message,
                R.string.DELETE, intent);
        confirmDialog.setTargetFragment(this, REQUEST_CODE_CONFIRM_DELETION);
        confirmDialog.show(getFragmentManager(), "confirm_deletion");

        // Dialog shown -> the result arrives in onActivityResult
    }

    /**
     * Reads the list back from the dialog result, deletes it and tracks the action.
     */
    private void onDeletionConfirmed(Intent data) {
        if (data != null && data.hasExtra(EXTRA_CONFIRM_DELETION_ITEMS)) {
            ArrayList<Item> items = data.getParcelableArrayListExtra(EXTRA_CONFIRM_DELETION_ITEMS);

            delete(items);
            getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemDelete");
        }
    }

    /**
     * Background sends of items still uploading are cancelled first; then a single server request
     * deletes all the items.
     */
    protected void delete(final Collection<Item> items) {
        List<Item> uploadingItems = beanService.getUploadingItems(items);
        for (Item item : uploadingItems) {
            mOperationService.cancelSendFileInBackground(item);
        }
        PopupUtils.waiting(this, R.string.MSG_DELETING);
        // The handle is stored in deleteItemsV2Operation so onDestroyView can cancel it.
        deleteItemsV2Operation = mOperationService.deleteItemsV2(items, new BaseOperationResultListener<List<Integer>>() {
            @Override
            public void operationFailedDetailed(Operation operation, OperationException exception,
                                                ErrorCode errorCode) {
                super.operationFailedDetailed(operation, exception, errorCode);

                // On failure the local model is left unchanged and the popup is hidden here.
                DesignSnackbarKt.longSnackbar(getView(), R.string.MSG_ERROR_DELETING_SELECTION);
                PopupUtils.hideWaiting(ItemActionFragment.this);
            }

            @Override
            public void operationFinished(Operation operation, final List<Integer> result) {

                // Local beans are removed on an AsyncTask worker. The popup is hidden and
                // onItemDeleted is called only after that finishes, on the UI thread.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        beanService.deleteItems(items);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        PopupUtils.hideWaiting(ItemActionFragment.this);
                        onItemDeleted(items);

                        Config config = preferenceService.getConfig();
                        // The trash notice appears once: the first deletion with the bin enabled
                        // stores binAlreadyUsed, and later deletions show the plain success
                        // message unless the debug flag forces the notice.
                        if ((!config.binAlreadyUsed && config.useBin) || configuration.mDebugShowTrashDeleteMsg) {

                            config.binAlreadyUsed = true;
                            preferenceService.setConfig(config);

                            String appName = getString(R.string.APP_NAME);
                            String message = getString(R.string.ELEMENT_IN_TRASH, appName);

                            DesignSnackbarKt.longSnackbar(getView(), message, getString(R.string.SETTINGS), new Function1<View, Unit>() {
                                @Override
                                public Unit invoke(View v) {
                                    startActivity(new Intent(getActivity(), SettingsActivity.class));
                                    return Unit.INSTANCE;
                                }
                            });
                        } else {
                            DesignSnackbarKt.longSnackbar(getView(), R.string.MSG_SUCCESS_DELETE_SELECTION);
                        }
                    }
                }.execute();
                super.operationFinished(operation, result);
            }

            @Override
            public void operationCanceled(Operation operation) {
                super.operationCanceled(operation);
                PopupUtils.hideWaiting(ItemActionFragment.this);
                // A cancelled deletion still calls onItemDeleted, with null, so overrides have to
                // accept null.
                onItemDeleted(null);
            }
        });
    }

    /**
     * Hook for subclasses, empty here. It receives the deleted items on success, or null after
     * cancellation.
     */
    protected void onItemDeleted(Collection<Item> items) {

    }

    @Override
    public void onFavoritesNeedSync() {
        // The snackbar action starts SyncItemsService directly, without the size analysis.
        DesignSnackbarKt.longSnackbar(getView(), R.string.FAVORITES_NEED_SYNC, R.string.SYNCHRONIZE, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View v) {
                startSyncItemsService();
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onEvent(EventBusService.Event event) {
        // REFRESH reloads through onRefresh, a finished gallery sync only shows a message, and
        // other events are ignored.
        switch (event.mEventType) {
            case REFRESH:
                onRefresh();
                break;
            case NOTIFICATION_GALLERY_SYNC_FINISHED:
                DesignSnackbarKt.longSnackbar(getView(), R.string.PRELOAD_ALBUMS_SUCCESS);
                break;
            default:
                break;
        }
    }

    // ------------------------
    // Sync
    // ------------------------
    protected void syncOrUnSyncItems(final Collection<Item> items, final Runnable onSyncDone) {

        // Computed on the calling thread before the task starts, so the decision uses the items'
        // state at call time. If every item is in sync state, all are unsynced; otherwise all are
        // marked to sync. For example, two synced items and one unsynced item give all three
        // marked to sync.
        final boolean allHasSyncState = ItemUtils.hasAllSyncState(items);

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                if (allHasSyncState) {
                    beanService.setItemsNoSync(items);
                    return false;
                } else {
                    beanService.setItemsToSync(items);
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean needsAnalyze) {
                // onSyncDone runs on the UI thread before any analysis. Only marking items to sync
                // triggers forceAnalyzeSyncItems.
                if (onSyncDone != null) {
                    onSyncDone.run();
                }
                if (needsAnalyze) {
                    forceAnalyzeSyncItems();
                }
            }
        }.execute();
    }

    /**
     * Starts the sync service with no size check. It is used after the confirmation dialog and
     * from snackbar actions.
     */
    protected void startSyncItemsService() {
        SyncItemsService.start(getActivity());
    }

    /**
     * Starts a sync analysis and uses its total size to decide whether to sync at once or ask.
     * performAnalyze returns whether an analysis started, and only then is the waiting popup
     * shown; the listener hides it.
     */
    protected void forceAnalyzeSyncItems() {
        boolean isStarted = syncManager.performAnalyze(new SyncManager.DefaultAnalyzeListener() {
            @Override
            public void onAnalyzeFinished(final boolean isCancelled, final long totalSize) {
                if (getActivity() == null) {
                    // Activity destroyed : return
                    return;
                }
                PopupUtils.hideWaiting(getActivity());

                // Nothing to do when the analysis was cancelled or found no size.
                if (isCancelled || totalSize <= 0) {
                    return;
                }
                // Small totals sync without asking. 30 × 1024 × 1024 on Wi-Fi is under the Wi-Fi
                // limit and starts the service, while the same size on mobile exceeds that limit
                // and falls through to the dialog. When the sync manager is already busy, a small
                // total starts nothing.
                if ((ContextExtensionKt.isConnectedToWifi(getContext()) && totalSize <= THRESHOLD_SIZE_FOR_AUTOSYNC_WIFI)
                        || (ContextExtensionKt.isConnectedToMobileNetwork(getContext()) && totalSize <= THRESHOLD_SIZE_FOR_AUTOSYNC_MOBILE)) {
                    if (syncManager.isBusy()) {
                        return;
                    }

                    startSyncItemsService();
                    return;
                }

                // Larger totals, or no matching connection, ask the user with the formatted size.
                // A positive answer returns with REQUEST_CODE_CONFIRM_SYNC and starts the service.
                BasicDialogFragment confirmDialog = BasicDialogFragment.ask(
                        R.string.SYNCHRONYZATION, getString(R.string.ASK_SYNC_ITEM,
                                FormatUtils.formatLength(getActivity(), totalSize)));
                confirmDialog.setTargetFragment(ItemActionFragment.this, REQUEST_CODE_CONFIRM_SYNC);
                confirmDialog.show(getFragmentManager(), "confirmitemtosync");
            }
        });

        if (isStarted) {
            // operation is started -> waiting
            PopupUtils.waiting(this, R.string.ANALYZING_ITEM_TO_SYNC);
        }
    }

    /**
     * Returns false without starting anything for non-audio items. Otherwise the player service
     * gets a data source built from the whole audio list and the item's index in it.
     */
    public boolean play(Item item, List<Item> audioItems) {
        // Audio source
        if (ItemUtils.getItemType(item) != ItemMimeType.AUDIO) return false;
        AudioDataSource dataSource = new AudioDataSource(audioItems.indexOf(item), audioItems);

        // Intent
        Intent intent = new Intent(getActivity(), PlayerAudioService.class);
        intent.setAction("PlayerAudioService.PLAY");
        intent.putExtra("PlayerAudioService.EXTRA_AUDIO_SOURCE", dataSource);
        getActivity().startService(intent);
        getShareBoxApplication().getTrackingService().trackEvent("FilesAction", "ItemPlayMusic");
        return true;
    }

    // ---------------------------------
    // Share properties
    // ---------------------------------
    protected void showRecipients(Share share) {
        // Both share screens are started without expecting a result.
        Intent intent = new Intent(getActivity(), ShareRecipientsActivity.class);
        intent.putExtra("EXTRA_SHARE", share);
        startActivity(intent);
    }

    protected void showItems(Share share) {
        Intent intent = new Intent(getActivity(), ShareItemsActivity.class);
        intent.putExtra("EXTRA_SHARE", share);
        startActivity(intent);
    }

    // -----------------------------------
    // PostCreation
    // -----------------------------------
    public boolean checkItemName(final String itemName) {
        // Null or empty names are rejected without a message. The checks run in order (existing
        // name, length, forbidden characters), and the first failure shows its message and returns
        // false.
        if (itemName != null && !"".equals(itemName)) {
            if (itemAlreadyExists(itemName)) {
                DesignSnackbarKt.snackbar(getView(), R.string.ITEM_NAME_ALREADY_USED);
                return false;
            }
            if (!configDependantService.checkNameLength(itemName)) {
                DesignSnackbarKt.snackbar(getView(), R.string.ITEM_NAME_TOO_LONG);
                return false;
            }
            if (!configDependantService.checkSpecialChar(itemName)) {
                // The message lists ConfigDependantService.FORBIDDEN_CHARS.
                DesignSnackbarKt.longSnackbar(getView(), getString(R.string.ITEM_NAME_CONTAINS_FORBIDDEN_CHAR,
                        TextUtils.arrayToString(ConfigDependantService.FORBIDDEN_CHARS)));
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void sendFiles(int parentId, Collection<File> files, TransformationType... transfoTypes) {
        // Wraps the parent id in a bare Item on which only id is set.
        Item item = new Item();
        item.id = parentId;
        sendFiles(item, files, transfoTypes);
    }

    protected void sendFiles(Item parent, Collection<File> files) {
        // The default upload asks only for the THUMBNAIL transformation.
        sendFiles(parent, files, TransformationType.THUMBNAIL);
    }

    protected void sendFiles(Item parent, Collection<File> files, TransformationType... transfoTypes) {
        trackingService.trackFilesUpload();
        // The preparing popup is shown here and is not hidden anywhere in this class;
        // onItemPreCreated overrides receive the prepared items.
        PopupUtils.waiting(this, R.string.PREPARING_UPLOAD);
        preCreateItems(parent, files, transfoTypes);
    }

    protected void preCreateItems(final Item parent, final Collection<File> files,
                                  final TransformationType... transfoTypes) {
        // Preparation and sorting run inside runInBackground. onItemPreCreated is called from that
        // same runnable, not posted to handler as in loadVersionFromDb.
        runInBackground(new Runnable() {
            @Override
            public void run() {
                final List<Pair<Item, File>> preparedItems = beanService.prepareItemsForUpload(parent, files, transfoTypes);
                Collections.sort(preparedItems, new Comparator<Pair<Item, File>>() {
                    @Override
                    public int compare(Pair<Item, File> lhs, Pair<Item, File> rhs) {
                        // Pairs are ordered by their Item using the same rules as sortItems. GEO
                        // returns 0, and Collections.sort is stable, so the prepared order is
                        // kept.
                        switch (itemSortType) {
                            case DATE:
                                return ItemUtils.compareItemByAddDate(lhs.first, rhs.first);
                            case NAME:
                                return ItemUtils.compareItemByName(lhs.first, rhs.first);
                            case TYPE:
                                return ItemUtils.compareItemByType(lhs.first, rhs.first);
                            case AUTHOR:
                                return ItemUtils.compareItemByAuthor(lhs.first, rhs.first);
                            default:
                                return 0;
                        }
                    }
                });
                onItemPreCreated(parent, preparedItems);
            }
        });
    }

    /**
     * Empty hook for subclasses. It receives the parent and the sorted item and file pairs.
     */
    protected void onItemPreCreated(Item parent, List<Pair<Item, File>> preparedItems) {

    }

    /**
     * Empty in this class; it is reached for RESULT_OK with REQUEST_CODE_EDITPHOTO.
     */
    private void onEditPhotoActivityResult(Intent data) {

    }

    protected void editPhoto(Item item) {

    }

    /**
     * Always false here, so the duplicate check in checkItemName rejects a name only when a
     * subclass overrides this.
     */
    protected boolean itemAlreadyExists(String newItemName) {
        return false;
    }
}
