/*
 * Linear layout that, after drawing itself, paints a 2 dp vertical bar on its left edge over the
 * middle half of its height, in the bordered list item colour.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class BorderedListItemButton extends LinearLayout {

    private Paint paint = new Paint();

    private int lineWidth = 3;

    public BorderedListItemButton(Context context) {
        super(context);
        initializePaint(context);
        lineWidth = (int) UIUtils.dpToPixel(getContext(), 2f);
    }

    public BorderedListItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePaint(context);
        lineWidth = (int) UIUtils.dpToPixel(getContext(), 2f);
    }

    private void initializePaint(Context context) {
        paint.setColor(context.getResources().getColor(R.color.bordered_list_item_color));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // As a ViewGroup, the layout calls this onDraw only when it is not marked will-not-draw,
        // for example when it has a background. A 60 px tall layout gets a bar from y 15 to 45.
        super.onDraw(canvas);
        final int mg = getHeight() / 4;
        canvas.drawRect(0, mg, lineWidth, getHeight() - mg, paint);
    }
}
