/*
 * Fills list rows from a search-result cursor. Each row's "json" column is parsed into an Item
 * through the application's shared JsonTransformer, and the item's icon, name and file details are
 * written into the row layout. newView only inflates a row. bindView fills it, and may run again
 * on a recycled row, so each field is set on every bind, including to empty when parsing fails.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ShareBoxApplication;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformerException;
import com.ixlalor.mobile.android.sharebox.model.utils.ItemUtils;

public class SearchItemCursorAdapter extends CursorAdapter {

    private final JsonTransformer mJsonTransformer;

    public SearchItemCursorAdapter(final Context context, final Cursor cursor) {
        super(context, cursor);
        final ShareBoxApplication application = (ShareBoxApplication) context.getApplicationContext();
        // The application context must be a ShareBoxApplication, or this cast throws
        // ClassCastException.
        mJsonTransformer = application.getJsonTransformer();
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        final LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing parent with attachToRoot false lets the row's layout params resolve against the
        // list, while the adapter's list attaches the view itself.
        return mLayoutInflater.inflate(R.layout.listitem_search_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        try {
            // The anonymous TypeToken subclass keeps the target type Item available to the
            // transformer at run time.
            final Item item = mJsonTransformer.transform(cursor.getString(cursor.getColumnIndex("json")),
                    new TypeToken<Item>() {
                    });

            final ImageView view_icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            view_icon.setImageResource(ItemUtils.getItemIconResource(item));

            final TextView view_name = (TextView) view.findViewById(R.id.textViewName);
            view_name.setText(item.name);

            final TextView view_details = (TextView) view.findViewById(R.id.textViewDetail);
            view_details.setText(ItemUtils.fileDetails(context, item));
        } catch (final JsonTransformerException e) {
            // unreadable entry: the row is shown empty
            ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageDrawable(null);
            ((TextView) view.findViewById(R.id.textViewName)).setText(null);
            ((TextView) view.findViewById(R.id.textViewDetail)).setText(null);
        }
    }

}
