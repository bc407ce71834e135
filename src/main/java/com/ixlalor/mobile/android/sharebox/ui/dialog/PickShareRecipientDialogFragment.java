/*
 * Shows a dialog where the user types an email address or picks one from a contact drop-down, and
 * hands the resulting ShareRecipient to the hosting activity when ADD is pressed. The shared field
 * mShareRecipient is written by three paths: choosing a drop-down item, the keyboard Done action
 * and the ADD button. onCreateDialog must assign mOperationService before buildView runs, because
 * buildView starts the contact search with it. Contacts are fetched once and cached in
 * mSearchContacts, so a later build of the view fills the adapter directly.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.adapter.SearchContactAdapter;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.OperationService;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.ui.dialog.DialogBuilder.OnDialogButtonClickListener;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.TextUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pick a share recipient, with auto-complete on contacts.
 * 
 */
public class PickShareRecipientDialogFragment extends SBDialogFragment {

    /**
     * Null until the first contact search returns; once set, buildView reuses it instead of
     * searching again.
     */
    private ArrayList<SBContact> mSearchContacts;
    private SearchContactAdapter mContactAdapter;

    /**
     * The hosting activity must implement this, because the ADD handler casts getActivity() to it
     * and would throw ClassCastException otherwise.
     */
    public interface OnShareRecipientPickedCallback {
        void onShareRecipientPicked(ShareRecipient recipient);
    }

    public PickShareRecipientDialogFragment() {
    }

    public static PickShareRecipientDialogFragment newInstance() {
        final PickShareRecipientDialogFragment fragment = new PickShareRecipientDialogFragment();
        Bundle args = new Bundle();
        // The arguments bundle stays empty; everything the dialog needs is built in
        // onCreateDialog.
        fragment.setArguments(args);
        fragment.setCancelable(true);
        return fragment;
    }

    private OperationService mOperationService;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be assigned before buildView() below, which calls searchContact on it when no
        // contacts are cached.
        mOperationService = ((ShareBoxApplication) getActivity().getApplication()).getOperationService();

        final DialogBuilder builder = DialogBuilder.from(getActivity()).setTitleColorResId(R.color.share)
                .setTitle(R.string.ADD_RECIPIENT).setContent(buildView())
                .setButtonAction1(R.string.CANCEL, new OnDialogButtonClickListener() {

                    @Override
                    public boolean onDialogButtonClick(View v, View view) {
                        // Cancel does nothing and returns true.
                        return true;
                    }
                }).setButtonAction2(R.string.ADD, new OnDialogButtonClickListener() {

                    @Override
                    public boolean onDialogButtonClick(View v, View view) {
                        // If the text still matches the stored recipient's email, for example
                        // after a drop-down pick, the contact's first and last names are kept.
                        buildShareRecipientFromEditText();
                        // Null means the field was empty or the trimmed text failed email
                        // validation; the toast echoes the raw text and returning false keeps the
                        // dialog up.
                        if (mShareRecipient == null) {
                            PopupUtils.showToast(getActivity(), getString(R.string.RECIPIENT_EMAIL_INVALID, UIUtils.getText(mEditTextRecipient)));
                            return false;
                        }
                        ((OnShareRecipientPickedCallback) getActivity()).onShareRecipientPicked(mShareRecipient);
                        return true;
                    }
                });

        return builder.show();
    }

    private AutoCompleteTextView mEditTextRecipient;
    private ShareRecipient mShareRecipient;

    private View buildView() {
        mEditTextRecipient = new AutoCompleteTextView(getActivity());

        // Fill and show a drop-down of contacts
        mContactAdapter = new SearchContactAdapter(getActivity());
        mEditTextRecipient.setAdapter(mContactAdapter);
        final int padding = (int) UIUtils.dpToPixel(getActivity(), 8f);
        mEditTextRecipient.setPadding(padding, padding, padding, padding);
        mEditTextRecipient.setDropDownHeight((int) UIUtils.dpToPixel(getActivity(), 150f));

        mEditTextRecipient.setHint(R.string.RECIPIENTS);
        mEditTextRecipient.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditTextRecipient.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done is handled here; any other action returns false and gets default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    buildShareRecipientFromEditText();
                    // Rewrites the field with the stored email; invalid input is left as typed.
                    preFillEmail();
                    return true;
                }
                return false;
            }
        });

        // The callback copies the returned list and then fills the adapter, so item clicks are
        // wired only after the data arrives.
        if (mSearchContacts == null) {
            mOperationService.searchContact(null, new BaseOperationResultListener<List<SBContact>>() {

                @Override
                public void operationFinished(Operation operation, List<SBContact> data) {
                    mSearchContacts = new ArrayList<>(data);
                    onSearchContactLoaded();
                }
            });
        } else {
            onSearchContactLoaded();
        }
        return mEditTextRecipient;
    }

    private void buildShareRecipientFromEditText() {
        if (mShareRecipient != null && !UIUtils.isEmpty(mEditTextRecipient)
                && UIUtils.getText(mEditTextRecipient).trim().equals(mShareRecipient.email)) {
            return;
        }
        // Cleared first so a recipient from earlier text never survives a field that is now empty
        // or invalid.
        mShareRecipient = null;
        if (UIUtils.isEmpty(mEditTextRecipient)) {
            return;
        }
        String email = UIUtils.getText(mEditTextRecipient);
        // Validation and storage both use the trimmed text.
        if (TextUtils.isValidEmail(email.trim())) {
            mShareRecipient = new ShareRecipient();
            mShareRecipient.email = email.trim();
        }
    }

    private void onSearchContactLoaded() {
        // The click listener is attached after populate(), because clicks look items up in this
        // adapter.
        mContactAdapter.populate(mSearchContacts);
        mEditTextRecipient.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is resolved against mContactAdapter, the same adapter the drop-down
                // shows.
                final SBContact searchContact = mContactAdapter.getItem(position);
                mShareRecipient = new ShareRecipient();
                mShareRecipient.email = searchContact.email;
                mShareRecipient.firstName = searchContact.firstName;
                mShareRecipient.lastName = searchContact.lastName;
                // Writing the email into the field makes the next buildShareRecipientFromEditText
                // see matching text and keep these names.
                preFillEmail();

            }
        });
    }

    private void preFillEmail() {
        // With no recipient or an empty email the field is left untouched, so invalid input stays
        // as typed.
        if (mShareRecipient != null && !android.text.TextUtils.isEmpty(mShareRecipient.email)) {
            mEditTextRecipient.setText(mShareRecipient.email);
        }
    }
}
