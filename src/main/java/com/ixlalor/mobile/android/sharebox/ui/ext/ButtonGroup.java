/*
 * Holds a list of buttons so that one setVisibility call shows or hides them all.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

public class ButtonGroup {

    private ArrayList<Button> buttons;

    public ButtonGroup(Button... buttons) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and add()
        // would fail on it.
        this.buttons = new ArrayList<Button>(Arrays.asList(buttons));
    }

    public void add(Button button) {
        this.buttons.add(button);
    }


    public void setVisibility(int visibility) {
        for (Button button : buttons) {
            button.setVisibility(visibility);
        }
    }
}
