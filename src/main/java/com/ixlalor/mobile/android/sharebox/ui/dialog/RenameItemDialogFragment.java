/*
 * Lets the user rename an item through a dialog whose text field starts with the item's current
 * name and accepts at most 256 characters. On the rename button the new name is checked and
 * applied by the target fragment, which must be a FileFragment. The dialog is set to stay open, so
 * an unchanged name or a rejected one leaves it showing for another try.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.file.fragment.FileFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.ui.dialog.DialogBuilder.OnDialogButtonClickListener;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class RenameItemDialogFragment extends SBDialogFragment {

    /**
     * Key for the Item parcelable stored by newInstance and read back in onCreateDialog.
     */
    private static final String ARG_ITEM = "item";

    public RenameItemDialogFragment() {
    }

    public static RenameItemDialogFragment newInstance(Item item) {
        final RenameItemDialogFragment fragment = new RenameItemDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    private FileFragment getTargetItemActionFragment() {
        // Throws ClassCastException if the target fragment is not a FileFragment.
        return (FileFragment) getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Item item = getArguments().getParcelable(ARG_ITEM);
        final OnDialogButtonClickListener callback = new OnDialogButtonClickListener() {

            @Override
            public boolean onDialogButtonClick(View v, View view) {
                // The view passed to the button is the EditText created by setContentEditText.
                final EditText editName = (EditText) view;
                final String newItemName = UIUtils.getText(editName);
                // An unchanged name performs no rename and returns false.
                if (item.name.equals(newItemName))
                    return false;
                // The target fragment alone decides whether the name is acceptable; renameItem is
                // only called after it passes.
                if (getTargetItemActionFragment().checkItemName(newItemName)) {
                    getTargetItemActionFragment().renameItem(item, newItemName);
                } else
                    return false;
                return true;
            }
        };
        // Cancel is added with true and no listener, while Rename uses the callback above.
        final DialogBuilder builder = DialogBuilder.from(getActivity()).setTitle(R.string.RENAME)
                .setMessage(R.string.ENTER_NEW_ITEM_NAME).setTitleColorResId(R.color.cloud).setStayOpened(true)
                .setContentEditText(R.string.FILE_NAME, item.name, InputType.TYPE_CLASS_TEXT,
                        new InputFilter.LengthFilter(256))
                .setButtonAction2(R.string.RENAME, callback).setButtonAction1(R.string.CANCEL, true);
        return builder.show();
    }

}
