/*
 * Keeps one in-progress freehand stroke for each pointer id and paints the live strokes into the
 * cache canvas. Every touch event clears the cache, updates the stroke of the pointer concerned,
 * then redraws each stroke still held through invalidate. A press starts a stroke with its own
 * paint copy. Moves extend it with smoothed quadratic segments. A release hands the stroke to
 * mAddHistory and forgets it, and a cancel drops all strokes without recording them.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.util.SparseArray
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil

class DrawCacheLayer(format: Bitmap.Config, width: Int, height: Int, paint: Paint) :
    CacheLayer(format, width, height, paint) {

    init {
        isDrawing = true
    }

    /**
     * Keyed by pointer id, which stays fixed through a gesture, while pointer indices shift as
     * other fingers go down or up.
     */
    private val mMultiTouchHistory = SparseArray<CasualPath>()

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        clearCache()
        // Masking strips the pointer index bits, so second and later fingers still match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_POINTER_DOWN -> {
                try {
                    val id = event.getPointerId(event.actionIndex)
                    // Without multi-touch only the first pointer draws
                    if (!isMultiTouch && id != 0) return
                    val x = event.getX(event.actionIndex) / scale
                    val y = event.getY(event.actionIndex) / scale
                    // Copying the paint keeps this stroke's look fixed if the shared paint changes
                    // mid-gesture.
                    val casualPath = CasualPath(paint = CanvasUtil.paintCopy(paint))
                    // Strokes are keyed by pointer id, so put replaces any stroke already held for
                    // this id.
                    mMultiTouchHistory.put(id, casualPath)
                    casualPath.path.moveTo(x, y)
                    casualPath.preX = x
                    casualPath.preY = y
                    mClearRedo.invoke()
                } catch (e: Exception) {
                }
            }

            MotionEvent.ACTION_MOVE -> {
                (0 until event.pointerCount).map { event.getPointerId(it) }
                    .filter { mMultiTouchHistory.get(it) != null }
                    .forEach {
                        try {
                            val casualPath = mMultiTouchHistory.get(it)
                            val preX = casualPath.preX
                            val preY = casualPath.preY
                            Log.e("DrawCache", it.toString())
                            val index = event.findPointerIndex(it)
                            val x = event.getX(index) / scale
                            val y = event.getY(index) / scale
                            // Moves of 3 or less on both axes, in scaled units, are skipped
                            // without updating preX and preY, so small steps build up until one
                            // exceeds the threshold.
                            if (Math.abs(x - preX) > 3 || Math.abs(y - preY) > 3) {
                                val path = casualPath.path
                                // The last point is the control and the midpoint is the end: from
                                // 10 to 20 the segment ends at 15, which rounds corners between
                                // moves.
                                path.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2)
                                casualPath.preX = x
                                casualPath.preY = y
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                val id = event.getPointerId(event.actionIndex)
                val casualPath = mMultiTouchHistory.get(id)
                // Ids with no stroke, such as other fingers when multi-touch is off, are ignored;
                // removing the stroke first keeps it out of the redraw below.
                if (casualPath != null) {
                    mMultiTouchHistory.remove(id)
                    mAddHistory.invoke(HistoryUtil.toHistory(casualPath.paint, casualPath.path))
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                mMultiTouchHistory.clear()
            }

            else -> {

            }
        }
        invalidate()
    }

    private data class CasualPath(
        var paint: Paint,
        var path: Path = Path(),
        var preX: Float = 0f,
        var preY: Float = 0f,
    )

    private fun invalidate() {
        for(i in 0 until mMultiTouchHistory.size()) {
            val casualPath = mMultiTouchHistory.valueAt(i)
            cacheCanvas.drawPath(casualPath.path, casualPath.paint)
        }
    }

}
