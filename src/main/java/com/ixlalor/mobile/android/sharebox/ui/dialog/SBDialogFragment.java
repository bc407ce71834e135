package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;

public class SBDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        // Commits right away and tolerates state loss, so show() works after onSaveInstanceState,
        // though the dialog may not come back on restore.
        ft.add(this, tag);

        // allow committing even after the host state was saved
        ft.commitNowAllowingStateLoss();
        manager.executePendingTransactions();
    }

    /**
     * Get system service.
     * 
     * @throws NullPointerException
     *             when dialog is not attached to an existing Activity
     */
    protected <S> S findSystemService(String name) {
        return (S) getActivity().getSystemService(name);
    }

    /**
     * Get application.
     * 
     * @throws NullPointerException
     *             when dialog is not attached to an existing Activity
     */
    protected ShareBoxApplication getApplication() {
        // gets current activity application
        return (ShareBoxApplication) getActivity().getApplication();
    }

    /**
     * Force dismiss of custom dialogs when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        // Custom dialogs are force-dismissed before the superclass tears down the view so they do
        // not outlive the fragment.
        if (dialog != null && dialog instanceof CustomDialog) {
            ((CustomDialog) dialog).forceDismiss();
        }
        super.onDestroyView();
    };
}
