/*
 * Base fragment for screens that list shares, tracking what is shown as a stack of contexts: the
 * plain share list or a search with its terms. Loading, searching, deleting and toggling
 * activation each go through the operation service, keeping the pending operation so a new request
 * can cancel the previous one and onDestroyView can cancel them all. Results go to the hooks
 * onShareLoaded, onSearchLoaded, onShareDeleted and onShareUpdated, whose base versions do little
 * or nothing, so subclasses supply the display. Back presses and pull-to-refresh step back through
 * or reload the context stack.
 */
package com.ixlalor.mobile.android.sharebox.activity.share.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Share;
import com.ixlalor.mobile.android.sharebox.model.context.ContextStack;
import com.ixlalor.mobile.android.sharebox.model.context.ContextToken;
import com.ixlalor.mobile.android.sharebox.model.context.SearchInfo;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.core.service.DefaultOperationResultListener;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.ui.HackySwipeRefreshLayout;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jetbrains.anko.design.DesignSnackbarKt;

public class ShareFragment extends ItemActionFragment {
    /**
     * Navigation history: loadShares and onSearchStart push onto it, backContext steps back, and
     * initializeView reloads its last entry.
     */
    protected ContextStack contextStack = new ContextStack();

    /**
     * Not assigned in this class; it must be set before onActivityCreated, which dereferences it
     * to attach the refresh listener.
     */
    protected HackySwipeRefreshLayout swipeRefreshLayout;
    private Operation getSharesOperation;
    private Operation searchSharesOperation;
    private Operation updateShareActivationOperation;
    private Operation deleteShareOperation;

    /**
     * The base version only stops the refresh indicator, so an override has to call it or stop the
     * indicator itself.
     */
    protected void onShareLoaded(List<Share> shares) {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeRefreshLayout.setColorSchemeResources(R.color.cloud, R.color.share);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ShareFragment.this.onRefresh();
            }
        });
    }

    protected void initializeView() {
        // The last context is removed before reloading because, for a share context, loadShares
        // pushes a new one; without the removal each refresh would add another entry.
        if (contextStack.isEmpty()) {
            loadShares();//no context yet, load the shares
        } else {
            reloadContext(contextStack.removeLast());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when there is no earlier context, leaving the back press to the caller.
        return backContext();
    }

    @Override
    public void onSearchStart(final String terms) {
        // Each search gets its own context holding a random id and the terms, so going back can
        // restore the query.
        contextStack.pushSearchShareContext(UUID.randomUUID().toString(), terms);
        searchShares(terms);
    }

    @Override
    public void onSearchOpen() {

    }

    protected boolean backContext() {
        ContextToken context = contextStack.back();
        if (context == null) {
            return false;
        } else {
            reloadContext(context);
            return true;
        }
    }

    protected void reloadContext(ContextToken context) {
        if (context.getType() == ContextToken.ContextTokenType.SHARE) {
            loadShares();
        } else {
            // Any context that is not a share context is cast to a SearchInfo holder; its query is
            // put back through setSearchQuery rather than searched here.
            SearchInfo userObject = (SearchInfo) context.getUserObject();
            setSearchQuery(userObject.searchQuery);
        }
    }

    protected boolean isCurrentContextSearchShare() {
        return contextStack.currentType() == ContextToken.ContextTokenType.SEARCH_SHARE;
    }

    protected void searchShares(final String query) {
        // Cancelling both the share load and any earlier search leaves this search as the only one
        // that can report to onSearchLoaded.
        mOperationService.cancelOperation(getSharesOperation);
        mOperationService.cancelOperation(searchSharesOperation);
        searchSharesOperation = mOperationService
                .searchShares(query, new BaseOperationResultListener<List<Share>>() {

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException e,
                                                        ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, e, errorCode);
                        // A detailed failure shows the warning for its error code; operationFailed
                        // below hands onSearchLoaded an empty list.
                        advPopupManager.warning(getActivity(), errorCode);
                    }

                    @Override
                    public void operationFinished(Operation operation, List<Share> result) {
                        super.operationFinished(operation, result);
                        onSearchLoaded(result);
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException e) {
                        super.operationFailed(operation, e);
                        onSearchLoaded(Collections.<Share>emptyList());
                    }
                });
        getShareBoxApplication().getTrackingService().trackEvent("SharesAction", "ShareSearch");
    }

    protected void onSearchLoaded(List<Share> shares) {

    }

    @Override
    public void onRefresh() {
        initializeView();
    }

    @Override
    public void onEvent(final EventBusService.Event event) {
        super.onEvent(event);
        switch (event.mEventType) {
            case REFRESH_SHARE:
                // A share refresh event redisplays whichever context is current, list or search.
                reloadContext(contextStack.current());
                break;
            default:
                break;
        }
    }

    protected void loadShares() {
        // Each call pushes a share context; only a previous share load is cancelled, not a running
        // search.
        contextStack.pushShareContext();
        mOperationService.cancelOperation(getSharesOperation);
        getSharesOperation = mOperationService
                .getShares(new DefaultOperationResultListener<List<Share>>() {

                    @Override
                    public void operationFinished(Operation operation, List<Share> result) {
                        super.operationFinished(operation, result);
                        onShareLoaded(result);
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException e) {
                        super.operationFailed(operation, e);
                        // On failure the hook gets an empty list, so the base onShareLoaded still
                        // stops the refresh indicator.
                        onShareLoaded(Collections.<Share>emptyList());
                    }

                });
    }

    protected void onShareDeleted(Share share) {

    }

    protected void onShareUpdated(Share share) {

    }

    protected void delete(final Share share) {
        mOperationService.cancelOperation(deleteShareOperation);
        PopupUtils.waiting(this, R.string.SHARE_DELETING);
        deleteShareOperation = mOperationService.deleteShare(share.id,
                new BaseOperationResultListener<Boolean>() {
                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException e,
                                                        ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, e, errorCode);
                        // When warning returns false, the generic deletion-failed snackbar is
                        // shown instead.
                        if (!advPopupManager.warning(getActivity(), errorCode)) {
                            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_DELETION_FAILED);
                        }
                    }

                    @Override
                    public void operationFinished(Operation operation, Boolean result) {
                        // A false result is treated as a failure; onShareDeleted runs only for
                        // true.
                        if (result) {
                            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_DELETION_SUCCESS);
                            onShareDeleted(share);
                        } else {
                            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_DELETION_FAILED);
                        }
                        super.operationFinished(operation, result);
                    }

                    @Override
                    public void operationTerminated(final Operation operation) {
                        PopupUtils.hideWaiting(ShareFragment.this);
                    }
                });
        getShareBoxApplication().getTrackingService().trackEvent("SharesAction", "ShareDelete");
    }

    protected void enableOrDisable(final Share share) {
        // Tracks the action being requested: a share that is enabled now is being disabled.
        if (share.isEnabled) {
            trackingService.trackSharesDisable();
        } else {
            trackingService.trackSharesEnable();
        }
        mOperationService.cancelOperation(updateShareActivationOperation);
        PopupUtils.waiting(this, R.string.SHARE_UPADING);
        // The requested state is computed once and captured, so the callback applies exactly the
        // value that was sent.
        final boolean isEnabledUpdated = !share.isEnabled;
        updateShareActivationOperation = mOperationService.updateShareActivation(share.id,
                isEnabledUpdated, new BaseOperationResultListener<Boolean>() {

                    @Override
                    public void operationFailedDetailed(Operation operation, OperationException e,
                                                        ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, e, errorCode);
                        if (!advPopupManager.warning(getActivity(), errorCode)) {
                            DesignSnackbarKt.snackbar(getView(),
                                    R.string.SHARE_ACTIVATION_FAILED_TO_UPDATE);
                        }
                    }

                    @Override
                    public void operationFinished(Operation operation,
                                                  Boolean result) {
                        if (result) {
                            DesignSnackbarKt.snackbar(getView(), R.string.SHARE_ACTIVATION_UPDATED);
                            // The local share is flipped only when the service reports true.
                            share.isEnabled = isEnabledUpdated;
                        } else {
                            DesignSnackbarKt.snackbar(getView(),
                                    R.string.SHARE_ACTIVATION_FAILED_TO_UPDATE);
                        }
                        super.operationFinished(operation, result);
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        PopupUtils.hideWaiting(ShareFragment.this);
                        // Called from the termination callback rather than only after success, so
                        // the share may be redrawn with isEnabled unchanged.
                        onShareUpdated(share);
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Running operations are cancelled here, so a late result cannot call back after the
        // view is gone.
        mOperationService.cancelOperation(searchSharesOperation);
        mOperationService.cancelOperation(getSharesOperation);
        mOperationService.cancelOperation(updateShareActivationOperation);
        mOperationService.cancelOperation(deleteShareOperation);
    }

}
