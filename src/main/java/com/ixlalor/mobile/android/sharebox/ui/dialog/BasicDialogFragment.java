/*
 * Builds a reusable confirmation dialog whose title, message, button labels and optional Intent
 * the static factories store in the fragment arguments, so they survive the fragment being
 * recreated. onCreateDialog reads those arguments back, feeds them to DialogBuilder and attaches
 * one listener per button. Either button reports to the target fragment through onActivityResult
 * when one is set, otherwise to the hosting activity if it implements OnDialogResultCallback; with
 * neither, the click only closes the dialog. The negative button maps to RESULT_CANCELED and the
 * positive one to RESULT_OK, and both return the Intent given to the factory.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;

/**
 * Dialog with a text and two buttons. Two callbacks are supported :
 * <ul>
 * <li>The target fragment</li>
 * <li>The parent activity, if the target fragment is null, when a button is
 * clicked</li>
 * </ul>
 * 
 */
public class BasicDialogFragment extends SBDialogFragment {

    /**
     * Interface to be called when a dialog is dismissed, if the caller activity
     * is the callback receiver.<br/>
     * In case the caller fragment is the receiver, use regular onActivityResult
     * callback of the fragment.
     */
    public interface OnDialogResultCallback {
        /**
         * Method called once a dialog is dismissed, only if the caller activity
         * is the callback receiver.
         * 
         * @param tag
         *            the dialog tag caller
         * @param resultCode
         *            The resultCode as in onActivityResult of a target fragment
         * @param data
         *            The data to return, can be null
         */
        void onDialogResult(String tag, int resultCode, Intent data);
    }

    /**
     * Argument keys shared by newInstance and onCreateDialog; changing one side without the other
     * loses that value.
     */
    private final static String ARG_MSG = "msg";

    private final static String ARG_TITLE = "title";

    private final static String ARG_TITLE_COLOR_RES_ID = "title_color_resid";

    private final static String ARG_POSITIVE = "positive";

    private final static String ARG_NEGATIVE = "negative";

    private final static String ARG_INTENT = "intent";

    /**
     * Goes through the (int, String, Intent) overload with a zero title, so the string ends up as
     * the message, no title is stored, and the buttons default to YES and NO.
     */
    public static BasicDialogFragment newInstance(final String message) {
        return newInstance(0, message, null);
    }

    /**
     * A zero title resource means no title or title color is stored; a zero negative label leaves
     * out the negative button.
     */
    public static BasicDialogFragment newInstance(final String message, final int positive, final int negative) {
        return newInstance(0, 0, message, positive, negative, null);
    }

    public static BasicDialogFragment newInstance(final String message, final int positive, final int negative,
            final Intent resultIntent) {
        return newInstance(0, 0, message, positive, negative, resultIntent);
    }

    /**
     * Despite the parameter names, msg is passed on as the title string resource and title as the
     * message text of the full factory.
     */
    public static BasicDialogFragment newInstance(final int msg, final String title, final Intent resultIntent) {
        int titleColorResId = R.color.cloud;
        return newInstance(msg, titleColorResId, title, R.string.YES, R.string.NO, resultIntent);
    }

    /**
     * The String argument is shown as the message under a HELP title; the zero negative label
     * gives a single OK button.
     */
    public static BasicDialogFragment help(final String title) {
        return newInstance(R.string.HELP, R.color.cloud, title, R.string.OK, 0, null);
    }

    public static BasicDialogFragment warning(final String title) {
        return newInstance(R.string.WARNING, R.color.warning_red, title, R.string.OK, 0, null);
    }

    public static BasicDialogFragment warning(final String title, final int positive, final int negative) {
        return newInstance(R.string.WARNING, R.color.warning_red, title, positive, negative, null);
    }

    public static BasicDialogFragment ask(final int msg, final String title) {
        return ask(msg, title, null);
    }

    public static BasicDialogFragment ask(final int msg, final String title, final Intent resultIntent) {
        int titleColorResId = R.color.cloud;
        return newInstance(msg, titleColorResId, title, R.string.YES, R.string.NO, resultIntent);
    }

    public static BasicDialogFragment confirmWarning(final String title, final Intent resultIntent) {
        return newInstance(R.string.WARNING, R.color.warning_red, title, R.string.OK, R.string.CANCEL, resultIntent);
    }

    public static BasicDialogFragment confirmWarning(final String title, final int positive) {
        return confirmWarning(title, positive, null);
    }

    public static BasicDialogFragment confirmWarning(final String title, final int positive, final Intent resultIntent) {
        return newInstance(R.string.WARNING, R.color.warning_red, title, positive, R.string.CANCEL, resultIntent);
    }

    public static BasicDialogFragment confirmWarning(final String title, final int positive, final int negative,
            final Intent resultIntent) {
        return newInstance(R.string.WARNING, R.color.warning_red, title, positive, negative, resultIntent);
    }

    /**
     * Core factory behind all the others. The title and its color are stored only when titleResId
     * is non-zero, and the negative label only when non-zero, because onCreateDialog tests for the
     * key's presence rather than its value. The positive label is always stored, and a zero there
     * makes DialogBuilder skip that button.
     */
    public static BasicDialogFragment newInstance(int titleResId, int titleColorResId, final String message,
            final int positive, final int negative, final Intent resultIntent) {

        BasicDialogFragment dialog = new BasicDialogFragment();
        Bundle args = new Bundle();
        if (titleResId != 0) {
            args.putInt(ARG_TITLE, titleResId);
            args.putInt(ARG_TITLE_COLOR_RES_ID, titleColorResId);
        }
        args.putString(ARG_MSG, message);
        args.putInt(ARG_POSITIVE, positive);
        if (negative != 0) {
            args.putInt(ARG_NEGATIVE, negative);
        }
        // A null Intent is stored too, so the callbacks then receive null data.
        args.putParcelable(ARG_INTENT, resultIntent);
        dialog.setArguments(args);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle args = getArguments();
        final Intent intent = args.getParcelable(ARG_INTENT);
        DialogBuilder builder = DialogBuilder.from(getActivity());
        if (args.containsKey(ARG_TITLE)) {
            builder.setTitle(args.getInt(ARG_TITLE)).setTitleColorResId(args.getInt(ARG_TITLE_COLOR_RES_ID));
        }

        if (args.containsKey(ARG_NEGATIVE)) {
            builder.setButtonAction1(args.getInt(ARG_NEGATIVE), new DialogBuilder.OnDialogButtonClickListener() {
                @Override
                public boolean onDialogButtonClick(final View buttonView, final View contentView) {
                    // The target fragment takes precedence over the activity, and returning true
                    // lets DialogBuilder dismiss the dialog after the result is reported.
                    final int resultCode = Activity.RESULT_CANCELED;
                    final Fragment target = getTargetFragment();
                    if (target == null) {
                        if (getActivity() instanceof OnDialogResultCallback) {
                            ((OnDialogResultCallback) getActivity()).onDialogResult(getTag(), resultCode, intent);
                        }
                    } else {
                        target.onActivityResult(getTargetRequestCode(), resultCode, intent);
                    }
                    return true;
                }
            });
        }

        // Stay-open mode is forwarded to the dialog, so closing depends on the listeners returning
        // true, after which DialogBuilder calls forceDismiss. show() both displays the dialog and
        // returns it, and that instance is what the fragment receives.
        return builder.setMessage(args.getString(ARG_MSG)).setStayOpened(true)
                .setButtonAction2(args.getInt(ARG_POSITIVE), new DialogBuilder.OnDialogButtonClickListener() {
                    @Override
                    public boolean onDialogButtonClick(final View buttonView, final View contentView) {
                        // Mirrors the negative path with RESULT_OK and the same request code given
                        // with the target fragment.
                        final int resultCode = Activity.RESULT_OK;
                        final Fragment target = getTargetFragment();
                        if (target == null) {
                            if (getActivity() instanceof OnDialogResultCallback) {
                                ((OnDialogResultCallback) getActivity()).onDialogResult(getTag(), resultCode, intent);
                            }
                        } else {
                            target.onActivityResult(getTargetRequestCode(), resultCode, intent);
                        }
                        return true;
                    }
                }).show();
    }
}
