// Stand-in for com.rarepebble.colorpicker.ObservableColor (rarepebble colorpicker), which no registry
// serves: the colour a ColorPickerView edits. Called members only.
package com.rarepebble.colorpicker;

public class ObservableColor {

    private int color;

    ObservableColor(int color) {
        this.color = color;
    }

    void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
