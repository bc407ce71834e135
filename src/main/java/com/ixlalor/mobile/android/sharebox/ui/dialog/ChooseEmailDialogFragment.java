/*
 * Shows a list of email addresses for one recipient and, when the user taps one, writes that
 * address into the recipient and passes it to the hosting activity. The factory stores the title
 * resource, the address array and the recipient in the fragment arguments, and onCreateDialog
 * rebuilds the list from them. Only an activity implementing OnEmailChoosenDialogCallback receives
 * the choice; a target fragment is not consulted.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;

/**
 * Dialog to choose one email from a list.
 *
 */
public class ChooseEmailDialogFragment extends SBDialogFragment {

    /**
     * Interface to be called when an email dialog is dismissed, if the required
     * activity callback is the receiver.<br/>
     */
    public interface OnEmailChoosenDialogCallback {
        /**
         * Method called once an email is selected, only if the caller activity
         * is the callback receiver.
         * 
         * @param recipient
         *            the recepient bean.
         */
        void onEmailChosen(ShareRecipient recipient);
    }

    public final static String ARG_TITLE = "title";

    public final static String ARG_RECIPIENT = "recipient";

    public final static String ARG_EMAILS = "emails";

    /**
     * The order of the emails array defines the list rows, and the click index looks up the same
     * array.
     */
    public static ChooseEmailDialogFragment newInstance(int title, final ShareRecipient recipient, final String[] emails) {
        ChooseEmailDialogFragment dialog = new ChooseEmailDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_EMAILS, emails);
        args.putParcelable(ARG_RECIPIENT, recipient);
        dialog.setArguments(args);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The recipient is read from the arguments on each dialog creation, and the click handler
        // changes this instance before passing it on.
        final ShareRecipient shareRecipient = args.getParcelable(ARG_RECIPIENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(args.getInt(ARG_TITLE));

        final String[] emails = args.getStringArray(ARG_EMAILS);
        builder.setItems(emails, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                final FragmentActivity activity = getActivity();
                // Without the callback interface the choice is only logged and dropped; the tapped
                // row still closes the AlertDialog, as setItems lists do.
                if (!(activity instanceof OnEmailChoosenDialogCallback)) {
                    ShareBoxLogger.w(this, "Activity caller doesn't implement ConfirmCallback");
                    return;
                }

                // For example, tapping the second row sets email to emails[1].
                shareRecipient.email = emails[which];
                ((OnEmailChoosenDialogCallback) activity).onEmailChosen(shareRecipient);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }
}
