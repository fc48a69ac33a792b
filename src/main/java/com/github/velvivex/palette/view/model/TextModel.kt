/*
 * Draws a string that may span several lines at (x, y + yOffset), shifted by a History move and
 * rotated about the history center, one drawText per line. Each draw stores the moved, unrotated
 * box from getBounds in frameBounds. dispatcher uses that box for hit tests; if no draw has filled
 * it yet, it first builds the box from the unmoved position.
 */
package com.github.velvivex.palette.view.model

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log

class TextModel(val paint: Paint, val text: String, val x: Float,
                val y: Float,
                val yOffset: Float,
                val rawPoint: Point) : Model() {
    override fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean {
        val rect = Rect()
        paint.getTextBounds(text, 0, this.text.length, rect)
        // The step between drawn lines is the pixel height of the measured bounds of the whole
        // string.
        val sep = rect.height()
        setLayerIfNeeded(canvas, paint)
        var x = this.x
        var y = this.y + yOffset
        if (history.isMove) {
            x += history.x
            y += history.y
        }
        if (history.isRotate) {
            canvas.rotate(history.rotate, history.centerX, history.centerY)
        }
        for ((i, text) in this.text.split(Regex("[\n\r]")).withIndex()) {
            canvas.drawText(text, x, y + sep * i, paint)
        }
        // Rotating back by the same angle about the same pivot undoes the earlier rotation, so
        // drawEraser runs on an unrotated canvas.
        if (history.isRotate) {
            canvas.rotate(-history.rotate, history.centerX, history.centerY)
        }
        drawEraser(canvas, history)
        frameBounds = getBounds(x, y, text)
        canvas.restore()
        if (isBounds) {
            addWidth(frameBounds, 2f)
        }
        return isBounds
    }

    fun dispatcherText(x: Float, y: Float): Boolean {
        if (frameBounds.isEmpty) {
            frameBounds = getBounds(this.x, this.y + yOffset, text)
            addWidth(frameBounds, 2f)
        }
        return frameBounds.innerText(x, y)
    }

    /**
     * 点是否落在文字区域内（四周各放宽 50）
     */
    private fun RectF.innerText(x: Float, y: Float): Boolean {
        Log.i("DRAW", "x:$x y: $y l: $left r: $right t: $top b: $bottom")
        // The test widens each side by 50 and uses strict comparisons: with left = 100, x = 60
        // hits but x = 50 misses.
        val offset = 50f
        return x > left - offset && x < right + offset && y > top - offset && y < bottom + offset
    }

    override fun dispatcher(x: Float, y: Float): Boolean = dispatcherText(x, y)

    /**
     * The box is as wide as the widest line, cut down to an Int (12.7 becomes 12), and as tall as
     * the line count times the font line height.
     */
    private fun getBounds(x: Float, y: Float, text: String): RectF {
        val lines = text.split(Regex("[\r\n]"))
        var maxWidth = 0
        for (line in lines) {
            val width = paint.measureText(line)
            if (width > maxWidth) {
                maxWidth = width.toInt()
            }
        }
        val lineHeight = paint.fontMetrics.bottom - paint.fontMetrics.top
        // Example: top = -20, bottom = 5, descent = 4 gives lineHeight 25 and baseline 21. With y
        // = 100 and two lines, the box runs from 79 to 129.
        val baseline = lineHeight - paint.fontMetrics.descent
        return RectF(x, y - baseline, maxWidth + x, y + lines.size * lineHeight - baseline)
    }

    override fun updateColor(color: Int) {
        paint.color = color
    }

    override fun updateFontSize(size: Float) {
        paint.textSize = size
    }

    override fun setStrokeWidth(width: Float) {
        paint.strokeWidth = width
    }

    /**
     * Returns false for every rect, so this model never accepts eraser paths.
     */
    override fun shouldAddEraserPath(rect: RectF): Boolean = false

}
