package com.ixlalor.mobile.android.sharebox.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical section with a title handle on top (made here) and the children given in the layout as
 * its content. A tap on the handle shows or hides the content with an animation and tells the
 * {@link OnToggleListener}. It starts expanded.
 */
public class ExpandableView extends LinearLayout {

    public interface OnToggleListener {
        void onToggle(boolean expanded);
    }

    private final TextView handle;

    private boolean expanded = true;

    private OnToggleListener onToggleListener;

    public ExpandableView(Context context) {
        this(context, null);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        handle = new TextView(context);
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        handle.setPadding(padding, padding, padding, padding);
        handle.setTypeface(Typeface.DEFAULT_BOLD);
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // first child: the children inflated from the layout come after it
        addView(handle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHandleTitle(CharSequence title) {
        handle.setText(title);
    }

    public void setOnToggleListener(OnToggleListener onToggleListener) {
        this.onToggleListener = onToggleListener;
    }

    /**
     * Sets the state; the content follows on the next toggle call.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Flips the state, animates the content to it and tells the listener.
     */
    public void toggle() {
        expanded = !expanded;
        if (getParent() instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) getParent());
        }
        showContent();
        if (onToggleListener != null) {
            onToggleListener.onToggle(expanded);
        }
    }

    /**
     * Brings the content to the current state at once, without animation or listener call.
     */
    public void toggleNoAnimation() {
        showContent();
    }

    private void showContent() {
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(expanded ? VISIBLE : GONE);
        }
    }
}
