/*
 * Shows a horizontal row of dots with one marked current, each dot a plain View with a circle
 * background. The constructor sizes the dots at 15dp and draws a default row. init() rebuilds the
 * row only while ETVersion.getZoomIndicationVisible() is true.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

public class RoomLevelIndicate extends LinearLayout {
    int itemWidth = 0;
    int itemHeight = 0;

    Context mContext;

    public RoomLevelIndicate(Context context) {
        super(context);
        mContext = context;
        setOrientation(HORIZONTAL);
        itemWidth = dip2px(context, 15);
        itemHeight = dip2px(context, 15);
        init(3, 0);
    }

    public void init(int pointCount, int currentIndex) {
        // Draws one more dot than requested, so init(3, 0) gives four dots with the first
        // selected; the max keeps at least one dot.
        pointCount = pointCount + 1;
        if (ETVersion.getZoomIndicationVisible()) {
            pointCount = Math.max(1, pointCount);
            // A negative index is mirrored, then clamped to the last dot: with four dots, -2
            // selects dot 2 and 9 selects dot 3.
            currentIndex = Math.abs(currentIndex);
            currentIndex = Math.min(pointCount - 1, currentIndex);

            removeAllViews();
            View view;
            for (int i = 0; i < pointCount; i++) {
                view = new View(mContext);
                if (i == currentIndex) {
                    view.setBackgroundResource(R.drawable.circle_selected);
                } else {
                    view.setBackgroundResource(R.drawable.circle_unselected);
                }
                LayoutParams layoutParams = new LayoutParams(itemWidth, itemHeight);
                layoutParams.leftMargin =  itemWidth / 4;
                addView(view, layoutParams);
            }
        }
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 15dp at density 1.5 gives 22.5 + 0.5, which truncates to
        // 23.
        return (int) (dpValue * scale + 0.5f);
    }
}
