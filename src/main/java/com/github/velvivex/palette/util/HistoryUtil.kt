package com.github.velvivex.palette.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import com.github.velvivex.palette.view.model.BitmapModel
import com.github.velvivex.palette.view.model.CalibrationPathModel
import com.github.velvivex.palette.view.model.Model
import com.github.velvivex.palette.view.model.PathAndMeasureTextModel
import com.github.velvivex.palette.view.model.PathModel

import java.util.Stack

/**
 * The board's history: every model drawn, in drawing order, and the models undone.
 *
 * A model that is moved, rotated or scaled keeps that change in its own history and is pushed back
 * on top of the undo stack. Undo first reverts such a change of the top model, and removes the
 * model only when it has none left; redo brings back a removed model, or re-applies the change of
 * a model that is still on the stack.
 */
class HistoryUtil(private val canvas: Canvas) {

    val mUndoStack = Stack<Model>()

    val mRedoStack = Stack<Model>()

    /**
     * Repaints every model onto the board's canvas, oldest first.
     */
    fun redrawCanvas() {
        synchronized(canvas) {
            CanvasUtil.clear(canvas)
            for (model in mUndoStack) {
                model.draw(canvas)
            }
        }
    }

    fun add(model: Model) {
        mUndoStack.push(model)
        redrawCanvas()
    }

    fun undo() {
        if (!hasUndo()) return
        val model = mUndoStack.peek()
        if (model.hasUndo()) {
            model.undo()
        } else {
            mUndoStack.pop()
        }
        mRedoStack.push(model)
        redrawCanvas()
    }

    fun redo() {
        if (!hasRedo()) return
        val model = mRedoStack.pop()
        if (mUndoStack.contains(model)) {
            if (model.hasRedo()) model.redo()
        } else {
            mUndoStack.push(model)
        }
        redrawCanvas()
    }

    fun hasUndo() = mUndoStack.isNotEmpty()

    fun hasRedo() = mRedoStack.isNotEmpty()

    fun clear() {
        mUndoStack.clear()
        mRedoStack.clear()
        redrawCanvas()
    }

    companion object {
        fun toHistory(paint: Paint, path: Path): PathModel = PathModel(paint, path)

        fun toHistory(bitmap: Bitmap, bounds: RectF): BitmapModel = BitmapModel(bitmap, bounds)

        fun toHistory(paint: Paint, textPaint: Paint, path: Path, dashPath: Path, text: () -> String,
                      hOffset: Float, vOffset: Float): PathAndMeasureTextModel =
                PathAndMeasureTextModel(paint, textPaint, path, dashPath, text, hOffset, vOffset)

        fun toCalibrationHistory(paint: Paint, textPaint: Paint, path: Path, text: String, h: Float, v: Float,
                                 start: Pair<Float, Float>, end: Pair<Float, Float>): CalibrationPathModel =
                CalibrationPathModel(paint, textPaint, path, text, h, v, start, end)
    }
}
