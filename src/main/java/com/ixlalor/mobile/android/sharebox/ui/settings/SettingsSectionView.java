/*
 * Groups settings rows under a title: after inflation, XML children that are SettingsView rows
 * move into the inflated content container. The section draws one line at the top of that
 * container and one along its own bottom edge. setupUi prepares the border paint and onDraw uses
 * it; setWillNotDraw(false) is needed because a LinearLayout skips its own drawing by default.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class SettingsSectionView extends LinearLayout {

	private TextView mTvTitle;
	private ViewGroup mVgContent;

	private Paint mBorderPaint;

	private String mSectionTitleStr;
	private boolean mAlreadyInflated;

	public SettingsSectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyles(context, attrs);
		setupUi();
	}

	public SettingsSectionView(Context context) {
		super(context);
		setupUi();
	}

	/**
	 * Read xml attributes
	 * 
	 * @param attrs
	 */
	private void readStyles(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsSectionView, 0, 0);
		mSectionTitleStr = typedArray.getString(0);
		typedArray.recycle();
	}

	private void setupUi() {
		setOrientation(VERTICAL);
		setWillNotDraw(false);

		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(getContext().getResources().getColor(R.color.settings_border));
		mBorderPaint.setStrokeWidth(1);
	}

	@Override
	protected void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_settings_section, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		mTvTitle.setText(mSectionTitleStr);
		if (containsSettingsView()) {
			// Moves leading SettingsView children until two children remain after them. A child
			// that is not a SettingsView stays where it is.
			int index = 0;
			// Example with children [A row, B text, C row, T, G]: A is removed, leaving four; B is
			// skipped, so index becomes 1; C is removed, leaving three. Then 3 - 1 = 2 stops the
			// loop with [B, T, G].
			while (getChildCount() - index > 2) {
				View child = getChildAt(index);
				if (child instanceof SettingsView) {
					// SettingsView child, move it to the content area
					removeViewAt(index);
					mVgContent.addView(child);
				} else {
					index++;
				}
			}
		}
	}

	private boolean containsSettingsView() {
		for (int i = 0, c = getChildCount(); i < c; i++) {
			if (getChildAt(i) instanceof SettingsView) {
				return true;
			}
		}
		return false;
	}

	private void bindViews() {
		mTvTitle = (TextView) findViewById(R.id.title);
		mVgContent = (ViewGroup) findViewById(R.id.content);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		c.drawLine(0, mVgContent.getTop(), getWidth(), mVgContent.getTop(), mBorderPaint);
		// Subtracting the stroke width keeps the one-pixel line within the view's height at the
		// bottom edge.
		c.drawLine(0, getHeight() - mBorderPaint.getStrokeWidth(), getWidth(), getHeight() - mBorderPaint.getStrokeWidth(), mBorderPaint);
	}
}
