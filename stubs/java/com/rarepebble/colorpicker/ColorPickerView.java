// Stand-in for com.rarepebble.colorpicker.ColorPickerView (rarepebble colorpicker), which no registry
// serves: a view (usable in XML) with a colour preview and hue, saturation, value and alpha sliders;
// every change, from the sliders or setCurrentColor, goes to the observers. Called members only.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends LinearLayout {

    private static final int STEPS = 1000;

    private final ObservableColor observableColor = new ObservableColor(Color.WHITE);
    private final List<ColorObserver> observers = new ArrayList<>();
    private final View preview;
    /** hue (0-360), saturation, value, alpha (0-1), each on a 0..STEPS bar */
    private final SeekBar[] bars = new SeekBar[4];
    private boolean updating;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        preview = new View(context);
        // The library's picker has a hue-saturation area, value and alpha bars and a hex text
        // field; this stub gives only this preview strip and four plain sliders, so no colour can
        // be typed in.
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, 80));
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!updating) {
                    float[] hsv = {bars[0].getProgress() * 360f / STEPS, bars[1].getProgress() / (float) STEPS,
                            bars[2].getProgress() / (float) STEPS};
                    int alpha = Math.round(bars[3].getProgress() * 255f / STEPS);
                    changeColor(Color.HSVToColor(alpha, hsv));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < bars.length; i++) {
            bars[i] = new SeekBar(context);
            bars[i].setMax(STEPS);
            bars[i].setOnSeekBarChangeListener(listener);
            addView(bars[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        setCurrentColor(Color.WHITE);
    }

    public void setCurrentColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        updating = true;
        bars[0].setProgress(Math.round(hsv[0] / 360f * STEPS));
        bars[1].setProgress(Math.round(hsv[1] * STEPS));
        bars[2].setProgress(Math.round(hsv[2] * STEPS));
        bars[3].setProgress(Math.round(Color.alpha(color) / 255f * STEPS));
        updating = false;
        changeColor(color);
    }

    public int getColor() {
        return observableColor.getColor();
    }

    public void addColorObserver(ColorObserver observer) {
        observers.add(observer);
    }

    private void changeColor(int color) {
        observableColor.setColor(color);
        preview.setBackgroundColor(color);
        for (ColorObserver observer : observers) {
            observer.updateColor(observableColor);
        }
    }
}
