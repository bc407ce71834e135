/*
 * Requests a share link for the given item ids and link type as soon as the dialog is created, and
 * shows a loading text that is replaced by the URL or by an error message when the operation
 * reports back. The copy button puts the link on the clipboard only once a link has arrived. The
 * pending operation is kept in shareByLinkOperation and aborted in onDestroyView, and both result
 * callbacks stop without touching the UI when the fragment has no activity.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation;
import com.ixlalor.mobile.android.sharebox.operation.impl.ShareByLinkOperation.ShareLinkType;
import com.ixlalor.mobile.android.sharebox.service.AdvPopupManager;
import com.ixlalor.mobile.android.sharebox.ui.dialog.DialogBuilder.OnDialogButtonClickListener;

import java.util.ArrayList;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Display the generated share link, handle the 'copy to clipboard' of the generated share link
 */
public class ShareLinkDialogFragment extends SBDialogFragment {
    private static final String ARG_ITEM_IDS = "item_ids";
    /**
     * The link type is stored as its enum name and restored with valueOf, so the stored string
     * must be an existing constant name.
     */
    private static final String ARG_SHARE_LINK_TYPE = "share_link_type";

    /**
     * Generated share link
     */
    public String mLink;
    /**
     * Created in buildView and rewritten by fillShareLink with the URL or an error message.
     */
    private TextView mTextViewLink;
    private OperationService mOperationService;
    /**
     * Handle of the running share request; null before the first request and after onDestroyView.
     */
    private Operation shareByLinkOperation;
    private AdvPopupManager mAdvPopupManager;

    public ShareLinkDialogFragment() {
    }

    public static ShareLinkDialogFragment newInstance(final ArrayList<Integer> itemIds, ShareByLinkOperation.ShareLinkType shareLinkType) {
        final ShareLinkDialogFragment fragment = new ShareLinkDialogFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(ARG_ITEM_IDS, itemIds);
        args.putString(ARG_SHARE_LINK_TYPE, shareLinkType.name());
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ShareBoxApplication application = getApplication();
        mOperationService = application.getOperationService();
        mAdvPopupManager = application.getAdvPopupManager();
        final Bundle args = getArguments();
        // The request starts before the content view is built; the result is shown through
        // fillShareLink.
        generateShareLink(
                args.getIntegerArrayList(ARG_ITEM_IDS),
                ShareLinkType.valueOf(args.getString(ARG_SHARE_LINK_TYPE)));

        final DialogBuilder builder = DialogBuilder.from(getActivity()).setTitleColorResId(R.color.share)
                .setTitle(R.string.SHARE_LINK)
                .setButtonAction1(R.string.COPY_TO_CLIPBOARD, new OnDialogButtonClickListener() {

                    @Override
                    public boolean onDialogButtonClick(View v, View view) {
                        // Before a link arrives, or after a failure, mLink is null and nothing is
                        // copied, but the handler still returns true.
                        if (mLink != null) {
                            copy(mLink);

                            DesignSnackbarKt.longSnackbar(
                                    requireActivity().findViewById(android.R.id.content),
                                    R.string.SHARE_LINK_INTO_CLIPBOARD);
                        }
                        return true;
                    }
                });
        // The content is built with the builder's own inflater and attached after the buttons are
        // set up.
        builder.setContent(buildView(builder.getLayoutInflater()));

        return builder.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Aborting stops a request that is still running; clearing the field makes a later call do
        // nothing.
        if (shareByLinkOperation != null) {
            shareByLinkOperation.abort();
            shareByLinkOperation = null;
        }
    }

    private void copy(String text) {
        ClipboardManager clipboardManager = findSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is plain text with a null label.
        ClipData clipData = ClipData.newPlainText(null, text);
        clipboardManager.setPrimaryClip(clipData);
    }

    private View buildView(LayoutInflater layoutInflater) {
        final View view = layoutInflater.inflate(R.layout.popupcontent_link, null);
        mTextViewLink = (TextView) view.findViewById(R.id.textViewLink);
        mTextViewLink.setText(R.string.LOADING);
        // Links are added on the loading text here; text set later by fillShareLink is passed
        // through Linkify again.
        Linkify.addLinks(mTextViewLink, Linkify.WEB_URLS);
        mTextViewLink.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    private void fillShareLink(final String link) {
        mTextViewLink.setText(link);
        // addLinks works on the current text, so it runs again after each setText.
        Linkify.addLinks(mTextViewLink, Linkify.WEB_URLS);
    }

    private void generateShareLink(
            ArrayList<Integer> itemIds, ShareLinkType shareType) {
        ShareByLinkCreation shareByLinkCreation = new ShareByLinkCreation();
        shareByLinkCreation.itemIds = itemIds;
        // Any earlier request is cancelled before a new one replaces the handle.
        mOperationService.cancelOperation(shareByLinkOperation);
        shareByLinkOperation = mOperationService.shareByLink(
                shareByLinkCreation,
                shareType,
                new BaseOperationResultListener<ItemLink>() {
                    @Override
                    public void operationFailedDetailed(
                            Operation operation,
                            OperationException operationException,
                            ErrorCodeUtils.ErrorCode errorCode) {
                        super.operationFailedDetailed(operation, operationException, errorCode);
                        // Without an activity there is nothing to show, so the failure is only
                        // passed to the base listener.
                        if (getActivity() == null) {
                            return;
                        }
                        // The error code is shown as a warning popup and the link area shows the
                        // error text.
                        mAdvPopupManager.warning(getActivity(), errorCode);
                        fillShareLink(getString(R.string.SHARE_LINK_ERROR));
                    }

                    @Override
                    public void operationFinished(Operation operation, ItemLink itemLink) {
                        super.operationFinished(operation, itemLink);
                        if (getActivity() == null)
                            return;
                        // mLink is set only on success, which is what enables the copy button.
                        mLink = itemLink.url;
                        fillShareLink(itemLink.url);
                    }

                    @Override
                    public void operationTerminated(Operation operation) {
                        super.operationTerminated(operation);
                    }
                });
    }
}
