/*
 * Frame layout, with children added full-size by addSurfaceView, that can be pinch-zoomed and
 * dragged. The scale detector resizes the layout params to the size seen at first layout times a
 * scale kept within 1 to 5. One-finger drags and the four step methods move the view only while it
 * is wider than ETGlobal.W or taller than ETGlobal.H, after which checkDimension pulls it back to
 * span the first-layout bounds. Setting disableTouch stops all of this handling.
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

public class ZoomableFrameLayout extends FrameLayout
        implements View.OnTouchListener {

    /**
     * Bounds from the first layout, in parent coordinates; checkDimension keeps the zoomed view
     * spanning them.
     */
    int bottom;
    int right;
    int top;
    int left;

    // 是否单指触控
    private boolean isSingleTouch;
    /**
     * View position minus the finger's raw screen position at ACTION_DOWN, so a drag keeps the
     * grabbed point under the finger.
     */
    float dX;
    float dY;
    /**
     * Base size recorded at first layout (both start at 0); each scale step multiplies this size,
     * not the current one.
     */
    private float width, height = 0;
    private float scale = 1.0f;
    private float minScale = 1.0f;
    private float maxScale = 5.0f;

    private ScaleGestureDetector SGD;

    public static final int MOVE_STEP = 20;

    private Context context;

    public boolean disableTouch = false;

    public ZoomableFrameLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ZoomableFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        init();
    }

    public ZoomableFrameLayout(Context context, AttributeSet attributeSet, int res) {
        super(context, attributeSet, res);
        this.context = context;
        init();
    }

    public ZoomableFrameLayout(Context context, AttributeSet attributeSet, int res1, int res2) {
        super(context, attributeSet, res1, res2);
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

    public void removeIndex(int index) {
        removeViewAt(index);
    }

    /**
     * Children fill the layout, so they grow with it when zoomed.
     */
    public void addSurfaceView(SurfaceView view, int index) {
        addView(view, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void addSurfaceView(SurfaceView view) {
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Captured once, so layouts after a zoom keep the unzoomed base; if the first layout is
        // 0×0, capture is retried on later ones.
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
     * Adds MOVE_STEP to x, sliding the view right; moveRight subtracts it, moveUp adds it to y and
     * moveDown subtracts it, each followed by the same clamp.
     */
    public void moveLeft() {
        int w = getWidth();
        int h = getHeight();
        if (w > ETGlobal.W || h > ETGlobal.H) {
            Log.i("Ucam2Activity", "moveLeft");
            animate().x(getX() + MOVE_STEP).y(getY()).setDuration(0).start();
        }
        checkDimension(this);
    }

    public void moveRight() {
        int w = getWidth();
        int h = getHeight();
        if (w > ETGlobal.W || h > ETGlobal.H) {
            Log.i("Ucam2Activity", "moveRight");
            animate().x(getX() - MOVE_STEP).y(getY()).setDuration(0).start();
        }
        checkDimension(this);
    }

    public void moveUp() {
        int w = getWidth();
        int h = getHeight();
        if (w > ETGlobal.W || h > ETGlobal.H) {
            Log.i("Ucam2Activity", "moveUp");
            animate().x(getX()).y(getY() + MOVE_STEP).setDuration(0).start();
        }
        checkDimension(this);
    }

    public void moveDown() {
        int w = getWidth();
        int h = getHeight();
        if (w > ETGlobal.W || h > ETGlobal.H) {
            Log.i("Ucam2Activity", "moveDown");
            animate().x(getX()).y(getY() - MOVE_STEP).setDuration(0).start();
        }
        checkDimension(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (disableTouch) {
            // Returning false leaves the event to the view's own onTouchEvent.
            return false;
        }
        com.calravex.hplayer.util.Log.i(ZoomableFrameLayout.class.getSimpleName(), "onTouch " + v);
        SGD.onTouchEvent(event);
        // isSingleTouch starts false and becomes true only on a one-finger ACTION_UP, so the first
        // gesture never drags, and dragging after a pinch waits until the fingers lift.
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

        // With touch enabled, every event is consumed, so the whole gesture keeps arriving here.
        return true;
    }

    /**
     * Tests this view's size but moves the passed view; e.g. left 0, right 1080, width 1620 at x
     * −700: −700 + 1620 = 920 < 1080, so x becomes 1080 − 1620 = −540.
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
            // The detector's factor is relative to its previous event, so multiplying accumulates:
            // 1.0 × 1.2 × 1.25 = 1.5, giving 1.5 times the base size.
            scale *= detector.getScaleFactor();
            scale = Math.max(minScale, Math.min(scale, maxScale));

            // Fresh params replace any gravity or margins earlier set on this view.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));

            setLayoutParams(layoutParams);
            checkDimension(ZoomableFrameLayout.this);
            return true;
        }

    }
}
