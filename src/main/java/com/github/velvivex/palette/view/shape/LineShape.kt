/*
 * Returns a straight start-to-end segment as a quad whose control point equals the start point,
 * reusing one Path.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path

class LineShape : Shape() {
    val path = Path()
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        path.quadTo(x, y, endX, endY)
        return path
    }
}
