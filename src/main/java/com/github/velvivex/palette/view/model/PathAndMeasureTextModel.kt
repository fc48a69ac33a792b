/*
 * Draws a solid path, a dashed companion path and text laid along the dashed path, all moved,
 * scaled and rotated by the given History. Each draw copies the source paths into scratch paths,
 * transforms and draws them, then recomputes frameBounds from the result. Hit tests and the frame
 * therefore follow the transformed shape. textAction is called on every draw, so the label shows
 * its current value.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.github.velvivex.palette.util.CanvasUtil

class PathAndMeasureTextModel(
        val paint: Paint,
        val textPaint: Paint,
        val path: Path,
        val dashPath: Path,
        val textAction: () -> String,
        val hOffset: Float,
        val vOffset: Float
) : Model() {
    /**
     * Scratch copies rebuilt on every draw so the source paths stay untransformed.
     */
    private val mPath = Path()
    private val mDashPath = Path()
    private val mMatrix = Matrix()

    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        mPath.reset()
        mDashPath.reset()
        mMatrix.reset()

        mPath.addPath(path)
        mDashPath.addPath(dashPath)

        // Opened before drawing so eraser strokes drawn later clear only this item's pixels; the
        // matching restore comes after drawEraser.
        setLayerIfNeeded(canvas, paint)

        if (history.isMove) {
            mPath.offset(history.x, history.y)
            mDashPath.offset(history.x, history.y)
        }

        // Scale is set first and rotation appended, so points are scaled about the center and then
        // rotated about it, in degrees as Matrix.postRotate takes them.
        if (history.isScale) mMatrix.setScale(history.scale, history.scale, history.centerX, history.centerY)
        if (history.isRotate) mMatrix.postRotate(history.rotate, history.centerX, history.centerY)

        mPath.transform(mMatrix)
        mDashPath.transform(mMatrix)

        canvas.drawPath(mPath, paint)
        // The dash effect goes on a copy so the shared paint stays solid.
        val dp = CanvasUtil.paintCopy(paint)
        dp.pathEffect = DashPathEffect(floatArrayOf(1f, 4f, 7f, 8f), 1f)
        canvas.drawPath(mDashPath, dp)
        Model.drawText(canvas, textAction(), mDashPath, hOffset, vOffset, textPaint)

        // bound calculate
        val dashPathBound = RectF()
        // Replaces the bounds with the transformed solid path, then grows them to cover the dashed
        // path.
        mPath.computeBounds(frameBounds, true)
        mDashPath.computeBounds(dashPathBound, true)
        frameBounds.union(dashPathBound)
        if (dashPathBound.bottom <= frameBounds.bottom) {
            // Adds a point one text size above the dashed path's top-left corner, covering the
            // text drawn above the path.
            frameBounds.union(dashPathBound.left, dashPathBound.top - textPaint.textSize)
        }
        // eraser
        drawEraser(canvas, history)

        // display frame
        canvas.restore()
        // Widened by the stroke width only when a frame is wanted, so the outline clears the
        // stroke. The return value tells drawWithFrame whether to draw it.
        if (isBounds) addWidth(frameBounds, paint.strokeWidth)
        return isBounds
    }

    override fun updateColor(color: Int) {
        paint.color = color
        textPaint.color = color
    }

    override fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }
}
