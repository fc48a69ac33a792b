/*
 * Every change of state goes through setState, which stores the flag, asks for a redraw and calls
 * the listener only when told to, so a tap and toggleOn()/toggleOff() are heard while
 * setToggleOn()/setToggleOff() are not. onMeasure asks for 50 x 30 dp unless the parent says
 * otherwise. onDraw paints the track, the white knob and its outline from the one flag.
 */
package com.talranex.tooglebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn as a rounded track with a round knob. A tap flips it and tells the
 * listener; toggleOn()/toggleOff() set it and tell the listener; setToggleOn()/setToggleOff() set
 * it silently (for showing a stored value).
 */
public class ToggleButton extends View {

    public interface OnToggleChanged {
        void onToggle(boolean on);
    }

    /**
     * Track colour when on and when off, then the knob's outline colour.
     */
    private static final int ON_COLOR = Color.parseColor("#4CD964");
    private static final int OFF_COLOR = Color.parseColor("#E0E0E0");
    private static final int BORDER_COLOR = Color.parseColor("#BDBDBD");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Starts off; only setState changes it.
     */
    private boolean toggleOn = false;
    private OnToggleChanged listener;

    public ToggleButton(Context context) {
        this(context, null);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // A tap goes through toggle(), so it always notifies the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void setOnToggleChanged(OnToggleChanged listener) {
        this.listener = listener;
    }

    /** Flips the state and tells the listener. */
    public void toggle() {
        setState(!toggleOn, true);
    }

    public void toggleOn() {
        setState(true, true);
    }

    public void toggleOff() {
        setState(false, true);
    }

    public void setToggleOn() {
        setState(true, false);
    }

    public void setToggleOff() {
        setState(false, false);
    }

    private void setState(boolean on, boolean notify) {
        toggleOn = on;
        // invalidate() makes onDraw repaint with the new state; the listener, if any, is called
        // after the flag is set.
        invalidate();
        if (notify && listener != null) {
            listener.onToggle(on);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Defaults of 50 x 30 dp: at density 2 that is 100 x 60 px, unless the spec is EXACTLY or
        // caps it with AT_MOST.
        int w = resolveSize((int) (50 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn before the view has a size.
        if (w <= 0 || h <= 0) {
            return;
        }
        float radius = h / 2f;
        rect.set(0, 0, w, h);
        // FILL is set on each draw because the last draw left the shared paint in STROKE.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(toggleOn ? ON_COLOR : OFF_COLOR);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float knobRadius = radius - 2;
        // Knob centre is one radius from the right end when on, from the left when off: with w 100
        // and h 60, radius 30 and knob 28, it sits at 70 or 30.
        float cx = toggleOn ? w - radius : radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, radius, knobRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(BORDER_COLOR);
        canvas.drawCircle(cx, radius, knobRadius, paint);
    }
}
