/*
 * Lets the user type first and last names for contacts, which are loaded from the operation
 * service or restored from saved state, and sends every displayed contact through a modify request
 * when the validate menu item is chosen. When the arguments carry recipients, filled contacts are
 * dropped and the rest are grouped under a recent title (email matches a recipient) or an other
 * title; otherwise all contacts show with unfilled ones first. Typed names live only in the row
 * EditTexts until getModifiedContacts copies them into the contact held by each row's ViewHolder,
 * which both saving state and validation rely on.
 */
package com.ixlalor.mobile.android.sharebox.activity.share.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linearlistview.LinearListView;
import com.mobsandgeeks.adapters.Sectionizer;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.operation.BaseOperationResultListener;
import com.ixlalor.mobile.android.sharebox.operation.core.Operation;
import com.ixlalor.mobile.android.sharebox.operation.core.exception.OperationException;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.anko.design.DesignSnackbarKt;

public class FillContactFragment extends MainActivityFragment {

    /**
     * Argument key for the ShareRecipient list whose emails mark contacts as recent; a non-empty
     * list switches the screen to showing only unfilled contacts.
     */
    public static final String ARG_RECIPIENTS_TO_FILL = "ARG_RECIPIENTS_TO_FILL";
    /**
     * Saved-state key for the contacts with their typed names; if it is present, onViewCreated
     * shows them instead of requesting contacts from the service.
     */
    public static final String STATE_BUNDLE_ARG_CONTACTS = "contacts";

    /**
     * Null or empty means all contacts are shown. isRecent loops over it without a null check, so
     * isRecent must run only when showOnlyNonFilledContact returns true.
     */
    private ArrayList<ShareRecipient> mRecipientsToFill;

    /**
     * Kept so onDestroy can cancel the load and save requests if they are still running.
     */
    private Operation mGetContactOperation;
    private Operation mModifyContactOperation;

    private ContactToFillAdapter mContactToFillAdapter;

    /**
     * Puts unfilled contacts before filled ones and falls back to SBContact.compareTo within each
     * group; for example unfilled X, filled Y, unfilled Z gives X and Z in compareTo order, then
     * Y.
     */
    private Comparator<? super SBContact> mFilledContactComparator = new Comparator<SBContact>() {
        @Override
        public int compare(SBContact lhs, SBContact rhs) {
            if (!lhs.isFilled() && rhs.isFilled()) {
                return -1;
            }
            if (lhs.isFilled() && !rhs.isFilled()) {
                return 1;
            }
            return lhs.compareTo(rhs);
        }
    };

    private TextView mTextViewMsg;
    private LinearLayout mLinearLayoutEmpty;
    private LinearListView mLinearListViewContacts;
    private View mScrollViewContacts;
    private String mRecentContactToFillStr;
    private String mOtherContactToFillStr;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fill_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews();
        findServices();
        // Stops the framework from saving and restoring the row EditTexts with their parent; their
        // text comes back instead through the contacts saved in onSaveInstanceState, which the
        // adapter binds again.
        mLinearListViewContacts.setSaveFromParentEnabled(false);
        SBContact[] sbContacts = null;
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_BUNDLE_ARG_CONTACTS)) {
            final Parcelable[] parcelables = savedInstanceState
                    .getParcelableArray(STATE_BUNDLE_ARG_CONTACTS);
            // Arrays.copyOf with SBContact[].class builds a typed array from the Parcelable[] the
            // bundle returns, where a plain cast would throw ClassCastException.
            sbContacts = parcelables == null ? null : Arrays.copyOf(parcelables,
                    parcelables.length, SBContact[].class);
        }
        // initialize runs before mRecipientsToFill is read from the arguments below, so any check
        // initialize makes synchronously sees the field's earlier value.
        initialize(sbContacts);
        mRecipientsToFill = getArguments().getParcelableArrayList(ARG_RECIPIENTS_TO_FILL);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fill_contact_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no rows are displayed the key is left out, so the next onViewCreated requests
        // contacts from the service again.
        ArrayList<SBContact> arrayList = getModifiedContacts();
        if (arrayList != null && !arrayList.isEmpty()) {
            outState.putParcelableArray(STATE_BUNDLE_ARG_CONTACTS,
                    arrayList.toArray(new SBContact[arrayList.size()]));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menuValidate:
                onMenuValidate();
                return true;
            default:
                break;
        }
        return false;
    }

    private void onMenuValidate() {
        // Every displayed row is sent, not only rows the user changed.
        ArrayList<SBContact> arrayList = getModifiedContacts();
        PopupUtils.waiting(this);
        mModifyContactOperation = mOperationService.modifyContact(arrayList,
                new BaseOperationResultListener<List<SBContact>>() {
                    @Override
                    public void operationTerminated(final Operation operation) {
                        super.operationTerminated(operation);
                        PopupUtils.hideWaiting(FillContactFragment.this);
                    }

                    @Override
                    public void operationFinished(Operation operation, List<SBContact> result) {
                        super.operationFinished(operation, result);
                        // On success the hosting activity closes; on failure the screen stays open
                        // with its edits and shows a generic error snackbar.
                        requireActivity().finish();
                    }

                    @Override
                    public void operationFailed(Operation operation, OperationException e) {
                        super.operationFailed(operation, e);
                        DesignSnackbarKt.snackbar(getView(), R.string.ERROR_DEFAULT);
                    }
                });
        getShareBoxApplication().getTrackingService().trackEvent("SharesAction",
                "ShareEditRecipientsName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mOperationService.cancelOperation(mGetContactOperation);
        mOperationService.cancelOperation(mModifyContactOperation);
    }

    private void findServices() {
        mOperationService = getShareBoxApplication().getOperationService();
    }

    /**
     * With null, shows the loading message and requests contacts from the operation service;
     * otherwise displays the restored contacts as given. The adapter is created once per fragment
     * instance and kept if the view is rebuilt.
     */
    private void initialize(SBContact[] sbContacts) {
        if (mContactToFillAdapter == null) {
            mContactToFillAdapter = new ContactToFillAdapter();
        }
        // Matches the view to what the adapter already holds; a new adapter is empty, so this is
        // replaced right after by the loading view or by onContactLoaded.
        if (mContactToFillAdapter.isEmpty()) {
            showEmptyView();
        } else {
            showListView();
        }
        mLinearListViewContacts.setAdapter(mContactToFillAdapter);
        if (sbContacts == null) {
            showLoadingView();
            mGetContactOperation = mOperationService
                    .getContact(new BaseOperationResultListener<List<SBContact>>() {
                        @Override
                        public void operationFailed(Operation operation, OperationException e) {
                            super.operationFailed(operation, e);
                            // Failure and cancellation both pass an empty list, which makes
                            // onContactLoaded show the no-recipient message.
                            onContactLoaded(Collections.<SBContact> emptyList(), false);
                        }

                        @Override
                        public void operationCanceled(Operation operation) {
                            super.operationCanceled(operation);
                            onContactLoaded(Collections.<SBContact> emptyList(), false);
                        }

                        @Override
                        public void operationFinished(Operation operation,
                                List<SBContact> sbContacts) {
                            super.operationFinished(operation, sbContacts);
                            onContactLoaded(sbContacts, false);
                        }
                    });
        } else {
            // onRestore true keeps the saved order and skips filtering, which matters because
            // Arrays.asList gives a fixed-size list whose remove would throw.
            onContactLoaded(Arrays.asList(sbContacts), true);
        }
        mRecentContactToFillStr = getString(R.string.CONTACT_TO_FILL_RECENT);
        mOtherContactToFillStr = getString(R.string.CONTACT_TO_FILL_OTHER);
        // In the filtered mode this leaves in place any sectioned adapter set by onContactLoaded;
        // otherwise the plain adapter is set again.
        if (!showOnlyNonFilledContact()) {
            mLinearListViewContacts.setAdapter(mContactToFillAdapter);
        }
    }

    /**
     * Copies the text now in each row's first and last name fields into the SBContact bound to
     * that row and returns those contacts in display order. The contacts are changed in place, so
     * the adapter's items carry the typed names too; children whose tag is not a ViewHolder are
     * skipped.
     */
    private ArrayList<SBContact> getModifiedContacts() {
        ArrayList<SBContact> arrayList = new ArrayList<>();
        for (int i = 0; i < mLinearListViewContacts.getChildCount(); i++) {
            View view = mLinearListViewContacts.getChildAt(i);
            Object tag = view.getTag();
            if (tag != null && tag instanceof ContactToFillAdapter.ViewHolder) {
                ContactToFillAdapter.ViewHolder viewHolder = (ContactToFillAdapter.ViewHolder) tag;
                SBContact sbContact = viewHolder.contact;
                sbContact.firstName = UIUtils.getText(viewHolder.editTextFirstName);
                sbContact.lastName = UIUtils.getText(viewHolder.editTextLastName);
                arrayList.add(sbContact);
            }
        }
        return arrayList;
    }

    /**
     * Put the most recent contacts at the beginning of the list.
     * 
     * @param sbContacts Contacts to sort.
     */
    private void sortByRecent(List<SBContact> sbContacts) {
        // Collections.sort is stable, so returning 0 for two contacts of the same recency keeps
        // their order and only moves recent ones forward: other X, recent Y, other Z becomes Y, X,
        // Z.
        Collections.sort(sbContacts, new Comparator<SBContact>() {
            @Override
            public int compare(SBContact lhs, SBContact rhs) {
                if (isRecent(lhs) == isRecent(rhs)) {
                    return 0;
                }
                if (isRecent(lhs)) {
                    return -1;
                }
                return 1;
            }
        });
    }

    private boolean showOnlyNonFilledContact() {
        return (mRecipientsToFill != null && !mRecipientsToFill.isEmpty());
    }

    private boolean isRecent(SBContact contact) {
        // Compares by calling equals on each recipient's email, so those emails must not be null;
        // the contact's email may be.
        for (ShareRecipient shareRecipient : mRecipientsToFill) {
            if (shareRecipient.email.equals(contact.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no contacts only the empty message is shown and the adapter keeps its previous content.
     * Unless restoring, the list is filtered or sorted in place, so it must be mutable.
     */
    private void onContactLoaded(List<SBContact> sbContacts, boolean onRestore) {
        if (sbContacts == null || sbContacts.isEmpty()) {
            showEmptyView();
            return;
        } else {
            showListView();
        }
        if (!onRestore) {
            if (showOnlyNonFilledContact()) {
                // Filtering first and then sorting keeps all recent contacts together ahead of the
                // others, matching the two section titles below.
                filterOnlyNonFilled(sbContacts);
                sortByRecent(sbContacts);
            } else {
                Collections.sort(sbContacts, mFilledContactComparator);
            }
        }
        mContactToFillAdapter.populate(sbContacts);
        // The section adapter wraps the plain adapter, which still holds the data; the title for
        // each contact comes from isRecent.
        if (showOnlyNonFilledContact()) {
            SimpleSectionAdapter<SBContact> simpleSectionAdapter = new SimpleSectionAdapter<>(
                    getActivity(), mContactToFillAdapter,
                    R.layout.listitem_contact_to_fill_header, R.id.text,
                    new Sectionizer<SBContact>() {
                        @Override
                        public String getSectionTitleForItem(SBContact instance) {
                            if (isRecent(instance)) {
                                return mRecentContactToFillStr;
                            } else {
                                return mOtherContactToFillStr;
                            }
                        }
                    });
            mLinearListViewContacts.setAdapter(simpleSectionAdapter);
        }
    }

    private void filterOnlyNonFilled(List<SBContact> sbContacts) {
        // Removing through the iterator avoids the ConcurrentModificationException a for-each loop
        // would raise.
        Iterator<SBContact> iterator = sbContacts.iterator();
        while (iterator.hasNext()) {
            final SBContact item = iterator.next();
            if (item.isFilled()) {
                iterator.remove();
            }
        }
    }

    private void findViews() {
        mTextViewMsg = (TextView) findView(R.id.textViewMsg);
        mLinearLayoutEmpty = (LinearLayout) findView(R.id.linearLayoutEmpty);
        mLinearListViewContacts = (LinearListView) findView(R.id.linearListViewContacts);
        mScrollViewContacts = findView(R.id.scrollViewContacts);
    }

    private void showListView() {
        mLinearLayoutEmpty.setVisibility(View.GONE);
        mScrollViewContacts.setVisibility(View.VISIBLE);
    }

    private void showLoadingView() {
        mTextViewMsg.setText(R.string.LOADING);
        mLinearLayoutEmpty.setVisibility(View.VISIBLE);
        mScrollViewContacts.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        mTextViewMsg.setText(R.string.NO_RECIPIENT_TO_FILL);
        mLinearLayoutEmpty.setVisibility(View.VISIBLE);
        mScrollViewContacts.setVisibility(View.GONE);
    }

    /**
     * Builds one editable row per contact from its own copy of the list; each row's ViewHolder
     * records the SBContact it shows, so typed names can be written back.
     */
    public class ContactToFillAdapter extends BaseAdapter {
        class ViewHolder {
            SBContact contact;
            TextView textViewEmail;
            EditText editTextFirstName;
            EditText editTextLastName;
        }

        private final ArrayList<SBContact> mShareContacts = new ArrayList<>();

        public void populate(List<SBContact> sbContacts) {
            // Later changes to the caller's list do not reach the adapter, but the SBContact
            // objects themselves are shared.
            this.mShareContacts.clear();
            this.mShareContacts.addAll(sbContacts);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mShareContacts.size();
        }

        @Override
        public SBContact getItem(int position) {
            return mShareContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable as list items; the name fields inside them still take input.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (convertView == null) {
                result = getActivity().getLayoutInflater().inflate(
                        R.layout.listitem_contact_to_fill, parent, false);
            }
            // A reused row already carries its ViewHolder; a new row gets its views looked up once
            // and stored as its tag.
            ViewHolder viewHolder = (ViewHolder) result.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.textViewEmail = (TextView) result.findViewById(R.id.textViewEmail);
                viewHolder.editTextFirstName = (EditText) result
                        .findViewById(R.id.editTextFirstName);
                viewHolder.editTextLastName = (EditText) result.findViewById(R.id.editTextLastName);
                result.setTag(viewHolder);
            }
            final SBContact item = getItem(position);
            // Binding the contact on every call keeps a reused row tied to the contact it now
            // shows, which getModifiedContacts depends on.
            viewHolder.contact = item;
            if (item != null) {
                viewHolder.textViewEmail.setText(item.email);
                // Null or empty names become empty text, so a reused row does not keep the
                // previous contact's name.
                viewHolder.editTextFirstName
                        .setText(TextUtils.isEmpty(item.firstName) ? "" : item.firstName);
                viewHolder.editTextLastName
                        .setText(TextUtils.isEmpty(item.lastName) ? "" : item.lastName);
            }
            return result;
        }
    }
}
