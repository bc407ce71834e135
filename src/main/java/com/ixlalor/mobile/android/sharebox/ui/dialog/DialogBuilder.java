/*
 * Collects a title, message, title color, optional content views and up to two buttons through
 * chained setters, and show() turns them into a CustomDialog and displays it. Each button click
 * goes through an OnDialogButtonClickListener whose boolean result decides whether the dialog is
 * force-dismissed, letting callers keep it open for validation. When setContentEditText was
 * called, show() inflates an EditText, fills it from the stored hint, text and filters, and passes
 * it to each listener as the content view. Nothing is built before show(), and each call to show()
 * creates a new dialog from the current settings.
 */
package com.ixlalor.mobile.android.sharebox.ui.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.CustomDialog;
import com.ixlalor.mobile.android.sharebox.ui.ext.window.StayOpenedDialog;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class DialogBuilder {

    /**
     * Values for setContentEditText that pick which button the keyboard Done action triggers.
     */
    public static final int BUTTON_ACTION_1 = 0;

    public static final int BUTTON_ACTION_2 = 1;

    private Context mContext;

    private String mTitle;

    private String mMessage;

    private boolean mStayOpened;

    /**
     * Zero means unset, and show() then uses the default popup title color.
     */
    private int mTitleColorResId;

    private View mContent;

    /**
     * Zero means show() adds no first button; the same holds for mButtonAction2Text.
     */
    private int mButtonAction1Text;

    private OnDialogButtonClickListener mButtonAction1OnClickListener;

    private int mButtonAction2Text;

    private OnDialogButtonClickListener mButtonAction2OnClickListener;

    private final LayoutInflater mLayoutInflater;

    private boolean mContentEditText;

    private int mContentEditTextHint;

    private String mContentEditTextText;

    private InputFilter[] mContentEditTextFilters;

    private int mContentEditTextActionDoneButton;

    public interface OnDialogButtonClickListener {

        /**
         * 
         * @return <code>true</code> if the popup can be dismissed.
         */
        boolean onDialogButtonClick(View buttonView, View contentView);
    }

    /**
     * Strings are resolved and views inflated through this AppTheme wrapper, so they take that
     * theme on top of the caller's context.
     */
    private DialogBuilder(final Context context) {
        // create a new context theme
        mContext = new ContextThemeWrapper(context, R.style.AppTheme);
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public static DialogBuilder from(final Context context) {
        return new DialogBuilder(context);
    }

    public LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

    public DialogBuilder setMessage(final String message) {
        mMessage = message;
        return this;
    }

    /**
     * Resource ids are turned into strings at once, so setMessage(int) and setTitle need a valid
     * string resource when called.
     */
    public DialogBuilder setMessage(final int resMessage) {
        mMessage = mContext.getString(resMessage);
        return this;
    }

    public DialogBuilder setTitle(final int resTitle) {
        mTitle = mContext.getString(resTitle);
        return this;
    }

    public DialogBuilder setButtonAction1(final int resButtonText, final OnDialogButtonClickListener onClickListener) {
        mButtonAction1Text = resButtonText;
        mButtonAction1OnClickListener = onClickListener;
        return this;
    }

    /**
     * The generated listener ignores the click and returns autoClose, so true closes the dialog
     * and false leaves it open.
     */
    public DialogBuilder setButtonAction1(final int resButtonText, final boolean autoClose) {
        return setButtonAction1(resButtonText, new OnDialogButtonClickListener() {
            @Override
            public boolean onDialogButtonClick(final View v, final View contentView) {
                return autoClose;
            }
        });
    }

    public DialogBuilder setButtonAction2(final int resButtonText, final OnDialogButtonClickListener onClickListener) {
        mButtonAction2Text = resButtonText;
        mButtonAction2OnClickListener = onClickListener;
        return this;
    }

    public DialogBuilder setButtonAction2(final int resButtonText, final boolean autoClose) {
        return setButtonAction2(resButtonText, new OnDialogButtonClickListener() {
            @Override
            public boolean onDialogButtonClick(final View v, final View contentView) {
                return autoClose;
            }
        });
    }

    public DialogBuilder setTitleColorResId(final int titleColorResId) {
        mTitleColorResId = titleColorResId;
        return this;
    }

    public DialogBuilder setStayOpened(final boolean stayOpened) {
        mStayOpened = stayOpened;
        return this;
    }

    /**
     * Only records the settings; the EditText is inflated in show(). An actionDoneButton other
     * than BUTTON_ACTION_1 or BUTTON_ACTION_2 matches no case in show(), leaving the Done key
     * unbound.
     */
    public DialogBuilder setContentEditText(final int hintResId, final String text, final int actionDoneButton, final InputFilter... filters) {
        mContentEditText = true;
        mContentEditTextHint = hintResId;
        mContentEditTextText = text;
        mContentEditTextFilters = filters;
        mContentEditTextActionDoneButton = actionDoneButton;
        return this;
    }

    public DialogBuilder setContent(final View content) {
        mContent = content;
        return this;
    }

    public StayOpenedDialog show() {
        // A zero title color falls back to the default popup title color resource.
        final CustomDialog dialog = new CustomDialog(mContext, (mTitleColorResId == 0) ? R.color.default_popup_title_color
                : mTitleColorResId);
        dialog.setMessage(mMessage);
        dialog.setTitle(mTitle);
        dialog.setStayOpen(mStayOpened);

        EditText contentEditText = null;
        final View finalPopupContentView;
        // The field is kept in a final variable so the click listeners below can hand it to the
        // caller; without an edit text they receive null.
        if (mContentEditText) {
            finalPopupContentView = contentEditText = (EditText) mLayoutInflater.inflate(R.layout.popupcontent_edittext_normal, null);
            contentEditText.setHint(mContentEditTextHint);
            contentEditText.setText(mContentEditTextText);
            contentEditText.setFilters(mContentEditTextFilters);
            switch (mContentEditTextActionDoneButton) {
            case BUTTON_ACTION_1:
                UIUtils.bindIMEActionDone(contentEditText, dialog.getButtonAction1());
                break;
            case BUTTON_ACTION_2:
                UIUtils.bindIMEActionDone(contentEditText, dialog.getButtonAction2());
                break;
            }
            dialog.setPopupContentView(contentEditText);
        } else {
            finalPopupContentView = null;
        }

        // A custom content view is applied separately and is never passed to the button listeners.
        if (mContent != null) {
            dialog.setPopupContent(mContent);
        }

        // Buttons with a zero label are skipped. A null listener counts as true, so such a button
        // simply closes the dialog.
        if (mButtonAction1Text != 0) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean close = (mButtonAction1OnClickListener != null) ? mButtonAction1OnClickListener.onDialogButtonClick(v,
                            finalPopupContentView) : true;
                    if (close) {
                        dialog.forceDismiss();
                    }
                }
            };
            dialog.setButtonAction1(mButtonAction1Text, onClickListener);
        }
        if (mButtonAction2Text != 0) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    boolean close = (mButtonAction2OnClickListener != null) ? mButtonAction2OnClickListener.onDialogButtonClick(v,
                            finalPopupContentView) : true;
                    if (close) {
                        dialog.forceDismiss();
                    }
                }
            };
            dialog.setButtonAction2(mButtonAction2Text, onClickListener);
        }
        dialog.show();

        return dialog;
    }

}
