/*
 * Button that restyles its background and compound drawables from its state, like
 * AutoEffectImageView: pressed darkens them, disabled greys them and lowers the alpha.
 */
package com.ixlalor.mobile.android.sharebox.ui.ext;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.ixlalor.mobile.android.sharebox.utils.BitmapUtils;

public class AutoEffectButton extends AppCompatButton {

    /** About 20% darker. */
    private static final ColorFilter PRESSED_COLOR_FILTER = new LightingColorFilter(0xFFCCCCCC, 1);

    /**
     * The grey filter and the pressed filter are static, so every instance shares the same filter
     * objects.
     */
    private static final ColorFilter DISABLED_COLOR_FILTER = BitmapUtils.getGrayScaleColorFilter();

    /** About 40% opacity. */
    private static final float DISABLED_ALPHA = 100 / 255f;

    public AutoEffectButton(Context context) {
        super(context);
    }

    public AutoEffectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoEffectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled takes precedence over pressed: a disabled button is greyed even while pressed.
        // A null filter removes any earlier effect once the button is enabled and released.
        final ColorFilter filter = !isEnabled() ? DISABLED_COLOR_FILTER : isPressed() ? PRESSED_COLOR_FILTER : null;
        if (getBackground() != null) {
            // mutate() stops the filter from spreading to other views that share this drawable's
            // state from the same resource.
            getBackground().mutate().setColorFilter(filter);
        }
        for (Drawable drawable : getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(filter);
            }
        }
        // Alpha fades the whole view, text included, while the filters change only the drawables.
        setAlpha(isEnabled() ? 1f : DISABLED_ALPHA);
    }
}
