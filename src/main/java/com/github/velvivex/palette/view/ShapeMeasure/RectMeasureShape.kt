/*
 * Outlines the rectangle spanned by a drag and labels it with its length, width and area. getShape
 * redraws one reused Path. getMeasureConnectPoints places the label 50 above or below whichever
 * horizontal edge has more screen room. getText captures the side lengths for later formatting.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path
import android.util.Log

import com.github.velvivex.palette.R
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.shape.ShapeMeasure

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class RectMeasureShape(override var isFull: Boolean = false)
    : ShapeMeasure() {

    private val path = Path()

    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)

        // Each quadTo has its control point at its own start, so every edge is straight, and the
        // four edges return to (x, y).
        path.quadTo(x, y, endX, y)
        path.quadTo(endX, y, endX, endY)
        path.quadTo(endX, endY, x, endY)
        path.quadTo(x, endY, x, y)
        return path
    }

    override fun getMeasureConnectPoints(x: Float, y: Float, endX: Float, endY: Float,
                                         textLength: Float, screenHeight: Int, textHeight: Float, screenWidth: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        Log.i("RectMeasureShape", "x:" + x + " y:" + y + " endX:" + endX + " endY:" + endY + " textLength:" + textLength + " screenHeight:" + screenHeight
                + " textHeight:" + textHeight + " screenWidth:" + screenWidth)
        val startY: Float
        // This compares the room above the top edge with the room below the bottom edge; for
        // example, y=100, endY=400 and height 1000 give 100 against 600, so the label goes below,
        // at 450.
        val yOffset = if (min(y, endY) > screenHeight - max(y, endY)) {
            //上方空间更大，文本放在上方
            startY = min(y, endY)
            startY - 50
        } else {
            startY = max(y, endY)
            //文本放在下方
            startY + 50
        }
        val xOffset = if (min(x, endX) + textLength > screenWidth) {
            screenWidth - textLength
        } else {
            min(x, endX)
        }
        // The label is clamped to start at least 10 from the left edge.
        val xOffset2 = max(10f, xOffset)

        return Pair(Pair(min(x, endX), startY), Pair(xOffset2, yOffset))
    }


    override fun getText(x: Float, y: Float, endX: Float, endY: Float, delegate: CalibrationDelegate?): () -> String {
        // Length is the horizontal extent and width the vertical one, whatever the drag direction.
        val length = abs(x - endX)
        val width = abs(y - endY)

        return {
            String.format(delegate?.getString(R.string.str_length) + ":%s\n" + delegate?.getString(R.string.str_width) + ":%s\n" + delegate?.getString(R.string.str_area) + ":%s", delegate?.getRealLengthFormattedString(length), delegate?.getRealLengthFormattedString(width), delegate?.getRealRectAreaFormattedString(length, width))
        }
    }


}
