/*
 * Lists the individual items of one transfer kind, each row with a name, an icon, a progress bar
 * and a cancel button. The kind arrives as an enum name in the fragment arguments; without it the
 * activity is finished and updateList does nothing. On every aggregator progress callback the
 * adapter is refilled from TransferCenterAgregator.items, and the screen closes once the list is
 * empty. Only the row at position 0 registers a per-item progress callback, which is throttled and
 * posted to mHandler so its bar moves between full refreshes. onDestroyView removes those
 * callbacks and every pending handler message.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator.OnTransferCenterProgressListener;
import com.ixlalor.mobile.android.sharebox.activity.settings.transfercenter.TransferCenterAgregator.TransferCenterType;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;
import com.ixlalor.mobile.android.sharebox.service.AdvImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists item of a transfercenter service.
 */
public class SettingsTransferCenterServiceFragment extends MainActivityFragment
        implements OnTransferCenterProgressListener {

    /**
     * Argument key that SettingsTransferCenterFragment fills with TransferCenterType.name(); a
     * value that matches no constant makes valueOf throw.
     */
    public static final String BUNDLE_TRANSERTYPE = "BUNDLE_TRANSERTYPE";
    private TransferCenterServiceItemAdapter mTransferCenterServiceItemAdapter;
    private TransferCenterAgregator mTransferCenterAgregator;
    private AdvImageLoader mAdvImageLoader;
    private ListView mListView;
    private TransferCenterType mTransferCenterType;
    private Handler mHandler = new Handler();

    public SettingsTransferCenterServiceFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindServices();
        final Bundle args = getArguments();
        if (args != null && args.containsKey(BUNDLE_TRANSERTYPE)) {
            mTransferCenterType = TransferCenterType.valueOf(args.getString(BUNDLE_TRANSERTYPE));
        } else {
            // Finishing leaves mTransferCenterType null, which makes updateList return early while
            // the activity closes.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_transfer_center_service, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        this.mTransferCenterAgregator.addOnTransferCenterProgressListener(this);
        mTransferCenterServiceItemAdapter = new TransferCenterServiceItemAdapter();
        mListView.setAdapter(mTransferCenterServiceItemAdapter);
        // First fill; if the kind has no items right now, the activity finishes at once.
        updateList();
    }

    private void bindViews() {
        this.mListView = (ListView) findView(R.id.list);
    }


    private void bindServices() {
        final ShareBoxApplication app = getShareBoxApplication();
        this.mTransferCenterAgregator = app.getTransferCenterAgregator();
        this.mAdvImageLoader = app.getAdvImageLoader();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mTransferCenterAgregator.removeOnTransferCenterProgressListener(this);
        // Detaches each shown item's progress callback so items held by the aggregator stop
        // posting work for this destroyed layout.
        for (TransferCenterServiceItemObservable item : mTransferCenterServiceItemAdapter.mItems) {
            item.removeOnProgressCallback();
        }
        // A null token removes every pending runnable, including progress updates already posted
        // but not yet run.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTransferProgress() {
        updateList();
    }

    private void updateList() {
        if (mTransferCenterType == null) {
            return;
        }
        mTransferCenterServiceItemAdapter.populate(mTransferCenterAgregator.items(mTransferCenterType));
        // An empty list, for example after the last item finishes or is cancelled, closes the
        // screen.
        if (mTransferCenterServiceItemAdapter.isEmpty()) {
            getActivity().finish();
        }
    }

    private class TransferCenterServiceItemAdapter extends BaseAdapter {

        private MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
        private List<TransferCenterServiceItemObservable> mItems = new ArrayList<>();

        TransferCenterServiceItemAdapter() {
        }

        /**
         * Copies the references into the adapter's own list, so later changes to the aggregator's
         * list are not shown until the next populate.
         */
        void populate(final List<TransferCenterServiceItemObservable> items) {
            mItems.clear();
            mItems.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(final int position) {
            //No click (enable) for item
            return false;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public TransferCenterServiceItemObservable getItem(final int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // The id comes from the item's hashCode, so two items with equal hash codes share an
            // id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A new row is inflated and its child views are looked up once into a ViewHolder kept
            // in the tag; a recycled row reuses that holder.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_transfercenterservice_item,
                                 parent, false);

                final ViewHolder holder = new ViewHolder();
                holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                holder.buttonCancel = (ImageButton) convertView.findViewById(R.id.buttonCancel);

                convertView.setTag(holder);
            }

            final TransferCenterServiceItemObservable item = getItem(position);
            if (item != null) {
                final ViewHolder holder = (ViewHolder) convertView.getTag();

                //Remove old item callback
                item.removeOnProgressCallback();
                // The bar's tag holds the item this recycled row last listened to; clearing both
                // that item and the new one stops a stale row from redrawing.
                TransferCenterServiceItemObservable oldItem = (TransferCenterServiceItemObservable) holder.progressBar.getTag();
                if (oldItem != null) {
                    oldItem.removeOnProgressCallback();
                }

                // Only listen to the item callback for the first item.
                holder.progressBar.setTag(null);
                // Only position 0 gets a live callback, stored in the bar's tag so the next reuse
                // of this row can detach it; other rows change only when the list is rebuilt.
                if (position == 0) {
                    //Add new item callback
                    holder.progressBar.setTag(item);
                    item.setOnProgressChangedCallback(new Runnable() {
                        // Throttle: the first call always runs, and later calls within 500 ms of
                        // the last one that ran are dropped. Example: calls at 1000, 1300 and 1600
                        // ms run at 1000 and 1600 only.
                        int REPEAT_TIMER = 500; //Minimum time between forced refresh
                        long mLastTimeFired = 0;

                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            if (mLastTimeFired != 0) {
                                if (currentTime - mLastTimeFired < REPEAT_TIMER) {
                                    return;
                                }
                            }
                            mLastTimeFired = currentTime;

                            // Posting through mHandler runs the bar update on the thread that
                            // created the handler and lets onDestroyView discard updates that are
                            // still pending.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgressBar(item, holder.progressBar);
                                }
                            });
                        }
                    });
                }

                final String name = item.name();

                holder.textViewName.setText(ItemUtils.colorizeFileName(getActivity(), name, false));

                //Cancel button
                holder.buttonCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Cancels this single item, unlike the transfer center screen's cancel
                        // button, which cancels the whole kind.
                        mTransferCenterAgregator.cancel(mTransferCenterType, item);
                    }
                });

                //Progressbar
                updateProgressBar(item, holder.progressBar);

                final String itemExtension = ItemUtils.getItemExtension(name);
                // getMimeTypeFromExtension returns null for an unknown extension; the name and
                // this type pick the fallback icon that displayImage receives with the thumbnail
                // uri.
                final String mimeType = mMimeTypeMap.getMimeTypeFromExtension(itemExtension);
                mAdvImageLoader.displayImage(item.thumbnailUri(), item, holder.imageViewIcon,
                        ItemUtils.getItemIconResource(name, mimeType, true), false, true);
            }
            return convertView;
        }

        private void updateProgressBar(final TransferCenterServiceItemObservable item, final ProgressBar progressBar) {
            // progress() is treated as a fraction scaled by the bar's maximum: 0.25 on a bar with
            // max 100 sets 25.
            progressBar.setProgress((int) (item.progress() * progressBar.getMax()));

        }

        private class ViewHolder {
            private ImageView imageViewIcon;
            private TextView textViewName;
            private ProgressBar progressBar;
            private ImageButton buttonCancel;
        }
    }
}
