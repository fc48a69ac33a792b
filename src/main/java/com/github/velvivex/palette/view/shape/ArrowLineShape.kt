/*
 * Builds an arrow: a straight shaft from start to end, plus two wing strokes back from the tip.
 * The shaft direction, cut to Int, goes to rotateVec, which turns it by ±atan(10/20) and rescales
 * it to length √500. Each rescaled vector is subtracted from the end point to give one wing point.
 * The same path object is reset and returned on each call.
 */
package com.github.velvivex.palette.view.shape

import android.graphics.Path
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ArrowLineShape : Shape() {
    val path = Path()
    override fun getShape(x: Float, y: Float, endX: Float, endY: Float): Path {
        val arrowAngle = atan(10.0 / 20.0)
        val arrowLength = sqrt(10.0 * 10 + 20.0 * 20)

        val x1 = (endX - x).toInt()
        val y1 = (endY - y).toInt()

        val s1 = rotateVec(x1, y1, arrowAngle, true, arrowLength)
        val s2 = rotateVec(x1, y1, -arrowAngle, true, arrowLength)

        val x2 = endX - s1[0]
        val y2 = endY - s1[1]
        val x3 = endX - s2[0]
        val y3 = endY - s2[1]

        val startX = x2.toInt()
        val startY = y2.toInt()
        val stopX = x3.toInt()
        val stopY = y3.toInt()

        path.reset()
        path.moveTo(x, y)
        // A quad whose control point is the start point draws a straight segment.
        path.quadTo(x, y, endX, endY)
        // Example: start (10,50) to end (110,50) gives wing points (90,40) and (90,60). Wings are
        // drawn only when both points have positive Int coordinates; a tip near the top or left
        // edge can fail this check.
        if (startX > 0 && startY > 0 && stopX > 0 && stopY > 0) {
            path.lineTo(startX.toFloat(), startY.toFloat())
            path.moveTo(endX, endY)
            path.lineTo(stopX.toFloat(), stopY.toFloat())
        }
        return path
    }

    /**
     * 根据点位置
     * @param px 点x 坐标
     * @param py 点y 坐标
     * @param ang 旋转角度;单位：弧度
     * @param isChLen 是否改变长度
     * @param newLen 变换后的长度
     * @return 新的点位置
     */
    fun rotateVec(px: Int, py: Int, ang: Double, isChLen: Boolean, newLen: Double): DoubleArray {
        return DoubleArray(2).apply {
            // Standard 2D rotation of (px, py) by ang radians.
            val mathstr: Double = (px * cos(ang) - py * sin(ang))
            val mathstr1: Double = (px * sin(ang) + py * cos(ang))
            if (isChLen) {
                // For a zero vector, d is 0 and both entries become NaN. NaN.toInt() is 0, so
                // getShape then skips the wings. When isChLen is false, both entries stay 0.0.
                val d = sqrt(mathstr * mathstr + mathstr1 * mathstr1)
                this[0] = mathstr / d * newLen
                this[1] = mathstr1 / d * newLen
            }
        }
    }
}
