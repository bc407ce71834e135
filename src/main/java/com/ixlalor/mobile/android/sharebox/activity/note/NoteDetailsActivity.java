/*
 * Shows one note in a window that grows out of its position in the caller's list and shrinks back
 * when closed, or opens blank to create a note. onCreate loads the note from the intent or from
 * saved state, fills the views and hands off to handleEnterAnimation, which measures the content
 * on its first draw and starts runEnterAnimation. Every close path goes through
 * saveNoteModificationAndFinish or deleteNote, then finishWithAnimation, which fades the
 * background and toolbar before runContentExitAnimation shrinks the content and calls finish. Both
 * animations share the scale and delta fields, and mFinishing and mPendingFullContent coordinate
 * an exit that begins before the entry has ended.
 */
package com.ixlalor.mobile.android.sharebox.activity.note;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.android.colorpicker.ColorPickerDialog;
import com.android.colorpicker.ColorPickerSwatch;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;
import com.ixlalor.mobile.android.sharebox.note.NoteColors;
import com.ixlalor.mobile.android.sharebox.note.SBNote;
import com.ixlalor.mobile.android.sharebox.note.ShareNoteUtils;
import com.ixlalor.mobile.android.sharebox.note.db.NotesService;
import com.ixlalor.mobile.android.sharebox.ui.dialog.BasicDialogFragment;
import com.ixlalor.mobile.android.sharebox.utils.ColorUtils;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.Date;

import org.jetbrains.anko.design.DesignSnackbarKt;

/**
 * Handle the note display/edition
 */
public class NoteDetailsActivity extends BaseShareboxActivity implements Toolbar.OnMenuItemClickListener,
        BasicDialogFragment.OnDialogResultCallback {

    /**
     * Key of SBNote to edit
     */
    public static final String BUNDLE_KEY_NOTE = "com.ixlalor.mobile.android.sharebox.activity.note.note";

    /**
     * Saved-state key for mNoteColor, so a color picked for a note not yet created survives
     * recreation.
     */
    private static final String KEY_COLOR = "KEY_COLOR";

    // Listen to these extra top/left/width/height
    // allow to animate the note opening from the caller position
    public static final String BUNDLER_KEY_TOP = "com.ixlalor.mobile.android.sharebox.activity.note.top";
    /**
     * Like the top key, these extras are read with Bundle.getInt, so a missing key gives 0 and
     * thus a zero-size start rectangle.
     */
    public static final String BUNDLE_KEY_LEFT = "com.ixlalor.mobile.android.sharebox.activity.note.left";
    public static final String BUNDLE_KEY_WIDTH = "com.ixlalor.mobile.android.sharebox.activity.note.width";
    public static final String BUNDLE_KEY_HEIGHT = "com.ixlalor.mobile.android.sharebox.activity.note.height";
    public static final String BUNDLE_KEY_ORIENTATION = "com.ixlalor.mobile.android.sharebox.activity.note.orientation";

    /**
     * Fragment tag of the delete confirmation; onDialogResult matches on it to tell that dialog's
     * result from others.
     */
    private static final String EXTRA_TAG_DELETE = "EXTRA_TAG_DELETE";
    /**
     * Boolean result extra that callers read through isCreationOrEdition.
     */
    private static final String EXTRA_CREATION_OR_EDITION = "EXTRA_CREATION_OR_EDITION";

    // Debug
    private static final boolean DEBUG = false;
    private static final String PACKAGE_NAME = "com.ixlalor.mobile.android.sharebox.activity.note";
    /**
     * Exit and enter durations are in milliseconds; the toolbar fades run at half this length,
     * 125.
     */
    private static final int ANIM_EXIT_DURATION = 250;
    private static final int ANIM_ENTER_DURATION = 250;

    // Background color changed alpha
    public static final int END_BG_ALPHA = 150;

    /**
     * Shared by the enter animation so the content slows as it reaches full size.
     */
    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();

    private View mContent;
    private View mShadow;
    private TextView mTextViewDate;
    private EditText mEditTextContent;
    private ViewGroup mTopLevelLayout;
    private Toolbar mToolbar;
    private View mFocus;

    /**
     * Color used while there is no loaded note; it becomes the color of a note created on exit.
     */
    private int mNoteColor = NoteColors.defaultColor();
    /**
     * Ratio of the caller's thumbnail size to the full content size, used as the start scale on
     * entry and the end scale on exit; it stays 0 when no pre-draw measure ran.
     */
    private float mWidthScale;
    private float mHeightScale;
    /**
     * Offset in pixels from the content's on-screen position to the thumbnail's, used as the start
     * and end translation.
     */
    private int mLeftDelta;
    private int mTopDelta;
    /**
     * Black layer behind the content whose alpha is animated between 0 and END_BG_ALPHA to dim
     * what lies behind.
     */
    private ColorDrawable mBackground;

    private SBNote mNote;
    /**
     * Set once an exit starts, so the end of the enter animation does not restore the full view
     * state over it.
     */
    private boolean mFinishing;
    /**
     * Orientation the caller was in; a different current orientation makes the exit shrink in
     * place.
     */
    private int mOriginalOrientation;
    /**
     * True once the toolbar fade-in has begun, so the exit knows whether there is a visible
     * toolbar to fade out.
     */
    private boolean mAbFadeInStarted;
    private Handler mHandler = new Handler();
    private int mBaseNoteColor = NoteColors.defaultColor();
    private String mBaseNoteContent;
    /**
     * Full text held aside while a shortened copy is shown during the enter animation; null
     * otherwise.
     */
    private String mPendingFullContent;
    private ColorPickerDialog mColorPickerDialog;
    private DateFormat mDateFormat;
    private DateFormat mTimeFormat;

    /**
     * Order matters here: views are bound before the note is read, and the color picker and note
     * fields are set before the date, toolbar color and enter animation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Generate date format
        mDateFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);
        // Inflate
        setContentView(R.layout.activity_note_details);
        // Bind views
        bindViews();

        Bundle extras = getIntent().getExtras();
        // The dimming drawable is created here so both animations can change its alpha.
        mBackground = new ColorDrawable(Color.BLACK);
        mTopLevelLayout.setBackground(mBackground);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mShadow.setAlpha(0);
        mToolbar.setAlpha(0);
        mToolbar.inflateMenu(R.menu.note_details_menu);
        mToolbar.setOnMenuItemClickListener(this);
        mToolbar.setNavigationIcon(R.drawable.ic_action_tick_w);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNoteModificationAndFinish();
            }
        });

        // Restore object
        if (savedInstanceState != null) {
            // Saved state takes priority over the intent, so edits made before a rotation are not
            // replaced by the note as first passed in.
            if (savedInstanceState.containsKey("note_extra")) {
                mNote = savedInstanceState.getParcelable("note_extra");
            }
            if (savedInstanceState.containsKey(KEY_COLOR)) {
                mNoteColor = savedInstanceState.getInt(KEY_COLOR);
            }
            // Opening the content (new note or edit)
        } else if (extras != null) {
            if (extras.containsKey(BUNDLE_KEY_NOTE)) {
                mNote = extras.getParcelable(BUNDLE_KEY_NOTE);
            }
        }

        // Content background
        setContentBackgroundColor(mNoteColor);

        // Color picker dialog
        if (savedInstanceState != null
                && getFragmentManager().findFragmentByTag("colorpicker") != null) {
            // After recreation the picker fragment may still be shown; reusing it lets the
            // listener set below reach the visible dialog.
            mColorPickerDialog = (ColorPickerDialog) getFragmentManager().findFragmentByTag(
                    "colorpicker");
        } else {
            // The picker opens with the current note color already selected.
            mColorPickerDialog = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                    NoteColors.all(), getNoteColor(), getResources().getInteger(
                            R.integer.note_color_column_count), 2);
        }
        mColorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                changeNoteColor(color);
            }
        });

        // Fill UI with note
        if (mNote != null) {
            mEditTextContent.setText(mNote.mContent);
            // Turns URLs, email addresses, phone numbers and map addresses in the text into links.
            Linkify.addLinks(mEditTextContent, Linkify.ALL);
            // A loaded note's color replaces the default or restored mNoteColor for the content
            // background. mBaseNoteColor and mBaseNoteContent hold the note as first opened, taken
            // from the intent, so the exit can tell whether the color or content changed.
            setContentBackgroundColor(mNote.getColor());
            SBNote baseNote = extras != null && extras.containsKey(BUNDLE_KEY_NOTE)
                    ? (SBNote) extras.getParcelable(BUNDLE_KEY_NOTE) : mNote;
            mBaseNoteColor = baseNote.getColor();
            mBaseNoteContent = baseNote.mContent;
        }

        // These read mNote and its color, so they must run after the note has been loaded.
        setDate();
        setNoteActionBarBackground();

        // Disable content edition
        // will be set valid on enter animation
        mEditTextContent.setEnabled(false);

        // Enter animation
        handleEnterAnimation(savedInstanceState, extras);

        // Clicking on an empty portion of the dialog should exit the dialog
        // instead of click on an item behind it.
        mTopLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNoteModificationAndFinish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persist content modification
        if (mNote != null) {
            // The current text is written into the note before it is parceled, so unsaved edits
            // come back after recreation.
            mNote.mContent = getContentFromEditText();
            outState.putParcelable("note_extra", mNote);
        }
        outState.putBoolean("mAbFadeInStarted", mAbFadeInStarted);
        outState.putInt(KEY_COLOR, mNoteColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The enter animation is not rerun after recreation, so this flag carries over whether the
        // toolbar is already visible.
        mAbFadeInStarted = savedInstanceState.getBoolean("mAbFadeInStarted", false);

    }

    /**
     * Returns true only for the three known items, letting any other item fall through to default
     * handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_share:
            shareNote();
            return true;
        case R.id.menu_color:
            showColorPicker();
            return true;
        case R.id.menu_delete:
            deleteNote();
            return true;
        }
        return false;
    }

    private void bindViews() {
        mContent = findViewById(R.id.content);
        mShadow = findViewById(R.id.shadow);
        mTextViewDate = (TextView) findViewById(R.id.date);
        mEditTextContent = (EditText) findViewById(R.id.editTextContent);
        mTopLevelLayout = (ViewGroup) findViewById(R.id.topLevelLayout);
        mFocus = findViewById(R.id.focus);
    }

    private void setDate() {
        // Falls back to the current time both for a new note and for a note without a modification
        // date.
        Date date = new Date();
        if (mNote != null) {
            date = mNote.mModificationDate;
        }
        if (date == null) {
            date = new Date();
        }
        String formatedDate = mDateFormat.format(date);
        String formatedTime = mTimeFormat.format(date);
        SpannableString spannableDateTime = new SpannableString(formatedDate + " " + formatedTime);
        // Only the date part is bold: for a 12-character date the span covers indexes 0 to 12,
        // leaving the space and time plain.
        spannableDateTime.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
                formatedDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextViewDate.setText(spannableDateTime);
    }

    public void setContentBackgroundColor(int color) {
        // On phones the content stays white and the note color shows only in the toolbar and
        // status bar; elsewhere the content takes the note color.
        if (UIUtils.isPhoneDevice(this)) {
            mContent.setBackgroundColor(Color.WHITE);
        } else {
            mContent.setBackgroundColor(color);
        }
    }

    private void setNoteActionBarBackground() {
        int noteColor = getNoteColor();
        mToolbar.setBackgroundColor(noteColor);
    }

    /**
     * A loaded note's own color wins over mNoteColor, so with a note the picker and toolbar follow
     * the note.
     */
    private int getNoteColor() {
        return mNote == null ? mNoteColor : mNote.getColor();
    }

    private void showColorPicker() {
        mColorPickerDialog.setSelectedColor(getNoteColor());
        mColorPickerDialog.show(getFragmentManager(), "colorpicker");
    }

    private void shareNote() {
        String content = getContentFromEditText();

        if (!TextUtils.isEmpty(content)) {
            ShareNoteUtils.share(this, content);
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteShare");
        }
    }

    private void changeNoteColor(int color) {
        // An existing note is recolored in the database at once, independent of the save on exit;
        // a new note keeps the color in mNoteColor until it is created.
        if (mNote != null) {
            mNote.mColor = color;
            // Update color in database
            NotesService.updateNoteColor(this, mNote.mId, mNote.mColor);
        }
        mNoteColor = color;
        setContentBackgroundColor(mNoteColor);
        setNoteActionBarBackground();
        // Also recolors the status bar, since on phones its shade is derived from the note color.
        setFinalViewState();
        getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteChangeColor");
    }

    /**
     * Puts the toolbar, shadow and status bar where the enter animation leaves them; used after
     * the entry, after recreation and after a color change.
     */
    private void setFinalViewState() {
        mShadow.setAlpha(1);
        mToolbar.setAlpha(1);
        if (UIUtils.isPhoneDevice(this)) {
            int darkerColor = ColorUtils.getThemeDarkerColor(getNoteColor());
            getWindow().setStatusBarColor(darkerColor);
        } else {
            int darkColor = getResources().getColor(R.color.cloud_darker);
            getWindow().setStatusBarColor(darkColor);
        }
    }

    private void handleEnterAnimation(Bundle savedInstanceState, Bundle extras) {
        // If extra's provide, the Note was opened from the list
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int height = metrics.heightPixels;
        final int width = metrics.widthPixels;
        // Any extras bundle counts as a list opening, even one holding only the note.
        boolean isOpenedFromList = extras != null;
        // Without extras the window grows from the screen center with zero size, because w and h
        // are 0.
        final int top = isOpenedFromList ? extras.getInt(BUNDLER_KEY_TOP) : height / 2;
        final int left = isOpenedFromList ? extras.getInt(BUNDLE_KEY_LEFT) : width / 2;
        final int w = isOpenedFromList ? extras.getInt(BUNDLE_KEY_WIDTH) : 0;
        final int h = isOpenedFromList ? extras.getInt(BUNDLE_KEY_HEIGHT) : 0;
        mOriginalOrientation = isOpenedFromList ? extras.getInt(BUNDLE_KEY_ORIENTATION) : Configuration.ORIENTATION_UNDEFINED;

        // On a fresh start the layout position is unknown until the first draw, so the deltas are
        // measured in a pre-draw listener.
        if (savedInstanceState == null) {
            // Get the deltas between the current position of the view and where it's supposed to be
            ViewTreeObserver observer = mContent.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    // Removed at once so the measure and the animation run just once, not on every
                    // later draw.
                    mContent.getViewTreeObserver().removeOnPreDrawListener(this);
                    int[] screenLocation = new int[2];
                    mContent.getLocationOnScreen(screenLocation);
                    // Example: a thumbnail at left 40 with the content laid out at x 0 gives
                    // mLeftDelta 40, so the content starts shifted 40 pixels right.
                    mLeftDelta = left - screenLocation[0];
                    mTopDelta = top - screenLocation[1];
                    // Scale factors to make the large version the same size as the thumbnail
                    mWidthScale = (float) w / mContent.getWidth();
                    // Example: a thumbnail 300 pixels high over a 1200-pixel content gives
                    // mHeightScale 0.25.
                    mHeightScale = (float) h / mContent.getHeight();
                    runEnterAnimation();
                    return true;
                }
            });
        }
        // Restored state
        else {
            // After recreation no animation runs, so the view is put straight into its final state
            // and editing is enabled.
            mEditTextContent.setEnabled(true);
            mAbFadeInStarted = savedInstanceState.getBoolean("mAbFadeInStarted", false);
            mBackground.setAlpha(END_BG_ALPHA);
            setFinalViewState();
        }
    }

    public void runEnterAnimation() {
        // Set starting values for properties we're going to animate. These
        // values scale and position the full size version down to the thumbnail
        // size/location, from which we'll animate it back up
        mContent.setPivotX(0);
        // A top-left pivot makes the scaled content's corner sit exactly at the translated
        // thumbnail corner.
        mContent.setPivotY(0);
        mContent.setScaleX(mWidthScale);
        mContent.setScaleY(mHeightScale);
        mContent.setTranslationX(mLeftDelta);
        mContent.setTranslationY(mTopDelta);
        mContent.setAlpha(0.5f);

        final String content = mEditTextContent.getText().toString();
        // Text of 100 characters or more is cut to its first 100 while the view scales;
        // getContentFromEditText reads mPendingFullContent meanwhile, so a save still gets the
        // full text.
        final boolean isBigText = content.length() >= 100;
        // Use a shortened text during the animation
        if (isBigText) {
            mPendingFullContent = content;
            mEditTextContent.setText(content.substring(0, 100));
        }

        // Animate scale and translation to go from thumbnail to full size
        ViewPropertyAnimator animator =
                mContent.animate().setDuration(ANIM_ENTER_DURATION).scaleX(1).scaleY(1)
                        .translationX(0).translationY(0).alpha(1).setInterpolator(sDecelerator);

        animator.setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // If an exit started during the enter animation, skip restoring the final state so
                // the exit stays in control; the shortened text is then never restored, which is
                // harmless because the full text is kept aside and read instead.
                if (mFinishing) {
                    return;
                }
                // The toolbar and shadow become fully opaque here, while the status bar is set to
                // the final note shade.
                setFinalViewState();
                if (isBigText) {
                    mEditTextContent.setText(content);
                    mPendingFullContent = null;
                }
                mEditTextContent.setEnabled(true);
                // With no note this is a new one, so focus and the keyboard go straight to the
                // text.
                if (mNote == null) {
                    if (mEditTextContent.requestFocus()) {
                        UIUtils.showKeyboard(mEditTextContent);
                    }
                }
            }
        });

        // Fades the toolbar in over 125 milliseconds, half the content duration; its start flags
        // that there is a toolbar to fade out on exit.
        ObjectAnimator actionBarAlpha =
                ObjectAnimator.ofFloat(mToolbar, "alpha", 0, 1).setDuration(125);
        actionBarAlpha.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                mAbFadeInStarted = true;
            }
        });

        ObjectAnimator dateAlpha =
                ObjectAnimator.ofFloat(mTextViewDate, "alpha", 0, 1).setDuration(ANIM_ENTER_DURATION);
        ObjectAnimator contentAlpha =
                ObjectAnimator.ofFloat(mEditTextContent, "alpha", 0, 1).setDuration(
                        ANIM_ENTER_DURATION);
        ObjectAnimator bgAlpha =
                ObjectAnimator.ofInt(mBackground, "alpha", 0, END_BG_ALPHA).setDuration(
                        ANIM_ENTER_DURATION);
        AnimatorSet set = new AnimatorSet();
        // All alpha animators start together with the background dim.
        AnimatorSet.Builder builder = set.play(actionBarAlpha).with(dateAlpha).with(contentAlpha).with(bgAlpha);

        if (UIUtils.isPhoneDevice(this)) {
            // On phones the status bar blends from the neutral dark color to a darker shade of the
            // note color; elsewhere it is set at once.
            ValueAnimator valueAnimator =
                    ValueAnimator.ofArgb(getResources().getColor(R.color.cloud_darker),
                            ColorUtils.getThemeDarkerColor(getNoteColor()))
                            .setDuration(ANIM_ENTER_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    getWindow().setStatusBarColor((int) animation.getAnimatedValue());
                }
            });
            builder.with(valueAnimator);
        } else {
            int darkColor = getResources().getColor(R.color.cloud_darker);
            getWindow().setStatusBarColor(darkColor);
        }
        // The content scale and the alpha set are separate animators started together.
        animator.start();
        set.start();
    }

    /**
     * creationOrEdition is true when the database changed or the note was dropped, and it picks
     * both the exit shape and the result sent to the caller.
     */
    public void finishWithAnimation(boolean creationOrEdition, final Runnable endAction) {
        // Set first so a still running enter animation stops short of restoring the final state.
        mFinishing = true;
        UIUtils.hideKeyboard(mEditTextContent);
        mEditTextContent.setEnabled(false);

        // Moves focus off the text field before the exit starts.
        mFocus.requestFocus();

        // When the note changed or the orientation differs from the caller's, the content shrinks
        // toward its own center instead of flying back to the list position.
        if (creationOrEdition || getResources().getConfiguration().orientation != mOriginalOrientation) {
            mContent.setPivotX(mContent.getWidth() / 2);
            mContent.setPivotY(mContent.getHeight() / 2);
            mLeftDelta = 0;
            mTopDelta = 0;
        }

        // A result is set only when something changed; a recolor without a content change sends
        // RESULT_OK with the extra false.
        if (creationOrEdition || mBaseNoteColor != getNoteColor()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CREATION_OR_EDITION, creationOrEdition);
            setResult(RESULT_OK, intent);
        }

        // The shadow is hidden at once rather than animated.
        mShadow.setAlpha(0);

        // Fade out the background
        ObjectAnimator bgAlphaAnim =
                ObjectAnimator.ofInt(mBackground, "alpha", 0).setDuration(ANIM_EXIT_DURATION);

        // Fade out the toolbar, then shrink the content out of the way
        final ObjectAnimator alpha =
                ObjectAnimator.ofFloat(mToolbar, "alpha", 1, 0).setDuration(125);
        // The content shrink starts only after the toolbar has faded out.
        alpha.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                runContentExitAnimation(endAction);
            }
        });

        final AnimatorSet finishSet = new AnimatorSet();
        AnimatorSet.Builder builder = finishSet.play(bgAlphaAnim);

        // Phones blend the status bar back from the note shade to the neutral dark color.
        if (UIUtils.isPhoneDevice(this)) {
            int darkColor = getResources().getColor(R.color.cloud_darker);
            ValueAnimator valueAnimator =
                    ValueAnimator.ofArgb(ColorUtils.getThemeDarkerColor(getNoteColor()), darkColor)
                            .setDuration(ANIM_EXIT_DURATION);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    getWindow().setStatusBarColor((int) animation.getAnimatedValue());
                }
            });
            builder.with(valueAnimator);
        }

        // Waits 100 milliseconds, which gives the keyboard hide a moment before the fades start.
        mHandler.postDelayed(new Runnable() {

            public void run() {
                finishSet.start();
                // If the toolbar fade-in never began, the toolbar is still transparent, so its
                // fade-out is skipped and the content shrinks at once.
                if (mAbFadeInStarted) {
                    alpha.start();
                } else {
                    runContentExitAnimation(endAction);
                }
            }
        }, 100);
    }

    private void runContentExitAnimation(final Runnable endAction) {
        // Returns to the thumbnail scale and offset, or to the center with zero deltas when the
        // exit was switched to shrink in place.
        ViewPropertyAnimator anim =
                mContent.animate().setDuration(ANIM_EXIT_DURATION).scaleX(mWidthScale)
                        .scaleY(mHeightScale).translationX(mLeftDelta).translationY(mTopDelta);
        anim.setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end action runs only when the scale animation ends, which is where finish is
                // called.
                endAction.run();
            }
        });
        anim.start();
        // Fades the content out over the same duration as the shrink.
        mContent.animate().setDuration(ANIM_EXIT_DURATION).alpha(0);
    }

    /**
     * Back acts like the tick icon and saves before closing.
     */
    @Override
    public void onBackPressed() {
        saveNoteModificationAndFinish();
    }

    private void saveNoteModificationAndFinish() {
        // Over the limit the activity stays open with a message; the size is in UTF-8 bytes, so
        // 30,000 characters of 3 bytes each make 90,000 bytes, above 76,800, which is 75 times
        // 1024.
        if (isContentTooBig()) {
            DesignSnackbarKt.longSnackbar(findViewById(android.R.id.content), R.string.NOTE_TOO_BIG);
        } else {
            // The database write happens before the exit animation starts, and its result picks
            // the exit shape.
            finishWithAnimation(handleNoteModification(), new Runnable() {
                @Override
                public void run() {
                    NoteDetailsActivity.this.finish();
                }
            });
        }
    }

    /**
     * <p>
     * Verifies that the content does not exceed the maximum allowed size which is 75kb.
     *
     * @return true if the note is too big, false otherwise
     */
    private boolean isContentTooBig() {
        // Check size
        return getContentFromEditText().getBytes(Charset.forName("UTF-8")).length > 76800;
    }

    private void deleteNote() {
        // A note never saved has nothing to delete, so the window just closes, passing true so the
        // caller still gets RESULT_OK.
        if (mNote == null) {
            finishWithAnimation(true, new Runnable() {
                public void run() {
                    NoteDetailsActivity.this.finish();
                }
            });
        } else {
            // An existing note is deleted only after confirmation, handled in onDialogResult.
            BasicDialogFragment
                    .confirmWarning(getString(R.string.NOTE_SINGLE_DELETION_CONFIRM), R.string.DELETE)
                    .show(getSupportFragmentManager(), EXTRA_TAG_DELETE);
        }
    }

    @Override
    public void onDialogResult(String dialogTag, int dialogResult, Intent extra) {
        // Any other tag, or a cancel, leaves the note open.
        if (dialogTag.equals(EXTRA_TAG_DELETE) && dialogResult == Activity.RESULT_OK) {
            NotesService.deleteNotes(this, mNote);
            getShareBoxApplication().getTrackingService().trackEvent("NotesAction", "NoteDelete");
            finishWithAnimation(true, new Runnable() {
                public void run() {
                    NoteDetailsActivity.this.finish();
                }
            });
        }
    }

    /**
     * Returns true when it changed the database; otherwise the exit goes back to the list position
     * with no result unless the color changed.
     */
    private boolean handleNoteModification() {
        // Trimmed, so text of only whitespace counts as empty; an existing note emptied this way
        // is deleted.
        String content = getContentFromEditText().trim();
        if (mNote != null) {
            // Delete ?
            if (TextUtils.isEmpty(content)) {
                NotesService.deleteNotes(this, mNote);
                return true;
            }
            // Modify
            else if (!content.equals(mBaseNoteContent)) {
                // Compared with the content as first opened, not the last saved state, so a change
                // undone before closing writes nothing.
                NotesService.updateNoteContent(this, mNote.mId, content);
                return true;
            }

        } else if (!TextUtils.isEmpty(content)) {
            // A new note is created only if it has text, using the color picked while it was
            // unsaved.
            NotesService.createNote(this, content, mNoteColor);
            return true;
        }
        return false;
    }

    private String getContentFromEditText() {
        // Prefers the full text held aside during the enter animation over the shortened text on
        // screen.
        return mPendingFullContent != null ? mPendingFullContent : mEditTextContent.getText().toString();
    }

    @Override
    public void finish() {
        super.finish();
        // Turns off the default window transition, since the exit animation has already run.
        overridePendingTransition(0, 0);
    }

    /**
     * Lets the caller read the extra from the result intent; a null intent, as when no result was
     * set, gives false.
     */
    public static boolean isCreationOrEdition(Intent intent) {
        return intent != null ? intent.getBooleanExtra(EXTRA_CREATION_OR_EDITION, false) : false;
    }

}
