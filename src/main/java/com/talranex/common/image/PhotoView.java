package com.talranex.common.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed with two fingers and dragged while zoomed; a single tap
 * is reported to an OnViewTapListener. The gesture and matrix work is done by a PhotoViewAttacher.
 * getDrawable() returns the drawable that was set, unchanged.
 */
public class PhotoView extends ImageView {

	private PhotoViewAttacher mAttacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ScaleType requested = super.getScaleType();
		mAttacher = new PhotoViewAttacher(this);
		setScaleType(requested);
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		// Until the attacher exists (during construction) the type goes to the ImageView itself;
		// afterwards the view keeps drawing with a matrix and the attacher fits the picture.
		if (mAttacher == null) {
			super.setScaleType(scaleType);
		} else {
			mAttacher.setScaleType(scaleType);
		}
	}

	@Override
	public ScaleType getScaleType() {
		return mAttacher == null ? super.getScaleType() : mAttacher.getScaleType();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mAttacher != null) {
			mAttacher.update();
		}
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mAttacher.setOnViewTapListener(listener);
	}
}
