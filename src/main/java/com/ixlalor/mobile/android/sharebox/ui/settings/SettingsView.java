/*
 * Base class for settings rows: it draws a divider along the bottom of each row, inset on both
 * sides by the row padding dimension, in the shared border color.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixlalor.mobile.android.sharebox.R;

public class SettingsView extends LinearLayout {


	public static final float BORDER_WIDTH = 1.0f;
	private int mBorderPadding;
	private Paint mBorderPaint;
	private Boolean mIsLast = null;

	public SettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SettingsView(Context context) {
		super(context);
		init();
	}


	private void init() {
		mBorderPadding = getContext().getResources().getDimensionPixelSize(R.dimen.settings_item_padding);
		// Without this, LinearLayout would skip onDraw and the divider would never appear.
		setWillNotDraw(false);
		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(BORDER_WIDTH);
		mBorderPaint.setColor(getContext().getResources().getColor(R.color.settings_border));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}


	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// The line runs from mBorderPadding to the width minus mBorderPadding and sits one stroke
		// width above the bottom so it stays within the view.
		c.drawLine(mBorderPadding, getHeight() - mBorderPaint.getStrokeWidth(), getWidth() - mBorderPadding, getHeight() - mBorderPaint.getStrokeWidth(), mBorderPaint);
	}

}
