package com.github.velvivex.palette.view.shape

import android.graphics.Path

import com.github.velvivex.palette.util.CalibrationDelegate

import kotlin.Pair

/**
 * Base for shapes that are also measured. getShape builds the outline from a start and end point.
 * getMeasureConnectPoints returns the two points of a measurement line. getText returns a lambda
 * that builds the label later, from the points and an optional CalibrationDelegate.
 */
abstract class ShapeMeasure {
    open var isFull = false
    abstract fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path

    /**
     * 获取起点 x y, 终点 endX endY 连线的测量连接点
     */
    abstract fun getMeasureConnectPoints(
            x: Float,
            y: Float,
            endX: Float,
            endY: Float,
            textLength: Float,
            screenHeight: Int, textHeight: Float, screenWidth: Int
    ): Pair<Pair<Float, Float>, Pair<Float, Float>>

    abstract fun getText(x: Float, y: Float, endX: Float, endY: Float, delegate: CalibrationDelegate?): () -> String


    /**
     * Formats width with the fewest decimals, up to four, that show it exactly, but never more
     * than maxDecimalCount. Example: 2.5 with max 3 gives "2.5", 2.0 gives "2", and any value with
     * max 0 is rounded to "%.0f".
     */
    fun getFormatWidthString(width: Float, maxDecimalCount: Int): String {
        return when {
            (Math.round(width).toFloat() == width) || (maxDecimalCount == 0) -> String.format("%.0f", width)
            ((10 * width) % 1 == 0f) || (maxDecimalCount == 1) -> String.format("%.1f", width)
            ((100 * width) % 1 == 0f) || (maxDecimalCount == 2) -> String.format("%.2f", width)
            ((1000 * width) % 1 == 0f) || (maxDecimalCount == 3) -> String.format("%.3f", width)
            else -> String.format("%.4f", width)
        }
    }
}
