/*
 * Image view that draws its image and then a vertical bar on its left edge over the middle half of
 * its height. The bar uses the bordered list item colour and is 2 dp wide.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class BorderedImageView extends AppCompatImageView {

    private Paint paint = new Paint();

    private int lineWidth = 3;

    public BorderedImageView(Context context) {
        super(context);
        initializePaint(context);
    }

    public BorderedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePaint(context);
    }

    public BorderedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializePaint(context);
    }

    private void initializePaint(Context context) {
        paint.setColor(context.getResources().getColor(R.color.bordered_list_item_color));
        // Converts 2 dp to pixels; the result replaces the initial 3 in every constructor.
        lineWidth = (int) UIUtils.dpToPixel(getContext(), 2f);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A quarter of the height is left above and below the bar; a 40 px view gets a bar from y
        // 10 to 30.
        final int mg = getHeight() / 4;
        canvas.drawRect(0, mg, lineWidth, getHeight() - mg, paint);
    }
}
