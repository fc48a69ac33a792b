// Stand-in for com.pes.androidmaterialcolorpickerdialog (Material Color Picker Dialog), which no
// registry serves: the callback of ColorPicker, called members only.
package com.pes.androidmaterialcolorpickerdialog;

public interface ColorPickerCallback {
    void onColorChosen(int color);
}
