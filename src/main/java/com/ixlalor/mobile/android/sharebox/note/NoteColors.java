/*
 * Lists the fixed ARGB colours a note can use. all returns them in picker order, and defaultColor
 * names the one SBNote falls back to when a note stores 0.
 */
package com.ixlalor.mobile.android.sharebox.note;

/**
 * The colours a note can take (ARGB), in the order the colour picker shows them.
 */
public class NoteColors {

    public static final int COLOR0 = 0xFFFFF59D;
    public static final int COLOR1 = 0xFFFFFFFF;
    public static final int COLOR2 = 0xFFFFCC80;
    public static final int COLOR3 = 0xFFEF9A9A;
    public static final int COLOR4 = 0xFFF48FB1;
    public static final int COLOR5 = 0xFFCE93D8;
    public static final int COLOR6 = 0xFF90CAF9;
    public static final int COLOR7 = 0xFF80CBC4;
    public static final int COLOR8 = 0xFFC5E1A5;
    public static final int COLOR9 = 0xFFCFD8DC;

    public static int[] all() {
        // Builds a new array on each call, so a caller changing it leaves the constants and other
        // callers untouched.
        return new int[] { COLOR0, COLOR1, COLOR2, COLOR3, COLOR4, COLOR5, COLOR6, COLOR7, COLOR8, COLOR9 };
    }

    public static int defaultColor() {
        return COLOR0;
    }
}
