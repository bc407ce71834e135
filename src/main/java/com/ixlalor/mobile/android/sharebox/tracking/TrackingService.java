/*
 * Gives the app one object for analytics. Public screen methods pass a TrackingScreen name to
 * trackView, and public event methods pass a TrackingEvent category and action to track, with
 * either a null or a caller-given label. Both private sinks, like init, return early when
 * isInDebug is true, which the current isInDebug never reports. internalTrackFavoritesUsage works
 * separately: it reports the first use of favorites to the server through OperationService and
 * records it in preferences, so calls made after the reply skip the request.
 */
package com.ixlalor.mobile.android.sharebox.tracking;

import android.content.Context;

import com.ixlalor.mobile.android.sharebox.model.bean.AccountUsage;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.service.PreferencesService;

import java.util.Set;

/**
 * Manages screen and event tracking.
 */
public class TrackingService {

    private final PreferencesService preferenceService;

    private final OperationService operationService;

    private final Context context;

    /**
     * The dependencies are stored before init runs, so init may read them.
     */
    public TrackingService(final Context context, final PreferencesService preferenceService, final OperationService operationService) {
        this.context = context;
        this.preferenceService = preferenceService;
        this.operationService = operationService;
        init();
    }

    void init() {
        if (isInDebug()) {
            return;
        }
    }

    /**
     * label may be null. The shares and files helpers and the two-argument trackEvent always pass
     * null.
     */
    private void track(final String category, final String action, final String label) {
        if (isInDebug()) {
            return;
        }
    }

    private void trackView(final String screenName) {
        if (isInDebug()) {
            return;
        }
    }

    public void trackFilesScreen() {
        trackView(TrackingScreen.FILES_SCREEN);
    }

    public void trackDiaporamaScreen() {
        trackView(TrackingScreen.DIAPORAMA_SCREEN);
    }

    public void trackGalleryScreen() {
        trackView(TrackingScreen.GALLERY_SCREEN);
    }

    public void trackSharesScreen() {
        trackView(TrackingScreen.SHARES_SCREEN);
    }

    public void trackSettingsScreen() {
        trackView(TrackingScreen.SETTINGS_SCREEN);
    }

    public void trackNotesScreen() {
        trackView(TrackingScreen.NOTES_SCREEN);
    }

    public void trackSharesDisable() {
        track(TrackingEvent.SHARES_ACTION_CATEGORY, TrackingEvent.SHARES_DISABLE_EVENT, null);
    }

    public void trackSharesEnable() {
        track(TrackingEvent.SHARES_ACTION_CATEGORY, TrackingEvent.SHARES_ENABLE_EVENT, null);
    }

    public void trackSharesResendMail() {
        track(TrackingEvent.SHARES_ACTION_CATEGORY, TrackingEvent.SHARES_RESENDMAIL_EVENT, null);
    }

    public void trackFilesUpload() {
        track(TrackingEvent.FILES_ACTION_CATEGORY, TrackingEvent.FILES_UPLOAD_EVENT, null);
    }

    public void trackFilesDownload() {
        track(TrackingEvent.FILES_ACTION_CATEGORY, TrackingEvent.FILES_DOWNLOAD_EVENT, null);
    }

    public void trackFilesShareLink() {
        track(TrackingEvent.FILES_ACTION_CATEGORY, TrackingEvent.FILES_SHARELINK_EVENT, null);
    }

    public void trackFilesShareMail() {
        track(TrackingEvent.FILES_ACTION_CATEGORY, TrackingEvent.FILES_SHAREMAIL_EVENT, null);
    }

    /**
     * Entry point for actions that have no dedicated helper, such as favorites, settings or notes.
     * It takes constants from TrackingEvent and labels such as those returned by TrackingUtils.
     */
    public void trackEvent(final String category, final String action, final String label) {
        track(category, action, label);
    }

    public void trackEvent(final String category, final String action) {
        track(category, action, null);
    }

    /**
     * @return true if ShareBox is in debug mode.
     */
    private boolean isInDebug() {
        // Returns a fixed false, so the debug returns in init, track and trackView are not taken.
        return false;
    }

    /**
     * Favorites usage :
     * <ul>
     * <li>If not already uses favorites : <br/>
     * Send info to server
     * </ul>
     */
    public void internalTrackFavoritesUsage() {
        // Preferences hold the set of usages already reported to the server. FAVORITES in this set
        // means the request was sent and answered before.
        final Set<AccountUsage> accountUsages = preferenceService.getAccountUsages();
        // The set is not updated until the reply arrives, so each call made while a request is
        // pending sends its own request.
        if (!accountUsages.contains(AccountUsage.FAVORITES)) {
            // Send information to server.
            operationService.sendAccountUsage(AccountUsage.FAVORITES, new BaseOperationResultListener<Boolean>() {
                @Override
                public void operationFinished(final Operation operation, final Boolean result) {
                    // Set favorites as used.
                    accountUsages.add(AccountUsage.FAVORITES);
                    // The result value is not checked, so any call of operationFinished marks
                    // favorites as used. The whole set is then written back, which keeps the other
                    // usages in it.
                    preferenceService.setAccountUsages(accountUsages);
                }
            });
        }
    }
}
