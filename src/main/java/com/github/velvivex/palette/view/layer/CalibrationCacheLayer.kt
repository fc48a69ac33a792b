/*
 * Draws length-measuring lines on the cache canvas. On touch-down on empty space, or on an end
 * point of an existing calibration line, it removes the old calibration lines and starts a new
 * line at that point. On each move it previews the shape and its length label. On release it
 * stores the line as a history model and reports its length to the delegate. Touching any other
 * model drags it instead. onCreate must run before touches or the other methods, since it sets the
 * history they all use.
 */
package com.github.velvivex.palette.view.layer

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Log
import android.view.MotionEvent

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.view.ShapeMeasure.LineMeasureShape
import com.github.velvivex.palette.view.model.CalibrationPathModel
import com.github.velvivex.palette.view.model.Model

import java.util.Stack
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Function: draw palette canvas cache layer
 */
class CalibrationCacheLayer : CacheLayer {

    /**
     * Set only in onCreate; reading it earlier throws.
     */
    private lateinit var mHistory: HistoryUtil
    /**
     * Model being dragged in the current gesture; null means a new measuring line is being drawn.
     */
    private var mModel: Model? = null
    /**
     * Per-gesture copy of paint, so changing its style never touches the shared paint;
     * updateCalibrationPathLength needs it already set by a touch-down or
     * addCalibrationPathLength.
     */
    private lateinit var mPaint: Paint
    private lateinit var mTextPaint: Paint
    /**
     * Start point of the line being drawn, in unscaled canvas coordinates.
     */
    private var preX: Float = 0f
    private var preY: Float = 0f
    val textPaing: Paint
    var delegate: CalibrationDelegate? = null
    private val shape: LineMeasureShape = LineMeasureShape()

    constructor(
        format: Bitmap.Config?,
        width: Int,
        height: Int,
        paint: Paint,
        textPaing: Paint
    ) : super(format, width, height, paint) {
        this.textPaing = textPaing
    }

    fun onCreate(history: HistoryUtil) {
        mHistory = history
        // 清空Redo操作
        history.mRedoStack.clear()
        Model.explode = true
        // 重绘画布
        history.redrawCanvas()
    }

    override fun onDestroy() {
        Model.explode = false
        mHistory.redrawCanvas()
        super.onDestroy()
    }

    override fun onTouchEvent(event: MotionEvent, scale: Float) {
        // Converts view coordinates to canvas coordinates, e.g. a touch at x=300 with scale 1.5
        // maps to 200.
        val cx = event.x / scale
        val cy = event.y / scale
        // The cache is wiped on every event, so the preview shows only the latest frame.
        clearCache()

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true

                // 获取触碰对象
                mModel = getTop(cx, cy)
                if (mModel == null) {
                    removeLastCalibration()
                    mPaint = CanvasUtil.paintCopy(paint)
                    mTextPaint = CanvasUtil.paintCopy(textPaing)
                    // Filled shapes get FILL_AND_STROKE on the copy only.
                    if (shape.isFull) {
                        mPaint.style = Paint.Style.FILL_AND_STROKE
                    }
                    preX = cx
                    preY = cy
                    mClearRedo()
                    mHistory.redrawCanvas()
                } else {
                    (mModel as? CalibrationPathModel)?.let { calibra ->
                        calibra.isTouchOnEndPoint(cx, cy)?.also {
                            // Touching a calibration's end point restarts drawing from that exact
                            // point, not the touch point, instead of dragging the line; the return
                            // skips the drag setup below.
                            mModel = null
                            removeLastCalibration()
                            mPaint = CanvasUtil.paintCopy(paint)
                            mTextPaint = CanvasUtil.paintCopy(textPaing)
                            if (shape.isFull) {
                                mPaint.style = Paint.Style.FILL_AND_STROKE
                            }
                            preX = it.first
                            preY = it.second
                            mClearRedo()
                            mHistory.redrawCanvas()
                            return
                        }
                    }

                    // getTop popped the hit model off the undo stack, so this redraw leaves it out
                    // and it is drawn alone on the cache while dragged.
                    mHistory.redrawCanvas()
                    mModel?.startTo(cx, cy)
                    mModel?.draw(cacheCanvas)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                mModel?.let {
                    it.moveTo(cx, cy)
                    mModel!!.draw(cacheCanvas)
                }?: let {
                    val path = shape.getShape(preX, preY, cx, cy)
                    clearCache()
                    cacheCanvas.drawPath(path, mPaint)
                    val text = getFormatedLengthString(cx, cy)
                    val textLen = textLength(text)
                    shape.getMeasureConnectPoints(
                        preX,
                        preY,
                        cx,
                        cy,
                        textLen,
                        height,
                        getTextHeight(text, mTextPaint.textSize),
                        width
                    )
                    // Label starts 60px before the midpoint, clamped at 0: a 200px line gives 40,
                    // a 100px line gives 0; the -10 offset lifts it off the path.
                    val halfLen = max(lengthBetweed(preX, preY, cx, cy) / 2 - 60, 0f)
                    cacheCanvas.drawTextOnPath(text, path, halfLen, -10f, mTextPaint)
                }
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                if (mModel == null) {
                    // 生成对象
                    val path = CanvasUtil.pathCopy(shape.getShape(preX, preY, cx, cy))
                    val text = getFormatedLengthString(cx, cy)
                    val textLen = textLength(text)
                    shape.getMeasureConnectPoints(
                        preX,
                        preY,
                        cx,
                        cy,
                        textLen,
                        height,
                        getTextHeight(text, mTextPaint.textSize),
                        width
                    )
                    val halfLen = max(lengthBetweed(preX, preY, cx, cy) / 2 - 60, 0f)
                    mAddHistory(
                        HistoryUtil.toCalibrationHistory(
                            mPaint,
                            mTextPaint,
                            path,
                            text,
                            halfLen,
                            -10f,
                            Pair(preX, preY),
                            Pair(cx, cy)
                        )
                    )
                    // 清空缓存
                    clearCache()
                    // The delegate gets the screen-space length, not the converted value shown in
                    // the label.
                    delegate?.also {
                        it.calibrationPixelDidUpdate(shape.lengthBetweed(preX, preY, cx, cy))
                    }
                } else {
                    // Pushing back restores the model that getTop removed, now on top of the
                    // stack.
                    mModel?.save()
                    // 压入堆栈
                    if (mModel != null) {
                        mHistory.mUndoStack.push(mModel!!)
                        mHistory.redrawCanvas()
                    }
                }
            }
        }
    }

    // Approximate text width: 21 pixels per character
    private fun textLength(text: String): Float {
        // For example "124px   " has 8 characters, giving 168.
        return text.length * 21f
    }

    private fun getFormatedLengthString(length: Float): String {
        // Rounds the delegate's converted length to a whole number, e.g. 123.6 becomes "124px   ".
        return String.format("%.0fpx   ", delegate?.getStreamPixelFromScreenPixel(length))
    }

    private fun getFormatedLengthString(x: Float, y: Float): String {
        return getFormatedLengthString(shape.lengthBetweed(preX, preY, x, y))
    }

    fun lengthBetweed(x: Float, y: Float, endX: Float, endY: Float): Float {
        // Euclidean distance computed in double, e.g. (0,0) to (3,4) gives 5.
        return sqrt((x.toDouble() - endX).pow(2.0) + (y.toDouble() - endY).pow(2.0)).toFloat()
    }

    /**
     * Searches from the top of the undo stack down for the first model under the point;
     * calibration lines are tested with dispatcherCalibration, then with dispatcher. The hit model
     * is left off the stack; the models popped before it are pushed back in their old order.
     */
    private fun getTop(x: Float, y: Float): Model? {
        val tmp = Stack<Model>()
        var ret: Model? = null

        // 寻找对象
        while (!mHistory.mUndoStack.isEmpty()) {
            val model = mHistory.mUndoStack.pop()
            Log.i("innerCalibra", "has model $model")
            if ((model is CalibrationPathModel && model.dispatcherCalibration(x, y)
                    || model.dispatcher(x, y))
            ) {
                ret = model
                break
            } else {
                tmp.push(model)
            }
        }

        // 元素回栈
        while (!tmp.isEmpty()) {
            // tmp reverses the popped models, so pushing them back restores their order.
            mHistory.mUndoStack.push(tmp.pop())
        }
        return ret
    }

    // Removes every calibration model from the undo stack
    fun removeLastCalibration() {
        (mHistory.mUndoStack.size - 1 downTo 0).forEach {
            val model = mHistory.mUndoStack[it]
            if (model is CalibrationPathModel && mHistory.mUndoStack.size > it) {
                mHistory.mUndoStack.removeAt(it)
            }

        }
    }

    /**
     * Adds a horizontal line of the given length centred in the view, e.g. width 1000 and length
     * 400 give x from 300 to 700 at half the view height. It also sets mPaint and mTextPaint,
     * which updateCalibrationPathLength later reuses.
     */
    fun addCalibrationPathLength(viewWidth: Int, viewHeight: Int, length: Float) {
        mPaint = CanvasUtil.paintCopy(paint)
        mTextPaint = CanvasUtil.paintCopy(textPaing)
        // viewHeight / 2 is integer division before conversion, so a height of 801 gives y = 400.
        val startPoint = Pair(((viewWidth - length) / 2), (viewHeight / 2).toFloat())
        val endPoint = Pair(((viewWidth + length) / 2), (viewHeight / 2).toFloat())
        val halfLen = max(length / 2.toFloat() - 60, 0f)
        val text = getFormatedLengthString(length)
        val path = CanvasUtil.pathCopy(
            shape.getShape(
                startPoint.first, startPoint.second, endPoint.first, endPoint.second
            )
        )
        mAddHistory(
            HistoryUtil.toCalibrationHistory(
                mPaint,
                mTextPaint,
                path,
                text,
                halfLen,
                -10f,
                startPoint,
                endPoint
            )
        )
        mHistory.redrawCanvas()
    }

    fun updateCalibrationPathLength(length: Float) {
        var calibrapIndex = -1
        // Scans from the top so the most recently added calibration line is chosen.
        for ((index, item) in mHistory.mUndoStack.asReversed().withIndex()) {
            if (item is CalibrationPathModel) {
                calibrapIndex = mHistory.mUndoStack.size - 1 - index
                break
            }
        }

        if (calibrapIndex >= 0) {
            val calibra = mHistory.mUndoStack[calibrapIndex] as CalibrationPathModel
            val x1 = calibra.startPoint.first
            val y1 = calibra.startPoint.second
            val x2 = calibra.endPoint.first
            val y2 = calibra.endPoint.second
            // Scales the end point along the line's direction with the start fixed, e.g. start
            // (0,0), end (100,0) and length 50 give ratio 0.5 and end (50,0).
            val ration = length / lengthBetweed(x1, y1, x2, y2)
            val newX = x1 + ration * (x2 - x1)
            val newY = y1 + ration * (y2 - y1)
            val newPath = CanvasUtil.pathCopy(
                shape.getShape(
                    calibra.startPoint.first, calibra.startPoint.second, newX, newY
                )
            )
            val text = getFormatedLengthString(length)
            val halfLen = max(
                length / 2 - 60,
                0f
            )
            // Replaces the model at the same stack position, using the current paints, not the old
            // model's.
            mHistory.mUndoStack[calibrapIndex] = HistoryUtil.toCalibrationHistory(
                mPaint,
                mTextPaint,
                newPath,
                text,
                halfLen,
                -10f,
                calibra.startPoint,
                Pair(newX, newY)
            )
            mHistory.redrawCanvas()
        }
    }

}
