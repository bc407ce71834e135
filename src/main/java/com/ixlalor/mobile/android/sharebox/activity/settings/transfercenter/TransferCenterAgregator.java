/*
 * Gathers the transfer state of five sources behind one API keyed by TransferCenterType: the
 * background upload service, instant uploads, gallery sync, share import and item sync. Each query
 * or cancel method switches on the type and forwards the call to the matching source. The upload
 * service is bound asynchronously, so until it connects, BACKGROUND_UPLOAD queries read from the
 * instant upload manager while cancels do nothing. The constructor registers a progress callback
 * on every source, and each callback funnels into fireOnTransferProgress, which posts to the
 * constructing thread and notifies the registered listeners.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.ixlalor.mobile.android.sharebox.gallerysync.GallerySyncStateHolder;
import com.ixlalor.mobile.android.sharebox.manager.InstantUploadManager;
import com.ixlalor.mobile.android.sharebox.manager.SyncManager;
import com.ixlalor.mobile.android.sharebox.service.EventBusService;
import com.ixlalor.mobile.android.sharebox.service.android.backgroundoperation.FileTransferService;
import com.ixlalor.mobile.android.sharebox.websocket.events.ShareImportStateHolder;

import java.util.HashSet;
import java.util.List;

public class TransferCenterAgregator {

	/**
	 * Created with the constructing thread's Looper, so listener notifications run on that thread
	 * whatever thread a source reports progress from. Constructing this class on a thread without
	 * a Looper throws.
	 */
	private Handler mHandler = new Handler();
	/**
	 * A set, so adding the same listener twice registers it only once, and the order in which
	 * listeners are notified is not defined.
	 */
	private HashSet<OnTransferCenterProgressListener> mOnTransferCenterProgressListeners = new HashSet<OnTransferCenterProgressListener>();
	private GallerySyncStateHolder mGallerySyncStateHolder;
	private ShareImportStateHolder mShareImportStateHolder;
	private SyncManager mSyncManager;
	/**
	 * Null until the FileTransferService connection calls back, which is why every
	 * BACKGROUND_UPLOAD branch checks it. onServiceDisconnected does not reset it, so it keeps the
	 * last value it was given.
	 */
	private TransferCenterServiceObservable mUploadOperationService;
	private InstantUploadManager instantUploadManager;
	private final EventBusService mEventBusService;

	public enum TransferCenterType {
		BACKGROUND_UPLOAD, INSTANT_UPLOAD, GALLERY_SYNC, SHARE_IMPORT, ITEM_SYNC,
	}

	/**
	 * Registers a progress callback on each source and starts binding the upload service, which
	 * connects later. Right after construction, BACKGROUND_UPLOAD therefore reads from the instant
	 * upload manager.
	 */
	public TransferCenterAgregator(Context context, InstantUploadManager instantUploadManager, GallerySyncStateHolder gallerySyncStateHolder,
			ShareImportStateHolder shareImportStateHolder, EventBusService eventBusService, SyncManager syncManager) {
		mEventBusService = eventBusService;
		bindInstantUpload(instantUploadManager);
		bindUploadThread(context);
		bindGallerySyncStateHolder(gallerySyncStateHolder);
		bindShareImportStateHolder(shareImportStateHolder);
		bindSyncService(syncManager);
	}

	/**
	 * Returns the per-item view of one source. All five enum values have a case, so the null
	 * default is not reached with the current types.
	 */
	public List<TransferCenterServiceItemObservable> items(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.items();
			// Upload service not bound yet: fall back to the instant upload manager
			return instantUploadManager.items();
		case INSTANT_UPLOAD:
			return instantUploadManager.items();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.items();
		case SHARE_IMPORT:
			return mShareImportStateHolder.items();
		case ITEM_SYNC:
			return mSyncManager.items();
		default:
			return null;
		}
	}

	/**
	 * Uses the same dispatch and the same BACKGROUND_UPLOAD fallback as items.
	 */
	public boolean isItemsObservable(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.isItemsObservable();
			return instantUploadManager.isItemsObservable();
		case INSTANT_UPLOAD:
			return instantUploadManager.isItemsObservable();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.isItemsObservable();
		case SHARE_IMPORT:
			return mShareImportStateHolder.isItemsObservable();
		case ITEM_SYNC:
			return mSyncManager.isItemsObservable();
		default:
			return false;
		}
	}

	public int total(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.total();
			return instantUploadManager.total();
		case INSTANT_UPLOAD:
			return instantUploadManager.total();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.total();
		case SHARE_IMPORT:
			return mShareImportStateHolder.total();
		case ITEM_SYNC:
			return mSyncManager.total();
		default:
			return 0;
		}
	}

	/**
	 * Progress and total are forwarded as each source reports them, and this method does not
	 * combine them.
	 */
	public int progress(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.progress();
			return instantUploadManager.progress();
		case INSTANT_UPLOAD:
			return instantUploadManager.progress();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.progress();
		case SHARE_IMPORT:
			return mShareImportStateHolder.progress();
		case ITEM_SYNC:
			return mSyncManager.progress();
		default:
			return 0;
		}
	}

	public boolean starting(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.starting();
			return instantUploadManager.starting();
		case INSTANT_UPLOAD:
			return instantUploadManager.starting();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.starting();
		case SHARE_IMPORT:
			return mShareImportStateHolder.starting();
		case ITEM_SYNC:
			return mSyncManager.starting();
		default:
			return false;
		}
	}

	/**
	 * Sums the outstanding work across all sources. The upload service and the instant upload
	 * manager contribute their progress() value directly, while the other three contribute total()
	 * minus progress(). Example: upload progress 2, instant progress 3, gallery 10 and 4, share
	 * import 5 and 5, item sync 3 and 1 gives 2 + 3 + 6 + 0 + 2 = 13.
	 */
	public int globalRemaining() {
		int uploadOperationRemaining = 0;
		// An unbound upload service counts as zero here instead of falling back, because the
		// instant upload manager is already counted below.
		if (mUploadOperationService != null) {
			int uploadOperationTotal = mUploadOperationService.progress();
			uploadOperationRemaining = uploadOperationTotal;
		}

		int instantUploadRemaining = 0;
		int instantUploadTotal = instantUploadManager.progress();
		instantUploadRemaining = instantUploadTotal;

		int gallerySyncRemaining = mGallerySyncStateHolder.total() - mGallerySyncStateHolder.progress();

		int shareImportRemaining = mShareImportStateHolder.total() - mShareImportStateHolder.progress();

		int syncRemaining = mSyncManager.total() - mSyncManager.progress();

		return uploadOperationRemaining + instantUploadRemaining + gallerySyncRemaining + shareImportRemaining + syncRemaining;
	}

	public boolean isCancellable(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null)
				return mUploadOperationService.isCancellable();
			return instantUploadManager.isCancellable();
		case INSTANT_UPLOAD:
			return instantUploadManager.isCancellable();
		case GALLERY_SYNC:
			return mGallerySyncStateHolder.isCancellable();
		case SHARE_IMPORT:
			return mShareImportStateHolder.isCancellable();
		case ITEM_SYNC:
			return mSyncManager.isCancellable();
		default:
			return false;
		}
	}

	/**
	 * Cancels a single item. While the upload service is unbound, BACKGROUND_UPLOAD does nothing
	 * rather than falling back as the queries do.
	 */
	public void cancel(TransferCenterType type, TransferCenterServiceItemObservable item) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				mUploadOperationService.cancel(item);
			}
			break;
		case INSTANT_UPLOAD:
			instantUploadManager.cancel(item);
			break;
		case GALLERY_SYNC:
			mGallerySyncStateHolder.cancel(item);
			break;
		case SHARE_IMPORT:
			mShareImportStateHolder.cancel(item);
			break;
		case ITEM_SYNC:
			mSyncManager.cancel(item);
			break;
		}
	}

	/**
	 * Cancels a whole source. Only the BACKGROUND_UPLOAD branch posts a REFRESH event, and only
	 * when the service is bound.
	 */
	public void cancel(TransferCenterType type) {
		switch (type) {
		case BACKGROUND_UPLOAD:
			if (mUploadOperationService != null) {
				mUploadOperationService.cancel();
				mEventBusService.post(EventBusService.EventType.REFRESH);
			}
			break;
		case INSTANT_UPLOAD:
			instantUploadManager.cancel();
			break;
		case GALLERY_SYNC:
			mGallerySyncStateHolder.cancel();
			break;
		case SHARE_IMPORT:
			mShareImportStateHolder.cancel();
			break;
		case ITEM_SYNC:
			mSyncManager.cancel();
			break;
		}
	}

	public void addOnTransferCenterProgressListener(OnTransferCenterProgressListener onTransferCenterProgressListener) {
		mOnTransferCenterProgressListeners.add(onTransferCenterProgressListener);
	}

	public void removeOnTransferCenterProgressListener(OnTransferCenterProgressListener onTransferCenterProgressListener) {
		mOnTransferCenterProgressListeners.remove(onTransferCenterProgressListener);
	}

	/**
	 * Each bind method stores its source and points that source's progress callback at
	 * fireOnTransferProgress, so listeners hear about changes from every source.
	 */
	private void bindGallerySyncStateHolder(GallerySyncStateHolder gallerySyncService) {
		mGallerySyncStateHolder = gallerySyncService;
		mGallerySyncStateHolder.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindShareImportStateHolder(ShareImportStateHolder shareImportService) {
		mShareImportStateHolder = shareImportService;
		mShareImportStateHolder.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindInstantUpload(InstantUploadManager instantUploadManagerService) {
		instantUploadManager = instantUploadManagerService;
		instantUploadManager.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindSyncService(SyncManager syncManager) {
		mSyncManager = syncManager;
		mSyncManager.setOnProgressChangedCallback(new Runnable() {
			@Override
			public void run() {
				fireOnTransferProgress();
			}
		});
	}

	private void bindUploadThread(Context context) {
		// BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later in
		// onServiceConnected on the main thread.
		context.bindService(new Intent(context, FileTransferService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Ignores a null binder or one of another type, which leaves
				// mUploadOperationService null so the fallbacks stay in effect.
				if (service == null || !(service instanceof FileTransferService.LocalBinder))
					return;
				FileTransferService.LocalBinder localBinder = (FileTransferService.LocalBinder) service;
				FileTransferService fileTransferService = localBinder.getService();
				// From here on, every BACKGROUND_UPLOAD query and cancel goes to the upload
				// service.
				mUploadOperationService = fileTransferService.getUploadOperationService();
				mUploadOperationService.setOnProgressChangedCallback(new Runnable() {
					@Override
					public void run() {
						fireOnTransferProgress();
					}
				});
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Nothing to do
			}
		}, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Sources may call back from any thread. Posting moves the loop over the listeners onto the
	 * handler's thread, and one post is queued for each progress change.
	 */
	private void fireOnTransferProgress() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				for (final OnTransferCenterProgressListener listener : mOnTransferCenterProgressListeners) {
					listener.onTransferProgress();
				}
			}
		});
	}

	/**
	 * The callback carries no data, so current values must be read back through the aggregator's
	 * query methods.
	 */
	public interface OnTransferCenterProgressListener {
		public void onTransferProgress();
	}
}
