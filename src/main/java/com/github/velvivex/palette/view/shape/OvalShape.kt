/*
 * Builds an oval path on a reused Path from a drag gesture.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path
import android.graphics.RectF

open class OvalShape(val isOrigin: Boolean = false, override var isFull: Boolean = false) : Shape() {
    private val path = Path()
    private val rectF = RectF()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        if (isOrigin) {
            // With isOrigin, the start point is the center and the end point is mirrored through
            // it: center (50,50) and end (80,70) give the opposite corner (20,30) and box
            // (20,30,80,70).
            val startX = x + x - endX
            val startY = y + y - endY
            val left = if (startX <= endX) startX else endX
            val right = if (startX > endX) startX else endX
            val top = if (startY <= endY) startY else endY
            val bottom = if (startY > endY) startY else endY
            rectF.set(left, top, right, bottom)
        } else {
            // Otherwise the two points are sorted into a box, so the drag may go in any direction.
            val left = if (x <= endX) x else endX
            val right = if (x > endX) x else endX
            val top = if (y <= endY) y else endY
            val bottom = if (y > endY) y else endY
            rectF.set(left, top, right, bottom)
        }
        path.addOval(rectF, Path.Direction.CCW)
        return path
    }
}
