package com.talranex.view.coustomviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the full-screen photo viewers, inflated from XML. Its pages are PhotoViews, which
 * take two-finger gestures: when a pinch ends with the finger the pager was tracking, ViewPager
 * looks up a pointer that is gone and throws (IllegalArgumentException on a device,
 * IllegalStateException under Robolectric); such an event is dropped.
 */
public class ShowPhotoViewPager extends ViewPager {

    public ShowPhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return false;
        }
    }
}
