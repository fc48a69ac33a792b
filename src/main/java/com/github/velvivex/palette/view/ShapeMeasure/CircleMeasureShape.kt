/*
 * Builds the path and measurement label for a circle dragged from a start point to an end point.
 * getShape rebuilds one reused Path and stores the radius in radiusF or rectF. getText reads that
 * stored geometry, not its own arguments, so it must run after getShape for the same drag.
 * getMeasureConnectPoints places the label above or below the circle, kept on screen horizontally.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path
import android.graphics.RectF

import com.github.velvivex.palette.R
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.layer.CacheLayer
import com.github.velvivex.palette.view.shape.ShapeMeasure

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * @param isOrigin true：以手指落点为圆心画圆；false：在起点与终点围成的区域内画圆。
 */
class CircleMeasureShape(val isOrigin: Boolean = true, override var isFull: Boolean = false) : ShapeMeasure() {

    private val path = Path()
    private var radiusF = 0f
    private val rectF = RectF()
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        if (isOrigin) {
            val length = sqrt((x - endX) * (x - endX) + (y - endY) * (y - endY))
            // The radius is the drag distance: for example, start (0,0) and end (30,40) give a
            // circle of radius 50 centred on (0,0).
            radiusF = length.toFloat()
            path.addCircle(x, y, radiusF, Path.Direction.CCW)
        } else {
            val rleft = if (x <= endX) x else endX
            val rright = if (x <= endX) endX else x
            val rtop = if (y <= endY) y else endY
            var rWid = rright - rleft
            // rHigh keeps the box width, and rWid is then reused for the height and trimmed to the
            // smaller of the two, so the oval is a circle; for example, start (0,0) and end
            // (100,60) give side 60 and the rect (0,0,60,60).
            val rHigh = rWid
            rWid = (if (y <= endY) endY else y) - rtop
            rWid = if (rWid <= rHigh) rWid else rHigh
            rectF.set(rleft, rtop, (rleft + rWid), (rtop + rWid))
            path.addOval(rectF, Path.Direction.CCW)
        }
        return path
    }

    override fun getMeasureConnectPoints(x: Float, y: Float, endX: Float, endY: Float,
                                         textLength: Float, screenHeight: Int, textHeight: Float, screenWidth: Int): Pair<Pair<Float, Float>, Pair<Float, Float>> {
        val length = CacheLayer.lengthBetweed(x, y, endX, endY)
        var startY = y - length
        val yOffset: Float
        // This compares the room above startY with the room below y+length; for example, y=300,
        // length=100 and height 1000 give 200 against 600, so the label goes below, at 450.
        if ((startY) > screenHeight - (y + length)) {
            yOffset = startY - 50
        } else {
            startY = y + length
            yOffset = startY + 50
        }
        val xOffset = if (x + textLength > screenWidth) screenWidth - textLength else x


        val xOffset2 = max(10f, xOffset)

        return Pair(Pair(if (isOrigin) x else min(x, endX), startY), Pair(xOffset2, yOffset))
    }

    override fun getText(x: Float, y: Float, endX: Float, endY: Float, delegate: CalibrationDelegate?): () -> String {
        val radius = rectF.width() / 2
        var radius1 = radius
        // rectF stays empty in centred mode, so the radius comes from radiusF instead.
        if (radius1 == 0f) radius1 = radiusF

        return {
            String.format(delegate?.getString(R.string.str_radius) + ":%s\n" + delegate?.getString(R.string.str_area) + ":%s", delegate?.getRealLengthFormattedString(radius1), delegate?.getRealCircleAreaFormattedString(radius1))
        }
    }
}
