/*
 * Receives the URIs of a SEND or SEND_MULTIPLE share intent, lets the user browse remote folders,
 * and hands the URIs and the chosen folder id to PrepareUploadService. onViewCreated checks stored
 * credentials, reads the intent, then sets up the custom action bar and loads the root folder.
 * Navigation is kept as a stack in itemHistory, whose last entry is always the folder on display
 * and the upload target. Each folder load cancels the previous request and merge task, asks the
 * operation service for the children, merges them into local storage on a background AsyncTask,
 * and then shows them sorted by name. fileUrisToFile and getFilePath turn content or file URIs
 * into local files through the ContentResolver.
 */
package com.ixlalor.mobile.android.sharebox.activity.file.upload;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.adapter.SimpleItemsAdapter;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.service.PrepareUploadService;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UploadFileFragment extends ItemActionFragment {
	private ContentResolver contentResolver;

	private TextView textViewCurrent;

	/**
	 * URIs from the share intent. They stay null until handleSimpleSend or handleMultipleSend
	 * finds EXTRA_STREAM, and they are passed unchanged to the upload service.
	 */
	ArrayList<Uri> fileUris;

	// items
	ArrayList<Item> itemHistory = new ArrayList<Item>();
	SimpleItemsAdapter itemsAdapter;

	// async for items
	private Operation getFoldersOperation;
	/**
	 * Background merge of the latest folder listing. It is replaced in each operationFinished and
	 * cancelled before every new load and in onDestroy, so stale results are not shown.
	 */
	protected AsyncTask<Void, Void, List<Item>> asyncTask;

	// views
	private TextView textViewInfos;
	private TextView textViewMsg;
	private ListView listViewItems;
	private LinearLayout linearLayoutEmpty;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_uploadfile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// init
		bindViews();
		bindListeners();

		// Without stored credentials the folders cannot be listed, so the user is sent to login
		// and this screen closes before the intent is read.
		if (!preferenceService.containsCredentials()) {
			PopupUtils.showToast(getActivity(), R.string.YOU_MUST_CONNECT);
			startActivity(ShareBoxApplication.loginActivityIntent(getActivity()));
			getActivity().finish();
			return;
		}
		// The intent is parsed only while no URIs are held. Any action other than SEND or
		// SEND_MULTIPLE leaves fileUris null and ends in cancelMe below.
		if (fileUris == null) {
			Intent intent = getActivity().getIntent();
			if (intent == null) {
				cancelMe();
				return;
			}
			String action = intent.getAction();
			if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				handleMultipleSend(intent);
			} else if (Intent.ACTION_SEND.equals(action)) {
				handleSimpleSend(intent);
			}
		}
		// Covers both a missing EXTRA_STREAM and an empty list from SEND_MULTIPLE.
		if (fileUris == null || fileUris.isEmpty()) {
			cancelMe();
		} else {
			// contentResolver is set only on this branch, and getFilePath depends on it.
			contentResolver = getActivity().getContentResolver();

			setCustomActionBar();
			initializeListViewItems();
		}
	}

	private void bindViews() {

		this.textViewInfos = (TextView) findView(R.id.textViewInfos);
		this.textViewMsg = (TextView) findView(R.id.textViewMsg);
		this.listViewItems = (ListView) findView(R.id.listViewItems);

		this.linearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);

		this.textViewCurrent = (TextView) findView(R.id.textViewCurrent);

	}

	private void bindListeners() {

		this.listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a folder descends into it, and loadFolders pushes it onto itemHistory.
				loadFolders((Item) parent.getAdapter().getItem(position));
			}
		});

	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the pending folder request and the merge task, so the cancelled task does not
		// populate the adapter after the fragment is destroyed.
		mOperationService.cancelOperation(getFoldersOperation);

		if (asyncTask != null) {
			asyncTask.cancel(false);
			asyncTask = null;
		}
	}

	private void setCustomActionBar() {
		ActionBar mActionBar = getSupportActionBar();
		LayoutInflater mInflater = LayoutInflater.from(mActionBar.getThemedContext());
		View mCustomView = mInflater.inflate(R.layout.view_ab_upload_discard, null);

		// OK button
		mCustomView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UploadFileFragment.this.onButtonUploadClick();
			}
		});

		// discard button
		mCustomView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discarding finishes without calling setResult, unlike cancelMe and sendFiles.
				getActivity().finish();
			}
		});

		// The mask covers custom, home and title, but only custom is set. Home and title are
		// therefore hidden, and the done/discard view fills the action bar.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Used for each failure before the folder list appears. It reports the import as failed and
	 * returns RESULT_CANCELED to the caller.
	 */
	private void cancelMe() {
		PopupUtils.showToast(getActivity(), R.string.IMPORT_FAILED);
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	void handleSimpleSend(Intent intent) {
		// A single shared stream becomes a one-element list. A missing extra leaves fileUris null.
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			fileUris = new ArrayList<Uri>();
			fileUris.add(imageUri);
		}
	}

	void handleMultipleSend(Intent intent) {
		ArrayList<Uri> imagesUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A null extra leaves fileUris as it was, so it stays null on a first pass.
		if (imagesUris != null) {
			fileUris = imagesUris;
		}
	}

	/**
	 * Initialise l'affichage des dossiers de la vue.
	 */
	private void initializeListViewItems() {
		// The adapter is created once and reused. If history exists, its last entry is popped
		// before loadFolders pushes it back, so the current folder reloads without appearing
		// twice: [root, A] stays [root, A].
		if (itemsAdapter == null) {
			itemsAdapter = new SimpleItemsAdapter(getActivity());
		}
		listViewItems.setAdapter(itemsAdapter);
		if (itemHistory.isEmpty()) {
			loadFolders(beanService.getRootItem());
		} else {
			loadFolders(itemHistory.remove(itemHistory.size() - 1));
		}
	}

	// ///////////////////////// //
	// ///// VIEW : BUTTON ///// //
	// ///////////////////////// //

	// View Events

	private void onButtonUploadClick() {
		sendFiles();
	}

	// ////////////////////////// //
	// ///// LOAD & UPDATE ///// //
	// ////////////////////////// //
	@Override
	public boolean onBackPressed() {
		// Back first climbs one folder level, and the default back handling runs only at the root.
		return back() || super.onBackPressed();
	}

	private boolean back() {
		// A parent must sit below the current folder. For example, [root, A, B] becomes [root, A]
		// with A reloaded, while [root] returns false.
		if (itemHistory.size() >= 2) {
			// drop the current folder, then reload its parent (which loadFolders re-adds)
			itemHistory.remove(itemHistory.size() - 1);
			loadFolders(itemHistory.remove(itemHistory.size() - 1));
			return true;

		}
		return false;
	}

	private void loadFolders(final Item parentItem) {
		// The pushed item becomes the current folder that updateCurrentDir, updateEmptyView and
		// sendFiles read as the last history entry.
		itemHistory.add(parentItem);
		updateCurrentDir();

		// stop load folders
		mOperationService.cancelOperation(getFoldersOperation);
		// reset data
		itemsAdapter.clear();
		// reset view
		showLoadingView();

		// stop previous task
		if (asyncTask != null) {
			asyncTask.cancel(false);
			asyncTask = null;
		}

		// The boxed id is passed as an int, and the listener is called when the listing for this
		// folder finishes or fails.
		getFoldersOperation = mOperationService.getFolders(parentItem.id.intValue(), new BaseOperationResultListener<List<Item>>() {

			@Override
			public void operationFinished(Operation operation, final List<Item> items) {
				super.operationFinished(operation, items);
				// The merge runs off the main thread. Assigning asyncTask here lets the next load
				// or onDestroy cancel it.
				asyncTask = new AsyncTask<Void, Void, List<Item>>() {
					@Override
					protected List<Item> doInBackground(Void... params) {
						
						//menage
						beanService.mergeItems(parentItem, items, beanService.getDirectoryItems(parentItem));
						// The directory is read again after mergeItems has reconciled the server
						// items with the stored ones, so the list reflects the merged local state.
						return beanService.getDirectoryItems(parentItem);
					}

					@Override
					protected void onPostExecute(List<Item> folders) {
						// Results of a task cancelled by a newer load or by onDestroy are dropped.
						if (isCancelled()) {
							return;
						}

						ItemUtils.sortByName(folders);
						itemsAdapter.populate(folders);
						updateEmptyView();
					};
				}.execute();
			}

			@Override
			public void operationFailed(Operation operation, OperationException e) {
				super.operationFailed(operation, e);
				// On failure the adapter is still empty from the earlier clear, so the empty view
				// shows either the offline message or the add-into prompt.
				updateEmptyView();
			}
		});
	}

	private Item getCurrentParentItem() {
		// Fails if itemHistory is empty. Every caller runs after loadFolders has pushed at least
		// the root, because the upload buttons are wired in the same call that loads it.
		return itemHistory.get(itemHistory.size() - 1);
	}

	private void updateCurrentDir() {
		Item currentItem = getCurrentParentItem();

		this.textViewCurrent.setText(currentItem.name);
		this.textViewInfos.setText(getString(R.string.ADD_INTO, currentItem.name));
	}

	/**
	 * The empty layout doubles as the loading indicator, with the list and info text hidden until
	 * updateEmptyView runs.
	 */
	private void showLoadingView() {
		this.textViewMsg.setText(R.string.LOADING);
		this.linearLayoutEmpty.setVisibility(View.VISIBLE);
		this.textViewInfos.setVisibility(View.GONE);
		this.listViewItems.setVisibility(View.GONE);
	}

	private void updateEmptyView() {
		if (itemsAdapter.isEmpty()) {
			// EMPTY
			if (!isOnline()) {
				this.textViewMsg.setText(R.string.NO_CONNECTION);
			} else {
				this.textViewMsg.setText(getString(R.string.ADD_INTO, getCurrentParentItem().name));
				// In an empty folder that can be reached, the whole empty area acts as an upload
				// button into that folder.
				this.linearLayoutEmpty.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onButtonUploadClick();
					}
				});
			}
			this.linearLayoutEmpty.setVisibility(View.VISIBLE);
			this.textViewInfos.setVisibility(View.GONE);
			this.listViewItems.setVisibility(View.GONE);

		} else {
			// FULL
			this.linearLayoutEmpty.setVisibility(View.GONE);
			this.textViewInfos.setVisibility(View.VISIBLE);
			this.listViewItems.setVisibility(View.VISIBLE);
		}
	}

	private void sendFiles() {

		// Uploads go into the last folder in itemHistory, which is the one on display.
		Item item = getCurrentParentItem();

		Intent uploadIntent = new Intent(getActivity(), PrepareUploadService.class);
		// The service gets the parent id and the raw URI list under these string keys. The screen
		// then finishes with RESULT_OK without waiting for the service.
		uploadIntent.putExtra("EXTRA_PARENT_ITEM_ID", item.id);
		uploadIntent.putParcelableArrayListExtra("EXTRA_URIS", fileUris);
		getActivity().startService(uploadIntent);
		PopupUtils.showToast(getActivity(), R.string.PREPARING_UPLOAD);
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	/**
	 * Maps content URIs through getFilePath and file URIs through their path. It skips other
	 * schemes, unresolved paths and files that do not exist, so the result may be empty.
	 */
	private Collection<File> fileUrisToFile(ArrayList<Uri> fileUris2) {
		ArrayList<File> files = new ArrayList<File>();
		for (Uri uri : fileUris2) {
			File f = null;
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				// resolve the path through the content provider
				String path = getFilePath(uri);
				if (path != null) {
					f = new File(path);
				}
			} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
				if (uri.getPath() != null) {
					f = new File(uri.getPath());
				}
			}
			if (f != null && f.exists()) {
				files.add(f);
			}
		}
		return files;
	}

	@SuppressWarnings("resource")
	private String getFilePath(Uri uri) {
		try {
			// Both descriptors are opened only to log sizes and are closed at once. An exception
			// here is printed and does not stop the column lookup below.
			ParcelFileDescriptor pfdInput = contentResolver.openFileDescriptor(uri, "r");
			if (pfdInput != null) {
				ShareBoxLogger.d(this, "Size : " + pfdInput.getStatSize());
				pfdInput.close();
			}

			AssetFileDescriptor afdInput;
			afdInput = contentResolver.openAssetFileDescriptor(uri, "r");
			if (afdInput != null) {
				ShareBoxLogger.d(this, "size: " + afdInput.getLength());
				afdInput.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Cursor cursor = null;
		final String[] projection = {
				MediaStore.MediaColumns.DATA
		};
		try {
			// A null projection returns every column, and each one is logged. The projection array
			// only names the DATA column looked up afterwards.
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					ShareBoxLogger.d(this, cursor.getColumnName(i) + " : " + cursor.getString(i));
				}
				int column_index = cursor.getColumnIndex(projection[0]);
				// Returns null when there is no row or no DATA column, and the finally block
				// closes the cursor on every path.
				if (column_index >= 0) {
					return cursor.getString(column_index);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
