/*
 * Asks for a file name when an edited photo is saved as a new item. On confirm it moves the edited
 * temp file into the public pictures directory under that name, copying it if the move fails, and
 * then asks the target ItemActionFragment to send it into the original item's parent folder with
 * three transformation types. It then deletes the temp file and notifies content observers of the
 * new file's URI. mPathService is set in onCreateDialog before any button can be pressed.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ItemActionFragment;
import com.ixlalor.mobile.android.sharebox.model.ModelBeanService;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.PathService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.DialogBuilder.OnDialogButtonClickListener;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Ask for 'Save as' filename when saving edited photo as a new photo.
 */
public class SaveAsDialogFragment extends SBDialogFragment {

    private static final String ARG_ITEM = "item";
    private static final String ARG_FILE = "file";

    private PathService mPathService;

    public SaveAsDialogFragment() {
    }

    /**
     * The File is stored as a Serializable, so both it and the item come back from the arguments
     * when the dialog is rebuilt.
     */
    public static SaveAsDialogFragment newInstance(Item item, File editedPhoto) {
        final SaveAsDialogFragment fragment = new SaveAsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        args.putSerializable(ARG_FILE, editedPhoto);
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    private ItemActionFragment getTargetItemActionFragment() {
        // Throws ClassCastException if the target fragment is not an ItemActionFragment.
        return (ItemActionFragment) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPathService = getApplication().getPathService();
        final Bundle args = getArguments();
        final Item editedItem = args.getParcelable(ARG_ITEM);
        final String editedPhotoName = editedItem.name;
        final File editedPhotoFile = (File) args.getSerializable(ARG_FILE);
        final OnDialogButtonClickListener callback = new OnDialogButtonClickListener() {

            @Override
            public boolean onDialogButtonClick(View v, View view) {
                final EditText editName = (EditText) view;
                // The name is used as typed, without trimming, for both the checks and the
                // destination path.
                final String saveAsPhotoName = UIUtils.getText(editName);
                // Explicitly reject the same file name
                if (editedPhotoName.equals(saveAsPhotoName)) {
                    PopupUtils.showToast(getActivity(), R.string.ITEM_NAME_ALREADY_USED);
                    return false;
                }
                if (getTargetItemActionFragment().checkItemName(saveAsPhotoName)) {
                    // The destination is the chosen name inside the public pictures directory, for
                    // example a name "beach.jpg" gives that directory plus "/beach.jpg".
                    final File savedFile = new File(mPathService.getPublicPicturesDir(), saveAsPhotoName);
                    // When the rename fails (for example across file systems) the file is copied
                    // instead; if that fails too the edited photo is kept and the dialog stays open.
                    if (!editedPhotoFile.renameTo(savedFile)) {
                        try {
                            FileUtils.copy(editedPhotoFile, savedFile);
                        } catch (IOException e) {
                            // Removes any partly written destination before reporting the error.
                            savedFile.delete();
                            PopupUtils.showToast(getActivity(), R.string.ERROR_DEFAULT);
                            return false;
                        }
                    }
                    // The new file goes into the same parent folder as the edited item, requesting
                    // thumbnail, medium thumbnail and preview transformations.
                    getTargetItemActionFragment().sendFiles(
                            editedItem.parentId,
                            Collections.singletonList(savedFile),
                            ModelBeanService.TransformationType.THUMBNAIL,
                            ModelBeanService.TransformationType.MEDIUM_THUMBNAIL,
                            ModelBeanService.TransformationType.PREVIEW);
                    // After a rename the temp path no longer exists and this is a no-op; after a
                    // copy it removes the temp file.
                    editedPhotoFile.delete();
                    // Notify observers of the saved file
                    getActivity().getContentResolver().notifyChange(Uri.fromFile(savedFile), null);
                } else
                    return false;
                return true;
            }
        };
        // The field starts with a copy name that ItemUtils derives from the original name, limited
        // to 256 characters.
        final DialogBuilder builder = DialogBuilder
                .from(getActivity())
                .setTitleColorResId(R.color.cloud)
                .setStayOpened(true)
                .setContentEditText(
                        R.string.FILE_NAME,
                        ItemUtils.getItemCopyName(getActivity(), editedPhotoName),
                        InputType.TYPE_CLASS_TEXT,
                        new InputFilter.LengthFilter(256))
                .setTitle(R.string.SAVE_AS)
                .setMessage(R.string.SAVE_EDITED_PHOTO_IN)
                .setButtonAction2(R.string.SAVE_AS, callback).setButtonAction1(R.string.CANCEL, true);
        return builder.show();
    }

}
