/*
 * Shows a password strength bar and label under an EditText. When inflated from XML,
 * onFinishInflate inflates the bar layout into this view and finds its text and progress bar.
 * bindEditText then watches the field and asks the ComplexityCalculator for a score on each
 * change. It animates the bar to that score and, for the three known scores, swaps the bar
 * drawable and label, while an empty field drops the score to 0.
 */
package com.ixlalor.mobile.android.sharebox.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.ui.utils.ContextExtensionKt;
import com.ixlalor.mobile.android.sharebox.utils.UIUtils;

public class ComplexityView extends LinearLayout {


    /**
     * 0 for an empty field, otherwise the last value from the calculator. Only the text watcher
     * writes it.
     */
    protected int complexity; 
    /**
     * Guards against inflating the child layout a second time if onFinishInflate runs again.
     */
    private boolean mAlreadyInflated;
    private TextView textViewComplexity; 
    private ProgressBar progressBarComplexity; 
    private ComplexityCalculator complexityCalculator; 

    /**
     * Neither constructor inflates. The children exist only after onFinishInflate, which the
     * framework calls on XML inflation.
     */
    public ComplexityView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ComplexityView(Context context)
    {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated) {
            mAlreadyInflated = true;
            inflate(getContext(), R.layout.view_complexitybar, this);
            init();
        }
        super.onFinishInflate();
    }

    private void init(){
        this.textViewComplexity = (TextView) findViewById(R.id.textViewComplexity);
        this.progressBarComplexity = (ProgressBar) findViewById(R.id.progressBarComplexity); 
        initializeTextComplexityColor();
    }


    /**
     * The switch in bindEditText matches these exact values. Any other score moves the bar but
     * keeps the previous drawable and label.
     */
    public static final int LOW_COMPLEXITY=33; 
    public static final int MEDIUM_COMPLEXITY=66; 
    public static final int HIGH_COMPLEXITY=100; 

    public int getComplexity() {
        return complexity;
    }

    private void initializeTextComplexityColor() {
        // Layout editor previews keep the text color set in the layout.
        if (isInEditMode()) {
            return;
        }
        this.textViewComplexity.setTextColor(ContextExtensionKt.getColorCompat(getContext(), android.R.color.black));
    }

    /**
     * Steps the bar by 1 or -1 every 10 ms toward param[0] until it matches or the task is
     * cancelled. onProgressUpdate applies each step on the UI thread.
     */
    private class AnimatedUpdate extends AsyncTask<Integer, Integer, Void>{
        @Override
        protected Void doInBackground(Integer... param) {

            while(progressBarComplexity.getProgress() != param[0] && !isCancelled()){
                publishProgress(progressBarComplexity.getProgress()>param[0] ? -1 : 1);

                try{
                    Thread.sleep(10);       
                }catch(InterruptedException e){
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            progressBarComplexity.incrementProgressBy(values[0]);
        }
    }

    public void setComplexityCalculator(ComplexityCalculator complexityCalculator) {
        this.complexityCalculator = complexityCalculator;
    }

    public interface ComplexityCalculator {
        int getComplexity(String password);
    }

    public void bindEditText(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input animates the bar to 0 but leaves the drawable and label of the last
                // score.
                if (UIUtils.isEmpty(editText)) {
                    ComplexityView.this.complexity = 0;
                    setProgressAnimated();
                } else {
                    // With no calculator the score stays as it was, yet the bar is still animated
                    // and restyled for it.
                    if (complexityCalculator != null) {
                        int newComplexity = complexityCalculator.getComplexity(UIUtils.getText(editText));
                        // An unchanged score returns early, skipping the animation and restyling.
                        if (newComplexity == complexity) {
                            return;
                        }
                        ComplexityView.this.complexity = newComplexity;
                    }
                    setProgressAnimated();
                    // For example, going from 33 to 66, the bar animates from 33 to 66 and
                    // switches to the medium drawable and text.
                    switch (ComplexityView.this.complexity) {
                        case LOW_COMPLEXITY:
                            changeProgressBarDrawable(R.drawable.view_complexitybar_low);
                            textViewComplexity.setText(R.string.LOW_COMPLEXITY);
                            break;
                        case MEDIUM_COMPLEXITY:
                            changeProgressBarDrawable(R.drawable.view_complexitybar_medium);
                            textViewComplexity.setText(R.string.MEDIUM_COMPLEXITY);
                            break;
                        case HIGH_COMPLEXITY:
                            changeProgressBarDrawable(R.drawable.view_complexitybar_hight);
                            textViewComplexity.setText(R.string.HIGH_COMPLEXITY);
                            break;
                    }
                }
            }

            private void setProgressAnimated() {
                // Animates through setProgress, starting from the bar's current value.
                ObjectAnimator animation = ObjectAnimator.ofInt(progressBarComplexity, "progress", progressBarComplexity.getProgress(), ComplexityView.this.complexity);
                animation.start();
            }

            private void changeProgressBarDrawable(int view_complexitybar_low) {
                final Drawable d = getResources().getDrawable(view_complexitybar_low);
                // The new drawable has no bounds yet, so the old bounds are copied onto it.
                Rect bounds = progressBarComplexity.getProgressDrawable().getBounds();
                progressBarComplexity.setProgressDrawable(d);
                progressBarComplexity.getProgressDrawable().setBounds(bounds);
                progressBarComplexity.setProgressDrawable(d);
                //changing progress to re-draw additional zoom
                progressBarComplexity.setProgress(progressBarComplexity.getProgress() + 1);
                // The +1 then -1 leaves the value unchanged, for example 66 to 67 to 66, but makes
                // the bar redraw with the new drawable.
                progressBarComplexity.setProgress(progressBarComplexity.getProgress() - 1);
                progressBarComplexity.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}

        });
    }
}
