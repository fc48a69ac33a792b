/*
 * Draws a stored path moved, scaled and rotated by a History, without changing the stored path:
 * each call copies it into a scratch path, transforms the copy, paints it and stores its bounds in
 * frameBounds. drawEraserForBitmap repeats the same steps but skips addWidth and returns nothing.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.Log

class PathModel(val paint: Paint, val path: Path) : Model() {
    var isEraser: Boolean = false

    /**
     * Scratch path and matrix shared by both draw methods and overwritten on every call; the reset
     * at the start of each call stops earlier copies and transforms from piling up.
     */
    private val mPath = Path()
    private val mMatrix = Matrix()
    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        mPath.reset()
        mMatrix.reset()
        mPath.addPath(path)
        setLayerIfNeeded(canvas, paint)
        // The offset comes before the matrix, so scale and rotation pivot on centerX/centerY in
        // moved coordinates: point (10,0) moved by 5, then scaled by 2 about (0,0), ends at
        // (30,0).
        if (history.isMove) {
            mPath.offset(history.x, history.y)
        }
        if (history.isScale) {
            mMatrix.setScale(history.scale, history.scale, history.centerX, history.centerY)
        }
        // postRotate comes after setScale, so scaling happens first; with no scale the matrix is
        // still identity and only the rotation applies.
        if (history.isRotate) {
            Log.i("MOVE ", "drawHistory " + history.rotate + " center " + history.centerX + " " + history.centerY)
            mMatrix.postRotate(history.rotate, history.centerX, history.centerY)
        }
        mPath.transform(mMatrix)
        canvas.drawPath(mPath, paint)
        mPath.computeBounds(frameBounds, true)
        drawEraser(canvas, history)
        canvas.restore()
        // The bounds go to addWidth with the stroke width only when isBounds is true; the flag
        // itself is returned unchanged.
        if (isBounds) {
            addWidth(frameBounds, paint.strokeWidth)
        }
        return isBounds
    }

    fun drawEraserForBitmap(canvas: Canvas, history: History) {
        mPath.reset()
        mMatrix.reset()
        mPath.addPath(path)
        setLayerIfNeeded(canvas, paint)
        if (history.isMove) {
            mPath.offset(history.x, history.y)
        }
        if (history.isScale) {
            mMatrix.setScale(history.scale, history.scale, history.centerX, history.centerY)
        }
        if (history.isRotate) {
            Log.i("MOVE ", "drawHistory " + history.rotate + " center " + history.centerX + " " + history.centerY)
            mMatrix.postRotate(history.rotate, history.centerX, history.centerY)
        }
        mPath.transform(mMatrix)
        canvas.drawPath(mPath, paint)
        mPath.computeBounds(frameBounds, true)
        drawEraser(canvas, history)
        canvas.restore()
    }


    override fun updateColor(color: Int) {
        paint.color = color
    }

    override fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }
}
