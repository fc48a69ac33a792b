package com.github.velvivex.palette.view.shape

import android.graphics.Path

/**
 * A shape drawn from the touch-down point (x, y) to the current point (endX, endY).
 */
abstract class Shape {
    /**
     * Filled shapes are drawn with FILL_AND_STROKE instead of STROKE.
     */
    open var isFull: Boolean = false

    abstract fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path
}
