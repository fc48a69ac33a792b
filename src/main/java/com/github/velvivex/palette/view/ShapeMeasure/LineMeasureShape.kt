/*
 * Measures a straight segment. getShape draws the line with short perpendicular ticks at both
 * ends, and getText formats its real length through a CalibrationDelegate. getMeasureConnectPoints
 * chooses where the length label sits, 50 from its anchor point, and moves the anchor to the
 * segment's midpoint when the default spot would run off the top or bottom of the screen. All
 * geometry is derived again from the four drag coordinates on each call.
 */
package com.github.velvivex.palette.view.ShapeMeasure

import android.graphics.Path
import android.text.TextPaint
import android.util.Log

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.shape.ShapeMeasure

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * description：线段测量
 */
class LineMeasureShape : ShapeMeasure() {
    val path = Path()
    val textPaint = TextPaint(0)
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        path.reset()
        path.moveTo(x, y)
        // A quadratic curve whose control point equals its start point is a straight line to the
        // end point.
        path.quadTo(x, y, endX, endY)
        // The ticks run perpendicular to the segment and reach 10 to each side of each end point.
        var offest = calculateMarkLineOffset(x, y, endX, endY)
        path.moveTo(x - offest.first, y + offest.second)
        path.lineTo(x + offest.first, y - offest.second)
        path.moveTo(endX - offest.first, endY + offest.second)
        path.lineTo(endX + offest.first, endY - offest.second)
        return path
    }


    /**
     * 线段绘制时的文本框
     */
    override fun getMeasureConnectPoints(x: Float, y: Float,
                                         endX: Float, endY: Float,
                                         textLength: Float, screenHeight: Int, textHeight: Float, screenWidth: Int): Pair<Pair<Float, Float>,
            Pair<Float, Float>> {
        val leftToRight = endX > x
        val upToBottom = endY > y

        Log.i("ShapeMeasure", "x: $x " +
                "y: $y " +
                "endX: $endX " +
                "endY:$endY " +
                "textLength: $textLength " +
                "screenHeight:$screenHeight " +
                "$upToBottom " +
                "$leftToRight")
        // When the start is above the end, the label normally goes 50 above the start point.
        if (upToBottom) {
            //上到下
            val yOffset = 50f
            var preY = y - yOffset
            // With no room above, a left-to-right segment puts the label 50 above its midpoint;
            // for example, (100,20) to (300,200) anchors at (200,110) with the label at (200,60).
            // Otherwise the label drops to 50 below the start point.
            if (preY < 0) {
                //边界条件, 上超
                if (leftToRight) {
                    //左到右
                    val x2 = (x + endX) / 2
                    var y2 = (y + endY) / 2
                    preY = y2 - yOffset
                    Log.i("ShapeMeasure", "upToBottom y - yOffset < 0 leftToRight  $x2 $y2 $x2 $preY")
                    return Pair(Pair(x2, y2), Pair(x2, preY))
                } else {
                    //右到左
                    preY = y + yOffset
                    Log.i("ShapeMeasure", "upToBottom y - yOffset < 0 !leftToRight  $x $preY")
                    return Pair(Pair(x, y), Pair(x, preY))
                }
            } else {
                //边界情况右超
                val preX = if (x + textLength > screenWidth) {
                    screenWidth - textLength
                } else {
                    x
                }
                Log.i("ShapeMeasure", "upToBottom y - yOffset > 0 $x $y $x $preY")
                return Pair(Pair(x, y), Pair(preX, preY))
            }
        } else {
            // When the end is level with or above the start, the label normally goes 50 below the
            // start point.
            val preY = y + 50
            // With no room below, the anchor moves to the midpoint, with the label 50 below it for
            // left-to-right segments and 50 above it otherwise.
            if (preY > screenHeight) {
                //边界条件下超
                if (leftToRight) {
                    //左到右
                    var x2 = (x + endX) / 2
                    var y2 = (y + endY) / 2
                    var y3 = y2 + 50
                    Log.i("ShapeMeasure", "!upToBottom y + yOffset > screenHeight leftToRight $x2 $y2 $x2 $y3")
                    return Pair(Pair(x2, y2), Pair(x2, y3))
                } else {
                    //右到左
                    var x2 = (x + endX) / 2
                    var y2 = (y + endY) / 2
                    var y3 = y2 - 50
                    Log.i("ShapeMeasure", "!upToBottom y + yOffset > screenHeight !leftToRight $x2 $y2 $x2 $y3")
                    return Pair(Pair(x2, y2), Pair(x2, y3))
                }
            } else {
                //边界情况右超
                val preX = if (x + textLength > screenWidth) {
                    screenWidth - textLength
                } else {
                    x
                }
                Log.i("ShapeMeasure", "!upToBottom y + yOffset < screenHeight $x $y $x $preY")
                return Pair(Pair(x, y), Pair(preX, preY))
            }
        }
    }

    fun getMeasureShapreStartPoint(preY: Float,
                                   y: Float,
                                   preX: Float,
                                   x: Float,
                                   textLength: Int): Pair<Float, Float> {
        val leftToRight = x > preX
        val uptoBottom = y > preY
        if (uptoBottom) {
            if (preY - 50 < 0) {

            }
        }
        Log.i("ShapeMeasureCacheLayer", "lefttoright $leftToRight uptobottom $uptoBottom")


        return Pair(0f, 0f)
    }

    /**
     * 计算端点标记线偏移量
     */
    fun calculateMarkLineOffset(x: Float,
                                y: Float,
                                endX: Float,
                                endY: Float
    ): Pair<Float, Float> {
        val lengthBetweed = lengthBetweed(x, y, endX, endY)
        val size = 10f
        // The direction (endX-x, endY-y) is scaled to length 10 and returned swapped; getShape
        // applies it with one sign flipped, which makes it perpendicular to the segment.
        val offsetH = (endY - y) / lengthBetweed * size
        val offsetV = (endX - x) / lengthBetweed * size
        return Pair(offsetH, offsetV)
    }

    /**
     * 计算线段长度
     */
    fun lengthBetweed(x: Float,
                      y: Float,
                      endX: Float,
                      endY: Float
    ): Float = sqrt((x.toDouble() - endX).pow(2.0) + (y.toDouble() - endY).pow(2.0)).toFloat()

    override fun getText(x: Float, y: Float, endX: Float, endY: Float, delegate: CalibrationDelegate?): () -> String {
        // The length is fixed when getText is called; the returned lambda only formats it.
        val lengthBetweed = lengthBetweed(x, y, endX, endY)
        return {
            String.format("%s   ", delegate?.getRealLengthFormattedString(lengthBetweed))
        }
    }


}
