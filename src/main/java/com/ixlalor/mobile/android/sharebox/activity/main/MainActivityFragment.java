/*
 * Base fragment for the main screen. In onCreate it copies shared services from the application
 * into protected fields for subclasses. Search and drawer requests are forwarded to an optional
 * listener set by the host. An optional ready callback runs on every resume unless turned off with
 * setFireOnReadyOnResume, and subclasses can also call fireOnReady directly. Every listener call
 * is null-guarded, so a fragment without a listener does nothing for these requests.
 */
package com.ixlalor.mobile.android.sharebox.activity.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.ModelDatabaseService;
import com.ixlalor.mobile.android.sharebox.model.ModelStorageService;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.service.ConfigDependantService;
import com.ixlalor.mobile.android.sharebox.tracking.TrackingService;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;

public class MainActivityFragment extends BaseSherlockFragment {

    protected OperationService mOperationService;
    protected ModelBeanService beanService;
    protected ModelDatabaseService databaseService;
    protected ModelStorageService storageService;
    protected TrackingService trackingService;
    protected AdvPopupManager advPopupManager;
    protected ConfigDependantService configDependantService;

    private MainActivityFragmentListener listener;
    private Runnable onReadyRunnable;
    /**
     * Defaults to true, so the ready callback fires on each resume, including the first, until it
     * is disabled.
     */
    private boolean fireOnReadyOnResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the services are set before later lifecycle methods of
        // subclasses use them.
        bindServices();
    }

    @Override
    protected boolean isOnline() {
        return ContextExtensionKt.isOnline(getContext());
    }

    private void bindServices() {
        final ShareBoxApplication application = getShareBoxApplication();
        mOperationService = application.getOperationService();
        beanService = application.getModelBeanService();
        databaseService = application.getModelDatabaseService();
        storageService = application.getModelStorageService();
        trackingService = application.getTrackingService();
        advPopupManager = application.getAdvPopupManager();
        configDependantService = application.getConfigDependantService();
    }

    protected void setActionBarTitle(String title) {
        getActivity().setTitle(title);
    }

    public void setOnReadyRunnable(Runnable onReadyRunnable) {
        this.onReadyRunnable = onReadyRunnable;
    }

    protected void fireOnReady() {
        // With no callback nothing runs; the callback is kept after running, so it runs again on
        // every later resume.
        if (onReadyRunnable != null) {
            ShareBoxLogger.d(this, "onReadyRunnable.run();");
            onReadyRunnable.run();
        }
    }

    public void setFireOnReadyOnResume(boolean fireOnReadyOnResume) {
        this.fireOnReadyOnResume = fireOnReadyOnResume;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fireOnReadyOnResume)
            fireOnReady();
    }

    public void setListener(MainActivityFragmentListener listener) {
        this.listener = listener;
    }

    protected void setSearchQuery(String query) {
        if (listener != null) listener.setSearchQuery(query);
    }

    protected void collapseSearch() {
        if (listener != null)
            listener.collapseSearch();
    }

    protected void collapseMenuDrawer() {
        if (listener != null)
            listener.collapseMenuDrawer();
    }

    protected int getDarkCloudColor() {
        // Without a listener the color falls back to 0.
        return listener != null ? listener.getDarkCloudColor() : 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any action bar item selection closes the menu drawer before normal handling.
        collapseMenuDrawer();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empty hooks that subclasses may override.
     */
    public void onSearchStart(String query) {

    }

    public void onSearchOpen() {

    }

    public void onFavoritesNeedSync() {}
}
