/*
 * Connects a toolbar of drawing ImageButtons to a drawing Controller obtained from BoardFactory,
 * and sets the controller's command from whichever tool is clicked. It also runs four pieces of
 * UI: a calibration form overlaid on the board, a font-size popup, a color picker, and a Matisse
 * image picker whose result is passed back through selectBitmap. Selection state lives in
 * mDrawButtons, where at most one button is highlighted and clicking the active tool again turns
 * it off and sets DISABLE. fontSize and fontColor are read from shared preferences at construction
 * and written back on every change. initDrawButtons and addCalibrationView must run before any
 * click, addClibration, edit or calibrationPixelDidUpdate call, because those dereference the
 * looked-up views with !!.
 */
package com.talranex.presenter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.github.velvivex.palette.controller.Controller
import com.github.velvivex.palette.controller.Controller.Command.BITMAP
import com.github.velvivex.palette.controller.Controller.Command.CALIBRATION
import com.github.velvivex.palette.controller.Controller.Command.DISABLE
import com.github.velvivex.palette.controller.Controller.Command.DRAW
import com.github.velvivex.palette.controller.Controller.Command.ERASER
import com.github.velvivex.palette.controller.Controller.Command.EXPLODE
import com.github.velvivex.palette.controller.Controller.Command.PROTRACTOR_SHAPE
import com.github.velvivex.palette.controller.Controller.Command.SELECT
import com.github.velvivex.palette.controller.Controller.Command.SHAPE
import com.github.velvivex.palette.controller.Controller.Command.SHAPE_MEASURE
import com.github.velvivex.palette.controller.Controller.Command.TEXT
import com.github.velvivex.palette.controller.WordPad
import com.github.velvivex.palette.controller.WordPad.Font
import com.github.velvivex.palette.controller.WordPad.FontType
import com.github.velvivex.palette.controller.WordPad.LineType
import com.github.velvivex.palette.factory.BoardFactory
import com.github.velvivex.palette.util.CalibrationDelegate
import com.github.velvivex.palette.view.BoardViewTouchEvent
import com.github.velvivex.palette.view.ShapeMeasure.CircleMeasureShape
import com.github.velvivex.palette.view.ShapeMeasure.LineMeasureShape
import com.github.velvivex.palette.view.ShapeMeasure.RectMeasureShape
import com.github.velvivex.palette.view.shape.ArrowLineShape
import com.github.velvivex.palette.view.shape.CircleShape
import com.github.velvivex.palette.view.shape.LineShape
import com.github.velvivex.palette.view.shape.OvalShape
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.tools.ETTool
import com.talranex.control.BaseActivity
import com.talranex.control.UcamActivity
import com.talranex.measure.CalibrationDataList
import com.talranex.measure.CalibrationDialog
import com.rendaren.ipc.R
import com.pes.androidmaterialcolorpickerdialog.ColorPicker
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList

import me.drakeet.support.toast.ToastCompat

/**
 * Acts as the click listener for every tool button and calibration field, as the CalibrationDialog
 * callback, and as the controller's CalibrationDelegate. The Activity is held only through a
 * WeakReference, so each use goes through context.get() and may see null.
 */
class DrawPresenter(ctx: Activity, touchEvent: BoardViewTouchEvent, mSave: SharedPreferences) : OnClickListener, CalibrationDialog.CalibrationClick, CalibrationDelegate {
    private var fontSizePopupWindow: PopupWindow? = null
    private var mTextPad: WordPad? = null
    private var addCalibrationPopupView: View? = null
    /**
     * Every toolbar button added by initDrawButtons; setDrawButtonSelected and isButtonSelected
     * treat the list as a radio group keyed by view id.
     */
    private val mDrawButtons = ArrayList<ImageButton>()
    /**
     * Forwarded to CalibrationDialog.makeText when the calibration button is clicked.
     */
    var allowEditCalibration = true
    private val context: WeakReference<Activity>
    private var calibrationPixel: EditText? = null
    private var calibrationName: EditText? = null
    private var calibrationUnit: TextView? = null
    private var calibrationLength: EditText? = null
    private var calibrationDecimal: TextView? = null
    /**
     * Null while the form is adding a new calibration; set by edit so that OK updates this entry
     * in place instead of adding one.
     */
    private var editCalibration: CalibrationDataList.CalibrationData? = null
    var fontSize: Int
    var fontColor: Int
    /**
     * Current stream size from updateStreamSize, stored into each calibration entry saved from the
     * form and passed to CalibrationDialog; both stay 0 until updateStreamSize is first called.
     */
    private var mCurStreamWidth: Float = 0.toFloat()
    private var mCurStreamHeight: Float = 0.toFloat()
    private var controller: Controller? = null

    /**
     * Restores the last font size and color, with defaults 52 and -0x1 (all bits set, which is
     * opaque white as an ARGB int), and applies the color and ETGlobal.mDrawLineWidth to the
     * controller. The controller starts in DISABLE, so the board takes no drawing input until a
     * tool is chosen.
     */
    init {
        context = WeakReference(ctx)
        fontSize = KoPaApplication.getAppContext().getSharePreference().getInt("DrawTextFontSize", 52)
        fontColor = KoPaApplication.getAppContext().getSharePreference().getInt("DrawTextFontColor", -0x1)
        controller = BoardFactory.getFactory().getController(ctx)
        if (controller != null) {
            // Registering as delegate sends the controller's calibration callbacks, such as
            // calibrationPixelDidUpdate and the length and area formatters, to this presenter.
            controller!!.setDelegate(this)
        }

        controller?.multiTouch = false
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth)
        controller?.setEventHandler(touchEvent)
        controller?.setCommand(DISABLE)
    }

    /**
     * Builds the calibration form once, hidden, and adds it to parent at the top-left with
     * wrap_content size. addClibration and edit later fill it and make it visible; cancel and a
     * successful OK hide it again and drop the calibration line the user drew.
     */
    fun addCalibrationView(parent: ViewGroup) {
        addCalibrationPopupView = LayoutInflater.from(context.get()).inflate(R.layout.dialog_add_calibration, null)
        val rlLayout = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        // Swallow touches so they do not reach the drawing board underneath
        addCalibrationPopupView?.setOnTouchListener { v, event -> true }
        val cancel = addCalibrationPopupView?.findViewById<View>(R.id.add_calibration_cancel)
        if (cancel is View) {
            cancel.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    // Cancel throws away the form and the measuring stroke, then stops drawing so
                    // the board is idle again.
                    addCalibrationPopupView?.setVisibility(View.GONE)
                    controller?.removeCalibrationPath()
                    controller?.setCommand(DISABLE)
                }
            })
        }
        val ok = addCalibrationPopupView?.findViewById<View>(R.id.add_calibration_ok)
        if (ok is View) {
            ok.setOnClickListener(object : OnClickListener {
                override fun onClick(view: View) {
                    try {
                        // Name, unit, length and pixel count must all be non-empty; the decimal
                        // field is not checked here because addClibration and edit always fill it.
                        if (TextUtils.isEmpty(calibrationName?.getText()) || TextUtils.isEmpty(calibrationUnit?.getText()) || TextUtils.isEmpty(calibrationLength?.getText()) || TextUtils.isEmpty(calibrationPixel?.getText())) {
                            ToastCompat.makeText(context.get(), R.string.empty_parameter, Toast.LENGTH_LONG).show()
                            return
                        }
                        val pixels: Float
                        try {
                            // Any non-numeric pixel, length or decimal text throws
                            // NumberFormatException, which the inner catch turns into the
                            // invalid_parameter toast with the form left open.
                            pixels = calibrationPixel?.getText().toString().toFloat()
                            if (pixels <= 0) {
                                ToastCompat.makeText(context.get(), R.string.pixel_value_must_be_greater_than_0, Toast.LENGTH_LONG).show()
                                return
                            }
                            if (editCalibration == null) {
                                // New entry: the stream size at save time and
                                // CalibrationDataList's max stream size are stored next to the
                                // length/pixel pair.
                                val data = CalibrationDataList.CalibrationData(
                                    calibrationName?.getText().toString(),
                                    calibrationUnit?.getText().toString(),
                                    calibrationLength?.getText().toString().toFloat(),
                                    pixels,
                                    false,
                                    Integer.parseInt(calibrationDecimal?.getText().toString()),
                                    mCurStreamWidth,
                                    mCurStreamHeight,
                                    CalibrationDataList.getMaxStreamWidth(),
                                    CalibrationDataList.getMaxStreamHeight())
                                // Entries made from this form can be deleted.
                                data.canDelete = true
                                CalibrationDataList.add(data)
                                // Selects the entry just added so that later measurements use it;
                                // the range check skips selection if indexOf returns -1.
                                val index = CalibrationDataList.data().indexOf(data)
                                if (index >= 0 && index < CalibrationDataList.dataCount()) CalibrationDataList.selectIndex(index)
                            } else {
                                // Edit path: mutates the existing entry, then save() persists the
                                // whole list, since nothing is added.
                                editCalibration?.name = calibrationName?.getText().toString()
                                editCalibration?.unit = calibrationUnit?.getText().toString()
                                editCalibration?.length= calibrationLength?.getText().toString().toFloat()
                                editCalibration?.pixels = pixels
                                editCalibration?.decimalPlace = Integer.parseInt(calibrationDecimal?.getText().toString())
                                editCalibration?.imageWidthPixel = mCurStreamWidth
                                editCalibration?.imageHeightPixel = mCurStreamHeight
                                CalibrationDataList.save()
                            }
                        } catch (e: NumberFormatException) {
                            ToastCompat.makeText(context.get(), R.string.invalid_parameter, Toast.LENGTH_LONG).show()
                            e.printStackTrace()
                            return
                        }

                        // Runs only when validation and saving succeeded, because every failure
                        // path above returns early.
                        controller?.removeCalibrationPath()
                        controller?.setCommand(DISABLE)
                        addCalibrationPopupView?.setVisibility(View.GONE)
                    } catch (e: Exception) {
                        e.printStackTrace()

                    }
                }
            })
        }
        // The casts throw if the layout lacks these ids, so the layout and this lookup must stay
        // in step.
        calibrationName = addCalibrationPopupView?.findViewById<EditText>(R.id.calibration_name_text) as EditText
        calibrationUnit = addCalibrationPopupView?.findViewById<TextView>(R.id.calibration_unit_text) as TextView
        // Underlined unit and decimal labels act as links; their clicks reach onClick, which opens
        // the selection dialogs.
        calibrationUnit?.getPaint()?.setFlags(Paint.UNDERLINE_TEXT_FLAG)
        calibrationUnit?.setOnClickListener(this)
        calibrationDecimal = addCalibrationPopupView?.findViewById<TextView>(R.id.calibration_decimal_text) as TextView
        calibrationDecimal?.getPaint()?.setFlags(Paint.UNDERLINE_TEXT_FLAG)
        calibrationDecimal?.setOnClickListener(this)
        calibrationLength = addCalibrationPopupView?.findViewById<EditText>(R.id.calibration_length_text) as EditText
        // On the keyboard's Done action the length field loses focus and the soft keyboard is
        // hidden; returning true consumes the action, and other actions return false so default
        // handling runs.
        calibrationLength?.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    calibrationLength?.clearFocus()
                    (context.get()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(calibrationLength?.getWindowToken(), 0)
                    return true
                }
                return false
            }

        })
        calibrationPixel = addCalibrationPopupView?.findViewById<EditText>(R.id.calibration_pixeles_text) as EditText

        addCalibrationPopupView?.visibility = View.GONE
        rlLayout.topMargin = 0
        rlLayout.leftMargin = 0
        parent.addView(addCalibrationPopupView, rlLayout)
    }

    /**
     * Opens a blank form for a new calibration and puts the controller in CALIBRATION mode with
     * the current color and width, so the user's stroke fills the pixel field through
     * calibrationPixelDidUpdate. Defaults are the micrometre unit and 0 decimal places.
     */
    override fun addClibration() {
        editCalibration = null
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth)
        controller?.setCommand(CALIBRATION)
        calibrationName!!.setText("")
        calibrationLength!!.setText("")
        calibrationUnit!!.setText("\u00b5m")
        calibrationDecimal!!.setText("0")
        calibrationPixel!!.setText("")
        addCalibrationPopupView!!.setVisibility(View.VISIBLE)
    }

    /**
     * Opens the form prefilled from an existing entry; setting editCalibration makes the OK
     * handler update that entry rather than add a new one.
     */
    override fun edit(calibration: CalibrationDataList.CalibrationData) {
        controller?.setStrokeColor(fontColor)
        controller?.setStrokeWidth(ETGlobal.mDrawLineWidth)
        controller?.setCommand(CALIBRATION)
        editCalibration = calibration
        calibrationName!!.setText(editCalibration!!.name)
        calibrationLength!!.setText(editCalibration!!.getFormatedLength())
        calibrationUnit!!.setText(editCalibration!!.unit)
        calibrationDecimal!!.setText(Integer.toString(editCalibration!!.decimalPlace))
        calibrationPixel!!.setText(editCalibration!!.getFormatedPixel())
        addCalibrationPopupView!!.setVisibility(View.VISIBLE)
    }

    /**
     * Called by the controller while a calibration line is drawn; the on-screen length is
     * converted to stream pixels before display, so the stored pixel count refers to the stream,
     * not the screen.
     */
    override fun calibrationPixelDidUpdate(pixelInScreen: Float) {
        calibrationPixel!!.setText(ETGlobal.getFormatWidthString(getStreamPixelFromScreenPixel(pixelInScreen), 0))
    }

    /**
     * Dispatches every registered click. Toolbar tools first pass isButtonSelected: if the tool is
     * already active it is switched off and DISABLE is set, otherwise it is highlighted and its
     * command is set.
     */
    override fun onClick(p0: View?) {
        val click = p0?.getId()
        Log.i("draw", "click: $click")
        if (click == null ){
            return
        }
        // Handles draw_select on its own; for any other id the subject becomes 0, which falls to
        // the empty else branch.
        when (if(click == R.id.draw_select) click else 0) {
            R.id.draw_select -> {
                if (!isButtonSelected(click)) {
                    setDrawButtonSelected(click)
                    controller!!.setCommand(SELECT)
                }
            }
            else -> {
            }
        }
        // Same pattern for draw_arrow: an arrow shape is loaded into the controller before SHAPE
        // mode is set.
        when (if(click == R.id.draw_arrow) click else 0) {
            R.id.draw_arrow -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShape(ArrowLineShape())
                controller!!.setCommand(SHAPE)
            }
            else -> {
            }
        }
        // Remaining ids; draw_select and draw_arrow fall to the empty else here, so each click is
        // acted on once.
        when (click) {
            // No toggle check, so every click reopens the dialog; drawing is disabled while it is
            // shown.
            R.id.draw_calibration -> {
                controller!!.setCommand(DISABLE)
                setDrawButtonSelected(click)
                CalibrationDialog.makeText(context.get(), allowEditCalibration, this, mCurStreamWidth, mCurStreamHeight)
            }
            // Deletes the current selection at once and then idles the board; the button stays
            // highlighted until clicked again or another tool is chosen.
            R.id.draw_delete -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.deleteSelected()
                controller!!.setCommand(DISABLE)
            }
            R.id.draw_eraser -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.setCommand(ERASER)
            }
            R.id.draw_freehand -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.setCommand(DRAW)
            }
            R.id.draw_line -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)

                controller!!.drawShape(LineShape())
                controller!!.setCommand(SHAPE)
            }
            // Measure tools use drawShapeMeasure with SHAPE_MEASURE, unlike plain shapes, which
            // use drawShape with SHAPE; measured values are formatted through the getReal* methods
            // below.
            R.id.draw_line_measure -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShapeMeasure(LineMeasureShape())
                controller!!.setCommand(SHAPE_MEASURE)
            }
            R.id.draw_oval -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShape(OvalShape())
                controller!!.setCommand(SHAPE)
            }
            // Opens the picker for one image with no toggle check; selectBitmap reads the first
            // result from the returned Intent.
            R.id.draw_photo -> {
                setDrawButtonSelected(click)
                controller!!.setCommand(BITMAP)
                Matisse.from(context.get())
                        .choose(MimeType.ofImage())
                        .countable(true)
                        .maxSelectable(1)
                        .restrictOrientation(SCREEN_ORIENTATION_USER)
                        .thumbnailScale(0.85f)
                        .theme(R.style.Matisse_Zhihu)
                        .imageEngine(GlideEngine())
                        .forResult(UcamActivity.REQUEST_CODE_SELECT_BITMAP)
            }
            R.id.draw_protractor -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.setCommand(PROTRACTOR_SHAPE)
            }
            // draw_rect loads a rectangle measure shape, not a plain rectangle.
            R.id.draw_rect -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShapeMeasure(RectMeasureShape())
                controller!!.setCommand(SHAPE_MEASURE)
            }
            R.id.draw_rotate -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.setCommand(EXPLODE)
            }
            R.id.draw_round -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShape(CircleShape())
                controller!!.setCommand(SHAPE)
            }
            R.id.draw_round_r -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                controller!!.drawShapeMeasure(CircleMeasureShape())
                controller!!.setCommand(SHAPE_MEASURE)
            }
            // The WordPad returned by drawText is styled with the stored fontSize and fontColor,
            // so new text matches the last settings chosen.
            R.id.draw_text -> if (!isButtonSelected(click)) {
                setDrawButtonSelected(click)
                mTextPad = controller!!.drawText()

                controller!!.setCommand(TEXT)
                mTextPad?.setLineType(LineType.SOLID)
                mTextPad?.setFontSize(fontSize)
                mTextPad?.setFont(Font.黑体, FontType.NORMAL)
                mTextPad?.setFontColor(fontColor)
            }
            R.id.draw_text_color -> {
                if (!isButtonSelected(click)) {
                    setDrawButtonSelected(click)
                    touchOnFOntColor()
                }
            }
            // The toggle check is done inside touchOnFontSize, which needs the clicked view to
            // anchor the popup.
            R.id.draw_text_size -> touchOnFontSize(p0,click)
            R.id.calibration_unit_text -> {
                showUnitSelect()
            }
            R.id.calibration_decimal_text -> {
                showDecimalSelect()
            }
            else -> {
            }
        }
    }

    /**
     * With a calibration selected, pixels become a real length in its unit; otherwise the raw
     * pixel value is formatted as is.
     */
    override fun getRealLengthFormattedString(pixel: Float): String {
        val calibrationData_r = CalibrationDataList.selected()
        return if (calibrationData_r != null) calibrationData_r.getRealLengthFormattedString(pixel)
                else ETGlobal.getFormatWidthString(pixel)
    }

    /**
     * Fallback without calibration is the pixel product: a 10 by 20 rectangle gives 200.
     */
    override fun getRealRectAreaFormattedString(widthPixelsInScreen: Float, heightPixelsInScreen: Float): String {
        val calibrationData_r = CalibrationDataList.selected()
        return if (calibrationData_r != null) calibrationData_r.getRealRectAreaFormattedString(widthPixelsInScreen, heightPixelsInScreen)
                else ETGlobal.getFormatWidthString(widthPixelsInScreen * heightPixelsInScreen)
    }

    /**
     * Fallback without calibration is the radius squared with no other factor: a radius of 5 gives
     * 25.
     */
    override fun getRealCircleAreaFormattedString(radiusPixelsInScreen: Float): String {
        val calibrationData_r = CalibrationDataList.selected()
        return if (calibrationData_r != null) calibrationData_r.getRealCircleAreaFormattedString(radiusPixelsInScreen)
                else ETGlobal.getFormatWidthString(radiusPixelsInScreen * radiusPixelsInScreen)
    }

    /**
     * Delegates to CalibrationDataList; calibrationPixelDidUpdate uses this to turn the drawn
     * length into a stream pixel count.
     */
    override fun getStreamPixelFromScreenPixel(screenPixel: Float): Float {
        return CalibrationDataList.getStreamPixelFromScreenPixel(screenPixel)
    }

    override fun getString(res: Int): String {
        // Returns an empty string once the Activity has been released.
        return context.get()?.getString(res) ?: ""
    }

    /**
     * A picked color is applied to the controller at once, saved under DrawTextFontColor, and kept
     * in fontColor for later text. Whether or not a color is picked, closing the picker clears the
     * toolbar highlight and idles the board.
     */
    private fun touchOnFOntColor() { //文字颜色
        val colorPicker = ColorPicker(context.get())
        colorPicker.enableAutoClose()
        colorPicker.setColor(fontColor)
        colorPicker.setCallback(object : ColorPickerCallback {
            override fun onColorChosen(color: Int) {
                fontColor = color
                val save = KoPaApplication.getAppContext().getSharePreference()
                save.edit().putInt("DrawTextFontColor", fontColor).apply()
                controller?.setStrokeColorAndUpdate(color)

                Log.d("Alpha", Integer.toString(Color.alpha(color)))
                Log.d("Red", Integer.toString(Color.red(color)))
                Log.d("Green", Integer.toString(Color.green(color)))
                Log.d("Blue", Integer.toString(Color.blue(color)))

                Log.d("Pure Hex", Integer.toHexString(color))

                // Masks keep the low 24 or 32 bits: for 0xFF112233 these log #112233 and
                // #FF112233.
                var colorString = String.format("#%06X", 0xFFFFFF and color)
                Log.d("#Hex no alpha", colorString)
                colorString = String.format("#%08X", 0xFFFFFFFF.toInt() and color)
                Log.d("#Hex with alpha", colorString)
            }
        })
        colorPicker.setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                setDrawButtonSelected(-1)
                controller?.setCommand(DISABLE)
            }
        })
        colorPicker.show()
    }

    private fun touchOnFontSize(view: View?, click: Int) {
        if (!isButtonSelected(click)) {
            setDrawButtonSelected(click)
            showFontSizePopup(view)
        }
    }

    /**
     * Any previous popup is dismissed first, so only one font-size popup exists at a time. The
     * popup is 200 by 80 dp and focusable, and it is shown 50 dp below the top of the window that
     * holds view.
     */
    private fun showFontSizePopup(view: View?) {
        if (fontSizePopupWindow != null) {
            fontSizePopupWindow?.dismiss()
            fontSizePopupWindow = null
        }

        val fontSizeView = context.get()?.getLayoutInflater()?.inflate(R.layout.dialog_font_size, null, false)
        fontSizePopupWindow = PopupWindow(fontSizeView, ETTool.dip2px(context.get(), 200f), ETTool.dip2px(context.get(), 80f), true)


        val fontSizeSeekBar = fontSizeView?.findViewById<SeekBar>(R.id.fontSizeSeekBar)
        val fontSizeTextView = fontSizeView?.findViewById<TextView>(R.id.fontSizeTextView)
        val fontSizeDecrementButton = fontSizeView?.findViewById<View>(R.id.fontSizeDecrement)
        if (fontSizeDecrementButton != null) { //减小字号
            fontSizeDecrementButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    // Lower bound is 1; the increment button has no bound of its own.
                    if (fontSize <= 1) return
                    fontSize--
                    if (fontSizeSeekBar != null) fontSizeSeekBar!!.setProgress(fontSize)
                    if (fontSizeTextView != null) fontSizeTextView!!.setText(Integer.toString(fontSize))
                    controller!!.updateFontSize(fontSize.toFloat())
                    val save = KoPaApplication.getAppContext().getSharePreference()
                    save.edit().putInt("DrawTextFontSize", fontSize).apply()
                }

            })
        }
        val fontSizeIncrementButton = fontSizeView?.findViewById<View>(R.id.fontSizeIncrement)
        if (fontSizeIncrementButton != null) { //增大字号
            fontSizeIncrementButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    fontSize++
                    if (fontSizeSeekBar != null) fontSizeSeekBar!!.setProgress(fontSize)
                    if (fontSizeTextView != null) fontSizeTextView!!.setText(Integer.toString(fontSize))
                    controller!!.updateFontSize(fontSize.toFloat())
                    val save = KoPaApplication.getAppContext().getSharePreference()
                    save.edit().putInt("DrawTextFontSize", fontSize).apply()
                }

            })
        }
        if (fontSizeSeekBar != null) {
            // Set before the listener is attached, so showing the popup does not fire
            // onProgressChanged or rewrite the preference.
            fontSizeSeekBar!!.setProgress(fontSize)
            fontSizeSeekBar!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }

                // Applies any change, from a drag or from the buttons' setProgress calls, since
                // fromUser is not checked.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    fontSize = progress;
                    if (fontSizeTextView != null) fontSizeTextView!!.setText(Integer.toString(fontSize))
                    controller!!.updateFontSize(fontSize.toFloat())
                    val save = KoPaApplication.getAppContext().getSharePreference()
                    save.edit().putInt("DrawTextFontSize", fontSize).apply()
                }

            })
        }
        if (fontSizeTextView != null) fontSizeTextView!!.setText(Integer.toString(fontSize))

        if (fontSizePopupWindow != null) {
            // Closing the popup, including by an outside touch, clears the highlight and idles the
            // board, as the color picker does.
            fontSizePopupWindow!!.setOnDismissListener(object: PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    setDrawButtonSelected(-1)
                    controller?.setCommand(DISABLE)
                }

            })
        }
        // The background is set only while the Activity is still reachable; if context.get() is
        // null the chain stops and none is set.
        context.get()?.let { ContextCompat.getColor(it, com.calravex.hplayer.R.color.gray) }?.let {
            ColorDrawable(
                it
            )
        }?.let { fontSizePopupWindow?.setBackgroundDrawable(it) }
        fontSizePopupWindow?.setOutsideTouchable(true)
        fontSizePopupWindow?.showAtLocation(view, Gravity.TOP, 0
                , ETTool.dip2px(context.get(), 50.0f))
    }

    /**
     * Returns true only when the button with this id is already highlighted, and in that case also
     * clears the highlight and sets DISABLE, so callers read true as "this click turned the tool
     * off". Ids not in mDrawButtons return false.
     */
    private fun isButtonSelected(selected: Int): Boolean {
        for (mDrawButton in mDrawButtons) {
            if (mDrawButton.id == selected && mDrawButton.isSelected) {
                controller!!.setCommand(DISABLE)
                mDrawButton.isSelected = false
                return true
            }
        }
        return false
    }

    /**
     * Highlights only the button whose id matches; passing -1, as the dismiss listeners do,
     * matches none and clears them all.
     */
    private fun setDrawButtonSelected(selected: Int) {
        for (mDrawButton in mDrawButtons) {
            mDrawButton.isSelected = mDrawButton.id == selected
        }
    }

    /**
     * The chosen entry's text is written into the unit label, and the OK handler reads it back
     * from there.
     */
    private fun showUnitSelect() {
        val units = arrayOf("cm", "mm", "\u00b5m", "nm", "inch")
        val builder = AlertDialog.Builder(context.get(), android.R.style.Theme_Holo_Light_Dialog)
        builder.setTitle(R.string.str_select_unit)
        builder.setItems(units) { dialog, which ->
            if (calibrationUnit != null) {
                calibrationUnit!!.setText(units[which])
            }
        }
        val dialog = builder.create()
        // Clears the window background so only the dialog theme's content is drawn.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Choices come from CalibrationData.getDecimalList(); the chosen text is later parsed with
     * Integer.parseInt when the form is saved.
     */
    private fun showDecimalSelect() {
        val decimals = CalibrationDataList.CalibrationData.getDecimalList()
        val builder = AlertDialog.Builder(context.get(), android.R.style.Theme_Holo_Light_Dialog)
        builder.setTitle(R.string.str_select_decimal)
        builder.setItems(decimals) { dialog, which ->
            if (calibrationDecimal != null) {
                calibrationDecimal!!.setText(decimals[which])
            }
        }
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Handles the image picker's result: only the first returned URI is used, and an IOException
     * while decoding is logged with nothing drawn. BITMAP is set before decoding, so the
     * controller stays in that mode even when nothing is picked.
     */
    fun selectBitmap(data: Intent) {
        controller!!.setCommand(Controller.Command.BITMAP)
        if (Matisse.obtainResult(data).size > 0) {
            val uri = Matisse.obtainResult(data)[0]
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(context.get()?.getContentResolver(), uri)
                if (bitmap != null) {
                    controller?.drawBitmap(bitmap)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Returns null if no controller was created.
     */
    fun toPicture(): Bitmap? {
        return controller?.toPicture()
    }

    fun hideAddCalibration() {
        addCalibrationPopupView?.setVisibility(View.GONE)
    }

    fun redraw() {
        controller?.redraw()
    }

    /**
     * Redraws right away so the new width also shows on what is already on the board.
     */
    fun setStrokeWidth(width: Float) {
        controller?.setStrokeWidth(width)
        controller?.redraw()
    }

    /**
     * Registers every toolbar button in mDrawButtons and sizes it. Each lookup cast throws if the
     * id is missing or is not an ImageButton.
     */
    fun initDrawButtons(parent: ViewGroup) {
        val b0 = parent.findViewById<View>(R.id.draw_select) as ImageButton
        mDrawButtons.add(b0)
        b0.setOnClickListener(this)
        setDrawButtonSize(b0)

        val b1 = parent.findViewById<View>(R.id.draw_arrow) as ImageButton
        mDrawButtons.add(b1)
        b1.setOnClickListener(this)
        setDrawButtonSize(b1)

        // back_top joins the selection group and is sized, but gets no listener here, so its
        // clicks never reach onClick.
        val b2 = parent.findViewById<View>(R.id.back_top) as ImageButton
        mDrawButtons.add(b2)
        setDrawButtonSize(b2)

        // The calibration button starts disabled at half opacity; nothing in this class enables
        // it.
        val b3 = parent.findViewById<View>(R.id.draw_calibration) as ImageButton
        b3.alpha = 0.5f
        b3.isEnabled = false
        mDrawButtons.add(b3)
        b3.setOnClickListener(this)
        setDrawButtonSize(b3)

        val b5 = parent.findViewById<View>(R.id.draw_delete) as ImageButton
        mDrawButtons.add(b5)
        b5.setOnClickListener(this)
        setDrawButtonSize(b5)


        val b6 = parent.findViewById<View>(R.id.draw_eraser) as ImageButton
        mDrawButtons.add(b6)
        b6.setOnClickListener(this)
        setDrawButtonSize(b6)

        val b7 = parent.findViewById<View>(R.id.draw_freehand) as ImageButton
        mDrawButtons.add(b7)
        b7.setOnClickListener(this)
        setDrawButtonSize(b7)

        val b8 = parent.findViewById<View>(R.id.draw_line) as ImageButton
        mDrawButtons.add(b8)
        b8.setOnClickListener(this)
        setDrawButtonSize(b8)

        val b9 = parent.findViewById<View>(R.id.draw_line_measure) as ImageButton
        mDrawButtons.add(b9)
        b9.setOnClickListener(this)
        setDrawButtonSize(b9)

        val b10 = parent.findViewById<View>(R.id.draw_oval) as ImageButton
        mDrawButtons.add(b10)
        b10.setOnClickListener(this)
        setDrawButtonSize(b10)

        val b11 = parent.findViewById<View>(R.id.draw_photo) as ImageButton
        mDrawButtons.add(b11)
        b11.setOnClickListener(this)
        setDrawButtonSize(b11)

        val b12 = parent.findViewById<View>(R.id.draw_protractor) as ImageButton
        mDrawButtons.add(b12)
        b12.setOnClickListener(this)
        setDrawButtonSize(b12)

        val b13 = parent.findViewById<View>(R.id.draw_rect) as ImageButton
        mDrawButtons.add(b13)
        b13.setOnClickListener(this)
        setDrawButtonSize(b13)

        val b14 = parent.findViewById<View>(R.id.draw_rotate) as ImageButton
        mDrawButtons.add(b14)
        b14.setOnClickListener(this)
        setDrawButtonSize(b14)

        val b15= parent.findViewById<View>(R.id.draw_round) as ImageButton
        mDrawButtons.add(b15)
        b15.setOnClickListener(this)
        setDrawButtonSize(b15)

        val b16 = parent.findViewById<View>(R.id.draw_round_r) as ImageButton
        mDrawButtons.add(b16)
        b16.setOnClickListener(this)
        setDrawButtonSize(b16)


        val b17 = parent.findViewById<View>(R.id.draw_text) as ImageButton
        mDrawButtons.add(b17)
        b17.setOnClickListener(this)
        setDrawButtonSize(b17)

        val b18 = parent.findViewById<View>(R.id.draw_text_color) as ImageButton
        mDrawButtons.add(b18)
        b18.setOnClickListener(this)
        setDrawButtonSize(b18)

        val b19 = parent.findViewById<View>(R.id.draw_text_size) as ImageButton
        mDrawButtons.add(b19)
        b19.setOnClickListener(this)
        setDrawButtonSize(b19)
    }

    /**
     * Tablets get 45 by 33 dp, other devices 35 by 25 dp, converted with display density: at
     * density 2.0 that is 90 by 66 or 70 by 50 pixels. If the Activity is gone the density falls
     * back to 0 and the size becomes 0.
     */
    fun setDrawButtonSize(button: ImageButton) {
        val buttonWidthDP = if (BaseActivity.isTablet(context.get())) 45F else 35F
        val buttonHeightDP = if (BaseActivity.isTablet(context.get())) 33F else 25F
        val buttonWidth = (buttonWidthDP * (context.get()?.getResources()?.getDisplayMetrics()?.density
                ?: 0f)).toInt();
        val buttonHeight = (buttonHeightDP * (context.get()?.getResources()?.getDisplayMetrics()?.density
                ?: 0f)).toInt();
        Log.i("DrawView", "buttonWidth: " + buttonWidth + ", buttonHeight: " + buttonHeight + " buttonWidthDP: "+buttonWidthDP+" buttonHeightDP: "+buttonHeightDP+" "+context.get()?.getResources()?.getDisplayMetrics()?.density)
        // The cast needs the button's parent to supply margin-capable layout params, or it throws
        // ClassCastException.
        val params = button.layoutParams as ViewGroup.MarginLayoutParams
        params.width = buttonWidth;
        params.height = buttonHeight;
        // On tablets the left margin is set to 15 raw pixels, not dp; on other devices the
        // layout's margin is kept.
        params.leftMargin = if (BaseActivity.isTablet(context.get())) 15 else params.leftMargin
        button.layoutParams = params;
    }

    /**
     * Returns false when there is no controller, so a missing controller reads as not disabled.
     */
    fun isDisableCOMMAND(): Boolean {
        return controller?.getCommand() == Controller.Command.DISABLE
    }

    /**
     * Should be called whenever the stream resolution changes, since calibration entries and the
     * calibration dialog take their size from these fields.
     */
    fun updateStreamSize(w: Float, h: Float) {
        mCurStreamWidth = w
        mCurStreamHeight = h
    }

    fun getView(): SurfaceView? {
        return controller?.getView()
    }
    companion object {

        /**
         * Picks the toolbar layout by the quotient ETGlobal.W / ETGlobal.D: above 1240 the linear
         * layout is used, otherwise the scroll-view layout.
         */
        fun contentView(context: Context) : View{
            val contentView = if(ETGlobal.W / ETGlobal.D > 1240) LayoutInflater.from(context).inflate(R.layout.layout_linear_drawing_buttons, null) else LayoutInflater.from(context).inflate(R.layout.layout_scrollview_drawing_buttons, null)
            return contentView
        }

    }
}
