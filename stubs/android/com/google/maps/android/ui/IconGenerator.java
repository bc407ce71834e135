// Stand-in for the Google Maps Android utility library, not served by Maven Central: only the members this app calls.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Draws its content view, at the size it wants, into a marker icon. */
public class IconGenerator {

    private View contentView;

    public IconGenerator(Context context) {
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public Bitmap makeIcon() {
        final int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        contentView.measure(unspecified, unspecified);
        final int width = Math.max(1, contentView.getMeasuredWidth());
        final int height = Math.max(1, contentView.getMeasuredHeight());
        contentView.layout(0, 0, width, height);
        final Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        contentView.draw(new Canvas(icon));
        return icon;
    }
}
