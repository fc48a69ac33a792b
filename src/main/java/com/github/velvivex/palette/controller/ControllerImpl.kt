/*
 * Drives a BoardView by turning commands and settings into calls on it. The controller owns a
 * shared Paint and a TextPaint. It also owns holder objects for the current shape, measured shape
 * and bitmap. setCommand passes these to the cache layer it builds for each command, so later
 * setter calls reach a layer that already exists. The order in setCommand matters: the previous
 * command's layer or eraser mode is removed first, and only then is a layer for the new command
 * built from the view's current size. Undo, redo, clear and export are passed straight to the
 * view.
 */
package com.github.velvivex.palette.controller

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.text.TextPaint
import android.util.Log
import android.view.SurfaceView

import com.github.velvivex.palette.controller.Controller.Command.*
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.BoardView
import com.github.velvivex.palette.view.BoardViewTouchEvent
import com.github.velvivex.palette.view.layer.BitmapCacheLayer
import com.github.velvivex.palette.view.layer.DrawCacheLayer
import com.github.velvivex.palette.view.layer.ExplodeCacheLayer
import com.github.velvivex.palette.view.layer.ProtractorShapeCacheLayer
import com.github.velvivex.palette.view.layer.RotateCacheLayer
import com.github.velvivex.palette.view.layer.SelectCacheLayer
import com.github.velvivex.palette.view.layer.ShapeCacheLayer
import com.github.velvivex.palette.view.layer.ShapeMeasureCacheLayer
import com.github.velvivex.palette.view.layer.TextCacheLayer
import com.github.velvivex.palette.view.layer.CalibrationCacheLayer
import com.github.velvivex.palette.view.shape.Shape
import com.github.velvivex.palette.view.shape.ShapeMeasure
import com.github.velvivex.palette.view.shape.ShapeMeasureWrapper
import com.github.velvivex.palette.view.shape.ShapeWrapper

import java.lang.ref.WeakReference

/**
 * 杂七杂八的Controller类。  所有操作的接口
 * 包括命令传递，设置项传递
 *
 * Implementing class of [Controller], forwards commands and settings to [BoardView]
 */
class ControllerImpl(context: Context) : Controller {

    /**
     * Built in init with mPaint, so the view and this controller work on the same Paint object.
     */
    private val mView: BoardView

    /**
     * 所有绘制命令共用的画笔
     *
     * Paint shared by the draw commands
     */
    val mPaint: Paint

    /**
     * 绘制文字专用的画笔
     *
     * TextPaint for drawing text
     */
    val mTextPaint: Paint

    /**
     * The same wrapper object goes to every SHAPE layer, so drawShape can swap the shape after the
     * layer exists.
     */
    private val mShape: ShapeWrapper

    private val mShapeMeasure: ShapeMeasureWrapper

    /**
     * Filled by drawBitmap and handed to the BITMAP layer.
     */
    private val mBitmap: BitmapCacheLayer.BitmapContainer

    /**
     * Created by drawText and set back to null when TEXT ends or its layer is destroyed.
     */
    private var mWordPad: WordPadImpl? = null

    /**
     * Read only when a SHAPE_MEASURE or CALIBRATION layer is built. Calling setDelegate later does
     * not reach the current layer. If the referent has been collected, the layer gets null.
     */
    private var mDelegate: WeakReference<CalibrationDelegate>? = null

    init {
        mShape = ShapeWrapper()
        mShapeMeasure = ShapeMeasureWrapper()
        mBitmap = BitmapCacheLayer.BitmapContainer()
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        mPaint.color = Color.BLACK
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeWidth = 1f
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
        mTextPaint = TextPaint(0)
        mTextPaint.color = Color.WHITE
        mTextPaint.textSize = 35f
        // The view is created last because its constructor takes mPaint.
        mView = BoardView(context, mPaint)
    }

    /**
     * The initial true is stored here but not sent to the view. Only assignments reach it.
     */
    override var multiTouch: Boolean = true
        set(value) {
            mView.setMultiTouch(value)
            field = value
        }

    override fun setDelegate(delegate: CalibrationDelegate) {
        mDelegate = WeakReference(delegate)
    }

    override fun updateCalibrationPathLength(length: Float) {
        mView.updateCalibrationPathLength(length)
    }

    override fun setEventHandler(delegate: BoardViewTouchEvent) {
        mView.mEventHandler = WeakReference(delegate)
    }

    override fun addCalibrationPathLength(length: Float) {
        mView.addCalibrationPathLength(length)
    }

    override fun removeCalibrationPath() {
        mView.removeCalibrationPath()
    }

    /**
     * Changes the shared paint, so existing layers holding mPaint also see it, and tells the view.
     */
    override fun setStrokeWidth(width: Float) {
        mPaint.strokeWidth = width
        mView.setStrokeWidth(width)
    }

    /**
     * Changes only the two paints. Use setStrokeColorAndUpdate to also notify the view.
     */
    override fun setStrokeColor(color: Int) {
        mPaint.color = color
        mTextPaint.color = color
    }

    /**
     * Applied to the open word pad, if any, as well as to the text paint and the view.
     */
    override fun updateFontSize(size: Float) {
        mWordPad?.setFontSize(size)
        mTextPaint.textSize = size
        mView.updateFontSize(size)
    }

    override fun setStrokeColorAndUpdate(color: Int) {
        setStrokeColor(color)
        mView.updateColor(color)
    }

    override fun setBackgroundColor(color: Int) {
        mView.setBackgroundColor(color)
    }

    /**
     * The command lives on the view, not in this controller.
     */
    override fun getCommand() = mView.command

    /**
     * Choosing the current command again skips both when blocks and only reassigns it. For
     * example, going from ERASER to DRAW first clears the CLEAR xfermode on mPaint and then builds
     * a DrawCacheLayer. Because of this order, the new layer never draws with the eraser mode.
     */
    override fun setCommand(command: Controller.Command) {
            Log.i("ControllerImpl", "set command $command")
            if (mView.command != command) {
                /**
                 * 先清理上一个命令留下的状态（图层、橡皮擦模式），再为新命令创建图层
                 */
                when (mView.command) {
                    DRAW -> mView.cacheLayer = null
                    // ERASER builds no layer, so here only the xfermode it set needs undoing.
                    ERASER -> mPaint.xfermode = null
                    SHAPE -> mView.cacheLayer = null
                    SHAPE_MEASURE -> mView.cacheLayer = null
                    PROTRACTOR_SHAPE -> mView.cacheLayer = null
                    CALIBRATION -> mView.cacheLayer = null
                    TEXT -> {
                        // Pending text is finished while the layer still exists, before the pad
                        // and layer are dropped.
                        mView.finishText()
                        mWordPad = null
                        mView.cacheLayer = null
                    }
                    EXPLODE -> {
                        mView.cacheLayer = null
                        mView.invalidate()
                    }
                    SELECT -> {
                        // The selection is cleared before its layer is removed.
                        mView.deselectAll()
                        mView.cacheLayer = null
                        mView.invalidate()
                    }
                    ROTATE -> {
                        mView.cacheLayer = null
                        mView.invalidate()
                    }
                    BITMAP -> mView.cacheLayer = null
                    else -> {}
                }
                // Layers are sized from width() and height() at the moment of switching.
                when (command) {
                    DRAW -> {
                        mView.cacheLayer = DrawCacheLayer(mView.format, width(), height(), mPaint)
                    }
                    ERASER -> {
                        mPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
                    }
                    SHAPE -> {
                        mView.cacheLayer = ShapeCacheLayer(mShape, mView.format, width(), height(), mPaint)
                    }
                    SHAPE_MEASURE -> {
                        mView.cacheLayer = ShapeMeasureCacheLayer(
                                mShapeMeasure, mView.format,
                                width(), height(), mPaint, mTextPaint
                        ).apply { delegate = mDelegate?.get() }
                    }
                    PROTRACTOR_SHAPE -> {
                        mView.cacheLayer = ProtractorShapeCacheLayer(mView.format, width(), height(), mPaint, mTextPaint)
                    }
                    CALIBRATION -> {
                        mView.cacheLayer = CalibrationCacheLayer(mView.format, width(), height(), mPaint, mTextPaint)
                                .apply { delegate = mDelegate?.get() }
                        mView.explode()
                    }
                    TEXT -> {
                        // A layer is built only if drawText was called first. Otherwise the
                        // command still becomes TEXT, but cacheLayer stays null.
                        mWordPad?.let { t ->
                            mView.cacheLayer = TextCacheLayer(mView, mView.format, width(), height()).also {
                                t.setLayer(it)
                                // The destroy listener drops the pad, so the next drawText creates
                                // a fresh one.
                                it.setOnDestroyListener {
                                    mWordPad = null
                                }
                            }
                            mView.initText()
                        }
                    }
                    EXPLODE -> {
                        mView.cacheLayer = ExplodeCacheLayer(mView.format, width(), height())
                        mView.explode()
                    }
                    SELECT -> {
                        mView.cacheLayer = SelectCacheLayer(mView.format, width(), height())
                        mView.explode()
                        Log.i("ExplodeCacheLayer", "selected select")
                    }
                    ROTATE -> {
                        mView.cacheLayer = RotateCacheLayer(mView.format, width(), height())
                        mView.rotate()
                    }
                    BITMAP -> {
                        mView.cacheLayer = BitmapCacheLayer(mBitmap, mView.format, width(), height())
                    }
                    else -> {}
                }
            }
            // Set in every case, including when the command is unchanged.
            mView.command = command
        }

    override fun drawShape(shape: Shape) { mShape.shape = shape }

    override fun drawShapeMeasure(shape: ShapeMeasure) { mShapeMeasure.shape = shape }

    override fun drawText(): WordPad {
        // Creates the pad lazily and returns the same one on later calls.
        if (mWordPad == null) mWordPad = WordPadImpl()
        return mWordPad!!
    }

    override fun drawBitmap(bitmap: Bitmap) {
        mBitmap.bitmap = bitmap
        // Setting the bitmap first lets the view draw the new one.
        mView.drawBitmapIfExits()
    }

    override fun undo() {
        // Undo runs only if the view reports history; otherwise the call does nothing. redo is
        // guarded the same way.
        if (hasUndo()) {
            mView.undo()
        }
    }

    override fun redo() {
        if (hasRedo()) {
            mView.redo()
        }
    }

    override fun hasUndo() = mView.hasUndo()

    override fun hasRedo() = mView.hasRedo()

    /**
     * The view's current size in pixels, used to size each new layer.
     */
    override fun width() = mView.width

    override fun height() = mView.height

    override fun clear() = mView.clear()

    override fun deleteSelected() = mView.deleteSelected()

    override fun toPicture() = mView.toPicture()

    override fun getView() = mView as SurfaceView

    override fun redraw() = mView.redraw()
}
