package com.github.velvivex.palette.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RectF
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

import com.github.velvivex.palette.controller.Controller
import com.github.velvivex.palette.util.CanvasUtil
import com.github.velvivex.palette.util.HistoryUtil
import com.github.velvivex.palette.util.SelectionUtil
import com.github.velvivex.palette.view.layer.BitmapCacheLayer
import com.github.velvivex.palette.view.layer.CacheLayer
import com.github.velvivex.palette.view.layer.CalibrationCacheLayer
import com.github.velvivex.palette.view.layer.ExplodeCacheLayer
import com.github.velvivex.palette.view.layer.RotateCacheLayer
import com.github.velvivex.palette.view.layer.SelectCacheLayer
import com.github.velvivex.palette.view.layer.TextCacheLayer
import com.github.velvivex.palette.view.model.BitmapModel
import com.github.velvivex.palette.view.model.CalibrationPathModel
import com.github.velvivex.palette.view.model.Model
import com.github.velvivex.palette.view.model.PathModel

import java.lang.ref.WeakReference
import java.util.LinkedList
import kotlin.math.abs

/**
 * The drawing board. Finished models are painted on a main bitmap (through HistoryUtil); the layer
 * of the current command draws its preview into its cache; the surface shows the main bitmap with
 * the cache over it.
 *
 * The models live in the coordinates of the main bitmap. When the board is resized with the same
 * aspect ratio (zoomed by its parent) the bitmap keeps its size and is shown scaled, and touches
 * are divided by that scale; any other resize gives a new bitmap of the new size.
 */
class BoardView(context: Context, private val mPaint: Paint) : SurfaceView(context), SurfaceHolder.Callback {

    val format: Bitmap.Config = Bitmap.Config.ARGB_8888

    var command: Controller.Command = Controller.Command.DISABLE

    var mEventHandler: WeakReference<BoardViewTouchEvent>? = null

    private var mMultiTouch = true

    private var mScale = 1f

    private var mBackgroundColor = Color.TRANSPARENT

    private var mMainBitmap: Bitmap = Bitmap.createBitmap(1, 1, format)

    /**
     * One canvas for the board's life: the history, the selection and SelectCacheLayer hold it, so a
     * new main bitmap is set into it rather than replacing it.
     */
    private val mMainCanvas = Canvas(mMainBitmap)

    private val mHistory = HistoryUtil(mMainCanvas)

    private val mSelection = SelectionUtil({ LinkedList(mHistory.mUndoStack) }, mMainCanvas)

    /**
     * The eraser stroke in progress and its paint (the shared paint, in CLEAR mode while ERASER).
     */
    private var mEraserPath: Path? = null
    private var mEraserPaint: Paint? = null
    private var mEraserX = 0f
    private var mEraserY = 0f

    var cacheLayer: CacheLayer? = null
        set(value) {
            field?.onDestroy()
            // Whatever layer turned the frames on, they end with it.
            if (Model.explode) {
                Model.explode = false
                mHistory.redrawCanvas()
            }
            field = value
            value?.let {
                it.isMultiTouch = mMultiTouch
                it.mClearRedo = { mHistory.mRedoStack.clear() }
                it.mAddHistory = { model -> mHistory.add(model) }
                if (it is BitmapCacheLayer) it.onCreate(mHistory)
            }
            drawSurface()
        }

    init {
        holder.addCallback(this)
        holder.setFormat(PixelFormat.TRANSPARENT)
        // Above the video surface, below the window's own views.
        setZOrderMediaOverlay(true)
    }

    fun setMultiTouch(multiTouch: Boolean) {
        mMultiTouch = multiTouch
        cacheLayer?.isMultiTouch = multiTouch
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        synchronized(mMainCanvas) {
            val bitmapRatio = mMainBitmap.width.toFloat() / mMainBitmap.height
            if (mMainBitmap.width > 1 && abs(w.toFloat() / h - bitmapRatio) < 0.01f) {
                mScale = w.toFloat() / mMainBitmap.width
            } else {
                mMainBitmap = Bitmap.createBitmap(w, h, format)
                mMainCanvas.setBitmap(mMainBitmap)
                mScale = 1f
            }
        }
        redraw()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        mEventHandler?.get()?.touchOnBoardViewEvent(event)
        when (command) {
            Controller.Command.DISABLE -> return true
            Controller.Command.ERASER -> erase(event)
            else -> cacheLayer?.onTouchEvent(event, mScale)
        }
        drawSurface()
        return true
    }

    /**
     * The eraser clears its stroke on the board at once; when the stroke ends, every model it
     * crosses keeps a copy of it as an eraser path.
     */
    private fun erase(event: MotionEvent) {
        val x = event.x / mScale
        val y = event.y / mScale
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mEraserPaint = CanvasUtil.paintCopy(mPaint)
                mEraserPath = Path().apply { moveTo(x, y) }
                mEraserX = x
                mEraserY = y
                mHistory.mRedoStack.clear()
            }
            MotionEvent.ACTION_MOVE -> {
                val path = mEraserPath ?: return
                path.quadTo(mEraserX, mEraserY, (x + mEraserX) / 2, (y + mEraserY) / 2)
                mEraserX = x
                mEraserY = y
                synchronized(mMainCanvas) { mMainCanvas.drawPath(path, mEraserPaint!!) }
            }
            MotionEvent.ACTION_UP -> {
                val path = mEraserPath ?: return
                val paint = mEraserPaint!!
                path.lineTo(x, y)
                val bounds = RectF()
                path.computeBounds(bounds, true)
                val half = paint.strokeWidth / 2 + 1
                bounds.inset(-half, -half)
                for (model in mHistory.mUndoStack) {
                    if (model.shouldAddEraserPath(bounds)) {
                        model.addEraserPath(PathModel(CanvasUtil.paintCopy(paint), CanvasUtil.pathCopy(path)).apply { isEraser = true })
                    }
                }
                mEraserPath = null
                mHistory.redrawCanvas()
            }
        }
    }

    fun setStrokeWidth(width: Float) {
        mSelection.selectedObject.forEach { it.setStrokeWidth(width) }
        redraw()
    }

    fun updateFontSize(size: Float) {
        mSelection.selectedObject.forEach { it.updateFontSize(size) }
        (cacheLayer as? TextCacheLayer)?.updatePaint { textSize = size }
        redraw()
    }

    /**
     * Recolours the selected models (a picture has no colour) and the text being typed.
     */
    fun updateColor(color: Int) {
        mSelection.selectedObject.filter { it !is BitmapModel }.forEach { it.updateColor(color) }
        (cacheLayer as? TextCacheLayer)?.updatePaint { this.color = color }
        redraw()
    }

    override fun setBackgroundColor(color: Int) {
        mBackgroundColor = color
        drawSurface()
    }

    fun updateCalibrationPathLength(length: Float) {
        (cacheLayer as? CalibrationCacheLayer)?.updateCalibrationPathLength(length)
        drawSurface()
    }

    fun addCalibrationPathLength(length: Float) {
        (cacheLayer as? CalibrationCacheLayer)?.addCalibrationPathLength(mMainBitmap.width, mMainBitmap.height, length)
        drawSurface()
    }

    fun removeCalibrationPath() {
        mHistory.mUndoStack.removeAll { it is CalibrationPathModel }
        mHistory.mRedoStack.removeAll { it is CalibrationPathModel }
        redraw()
    }

    fun initText() {
        isFocusable = true
        isFocusableInTouchMode = true
        requestFocus()
    }

    fun finishText() {
        (cacheLayer as? TextCacheLayer)?.finish()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
        drawSurface()
    }

    /**
     * Called by the text layer when a tap places the insertion point.
     */
    fun showSoftInput() {
        requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, 0)
    }

    override fun onCheckIsTextEditor(): Boolean = cacheLayer is TextCacheLayer

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        if (cacheLayer !is TextCacheLayer) return null
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                (cacheLayer as? TextCacheLayer)?.append(text)
                drawSurface()
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                repeat(beforeLength) { (cacheLayer as? TextCacheLayer)?.deleteLast() }
                drawSurface()
                return true
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val layer = cacheLayer as? TextCacheLayer ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_DEL -> layer.deleteLast()
            KeyEvent.KEYCODE_ENTER -> layer.append("\n")
            else -> {
                val c = event.unicodeChar
                if (c == 0) return super.onKeyDown(keyCode, event)
                layer.append(String(Character.toChars(c)))
            }
        }
        drawSurface()
        return true
    }

    /**
     * Entering CALIBRATION, SELECT or EXPLODE: every model is drawn with its frame (and hit-tested by
     * it), and the new layer gets the history (and the selection).
     */
    fun explode() {
        Model.explode = true
        when (val layer = cacheLayer) {
            is CalibrationCacheLayer -> layer.onCreate(mHistory)
            is SelectCacheLayer -> layer.onCreate(mHistory, mSelection, mMainCanvas)
            is ExplodeCacheLayer -> layer.onCreate(mHistory, mSelection)
            else -> {}
        }
        drawSurface()
    }

    fun rotate() {
        (cacheLayer as? RotateCacheLayer)?.onCreate(mHistory)
        drawSurface()
    }

    fun deselectAll() {
        mSelection.deselectAll()
        redraw()
    }

    fun drawBitmapIfExits() {
        (cacheLayer as? BitmapCacheLayer)?.drawBitmap()
        drawSurface()
    }

    fun undo() {
        mHistory.undo()
        mSelection.selectedObject.retainAll(mHistory.mUndoStack)
        drawSurface()
    }

    fun redo() {
        mHistory.redo()
        drawSurface()
    }

    fun hasUndo() = mHistory.hasUndo()

    fun hasRedo() = mHistory.hasRedo()

    fun clear() {
        mSelection.deselectAll()
        mHistory.clear()
        drawSurface()
    }

    fun deleteSelected() {
        mHistory.mUndoStack.removeAll(mSelection.selectedObject)
        mSelection.deselectAll()
        redraw()
    }

    /**
     * A transparent copy of what the board shows, at the board's size. Safe on a worker thread.
     */
    fun toPicture(): Bitmap {
        synchronized(mMainCanvas) {
            val w = if (width > 0) width else mMainBitmap.width
            val h = if (height > 0) height else mMainBitmap.height
            val picture = Bitmap.createBitmap(w, h, format)
            val canvas = Canvas(picture)
            canvas.scale(mScale, mScale)
            canvas.drawBitmap(mMainBitmap, 0f, 0f, null)
            cacheLayer?.takeIf { it.isDrawing }?.drawCache(canvas)
            return picture
        }
    }

    /**
     * Paints every model again (measure labels read the current calibration when drawn) and the
     * selection frames, then the surface.
     */
    fun redraw() {
        mHistory.redrawCanvas()
        synchronized(mMainCanvas) { mSelection.redrawAllSelected() }
        drawSurface()
    }

    private fun drawSurface() {
        // There is no surface before surfaceCreated, nor on a host without a renderer.
        val canvas = try {
            holder.lockCanvas()
        } catch (e: Exception) {
            null
        } ?: return
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.drawColor(mBackgroundColor)
            canvas.scale(mScale, mScale)
            synchronized(mMainCanvas) { canvas.drawBitmap(mMainBitmap, 0f, 0f, null) }
            cacheLayer?.takeIf { it.isDrawing }?.drawCache(canvas)
        } finally {
            holder.unlockCanvasAndPost(canvas)
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        drawSurface()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        drawSurface()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
