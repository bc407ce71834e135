/*
 * Shows a list of FAQ questions and, when one is tapped, switches a ViewSwitcher to that
 * question's answer while the action bar shows the question as its title. Two index-aligned arrays
 * of string resource ids supply the questions and the answers. The adapter renders the questions,
 * and the click handler reads both arrays at the tapped position. The isAnswerMode and
 * itemPosition fields record which view is showing, so back and home presses can return to the
 * list and a rebuilt view can reopen the same answer.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.faq;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;

/**
 * Fragment to the FAQ Activity. Manages the list of questions/answers.
 *
 */
public class FaqFragment extends MainActivityFragment {

    private ListView listViewFaq;
    private TextView textViewAnswer;
    private ViewSwitcher viewSwitcher;
    /**
     * True while the answer view is showing. It is set on item click and cleared by onBackPressed,
     * and the hosting activity reads it through isAnswerMode() to decide whether home should
     * finish.
     */
    private boolean isAnswerMode;
    /**
     * Last tapped list position, kept so onViewCreated can reopen that answer when the view is
     * rebuilt on this same fragment instance.
     */
    private int itemPosition;

    /**
     * Question title resource ids; entry i must match entry i in faqAnswerIds, because clicks
     * index both arrays with the same list position and the list length comes from this array (15
     * entries each).
     */
    private final int[] faqQuestionIds = {R.string.FAQ_NO_VALIDATION_EMAIL_TITLE, R.string.FAQ_ACCOUNT_BLOCKED_TITLE,
            R.string.FAQ_HOW_TO_MODIFY_PASSWORD_TITLE, R.string.FAQ_HOW_TO_DISCONNECT_APP_TITLE,
            R.string.FAQ_HOW_TO_ADD_FILES_TITLE, R.string.FAQ_HOW_TO_DOWNLOAD_FILES_TITLE,
            R.string.FAQ_HOW_TO_CREATE_SHARE_LINK_TITLE, R.string.FAQ_HOW_TO_CREATE_SHARE_BY_MAIL_TITLE,
            R.string.FAQ_HOW_TO_DELETE_FILES_TITLE, R.string.FAQ_CAN_DOWNLOAD_FILES_ON_MOBILE_TITLE,
            R.string.FAQ_HOW_TO_PROTECT_SHARES_TITLE, R.string.FAQ_HOW_TO_DISABLE_SHARE_TITLE,
            R.string.FAQ_WHERE_DATA_ARE_STORED_TITLE, R.string.FAQ_WHAT_IS_CIPHER_KEY_TITLE,
            R.string.FAQ_PASSWORD_FORGOTTEN_TITLE};
    private final int[] faqAnswerIds = {R.string.FAQ_NO_VALIDATION_EMAIL_VALUE, R.string.FAQ_ACCOUNT_BLOCKED_VALUE,
            R.string.FAQ_HOW_TO_MODIFY_PASSWORD_VALUE, R.string.FAQ_HOW_TO_DISCONNECT_APP_VALUE,
            R.string.FAQ_HOW_TO_ADD_FILES_VALUE, R.string.FAQ_HOW_TO_DOWNLOAD_FILES_VALUE,
            R.string.FAQ_HOW_TO_CREATE_SHARE_LINK_VALUE, R.string.FAQ_HOW_TO_CREATE_SHARE_BY_MAIL_VALUE,
            R.string.FAQ_HOW_TO_DELETE_FILES_VALUE, R.string.FAQ_CAN_DOWNLOAD_FILES_ON_MOBILE_VALUE,
            R.string.FAQ_HOW_TO_PROTECT_SHARES_VALUE, R.string.FAQ_HOW_TO_DISABLE_SHARE_VALUE,
            R.string.FAQ_WHERE_DATA_ARE_STORED_VALUE, R.string.FAQ_WHAT_IS_CIPHER_KEY_VALUE,
            R.string.FAQ_PASSWORD_FORGOTTEN_VALUE};

    public FaqFragment() {
        // Empty constructor required for fragment subclasses
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_faq, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews();
        initializeListViewFaq();
        // The fields outlive the view, so if an answer was open when the old view was destroyed,
        // replaying the click puts the fresh ViewSwitcher back on the answer child.
        if (isAnswerMode) {
            listViewFaq(itemPosition);
        }
    }

    private void bindViews() {
        listViewFaq = (ListView) findView(R.id.listViewFaq);
        textViewAnswer = (TextView) findView(R.id.textViewAnswer);
        viewSwitcher = (ViewSwitcher) findView(R.id.viewSwitcher);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent class gets the item first; only the home button is handled here, and other
        // items return false so the activity can process them.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onMenuHome();
        } else {
            return false;
        }

        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press: clears the answer, restores the FAQ title and flips back to the
        // list; returning true tells the activity to skip its own back handling.
        if (isAnswerMode) {
            textViewAnswer.setText(""); //$NON-NLS-1$
            getSupportActionBar().setTitle(R.string.FAQ);
            viewSwitcher.showPrevious();
            isAnswerMode = false;
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    public boolean isAnswerMode() {
        return isAnswerMode;
    }

    /**
     * Event method when home action bar is pressed.
     */
    private void onMenuHome() {
        // In answer mode, home acts like back and returns to the list; from the list it closes the
        // hosting activity.
        if (isAnswerMode) {
            onBackPressed();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Listener for list view click.
     */
    private void listViewFaq(int itemPosition) {
        this.itemPosition = itemPosition;

        // Answer resource id for the tapped row. Each answer string is a format with one argument:
        // the WEBSITE string for the no-validation-email answer and APP_NAME for the others. For
        // example, position 0 selects FAQ_NO_VALIDATION_EMAIL_VALUE and fills it with WEBSITE.
        final int question_id = faqAnswerIds[itemPosition];
        final String answer = String.format(getString(question_id),
                (question_id == R.string.FAQ_NO_VALIDATION_EMAIL_VALUE ? getString(R.string.WEBSITE)
                        : getString(R.string.APP_NAME)));

        // Question titles are also formats, filled with APP_NAME, and become the action bar title
        // while the answer is shown.
        final String title = String.format(getString(faqQuestionIds[itemPosition]), getString(R.string.APP_NAME));

        getSupportActionBar().setTitle(title);
        textViewAnswer.setText(answer);
        // The flag is set together with the switch to the answer child; onBackPressed relies on it
        // to undo exactly these steps.
        isAnswerMode = true;
        viewSwitcher.showNext();
    }

    private void initializeListViewFaq() {
        listViewFaq.setAdapter(new FaqItemsAdapter());
        listViewFaq.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                listViewFaq(position);
            }
        });
    }

    /**
     * The {@link FaqItemsAdapter} manages items on the FAQ list view.
     *
     */
    public class FaqItemsAdapter extends BaseAdapter {

        /**
         * Caches the row's title view in the row's tag so findViewById runs once per inflated row
         * rather than on every bind.
         */
        private class ViewHolder {
            TextView textViewTitle;
        }

        @Override
        public int getCount() {
            // Row count follows the question array, so the answer array must be at least as long
            // for clicks to index it.
            return faqQuestionIds.length;
        }

        @Override
        public String getItem(int position) {
            // Builds a row's display text by formatting its question string with one argument,
            // chosen by the same comparison used for answers.
            return String.format(getString(faqQuestionIds[position]), (faqQuestionIds[position] == R.string.FAQ_NO_VALIDATION_EMAIL_VALUE ? getString(R.string.WEBSITE)
                    : getString(R.string.APP_NAME)));
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, since the arrays are final and the rows never change.
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows arrive as convertView, and only a fresh row is inflated; the null
            // parent means no layout params from the list are applied at inflation.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_faq_item, null);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.textViewTitle = (TextView) convertView.findViewById(com.ixlalor.picsbox.R.id.textViewTitle);
                convertView.setTag(viewHolder);
            }

            String item = getItem(position);
            if (item != null) {
                viewHolder.textViewTitle.setText(item);
            }
            return convertView;
        }
    }
}
