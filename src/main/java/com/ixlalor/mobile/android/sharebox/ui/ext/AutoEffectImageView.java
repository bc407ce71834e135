/*
 * Image view that wraps every image and background drawable in a stateful layer, so that state
 * changes restyle the view. Pressed shows a darkening filter, disabled shows the grey filter with
 * lowered alpha, and any other state clears the filter and restores full alpha. setEnabled()
 * applies the same disabled or cleared look directly. The setters replace the filters and the
 * disabled alpha, which take effect on the next state change or setEnabled call.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlalor.mobile.android.sharebox.utils.BitmapUtils;

public class AutoEffectImageView extends AppCompatImageView {

    public static final int FULLALPHA = 255;

    /**
     * Multiplies each colour channel by 0xCC/0xFF, about 0.8, and the add value 1 adds one to
     * blue, so pressed images look about 20% darker.
     */
    private ColorFilter pressedColorFilter = new LightingColorFilter(0xFFCCCCCC, 1);

    private ColorFilter disabledColorFilter = BitmapUtils.getGrayScaleColorFilter();

    /**
     * Out of 255, so disabled images draw at about 40% opacity.
     */
    private int disabledAlpha = 100;

    public AutoEffectImageView(Context context) {
        super(context);
        // Views built in code start disabled, greyed and faded until setEnabled(true) is called.
        setEnabled(false);
    }

    public AutoEffectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoEffectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void setDisabledAlpha(int disabledAlpha) {
        this.disabledAlpha = disabledAlpha;
    }


    public void setPressedColorFilter(ColorFilter pressedColorFilter) {
        this.pressedColorFilter = pressedColorFilter;
    }

    public void setDisabledColorFilter(ColorFilter disabledColorFilter) {
        this.disabledColorFilter = disabledColorFilter;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            setDisabledMutations();
        } else {
            clearMutations();
        }
    }

    private void clearMutations() {
        setColorFilter(null);
        setImageAlpha(FULLALPHA);
    }

    private void setDisabledMutations() {
        setColorFilter(disabledColorFilter);
        setImageAlpha(disabledAlpha);
    }

    private void setPressedMutation() {
        setColorFilter(pressedColorFilter);
        setImageAlpha(FULLALPHA);
    }


    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(drawable == null ? null : new AutoEffectDrawable(drawable));
    }

    @Override
    public void setImageResource(int resId) {
        // Loads the resource and wraps it, so images set by id get the same effects.
        super.setImageDrawable(new AutoEffectDrawable(getResources().getDrawable(resId)));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable == null ? null : new AutoEffectDrawable(drawable));
    }

    /**
     * Single-layer wrapper whose state changes call the outer view's filter and alpha methods. The
     * filter is therefore set on the view, not on the wrapped drawable.
     */
    protected class AutoEffectDrawable extends LayerDrawable {

        public AutoEffectDrawable(Drawable drawable) {
            super(new Drawable[]{drawable});
        }

        @Override
        protected boolean onStateChange(int[] states) {
            boolean enabled = false;
            boolean pressed = false;
            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                } else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            // mutate() keeps this wrapper's state from being shared with other drawables built
            // from the same resource.
            mutate();
            // Pressed counts only while enabled; a disabled view stays grey when pressed.
            if (enabled && pressed) {
                setPressedMutation();
            } else if (!enabled) {
                setDisabledMutations();
            } else {
                clearMutations();
            }
            invalidateSelf();
            return super.onStateChange(states);
        }

        /**
         * Returning true makes the view pass its drawable state to this wrapper, which is what
         * triggers onStateChange.
         */
        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
