package com.ixlalor.mobile.android.sharebox.note;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Sends note texts to another application through the system share sheet.
 */
public class ShareNoteUtils {

    /** Shares the notes' contents, separated by a blank line. */
    public static void share(Activity activity, ArrayList<SBNote> notes) {
        StringBuilder text = new StringBuilder();
        for (SBNote note : notes) {
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(note.mContent);
        }
        share(activity, text.toString());
    }

    public static void share(Activity activity, String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
