package com.ixlalor.mobile.android.sharebox.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class UIUtils {

	/**
	 * Constructs a parking place.<br/>
	 * Number of columns, elementWidth are computed using the available width
	 * and the maximum number of columns.<br/>
	 * Parking width is a grid layout.
	 * 
	 * @param totalAvailableWidth
	 *            : Available width.
	 * @param totalAvilableHeight
	 *            : Available height
	 * @param minColumnWidth
	 *            : minimum width of an element
	 * @param elementHeight
	 *            : height of an element
	 * @param spacing
	 *            : spacing between two elements
	 * @param maxColumns
	 *            : maximum number of columns
	 * @return the parking place (elementWidth, number of columns and number of
	 *         rows)
	 */
	public static ParkingPlace resolveParkingPlace(int totalAvailableWidth, int totalAvilableHeight, int minColumnWidth, int elementHeight, int spacing, int maxColumns) {

		// Computes the number of columns
		int numColumns = Math.max(1, Math.min(maxColumns, totalAvailableWidth / (minColumnWidth + spacing)));
		// Computes the new element width without the spacing between two
		// elements
		int elementWidth = (totalAvailableWidth / numColumns) - spacing;

		ParkingPlace place = new ParkingPlace();
		place.elementHeight = elementHeight;
		place.elementWidth = elementWidth;

		// Number of rows
		place.numRows = totalAvilableHeight / (elementHeight + spacing);

		// Number of columns
		place.numColumns = numColumns;

		return place;
	}

	/**
	 * True if it's phone device
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isPhoneDevice(Context context) {

		if (context == null) {
			return false;
		}

		return context.getResources().getBoolean(R.bool.isPhone);
	}

	/**
	 * Returns the bottom of the activity's decor view, or 0 on failure
	 * 
	 * @param parent
	 * @return
	 */
	public static int getBottom(Activity parent) {

		int bottom = 0;

		try {
			Window w = parent.getWindow();
			View v = w.getDecorView();
			bottom = v.getBottom();
		} catch (Exception e) {
		}
		return bottom;
	}

	public static void measure(Context context, View v) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		v.measure(display.getWidth(), display.getHeight());
	}

	@SuppressWarnings("deprecation")
	public static void resizePopupWindow(Window w, Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display dw = wm.getDefaultDisplay();

		if (!isPhoneDevice(context)){
			w.setLayout(Math.max(pixelToDp(context, 600), (int) (dw.getWidth() * 0.5)), (int) (dw.getHeight() * 0.65));
		}
		else{
			w.setLayout(dw.getWidth(), dw.getHeight());
		}		
	}

	@SuppressWarnings("deprecation")
	public static void resizePopupWindow(Context context, Window w, int dpWidth, int dpHeight) {

		if (!isPhoneDevice(context)) {
			w.setLayout(UIUtils.pixelToDp(context, dpWidth), UIUtils.pixelToDp(context, dpHeight));
		}
	}

	public static float dpToPixel(Context context, float dp) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float fpixels = metrics.densityDpi / 160f;
		float pixels = dp * fpixels;
		return pixels;
	}

	public static int pixelToDp(Context context, int pixels) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float fpixels = metrics.densityDpi / 160f;
		int dp = (int) (((float) pixels) * fpixels + 0.5f);
		return dp;
	}

	public static boolean isPointInsideView(int x, int y, View view) {
		if (view == null) {
			return false;
		}
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		// point is inside view bounds
		return ((x >= viewX && x <= (viewX + view.getWidth())) && (y >= viewY && y <= (viewY + view.getHeight())));
	}

	/**
	 * Displays a "done" action on the software keyboard; when pressed, the
	 * keyboard is hidden and a click is performed on actionView.
	 * 
	 * @param textEdit
	 * @param actionView
	 */
	public static void bindIMEActionDone(final EditText textEdit, final View actionView) {
		textEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// bind "done" button click callback
		textEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // hide
																		// the
																		// keyboard

					actionView.performClick();
					return true;
				}
				return false;
			}
		});

	}

	public static void hideKeyboard(View v) {

		InputMethodManager inputMgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null) {
			inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(EditText editText) {

		InputMethodManager inputMgr = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMgr != null) {
			inputMgr.showSoftInput(editText, 0);
		}
	}

	/** @return preferred list item height according to current theme. */
	public static float getListPreferredItemHeight(Context context) {
		final TypedValue tv = new TypedValue();
		DisplayMetrics metrics = new DisplayMetrics();
		context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);
		return TypedValue.complexToDimension(tv.data, metrics);
	}

	public static boolean isEmpty(EditText editText) {
		if (editText == null || editText.getText() == null) {
			return true;
		}
		return "".equals(getText(editText));
	}

	public static boolean isValidEmail(EditText editText) {
		if (isEmpty(editText)) {
			return false;
		}

		return TextUtils.isValidEmail(getText(editText));
	}

	public static boolean areEquals(EditText first, EditText second) {
		if (isEmpty(first) || isEmpty(second)) {
			return false;
		}

		return getText(first).equals(getText(second));
	}

	public static String getText(EditText editText) {
		return editText.getText().toString().trim();
	}

	public static void changeTextColor(Context context, TextView view, int textColor) {
		if (view == null)
			return;

		view.setTextColor(context.getResources().getColor(textColor));
	}

	public static final class ParkingPlace {
		public int elementWidth;
		public int numColumns;
		public int numRows;
		public int elementHeight;

		@Override
		public String toString() {
			return "ParkingPlace [elementWidth=" + elementWidth + ", numColumns=" + numColumns + ", numRows=" + numRows + ", elementHeight=" + elementHeight + "]";
		}
	}

	public static <T extends View> T findViewById(View view, int id) {
		return (T) view.findViewById(id);
	}

	public static <T extends View> T findViewById(Activity activity, int id) {
		return (T) activity.getWindow().findViewById(id);
	}

	/**
	 * GridView.getColumnWidth is available since API 16
	 * 
	 * @param gridView
	 * @return columWidth
	 */
	@SuppressLint("NewApi")
	public static int getGridViewColumnWidth(GridView gridView) {

		return gridView.getColumnWidth();
	}

}
