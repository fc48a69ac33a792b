/*
 * Draws a protractor in two press-drag-release gestures: the first sets the start point and the
 * vertex, and the second draws the second arm and labels the angle. The state field goes from 0 to
 * 1 on the first press, to 2 on the first release and back to 0 on the second release. Moves
 * repaint a preview into the cache canvas. The final release passes the arms, the dashed leader
 * and the label to mAddHistory, then clears the cache. Both getShape overloads rebuild the one
 * shared path field, so a caller that keeps the result must copy it.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil

class ProtractorShapeCacheLayer(
    format: Bitmap.Config,
    width: Int,
    height: Int,
    paint: Paint,
    val textPaint: Paint
) : CacheLayer(format, width, height, paint) {

    /**
     * Set only by a press in state 0, so they must exist before any move or final release reads
     * them.
     */
    private lateinit var mPaint: Paint
    private lateinit var mDashedPaint: Paint
    // 0: idle, 1: drawing the first arm, 2: drawing the second arm
    private var state = 0
    private var preX: Float = 0f
    private var preY: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var dashPath = Path()

    val path = Path()

    /**
     * A quadratic whose control equals its start is a straight segment, so this draws the first
     * arm as a line.
     */
    fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, endX, endY)
        return path
    }

    fun getShape(x: Float, y: Float, centerX: Float, centerY: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, centerX, centerY)
        path.quadTo(centerX, centerY, endX, endY)
        return path
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        val x2 = event.x / scale
        val y2 = event.y / scale
        // The action is not masked, so multi-pointer actions match no branch and are ignored.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                if (state == 0) {
                    mPaint = CanvasUtil.paintCopy(paint)
                    mDashedPaint = CanvasUtil.paintCopy(paint)
                    // Dash on 1, gap 4, dash 7, gap 8, repeating, with a phase of 1.
                    val effects =
                        DashPathEffect(floatArrayOf(1f, 4f, 7f, 8f), 1f)
                    mDashedPaint.pathEffect = effects
                    preX = x2
                    preY = y2
                    mClearRedo.invoke()
                    state = 1
                }
            }

            MotionEvent.ACTION_UP -> {
                if (state == 1) {
                    state = 2
                    centerX = x2
                    centerY = y2
                    CanvasUtil.pathCopy(
                        getShape(preX, preY, x2, y2)
                    )
                } else {
                    state = 0
                    isDrawing = false
                    // The label goes 50 units past the start on the side away from the vertex:
                    // with preY 100 and centerY 200, high is 50.
                    val high = if(centerY > preY) preY - 50 else preY + 50
                    val angle = angle(preX, preY, centerX, centerY, x2, y2)
                    val text = { String.format("%.2f°", angle) }
                    // Text width is estimated at 20 per character; "45.00°" has 6, giving 120.
                    val textLen = text().length * 20
                    // Shifts the label left to fit: width 1000, start x 950 and textLen 120 give
                    // 880.
                    val preX = if (width - this.preX < textLen)
                        (width - textLen).toFloat() else this.preX
                    val offsetX = CacheLayer.lengthBetweed(this.preX, this.preY, preX, high)
                    val path = CanvasUtil.pathCopy(
                        getShape(
                            this.preX,
                            this.preY,
                            centerX,
                            centerY,
                            x2,
                            y2
                        )
                    )
                    mAddHistory.invoke(
                        HistoryUtil.toHistory(
                            mPaint, textPaint, path, dashPath, text, offsetX, -10f
                        )
                    )
                    clearCache()
                    Log.e("UP:", angle.toString())
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (state == 1) {
                    val path = getShape(preX, preY, x2, y2)
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)
                } else {
                    val path = getShape(
                        preX,
                        preY,
                        centerX,
                        centerY,
                        x2,
                        y2
                    )
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)

                    // A fresh Path, not a reset of the old one, so a path already handed to
                    // mAddHistory is not changed by later moves.
                    dashPath = Path()
                    dashPath.reset()
                    dashPath.moveTo(preX, preY)
                    val high = if(centerY > preY) preY - 50 else preY + 50
                    val angle = angle(preX, preY, centerX, centerY, x2, y2)
                    val text = String.format("%.2f°", angle)
                    val textLen = text.length * 20
                    val preX = if (width - this.preX < textLen)
                        (width - textLen).toFloat() else this.preX
                    val offsetX = CacheLayer.lengthBetweed(this.preX, this.preY, preX, high)
                    dashPath.lineTo(preX, high)
                    dashPath.lineTo(preX + textLen, high)
                    cacheCanvas.drawPath(dashPath, mDashedPaint)
                    // The offset along dashPath is lengthBetweed of the start and the corner at
                    // (preX, high), and -10 lifts the text above the line.
                    cacheCanvas.drawTextOnPath(text, dashPath, offsetX, -10f, textPaint)
                }
            }
        }
    }

    /**
     * Returns the angle at the vertex between the two arms in degrees, from the acos of the dot
     * product over the product of the arm lengths. Start (10,0), vertex (0,0) and end (0,10) give
     * a dot product of 0 and 90 degrees; a zero-length arm returns 0.
     */
    fun angle(
        x: Float,
        y: Float,
        centerX: Float,
        centerY: Float,
        endX: Float,
        endY: Float
    ): Double {
        val x1x2 = x - centerX
        val y1y2 = y - centerY
        val x2x3 = endX - centerX
        val y2y3 = endY - centerY

        val dotProduct = (x1x2 * x2x3) + (y1y2 * y2y3)

        val len1 = Math.sqrt((x1x2 * x1x2 + y1y2 * y1y2).toDouble())
        val len2 = Math.sqrt((x2x3 * x2x3 + y2y3 * y2y3).toDouble())

        if (len1 == 0.0 || len2 == 0.0) return 0.0

        val cos = dotProduct / (len1 * len2)

        val angle = Math.acos(cos)

        return (angle * 180) / 3.1415926535897
    }

}
