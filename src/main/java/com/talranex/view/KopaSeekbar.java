package com.talranex.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * The seek bar of the camera parameter rows, declared in layout_left_list_item.
 */
public class KopaSeekbar extends AppCompatSeekBar {

    public KopaSeekbar(Context context) {
        super(context);
    }

    public KopaSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KopaSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
