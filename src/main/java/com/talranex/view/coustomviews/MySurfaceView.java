/*
 * Extends the video view so it can also show still images with pinch zoom and drag panning.
 * mRectSrc is the part of the image being shown, and mRectDes is where it appears on the surface;
 * showBitmap draws one into the other over a black background. surfaceChanged supplies the surface
 * size and setBitmap the image size, and init derives the zoom limit, centre and both rectangles
 * from the two. Touches switch between drag and zoom states: a move either shifts the centre or
 * multiplies the scale, and then adjustCenter keeps the source rectangle inside the image before
 * the redraw. All of this shared state is changed under a lock on the class object, so every
 * instance shares that lock.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.calravex.hplayer.util.Log;
import com.talranex.common.image.NativeImageLoader;

import io.vov.vitamio.widget.VideoView;

public class MySurfaceView extends VideoView implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * Gesture states held in mStatus.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    private int mStatus = NONE;

    private Bitmap mBitmap;

    /**
     * Centre of mRectSrc, in image pixels.
     */
    private int mCenterX;
    private int mCenterY;

    /**
     * 浮点型1
     */
    private static final float FLOAT_TYPE = 1.0f;


    /**
     * 最大缩放级别
     */
    private static final float MAX_ZOOM_SCALE = 8.0f;

    /**
     * Recomputed by each init, so it replaces any value given to setMaxZoom.
     */
    private float mCurrentMaxScale = MAX_ZOOM_SCALE;

    /**
     * 最小缩放级别
     */
    private static final float MIN_ZOOM_SCALE = FLOAT_TYPE;

    /**
     * 当前缩放级别
     */
    private float mCurrentScale = 1.0f;
    /**
     * 记录图片真实的大小，放大到Bitmap上图片对应显示在Bitmap上
     */
    protected Rect mRectSrc = new Rect();
    /**
     * 存储Activity所显示图片在SurfaceView上面的真实大小
     */
    protected Rect mRectDes = new Rect();
    /**
     * 记录开始点击坐标
     */
    private PointF mStartPoint = new PointF();

    /**
     * 记录2指触摸点的初始距离
     */
    private float mStartDistance = 0;

    /**
     * hold持有者
     */
    private SurfaceHolder mSurHolder = null;


    protected NativeImageLoader loader;

    /**
     * The surface size comes from surfaceChanged and the image size from setBitmap; both stay zero
     * until those run.
     */
    int mSurfaceWidth;
    int mSurfaceHeight;

    int mImageWidth;
    int mImageHeight;

    /**
     * Becomes true once a bitmap is accepted; showBitmap does nothing before that.
     */
    public boolean isInit;

    public MySurfaceView(Context context) {
        super(context);
        loader = new NativeImageLoader();
        loader.initSize();
        this.mSurHolder = getHolder();
        this.mSurHolder.addCallback(this);
        this.setOnTouchListener(this);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loader = new NativeImageLoader();
        loader.initSize();
        this.mSurHolder = getHolder();
        this.mSurHolder.addCallback(this);
        this.setOnTouchListener(this);
    }

    private void init() {
        // The limit is four times the smaller image-to-surface ratio, and at least 1. A 2000x1000
        // image on a 1000x500 surface gives 8; an 800x600 image on a 1080x1920 surface gives 1.25.
        mCurrentMaxScale = Math.max(1, Math.min(mImageHeight * FLOAT_TYPE / mSurfaceHeight, mImageWidth * FLOAT_TYPE / mSurfaceWidth) * 4.0f);
        mCurrentScale = 1;
        mCenterX = mImageWidth / 2;
        mCenterY = mImageHeight / 2;
        calcRect();
    }

    /**
     * Slides mRectSrc inside the image on each axis without changing its size, and moves the
     * centre to match. For a 1000 px wide image, a 400 px source and centre 100, the centre
     * becomes 200 and the source spans 0..400.
     */
    private void adjustCenter() {
        int srcWidth = mRectSrc.right - mRectSrc.left;
        int srcHeight = mRectSrc.bottom - mRectSrc.top;
        if (mCenterX - srcWidth / 2 < 0) {
            mCenterX = srcWidth / 2;
            mRectSrc.left = 0;
            mRectSrc.right = srcWidth;
        } else if (mCenterX + srcWidth / 2 >= mImageWidth) {
            mCenterX = mImageWidth - srcWidth / 2;
            mRectSrc.right = mImageWidth;
            mRectSrc.left = mRectSrc.right - srcWidth;
        } else {
            mRectSrc.left = mCenterX - srcWidth / 2;
            mRectSrc.right = mRectSrc.left + srcWidth;
        }
        if (mCenterY - srcHeight / 2 < 0) {
            mCenterY = srcHeight / 2;
            mRectSrc.top = 0;
            mRectSrc.bottom = srcHeight;
        } else if (mCenterY + srcHeight / 2 >= mImageHeight) {
            mCenterY = mImageHeight - srcHeight / 2;
            mRectSrc.bottom = mImageHeight;
            mRectSrc.top = mRectSrc.bottom - srcHeight;
        } else {
            mRectSrc.top = mCenterY - srcHeight / 2;
            mRectSrc.bottom = mRectSrc.top + srcHeight;
        }


    }

    /**
     * Fits the image into the surface with its aspect ratio kept, enlarges that area by the scale
     * up to the surface size, centres it, and then picks a source area with the destination's
     * aspect ratio. For a 2000x1000 image on a 1000x1000 surface at scale 1, the destination is
     * (0,250)-(1000,750) and the source is 2000x1000. At scale 2, the destination fills the
     * surface and the source is 1000x1000.
     */
    public void calcRect() {

        float imageRatio = mImageWidth * FLOAT_TYPE / mImageHeight;
        int finalWidth = mSurfaceWidth, finalHeight = mSurfaceHeight;
        if (imageRatio < mSurfaceWidth * FLOAT_TYPE / mSurfaceHeight) {
            finalWidth = (int) (finalHeight * imageRatio);
        } else {
            finalHeight = (int) (finalWidth / imageRatio);
        }
        if (mCurrentScale > 1.0f) {
            finalHeight = Math.min(mSurfaceHeight, (int) (finalHeight * mCurrentScale));
            finalWidth = Math.min(mSurfaceWidth, (int) (finalWidth * mCurrentScale));
        } else {
            // A scale below 1 is reset to 1.
            mCurrentScale = 1.0f;
        }
        mRectDes.left = (mSurfaceWidth - finalWidth) / 2;
        mRectDes.top = (mSurfaceHeight - finalHeight) / 2;

        mRectDes.right = mRectDes.left + finalWidth;
        mRectDes.bottom = mRectDes.top + finalHeight;

        Log.i("calcRect", String.format("surfacewidth %d %d image width %d %d ", mSurfaceWidth, mSurfaceHeight, mImageWidth, mImageHeight));
        Log.i("calcRect", String.format("mRectDes left %d top %d right %d bottom %d ", mRectDes.left, mRectDes.top, mRectDes.right, mRectDes.bottom));

        float dragRatio = finalWidth * FLOAT_TYPE / finalHeight;
        int mW, mH;

        if (dragRatio > imageRatio) {
            mH = (int) (mImageHeight / mCurrentScale);
            mW = (int) (mH * dragRatio);
        } else {
            mW = (int) (mImageWidth / mCurrentScale);
            mH = (int) (mW / dragRatio);
        }
        // The source is centred on mCenterX/Y but not clamped here; zoomAcition runs adjustCenter
        // afterwards.
        mRectSrc.left = mCenterX - mW / 2;
        mRectSrc.top = mCenterY - mH / 2;
        mRectSrc.right = mRectSrc.left + mW;
        mRectSrc.bottom = mRectSrc.top + mH;

        Log.i("calcRect", String.format("mRectSrc left %d top %d right %d bottom %d ", mRectSrc.left, mRectSrc.top, mRectSrc.right, mRectSrc.bottom));
    }


    public  void setMaxZoom(float maxZoom) {
        mCurrentMaxScale = maxZoom;
    }

    /**
     * Passes the JPEG bytes, the drawing surface and the offset to the native loader and returns
     * its array; the bitmap and rectangles are left unchanged.
     */
    public int[] setBitmap(byte[] data, int length, int topOffset) {
        return loader.loadJPEGImageData(data, length, getHolder().getSurface(), topOffset);
    }


    /**
     * A null or recycled bitmap is ignored. The bitmap it replaces is recycled, so the view owns
     * each bitmap handed in.
     */
    public void setBitmap(Bitmap bitmap) {


        try {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }

            synchronized (MySurfaceView.class) {

                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                }
                mBitmap = bitmap;

                // Zoom and pan are reset only when the image size changes, so frames of the same
                // size keep the current view.
                if (mImageHeight != bitmap.getHeight() || mImageWidth != mBitmap.getWidth()){
                    mImageHeight = mBitmap.getHeight();
                    mImageWidth = mBitmap.getWidth();
                    init();
                }

                isInit = true;

                showBitmap();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showBitmap() {

        if (!isInit) {
            return;
        }

        try {
            // Nothing is drawn unless isValid() returns true.
            if (!isValid()) {
                return;
            }

            Canvas canvas = getHolder().lockCanvas();
            try {
                if (canvas != null && mBitmap != null) {
                    canvas.drawColor(Color.BLACK);
                    canvas.drawBitmap(mBitmap, mRectSrc, mRectDes, null);
                }
            } finally {
                // Unlocking in finally releases the canvas even if drawing throws.
                getHolder().unlockCanvasAndPost(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        synchronized (MySurfaceView.class) {
            // init's calcRect replaces this full-surface rectangle with the fitted one straight
            // away.
            mRectDes.set(0, 0, width, height);
            mSurfaceHeight = height;
            mSurfaceWidth = width;
            init();
            if (mBitmap != null) {
                showBitmap();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void dragAction(MotionEvent event) {
        synchronized (MySurfaceView.class) {
            PointF dragPoint = new PointF();
            dragPoint.set(event.getX(), event.getY());
            // The offset from the previous move is converted to whole image pixels, and the unused
            // remainder stays in the start point. The centre moves opposite to the finger so the
            // picture follows it.
            float ratio = mRectSrc.width() * FLOAT_TYPE / mRectDes.width();
            int dragX = (int) ((dragPoint.x - mStartPoint.x) * ratio);
            int dragY = (int) ((dragPoint.y - mStartPoint.y) * ratio);
            mStartPoint.offset(dragX / ratio, dragY / ratio);
            mCenterX -= dragX;
            mCenterY -= dragY;

            // Keeps panning from moving the view past the image edges.
            adjustCenter();
            showBitmap();
        }
    }

    /**
     * The scale grows step by step by the ratio of the current finger spacing to the previous one,
     * which is stored each time. Spacing going from 200 to 220 turns scale 2 into 2.2, kept within
     * 1 and the current maximum. calcRect then resizes the source around the centre, and
     * adjustCenter moves it back inside the image.
     */
    private void zoomAcition(MotionEvent event) {
        synchronized (MySurfaceView.class) {
            float dd = spacing(event);
            float scale = dd / mStartDistance;
            mStartDistance = dd;
            mCurrentScale *= scale;
            mCurrentScale = Math.max(MIN_ZOOM_SCALE, Math.min(mCurrentScale, mCurrentMaxScale));
            calcRect();
            adjustCenter();
            showBitmap();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking the action lets a second finger's down and up events be recognised.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mStartPoint.set(event.getX(), event.getY());
                mStatus = DRAG;
                break;
            case MotionEvent.ACTION_MOVE:
                System.out.println("ACTION_MOVE");
                if (mStatus == DRAG) {
                    dragAction(event);
                } else if (event.getPointerCount() == 1) {
                    // A single pointer outside of a drag is ignored.
                    break;
                } else {
                    zoomAcition(event);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Any finger lifting ends the gesture and calls onClick, including the end of a drag
            // or a pinch.
            case MotionEvent.ACTION_POINTER_UP:
                mStatus = NONE;
                onClick();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                float dd = spacing(event);
                // Fingers 10 px apart or closer do not start a zoom, and the state stays DRAG.
                if (dd > 10) {
                    System.out.println("ZOOM");
                    mStatus = ZOOM;
                    mStartDistance = dd;
                }

                break;
        }
        // Every event is consumed.
        return true;
    }

    /**
     * Empty hook that is called on every finger lift.
     */
    public void onClick() {

    }

    /**
     * Distance between the first two pointers, so the event needs at least two.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
