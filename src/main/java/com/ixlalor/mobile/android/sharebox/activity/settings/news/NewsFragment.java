/*
 * Shows the changelog as a read-only list. After the view is created, the list gets a NewsAdapter
 * that reads versions straight from the static ChangelogSource.sVersions list. Each row shows one
 * version and its entries, with each entry's string resource rendered as a dash-prefixed line.
 */
package com.ixlalor.mobile.android.sharebox.activity.settings.news;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.main.MainActivityFragment;
import com.ixlalor.mobile.android.sharebox.model.ChangelogSource;

public class NewsFragment extends MainActivityFragment {

    private ListView listViewNews;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listViewNews = findView(R.id.listViewNews);
        initializeListViewNews();
    }

    private void initializeListViewNews() {
        final NewsAdapter adapter = new NewsAdapter();
        listViewNews.setAdapter(adapter);
    }

    /**
     * Rows follow ChangelogSource.sVersions by position. The adapter keeps no copy, so rebuilt
     * rows reflect whatever that list holds at that time.
     */
    public class NewsAdapter extends BaseAdapter {

        /**
         * Shared scratch buffer for row text. It is reset with setLength(0) before each row so
         * that text from earlier rows never carries over.
         */
        private StringBuilder mBuilder = new StringBuilder();

        @Override
        public int getCount() {
            return ChangelogSource.sVersions.size();
        }

        @Override
        public ChangelogSource.ChangelogVersion getItem(final int position) {
            return ChangelogSource.sVersions.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public boolean isEnabled(final int position) {
            // Every row is disabled, so no row can be clicked or selected.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_news, parent, false);
            }

            // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when
            // a row view is first inflated.
            ViewHolder tag = (ViewHolder) convertView.getTag();
            if (tag == null) {
                tag = new ViewHolder();
                tag.tvNews = (TextView) convertView.findViewById(R.id.news);
                tag.tvVersion = (TextView) convertView.findViewById(R.id.version);
                convertView.setTag(tag);
            }

            final ChangelogSource.ChangelogVersion item = getItem(position);
            if (item != null) {
                tag.tvVersion.setText(item.version);

                mBuilder.setLength(0);
                for (final ChangelogSource.ChangelogEntry changelogEntry : item.entries) {
                    mBuilder.append("- ").append(getString(changelogEntry.textId)).append("\n");
                }
                // Drops the newline after the last entry: two entries build "- A\n- B\n", which is
                // trimmed to "- A\n- B".
                mBuilder.setLength(mBuilder.length() - 1);

                tag.tvNews.setText(mBuilder.toString());
            }

            return convertView;
        }

        class ViewHolder {
            TextView tvNews, tvVersion;
        }
    }

}
