/*
 * Draws a path with text laid along it, transformed by a history's move, scale and rotation, and
 * hit-tests touches near its centre or its two end points. drawHistory rebuilds mPath from path on
 * every call and stores its bounds in frameBounds only when isBounds is set. dispatcherCalibration
 * reads that frameBounds, so drawing with isBounds true must come first for the centre test to
 * follow the drawn path.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.Log

class CalibrationPathModel(
    val paint: Paint,
    val textPaint: Paint,
    val path: Path,
    val text: String,
    val h: Float,
    val v: Float,
    val startPoint: Pair<Float, Float>,
    val endPoint: Pair<Float, Float>
) : Model() {

    private val mPath: Path = Path()

    private val mMatrix: Matrix = Matrix()

    override fun drawHistory(
        canvas: Canvas,
        history: History,
        isBounds: Boolean
    ): Boolean {
        mPath.reset()
        mMatrix.reset()
        mPath.addPath(path)
        if (history.isMove) {
            // The offset comes before the matrix, so scale and rotation pivot about centerX and
            // centerY in the moved coordinates.
            mPath.offset(history.x, history.y)
        }
        if (history.isScale) {
            mMatrix.setScale(history.scale, history.scale, history.centerX, history.centerY)
        }
        if (history.isRotate) {
            // postRotate follows setScale, so the path is scaled first and then rotated.
            mMatrix.postRotate(history.rotate, history.centerX, history.centerY)
        }
        mPath.transform(mMatrix)
        canvas.drawPath(mPath, paint)
        canvas.drawTextOnPath(text, mPath, this.h, v, textPaint)
        Log.i("CalibrationPathModel", text)
        drawEraser(canvas, history)
        if (isBounds) {
            mPath.computeBounds(frameBounds, true)
        }
        return isBounds
    }

    private val radius = 50

    private fun innerCalibra(r: RectF, x: Float, y: Float): Boolean {
        val cx = (r.left + r.right) / 2
        val cy = (r.top + r.bottom) / 2
        Log.i("innerCalibra", "x:$x y: $y l: ${r.left} r: ${r.right} t: ${r.top} b: ${r.bottom} cx:$cx cy:$cy")
        // With frameBounds 0, 0, 200, 100 the centre is (100, 50), so a touch at (170, 60) hits.
        return (x > cx - 80 && x < cx + 80
                && y > cy - 80 && y < cy + 80)
                || isTouchOnEndPoint(x, y) != null
    }

    override fun dispatcher(x: Float, y: Float): Boolean {
        return dispatcherCalibration(x, y)
    }

    fun dispatcherCalibration(x: Float, y: Float): Boolean {
        return innerCalibra(frameBounds, x, y)
    }

    // Returns the opposite end point when the touch is near one of the end points
    fun isTouchOnEndPoint(x: Float, y: Float): Pair<Float, Float>? {
        // Compares against the constructor points with no history transform; the start point is
        // checked first, so where both squares overlap the end point is returned.
        if (x > startPoint.first - radius && x < startPoint.first + radius
            && y > startPoint.second - radius && y < startPoint.second + radius
        ) {
            return endPoint
        } else if (x > endPoint.first - radius && x < endPoint.first + radius
            && y > endPoint.second - radius && y < endPoint.second + radius
        ) {
            return startPoint
        }
        return null
    }

    override fun updateColor(color: Int) {
        paint.color = color
        textPaint.color = color
    }

    override fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }
}
