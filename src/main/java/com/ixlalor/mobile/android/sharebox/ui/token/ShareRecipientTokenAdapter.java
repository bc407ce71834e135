/*
 * Adapts a list of share recipients to token chips. Each chip shows the recipient's name and a
 * remove icon. Typed text becomes a recipient only when it trims to a valid email and the optional
 * count cap has not been reached. Every add, whether it comes through tokenize or a direct call,
 * is reported to the single registered listener with true. A removal made through a chip's icon is
 * reported with false.
 */
package com.ixlalor.mobile.android.sharebox.ui.token;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;
import com.ixlalor.mobile.android.sharebox.utils.PopupUtils;

import java.util.List;

public class ShareRecipientTokenAdapter extends TokenAdapter<ShareRecipient> {

    public interface OnShareRecipientsHasChangedListener {
        void onShareRecipientsHasChanged(ShareRecipient recipient, boolean isAdded);
    }

    private OnShareRecipientsHasChangedListener mOnShareRecipientsHasChangedListener;

    /**
     * A value of -1 means no cap. Any other value makes tokenize refuse once getCount reaches it:
     * with a cap of 3 and three recipients, a fourth valid email is refused with a toast.
     */
    private int mMaxRecipientCount = -1;

    public ShareRecipientTokenAdapter(Context context) {
        super(context);
    }

    public ShareRecipientTokenAdapter(Context context, List<ShareRecipient> recipients, int maxRecipientCount) {
        super(context, recipients);
        this.mMaxRecipientCount = maxRecipientCount;
    }

    public void setMaxRecipientCount(int maxRecipientCount) {
        mMaxRecipientCount = maxRecipientCount;
    }

    public void setOnShareRecipientsHasChangedListener(
            OnShareRecipientsHasChangedListener onRecipientsHasChangedListener) {
        mOnShareRecipientsHasChangedListener = onRecipientsHasChangedListener;
    }

    private void fireOnShareRecipientsHasChanged(ShareRecipient recipient, boolean isAdded) {

        if (mOnShareRecipientsHasChangedListener != null) {
            mOnShareRecipientsHasChangedListener.onShareRecipientsHasChanged(recipient, isAdded);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShareRecipient recipient = getItem(position);
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.view_recipient_token, parent, false);
        }

        TextView labelView = (TextView) view.findViewById(R.id.txtViewLabel);
        labelView.setText(ShareUtils.getRecipientName(recipient));

        View deleteIcon = view.findViewById(R.id.imageViewRemove);
        // The click handler is set on every bind, so a recycled view drops the handler of its
        // earlier recipient and removes the one captured here.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remove(recipient);
                // The removal runs before the notification, so the listener sees the adapter
                // without this recipient.
                fireOnShareRecipientsHasChanged(recipient, false);
            }
        });

        return view;
    }

    @Override
    public boolean isValidToken(String token) {
        // Trimming matches tokenize, so surrounding spaces alone never make a token invalid.
        final String email = token.trim();
        return com.ixlalor.mobile.android.sharebox.utils.TextUtils.isValidEmail(email);
    }

    @Override
    public boolean tokenize(String token) {
        final String emailTrimmed = token.trim();
        // The checks run in order. Empty text is refused silently, an invalid email shows a toast
        // naming it, and a full list shows the cap toast. Only the last branch adds a recipient
        // and leaves this true.
        boolean isValid = true;

        if (TextUtils.isEmpty(emailTrimmed)) {
            isValid = false;
        } else if (!com.ixlalor.mobile.android.sharebox.utils.TextUtils.isValidEmail(emailTrimmed)) {
            isValid = false;
            PopupUtils.showToast(context,
                    context.getString(R.string.RECIPIENT_EMAIL_INVALID, emailTrimmed));
        } else if (mMaxRecipientCount != -1 && getCount() >= mMaxRecipientCount) {
            isValid = false;
            PopupUtils.showToast(context, R.string.MAX_RECIPIENT_COUNT_REACHED);

        } else {
            ShareRecipient newRecipient = new ShareRecipient();
            // The trimmed token is stored, so the recipient's email matches the text validated above.
            newRecipient.email = emailTrimmed;
            // This goes through the overridden add, so the listener hears of the new recipient.
            add(newRecipient);
        }

        return isValid;
    }

    @Override
    public void add(ShareRecipient recipient) {
        super.add(recipient);
        // The superclass add has already notified data observers, so the change listener runs
        // after the chip views are rebuilt.
        fireOnShareRecipientsHasChanged(recipient, true);
    }
}
