// Stand-in for com.rarepebble.colorpicker.ColorObserver (rarepebble colorpicker), which no registry
// serves: told of every change of a ColorPickerView's colour.
package com.rarepebble.colorpicker;

public interface ColorObserver {
    void updateColor(ObservableColor observableColor);
}
