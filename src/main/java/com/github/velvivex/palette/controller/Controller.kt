/*
 * Declares the drawing board's operations as seen by callers. A Command chosen with setCommand
 * decides what touch input on the view does. The remaining calls adjust stroke, text, background
 * and calibration settings, edit or clear the content, step through undo history, or export a
 * Bitmap. An implementation supplies the SurfaceView to embed through getView.
 */
package com.github.velvivex.palette.controller

import android.graphics.Bitmap
import android.view.SurfaceView

import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.BoardViewTouchEvent
import com.github.velvivex.palette.view.shape.Shape
import com.github.velvivex.palette.view.shape.ShapeMeasure

interface Controller {

    fun getCommand(): Controller.Command

    fun setCommand(command: Controller.Command)

    var multiTouch: Boolean

    fun clear()

    fun deleteSelected()

    fun drawShape(shape: Shape)

    fun drawShapeMeasure(shape: ShapeMeasure)

    fun removeCalibrationPath()

    /**
     * In ControllerImpl, repeated calls return the same WordPad until the text command ends or its
     * layer is destroyed.
     */
    fun drawText(): WordPad

    fun drawBitmap(bitmap: Bitmap)

    fun undo()

    fun redo()

    fun hasUndo(): Boolean

    fun hasRedo(): Boolean

    fun width(): Int

    fun height(): Int

    fun toPicture(): Bitmap

    fun redraw()

    fun setDelegate(delegate: CalibrationDelegate)

    fun updateFontSize(size: Float)

    fun setStrokeWidth(width: Float)

    fun setStrokeColor(color: Int)

    fun updateCalibrationPathLength(length: Float)

    fun setStrokeColorAndUpdate(color: Int)

    fun addCalibrationPathLength(length: Float)

    fun setBackgroundColor(color: Int)

    fun setEventHandler(delegate: BoardViewTouchEvent)

    fun getView(): SurfaceView

    enum class Command {
        /**
         * Disable command
         */
        DISABLE,
        /**
         * Draw command
         */
        DRAW,
        /**
         * Draw a Shape
         */
        SHAPE,
        /**
         * ControllerImpl gives this command a layer that measures the shape set through
         * drawShapeMeasure and passes it the calibration delegate.
         */
        SHAPE_MEASURE,
        PROTRACTOR_SHAPE,
        /**
         * ControllerImpl gives this command a calibration layer and also explodes the view's
         * content.
         */
        CALIBRATION,
        TEXT,
        /**
         * Draw bitmap
         */
        BITMAP,
        /**
         * eraser, use CLEAR XFermode instead of draw with background color
         */
        ERASER,
        /**
         * ControllerImpl gives this command an explode layer and calls the view's explode.
         */
        EXPLODE,
        /**
         * Select shape components
         */
        SELECT,
        /**
         * ControllerImpl gives this command a rotate layer and calls the view's rotate.
         */
        ROTATE,
    }
}
