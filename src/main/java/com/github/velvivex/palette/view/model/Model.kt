/*
 * Base class for one drawable item on a board. It records move, rotate and scale edits as a
 * History and replays them whenever the item is drawn. Gesture methods update a working History
 * relative to the top of the undo stack, and save commits a copy of it. Undo and redo shift
 * entries between the two stacks and reload the working copy. Subclasses implement drawHistory,
 * which draws with a given History, refreshes frameBounds and reports whether a frame should
 * follow. Eraser strokes belong to each item and are replayed over its content.
 */
package com.github.velvivex.palette.view.model

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.util.Log
import java.util.Stack
import kotlin.math.cos
import kotlin.math.sin

abstract class Model {
    companion object {
        /**
         * Shared by every Model. When true, draw goes through drawWithFrame, so each item also
         * gets its dashed outline.
         */
        var explode = false

        /**
         * Splits the text on newlines and draws each line along the same path, lifting earlier
         * lines by one text size each so the last line sits at vOffset. With three lines, the
         * first is raised by 2 × textSize.
         */
        fun drawText(canvas: Canvas, text: String, dashPath: Path, hOffset: Float, vOffset: Float, textPaint: Paint) {
            val lines = text.split("\n")
            val lineCount = lines.size
            lines.forEachIndexed { i, s ->
                canvas.drawTextOnPath(s, dashPath, hOffset, vOffset - (lineCount - i - 1) * textPaint.textSize, textPaint)
            }
        }
    }

    /**
     * One snapshot of transform state. The is* flags say which fields drawHistory should apply,
     * and x, y, rotate and scale are totals measured from the untransformed shape, not deltas.
     */
    data class History(
            var centerX: Float = 0f,
            var centerY: Float = 0f,
            var isRotate: Boolean = false,
            var rotate: Float = 0f,
            var isMove: Boolean = false,
            var x: Float = 0f,
            var y: Float = 0f,
            var isScale: Boolean = false,
            var scale: Float = 1f
    )

    /**
     * Touch point recorded by startTo or setStartPoint; moveTo measures its drag distance from
     * here.
     */
    private var startX = 0f
    private var startY = 0f

    private val mFramePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 1f
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        pathEffect = DashPathEffect(floatArrayOf(1f, 1f, 3f, 3f), 0f)
    }
    private val mFramePath = Path()

    /**
     * Only read by the log message in setLayerIfNeeded here.
     */
    protected var mLayerID = -1
    /**
     * Area covered by the item as last drawn. Subclasses rewrite it in drawHistory, and hit tests,
     * eraser checks and the frame all read it.
     */
    protected var frameBounds = RectF()

    /**
     * Working state edited by gestures. Only copies of it are pushed, so later edits don't alter
     * saved entries.
     */
    private var mHistory = History()
    /**
     * Starts with the identity snapshot, which hasUndo keeps from being undone. The top entry is
     * the base that moveTo, rotate and scale add to.
     */
    protected val mUndoStack = Stack<History>().apply { push(mHistory.copy()) }
    protected val mRedoStack = Stack<History>()

    /**
     * Eraser strokes owned by this item, stored by addEraserPath in the item's unmoved
     * coordinates.
     */
    protected val mEraserPathStack = Stack<PathModel>()

    private val MIN_SCALE = 0.5f
    private val MAX_SCALE = 2f

    protected fun addWidth(rectF: RectF, width: Float) {
        rectF.let {
            it.top -= width
            it.left -= width
            it.bottom += width
            it.right += width
        }
    }

    protected fun move(rectF: RectF, absX: Float, absY: Float) {
        rectF.run {
            top += absY
            left += absX
            bottom += absY
            right += absX
        }
    }

    protected fun log(rectF: RectF) {
        rectF.let { Log.i("BoardView", "top ${it.top} left ${it.left} bottom ${it.bottom} right ${it.right}") }
    }

    /**
     * Scales each edge about (centerX, centerY). For example, left 10 with centerX 20 and scale 2
     * gives (10 - 20) * 2 + 20 = 0.
     */
    protected fun scale(rectF: RectF, scale: Float, centerX: Float = 0f, centerY: Float = 0f) {
        rectF.let {
            it.top = (it.top - centerY) * scale + centerY
            it.left = (it.left - centerX) * scale + centerX
            it.bottom = (it.bottom - centerY) * scale + centerY
            it.right = (it.right - centerX) * scale + centerX
        }
    }

    /**
     * Resizes the rect to the bounding width and height of the box rotated by the angle's sin and
     * cos. It then shifts the rect by an offset computed from the center and the rect's left and
     * bottom edges.
     */
    protected fun rotate(rectF: RectF, rotate: Float, centerX: Float = 0f, centerY: Float = 0f) {
        val sin = sin(rotate).toFloat()
        val cos = cos(rotate).toFloat()
        val newHeight = rectF.height() * cos + rectF.width() * sin
        val newWidth = rectF.height() * sin + rectF.width() * cos
        rectF.right = rectF.left + newWidth
        rectF.bottom = rectF.top + newHeight
        val x = centerX - (cos * (centerX - rectF.left) + sin * (centerY - rectF.bottom) + rectF.left)
        val y = centerY - (-sin * (centerX - rectF.left) + cos * (centerY - rectF.bottom) + rectF.bottom)
        move(rectF, x, y)
    }

    private fun inner(rectF: RectF, x: Float, y: Float): Boolean {
        // Strict comparisons, so a point exactly on an edge counts as outside.
        return x > rectF.left && x < rectF.right && y > rectF.top && y < rectF.bottom
    }

    open fun dispatcher(x: Float, y: Float): Boolean {
        return inner(frameBounds, x, y)
    }

    open fun dispatcher(rect: RectF): Boolean {
        return RectF.intersects(frameBounds, rect)
    }

    abstract fun drawHistory(canvas: Canvas, history: History, isBounds: Boolean): Boolean

    /**
     * The bottom entry is the initial state, so undo is offered only after at least one save has
     * pushed above it.
     */
    fun hasUndo() = mUndoStack.size > 1

    fun hasRedo() = mRedoStack.size != 0

    /**
     * Moves the top entry to the redo stack and reloads a copy of the entry now on top, returning
     * the working state to the previous save.
     */
    fun undo() {
        val history = mUndoStack.pop()
        mRedoStack.push(history)
        mHistory = mUndoStack.peek().copy()
    }

    /**
     * Puts the entry back on the undo stack and makes a copy of it the working state.
     */
    fun redo() {
        val history = mRedoStack.pop()
        mUndoStack.push(history)
        mHistory = history.copy()
    }

    /**
     * Commits a copy of the working state; any new save drops the redo branch.
     */
    fun save() {
        mUndoStack.push(mHistory.copy())
        mRedoStack.clear()
    }

    @SuppressLint("NewApi")
    protected fun setLayerIfNeeded(canvas: Canvas, paint: Paint): Boolean {
        var layerId = -1
        var isLayer = false
        if (mEraserPathStack.size > 0 && Build.VERSION.SDK_INT >= 21) {
            layerId = canvas.saveLayer(frameBounds, paint)
            isLayer = true
            Log.i("EraserPath", "$this new layer $mLayerID")
        }
        if (layerId < 0) {
            canvas.save()
            isLayer = true
        }
        return isLayer
    }

    protected fun drawEraser(canvas: Canvas, history: History) {
        mEraserPathStack.forEach {
            // Bitmap items get their own eraser call. Other items draw each stroke with this
            // item's History, so strokes follow its move, scale and rotation.
            if (this is BitmapModel) {
                it.drawEraserForBitmap(canvas, history)
            } else {
                it.drawHistory(canvas, history, false)
            }
        }
    }

    abstract fun updateColor(color: Int)

    open fun updateFontSize(size: Float) {
    }

    open fun setStrokeWidth(width: Float) {
    }

    fun draw(canvas: Canvas) {
        if (explode) {
            drawWithFrame(canvas)
        } else {
            drawHistory(canvas, mHistory, false)
        }
    }

    fun drawWithFrame(canvas: Canvas) {
        // The frame is drawn only when the subclass returns true from drawHistory.
        if (drawHistory(canvas, mHistory, true)) {
            drawFrame(canvas)
        }
    }

    fun drawFrame(canvas: Canvas) = drawFrame(canvas, frameBounds)

    fun startTo(x: Float, y: Float) {
        startX = x
        startY = y
    }

    /**
     * The offset is the drag distance since startTo plus the offset saved on top of the undo
     * stack. For example, a saved x of 30 and a drag from 100 to 110 gives x = 40.
     */
    fun moveTo(x: Float, y: Float) {
        mHistory.centerX = x
        mHistory.centerY = y
        mHistory.isMove = true
        mHistory.x = x - startX
        mHistory.y = y - startY
        mUndoStack.peek().run {
            mHistory.x += this.x
            mHistory.y += this.y
        }
    }

    /**
     * Puts the pivot for scaling and rotating at the middle of the last drawn bounds.
     */
    fun setCenter() {
        mHistory.centerX = frameBounds.centerX()
        mHistory.centerY = frameBounds.centerY()
    }

    fun setStartPoint() {
        setCenter()
        startX = mHistory.centerX
        startY = mHistory.centerY
    }

    /**
     * After setStartPoint, the resulting offset is exactly (x, y) plus the saved offset, because
     * start and center then coincide.
     */
    fun moveOffset(x: Float, y: Float) {
        moveTo(mHistory.centerX + x, mHistory.centerY + y)
    }

    fun rotate(angle: Float) {
        mHistory.isRotate = true
        // The angle is added to the last saved rotation, so each gesture is relative to the
        // committed state.
        mHistory.rotate = angle + mUndoStack.peek().rotate
    }

    fun scale(scale: Float) {
        mHistory.isScale = true
        // Multiplies onto the saved scale and clamps to 0.5..2. For example, a saved 1.5 with a
        // gesture of 2 gives 3, which is stored as 2.
        val newScale = scale * mUndoStack.peek().scale
        if (newScale < MIN_SCALE) {
            mHistory.scale = MIN_SCALE
        } else if (newScale > MAX_SCALE) {
            mHistory.scale = MAX_SCALE
        } else {
            mHistory.scale = newScale
        }
    }

    fun centerPoint(): Pair<Float, Float> = Pair(frameBounds.centerX(), frameBounds.centerY())

    protected fun drawFrame(canvas: Canvas, bounds: RectF) {
        Log.i("SelectCacheLayer", "drawFrame  $bounds")
        mFramePath.reset()
        bounds.run {
            mFramePath.moveTo(left, top)
            // Each quadTo's control point equals its start point, so the four calls trace the
            // rectangle's straight sides.
            mFramePath.quadTo(left, top, right, top)
            mFramePath.quadTo(right, top, right, bottom)
            mFramePath.quadTo(right, bottom, left, bottom)
            mFramePath.quadTo(left, bottom, left, top)
            canvas.drawPath(mFramePath, mFramePaint)
        }
    }

    open fun shouldAddEraserPath(rect: RectF): Boolean {
        Log.i("EraserPath", "interact $this frame bound $frameBounds rect $rect")
        return RectF.intersects(frameBounds, rect)
    }

    /**
     * Shifts the stroke back by the current move offset so it lines up with unmoved content;
     * drawing reapplies the offset. The passed model's path is changed in place.
     */
    fun addEraserPath(model: PathModel) {
        if (mHistory.isMove) {
            model.path.offset(-mHistory.x, -mHistory.y)
        }
        mEraserPathStack.push(model)
    }
}
