/*
 * Image view that drops the layout requests raised while a bitmap is being set, so that swapping
 * bitmaps redraws without measuring the view tree again.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class FastImageView extends AppCompatImageView {

    private boolean mMakeRequestLayout = true;

    public FastImageView(Context context) {
        super(context);
    }

    public FastImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The flag is cleared only during this call. Any other image setter still requests layout
        // as usual.
        mMakeRequestLayout = false;
        super.setImageBitmap(bitmap);
        mMakeRequestLayout = true;
    }

    @Override
    public void requestLayout() {
        if (mMakeRequestLayout) {
            super.requestLayout();
        }
    }

}
