/*
 * Draws a filled, antialiased circle centred in the view. Its radius and color come from the
 * PointView styleable attributes at construction. The preferred size is the circle's diameter,
 * limited by what the parent's measure spec allows.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.ixlalor.mobile.android.sharebox.R;

public class PointView extends View {
	/**
	 * Defaults of 10 pixels and black, kept when the attribute is absent.
	 */
	private int mPointRadius = 10;
	private int mPointColor = Color.BLACK;

	private Paint mPaint;

	public PointView(Context context) {
		this(context, null);
	}

	public PointView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Attributes must be read before initPaint, because the paint takes its color from
		// mPointColor.
		readStyleParameters(context, attrs);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setColor(mPointColor);
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
	}

	private void readStyleParameters(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PointView);
		try {
			// Index 1: point radius, index 0: point color
			mPointRadius = a.getDimensionPixelSize(1, 10);
			mPointColor = a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The wanted size is the diameter; radius 10 gives 20x20, which an UNSPECIFIED spec keeps
		// and an AT_MOST 15 cuts to 15.
		int measuredWidth = mPointRadius * 2;
		int measuredHeight = mPointRadius * 2;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == MeasureSpec.EXACTLY) {
			// Must be this size
			measuredWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			measuredWidth = Math.min(measuredWidth, widthSize);
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			// Must be this size
			measuredHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			// Can't be bigger than...
			measuredHeight = Math.min(measuredHeight, heightSize);
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius is not reduced to fit, so a view measured smaller than the diameter clips the
		// circle at its edges.
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, mPointRadius, mPaint);
	}
}
