/*
 * Frame layout that lets FrameLayout measure everything, then measures its second child again with
 * the container's own specs, ignoring that child's layout params. A width or height spec in
 * UNSPECIFIED mode is rejected with an IllegalStateException.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UcamContainer extends FrameLayout {

    public UcamContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public UcamContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UcamContainer(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Records a size first, so one stands even when super throws and the method returns early.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            // Swallowing the exception also skips the mode checks and the re-measure below.
            return;
        }
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        // Checked only after super succeeds, so a parent passing UNSPECIFIED, as scrolling
        // containers commonly do, gets this exception.
        if (wMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException("ScrollLayout can't run at UNSPECIFIED mode!");
        }

        int h = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (hMode == MeasureSpec.UNSPECIFIED) {
            throw new IllegalStateException("ScrollLayout can't run at UNSPECIFIED mode!");
        }

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // only the second child is measured with the full specs
            if (i == 1){
                child.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
