/*
 * Traces a rectangle with corners at start and end as four straight quads, through (endX,y) and
 * (x,endY) back to start, without close().
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path

class RectShape(override var isFull: Boolean = false) : Shape() {
    private val path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, endX, y)
        path.quadTo(endX, y, endX, endY)
        path.quadTo(endX, endY, x, endY)
        path.quadTo(x, endY, x, y)
        return path
    }
}
