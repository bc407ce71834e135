/*
 * Backs the recipients ListView with a mutable in-memory list that the activity fills through
 * populate, add and remove, each of which calls notifyDataSetChanged. Each row shows the
 * recipient's name, email and last access status, plus a delete button that forwards to the
 * registered listener. Rows are disabled, so the delete button is the only thing that reacts to
 * taps. Views are recycled with a ViewHolder kept in the view tag.
 */
package com.ixlalor.mobile.android.sharebox.activity.share;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;
import com.ixlalor.mobile.android.sharebox.model.utils.ShareUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ShareRecipientsAdapter extends BaseAdapter {

	public interface ShareRecipientActionsListener {
		void onDeleteShareRecipient(ShareRecipient sr);
	}

	/**
	 * Date and time formats follow the user's locale settings from the context and are built once
	 * per adapter.
	 */
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	private Activity context;
	private List<ShareRecipient> recipients;
	private ShareRecipientActionsListener actionsListener;

	public ShareRecipientsAdapter(Activity context) {
		this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		this.context = context;
		this.recipients = new ArrayList<ShareRecipient>();
	}

	/**
	 * Linear scan that matches on email alone; the activity uses it to reject duplicate
	 * recipients.
	 */
	public boolean containsEmail(ShareRecipient sr) {
		for (ShareRecipient srOfList : recipients) {
			if (srOfList.email.equals(sr.email))
				return true;
		}
		return false;
	}

	public void setShareRecipientActionsListener(ShareRecipientActionsListener l) {
		this.actionsListener = l;
	}

	public List<ShareRecipient> getRecipients() {
		// Returns the live list, so changes made through it bypass notifyDataSetChanged.
		return recipients;
	}

	public void add(ShareRecipient recipient) {
		// New recipients are inserted at the top of the list.
		recipients.add(0, recipient);
		notifyDataSetChanged();
	}

	public void remove(ShareRecipient sr) {
		recipients.remove(sr);
		notifyDataSetChanged();
	}

	public void populate(List<ShareRecipient> recipientList) {
		// Clearing first makes populate replace the contents rather than append to them.
		recipients.clear();
		recipients.addAll(recipientList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return recipients.size();
	}

	@Override
	public ShareRecipient getItem(int position) {
		return recipients.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids change whenever the list changes.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so taps on a row do nothing; only its delete button responds.
		return false;
	}

	@Override
	public View getView(int position, View view, final ViewGroup parent) {
		if (view == null) {
			view = context.getLayoutInflater().inflate(R.layout.listitem_share_recipient, parent, false);
		}
		// A recycled view already carries its holder; a newly inflated one gets a holder built and
		// stored in its tag.
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.textViewDetail = (TextView) UIUtils.findViewById(view, R.id.textViewDetail);
			viewHolder.textViewName = (TextView) UIUtils.findViewById(view, R.id.textViewName);
			viewHolder.textViewAccess = (TextView) UIUtils.findViewById(view, R.id.textViewAccess);
			viewHolder.deleteButton = UIUtils.findViewById(view, R.id.buttonDelete);
			view.setTag(viewHolder);
		}

		final ShareRecipient shareRecipient = recipients.get(position);
		if (shareRecipient != null) {
			viewHolder.textViewName.setText(ShareUtils.getRecipientName(shareRecipient));
			viewHolder.textViewDetail.setText(shareRecipient.email);
			// The email appears as a separate detail line only when a first or last name is set.
			viewHolder.textViewDetail
			.setVisibility(TextUtils.isEmpty(shareRecipient.firstName) && TextUtils.isEmpty(shareRecipient.lastName) ? View.GONE
					: View.VISIBLE);
			viewHolder.textViewAccess.setVisibility(shareRecipient.accessed || shareRecipient.linked ? View.VISIBLE : View.GONE);
			String accessTime = "";
			// A linked recipient shows the imported text even if it was also accessed; with
			// neither flag set, the text is empty and hidden.
			if (shareRecipient.linked)
				accessTime = context.getString(R.string.SHARE_IMPORTED_THE,
						dateFormat.format(shareRecipient.lastAccessDate), timeFormat.format(shareRecipient.lastAccessDate));
			else
				if (shareRecipient.accessed)
					accessTime = context.getString(R.string.SHARE_SEEN_THE,
							dateFormat.format(shareRecipient.lastAccessDate),
							timeFormat.format(shareRecipient.lastAccessDate));
			viewHolder.textViewAccess.setText(accessTime);

			// The listener is set again on every bind, so a recycled button always refers to the
			// recipient currently in its row.
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (actionsListener != null)
						actionsListener.onDeleteShareRecipient(shareRecipient);
				}
			});
		}

		return view;
	}

	private class ViewHolder {
		TextView textViewDetail;
		TextView textViewName;
		TextView textViewAccess;
		View deleteButton;
	}
}
