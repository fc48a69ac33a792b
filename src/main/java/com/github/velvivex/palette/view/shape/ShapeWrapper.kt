/*
 * Forwards getShape and isFull to a swappable inner Shape; shape must be set first or !! throws.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path

class ShapeWrapper() : Shape() {
    var shape: Shape? = null
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        return shape!!.getShape(x, y, endX, endY)
    }

    override var isFull: Boolean
        get() = shape!!.isFull
        set(value) {
            shape!!.isFull = value
        }
}
