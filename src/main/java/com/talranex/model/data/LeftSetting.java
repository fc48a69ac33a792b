/*
 * Holds one adjustable camera setting for a list of sliders and checkboxes: a display name, the
 * key it is reported under, a min/max range with a step, current and default values, and flags for
 * checkbox, visibility, editing and seekbar. getShowName turns a slider position into display
 * text. It uses the chroma or gamma table from CameraType when the key matches and the range ends
 * exactly at that table's last index, and the power-line string list for PowerFrequency. Every
 * other key goes to HttpProtocol.Parameter.getShowValue. getAcutalValue maps a float slider value
 * back to a device value through HttpProtocol.Parameter, using the same key and range.
 */
package com.talranex.model.data;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;

import com.calravex.hplayer.util.Log;
import com.talranex.common.camera.CameraType;
import com.talranex.common.camera.MJCamera;
import com.talranex.model.HttpProtocol;
import com.rendaren.ipc.R;

public class LeftSetting {

    public String mName;
    public String mKey;
    public int mCurrentValue = 0;
    public int mDefaultValue = 0;
    public boolean mIsChecked = false;
    public boolean mDefaultChecked = true;
    public boolean mIsHideCheckBox = true;
    public boolean mIsShow = true;
    public boolean mCanEdit = true;
    public boolean mIsSeekbarEnable = true;
    public int mMaxValue = 0;
    public int mMinValue = 0;
    public int mStep = 1;
    public int mTextColor = Color.WHITE;

    public int group = 1; //分组

    public int mBeforeValue = 0;
    public String unit = "";
    public int inputType = InputType.TYPE_CLASS_NUMBER;

    /**
     * The first argument goes to id and reportKey goes to mKey, so mKey, not id, is what
     * getShowName and getAcutalValue match against.
     */
    public LeftSetting(String key, String name, String reportKey, int min, int max, int value, int defaultValue, int step, boolean hideCheckBox, boolean checked, boolean isSeekbarEnable, int group) {
        this.id = key;
        this.mName = name;
        this.mKey = reportKey;

        this.mMinValue = min;
        this.mMaxValue = max;
        this.mCurrentValue = value;
        this.mDefaultValue = defaultValue;
        // A step below 1 is raised to 1, so 0 or -3 becomes 1.
        this.mStep = Math.max(step, 1);

        this.mIsChecked = checked;
        this.mIsHideCheckBox = hideCheckBox;
        this.mIsSeekbarEnable = isSeekbarEnable;
        this.group = group;


    }

    /**
     * Field initializers run before the constructor body, so this "" is replaced by the
     * constructor's key even though it is declared below it.
     */
    public String id = "";

    /**
     * Same as the full constructor, with the seekbar enabled.
     */
    public LeftSetting(String id, String name, String reportKey, int min, int max, int value, int defaultValue, int step, boolean hideCheckBox, boolean checked, int group) {
        this(id, name, reportKey, min, max, value, defaultValue, step, hideCheckBox, checked, true, group);
    }

    public String getShowName(Context context) {
        return getShowName(context, mCurrentValue);
    }

    public String getShowName(Context context, int p) {
        // The table is used only when the range ends at the table's last index; for example, a
        // 5-entry chroma list needs mMaxValue 4.
        if (mKey.contentEquals("Chroma") && mMaxValue == CameraType.Companion.getChromaList().size() - 1) {
            // A position outside the table, or a null entry, falls back to the raw number as text.
            if (p >= 0 && p < CameraType.Companion.getChromaList().size()) {
                if (CameraType.Companion.getChromaList().get(p) == null) {
                    return p + "";
                }
                return CameraType.Companion.getChromaList().get(p).toString();
            }
            return p + "";
        } else if (mKey.contentEquals("Gamma") && mMaxValue == CameraType.Companion.getGammaList().size() - 1) {
            if (p >= 0 && p < CameraType.Companion.getGammaList().size()) {
                if (CameraType.Companion.getGammaList().get(p) == null) {
                    return p + "";
                }
                // Gamma values are shown with one decimal place, so 2.2 shows as "2.2".
                return String.format("%.1f", CameraType.Companion.getGammaList().get(p));
            }
            return p + "";
        } else if (mKey.contentEquals("PowerFrequency")) {
            Log.i("MJCamera", "getShowName: " + p + " " + MJCamera.powerLineStringList.size() + " " + MJCamera.powerLineStringList.get(p));
            // Position 0 shows the localized "closed" string, and any other position indexes
            // powerLineStringList directly.
            if (p == 0) {
                return context.getString(R.string.str_setting_power_line_close);
            }
           return "" + MJCamera.powerLineStringList.get(p);

        }
        // Every other key is formatted by HttpProtocol, capped by the max_length integer resource.
        return HttpProtocol.Parameter.getShowValue(context, mKey, p, context.getResources().getInteger(R.integer.max_length));
    }

    public int getAcutalValue(float v) {
        return HttpProtocol.Parameter.getActualValue(mKey, v, mMinValue, mMaxValue);
    }
}
