/*
 * Frame layout that holds a checked flag and adds the platform checked state to its drawable
 * state, so state-list drawables using state_checked can react to it. setChecked() and toggle()
 * change the flag and refresh the drawable state, which calls onCreateDrawableState() again. A
 * debug switch logs each state set and each setChecked call.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

public class CheckableFrameLayout extends FrameLayout implements Checkable {

    boolean DEBUG = false;

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };


    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the checked state; when the view is unchecked, that slot
        // stays 0.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        if (DEBUG) {
            log(drawableState);
        }
        return drawableState;
    }



    /**
     * Builds a comma-separated list of state names, writes unknown attributes as numbers, and
     * removes the last comma before logging.
     */
    private void log(int[] state) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int attr : state) {
            switch (attr) {
                // Unused slots reserved by onCreateDrawableState() hold 0 and are shown as
                // "default".
                case 0:
                    stringBuilder.append("default");
                    break;
                case android.R.attr.state_checked:
                    stringBuilder.append("state_checked");
                    break;
                case android.R.attr.state_pressed:
                    stringBuilder.append("state_pressed");
                    break;
                case android.R.attr.state_accelerated:
                    stringBuilder.append("state_accelerated");
                    break;
                case android.R.attr.state_focused:
                    stringBuilder.append("state_focused");
                    break;
                case android.R.attr.state_window_focused:
                    stringBuilder.append("state_window_focused");
                    break;
                case android.R.attr.state_enabled:
                    stringBuilder.append("state_enabled");
                    break;
                default:
                    stringBuilder.append(attr);
            }
            stringBuilder.append(",");
        }
        stringBuilder.setLength(stringBuilder.length() - 1);
        if (DEBUG) {
            ShareBoxLogger.v(this, "state: " + stringBuilder.toString());
        }
    }


    private boolean mChecked;
    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (DEBUG) {
            ShareBoxLogger.d(this, "Checkable.setChecked(" + checked + ")");
        }
        // Refreshes only on a real change, so repeated calls with the same value do no drawable
        // work.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

}
