package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Simple dialog which displays an alert dialog with different choices from an
 * array. The callback receiver is the target fragment.
 *
 */
public class ChoiceDialogFragment extends SBDialogFragment {

    public static final String EXTRA_CHOICE = "EXTRA_CHOICE";

    private final static String ARG_ARRAY_ID = "array_id";

    private final static String ARG_TITLE = "title";

    /**
     * Create a new dialog.
     * @param title The title of the dialog
     * @param itemsId The resource id of the array of strings which will be displayed as a list
     */
    public static ChoiceDialogFragment newInstance(String title, int itemsId) {
        ChoiceDialogFragment dialog = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_ARRAY_ID, itemsId);
        dialog.setArguments(args);
        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * A target fragment is required. Unlike the other dialogs there is no activity fallback, and a
     * null target throws on a click.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = args.getString(ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setItems(args.getInt(ARG_ARRAY_ID), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                // which is the zero-based position within the string array resource.
                intent.putExtra(EXTRA_CHOICE, which);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                // Cancelling rather than dismissing fires any cancel listener after the result has
                // been delivered.
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

}
