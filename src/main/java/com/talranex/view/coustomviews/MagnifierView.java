/*
 * Draws a round magnifier lens that shows content from a provider at double size around the touch
 * point, on a translucent surface stacked above the window. A background thread, started when the
 * surface is created, redraws in a loop until isDrawing is cleared, and surfaceDestroyed waits for
 * it to finish. Touch code calls shouldHandle to decide whether a gesture belongs to the lens and
 * then handle to move the focus point. The fields handle writes (mCurrentX, mCurrentY, rectF,
 * mIsTouch) are read by the drawing thread on every frame.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talranex.common.tools.ETTool;

public class MagnifierView extends SurfaceView implements Runnable {

    /**
     * The lens code calls drawSnapshot with a canvas that is already translated and clipped to the
     * lens, together with a scale matrix of FACTOR.
     */
    public interface PathViewBitmapProvider {
        void drawSnapshot(Canvas c, Matrix matrix, float scale);

        Bitmap bitmap(float scale);
    }

    /**
     * Magnification of the lens, also used as the matrix scale.
     */
    private static final int FACTOR = 2;
    /**
     * Lens radius in pixels, so the lens is a 240 by 240 square.
     */
    public static final int RADIUS = 120;
    private Boolean mIsTouch = false;

    private int mCurrentX;
    private int mCurrentY;

    private Path mPath = new Path();
    private Path mCirclePath = new Path();
    private Matrix matrix = new Matrix();

    private RectF rectF = new RectF();
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int drawX;
    private int drawY;

    private SurfaceHolder mSurfaceHolder;

    private Bitmap bitmap;
    /**
     * Volatile because the surface callbacks and stopDraw write it while the drawing thread reads
     * it.
     */
    private volatile boolean isDrawing = true;
    private Thread mDrawThread;

    private PaintFlagsDrawFilter pfd;

    public PathViewBitmapProvider provider;

    public MagnifierView(Context context) {
        super(context);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MagnifierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The clip circle is centred at (RADIUS, RADIUS), so it covers 0..2*RADIUS in the lens's
        // own coordinates.
        mPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);

        matrix.setScale(FACTOR, FACTOR);

        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(1);

        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        // The surface sits above the window and uses a translucent format, so cleared pixels show
        // the content underneath.
        setZOrderOnTop(true);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) {
                isDrawing = true;
                Thread th = new Thread(MagnifierView.this, "MagnifierViewThread");
                mDrawThread = th;
                th.start();
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                isDrawing = false;
                Thread th = mDrawThread;
                mDrawThread = null;
                if (th != null) {
                    try {
                        // Waiting for the loop to exit keeps the thread from locking a canvas on a
                        // destroyed surface; if the wait is interrupted, the interrupt flag is set
                        // again.
                        th.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });

    }

    /**
     * Only an ACTION_DOWN within RADIUS of the last focus point claims the gesture; later actions
     * return that decision. With a focus of (300,400), a down at (350,400) is 50 px away, so the
     * lens takes the gesture.
     */
    public boolean shouldHandle(float x, float y, int eventAction) {
        boolean inRange = ETTool.pointToPoint(new Point(mCurrentX, mCurrentY), new Point((int) x, (int) y)) < RADIUS;
        if (eventAction == MotionEvent.ACTION_DOWN) {
            mIsTouch = inRange;
        }
        return mIsTouch;
    }


    /**
     * Moves the focus point and the outline rectangle that draw() strokes; ACTION_DOWN shows the
     * lens and ACTION_UP hides it.
     */
    public void handle(float x, float y, int eventAction) {
        int currentX = (int) x;
        int currentY = (int) y;

        mCurrentX = currentX;
        mCurrentY = currentY;
        Pair<Float, Float> pair = point();
        float dx = pair.first;
        float dy = pair.second;

        rectF.set(dx, dy, dx + RADIUS * 2, dy + RADIUS * 2);

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                mIsTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                mIsTouch = false;
                break;
        }
    }

    /**
     * Redraws continuously, not only when the touch moves.
     */
    public void run() {
        while (isDrawing) {
            draw(mPath);
        }
    }

    /**
     * Returns the lens's top-left corner. The lens goes above the finger by default; near the top
     * it goes to the left, and near the left edge to the right. A touch at (200,500) gives
     * (80,140), centring the lens 240 px above the finger. A touch at (200,100) gives destY -260,
     * so the lens moves to the left, but destX is -160, so it moves to the right: (320,-20).
     */
    Pair<Float, Float> point() {
        float destX = mCurrentX - RADIUS;
        float destY = mCurrentY - 3 * RADIUS;
        if (destY < 0) {
            destY = mCurrentY - RADIUS;
            destX = mCurrentX - 3 * RADIUS;

            if (destX < 0) {
                destX = mCurrentX + RADIUS;
            }
        }

        return Pair.create(destX, destY);
    }

    /**
     * Only ends the loop after the current frame; it does not wait for the thread.
     */
    public void stopDraw() {
        isDrawing = false;
    }

    private void draw(Path path) {

        Canvas canvas = null;

        canvas = mSurfaceHolder.lockCanvas();

        if (canvas != null) {
            // Each frame clears the whole surface, so the lens disappears as soon as mIsTouch is
            // false.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (provider != null) {
                if (mIsTouch) {
                    Pair<Float, Float> pair = point();
                    float dx = pair.first;
                    float dy = pair.second;

                    mCirclePath.reset();

                    // rectF stays all zeros until the first handle call, and then no outline is
                    // drawn.
                    if (!rectF.isEmpty()) {
                        mCirclePath.addOval(rectF, Path.Direction.CW);
                    }

                    canvas.drawPath(mCirclePath, mPaint);

                    // After these transforms, the scaled content point (mCurrentX*FACTOR,
                    // mCurrentY*FACTOR) lands at the lens centre. For a focus of (200,500), the
                    // second translate is (-280,-880), which puts (400,1000) at (120,120).
                    canvas.translate(dx, dy);
                    canvas.clipPath(path);
                    canvas.translate(RADIUS - mCurrentX * FACTOR, RADIUS - mCurrentY * FACTOR);
                    canvas.setDrawFilter(pfd);

                    provider.drawSnapshot(canvas, matrix, FACTOR);
                }
            }

            // Posting also releases the canvas lock that the next lockCanvas needs.
            mSurfaceHolder.unlockCanvasAndPost(canvas);
        }
    }
}
