// Stand-in for the colour picker library (com.android.colorpicker), not served by Maven Central: only the members this app calls.
package com.android.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** A round swatch of one colour; the selected one has a dark ring. A tap selects its colour. */
public class ColorPickerSwatch extends View implements View.OnClickListener {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final int color;
    private final OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        final GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        final float density = context.getResources().getDisplayMetrics().density;
        circle.setStroke((int) ((checked ? 3 : 1) * density), checked ? Color.DKGRAY : Color.LTGRAY);
        setBackground(circle);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }
}
