package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

/**
 * Row layout that exposes a checked state so list choice modes can toggle it and drawable
 * selectors can react through state_checked.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    // ### DEFINE SOME CONSTANTS ###

    /**
     * The drawable state added when the view is checked.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
    private static final boolean DEBUG = false;

    /**
     * Whether this view is checked.
     */
    private boolean mChecked;

    // ### CONSTRUCTOR ###

    /**
     * Constructor
     */
    public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    // ### METHODS ###

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // One extra slot is reserved so the checked state can be merged in without overflowing the
        // array the superclass sized.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        // DEBUG is a compile-time false, so the logging call is dropped unless the constant is
        // changed.
        if (DEBUG) {
            log(drawableState);
        }
        return drawableState;
    }

    /**
     * Log the drawable state.
     * 
     * @param states
     */
    private void log(final int[] states) {
        final StringBuilder sb = new StringBuilder();
        for (final int state : states) {
            switch (state) {
                case android.R.attr.state_checked:
                    sb.append("state_checked");
                    break;
                case android.R.attr.state_enabled:
                    sb.append("state_enabled");
                    break;
                case android.R.attr.state_focused:
                    sb.append("state_focused");
                    break;
                case android.R.attr.state_pressed:
                    sb.append("state_pressed");
                    break;
                case android.R.attr.state_window_focused:
                    sb.append("state_window_focused");
                    break;
                case android.R.attr.state_accelerated:
                    sb.append("state_accelerated");
                    break;
                case 0:
                default:
                    if (state == 0) {
                        sb.append("default");
                    } else {
                        sb.append(state);
                    }
                    break;
            }
            sb.append(",");
        }
        // remove last ","
        sb.setLength(sb.length() - 1);
        ShareBoxLogger.v(this, "state: " + sb.toString());
    }

    // ### CHECKABLE METHODS ###

    /** Change the checked state of the view to the inverse of its current state */
    public void toggle() {
        setChecked(!mChecked);
    }

    /** @return True if this view is checked */
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Set the checked state of this view.
     * 
     * @param checked <code>true</code> to set the view as checked, <code>false</code> otherwise.
     */
    public void setChecked(final boolean checked) {
        // Only a real change triggers refreshDrawableState, so repeated calls with the same value
        // cost nothing.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

}
