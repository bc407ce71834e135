// Stand-in for the colour picker library (com.android.colorpicker), not served by Maven Central: only the members this app calls.
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;

/** A dialog of colour swatches in rows of the given column count; choosing one closes it. */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    private static final int SIZE_LARGE = 1;

    private ColorPickerSwatch.OnColorSelectedListener listener;

    /** size: 1 for large swatches, otherwise small ones. */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor, int columns, int size) {
        final ColorPickerDialog dialog = new ColorPickerDialog();
        final Bundle args = new Bundle();
        args.putInt("title_id", titleResId);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Kept in the arguments, so it outlives a recreation; shown the next time the dialog is built. */
    public void setSelectedColor(int color) {
        getArguments().putInt("selected_color", color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final float density = getResources().getDisplayMetrics().density;
        final int size = (int) ((args.getInt("size") == SIZE_LARGE ? 64 : 48) * density);
        final int margin = (int) (4 * density);
        final int columns = Math.max(1, args.getInt("columns"));
        final int[] colors = args.getIntArray("colors");

        final LinearLayout palette = new LinearLayout(getActivity());
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setPadding(4 * margin, 4 * margin, 4 * margin, 4 * margin);
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getActivity());
                palette.addView(row);
            }
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(new ColorPickerSwatch(getActivity(), colors[i], colors[i] == args.getInt("selected_color"), this),
                    params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle(args.getInt("title_id")).setView(palette).create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        setSelectedColor(color);
        dismiss();
    }
}
