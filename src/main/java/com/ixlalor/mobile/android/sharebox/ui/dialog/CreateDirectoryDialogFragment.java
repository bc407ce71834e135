/*
 * Asks for a new directory name in a one-field dialog and, when the target fragment accepts the
 * name, has that fragment create the directory.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class CreateDirectoryDialogFragment extends SBDialogFragment {

    public static CreateDirectoryDialogFragment newInstance() {
        CreateDirectoryDialogFragment dialog = new CreateDirectoryDialogFragment();
        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * The caller must set a FileFragment as the target; any other type makes this cast throw
     * ClassCastException when Create is pressed.
     */
    private FileFragment getTargetItemActionFragment() {
        return (FileFragment) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The text field is capped at 256 characters, and the keyboard Done key is bound to the
        // Create button (action 2), so Done runs the same check.
        return DialogBuilder
                .from(getActivity())
                .setTitle(R.string.CREATE_DIRECTORY)
                .setMessage(R.string.ENTER_DIRECTORY_NAME)
                .setTitleColorResId(R.color.cloud)
                .setStayOpened(true)
                .setContentEditText(R.string.DIRECTORY_NAME, "", DialogBuilder.BUTTON_ACTION_2,
                        new InputFilter.LengthFilter(256))
                .setButtonAction2(R.string.CREATE, new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(final View v, final View contentView) {
                        String directoryName = UIUtils.getText(((EditText) contentView));
                        // Returning false keeps the dialog open so the user can correct a rejected
                        // name; Cancel simply closes it.
                        if (getTargetItemActionFragment().checkItemName(directoryName)) {
                            getTargetItemActionFragment().createDirectory(directoryName, null);
                            return true;
                        } else {
                            return false;
                        }
                    }
                }).setButtonAction1(R.string.CANCEL, true).show();
    }
}
