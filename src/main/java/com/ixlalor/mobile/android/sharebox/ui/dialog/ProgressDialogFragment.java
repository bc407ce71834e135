/*
 * Shows an indeterminate progress dialog whose message, cancelability and payload Intent come from
 * the arguments set in newInstance. When the user cancels it, the payload and the target request
 * code go to the target fragment if it implements OnProgressDialogCallback, otherwise to the
 * activity if that does; if neither implements it, the cancel is not reported.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Shows a generic progress dialog, with instance passing when cancelled.
 * 
 */
public class ProgressDialogFragment extends SBDialogFragment {

    /**
     * Implement this, on instance when progress dialog was cancelled.
     * 
     */
    public interface OnProgressDialogCallback {
        /**
         * requestCode is getTargetRequestCode(), even when the activity receives the callback.
         */
        void onProgressDialogCancelled(int requestCode, Intent data);
    }

    /**
     * Read from the arguments in onCreateDialog and passed back unchanged in onCancel.
     */
    private Intent mData;

    public static ProgressDialogFragment newInstance(String message, boolean cancellable, Intent data) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("msg", message);
        args.putBoolean("cancelable", cancellable);
        args.putParcelable("data", data);
        fragment.setArguments(args);
        // Cancelability is applied to the fragment here and again to the ProgressDialog from the
        // stored argument.
        fragment.setCancelable(cancellable);
        return fragment;
    }

    public ProgressDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        final Bundle arguments = getArguments();
        mData = arguments.getParcelable("data");
        progressDialog.setMessage(arguments.getString("msg"));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(arguments.getBoolean("cancelable"));
        progressDialog.show();
        // set size
        final Window w = progressDialog.getWindow();
        // Width comes from a dimension resource and height wraps the message; the layout is
        // applied to the window of the already shown dialog.
        final int width = getResources().getDimensionPixelSize(R.dimen.customPopupWidth);
        w.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Return item when dialog is cancelled
        // first, try to get target fragment
        final Fragment target = getTargetFragment();
        // The target fragment takes priority; the activity is only asked when there is no target
        // or it does not implement the callback.
        if (target != null && target instanceof OnProgressDialogCallback) {
            ((OnProgressDialogCallback) target).onProgressDialogCancelled(getTargetRequestCode(), mData);
        } else {
            final FragmentActivity act = getActivity();
            if (act instanceof OnProgressDialogCallback) {
                ((OnProgressDialogCallback) act).onProgressDialogCancelled(getTargetRequestCode(), mData);
            }
        }
    }

}
