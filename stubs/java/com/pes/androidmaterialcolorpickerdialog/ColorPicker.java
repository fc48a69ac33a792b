// Stand-in for com.pes.androidmaterialcolorpickerdialog.ColorPicker (Material Color Picker Dialog),
// which no registry serves: a dialog with a colour preview, alpha/red/green/blue sliders and an OK
// button that reports the colour to the callback. Called members only.
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPicker extends Dialog {

    private final SeekBar[] bars = new SeekBar[4];
    private final View preview;
    private ColorPickerCallback callback;
    private boolean autoClose;

    public ColorPicker(Activity activity) {
        super(activity);
        // The dialog holds only a preview, four sliders and an OK button, unlike the library's
        // dialog, which also has a field for the hex code.
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(activity);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                preview.setBackgroundColor(getColor());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(listener);
            layout.addView(bars[i]);
        }
        Button ok = new Button(activity);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onColorChosen(getColor());
                }
                if (autoClose) {
                    dismiss();
                }
            }
        });
        layout.addView(ok);
        setContentView(layout);
        setColor(Color.WHITE);
    }

    /** Closes the dialog once a colour is chosen. */
    public void enableAutoClose() {
        autoClose = true;
    }

    public void setColor(int color) {
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        preview.setBackgroundColor(color);
    }

    public int getColor() {
        return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }
}
