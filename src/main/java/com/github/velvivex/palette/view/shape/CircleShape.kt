/*
 * Builds a circle path on a reused Path. With isOrigin, the start point is the center and the
 * radius is the distance to the end point. Otherwise the circle is drawn in a square anchored at
 * the drag box's top-left corner.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.sqrt

class CircleShape(val isOrigin: Boolean = false, override var isFull: Boolean = false) : Shape() {
    private val path = Path()
    private val rectF = RectF()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        if (isOrigin) {
            val width = sqrt(((x - endX) * (x - endX) + (y - endY) * (y - endY)).toDouble()).toFloat()
            path.addCircle(x, y, width, Path.Direction.CCW)
        } else {
            val left = if (x <= endX) x else endX
            val right = if (x > endX) x else endX
            val top = if (y <= endY) y else endY
            val bottom = if (y > endY) y else endY

            var xLength = right - left
            val yLength = bottom - top
            // The side of the square is the shorter side of the drag box: (10,10)–(50,30) gives
            // side 20 and square (10,10,30,30).
            if (xLength > yLength) {
                xLength = yLength
            }

            rectF.left = left
            rectF.right = left + xLength
            rectF.top = top
            rectF.bottom = top + xLength
            path.addOval(rectF, Path.Direction.CCW)
        }

        return path
    }
}
