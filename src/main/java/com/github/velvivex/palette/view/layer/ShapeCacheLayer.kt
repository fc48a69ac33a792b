/*
 * Previews a shape between the DOWN point and the finger in the cache, then records it in history
 * on UP. A DOWN must come before any MOVE or UP, since mPaint is only set there.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.shape.Shape

class ShapeCacheLayer(val shape: Shape, format: Bitmap.Config, width: Int, height: Int, paint: Paint) : CacheLayer(format, width, height, paint) {
    private var preX: Float = 0f
    private var preY: Float = 0f

    private lateinit var mPaint: Paint
    /**
     * 分发来自View的Touch事件
     * @param event 触摸事件
     */
    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x = event.x / scale
        val y = event.y / scale
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                drawing = true
                // Taken once per stroke from paintCopy(paint); isFull shapes switch its style to
                // FILL_AND_STROKE.
                mPaint = CanvasUtil.paintCopy(paint)
                if (shape.isFull)
                    mPaint.style = Paint.Style.FILL_AND_STROKE
                preX = x
                preY = y
                mClearRedo()
            }
            MotionEvent.ACTION_MOVE -> {
                val path = shape.getShape(preX, preY, x, y)
                //clear the cache
                clearCache()
                //draw new cache
                val canvas = cacheCanvas
                canvas.drawPath(path, mPaint)
            }
            MotionEvent.ACTION_UP -> {
                drawing = false
                var path = shape.getShape(preX, preY, x, y)
                // History gets the result of pathCopy rather than the path getShape returned.
                path = CanvasUtil.pathCopy(path)
                mAddHistory(HistoryUtil.toHistory(mPaint, path))
                clearCache()
            }
        }
    }
}
