/*
 * Browses the device's directories, starting from external storage, and lets the user pick either
 * a single directory or any number of files, returning the pick as a HashSet of File under
 * EXTRA_FILES. Listing is passed to runInBackground, which sorts the entries and hands them
 * through runOnUiThread to FileAdapter, whose rows bind their checkboxes to selectOrDeselect.
 * Tapping a directory row opens it and clears the selection; back walks up to the parent and
 * returns false at the root, so the host activity handles it. A custom action bar shows the
 * selection count and offers confirm and discard.
 */
package com.ixlalor.mobile.android.sharebox.activity.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseSherlockFragment;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class BrowserFileFragment extends BaseSherlockFragment {

	public static final String EXTRA_FILES = "EXTRA_FILES";

	private ListView mListViewFiles;
	private TextView mCurrentDirTv;

	/**
	 * Directory being listed; it keeps its value as long as this fragment instance lives, so a
	 * recreated view reopens the same folder.
	 */
	private File currentDirectory;

	private FileAdapter mFileAdapter;

	/**
	 * Holds either exactly one directory or any number of files, never both; selectOrDeselect
	 * keeps that rule.
	 */
	private HashSet<File> mSelection = new HashSet<>();

	/**
	 * Label of the done button, rewritten by updateAbDoneCount to show the selection count.
	 */
	private TextView mAbDoneTv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file_browser2, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setCustomActionBar();
		bindViews();
		// Load files
		initFilesLv();
		// Falls back to the external storage root when no directory has been listed yet.
		if (currentDirectory != null) {
			loadFiles(currentDirectory);
		} else {
			loadFiles(Environment.getExternalStorageDirectory());
		}
		updateAbDoneCount();
	}

	private void setCustomActionBar() {
		AppCompatActivity a = (AppCompatActivity) getActivity();
		ActionBar actionBar = a.getSupportActionBar();
		LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customNavView = inflater.inflate(R.layout.view_ab_upload_discard, null);
		customNavView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnSelection();
			}
		});
		mAbDoneTv = (TextView) customNavView.findViewById(R.id.actionbar_done).findViewById(R.id.text);
		mAbDoneTv.setText(R.string.ADD);
		customNavView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discard finishes without calling setResult, so the caller receives the default
				// canceled result.
				getActivity().finish();
			}
		});
		// Set up the action bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
		// With the display options above, which turn on the custom view and turn off the home icon
		// and title, the done and discard bar spans the full action bar.
		actionBar.setCustomView(customNavView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
	}

	private void returnSelection() {
		// An empty selection is refused with a warning dialog instead of returning nothing.
		if (!mSelection.isEmpty()) {
			Intent data = new Intent();
			// HashSet and File are both Serializable, so the set travels as a Serializable extra.
			data.putExtra(EXTRA_FILES, mSelection);
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else {
			BasicDialogFragment.warning(getString(R.string.MSG_ERROR_FILE_SELECTION_NOT_ALLOWED)).show(getFragmentManager(), "selection_not_allowed");
		}
	}

	private void bindViews() {
		mListViewFiles = findView(R.id.files);
		mCurrentDirTv = findView(R.id.current_dir);
	}

	private void reload() {
		if (currentDirectory != null) {
			loadFiles(currentDirectory);
		}
	}

	private void initFilesLv() {
		// The null checks let this run again on each view creation while keeping the same
		// selection and adapter.
		if (mSelection == null) {
			mSelection = new HashSet<>();
		}
		if (mFileAdapter == null) {
			mFileAdapter = new FileAdapter();
		}
		mListViewFiles.setAdapter(mFileAdapter);
		mListViewFiles.setEmptyView(findView(R.id.empty));
		mListViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				itemClick((File) parent.getAdapter().getItem(position));
			}
		});
	}

	private void itemClick(File file) {
		// A directory row opens the folder instead of selecting it; directories can be selected
		// only through the row's checkbox area.
		if (file.isDirectory()) {
			clearSelection();
			loadFiles(file);
		} else {
			selectOrDeselect(file);
		}
	}

	private void updatePath() {
		if (currentDirectory != null) {
			mCurrentDirTv.setText(currentDirectory.getPath());
		}
	}

	public void setFileCheckListener(CheckBox checkBox, final File file) {
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectOrDeselect(file);
			}
		});
	}

	private void selectOrDeselect(final File file) {
		// Example: with a.txt and b.txt selected, checking folder X leaves only X; checking c.txt
		// next leaves only c.txt; unchecking c.txt leaves the set empty.
		if (mSelection.contains(file)) {
			// Remove from selection
			mSelection.remove(file);
		} else {
			// Add to selection
			if (file.isDirectory() || selectionContainsOneDir()) {
				// Action file not allowed for multiselection
				mSelection.clear();
			}
			mSelection.add(file);
		}
		onSelectionChanged();
	}

	/**
	 * Contains a single and only one folder.
	 */
	private boolean selectionContainsOneDir() {
		// Reading the first element is enough because the size is checked to be exactly one before
		// it.
		return mSelection.size() == 1 && (mSelection.iterator().next()).isDirectory();
	}

	protected void clearSelection() {
		mSelection.clear();
		onSelectionChanged();
	}

	private boolean isSelected(File file) {
		return mSelection.contains(file);
	}

	private void onSelectionChanged() {
		mFileAdapter.notifyDataSetChanged();
		updateAbDoneCount();
	}

	private void updateAbDoneCount() {
		// Example: three selected items give the ADD text followed by a space and (3); an empty
		// selection shows the bare text.
		String selectionCount = mSelection.isEmpty() ? "" : " (" + mSelection.size() + ")";
		mAbDoneTv.setText(getString(R.string.ADD) + selectionCount);
	}

	/**
	 * Navigates backward.
	 * 
	 * @return <code>true</code> if navigation is complete, <code>false</code> if
	 *         there are no more levels.
	 */
	private boolean back() {
		// getParentFile returns null at the filesystem root, so back reports false and the host
		// performs its default back action.
		final File parent = currentDirectory == null ? null : currentDirectory.getParentFile();
		if (parent == null) {
			return false;
		}
		clearSelection();
		loadFiles(parent);
		return true;
	}

	/*
	 * Load files.
	 */
	private void loadFiles(final File parent) {
		runInBackground(new Runnable() {

			@Override
			public void run() {
				// A null directory yields an empty list and leaves currentDirectory unchanged.
				if (parent == null) {
					onFileLoaded(Collections.<File> emptyList());
					return;
				}
				// A directory that is being opened is dropped from the selection first.
				if (isSelected(parent)) {
					selectOrDeselect(parent);
				}
				currentDirectory = parent;
				// listFiles returns null when the path is not a readable directory; that case,
				// like an empty folder, becomes an empty list.
				final File[] files = parent.listFiles();
				List<File> asList = Arrays.asList(files != null && files.length > 0 ? files : new File[0]);
				final List<File> sort = sort(asList);
				onFileLoaded(sort);
			}

		});
	}

	/**
	 * Sorts directories first, then by name ignoring case.
	 */
	private List<File> sort(List<File> files) {
		Collections.sort(files, new Comparator<File>() {

			@Override
			public int compare(File o1, File o2) {
				if (o1.isDirectory() && !o2.isDirectory()) {
					return -1;
				} else if (!o1.isDirectory() && o2.isDirectory()) {
					return 1;
				}
				// Directories come before files, then names compare in lower case; for example a
				// folder b, a file A.txt and a folder a sort as a, b, A.txt.
				return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
			}
		});
		return files;
	}

	private void onFileLoaded(final List<File> files) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updatePath();
				// The adapter copies the entries, and the scroll reset shows the new folder from
				// its first entry.
				mFileAdapter.popuplate(files);
				// Scroll back to top.
				mListViewFiles.setSelection(0);
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		// Lets the host activity walk up one directory per back press before handling back itself.
		return back();
	}

	private final class FileAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<>();

		public FileAdapter() {
			super();
		}

		public void popuplate(List<File> newFiles) {
			// Copying into the adapter's own list keeps it independent of the fixed-size list made
			// by Arrays.asList.
			files.clear();
			files.addAll(newFiles);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public File getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change whenever the list is repopulated.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated only when none is offered, and its
			// ViewHolder is cached in the view's tag.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_disk_filedir, parent, false);
			}

			ViewHolder vh = (ViewHolder) convertView.getTag();
			if (vh == null) {
				vh = new ViewHolder();
				vh.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
				vh.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
				vh.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
				vh.checkBoxItem = (CheckBox) convertView.findViewById(R.id.checkBoxItem);
				vh.cbxContainer = convertView.findViewById(R.id.cbx_container);
				convertView.setTag(vh);
			}

			final File file = getItem(position);

			if (file != null) {
				String lastModified = FileUtils.getFormattedDate(getActivity(), file);
				// Directories show only their date; files show size and date, with an icon chosen
				// from the file extension.
				if (file.isDirectory()) {
					vh.imageViewIcon.setImageResource(R.drawable.ic_type_folder);
					vh.textViewDetail.setText(lastModified);
				} else {
					vh.imageViewIcon.setTag(file.getPath());
					vh.imageViewIcon.setImageResource(FileUtils.getIconResourceByExtension(file.getName()));
					vh.textViewDetail.setText(FormatUtils.formatLength(getActivity(), file.length()) + ", " + lastModified);
				}

				vh.textViewName.setText(file.getName());
				// The checkbox mirrors the current selection on every bind, since
				// notifyDataSetChanged rebinds rows after each change.
				vh.checkBoxItem.setChecked(isSelected(file));

				// Listeners are set on every bind because a recycled row may now show a different
				// file.
				setFileCheckListener(vh.checkBoxItem, file);
				final CheckBox checkBoxItem = vh.checkBoxItem;
				vh.cbxContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The checkbox and its surrounding container toggle the same file; a click
						// on the container also syncs the checkbox at once.
						selectOrDeselect(file);
						checkBoxItem.setChecked(isSelected(file));
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			ImageView imageViewIcon;
			TextView textViewName;
			TextView textViewDetail;
			CheckBox checkBoxItem;
			View cbxContainer;
		}

	}
}
