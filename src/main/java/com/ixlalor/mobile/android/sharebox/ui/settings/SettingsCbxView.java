/*
 * Builds a settings row with a title, an optional explanation and a switch, where tapping anywhere
 * on the row toggles the switch. The constructor reads styled attributes, while onFinishInflate
 * inflates, binds and fills the child layout. The switch accessors need that step to have run.
 */
package com.ixlalor.mobile.android.sharebox.ui.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class SettingsCbxView extends SettingsView implements View.OnClickListener {

	private TextView mTvTitle;
	private TextView mTvExplain;
	private SwitchCompat mSwitch;

	private String mTitleStr;
	private String mExplainStr;
	private boolean mAlreadyInflated;

	public SettingsCbxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readStyles(context, attrs);
		setupUi(context);
		// The row itself is the click listener and forwards each tap to onClick; only this
		// constructor registers it.
		setOnClickListener(this);
	}

	public SettingsCbxView(Context context) {
		super(context);
		setupUi(context);
	}

	/**
	 * Read xml attributes
	 * 
	 * @param attrs
	 */
	private void readStyles(Context context, AttributeSet attrs) {
		// Index 1 holds the title and 0 the explanation, as positions in the generated
		// SettingsCbxView styleable array; an absent attribute gives null.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingsCbxView, 0, 0);
		mTitleStr = typedArray.getString(1);
		mExplainStr = typedArray.getString(0);
		typedArray.recycle();
	}

	private void setupUi(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		TypedArray typedArray = context.obtainStyledAttributes(//
				new int[] { android.R.attr.selectableItemBackground });
		Drawable selectableBackground = typedArray.getDrawable(0);
		typedArray.recycle();
		setBackground(selectableBackground);

		int paddingPx = context.getResources().getDimensionPixelSize(R.dimen.settings_item_padding);
		setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
	}

	@Override
	protected void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_settings_cbx, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		mTvTitle.setText(mTitleStr);
		// A null explanation leaves the explain view's visibility as the layout defines it.
		if (mExplainStr != null) {
			mTvExplain.setVisibility(VISIBLE);
			mTvExplain.setText(mExplainStr);
		}
	}

	private void bindViews() {
		mTvTitle = (TextView) findViewById(R.id.title);
		mTvExplain = (TextView) findViewById(R.id.explain);
		mSwitch = (SwitchCompat) findViewById(R.id.switchc);
	}

	public void setTitle(String title) {
		mTvTitle.setText(title);
	}

	public void setExplain(String explain) {
		mTvExplain.setText(explain);
	}

	public boolean isChecked() {
		return mSwitch.isChecked();
	}

	public void setChecked(boolean checked) {
		mSwitch.setChecked(checked);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		mSwitch.setOnCheckedChangeListener(listener);
	}

	public void setVisible(boolean visible) {
		setVisibility(visible ? VISIBLE : GONE);
	}

	@Override
	public void onClick(View v) {
		// toggle flips the switch's checked state, so a listener passed to
		// setOnCheckedChangeListener also fires for taps on the row, not only for taps on the
		// switch.
		mSwitch.toggle();
	}

}
