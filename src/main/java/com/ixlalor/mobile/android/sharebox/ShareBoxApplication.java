/*
 * Builds the app-wide service graph once at process start and hands it out through getters, and
 * works out whether the app is in the foreground from the resume and pause reports that activities
 * send. Activities must call notifyActivityResume and notifyActivityPause in pairs. A counter of
 * resumed activities plus a delayed callback on the main looper decides when the app has really
 * gone to the background, so short gaps while switching activities do not count. Entering the
 * foreground starts event monitoring when the user is authenticated, notifies registered lifecycle
 * callbacks and may force a PIN check. Entering the background stops monitoring and clears
 * share-import state. notifyUserAuthenticated and notifyDisconnected let login and logout code
 * start or tear down the same background work.
 */
package com.ixlalor.mobile.android.sharebox;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.jakewharton.threetenabp.AndroidThreeTen;
import com.ixlalor.mobile.android.sharebox.activity.EnterPinCodeActivity;
import com.ixlalor.mobile.android.sharebox.activity.login.LoginActivity;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator;
import com.ixlalor.mobile.android.sharebox.cast.GoogleCastManager;
import com.ixlalor.mobile.android.sharebox.cast.ShareboxGoogleCastAuthenticator;
import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncStateHolder;
import com.ixlalor.mobile.android.sharebox.http.AdvHttpRequester;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.manager.InstantDeleteManager;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.model.bean.AccountSecurityType;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.search.SearchMemoryCache;
import com.ixlalor.mobile.android.sharebox.operation.OperationFactory;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.service.ApplicationPreference;
import com.ixlalor.mobile.android.sharebox.service.ConfigDependantService;
import com.ixlalor.mobile.android.sharebox.service.Configuration;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadJobService;
import com.ixlalor.mobile.android.sharebox.service.android.InstantUploadService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.utils.SecureUtils;
import com.ixlalor.mobile.android.sharebox.websocket.WebSocketService;
import com.ixlalor.mobile.android.sharebox.websocket.events.EventsMonitorService;
import com.ixlalor.mobile.android.sharebox.websocket.events.ShareImportStateHolder;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;

public class ShareBoxApplication extends Application {
    /**
     * Grace period in milliseconds with two uses: it delays the background transition after the
     * last pause, and on resume it decides whether enough idle time has passed to count as a fresh
     * foreground entry.
     */
    private static final long INACTIVITY_THRESHOLD = 5000; //5s
    /**
     * Being a HashSet, registering the same callback twice stores it once, and the order in which
     * callbacks are notified is unspecified.
     */
    private HashSet<ApplicationLifeCycleCallback> applicationLifeCycleCallbacks;

    private enum ApplicationState {
        BACKGROUND,
        FOREGROUND
    }

    private SecureUtils secureUtils;
    private JsonTransformer jsonTransformer;
    private Configuration configuration;
    private ApplicationPreference applicationPreference;
    private PreferencesService preferencesService;
    private AdvHttpRequester advHttpRequester;
    private AdvImageLoader advImageLoader;
    private ModelStorageService modelStorageService;
    private ModelDatabaseService modelDatabaseService;
    private ModelBeanService modelBeanService;
    private OperationService operationService;
    private OperationFactory operationFactory;
    private TrackingService trackingService;
    private PathService pathService;
    private EventBusService eventBusService;
    private SyncManager syncManager;
    private SearchMemoryCache searchMemoryCache;
    private AdvPopupManager advPopupManager;
    private ConfigDependantService configDependantService;
    private GallerySyncStateHolder mGallerySyncStateHolder;
    private ShareImportStateHolder mShareImportStateHolder;
    private TransferCenterAgregator mTransferCenterAgregator;
    private WebSocketService webSocketService;
    private EventsMonitorService eventsMonitorService;
    private InstantUploadManager instantUploadManager;
    private InstantDeleteManager instantDeleteManager;
    private GoogleCastManager googleCastManager;
    /**
     * Set to BACKGROUND in onCreate and changed afterwards only by
     * notifyApplicationEnterForeground and notifyApplicationEnterBackground.
     */
    private ApplicationState applicationState;
    /**
     * Incremented on each resume and decremented on each pause, so resume and pause calls must
     * stay balanced for the background check to be correct.
     */
    private int nbForegroundActivities;
    /**
     * Time of the most recent pause, or zero before the first pause; notifyActivityResume treats
     * zero as a first launch.
     */
    private long lastActivityTime;

    /**
     * Set to true only as the last step of initServices, after every service has been constructed.
     */
    private boolean servicesIntialized = false;

    /**
     * Handler() binds to the looper of the thread constructing the Application, so the delayed
     * background callback runs there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up before the services are built so failures during their
        // construction are reported; the debug flag disables it only for debug builds.
        Fabric.with(this,
                new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder()
                                // Disable Crashlytics for debug build
                                .disabled(BuildConfig.DEBUG).build()).build());

        // Loads the time-zone data required by the ThreeTen backport before any service can use
        // its date-time classes.
        AndroidThreeTen.init(this);

        // The callback set must exist before any activity registers a callback, so it is created
        // before initServices and before any activity runs.
        applicationLifeCycleCallbacks = new HashSet<>();
        // Do not do anything by default, on normal launch it will be put in to foreground by Activity lifecycle callbacks.
        applicationState = ApplicationState.BACKGROUND;

        // Instantiate all the services.
        initServices();

        // Start instant upload if needed.
        if (isUserAuthenticated() && applicationPreference.instantUpload() && applicationPreference.hasFinishedOnboarding()) {
            // Instant upload is scheduled only when three things hold: credentials exist and
            // security is set up, the instant-upload preference is on, and onboarding has been
            // finished.
            InstantUploadJobService.scheduleAndStart(this);
        }
    }

    /**
     * The set keeps a strong reference, so a registered object stays reachable and keeps receiving
     * transitions until it is unregistered.
     */
    public void registerApplicationLifeCycleCallback(ApplicationLifeCycleCallback applicationLifeCycleCallback) {
        applicationLifeCycleCallbacks.add(applicationLifeCycleCallback);
    }

    public void unregisterApplicationLifeCycleCallback(ApplicationLifeCycleCallback applicationLifeCycleCallback) {
        applicationLifeCycleCallbacks.remove(applicationLifeCycleCallback);
    }

    /**
     * Starts monitoring at once only if the app is already in the foreground. Otherwise the next
     * foreground entry starts it, because that path checks isUserAuthenticated itself.
     */
    public void notifyUserAuthenticated() {

        if (applicationState == ApplicationState.FOREGROUND) {
            onApplicationReady();
        }
    }

    /**
     * Tears down background work after a logout. Unlike the background transition, it leaves
     * applicationState unchanged and does not notify the lifecycle callbacks.
     */
    public void notifyDisconnected() {

        // Cancel all operations and clean up model.
        mGallerySyncStateHolder.cancel();
        // Share-import work is cancelled first and its state cleared afterwards, so nothing still
        // running refills the cleared holder.
        mShareImportStateHolder.cancel();
        mShareImportStateHolder.clear();
        eventsMonitorService.stopMonitoring();
        // The upload service is stopped only when the preference enables instant upload.
        if (applicationPreference.instantUpload()) InstantUploadService.stop(this);
        googleCastManager.stopGoogleCast();
    }

    /**
     * Each resume increments the counter and cancels any pending background transition. Moving
     * from one activity to the next within the grace period therefore keeps the app in the
     * foreground.
     */
    public void notifyActivityResume(Activity activity) {

        long currentTime = System.currentTimeMillis();
        ShareBoxLogger.d(this, "notifyActivityResume#lastActivityTime=" + lastActivityTime);
        nbForegroundActivities++;
        // Remove any scheduled task for enter background.
        handler.removeCallbacks(applicationEnterBackgroundCallback);
        // Suppose the last pause was at t=10000. A resume at t=12000 gives a gap of 2000, so there
        // is no new entry. A resume at t=16000 gives 6000, above 5000, so it counts as a
        // foreground entry and may trigger the PIN check. The first resume also counts, because
        // lastActivityTime is still 0.
        if (currentTime - lastActivityTime > INACTIVITY_THRESHOLD || lastActivityTime <= 0) {
            notifyApplicationEnterForeground(activity);
        }

    }

    /**
     * The pause time is recorded before the counter changes, so the next resume can measure how
     * long the app was idle.
     */
    public void notifyActivityPause() {
        // Activity stack changes are tracked here as activities notify us of resumes and pauses.

        lastActivityTime = System.currentTimeMillis();
        nbForegroundActivities--;
        ShareBoxLogger.d(this, "notifyActivityPause#lastActivityTime=" + lastActivityTime);
        // The background transition is scheduled only when no activity remains resumed. The
        // existing callback is removed first, so at most one transition is pending at any time.
        if (nbForegroundActivities <= 0) {
            // Unschedule any potential entering of background and reschedule.
            handler.removeCallbacks(applicationEnterBackgroundCallback);
            handler.postDelayed(applicationEnterBackgroundCallback, INACTIVITY_THRESHOLD);
        }
    }

    /**
     * Marks the state FOREGROUND before starting monitoring, then notifies the callbacks, then
     * shows the PIN screen if it is needed.
     */
    private void notifyApplicationEnterForeground(Activity activity) {
        ShareBoxLogger.d(this, "Application enter foreground with activity " + activity);
        applicationState = ApplicationState.FOREGROUND;
        if (isUserAuthenticated()) {
            onApplicationReady();
        }
        for (ApplicationLifeCycleCallback applicationLifeCycleCallback : applicationLifeCycleCallbacks) {
            applicationLifeCycleCallback.onApplicationEnterForeground();
        }

        // we need to force pin check if there is a pin but the current activity is not the pin check one
        if (!(activity instanceof EnterPinCodeActivity) && preferencesService.hasPinCode()) {
            // The extras pass the expected code, CHECK mode, the modal flag and a limit of 5
            // attempts. SINGLE_TOP keeps a second PIN screen from stacking on top of one that is
            // already showing.
            Intent intent = new Intent(activity, EnterPinCodeActivity.class);
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_CODE_TO_MATCH", preferencesService.getPinCode());
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_TYPE", EnterPinCodeActivity.InteractionType.CHECK.name());
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_MODAL", true);
            intent.putExtra("com.ixlalor.mobile.android.sharebox.activity.EXTRA_MAX_TRY", 5);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            activity.startActivity(intent);
        }
    }

    /**
     * Runs INACTIVITY_THRESHOLD ms after the last pause. The counter is checked again at run time,
     * so the transition happens only if no activity is resumed at that moment.
     */
    private Runnable applicationEnterBackgroundCallback = new Runnable() {
        @Override
        public void run() {
            if (nbForegroundActivities <= 0) {
                notifyApplicationEnterBackground();
            }
        }
    };

    /**
     * Clears share-import state and stops monitoring before the callbacks run. Monitoring restarts
     * on the next foreground entry if the user is still authenticated.
     */
    private void notifyApplicationEnterBackground() {
        applicationState = ApplicationState.BACKGROUND;
        mShareImportStateHolder.clear();
        eventsMonitorService.stopMonitoring();
        for (ApplicationLifeCycleCallback applicationLifeCycleCallback : applicationLifeCycleCallbacks) {
            applicationLifeCycleCallback.onApplicationEnterBackground();
        }
    }

    /**
     * Called from two places: a foreground entry by an authenticated user, and
     * notifyUserAuthenticated while the app is in the foreground.
     */
    private void onApplicationReady() {
        eventsMonitorService.startMonitoring();
    }

    /**
     * Stored credentials alone are not enough; the account's security setup must also be complete.
     */
    public boolean isUserAuthenticated() {
        return preferencesService.containsCredentials() && isSecurityInitialized();
    }

    /**
     * Static, so code that has no access to the Application instance can still build the login
     * intent.
     */
    public static Intent loginActivityIntent(@NonNull Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * Returns false when no config is stored. AUTO security counts as ready at once, MANUAL needs
     * a stored crypto key, and any other security type counts as not initialized.
     */
    public boolean isSecurityInitialized() {
        Config config = preferencesService.getConfig();
        return ((config != null)
                && ((config.securityType == AccountSecurityType.AUTO)
                || ((config.securityType == AccountSecurityType.MANUAL) && preferencesService.hasCryptoKey())));
    }

    public boolean isServicesIntialized() {
        return servicesIntialized;
    }

    /**
     * The order follows the dependencies: each constructor receives only services already built
     * above it. For example, preferencesService needs applicationPreference, jsonTransformer and
     * secureUtils. Moving a line above the services it uses would pass null into that constructor.
     */
    private void initServices() {
        Context ctx = getApplicationContext();
        secureUtils = new SecureUtils(ctx);
        jsonTransformer = new JsonTransformer();
        configuration = new Configuration(getApplicationContext());
        applicationPreference = new ApplicationPreference(ctx, configuration);
        preferencesService = new PreferencesService(ctx, applicationPreference, jsonTransformer, secureUtils);
        pathService = new PathService(ctx);

        advHttpRequester = new AdvHttpRequester(ctx, configuration, preferencesService);
        advImageLoader = new AdvImageLoader(ctx, configuration, pathService, advHttpRequester);

        modelStorageService = new ModelStorageService(advImageLoader, pathService);
        modelDatabaseService = new ModelDatabaseService(ctx);
        modelBeanService = new ModelBeanService(ctx, advImageLoader, modelDatabaseService, modelStorageService, pathService);
        eventBusService = new EventBusService();
        operationFactory = new OperationFactory(jsonTransformer, advImageLoader, pathService, advHttpRequester);
        operationService = new OperationService(ctx, operationFactory, secureUtils, preferencesService, applicationPreference, pathService, configuration, eventBusService,
                advImageLoader, advHttpRequester, modelBeanService);
        trackingService = new TrackingService(ctx, preferencesService, operationService);

        syncManager = new SyncManager(ctx, modelDatabaseService, operationService, pathService, modelBeanService);
        webSocketService = new WebSocketService(ctx, configuration, advHttpRequester, operationService);
        eventsMonitorService = new EventsMonitorService(webSocketService);
        searchMemoryCache = new SearchMemoryCache();

        advPopupManager = new AdvPopupManager(preferencesService);
        configDependantService = new ConfigDependantService(preferencesService);
        mGallerySyncStateHolder = new GallerySyncStateHolder(ctx);
        // Receives eventsMonitorService, so eventsMonitorService must be built earlier in this
        // method.
        mShareImportStateHolder = new ShareImportStateHolder(eventsMonitorService);
        instantUploadManager = new InstantUploadManager(ctx);
        // Gets this Application itself alongside the database service.
        instantDeleteManager = new InstantDeleteManager(modelDatabaseService, this);
        // Gathers upload, gallery-sync and share-import state together with the event bus and the
        // sync manager, so all of them must already exist.
        mTransferCenterAgregator = new TransferCenterAgregator(
                ctx,
                instantUploadManager,
                mGallerySyncStateHolder,
                mShareImportStateHolder,
                eventBusService,
                syncManager);
        // Kept only as a local variable: after this method returns, googleCastManager is the sole
        // holder of the authenticator.
        ShareboxGoogleCastAuthenticator shareboxGoogleCastAuthenticator = new ShareboxGoogleCastAuthenticator(operationService, preferencesService);
        googleCastManager = new GoogleCastManager(ctx, advImageLoader, configuration, jsonTransformer, shareboxGoogleCastAuthenticator);

        servicesIntialized = true;
    }

    /**
     * This and the other getters return the instances built in initServices, so they return null
     * before onCreate has run it.
     */
    public InstantUploadManager getInstantUploadManager() {
        return instantUploadManager;
    }

    public InstantDeleteManager getInstantDeleteManager() {
        return instantDeleteManager;
    }

    public GallerySyncStateHolder getGallerySyncStateHolder() {
        return mGallerySyncStateHolder;
    }

    public ShareImportStateHolder getShareImportStateHolder() {
        return mShareImportStateHolder;
    }

    public TransferCenterAgregator getTransferCenterAgregator() {
        return mTransferCenterAgregator;
    }

    public JsonTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    public SecureUtils getSecureUtils() {
        return secureUtils;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public ApplicationPreference getApplicationPreference() {
        return applicationPreference;
    }

    public PreferencesService getPreferencesService() {
        return preferencesService;
    }

    public AdvHttpRequester getAdvHttpRequester() {
        return advHttpRequester;
    }

    public AdvImageLoader getAdvImageLoader() {
        return advImageLoader;
    }

    public ModelBeanService getModelBeanService() {
        return modelBeanService;
    }

    public ModelDatabaseService getModelDatabaseService() {
        return modelDatabaseService;
    }

    public ModelStorageService getModelStorageService() {
        return modelStorageService;
    }

    public OperationService getOperationService() {
        return operationService;
    }

    public OperationFactory getOperationFactory() {
        return operationFactory;
    }

    public TrackingService getTrackingService() {
        return trackingService;
    }

    public PathService getPathService() {
        return pathService;
    }

    public EventBusService getEventBusService() {
        return eventBusService;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    public SearchMemoryCache getSearchMemoryCache() {
        return searchMemoryCache;
    }

    public AdvPopupManager getAdvPopupManager() {
        return advPopupManager;
    }

    public ConfigDependantService getConfigDependantService() {
        return configDependantService;
    }

    public WebSocketService getWebSocketService() {
        return webSocketService;
    }

    public EventsMonitorService getEventsMonitorService() {
        return eventsMonitorService;
    }

    public GoogleCastManager getGoogleCastManager() {
        return googleCastManager;
    }

    /**
     * Implemented by objects registered through registerApplicationLifeCycleCallback and invoked
     * on each foreground or background transition.
     */
    public interface ApplicationLifeCycleCallback {

        void onApplicationEnterForeground();

        void onApplicationEnterBackground();

    }


}
