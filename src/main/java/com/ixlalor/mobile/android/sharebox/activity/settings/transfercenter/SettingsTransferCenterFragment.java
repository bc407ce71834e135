/*
 * Shows one summary row for each transfer kind: background upload, instant upload, gallery sync,
 * share import and item sync. The rows are driven by the application's shared
 * TransferCenterAgregator. onCreate fetches the aggregator; onViewCreated binds the rows, renders
 * them once and registers the fragment as a progress listener; onDestroyView unregisters it. Each
 * onTransferProgress call redraws every row through updateProgress and then recomputes whether the
 * empty message is shown. Rows of kinds the aggregator marks observable open
 * SettingsTransferCenterServiceActivity, passing the kind's enum name in a fragment-arguments
 * bundle.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator.OnTransferCenterProgressListener;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator.TransferCenterType;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.ui.TransferCenterServiceView;

public class SettingsTransferCenterFragment extends MainActivityFragment
        implements OnTransferCenterProgressListener {

    private TransferCenterAgregator mTransferCenterAgregator;
    private View mEmptyView;
    private TextView mTextViewEmptyMsg;
    private TransferCenterServiceView mInstantUploadView;
    private TransferCenterServiceView mBackgroundTransferView;
    private TransferCenterServiceView mGallerySyncView;
    private TransferCenterServiceView mShareImportView;
    private TransferCenterServiceView mItemSyncView;

    public SettingsTransferCenterFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate so the aggregator is set before onViewCreated calls updateAll and
        // registers the listener.
        bindServices();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_transfer_center, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        updateAll();
        // Registered after the first updateAll, so the rows already show current counts when
        // callbacks start; the matching removal is in onDestroyView.
        this.mTransferCenterAgregator.addOnTransferCenterProgressListener(this);
        mTextViewEmptyMsg.setText(R.string.EMPTY_TRANSFER_CENTER);
    }

    private void bindViews() {
        this.mInstantUploadView = (TransferCenterServiceView) findView(R.id.instantupload);
        this.mBackgroundTransferView = (TransferCenterServiceView) findView(R.id.backgroundTransfer);
        this.mGallerySyncView = (TransferCenterServiceView) findView(R.id.gallerySync);
        this.mEmptyView = findView(R.id.linearLayoutEmpty);
        this.mTextViewEmptyMsg = (TextView) findView(R.id.textViewMsg);
        this.mShareImportView = (TransferCenterServiceView) findView(R.id.shareImport);
        this.mItemSyncView = (TransferCenterServiceView) findView(R.id.item_sync);
    }

    private void bindServices() {
        final ShareBoxApplication app = getShareBoxApplication();
        this.mTransferCenterAgregator = app.getTransferCenterAgregator();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mTransferCenterAgregator.removeOnTransferCenterProgressListener(this);
    }

    @StringRes
    private int title(final TransferCenterType transferType) {
        int title = 0;
        switch (transferType) {
            case BACKGROUND_UPLOAD:
                title = R.string.FILE_TRANSFER;
                break;
            case INSTANT_UPLOAD:
                title = R.string.INSTANT_UPLOAD;
                break;
            case GALLERY_SYNC:
                title = R.string.GALLERY_SYNCING;
                break;
            case SHARE_IMPORT:
                title = R.string.IMPORTING_SHARE;
                break;
            case ITEM_SYNC:
                title = R.string.SYNCHRONYZING;
                break;
        }
        return title;
    }

    /**
     * Every row is refreshed before showHideEmptyView, which reads the same aggregator counts to
     * decide the empty state.
     */
    private void updateAll() {
        updateBackgroundTransfer();
        updateInstantUpload();
        updateGallerySync();
        updateShareImport();
        updateItemSync();
        showHideEmptyView();
    }

    @Override
    public void onTransferProgress() {
        updateAll();
    }

    /**
     * Shows the empty message only when every TransferCenterType is not starting and has total and
     * progress at most 0; the first active kind stops the loop. For example, total -1 with
     * progress 0 counts as idle.
     */
    private void showHideEmptyView() {
        boolean showEmptyView = true;
        for (TransferCenterType transferType : TransferCenterType.values()) {
            final int total = mTransferCenterAgregator.total(transferType);
            final int progress = mTransferCenterAgregator.progress(transferType);
            final boolean starting = mTransferCenterAgregator.starting(transferType);
            if ((total > 0) || (progress > 0) || starting) {
                showEmptyView = false;
                break;
            }
        }
        if (showEmptyView) {
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }

    private void updateItemSync() {
        updateProgress(mItemSyncView, TransferCenterType.ITEM_SYNC);
    }

    private void updateGallerySync() {
        updateProgress(mGallerySyncView, TransferCenterType.GALLERY_SYNC);
    }

    private void updateBackgroundTransfer() {
        updateProgress(mBackgroundTransferView, TransferCenterType.BACKGROUND_UPLOAD);
    }

    private void updateInstantUpload() {
        updateProgress(mInstantUploadView, TransferCenterType.INSTANT_UPLOAD);
    }

    private void updateShareImport() {
        updateProgress(mShareImportView, TransferCenterType.SHARE_IMPORT);
    }

    /**
     * Sets one row's visibility and text from three aggregator values. Starting wins over the
     * counts and shows the starting text. Otherwise a positive total or progress is needed to show
     * the row; with neither, the row is gone. The cancel button and click handlers are set again
     * on every call, so each refresh replaces the previous listeners.
     */
    private void updateProgress(final TransferCenterServiceView transferCenterItemView,
            final TransferCenterType transferCenterType) {
        final int total = mTransferCenterAgregator.total(transferCenterType);
        final int progress = mTransferCenterAgregator.progress(transferCenterType);
        final boolean starting = mTransferCenterAgregator.starting(transferCenterType);
        ShareBoxLogger.d(this, "update progress in transfer center " + transferCenterType + " ," + "progress: "
                + progress + "," + "total: " + total);
        // Picks the format string for the kind, with photo wording for instant upload and gallery
        // sync and file wording for the rest; 0 is only reached for a kind missing from the
        // switch.
        @StringRes
        int pluralTextId;
        switch (transferCenterType) {
            case BACKGROUND_UPLOAD:
                pluralTextId = R.string.TRANSFER_CENTER_REMAINING_FILE;
                break;
            case INSTANT_UPLOAD:
                pluralTextId = R.string.TRANSFER_CENTER_REMAINING_PHOTO;
                break;
            case GALLERY_SYNC:
                pluralTextId = R.string.TRANSFER_CENTER_PROGRESS_PHOTO;
                break;
            case SHARE_IMPORT:
            case ITEM_SYNC:
                pluralTextId = R.string.TRANSFER_CENTER_PROGRESS_FILE;
                break;
            default:
                pluralTextId = 0;
                break;
        }

        if (starting) {
            transferCenterItemView.setVisibility(View.VISIBLE);
            transferCenterItemView.setProgressText(getString(R.string.STARTING));
        } else if ((total > 0) || (progress > 0)) {
            // Example: total -1 with progress 3 hides the bar and formats the text with 3 alone. A
            // total of 0 or another negative value with positive progress matches neither branch,
            // so the row keeps its previous visibility and text.
            if (total == -1) {
                transferCenterItemView.hideProgressBar();
                if (progress > 0) {
                    transferCenterItemView.setVisibility(View.VISIBLE);
                    transferCenterItemView.setProgressText(getString(pluralTextId, progress));
                }
            } else if (total > 0) {
                // Example: progress 4 of total 10 shows the bar, formats the text with 4 and 10,
                // and passes both to setProgression.
                transferCenterItemView.showProgressBar();
                if ((total > 0) && (progress >= 0)) {
                    transferCenterItemView.setVisibility(View.VISIBLE);
                    transferCenterItemView.setProgressText(getString(pluralTextId, progress, total));

                    transferCenterItemView.setProgression(progress, total);
                }

            }
        } else {
            transferCenterItemView.setVisibility(View.GONE);
        }
        // Runs for every state, including hidden rows, so the cancel button's visibility always
        // follows the aggregator's isCancellable answer.
        transferCenterItemView.getCancelButton().setVisibility(mTransferCenterAgregator.isCancellable(transferCenterType) ? View.VISIBLE : View.GONE);
        transferCenterItemView.getCancelButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the whole kind and at once shows the cancelling text without the bar;
                // the next progress callback redraws the row from fresh counts.
                mTransferCenterAgregator.cancel(transferCenterType);
                transferCenterItemView.setProgressText(getString(R.string.CANCELLING));
                transferCenterItemView.hideProgressBar();
            }
        });
        // Only observable kinds get a row click handler here.
        if (this.mTransferCenterAgregator.isItemsObservable(transferCenterType)) {
            transferCenterItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), SettingsTransferCenterServiceActivity.class);
                    // The title and the kind's enum name travel as extras;
                    // SettingsTransferCenterServiceFragment reads BUNDLE_TRANSERTYPE back through
                    // TransferCenterType.valueOf, so the value must be the constant's exact name.
                    i.putExtra("EXTRA_TITLE", title(transferCenterType));
                    Bundle b = new Bundle();
                    b.putString(SettingsTransferCenterServiceFragment.BUNDLE_TRANSERTYPE, transferCenterType.name());
                    i.putExtra("EXTRA_FRAGMENT_ARGS", b);
                    startActivity(i);
                }
            });
        }
    }
}
