/*
 * Gives the rest of the app one entry point for server work and for the session's lifecycle. Each
 * request method asks OperationFactory for an Operation and hands it to OperationExecutor:
 * asynchronous REST or transfer calls return the Operation, while synchronous calls block and
 * return its result. Most asynchronous calls wrap the caller's listener in
 * CommonOperationResultListener, which takes over HTTP 401 failures. Background uploads and
 * downloads go to FileTransferService, which the constructor binds; upload listeners added before
 * the binding completes are queued and attached once it connects. AdvHttpRequester holds the
 * credentials that all requests share, so config, authentication and clearUserContext change state
 * that every later call sees.
 */
package com.ixlalor.mobile.android.sharebox.operation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.activity.file.FilePropertiesActivity;
import com.ixlalor.mobile.android.sharebox.auth.ShareBoxAccountUtils;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.bean.Account;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountUsage;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemFingerprint;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemPropertiesCategory;
import com.ixlalor.mobile.android.sharebox.model.bean.LinkSharedFolderResult;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailNoteCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.db.DatabaseHelper;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.db.NotesOpenHelper;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FailOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.FatalOperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationExecutor;
import com.ixlalor.mobile.android.sharebox.operation.core.service.OperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.service.ProgressHandler;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.DownloadItemPartOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.FileUploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.transfer.UploadTransferOperation;
import com.ixlalor.mobile.android.sharebox.push.FcmUtils;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.utils.AndroidUtils;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.SecureUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The Class OperationService.
 * Provide all operations.
 */
public class OperationService {

    /** The context. */
    private final Context context;
    /**
     * Builds the operation behind each request method here; only downloadImageExecution and the
     * public executeRestOperation take operations that were built elsewhere.
     */
    private final OperationFactory operationFactory;

    /**
     * Source of the stored login, password, crypto key and FCM token read before requests are
     * sent; its clear() runs during clearUserContext.
     */
    private final PreferencesService preferenceService;
    /**
     * Supplies the display flags (hide small albums, small pics, pics by type, old shares,
     * disabled shares), read at call time and passed into the album, property and share
     * operations.
     */
    private final ApplicationPreference preference;

    private final Configuration configuration;
    /**
     * Only its app directory is used here; clearUserContext deletes that directory's contents.
     */
    private final PathService pathService;
    private final EventBusService eventBusService;
    /**
     * Only its memory cache is touched, cleared when the user context is dropped.
     */
    private final AdvImageLoader advImageLoader;
    /**
     * Shared HTTP client state: the authorization and passphrase set here apply to every request
     * issued afterwards. It is set by rawConfig, config, authentication and sendPassphrase, and
     * cleared after a failed authentication and in clearUserContext.
     */
    private final AdvHttpRequester advHttpRequester;

    private final SecureUtils secureUtils;
    /**
     * Cleared in clearUserContext together with the other per-user caches.
     */
    private final ModelBeanService modelBeanService;
    /**
     * Optional hook run by CommonOperationResultListener after any 401 failure; it stays null
     * until the setter is called, and null means only the toast is shown.
     */
    private Runnable onAuthenticationFailedCallback;

    /**
     * One executor per service, created in the constructor; it assigns operation ids, runs REST,
     * transfer and synchronous operations, and keeps the listener attachments used by
     * isOperationRunning and attach/detachOperationListener.
     */
    private final OperationExecutor operationExecutor;

    /**
     * Null until onServiceConnected delivers a LocalBinder, and null again after
     * onServiceDisconnected. Methods that queue transfers or cancel an upload dereference it
     * directly, so they need the binding to be live; the listener and isUploadRunning methods
     * check it first.
     */
    private FileTransferService fileTransferService;

    /**
     * Upload listeners registered while fileTransferService is null; onServiceConnected adds each
     * one to the service and then empties the list.
     */
    private final List<FileTransferService.OnItemUploadListener> backgroundOperationServiceListeners;

    /**
     * Takes every collaborator through injection. The only objects it creates itself are the
     * executor and the pending-listener list, and it begins the service binding as its final step.
     */
    public OperationService(final Context context,
                            final OperationFactory operationFactory,
                            final SecureUtils secureUtils,
                            final PreferencesService preferenceService,
                            final ApplicationPreference preference,
                            final PathService pathService,
                            final Configuration configuration,
                            final EventBusService eventBusService,
                            final AdvImageLoader advImageLoader,
                            final AdvHttpRequester advHttpRequester,
                            final ModelBeanService modelBeanService) {
        super();

        this.context = context;
        this.operationFactory = operationFactory;
        this.secureUtils = secureUtils;

        this.preferenceService = preferenceService;
        this.preference = preference;

        this.pathService = pathService;
        this.configuration = configuration;
        this.eventBusService = eventBusService;
        this.advImageLoader = advImageLoader;
        this.advHttpRequester = advHttpRequester;

        // The executor only needs the context; it is created before init() so no operation can
        // reach a null executor.
        operationExecutor = new OperationExecutor(context);

        // Created before init() because the connection callback reads and clears this list once
        // the service connects.
        backgroundOperationServiceListeners = new ArrayList<FileTransferService.OnItemUploadListener>();
        this.modelBeanService = modelBeanService;
        // Called last, after every field is assigned, so the binding starts on a fully built
        // object.
        init();
    }

    /**
     * Binds the background transfer service.
     */
    void init() {
        // bindService returns at once; the service arrives later through onServiceConnected, so
        // fileTransferService can still be null right after construction.
        bindBackgroundOperationService();
    }

    /**
     * The callback runs on whichever thread delivers operationFailed to
     * CommonOperationResultListener; passing null turns it off.
     */
    public void setOnAuthenticationFailedCallback(Runnable onAuthenticationFailedCallback) {
        this.onAuthenticationFailedCallback = onAuthenticationFailedCallback;
    }

    /**
     * May return null before the binding connects or after the service disconnects, so callers
     * must check.
     */
    public FileTransferService getFileTransferService() {
        return fileTransferService;
    }

    /**
     * Notifies the back service that user context is available. The service is
     * started in background.
     */
    private void bindBackgroundOperationService() {
        // The connection is kept only as a local and handed to bindService, so nothing in this
        // class can pass it to unbindService later.
        ServiceConnection con = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name,
                                           final IBinder service) {
                // Only a FileTransferService.LocalBinder is accepted; any other binder leaves
                // fileTransferService as it was.
                if (service != null && service instanceof FileTransferService.LocalBinder) {
                    fileTransferService = ((FileTransferService.LocalBinder) service).getService();
                    // Flushes listeners that addOnUploadItemListener queued while unbound.
                    // Clearing the list afterwards stops a later reconnect from adding the same
                    // listeners a second time.
                    if (!backgroundOperationServiceListeners.isEmpty()) {
                        ShareBoxLogger.d(this, "waiting background service listener added");
                        for (FileTransferService.OnItemUploadListener l : backgroundOperationServiceListeners) {
                            fileTransferService.addOnItemUploadListener(l);
                        }
                        backgroundOperationServiceListeners.clear();
                    }

                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                // After this, addOnUploadItemListener queues again and isUploadRunning reports
                // false until the service reconnects.
                fileTransferService = null;
            }
        };
        // BIND_AUTO_CREATE tells the system to create FileTransferService if it is not running and
        // to keep it alive while this binding exists.
        context.bindService(new Intent(context, FileTransferService.class), con, Context.BIND_AUTO_CREATE);
    }

    /**
     * The id is the one the executor gave the operation when it ran or queued it.
     */
    public boolean isOperationRunning(final Integer operationId) {
        return operationExecutor.isOperationRunning(operationId);
    }

    /**
     * Links the activity to the operation's listener in the executor, keyed by the operation's id.
     */
    public void attachOperationListener(final Integer operationId, final Activity activity) {
        operationExecutor.attachOperationListener(operationId, activity);
    }

    public void detachOperationListener(final Integer operationId, final Activity activity) {
        operationExecutor.detachOperationListener(operationId, activity);
    }

    /**
     * Transfers queued on FileTransferService skip the executor's run methods, so the id is
     * assigned here. It returns the same instance so the call can be chained.
     */
    private Operation setOperationId(Operation operation) {
        operationExecutor.setOperationId(operation);
        return operation;
    }

    /**
     * Blocks the calling thread until the operation ends; the result type T is inferred at the
     * call site and cast unchecked, so a wrong target type fails only at the caller.
     */
    public <T> T executeOperationSynchronous(Operation operation) throws FailOperationException, FatalOperationException {
        return operationExecutor.executeOperationSynchronous(operation);
    }

    /**
     * Returns whatever list the executor keeps; the overload below filters the same list by tag.
     */
    public List<Operation> getSynchronousOperations() {
        return operationExecutor.getSynchronousOperations();
    }

    /**
     * Builds a new list holding only the operations whose tag equals the argument; for example tag
     * "sync" keeps an operation tagged "sync" and drops untagged ones. The argument is
     * dereferenced, so it must not be null.
     */
    public List<Operation> getSynchronousOperations(final String tag) {
        final List<Operation> operations = operationExecutor.getSynchronousOperations();
        final ArrayList<Operation> ops = new ArrayList<>();
        for (Operation operation : operations) {
            if (tag.equals(operation.getTag())) {
                ops.add(operation);
            }
        }
        return ops;
    }

    /**
     * Execute request.
     *
     * @param <T>                     the generic type
     * @param operation               the operation
     * @param operationResultListener the operation result listener
     */
    private <T> Operation executeTransfertOperation(Operation operation, final OperationResultListener<T> operationResultListener) {
        operationExecutor.executeTransfertOperation(operation, operationResultListener);
        return operation;
    }

    /**
     * Execute request.
     *
     * @param operation               the operation
     * @param operationResultListener the operation result listener
     */
    public <T> Operation executeRestOperation(Operation operation, final OperationResultListener<T> operationResultListener) {
        // Public so callers can run operations they built themselves. The listener is passed on
        // unwrapped, so a 401 reaches it directly with no toast and no callback.
        operationExecutor.executeRestOperation(operation, operationResultListener);
        return operation;
    }

    /**
     * Execute request.
     *
     * @param operation               the operation
     * @param operationResultListener the operation result listener
     */
    private <T> Operation executeRestOperation(Operation operation, final OperationResultListener<T> operationResultListener, final short url_type) {
        // Passes the url_type through to the executor; only downloadImageExecution calls this,
        // with -1.
        operationExecutor.executeRestOperation(operation, operationResultListener, url_type);
        return operation;
    }

    /**
     * Clearing the user context.
     */
    public void clearUserContext() {
        // The cast assumes the application object is a ShareBoxApplication; any other Application
        // class throws ClassCastException here, before anything is cleared.
        final ShareBoxApplication applicationContext = (ShareBoxApplication) this.context.getApplicationContext();

        // The catch-all covers both an unbound service (null field) and a failing cancel, so
        // either case only logs a warning and the rest of the cleanup still runs.
        try {
            fileTransferService.getUploadOperationService().cancel();
        } catch (Exception e) {
            ShareBoxLogger.w(this, "error while canceling all transfer services");
        }

        // Only the cancellation above is guarded; an exception from any later step stops the steps
        // after it.
        applicationContext.notifyDisconnected();
        advImageLoader.clearMemoryCache();
        this.modelBeanService.clear();
        advHttpRequester.clear();
        // Once preferences are cleared, a later config or authentication call reads its login,
        // password and key from these cleared preferences.
        preferenceService.clear();

        // OrmLite helpers are reference-counted, so releaseHelper sits in finally to balance the
        // getHelper call even when clearDatabase throws.
        try {
            OpenHelperManager.getHelper(context, DatabaseHelper.class).clearDatabase();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // Notes live in their own SQLite database with a separate helper, so they are wiped apart
        // from the ORM database.
        final NotesOpenHelper notesOpenHelper = new NotesOpenHelper(this.context);
        notesOpenHelper.clearDatabase();

        // Removes the files under the app directory that PathService reports.
        FileUtils.clearDirectory(pathService.getAppDir());
        ShareBoxAccountUtils.removeAccount(context);
        //notify the documents provider that some root folders have changed
        AndroidUtils.notifyDocumentsProvider(context);
        // Unregisters only when FcmUtils says a registration exists, so a user who never
        // registered triggers no unregister call.
        if(FcmUtils.INSTANCE.isRegister(context)){
            FcmUtils.INSTANCE.unregister(context);
        }
    }

    /**
     * Null is ignored. Any non-null operation goes to the executor's REST cancel path, whichever
     * way it was started.
     */
    public void cancelOperation(Operation operation){
        if(operation == null)
            return;
        operationExecutor.cancelRestOperation(operation);
    }

    /* ********** All operations ********** */

    /**
     * Perform a simple request on the back office
     *
     * @param listener the listener
     */
    public Operation rawConfig(final OperationResultListener<Config> listener) {
        // Loads the stored credentials into the shared requester before the operation is built, so
        // this request and every later one carry them. The listener is passed unwrapped, so a 401
        // reaches the caller with no toast and no auth-failed callback.
        advHttpRequester.setAuthorization(preferenceService.getLogin(), preferenceService.getPassword());
        advHttpRequester.setPassphrase(preferenceService.getCryptoKey());
        Operation operation = operationFactory.createConfigOperation();
        return executeRestOperation(operation, listener);
    }

    /**
     * Perform a simple request on the back office
     *
     * @param listener the listener
     */
    public Operation config(final OperationResultListener<Config> listener) {
        // Same credential setup as rawConfig, but the listener is wrapped, so a 401 here shows a
        // toast and runs the auth-failed callback instead of reaching the caller.
        advHttpRequester.setAuthorization(preferenceService.getLogin(), preferenceService.getPassword());
        advHttpRequester.setPassphrase(preferenceService.getCryptoKey());
        Operation operation = operationFactory.createConfigOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<Config, Activity>(listener));
    }

    /**
     * Provide an authentication on back office
     *
     * @param listener the listener
     */
    public Operation authentication(final String login, final String password, final OperationResultListener<Boolean> listener) {
        // The login and password are given to the operation but are not stored in the requester
        // until the server accepts them. The crypto key read from preferences is sent with them.
        final Operation operation = operationFactory.createAuthenticationOperation(login, password, preferenceService.getCryptoKey());
        return executeRestOperation(operation, new WrapperOperationResultListener<Boolean>(listener) {
            @Override
            public void operationFailed(final Operation operation, final OperationException exception) {
                // The caller's failure callback runs first; only then is the requester's
                // authorization cleared, so code inside that callback still sees the previous
                // state.
                super.operationFailed(operation, exception);
                advHttpRequester.clear();
            }

            @Override
            public void operationFinished(final Operation operation, final Boolean result) {
                // The caller is notified before the new credentials are installed, so a request
                // started synchronously inside that callback still uses the old authorization.
                // They are installed whatever the Boolean result is, including false.
                super.operationFinished(operation, result);
                // Configure the host with new values
                advHttpRequester.setAuthorization(login, password);
                advHttpRequester.setPassphrase(preferenceService.getCryptoKey());
            }
        });
    }

    public Operation createAccount(Account account, final OperationResultListener<String> listener ){
        // Listener passed unwrapped: a 401 from account creation goes to the caller, not to the
        // auth-failed handling.
        final Operation operation = operationFactory.createCreateAccountOperation(account);
        return executeRestOperation(operation, listener);
    }

    /**
     * Share an item by mail.
     *
     * @param shareByMailCreation the share by mail creation
     * @param listener            the listener
     * @return the operation
     */
    public Operation shareItemByMail(final ShareByMailCreation shareByMailCreation, final OperationResultListener<Share> listener) {
        // Like most asynchronous calls here, wrapping the listener means a 401 is turned into a
        // toast plus the auth-failed callback and never reaches the caller.
        final Operation operation = operationFactory.createShareItemByMailOperation(shareByMailCreation);
        return executeRestOperation(operation, new CommonOperationResultListener<Share, Activity>(listener));
    }

    public Operation shareAlbumByMail(final ShareByMailCreation shareByMailCreation, final OperationResultListener<Share> listener) {
        final Operation operation = operationFactory.createShareAlbumByMailOperation(shareByMailCreation);
        return executeRestOperation(operation, new CommonOperationResultListener<Share, Activity>(listener));
    }

    public Operation shareNoteByMail(final ShareByMailNoteCreation shareByMailNoteCreation, final BaseOperationResultListener<Boolean> baseOperationResultListener) {
        final Operation operation = operationFactory.createShareNoteByMailOperation(shareByMailNoteCreation);
        // The diamond infers the wrapper's type arguments from the target type; the 401 handling
        // is the same as in the other wrapped calls.
        return executeRestOperation(operation, new CommonOperationResultListener<>(baseOperationResultListener));
    }

    public Operation resendShareMail(final int shareId, final OperationResultListener<Boolean> listener) {
        final Operation operation = operationFactory.createResendShareMailOperation(shareId);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    /**
     * Delete a share
     *
     * @param shareId  The id of the share to delete.
     */
    public Operation deleteShare(int shareId, final OperationResultListener<Boolean> listener) {
        final Operation operation = operationFactory.createDeleteShareOperation(shareId);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    /**
     * Change the name of an item.
     *
     * @param item        the item
     * @param newName     the new name
     * @param lImplListener the listener
     * @return the operation
     */
    public Operation renameItem(final Item item, final String newName, final OperationResultListener<Item> lImplListener) {
        final Operation operation = operationFactory.createRenameItemOperation(item, newName);
        // The result handed to the listener is the Item the server returns after the rename.
        return executeRestOperation(operation, new CommonOperationResultListener<Item, Activity>(lImplListener));
    }

    /**
     * Move items
     *
     * @param items              The items to move
     * @param destinationId      The destination's folder id.
     */
    public Operation moveItemsV2(final Collection<Item> items, final long destinationId, final OperationResultListener<List<Item>> listener) {
        // A single operation moves the whole collection; the listener receives a list of items as
        // the result.
        final Operation operation = operationFactory.createMoveItemsOperationV2(items, destinationId);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
    }

    public Operation selfBan(final String login, final String password, final String code, final OperationResultListener<Boolean> listener) {
        // Listener passed unwrapped, so a 401 here goes to the caller, which needs to see the
        // rejection of the given login and password itself.
        final Operation operation = operationFactory.createSelfBanOperation(login, password, code);
        return executeRestOperation(operation, listener);
    }

    /**
     * Query the server to get the list of albums.
     *
     * @param listener the listener
     * @return the operation
     */
    public Operation getAlbums(final OperationResultListener<List<Album>> listener) {
        // The three filter flags are read from preferences on every call, so a change in settings
        // applies to the next request without any refresh step.
        final Operation operation = operationFactory.createGetAlbumsOperation(
                preference.hideSmallAlbums(),
                preference.hideSmallPics(),
                preference.hideByTypePics());
        return executeRestOperation(operation, new CommonOperationResultListener<List<Album>, Activity>(listener));
    }

    public Operation getAlbumItemsByMonth(final OperationResultListener<List<AlbumItemsByMonth>> listener) {
        final Operation operation = operationFactory.createGetAlbumItemsByMonthOperation(
                preference.hideSmallAlbums(),
                preference.hideSmallPics(),
                preference.hideByTypePics());
        return executeRestOperation(operation, new CommonOperationResultListener<List<AlbumItemsByMonth>, Activity>(listener));
    }

    public Operation getAlbumItemsByGeo(final OperationResultListener<List<Item>> listener) {
        final Operation operation = operationFactory.createGetAlbumItemsByGeoOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
    }

    /**
     * The tag is what getSynchronousOperations(tag) matches on, which lets callers find the
     * synchronous work started under that tag.
     */
    public List<Album> getAlbumsSynchronous(final String tag) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createGetAlbumsOperation(
                preference.hideSmallAlbums(),
                preference.hideSmallPics(),
                preference.hideByTypePics());
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public List<Album> getAlbumsSynchronous() throws FailOperationException, FatalOperationException {
        // A null tag never matches in getSynchronousOperations(tag), because that method calls
        // equals on its argument and not on the operation's tag.
        return getAlbumsSynchronous(null);
    }

    public List<Album> getAlbumsWithChildrenSynchronous(final String tag, boolean useAlbumFilter) throws FailOperationException, FatalOperationException {
        final Operation operation;
        // With the filter on, the user's three hide preferences apply; with it off, all three are
        // forced to false so every album is requested whatever the settings say.
        if(useAlbumFilter) {
            operation = operationFactory.createGetAlbumsWithChildrenOperation(
                    preference.hideSmallAlbums(),
                    preference.hideSmallPics(),
                    preference.hideByTypePics()
            );
        } else {
            operation = operationFactory.createGetAlbumsWithChildrenOperation(
                    false,
                    false,
                    false
            );
        }
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public List<Album> getAlbumsWithChildrenSynchronous(boolean useAlbumFilter) throws FailOperationException, FatalOperationException {
        return getAlbumsWithChildrenSynchronous(null,useAlbumFilter);
    }

    public Operation getParents(final long itemId, final OperationResultListener<List<Item>> listener) {
        final Operation operation = operationFactory.createGetParentsOperation(itemId);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
    }

    public Operation getItems(final long folderId, final OperationResultListener<List<Item>> listener) {
        final Operation operation = operationFactory.createGetItemsOperation(folderId);
        // Returns the operation the executor was given, which is the one created above.
        Operation operation1 = executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
        return operation1;
    }

    /**
     * Runs synchronously without a tag, so this operation is never matched by a tag lookup.
     */
    public List<Item> getPath(final int itemId) throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createGetPathOperation(itemId));
    }

    public Operation getAlbumItems(final long folderId, final OperationResultListener<List<Item>> listener) {
        final Operation operation = operationFactory.createGetAlbumItemsOperation(folderId);
        Operation operation1 = executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
        return operation1;
    }

    /**
     * The URL string goes to the factory unchanged, and the listener is not wrapped, so any
     * failure, 401 included, reaches the caller.
     */
    public Operation rawGet(final String urlString, final OperationResultListener<Boolean> listener) {
        final Operation operation = operationFactory.createGetOperation(urlString);
        return executeRestOperation(operation, listener);
    }

    public Operation getAlbumItemsForOneMonth(String monthString, final OperationResultListener<List<Item>> listener) {
        // The month string goes to the factory unchanged; this method imposes no format check on
        // it.
        final Operation operation = operationFactory.createGetAlbumItemsForOneMonthOperation(monthString);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
    }

    /**
     * Blocks until the folder listing returns; the tag set beforehand lets the operation be found
     * by tag while it runs.
     */
    public List<Item> getItemsSynchronous(final String tag, final long folderId) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createGetItemsOperation(folderId);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public List<Item> getItemsSynchronous(final long folderId) throws FailOperationException, FatalOperationException {
        return getItemsSynchronous(null, folderId);
    }

    public Item getItemSpecialGalleryUploadSynchronous() throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createGetItemSpecialGalleryUpload());
    }

    public List<Item> getItemsInfosSynchronous(final Collection<Item> items) throws FailOperationException, FatalOperationException {
        return getItemsInfosSynchronous(null, items);
    }

    /**
     * The tag is set before execution so the operation can be found by tag while it runs.
     */
    public List<Item> getItemsInfosSynchronous(final String tag, final Collection<Item> items) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createGetItemsInfoOperation(items);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public Operation getFolders(long folderId, final OperationResultListener<List<Item>> listener) {
        final Operation operation = operationFactory.createGetFoldersOperation(folderId);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
    }

    public Operation getShares(final OperationResultListener<List<Share>> commonOperationResultListener) {
        // The two share filters come from preferences at call time, in the order old shares, then
        // disabled shares.
        final Operation operation = operationFactory.createGetSharesV2Operation(
                preference.hideOldShares(),
                preference.hideDisabledShares()
        );
        return executeRestOperation(operation, new CommonOperationResultListener<List<Share>, Activity>(commonOperationResultListener));
    }

    /**
     * Create a share by link.
     *
     * @param shareByLinkCreation The share by link creation data object
     * @param shareLinkType       The link type
     */
    public Operation shareByLink(final ShareByLinkCreation shareByLinkCreation, final ShareByLinkOperation.ShareLinkType shareLinkType,
                                 final OperationResultListener<ItemLink> listener) {
        final Operation operation = operationFactory.createShareByLinkOperation(shareByLinkCreation, shareLinkType);
        return executeRestOperation(operation, new CommonOperationResultListener<ItemLink, Activity>(listener));
    }

    public Operation getProperties(final int itemId, final FilePropertiesActivity.PropertiesType type, OperationResultListener<ItemPropertiesCategory[]> listener) {
        // The album filter flags from preferences are passed here too, alongside the item id and
        // the kind of properties requested.
        Operation operation = operationFactory.createGetItemPropertiesOperation(
                itemId,
                type,
                preference.hideSmallAlbums(),
                preference.hideSmallPics(),
                preference.hideByTypePics());
        return executeRestOperation(operation, new CommonOperationResultListener<ItemPropertiesCategory[], Activity>(listener));
    }

    public Item getMetadataSynchronous(int itemId) throws FailOperationException, FatalOperationException {
        return getMetadataSynchronous(null, itemId);
    }

    /**
     * Same tag pattern as the other synchronous lookups: the tag is set before the blocking call.
     */
    public Item getMetadataSynchronous(final String tag, int itemId) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createGetItemMetadataOperation(itemId);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public Operation updateShareActivation(final int shareId, final boolean active, final OperationResultListener<Boolean> listener) {
        final Operation operation = operationFactory.createUpdateShareActivationOperation(shareId, active);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    public Operation addShareRecipient(final int shareId, final ShareRecipient shareRecipient, final OperationResultListener<List<ShareRecipient>> listener){
        final Operation operation = operationFactory.createAddShareRecipientOperation(shareId, shareRecipient);
        return executeRestOperation(operation, new CommonOperationResultListener<List<ShareRecipient>, Activity>(listener));
    }

    public Operation deleteShareRecipient(final int shareId, final ShareRecipient shareRecipient, final OperationResultListener<Boolean> listener){
        final Operation operation = operationFactory.createDeleteShareRecipientOperation(shareId, shareRecipient);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    public Operation createFolder(final long parentId, final String name, final OperationResultListener<Item> listener) {
        final Operation operation = operationFactory.createCreateFolderOperation(parentId, name);
        return executeRestOperation(operation, new CommonOperationResultListener<Item, Activity>(listener));
    }

    /**
     * Blocking version of createFolder: there is no 401 handling, and failures are thrown as
     * exceptions instead.
     */
    public Item createFolderSynchronous(final long parentId, final String name) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createCreateFolderOperation(parentId, name);
        return executeOperationSynchronous(operation);
    }

    public Operation sendPassphrase(String passphrase, final OperationResultListener<Boolean> listener) {
        // The passphrase goes into the shared requester before the request is sent and stays there
        // even if the server rejects it, since nothing on the failure path resets it.
        advHttpRequester.setPassphrase(passphrase);
        Operation operation = operationFactory.createSendPassphraseOperation(passphrase);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    public Operation createAccountSecurity(AccountSecurityType type, String value, OperationResultListener<Boolean> listener) {
        Operation operation = operationFactory.createCreateAccountSecurityOperation(type,value);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    /**
     * Delete items.
     *
     * @param items    the collection of items to delete
     * @param listener the listener
     * @return the operation
     */
    public ItemOperation deleteItems(final Collection<Item> items, final OperationResultListener<List<Item>> listener) {
        // The declared return type is ItemOperation, so the executor's return value is ignored and
        // the typed instance built above is returned.
        final ItemOperation operation = operationFactory.createDeleteItemsOperation(items);
        executeRestOperation(operation, new CommonOperationResultListener<List<Item>, Activity>(listener));
        return operation;
    }

    /**
     * Delete items.
     *
     * @param items    the collection of items to delete
     * @param listener the listener
     * @return the operation
     */
    public Operation deleteItemsV2(final Collection<Item> items, final OperationResultListener<List<Integer>> listener) {
        final Operation operation = operationFactory.createDeleteItemsV2Operation(items);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Integer>, Activity>(listener));
    }

    /**
     * Execute an image download operation.
     *
     * @param operation the operation
     * @param listener  the listener
     * @return the operation
     */
    public Operation downloadImageExecution( final Operation operation, final OperationResultListener<File> listener) {
        // Runs a prebuilt operation on the REST path with url_type -1 and the usual 401-handling
        // wrapper.
        return executeRestOperation(operation, new CommonOperationResultListener<File, Activity>(listener), (short) -1);
    }

    /**
     * Download item.
     *
     * @param item     the item to download.
     * @param output   the location where to save the file.
     * @param listener the listener
     * @return the operation
     */
    public Operation downloadItem(final Item item, final File output, final OperationResultListener<File> listener) {
        // Runs on the executor's REST path, not the transfer path; the concrete
        // DownloadItemPartOperation is returned typed as Operation.
        final DownloadItemPartOperation operation = operationFactory.createDownloadItemOperation(item, output);
        executeRestOperation(operation, new CommonOperationResultListener<File, Activity>(listener));
        return operation;
    }

    public Operation downloadDocument(final Item item, final File output,  final BaseOperationResultListener<File> listener){
        // Same flow as downloadItem, but the factory builds a document download for the item and
        // output file.
        final DownloadItemPartOperation operation = operationFactory.createDownloadDocumentOperation(item, output);
        executeRestOperation(operation, new CommonOperationResultListener<File, Activity>(listener));
        return operation;
    }

    /**
     * Launch an asynchronous file upload. The upload is managed by {@link FileTransferService}
     *
     * @param parentId the parent id
     * @param item     the item
     * @param fileToBeSent the file to upload
     * @param override the override
     */
    public void sendFileInBackground(final long parentId, final Item item, final File fileToBeSent, final boolean override) {
        // The id is assigned before queuing so the operation can be tracked. The service must be
        // connected, since fileTransferService is used without a null check.
        final FileUploadTransferOperation operation = operationFactory.createSendFileOperation(parentId, item, fileToBeSent, override);
        setOperationId(operation);
        fileTransferService.addUpload(operation);
    }

    public void sendFileDescriptorInBackground(final long parentId, final Item item, final ParcelFileDescriptor fileDescriptor) {
        // Uploads from an open ParcelFileDescriptor in place of a File. It follows the same
        // id-then-queue order and has the same need for a live binding.
        final UploadTransferOperation operation = operationFactory.createSendInputStreamOperation(parentId, item, fileDescriptor);
        setOperationId(operation);
        fileTransferService.addUpload(operation);
    }

    public void cancelSendFileInBackground(final Item item) {
        // Cancels by item, not by operation id, and needs the service to be bound.
        fileTransferService.cancelUpload(item);
    }

    public void sendFilesInBackground(final long parentId, final List<Pair<Item, File>> items){
        List<Operation> operations = new ArrayList<Operation>();
        for(Pair<Item, File> itemFile : items){
            // Every file in the batch is sent with override false; only the single-file
            // sendFileInBackground lets callers set it.
            FileUploadTransferOperation operation = operationFactory.createSendFileOperation(parentId, itemFile.first, itemFile.second, false);
            setOperationId(operation);
            operations.add(operation);
        }
        // The whole batch goes to the service in one call; the raw List cast lets the
        // List<Operation> reach the list overload of addUpload. An empty input sends an empty
        // list.
        fileTransferService.addUpload((List) operations);
    }

    public void downloadItemInBackground(final Item item, final File outputFile) {
        // The background counterpart of downloadItemSynchronous: the id is assigned, then the
        // operation is queued on the transfer service, which must be bound.
        final DownloadItemPartOperation operation = operationFactory.createDownloadItemOperation(item, outputFile);
        setOperationId(operation);
        fileTransferService.addDownload(operation);
    }

    public void downloadItemInBackground(final List<Pair<Item, File>> items) {
        List<Operation> operations = new ArrayList<Operation>();
        for(Pair<Item, File> item : items){
            // Each pair gives the item (first) and its output file (second); ids are assigned one
            // by one before the batch is queued.
            final DownloadItemPartOperation operation = operationFactory.createDownloadItemOperation(item.first, item.second);
            setOperationId(operation);
            operations.add(operation);
        }
        // The raw List cast passes the batch to the list overload of addDownload in one call.
        fileTransferService.addDownload((List) operations);
    }

    public Operation searchItems(final String query, final ItemActionFragment.SortType sortType, final int width,
                                 final BaseOperationResultListener<SearchItemsResult> listener) {
        // The width is passed straight to the factory; the overload below uses 200 when none is
        // given.
        final Operation operation = operationFactory.createSearchItemsOperation(query, sortType, width);
        return executeRestOperation(operation, new CommonOperationResultListener<SearchItemsResult, Activity>(listener));
    }

    public Operation searchItems(final String query, final ItemActionFragment.SortType sortType,
                                 final BaseOperationResultListener<SearchItemsResult> listener) {
        // Fixes the width argument at 200 and otherwise matches the overload above.
        final Operation operation = operationFactory.createSearchItemsOperation(query, sortType, 200);
        return executeRestOperation(operation, new CommonOperationResultListener<SearchItemsResult, Activity>(listener));
    }

    public Operation searchShares(final String query, final BaseOperationResultListener<List<Share>> listener) {
        final Operation operation = operationFactory.createSearchSharesOperation(query);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Share>, Activity>(listener));
    }

    public Operation searchAlbums(final String query, final ItemActionFragment.SortType sortType, final BaseOperationResultListener<List<Album>> listener) {
        final Operation operation = operationFactory.createSearchAlbumsOperation(query, sortType);
        return executeRestOperation(operation, new CommonOperationResultListener<List<Album>, Activity>(listener));
    }

    public Operation downloadItemTransformation(final Item item, final String transformationName, final BaseOperationResultListener<Boolean> listener) {
        final Operation operation = operationFactory.createDownloadTransformationOperation(item, transformationName);
        // Uses the executor's transfer path, the only asynchronous call here that does.
        return executeTransfertOperation(operation, new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    public Boolean downloadItemTransformationSynchronous(final Item item, final String transformationName) throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createDownloadTransformationOperation(item, transformationName));
    }

    public Boolean downloadItemTransformationsSynchronous(final Item item) throws FailOperationException, FatalOperationException {
        return downloadItemTransformationsSynchronous(null, item);
    }

    /**
     * Downloads every transformation of the item, with no choice of name, unlike the single-name
     * variant above.
     */
    public Boolean downloadItemTransformationsSynchronous(final String tag, final Item item) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createDownloadTransformationsOperation(item);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    /**
     * The map pairs each transformation name with the file it is written to. The progress handler
     * is attached before execution so it receives updates for the whole run.
     */
    public Boolean downloadTransformationsSynchronous(final String tag, final Map<String, File> transformations, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        final Operation operation = operationFactory.createDownloadTransformationsOperation(transformations);
        operation.setTag(tag);
        operation.setProgressOperationHandler(progressOperationHandler);

        return executeOperationSynchronous(operation);

    }

    public Boolean downloadTransformationsSynchronous(final Map<String, File> transformations, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        return downloadTransformationsSynchronous(null, transformations, progressOperationHandler);
    }

    public File downloadItemSynchronous(final Item item, final File outputFile) throws FailOperationException, FatalOperationException {
        // Runs without a tag or progress handler; the result is the file the download wrote.
        final DownloadItemPartOperation operation = operationFactory.createDownloadItemOperation(item, outputFile);

        return executeOperationSynchronous(operation);
    }

    /**
     * Progress handler and tag are both set before the blocking call, so progress flows from the
     * start and the operation can be found by tag.
     */
    public File downloadItemSynchronous(final String tag, final Item item, final File outputFile, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        final DownloadItemPartOperation operation = operationFactory.createDownloadItemOperation(item, outputFile);
        operation.setProgressOperationHandler(progressOperationHandler);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public File downloadItemSynchronous(final Item item, final File outputFile, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        return downloadItemSynchronous(null, item, outputFile, progressOperationHandler);
    }

    public File downloadItemFromProviderSynchronous(final Item item, final File outputFile, final CancellationSignal cancellationSignal) throws FailOperationException, FatalOperationException {

        // The CancellationSignal goes into the operation, so another thread can stop this blocking
        // download by cancelling the signal.
        return executeOperationSynchronous(operationFactory.createDownloadItemFromProviderOperation(item, outputFile, cancellationSignal));
    }

    public Operation downloadItemFromProvider2(final Item item, final OutputStream outputStream, final CancellationSignal cancellationSignal, final BaseOperationResultListener<Boolean> listener){
        // Streams the item into the caller's OutputStream asynchronously, using the wrapped
        // listener and the usual 401 handling.
        return executeRestOperation(operationFactory.createDownloadItemFromProvider2Operation(item, outputStream, cancellationSignal), new CommonOperationResultListener<Boolean, Activity>(listener));
    }

    public Boolean downloadItemFromProvider2Synchronous(final Item item, final OutputStream outputStream, final CancellationSignal cancellationSignal)throws FailOperationException, FatalOperationException{
        return executeOperationSynchronous(operationFactory.createDownloadItemFromProvider2Operation(item, outputStream, cancellationSignal));
    }


    /**
     * Upload a file synchronously.
     *
     * @param parentId the parent id
     * @param item     the item
     * @param file     the file to upload.
     */
    public Item sendFileSynchronous(final String tag, final long parentId, final Item item, final File file, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        // Uploads with override false. The tag and progress handler are set before the thread
        // blocks on the upload.
        final FileUploadTransferOperation operation = operationFactory.createSendFileOperation(parentId, item, file, false);
        operation.setTag(tag);
        operation.setProgressOperationHandler(progressOperationHandler);

        return executeOperationSynchronous(operation);
    }

    public File downloadItemStreamSynchronous(final Item item, final File outputFile) throws FailOperationException, FatalOperationException {
        return downloadItemStreamSynchronous(null, item, outputFile);
    }

    public File downloadItemStreamSynchronous(final String tag, final Item item, final File outputFile) throws FailOperationException, FatalOperationException {
        // Uses the factory's stream download rather than the part download, but returns the output
        // File the same way.
        final DownloadItemPartOperation operation = operationFactory.createDownloadStreamOperation(item, outputFile);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public Operation searchContact(final String mailAdress, final OperationResultListener<List<SBContact>> shareBoxContactsList) {
        // The address text is passed to the factory as given; matches come back as a list of
        // contacts.
        final Operation operation = operationFactory.createSearchContactOperation(mailAdress);
        return executeRestOperation(operation, new CommonOperationResultListener<List<SBContact>, Activity>(shareBoxContactsList));
    }

    public Operation getContact(final OperationResultListener<List<SBContact>> operationResultListener) {
        final Operation operation = operationFactory.createGetContactOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<List<SBContact>, Activity>(operationResultListener));
    }

    public Operation modifyContact(final List<SBContact> contacts, final OperationResultListener<List<SBContact>> operationResultListener) {
        // Sends the whole contact list in one operation; the listener receives the list the server
        // returns.
        final Operation operation = operationFactory.createModifyContactOperation(contacts);
        return executeRestOperation(operation, new CommonOperationResultListener<List<SBContact>, Activity>(operationResultListener));
    }

    public Operation sendAccountUsage(final AccountUsage usage, final OperationResultListener<Boolean> operationResultListener) {
        final Operation operation = operationFactory.createSendAccountUsageOperation(usage);
        return executeRestOperation(operation, new CommonOperationResultListener<Boolean, Activity>(operationResultListener));
    }

    public Operation getSearchItemHistory(final OperationResultListener<List<String>> stringList) {
        final Operation operation = operationFactory.createGetItemSearchHistoryOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<List<String>, Activity>(stringList));
    }

    public Operation getSearchAlbumHistory(final OperationResultListener<List<String>> stringList) {
        final Operation operation = operationFactory.createGetAlbumSearchHistoryOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<List<String>, Activity>(stringList));
    }

    public Operation getSearchShareHistory(final OperationResultListener<List<String>> stringList) {
        final Operation operation = operationFactory.createGetShareSearchHistoryOperation();
        return executeRestOperation(operation, new CommonOperationResultListener<List<String>, Activity>(stringList));
    }

    public List<SBNote> getNotesSynchronous() throws FailOperationException, FatalOperationException {
        // The note calls run synchronously and have no 401 wrapper: failures reach the caller as
        // thrown exceptions.
        return executeOperationSynchronous(operationFactory.createGetNotesOperation());
    }

    public SBNote createNoteSynchronous(SBNote note) throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createCreateNoteOperation(note));
    }

    public SBNote updateNoteSynchronous(SBNote note) throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createUpdateNoteOperation(note));
    }

    public Boolean deleteNoteSynchronous(SBNote note) throws FailOperationException, FatalOperationException {
        return executeOperationSynchronous(operationFactory.createDeleteNoteOperation(note));
    }

    public Operation emptyBin(final OperationResultListener<Boolean> booleanOperationResultListener) {
        // The listener is unwrapped, so a 401 from emptying the bin goes to the caller with no
        // toast.
        return executeRestOperation(operationFactory.createEmptyBinOperation(), booleanOperationResultListener);
    }

    public Operation importShare(String shareKey, final OperationResultListener<Boolean> booleanOperationResultListener) {
        // The FCM token stored in preferences is sent along with the share key; whatever value is
        // stored there is sent.
        String fcmToken = preferenceService.getFCMToken();
        Operation operation = operationFactory.createImportShareOperation(shareKey, fcmToken);
        return executeRestOperation(operation, booleanOperationResultListener);
    }

    public Operation linkSharedFolder(String folderName, String shareKey, final OperationResultListener<LinkSharedFolderResult> linkSharedFolderResultOperationResultListener) {
        // Listener unwrapped; the result object describes the folder linked under the given name.
        Operation operation = operationFactory.createLinkSharedFolderOperation(folderName, shareKey);
        return executeRestOperation(operation, linkSharedFolderResultOperationResultListener);
    }

    public List<ItemFingerprint> getCameraUploadItemFingerprintsSynchronous() throws FailOperationException, FatalOperationException {
        // Blocking call that returns the fingerprints of items already uploaded from the camera.
        return executeOperationSynchronous(operationFactory.createGetCameraUploadItemFingerprintsOperation());
    }

    public Item sendCameraFileSynchronous(final String tag, final InstantUploadFile instantUploadFile, final ProgressHandler progressOperationHandler) throws FailOperationException, FatalOperationException {
        // Unlike the other uploads, the progress handler is passed to the factory, not set on the
        // operation afterwards.
        final Operation operation = operationFactory.createUploadCameraFileOperation(instantUploadFile, progressOperationHandler);
        operation.setTag(tag);

        return executeOperationSynchronous(operation);
    }

    public void sendInstantUploadFingerprints(List<ItemFingerprint> fingerprints) throws FailOperationException, FatalOperationException {
        // The operation's result is thrown away; only its exceptions reach the caller.
        executeOperationSynchronous(operationFactory.createSendInstantUploadFingerprintsOperation(fingerprints));
    }

    public void clearInstantUploadFingerprints(OperationResultListener<Void> voidOperationResultListener) {
        Operation operation = operationFactory.createClearCameraFingerprintsOperation();
        // The operation is not returned, so the caller cannot cancel it or check whether it is
        // still running; the listener is unwrapped.
        executeRestOperation(operation, voidOperationResultListener);
    }

    public void generateGoogleCastAccessTokenUrl(OperationResultListener<String> resultListener) {
        Operation operation = operationFactory.createGenerateGoogleCastAccessTokenOperationUrl();
        // Same pattern: unwrapped listener and no Operation returned; the generated URL arrives
        // through the listener.
        executeRestOperation(operation, resultListener);
    }

    public Operation registerForPushNotification(final String fcmToken, final OperationResultListener<Boolean> booleanOperationResultListener) {
        // The factory method is called with the token from the argument, not the one stored in
        // preferences.
        return executeRestOperation(operationFactory.createRegisterForPushNotificatiOperation(fcmToken), booleanOperationResultListener);
    }

    /**
     * true if the exception is a 401.
     *
     * @param operationException the operation exception
     * @return true, if is 401
     */
    private boolean is401(final OperationException operationException) {
        return operationException instanceof FailOperationException
                && ((FailOperationException) operationException).getHttpCode() == 401;
    }

    /**
     * When the service is connected, the listener is attached at once. Otherwise it is queued and
     * logged at error level, and onServiceConnected attaches it later.
     */
    public void addOnUploadItemListener(FileTransferService.OnItemUploadListener listener) {
        if (fileTransferService != null) {
            fileTransferService.addOnItemUploadListener(listener);
        } else {
            ShareBoxLogger.e(this, "WARNING background service is null ... WARNING");
            backgroundOperationServiceListeners.add(listener);
        }
    }

    /**
     * While unbound, only the pending queue is changed; a listener still held by a service that
     * has since disconnected is not reached from here.
     */
    public void removeOnUploadItemListener(FileTransferService.OnItemUploadListener listener) {
        if (fileTransferService != null) {
            fileTransferService.removeOnItemUploadListener(listener);
        } else {
            ShareBoxLogger.e(this, "WARNING background service is null ... WARNING");
            backgroundOperationServiceListeners.remove(listener);
        }
    }

    /**
     * Reports false while unbound, even if transfers were queued before the service disconnected.
     */
    public boolean isUploadRunning() {
        if (fileTransferService == null) {
            return false;
        }
        boolean b = fileTransferService.isUploadRunning();
        // Logged at debug level on every call that reaches a bound service.
        ShareBoxLogger.d(this, "uploadRunning :" + b);
        return b;
    }

    /**
     * Forwards all five callbacks to the inner listener and ignores them when that listener is
     * null. It has no 401 handling, which is why authentication uses it and overrides two
     * callbacks to add the credential side effects.
     */
    private class WrapperOperationResultListener<T> extends BaseOperationResultListener<T> {

        private OperationResultListener<T> resultListener;

        public WrapperOperationResultListener(final OperationResultListener<T> resultListener) {
            this.resultListener = resultListener;
        }

        @Override
        public void operationFinished(final Operation operation, final T result) {
            if (resultListener != null) {
                resultListener.operationFinished(operation, result);
            }
        }

        @Override
        public void operationCanceled(final Operation operation) {
            if (resultListener != null) {
                resultListener.operationCanceled(operation);
            }
        }

        @Override
        public void operationFailed(final Operation operation, final OperationException e) {
            if (resultListener != null) {
                resultListener.operationFailed(operation, e);
            }
        }

        @Override
        public void operationPostProgress(final Operation operation, final Long progress, final Long total) {
            if (resultListener != null) {
                resultListener.operationPostProgress(operation, progress, total);
            }
        }

        @Override
        public void operationStart(final Operation operation) {
            if (resultListener != null) {
                resultListener.operationStart(operation);
            }
        }
    }

    /**
     * Adds the 401 handling and routes the weak activity reference. When the inner listener is
     * itself a WeakOperationResultListener, the activity is read and stored through it, so the
     * caller's listener and this wrapper agree on which activity is current.
     */
    private final class CommonOperationResultListener<T, A extends Activity> extends WeakOperationResultListener<T, A> {

        private OperationResultListener<T> resultListener;

        public CommonOperationResultListener(final OperationResultListener<T> resultListener) {
            this.resultListener = resultListener;
        }

        /**
         * Gets the activity.
         *
         * @return the activity
         */
        @Override
        public synchronized A getActivity() {
            // The cast to A is unchecked; it relies on the inner listener having been created for
            // the same activity type.
            if (resultListener instanceof WeakOperationResultListener<?, ?>) {
                return (A) ((WeakOperationResultListener<?, ?>) resultListener).getActivity();
            }
            return super.getActivity();
        }

        /**
         * If the Activity is weakly referenced (using
         * WeakReference&lt;Activity&gt;) the getter and setter are
         * synchronized so if the activity is valid during all the use of
         * getActivity() then everything will work (as long as getActivity()
         * will have a NullCheck ! ).
         */
        @Override
        public synchronized void setActivity(final A activity) {
            // The activity is stored on both the inner weak listener and this wrapper, so
            // whichever object the executor later asks will have it.
            if (resultListener instanceof WeakOperationResultListener<?, ?>) {
                ((WeakOperationResultListener) resultListener).setActivity(activity);
            }
            super.setActivity(activity);
        }

        /**
         * a return boolean specifying if an activity is fully usable.
         *
         * @return true, if is activity usable
         */
        @Override
        public synchronized boolean isActivityUsable() {
            // Answers with the inner listener's view when there is one, matching the getActivity
            // routing above.
            if (resultListener instanceof WeakOperationResultListener<?, ?>) {
                return ((WeakOperationResultListener<?, ?>) resultListener).isActivityUsable();
            }
            return super.isActivityUsable();
        }

        @Override
        public void operationFinished(final Operation operation, final T result) {
            if (resultListener != null) {
                resultListener.operationFinished(operation, result);
            }
        }

        @Override
        public void operationCanceled(final Operation operation) {
            if (resultListener != null) {
                resultListener.operationCanceled(operation);
            }
        }

        @Override
        public void operationFailed(final Operation operation, final OperationException e) {
            // The error code is worked out before the 401 check, but only the 401 branch uses it.
            ErrorCodeUtils.ErrorCode errorCode = ErrorCodeUtils.getErrorCode(e);

            // A 401 is handled here and not forwarded. Example: a FailOperationException with HTTP
            // 401 and code DISSOCIATED shows the dissociated-device toast and runs the callback,
            // and the caller's listener hears nothing; the same exception with HTTP 403 goes
            // straight to the caller.
            if (is401(e)) {
                switch (errorCode) {
                    case BLOCKED_ACCOUNT:
                        PopupUtils.showToast(context, R.string.MSG_BLOCKED_ACCOUNT);
                        break;
                    case DISSOCIATED:
                        PopupUtils.showToast(context, R.string.DISSOCIATED_DEVICE);
                        break;
                    // Any other error code that comes with a 401 gets the generic
                    // failed-authentication message.
                    default:
                        PopupUtils.showToast(context, R.string.MSG_FAILED_AUTHENTICATION);
                }
                // Runs after the toast and only when a callback has been set; it runs once per 401
                // failure, so several failing operations run it several times.
                if (onAuthenticationFailedCallback != null) {
                    onAuthenticationFailedCallback.run();
                }
            } else if (resultListener != null) {
                resultListener.operationFailed(operation, e);
            }
        }

        @Override
        public void operationPostProgress(final Operation operation, final Long progress, final Long total) {
            if (resultListener != null) {
                resultListener.operationPostProgress(operation, progress, total);
            }
        }

        @Override
        public void operationStart(final Operation operation) {
            if (resultListener != null) {
                resultListener.operationStart(operation);
            }
        }
    }
}
