/*
 * Draws a fixed bitmap into its rectangle, optionally shifted by a history move, and hit-tests
 * touches against the last drawn frame. drawHistory rebuilds mBounds and the translation from
 * bounds on each call and copies the result into frameBounds, widened when isBounds is set. The
 * dispatcher methods test touches against frameBounds, or against mBounds when frameBounds is
 * still empty.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log

class BitmapModel(private val bitmap: Bitmap, private val bounds: RectF) : Model() {

    private val mBounds = RectF()

    private val mMatrix = Matrix()

    override fun drawHistory(
        canvas: Canvas,
        history: History,
        isBounds: Boolean
    ): Boolean {
        Log.i("SelectCacheLayer", "drawHistory bounds $bounds")
        // Starts from the unmoved bounds each call, so moves from earlier histories never add up.
        mBounds.set(bounds)
        mMatrix.reset()
        if (history.isMove) {
            mMatrix.setTranslate(history.x, history.y)
            move(mBounds, history.x, history.y)
        }
        Log.i("SelectCacheLayer", "drawHistory mBounds $mBounds")
        setLayerIfNeeded(canvas, Paint())
        canvas.setMatrix(mMatrix)
        // Drawn into the unmoved bounds; the canvas translation places it where mBounds now lies.
        canvas.drawBitmap(bitmap, null, bounds, null)
        drawEraser(canvas, History(0f, 0f, false, 0f, false, 0f, 0f, false, 0f))
        canvas.restore()
        // A copy, so widening the frame leaves mBounds, which oriStartPoint reports, unchanged.
        frameBounds = RectF(mBounds)
        if (isBounds) {
            addWidth(frameBounds, 5f)
            Log.i("SelectCacheLayer", "drawHistory frameBounds $frameBounds")
        }
        return isBounds
    }

    fun oriStartPoint(): Pair<Float, Float> {
        return mBounds.left to mBounds.top
    }

    fun dispatcherBitmap(x: Float, y: Float): Boolean {
        if (frameBounds.isEmpty) {
            frameBounds = RectF(mBounds)
        }
        Log.i("SelectCacheLayer", "drawHistory x: $x y: $y $frameBounds")
        return innerBitmap(frameBounds, x, y)
    }

    fun dispatcherBitmapRightBottom(x: Float, y: Float): Boolean {
        if (frameBounds.isEmpty) {
            frameBounds = RectF(mBounds)
        }
        return innerBitmapRightBottom(frameBounds, x, y)
    }

    override fun dispatcher(x: Float, y: Float): Boolean {
        return dispatcherBitmap(x, y)
    }

    private fun innerBitmap(r: RectF, x: Float, y: Float): Boolean {
        Log.i("SelectCacheLayer", "innerBitmap x:$x y: $y l: ${r.left} r: ${r.right} t: ${r.top} b: ${r.bottom}")
        // The interior test is strict, so a touch exactly on an edge fails unless it falls in the
        // corner zone.
        return (x > r.left && x < r.right && y > r.top && y < r.bottom)
                || innerBitmapRightBottom(r, x, y)
    }

    // Touch within 50 units of the bottom-right corner
    private fun innerBitmapRightBottom(r: RectF, x: Float, y: Float): Boolean {
        Log.i("DRAW", "x:$x y: $y l: ${r.left} r: ${r.right} t: ${r.top} b: ${r.bottom}")
        // With right 200 and bottom 100, the zone spans x 150 to 250 and y 50 to 150, so (240,
        // 130) hits although it lies outside the rectangle.
        return (x > r.right - 50 && x < r.right + 50
                && y > r.bottom - 50 && y < r.bottom + 50)
    }

    override fun updateColor(color: Int) {
        TODO("not implemented")
    }
}
