/*
 * Dialog whose dismiss does nothing while the stayOpen flag is true, which starts false and
 * changes only through setStayOpen. forceDismiss skips the flag and calls the base dismiss
 * directly.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext.window;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class StayOpenedDialog extends Dialog {

    private boolean stayOpen;

    public StayOpenedDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    public StayOpenedDialog(Context context, int theme) {
        super(context, theme);

    }

    public StayOpenedDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        // An ignored dismiss is not replayed when the flag is cleared, so the caller must dismiss
        // again or use forceDismiss.
        if (!stayOpen) {
            super.dismiss();
        }
    }

    public void forceDismiss() {
        super.dismiss();
    }

    public void setStayOpen(boolean stayOpen) {
        this.stayOpen = stayOpen;
    }

    public boolean isStayOpen() {
        return stayOpen;
    }
}
