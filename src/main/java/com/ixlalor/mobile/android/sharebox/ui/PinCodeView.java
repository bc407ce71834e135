/*
 * Entry panel for a four-digit PIN. After inflation, each keypad button gets a click handler that
 * acts on the button's tag: digit keys fill the first empty field, BACK clears the last filled
 * one, and CANCEL notifies the listener. After each press, if no field is empty, the four texts
 * are joined and passed to onCompletePinCodeView. clear empties the fields for another attempt.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class PinCodeView extends LinearLayout {
	public interface PinCodeViewListener {
		void onCompletePinCodeView(String pinCode);

		void onCancelPinCodeView();
	}

	/**
	 * Tags that mark the special keys in the keypad layout. Any other tag is taken as the digit
	 * text and cast to String when written.
	 */
	private static final String BACK = "BACK";
	private static final String CANCEL = "CANCEL";

	/**
	 * Keeps the layout from being inflated and wired a second time if onFinishInflate runs again.
	 */
	private boolean mAlreadyInflated = false;
	private LinearLayout linearLayoutPinKeyboard;
	private EditText editText1;
	private EditText editText2;
	private EditText editText3;
	private EditText editText4;
	private PinCodeViewListener listener;
	private TextView textViewTitle;

	public PinCodeView(Context context) {
		this(context, null);
	}

	public PinCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		if (!mAlreadyInflated) {
			mAlreadyInflated = true;
			inflate(getContext(), R.layout.view_pincode, this);
			bindViews();
			init();
		}
		super.onFinishInflate();
	}

	private void init() {
		// In the layout editor preview the keys are left without click handlers.
		if (isInEditMode()) {
			return;
		}

		initializeGridLayoutPinKeyboard();
	}

	private void bindViews() {
		editText3 = UIUtils.findViewById(this, R.id.editText3);
		editText2 = UIUtils.findViewById(this, R.id.editText2);
		editText1 = UIUtils.findViewById(this, R.id.editText1);
		editText4 = UIUtils.findViewById(this, R.id.editText4);
		linearLayoutPinKeyboard = UIUtils.findViewById(this, R.id.linearLayoutPinKeyboard);
		textViewTitle = UIUtils.findViewById(this, com.ixlalor.picsbox.R.id.textViewTitle);
	}

	/**
	 * Works only after onFinishInflate has bound the views; before that textViewTitle is null.
	 */
	public void setTitle(int resId) {
		textViewTitle.setText(resId);

	}

	public void clear() {
		editText1.setText("");
		editText2.setText("");
		editText3.setText("");
		editText4.setText("");
	}

	/**
	 * Fields fill from first to fourth, so the first empty field in that order is the next slot.
	 * It returns null once all four hold a digit.
	 */
	private EditText getNextEditText() {
		if (UIUtils.isEmpty(editText1)) {
			return editText1;
		} else if (UIUtils.isEmpty(editText2)) {
			return editText2;
		} else if (UIUtils.isEmpty(editText3)) {
			return editText3;
		} else if (UIUtils.isEmpty(editText4)) {
			return editText4;
		}
		return null;

	}

	/**
	 * Scans from the fourth field back, so BACK removes the most recent digit. It returns null
	 * when all fields are empty, and then the press does nothing.
	 */
	private EditText getLastFilledEditText() {
		if (!UIUtils.isEmpty(editText4)) {
			return editText4;
		} else if (!UIUtils.isEmpty(editText3)) {
			return editText3;
		} else if (!UIUtils.isEmpty(editText2)) {
			return editText2;
		} else if (!UIUtils.isEmpty(editText1)) {
			return editText1;
		} else {
			return null;
		}
	}

	public void hideCancelButton() {
		// Each keypad child is cast to a LinearLayout row, so keys must sit exactly one level
		// below linearLayoutPinKeyboard.
		for (int i = 0; i < linearLayoutPinKeyboard.getChildCount(); i++) {
			final LinearLayout linearLayoutRow = (LinearLayout) linearLayoutPinKeyboard.getChildAt(i);
			for (int j = 0; j < linearLayoutRow.getChildCount(); j++) {
				final View buttonKey = linearLayoutRow.getChildAt(j);
				if (buttonKey != null && CANCEL.equals(buttonKey.getTag())) {
					buttonKey.setVisibility(View.GONE);
				}
			}
		}
	}

	private void initializeGridLayoutPinKeyboard() {
		for (int i = 0; i < linearLayoutPinKeyboard.getChildCount(); i++) {
			final LinearLayout linearLayoutRow = (LinearLayout) linearLayoutPinKeyboard.getChildAt(i);
			for (int j = 0; j < linearLayoutRow.getChildCount(); j++) {
				final View buttonKey = linearLayoutRow.getChildAt(j);
				if (buttonKey != null) {
					buttonKey.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Object tag = v.getTag();
							if (CANCEL.equals(tag)) {
								if (listener != null) {
									listener.onCancelPinCodeView();
								}
							} else if (BACK.equals(tag)) {
								EditText editText = getLastFilledEditText();
								if (editText == null) {
									return;
								}
								editText.setText("");
							} else {
								EditText editText = getNextEditText();
								// A digit pressed while all four fields are full returns here, so
								// completion is not reported a second time.
								if (editText == null) {
									return;
								}
								editText.setText((String) tag);
							}

							// Also runs after CANCEL, so a cancel with all four fields filled
							// reports completion as well. Pressing 1, 2, 3 and 4 passes "1234".
							if (getNextEditText() == null) {
								if (listener != null) {
									listener.onCompletePinCodeView(UIUtils.getText(editText1)
											+ UIUtils.getText(editText2) + UIUtils.getText(editText3)
											+ UIUtils.getText(editText4));
								}
							}
						}
					});
				}
			}
		}
	}

	public void setListener(PinCodeViewListener listener) {
		this.listener = listener;
	}
}
