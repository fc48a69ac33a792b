/*
 * Turns a touch drag into a measurement shape drawn on the layer's cache canvas, with a dashed
 * leader line and measurement text, then stores the finished drawing as history. ACTION_DOWN sets
 * up working paints and a fresh leader path, records the start point and calls mClearRedo. Each
 * ACTION_MOVE clears the cache and redraws everything from the start point to the current point.
 * ACTION_UP rebuilds the same geometry, passes it to mAddHistory and clears the cache. The
 * lateinit fields are set only on ACTION_DOWN, so MOVE and UP rely on it having come first.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.model.Model
import com.github.velvivex.palette.view.shape.ShapeMeasure

import kotlin.math.max

class ShapeMeasureCacheLayer(
    val shape: ShapeMeasure, format: Bitmap.Config, width: Int, height: Int
    , paint: Paint, val textPaing: Paint
) : CacheLayer(format, width, height, paint) {
    /**
     * Start point of the gesture in layer coordinates, fixed for all later MOVE and UP events.
     */
    private var preX = 0f
    private var preY = 0f

    private lateinit var mPaint: Paint
    private lateinit var mDashedPaint: Paint
    private lateinit var mTextPaint: Paint
    private lateinit var dashPath: Path
    var delegate: CalibrationDelegate? = null

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        // Dividing by scale maps view coordinates to layer coordinates; event.x 300 at scale 2
        // gives x 150.
        val x = event.x / scale
        val y = event.y / scale
        try {
            Log.i("BoardView", "eventx $x eventy $y")
            when (event.action) {

                MotionEvent.ACTION_DOWN -> {
                    isDrawing = true
                    // Working paints come from CanvasUtil.paintCopy, and the fill style and dash
                    // effect are applied to these rather than to paint.
                    mPaint = CanvasUtil.paintCopy(paint)
                    mDashedPaint = CanvasUtil.paintCopy(paint)
                    dashPath = Path()
                    mDashedPaint.pathEffect = DashPathEffect(floatArrayOf(1f, 4f, 7f, 8f), 1f)
                    mTextPaint = CanvasUtil.paintCopy(textPaing)
                    if (shape.isFull) mPaint.style = Paint.Style.FILL_AND_STROKE
                    preX = x
                    preY = y
                    mClearRedo()
                }

                MotionEvent.ACTION_MOVE -> {
                    val path = shape.getShape(preX, preY, x, y)
                    // Clearing before each redraw leaves only the latest shape visible instead of
                    // a trail of earlier ones.
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)

                    val text = shape.getText(preX, preY, x, y, delegate)()
                    val textlen = getTextLength(text).toFloat()
                    val textheight = getTextHeight(text, mTextPaint.textSize)
                    // Where the leader starts and bends depends on the text size and the layer's
                    // width and height.
                    val (startPoint, endPoint) = shape.getMeasureConnectPoints(preX, preY, x, y, getTextLength(text).toFloat(), this.height, textheight, this.width)
                    Log.i(
                        "ShapeMeasure", "after startX:${startPoint.first} startY:${startPoint.second} endX:${endPoint.first} endY:${endPoint.second} textLength:${textlen} textHeight:${textheight}"
                    )
                    val white = max(CacheLayer.lengthBetweed(preX, preY, x, y) / 2 - 60, 0f);
                    // Dashed leader line from the shape to under the measurement text
                    dashPath.reset()
                    dashPath.moveTo(startPoint.first, startPoint.second)
                    dashPath.lineTo(endPoint.first, endPoint.second)
                    // The leader runs from startPoint to endPoint, then horizontally for the
                    // text's width so the text sits along it.
                    dashPath.lineTo(endPoint.first + textlen, endPoint.second)
                    cacheCanvas.drawPath(dashPath, mDashedPaint)
                    // Offset along the path is the first leg's length plus 10, so the text starts
                    // just past the bend. The vertical offset is -10 when the leader rises,
                    // otherwise textheight.
                    Model.drawText(cacheCanvas, text, dashPath, CacheLayer.lengthBetweed(startPoint.first, startPoint.second, endPoint.first, endPoint.second) + 10, if (startPoint.second > endPoint.second) -10f else textheight, mTextPaint)
                }

                MotionEvent.ACTION_UP -> {
                    isDrawing = false
                    val path = CanvasUtil.pathCopy(shape.getShape(preX, preY, x, y))
                    // The provider is stored, not only its text, so history can produce the text
                    // again.
                    val textProvider = shape.getText(preX, preY, x, y, delegate)
                    val text = textProvider()
                    val textheight = getTextHeight(text, mTextPaint.textSize)
                    val (startPoint, endPoint) = shape.getMeasureConnectPoints(preX, preY, x, y, getTextLength(textProvider()).toFloat(), this.height, textheight, this.width)
                    val white = CacheLayer.lengthBetweed(startPoint.first, startPoint.second, endPoint.first, endPoint.second)
                    mAddHistory(
                        HistoryUtil.toHistory(
                            mPaint, mTextPaint, path, dashPath, textProvider, white + 10, if (startPoint.second > endPoint.second) -10f else textheight
                        )
                    )
                    // The finished drawing now lives in history, so the cache is emptied.
                    clearCache()
                }
            }
        } catch (e: Exception) {
        }

    }
}
