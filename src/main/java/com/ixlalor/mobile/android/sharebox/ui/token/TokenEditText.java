/*
 * Lays out token chips from a TokenAdapter followed by one editable text field, wrapping them left
 * to right into rows like flowing text. Typed text reaches the adapter's tokenize when a delimiter
 * is typed, when the IME done action fires, when the field loses focus, or when stopEditing is
 * called. Each adapter change then reaches the DataSetObserver, which calls addViews to rebuild
 * all children, reuse earlier chip views and clear the field. onMeasure stores each child's
 * position in its LayoutParams and onLayout only places children there, so measuring must come
 * first. Only the field's own state is saved across instance state saves, not the tokens.
 */
package com.ixlalor.mobile.android.sharebox.ui.token;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.util.LinkedList;

/**
 * This view is a ViewGroup containing an editable and {@link TokenAdapter adapter} driven set of tokens.
 */
public class TokenEditText extends ViewGroup {

    /*
     * This class combines a custom adapter view and an editable text view. This ViewGroup always has one EditText
     * child and recycles other child views.
     *
     * The focus listener of the edit text is inhibited while it is added to this ViewGroup. This keeps the edit text
     * in position and keeps focus.
     */
    private EditText editText;

    /**
     * This is null until setAdapter is called. The text watcher, editor action and focus listeners
     * skip tokenizing while it is null.
     */
    private TokenAdapter<?> adapter;

    /**
     * Both change and invalidation rebuild every child, so any add or remove in the adapter
     * redraws the whole token row.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            addViews();
        }

        @Override
        public void onInvalidated() {
            addViews();
        }
    };

    /**
     * This queue holds chip views taken out during a rebuild and offered back to getView in order.
     * A view leaves the queue only when getView returns it.
     */
    private final LinkedList<View> recycledViews;

    private boolean autocomplete = false;

    private char[] delimiters;

    /**
     * This is the default gap in pixels between children. The constructor replaces it with the
     * token_edittext_spacing dimension, and a child's LayoutParams spacing overrides it when set.
     */
    private int spacing = 5;

    public TokenEditText(Context context) {
        this(context, null);
    }

    public TokenEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TokenEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleParameters(context, attrs);
        recycledViews = new LinkedList<View>();
        // The style is read first because the autocomplete flag decides which layout
        // initializeEditText inflates.
        initializeEditText();
        spacing = context.getResources().getDimensionPixelSize(R.dimen.token_edittext_spacing);
    }

    private void readStyleParameters(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TokenEditText);
        try {
            // Index 0 of the TokenEditText styleable is read as the autocomplete flag, which is
            // false when the attribute is absent.
            autocomplete = a.getBoolean(0, false);
        } finally {
            // Recycling in finally returns the TypedArray even if reading fails.
            a.recycle();
        }
    }

    public boolean isAutocomplete() {
        return autocomplete;
    }

    public void setDelimiters(char... delimiters) {
        this.delimiters = delimiters;
    }

    private boolean isDelimiter(char c) {
        for (char d : delimiters) {
            if (d == c) {
                return true;
            }
        }
        return false;
    }

    public void stopEditing() {
        // This hands whatever is typed to the adapter, as a focus loss would, and the adapter
        // decides whether it becomes a token.
        adapter.tokenize(UIUtils.getText(editText));
    }

    private void initializeEditText() {
        final Context context = getContext();
        // Do not init & inflate if we are drawing in editmode (IDE)
        if (isInEditMode()) {
            editText = new EditText(context);
        } else if (autocomplete) {
            editText = (EditText) inflate(context, R.layout.view_tokenedittext_autocompletetextview, null);
        } else {
            editText = (EditText) inflate(context, R.layout.view_tokenedittext_edittext, null);
        }
        // The done action reaches the editor action listener below, which tokenizes the text.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // count is the number of characters just inserted, so deletions never create a
                // token.
                if (count <= 0) { // do nothing on backspace
                    return;
                }
                // create new token on delimiter
                if (isDelimiter(text.charAt(start)) && start > 0) {
                    final String token = text.subSequence(0, start).toString();
                    if (adapter != null) {
                        adapter.tokenize(token);
                    }
                }
                // Any insertion clears the selected state of every chip.
                deselectAllChild();
            }

            /**
             * Deselect all tokens.
             */
            private void deselectAllChild() {
                for (int i = 0; i < getChildCount(); i++) {
                    View v = getChildAt(i);
                    if (v != editText) {
                        v.setSelected(false);
                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (adapter != null) {
                    adapter.tokenize(v.getText().toString());
                }
                // Returning true marks the action as handled for every action id.
                return true;
            }
        });

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus tokenizes the leftover text. addViews detaches this listener while
                // it moves focus, so rebuilds do not trigger it.
                if (!hasFocus) {
                    if (adapter != null) {
                        adapter.tokenize(((TextView) v).getText().toString());
                    }
                }
            }
        });

        // This builds the first children, which without an adapter is just the edit field.
        addViews();
    }

    public TokenAdapter<?> getAdapter() {
        return adapter;
    }

    /**
     * The old adapter's observer is removed so its changes stop rebuilding this view. The new
     * adapter must not be null, since the observer is registered on it.
     */
    public void setAdapter(TokenAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);
        addViews();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setHint(int resid) {
        editText.setHint(resid);
    }

    /**
     * Populate this ViewGroup with views provided by the TokenAdapter.
     */
    private void addViews() {
        // remove on focus change listener as we add the editText
        final OnFocusChangeListener listener = editText.getOnFocusChangeListener();
        // The listener is detached for the rebuild because clearing focus and re-adding the field
        // would otherwise tokenize the current text in the middle of it.
        editText.setOnFocusChangeListener(null);

        // backup focus state to keep cursor at the same place
        final boolean hasFocus = editText.hasFocus();
        // Focus is cleared before the field is detached and requested again after it is re-added,
        // so the cursor stays in the field.
        if (hasFocus) {
            editText.clearFocus();
        }

        // Existing chips are queued before removeAllViews so getView can reuse them. The edit
        // field is kept out of the queue.
        recycleViews();
        removeAllViews();

        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                // The queue head is offered without being taken, so a view the adapter ignores
                // stays available for the next position.
                final View last = recycledViews.peek();
                // call adapter's getView method
                View v = adapter.getView(i, last, this);

                // check if a view has been recycled and remove it from
                // recycleViews in case
                if (last != null && v == last) {
                    recycledViews.poll();
                }

                // Chips inflated with this view as parent carry this class's LayoutParams, which
                // onMeasure casts to.
                addView(v);
            }
        }

        // add editText to layout
        addView(editText, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // This clears the text just turned into a token. It runs on every data change, so removing
        // a chip also clears any typed text.
        editText.setText(null);
        if (hasFocus) {
            editText.requestFocus();
        }

        // The focus listener is restored only after focus has been settled again.
        editText.setOnFocusChangeListener(listener);

    }

    private void recycleViews() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = getChildAt(i);
            // exclude edit text from recycled views
            if (v != editText) {
                recycledViews.add(v);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This is the width left for children inside the horizontal padding.
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight() - getPaddingLeft();
        // The height uses the top and bottom padding.
        final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // horizontal position in the current row and top of the current row
        int widthUsed = 0;
        int heightUsed = 0;

        final int count = getChildCount();
        int maxWidth = 0;
        // height of the current row, with and without vertical spacing
        int maxHeight = 0;
        int rowHeight = 0;
        int totalHeight = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) {
                continue;
            }

            // An EXACTLY parent spec is passed down as AT_MOST, so each chip takes its own wrapped
            // size within the available space instead of filling it.
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, widthMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST
                            : widthMode),
                    MeasureSpec.makeMeasureSpec(height, heightMode == MeasureSpec.EXACTLY ? MeasureSpec.AT_MOST
                            : heightMode));

            // The cast needs this class's LayoutParams, which checkLayoutParams and the
            // generateLayoutParams methods guarantee.
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            final int childHorizontalSpacing = getHorizontalSpacing(lp);
            final int childVerticalSpacing = getVerticalSpacing(lp);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // childRight is the child's right edge if it stays on the current row. widthUsed then
            // moves past it plus the horizontal spacing.
            int childRight = widthUsed + childWidth;
            widthUsed = childRight + childHorizontalSpacing;

            // start a new row if the child does not fit (need to consider width mode)
            if (lp.newLine || widthMode != MeasureSpec.UNSPECIFIED && childRight > width) {

                // A new row starts when the child asks for one or, unless the width is
                // UNSPECIFIED, when its right edge passes the width. The last row's height plus
                // spacing is then added. For example, with width 300, spacing 5 and chips 120
                // wide, the first chip ends at 120 and the second at 245, while the third would
                // end at 370, so it moves to x 0 on the next row.
                heightUsed += maxHeight; // row height plus vertical spacing

                maxHeight = childHeight + childVerticalSpacing;

                widthUsed = childWidth + childHorizontalSpacing;

                rowHeight = childHeight;
                childRight = childWidth;
            }

            // maxHeight and rowHeight track the tallest child of the current row, with and without
            // vertical spacing.
            maxHeight = Math.max(maxHeight, childHeight + childVerticalSpacing);
            rowHeight = Math.max(rowHeight, childHeight);

            // The left edge is childRight minus childWidth, shifted by the padding, and onLayout
            // reads this stored position.
            lp.setPosition(getPaddingLeft() + childRight - childWidth, getPaddingTop() + heightUsed);

            maxWidth = Math.max(maxWidth, childRight);
            // totalHeight is the top of the current row plus its tallest child, with no trailing
            // vertical spacing.
            totalHeight = heightUsed + rowHeight;
        }

        // resolveSize lets the parent spec cap or override the content size computed above.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(totalHeight,
                heightMeasureSpec));
    }

    private int getVerticalSpacing(LayoutParams lp) {
        // An unset spacing falls back to the shared default.
        return lp.verticalSpacingSpecified() ? lp.verticalSpacing : spacing;
    }

    private int getHorizontalSpacing(LayoutParams lp) {
        return lp.horizontalSpacingSpecified() ? lp.horizontalSpacing : spacing;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // last element of the array takes all the allocated width to allow tap on edittext to match_parent.
            if (i + 1 >= count) {
                // The last child, which is the edit field because addViews adds it last, stretches
                // from its x to this view's full width so that taps to the right of the chips land
                // on it.
                int childWidth = getWidth() - lp.x;
                child.layout(lp.x, lp.y, lp.x + childWidth, lp.y + child.getMeasuredHeight());
            } else {
                child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Plain ViewGroup.LayoutParams fail this check, so addView converts them through
        // generateLayoutParams, as happens with the MATCH_PARENT params given to the edit field in
        // addViews.
        return p instanceof LayoutParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Per-child layout information associated with this layout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * -1 marks a spacing as unset, so the view's default spacing applies.
         */
        private static int NO_SPACING = -1;

        /**
         * These are pixel coordinates relative to this view, padding included, and onMeasure
         * writes them.
         */
        private int x;
        private int y;
        private int horizontalSpacing = NO_SPACING;
        private int verticalSpacing = NO_SPACING;
        private boolean newLine = false;

        public boolean horizontalSpacingSpecified() {
            return horizontalSpacing != LayoutParams.NO_SPACING;
        }

        public boolean verticalSpacingSpecified() {
            return verticalSpacing != LayoutParams.NO_SPACING;
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams lp) {
            super(lp);
        }

        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
        }

    }

    /**
     * This holds only the edit field's state, so the tokens must be restored through the adapter.
     */
    static class SavedState extends BaseSavedState {
        Parcelable editTextState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            editTextState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The write order must match the read order in the Parcel constructor.
            dest.writeParcelable(editTextState, 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.editTextState = editText.onSaveInstanceState();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state not produced by onSaveInstanceState here is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        editText.onRestoreInstanceState(savedState.editTextState);
    }
}
