/*
 * Image button that, after its normal drawing, paints a vertical bar on its left edge. The bar
 * covers the middle half of the height, uses the bordered list item colour and is 2 dp wide.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class BorderedImageButton extends AppCompatImageButton {

    public static final int DEFAULT_LINE_WIDTH = 2;

    private Paint mPaint = new Paint();

    /**
     * The initial 3 is replaced in both constructors by DEFAULT_LINE_WIDTH converted from dp to
     * pixels.
     */
    private int mLineWidth = 3;

    public BorderedImageButton(Context context) {
        super(context);
        initializePaint(context);
        mLineWidth = (int) UIUtils.dpToPixel(getContext(), DEFAULT_LINE_WIDTH);
    }

    public BorderedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializePaint(context);
        mLineWidth = (int) UIUtils.dpToPixel(getContext(), DEFAULT_LINE_WIDTH);
    }

    private void initializePaint(Context context) {
        mPaint.setColor(context.getResources().getColor(R.color.bordered_list_item_color));
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Leaves a margin of a quarter of the height above and below the bar; for a 48 px button
        // the bar spans y 12 to 36.
        final int mg = getHeight() / 4;
        canvas.drawRect(0, mg, mLineWidth, getHeight() - mg, mPaint);
    }
}
