/*
 * Forwards every ShapeMeasure member to the swappable shape, isFull included. shape must be set
 * before any call, since each access uses !! and throws a NullPointerException while it is null.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path

import com.github.velvivex.palette.util.CalibrationDelegate

import kotlin.Pair

class ShapeMeasureWrapper : ShapeMeasure() {
    var shape: ShapeMeasure? = null
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        return shape!!.getShape(x, y, endX, endY)
    }

    /**
     * isFull is read from and written to the inner shape; the wrapper keeps no value of its own.
     */
    override var isFull: Boolean
        get() = shape!!.isFull
        set(value) {
            shape!!.isFull = value
        }

    override fun getMeasureConnectPoints(
            x: Float,
            y: Float,
            endX: Float,
            endY: Float,
            textLength: Float,
            screenHeight: Int, textHeight: Float, screenWidth: Int
    ): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        return shape!!.getMeasureConnectPoints(x, y, endX, endY, textLength, screenHeight, textHeight, screenWidth)
    }

    override fun getText(
            x: Float,
            y: Float,
            endX: Float,
            endY: Float,
            delegate: CalibrationDelegate?
    ): () -> String = shape!!.getText(x, y, endX, endY, delegate)
}
