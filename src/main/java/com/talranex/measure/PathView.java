/*
 * Draws a circular magnifier while a touch is down. handle records each touch point, rebuilds the
 * outline circle at the spot chosen by point and requests a redraw. onDraw clips to that circle
 * and passes the provider a 2x scale matrix. The canvas is shifted so the touched point, doubled,
 * sits at the circle's centre.
 */
package com.talranex.measure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import io.vov.vitamio.utils.Log;

public class PathView extends View{
	private static final int RADIUS = 120;
    private static final int FACTOR = 2;

    private Bitmap bitmap;

	/**
	 * Source of the magnified content; onDraw calls drawSnapshot with the canvas already clipped
	 * and translated.
	 */
	public interface PathViewBitmapProvider {
		void drawSnapshot(Canvas canvas, Matrix matrix, float factor);
		Bitmap bitmap();
	}

    private Path mPath;  
    private Paint mPaint;
	private Path mCirclePath;

	/**
	 * While this is null, onDraw draws nothing, even during a touch.
	 */
	public PathViewBitmapProvider provider;

	private Matrix matrix;

	private int mCurrentX;

	private int mCurrentY; 

	private Boolean mIsTouch = false;

	private RectF rectF;  

	public PathView(Context context) {
		super(context);
		mPath = new Path();  
		mCirclePath = new Path();
		matrix = new Matrix();
		rectF = new RectF();
		mPath.addCircle(RADIUS, RADIUS, RADIUS, Path.Direction.CW);

        matrix.setScale(FACTOR, FACTOR);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);   
		mPaint.setColor(0xFF000000);   
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1);
	}
	
	/**
	 * Top-left corner of the magnifier: above the touch point, or beside it
	 * when there is no room above.
	 */
	Pair<Float, Float> point() {
		float x = mCurrentX - RADIUS;
		// Example: touch (100, 200) gives y = -160, so it falls back to y = 80 and x = -260, then
		// x = 220, placing the lens right of the finger.
		float y = mCurrentY - RADIUS * 3;
		if (y < 0) {
			y = mCurrentY - RADIUS;
			x = mCurrentX - RADIUS * 3;
			if (x < 0) {
				x = mCurrentX + RADIUS;
			}
		}
		return Pair.create(x, y);
	}
	
	public void handle(MotionEvent event) {
		mCurrentX = (int) event.getX();
		mCurrentY = (int) event.getY();
		Pair<Float, Float> point = point();
		float x = point.first;
		float y = point.second;
		// Left and top come from point; right and bottom are then set to make a 240 pixel square,
		// the bounds of the outline circle.
		rectF.set(x, y,0, RADIUS * 2);
		rectF.right = rectF.left + RADIUS * 2;
		rectF.bottom = rectF.top + RADIUS * 2;
		mCirclePath.reset();
		mCirclePath.addOval(rectF, Path.Direction.CW);
		switch(event.getAction()){  
	        case MotionEvent.ACTION_DOWN:
	        	Log.i("PATHVIEW ACTION_DOWN");
	        	mIsTouch = true;
	        	break;
	        case MotionEvent.ACTION_MOVE:  
	        	Log.i("PATHVIEW ACTION_MOVE");
	        	invalidate();
	        	break;  
	        case MotionEvent.ACTION_UP:
	        	mIsTouch = false;
	        	Log.i("PATHVIEW ACTION_UP");
	        	invalidate();
	        	break;  
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (provider != null && mIsTouch) {
			Pair<Float, Float> point = point();
			float x = point.first;
			float y = point.second;
			Log.i("PATHVIEW onDraw");
			canvas.save();
			canvas.drawPath(mCirclePath, mPaint);
			canvas.translate(x , y);
			canvas.clipPath(mPath);
			canvas.drawColor(Color.BLACK);
			// Example: touch (300, 500) puts the lens corner at (180, 140); the shift (-480, -880)
			// maps the doubled point (600, 1000) to (120, 120), the centre of the clip circle.
			canvas.translate(RADIUS - mCurrentX * 2, RADIUS - mCurrentY * 2);
			provider.drawSnapshot(canvas, matrix, FACTOR);
			canvas.restore();
		} else {
			Log.i("PATHVIEW SHOULD CLEAR");
		}
	}  

}
