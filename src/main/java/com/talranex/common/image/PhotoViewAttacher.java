package com.talranex.common.image;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Gives an ImageView pinch zoom, drag of the zoomed picture and a single-tap callback. The view
 * draws with a matrix: the base matrix fits the drawable into the view as the chosen scale type
 * asks, and the zoom matrix (scale and translation from the gestures) is applied on top of it.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

	public static final float MIN_SCALE = 1.0f;
	public static final float MAX_SCALE = 4.0f;

	/**
	 * Called when the picture is tapped once (not the start of a drag or pinch).
	 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView mImageView;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mZoomMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mDisplayRect = new RectF();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		mImageView.setOnTouchListener(this);
		mImageView.addOnLayoutChangeListener(this);

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});

		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						if (mScaleDetector.isInProgress()) {
							return false;
						}
						dragBy(-dx, -dy);
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						if (mViewTapListener != null) {
							mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
						}
						return true;
					}
				});
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		if (scaleType != null && scaleType != ImageView.ScaleType.MATRIX && scaleType != mScaleType) {
			mScaleType = scaleType;
			update();
		}
	}

	public ImageView.ScaleType getScaleType() {
		return mScaleType;
	}

	/** The zoom on top of the fitted picture: 1 when not zoomed. */
	public float getScale() {
		float[] v = new float[9];
		mZoomMatrix.getValues(v);
		return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
	}

	/** Where the picture is drawn now, in view coordinates; null without a drawable. */
	public RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mDisplayRect);
		return mDisplayRect;
	}

	/** A new drawable or a new view size: fit the picture again and drop the zoom. */
	public void update() {
		Drawable d = mImageView.getDrawable();
		int viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		int viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		mBaseMatrix.reset();
		mZoomMatrix.reset();
		if (d != null && viewW > 0 && viewH > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			RectF dst = new RectF(0, 0, viewW, viewH);
			switch (mScaleType) {
				case FIT_XY:
					mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
					break;
				case FIT_START:
					mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
					break;
				case FIT_END:
					mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
					break;
				case CENTER:
					mBaseMatrix.setTranslate((viewW - src.width()) / 2f, (viewH - src.height()) / 2f);
					break;
				case CENTER_CROP: {
					float scale = Math.max(viewW / src.width(), viewH / src.height());
					mBaseMatrix.setScale(scale, scale);
					mBaseMatrix.postTranslate((viewW - src.width() * scale) / 2f, (viewH - src.height() * scale) / 2f);
					break;
				}
				case CENTER_INSIDE: {
					float scale = Math.min(1.0f, Math.min(viewW / src.width(), viewH / src.height()));
					mBaseMatrix.setScale(scale, scale);
					mBaseMatrix.postTranslate((viewW - src.width() * scale) / 2f, (viewH - src.height() * scale) / 2f);
					break;
				}
				default:
					mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
					break;
			}
		}
		applyMatrix();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mImageView.getDrawable() == null) {
			return false;
		}
		ViewParent parent = mImageView.getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && parent != null) {
			// A zoomed picture keeps the touch (a pager must not swipe away while dragging it).
			parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
		} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && parent != null) {
			// So does a second finger: a pinch zooms, it does not turn the page.
			parent.requestDisallowInterceptTouchEvent(true);
		}
		boolean handled = mScaleDetector.onTouchEvent(event);
		handled = mGestureDetector.onTouchEvent(event) || handled;
		return handled;
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom) {
		if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
			update();
		}
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = getScale();
		float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
		if (scale > 0 && target != scale) {
			float f = target / scale;
			mZoomMatrix.postScale(f, f, focusX, focusY);
			checkBounds();
			applyMatrix();
		}
	}

	private void dragBy(float dx, float dy) {
		mZoomMatrix.postTranslate(dx, dy);
		boolean atEdge = checkBounds();
		applyMatrix();
		ViewParent parent = mImageView.getParent();
		if (parent != null && (atEdge || getScale() <= MIN_SCALE)) {
			// Nothing more to drag this way: let a pager take the swipe.
			parent.requestDisallowInterceptTouchEvent(false);
		}
	}

	/**
	 * Keeps the picture on screen: smaller than the view it is centred, larger it may not leave a
	 * gap at an edge. Returns whether a horizontal move had to be cut short.
	 */
	private boolean checkBounds() {
		RectF rect = getDisplayRect();
		if (rect == null) {
			return false;
		}
		float viewW = mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
		float viewH = mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
		float dx = boundDelta(rect.left, rect.right, viewW);
		float dy = boundDelta(rect.top, rect.bottom, viewH);
		mZoomMatrix.postTranslate(dx, dy);
		return dx != 0 || rect.width() <= viewW;
	}

	private static float boundDelta(float start, float end, float size) {
		float length = end - start;
		if (length <= size) {
			return (size - length) / 2f - start;
		}
		if (start > 0) {
			return -start;
		}
		if (end < size) {
			return size - end;
		}
		return 0;
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mZoomMatrix);
		return mDrawMatrix;
	}

	private void applyMatrix() {
		mImageView.setImageMatrix(new Matrix(getDrawMatrix()));
	}
}
