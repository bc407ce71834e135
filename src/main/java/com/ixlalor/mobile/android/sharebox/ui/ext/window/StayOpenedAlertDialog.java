/*
 * AlertDialog whose dismiss does nothing while the stayOpen flag is set, so actions that would
 * normally close it leave it on screen. The flag starts false, so the dialog acts as a plain
 * AlertDialog until setStayOpen(true) is called.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext.window;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class StayOpenedAlertDialog extends AlertDialog {

    private boolean stayOpen;

    public StayOpenedAlertDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    public StayOpenedAlertDialog(Context context, int theme) {
        super(context, theme);

    }

    public StayOpenedAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // A dismiss ignored here is not replayed when the flag is later cleared.
        if (!stayOpen) {
            super.dismiss();
        }
    }

    public void setStayOpen(boolean stayOpen) {
        this.stayOpen = stayOpen;
    }

    public boolean isStayOpen() {
        return stayOpen;
    }

}
