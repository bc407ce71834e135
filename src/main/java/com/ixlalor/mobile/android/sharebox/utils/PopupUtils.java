package com.ixlalor.mobile.android.sharebox.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.dialog.ProgressDialogFragment;

public class PopupUtils {

	/**
	 * Display a waiting dialog fragment.
	 * 
	 * @param fragment
	 *            the fragment from which we display the dialog
	 * @param loadingMessage
	 *            the message to display
	 * @param cancelable
	 *            can the operation being canceled ?
	 * @param cancelEvent
	 *            the event to be caught when operation has been canceled
	 * @param requestCode
	 *            the code that will be used in the result
	 */
	public static void waiting(Fragment fragment, String loadingMessage, boolean cancelable, Intent cancelEvent, int requestCode) {
		ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(loadingMessage, cancelable, cancelEvent);
		newFragment.setTargetFragment(fragment, requestCode);
		newFragment.show(fragment.getFragmentManager(), "loading");
	}

	/**
	 * Display a waiting dialog fragment.
	 * 
	 * @param fragment
	 *            the fragment from which we display the dialog
	 * @param loadingMessageId
	 *            the resource id of the message to display
	 * @param cancelable
	 *            can the operation being canceled ?
	 * @param cancelEvent
	 *            the event to be caught when operation has been canceled
	 * @param requestCode
	 *            the code that will be used in the result
	 */
	public static void waiting(Fragment fragment, int loadingMessageId, boolean cancelable, Intent cancelEvent, int requestCode) {
		waiting(fragment, fragment.getString(loadingMessageId), cancelable, cancelEvent, requestCode);
	}

	/**
	 * Display a waiting dialog fragment.
	 * 
	 * @param activity
	 *            the activity from which we display the dialog
	 * @param loadingMessage
	 *            the message to display
	 * @param cancelable
	 *            can the operation being canceled ?
	 * @param cancelEvent
	 *            the event to be caught when operation has been canceled
	 */
	public static void waiting(FragmentActivity activity, String loadingMessage, boolean cancelable, Intent cancelEvent) {
		ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance(loadingMessage, cancelable, cancelEvent);
		newFragment.show(activity.getSupportFragmentManager(), "loading");
	}

	/**
	 * Display a waiting dialog fragment.
	 * 
	 * @param activity
	 *            the activity from which we display the dialog
	 * @param loadingMessageId
	 *            the resource id of the message to display
	 * @param cancelable
	 *            can the operation being canceled ?
	 * @param cancelEvent
	 *            the event to be caught when operation has been canceled
	 */
	public static void waiting(FragmentActivity activity, int loadingMessageId, boolean cancelable, Intent cancelEvent) {
		waiting(activity, activity.getString(loadingMessageId), cancelable, cancelEvent);
	}

	/**
	 * Display a waiting dialog fragment which is cancelable.<br/>
	 * When cancel button has been clicked, cancelIntent will be caught by the
	 * parent.
	 * 
	 * @param fragment
	 *            the fragment from which we display the dialog
	 * @param loadingMessageId
	 *            the resource id of the message to display
	 * @param cancelIntent
	 *            the event to be caught when operation has been canceled
	 * @param requestCode
	 *            the code that will be used in the result
	 */
	public static void waitingCancelable(Fragment fragment, int loadingMessageId, Intent cancelIntent, int requestCode) {
		waiting(fragment, loadingMessageId, true, cancelIntent, requestCode);
	}

	/**
	 * Displays cancelable waiting dialog fragment with R.string.LOADING as text.<br/>
	 * When cancel button has been clicked, cancelEvent will be caught by the
	 * parent.
	 */
	public static void waitingCancelable(Fragment fragment, Intent cancelEvent, int requestCode) {
		waitingCancelable(fragment, R.string.LOADING, cancelEvent, requestCode);
	}

	/**
	 * Display a waiting dialog fragment, which is not cancelable
	 * 
	 * @param fragment
	 */
	public static void waiting(FragmentActivity fragment, int loadingMessageId) {
		waiting(fragment, loadingMessageId, false, null);
	}

	/**
	 * Display a waiting dialog fragment, which is not cancelable
	 * 
	 * @param fragment
	 */
	public static void waiting(Fragment fragment, int loadingMessageId) {
		waiting(fragment, loadingMessageId, false, null, 0);
	}

	/**
	 * Display a waiting dialog fragment, which is not cancelable
	 * 
	 * @param fragment
	 */
	public static void waiting(Fragment fragment, String loadingMessage) {
		waiting(fragment, loadingMessage, false, null, 0);
	}

	/**
	 * Display a waiting dialog fragment with R.string.LOADING as text, which is
	 * not cancelable
	 * 
	 * @param fragment
	 */
	public static void waiting(Fragment fragment) {
		waiting(fragment, R.string.LOADING);
	}

	/**
	 * Display a waiting dialog fragment with R.string.LOADING as text, which is
	 * not cancelable
	 * 
	 * @param activity
	 */
	public static void waiting(FragmentActivity activity) {
		waiting(activity, R.string.LOADING);
	}

	/**
	 * Update the text of the progress dialog fragment
	 * 
	 * @param fragment
	 * @param text
	 */
	public static void updateWaiting(FragmentActivity fragment, String text) {

		ProgressDialogFragment frag = (ProgressDialogFragment) fragment.getSupportFragmentManager().findFragmentByTag("loading");
		if (frag != null && frag.getDialog() != null) {
			ProgressDialog dialog = (ProgressDialog) frag.getDialog();
			dialog.setMessage(text);
		}
	}

	/**
	 * Update the text of the progress dialog fragment
	 * 
	 * @param fragment
	 * @param text
	 */
	public static void updateWaiting(Fragment fragment, String text) {

		FragmentManager fragmentManager = fragment.getFragmentManager();
		if (fragmentManager != null) {

			ProgressDialogFragment frag = (ProgressDialogFragment) fragmentManager.findFragmentByTag("loading");
			if (frag != null && frag.getDialog() != null) {
				ProgressDialog dialog = (ProgressDialog) frag.getDialog();
				dialog.setMessage(text);
			}
		}
	}

	public static void hideWaiting(FragmentActivity fragment) {
		ProgressDialogFragment frag = (ProgressDialogFragment) fragment.getSupportFragmentManager().findFragmentByTag("loading");
		if (frag != null && frag.getDialog() != null) {
			frag.dismissAllowingStateLoss();
		}
	}

	public static void hideWaiting(Fragment fragment) {

		FragmentManager fragmentManager = fragment.getFragmentManager();
		if (fragmentManager != null) {
			ProgressDialogFragment frag = (ProgressDialogFragment) fragmentManager.findFragmentByTag("loading");
			if (frag != null && frag.getDialog() != null) {
				frag.dismissAllowingStateLoss();
			}
		}
	}

	/**
	 * @param activity
	 *            context (activity, fragment)
	 * @param text
	 *            R.string...
	 */
	public static void showToast(Context activity, int text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param activity
	 *            context (activity, fragment)
	 * @param text
	 *            text to display
	 */
	public static void showToast(Context activity, CharSequence text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

}
