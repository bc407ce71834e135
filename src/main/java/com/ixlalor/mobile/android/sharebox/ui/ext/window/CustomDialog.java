/*
 * Dialog with a fixed layout of title, message, content and popup areas, and up to two action
 * buttons. It is built on StayOpenedDialog. The constructor inflates the layout, caches its child
 * views, then hides the title, both buttons and the button bar; setTitle and the button setters
 * show them only when used. Each content setter clears its container before adding the new view.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext.window;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;

public class CustomDialog extends StayOpenedDialog implements DialogInterface {

    private LinearLayout linearLayoutContent;

    private LinearLayout linearLayoutView;

    private Button buttonAction1;

    private Button buttonAction2;

    private TextView textViewTitle;

    private LinearLayout linearLayoutButtons;

    private LinearLayout linearLayoutPopup;

    private TextView textViewMessage;

    public CustomDialog(Context context, int color) {
        super(context, R.style.NoBorderDialog);
        setContentView(R.layout.popup_custom_dialog);
        // findViews needs the layout from setContentView to be inflated, and initializeView needs
        // the fields that findViews sets.
        findViews();
        initializeView(color);
    }

    private void findViews() {
        buttonAction1 = (Button) findViewById(R.id.buttonAction1);
        buttonAction2 = (Button) findViewById(R.id.buttonAction2);
        linearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);
        linearLayoutView = (LinearLayout) findViewById(R.id.linearLayoutView);
        linearLayoutButtons = (LinearLayout) findViewById(R.id.linearLayoutButtons);
        linearLayoutPopup = (LinearLayout) findViewById(R.id.linearLayoutPopup);
        textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        textViewTitle = (TextView) findViewById(com.ixlalor.picsbox.R.id.textViewTitle);
    }

    private void initializeView(int color) {
        buttonAction2.setVisibility(View.GONE);
        buttonAction1.setVisibility(View.GONE);
        linearLayoutButtons.setVisibility(View.GONE);
        textViewTitle.setVisibility(View.GONE);
        // color is a colour resource id, which is resolved through the resources here, not an ARGB
        // value.
        textViewTitle.setTextColor(getContext().getResources().getColor(color));
    }

    public void setPopup(View view) {
        // Each of the three containers holds only the last view passed to its setter.
        linearLayoutPopup.removeAllViews();
        linearLayoutPopup.addView(view);
    }

    public void setPopupContent(View view) {
        linearLayoutView.removeAllViews();
        linearLayoutView.addView(view);
    }

    public void setPopupContentView(View v) {
        linearLayoutContent.removeAllViews();
        linearLayoutContent.addView(v);
    }

    public TextView getTextViewMessage() {
        return textViewMessage;
    }

    /**
     * The search covers only linearLayoutContent and its descendants.
     */
    public View findViewInPopupContentViewById(int id) {
        return linearLayoutContent.findViewById(id);
    }

    @Override
    public void cancel() {
        // dismiss is ignored while the stay-open flag is set. Clearing it first lets the dismiss
        // inside super.cancel close the dialog. The flag stays false afterwards.
        setStayOpen(false);
        super.cancel();
    }

    public void setTitle(CharSequence title) {
        // A null or empty title is ignored, so the title stays hidden or keeps its previous text.
        if (TextUtils.isEmpty(title)) {
            return;
        }

        textViewTitle.setVisibility(View.VISIBLE);
        textViewTitle.setText(title);
    }

    /**
     * Same behaviour as the CharSequence overload. Java picks this one for String arguments.
     */
    public void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return;
        }
        textViewTitle.setVisibility(View.VISIBLE);
        textViewTitle.setText(title);
    }

    /**
     * Unlike setTitle, this does not change visibility; the message view's visibility comes from
     * the layout.
     */
    public void setMessage(String message) {
        textViewMessage.setText(message);
    }

    public Button getButtonAction1() {
        return buttonAction1;
    }

    /**
     * Showing either button also shows the button bar. Nothing in this class hides them again.
     */
    public void setButtonAction1(int textId, View.OnClickListener listener) {
        buttonAction1.setVisibility(View.VISIBLE);
        linearLayoutButtons.setVisibility(View.VISIBLE);
        buttonAction1.setText(textId);
        buttonAction1.setOnClickListener(listener);
    }

    public Button getButtonAction2() {
        return buttonAction2;
    }

    public void setButtonAction2(int textId, View.OnClickListener listener) {
        buttonAction2.setVisibility(View.VISIBLE);
        linearLayoutButtons.setVisibility(View.VISIBLE);
        buttonAction2.setText(textId);
        buttonAction2.setOnClickListener(listener);
    }

}
