/*
 * Surface view that can be zoomed by pinch or by zoomIn and zoomOut, and dragged with one finger,
 * by the same rules as ZoomableFrameLayout. Size is the first-layout size times a scale, movement
 * happens only while the view exceeds ETGlobal.W or ETGlobal.H, and checkDimension keeps it
 * spanning the first-layout bounds. init registers the view itself as its touch listener;
 * MyTouchListeners is a separate listener that drags the same way without feeding the scale
 * detector.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;

public class ZoomableSurfaceView extends SurfaceView
        implements View.OnTouchListener {

    /**
     * First-layout bounds, the area a zoomed view must keep covering.
     */
    int bottom;
    int right;
    int top;
    int left;

    // 是否单指触控
    private boolean isSingleTouch;
    /**
     * Offset from the finger's raw position at ACTION_DOWN, added back on each move.
     */
    float dX;
    float dY;
    /**
     * Unzoomed size from the first layout; every zoom scales from it, not from the current size.
     */
    private float width, height = 0;
    private float scale = 1.0f;
    private float minScale = 1.0f;
    /**
     * Only pinches clamp to this range: zoomOut leaves scale at about 0.667, and the next pinch
     * multiplies from there and is then raised to at least 1.
     */
    private float maxScale = 5.0f;

    private ScaleGestureDetector SGD;
    private Context context;

    public ZoomableSurfaceView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ZoomableSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public ZoomableSurfaceView(Context context, AttributeSet attributeSet, int res) {
        super(context, attributeSet, res);
        this.context = context;
        init();
    }

    private void init() {
        setOnTouchListener(this);
        SGD = new ScaleGestureDetector(context, new ScaleListener());

        ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Recorded only once, so later layouts after a zoom keep the base values.
        if (width == 0 && height == 0) {
            width = getWidth();
            height = getHeight();
            this.left = l;
            this.right = r;
            this.top = t;
            this.bottom = b;
        }
    }

    /**
     * Sets scale outright, so repeated calls stay at 1.5×: a 1080×608 base becomes 1620×912.
     */
    public void zoomIn() {
        scale = 1.5f;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        setLayoutParams(layoutParams);
        checkDimension(this);
    }

    public void zoomOut() {
        // Gives about 0.667 of the base, e.g. 720×405 from 1080×608, smaller than any pinch
        // allows.
        scale = 1f / 1.5f;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));

        setLayoutParams(layoutParams);
        // Clearing translation returns the view to its laid-out position, since x is left plus
        // translationX.
        animate().translationX(0).translationY(0).setDuration(0).start();
        checkDimension(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event before the drag logic.
        SGD.onTouchEvent(event);
        // Drag turns on only after a one-finger ACTION_UP and off when a second finger appears, so
        // the first gesture after creation never drags.
        if (event.getPointerCount() > 1) {
            isSingleTouch = false;
        } else {
            // 判断是单触控还是多触控
            if (event.getAction() == MotionEvent.ACTION_UP) {
                isSingleTouch = true;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dX = getX() - event.getRawX();
                dY = getY() - event.getRawY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (isSingleTouch) {
                    int w = getWidth();
                    int h = getHeight();
                    com.calravex.hplayer.util.Log.i(ZoomableSurfaceView.class.getSimpleName(), String.format("w1:%d h1:%d gw:%d gh:%d", w, h, ETGlobal.W, ETGlobal.H));
                    if ((w > ETGlobal.W || h > ETGlobal.H )) {
                        animate()
                                .x(event.getRawX() + dX)
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();
                    }
                    checkDimension(this);
                }
                break;
            }
        }

        // Always consumes events, so the whole gesture arrives here.
        return true;
    }

    /**
     * Tests this view's size but clamps the passed view; e.g. top 0, bottom 608, height 912 at y
     * −400: −400 + 912 = 512 < 608, so y becomes 608 − 912 = −304.
     */
    private void checkDimension(View pager) {
        int w = getWidth();
        int h = getHeight();
        com.calravex.hplayer.util.Log.i(ZoomableSurfaceView.class.getSimpleName(), String.format("w1:%d h1:%d w2:%f h2:%f gw:%d gh:%d", w, h, width, height, ETGlobal.W, ETGlobal.H));
        if (w > ETGlobal.W || h > ETGlobal.H) {
            // keep the enlarged view covering its original bounds
            if (pager.getX() > left) {
                pager.animate().x(left).y(pager.getY()).setDuration(0).start();
            }

            if (pager.getWidth() + pager.getX() < right) {
                pager.animate().x(right - pager.getWidth()).y(pager.getY()).setDuration(0).start();
            }

            if (pager.getY() > top) {
                pager.animate().x(pager.getX()).y(top).setDuration(0).start();
            }

            if (pager.getHeight() + pager.getY() < bottom) {
                pager.animate().x(pager.getX()).y(bottom - pager.getHeight()).setDuration(0).start();
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Log.e("onGlobalLayout: ", scale + " " + width + " " + height);
            // The factor is relative to the previous event, so the product accumulates before
            // being clamped to 1–5.
            scale *= detector.getScaleFactor();
            scale = Math.max(minScale, Math.min(scale, maxScale));

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));

            setLayoutParams(layoutParams);
            checkDimension(ZoomableSurfaceView.this);
            return true;
        }

    }

    /**
     * Has its own dX and dY but shares isSingleTouch with the view; any action other than DOWN,
     * MOVE or UP returns early from the default branch with the same true result.
     */
    private class MyTouchListeners implements OnTouchListener {
        float dX;
        float dY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            com.calravex.hplayer.util.Log.i(ZoomableSurfaceView.class.getSimpleName(), "onTouch");
            if (event.getPointerCount() > 1) {
                isSingleTouch = false;
            } else {
                // 判断是单触控还是多触控
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    isSingleTouch = true;
                }
            }


            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    dX = getX() - event.getRawX();
                    dY = getY() - event.getRawY();
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (isSingleTouch) {
                        int w = getWidth();
                        int h = getHeight();
                        com.calravex.hplayer.util.Log.i(ZoomableSurfaceView.class.getSimpleName(), String.format("w1:%d h1:%d gw:%d gh:%d", w, h, ETGlobal.W, ETGlobal.H));
                        if (w > ETGlobal.W || h > ETGlobal.H) {
                            animate()
                                    .x(event.getRawX() + dX)
                                    .y(event.getRawY() + dY)
                                    .setDuration(0)
                                    .start();
                        }
                        checkDimension(ZoomableSurfaceView.this);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                    break;

                default:
                    return true;
            }
            return true;
        }
    }
}
