/*
 * Draws a draggable scale bar: a horizontal line with end ticks and a length label, sized either
 * in raw pixels or, when a calibration is selected, from a real length converted to screen pixels.
 * Length, line width, font size, colors and position load from SharedPreferences at construction
 * and are written back when edited. Edits are also broadcast on the default EventBus as Message
 * objects so other instances mirror them. CalibrationDataList notifies the view of calibration
 * changes, and ColorPickerDialog reports edits through the observer callbacks. Size changes flow
 * through lengthDidUpdate, which recomputes the pixel length, requests layout, rebuilds the path
 * and redraws.
 */
package com.talranex.measure;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeasureScaleView extends View
        implements ColorPickerDialog.MyColorObserver, CalibrationDataList.CalibrationObserver {
    /**
     * Gap in pixels below the bar; initPath puts the line's base at height minus this value.
     */
    final int bottomMargin = 5;
    /**
     * Floor for height; with the default font size of 30 the view is exactly this tall.
     */
    final int minHeight = 85;
    /**
     * Held weakly so the view does not keep its listener alive; callers check get() for null
     * before calling didMove.
     */
    WeakReference<MoveListener> delegate;
    Path path;
    Paint pathPaint;
    Paint circlePaint;
    Paint arcPaint;
    int height = 85;
    Paint textPaint;
    // 是否移动到屏幕中
    boolean isMove = false;
    RectF rectF;
    int count = 10;
    int lineColor = Color.WHITE;
    int backColor = Color.TRANSPARENT;

    /**
     * Length of the drawn line in unscaled screen pixels; equals actualLength when no calibration
     * is selected, otherwise the calibration's pixel conversion of it.
     */
    Float lineLength = 250f;
    float lineWidth = ETGlobal.mDrawLineWidth;
    final Float defaultFontSize = 30f;
    Float fontSize = defaultFontSize;
    final String tag = "MeasureScaleView";
    Float width = 200f;
    /**
     * Saved drag position; -1 means none was stored, which isMove() relies on.
     */
    int moveLeft = -1;
    int moveTop = -1;
    SharedPreferences sharedPreferences;
    //    所设置的实际长度 0代表此时取消了使用实际长度
    Float actualLength = 250f;
    public static final int MIN_WIDTH_IN_PIXEL = 100;
    public static final int MAX_WIDTH_IN_PIXEL = 8 * 1024;
    final static String PREFERENCE_ACTUAL_LENGTH = "com.talranex.measure.MeasureScaleView.actualLength";
    final static String PREFERENCE_FONT_SIZE = "com.talranex.measure.MeasureScaleView.fontSize";
    final static String PREFERENCE_LINE_WIDTH = "com.talranex.measure.MeasureScaleView.lineWidth";
    final static String PREFERENCE_LINE_COLOR = "com.talranex.measure.MeasureScaleView.lineColor";
    final static String PREFERENCE_BACKGROUND_COLOR = "com.talranex.measure.MeasureScaleView.backgroundColor";
    final static String PREFERENCE_LEFT = "com.talranex.measure.MeasureScaleView.left";
    final static String PREFERENCE_TOP = "com.talranex.measure.MeasureScaleView.top";
    public boolean showColorSettingDailog = true;
    /**
     * Horizontal padding added to the bar width; initPath uses half of it (3, by integer division)
     * as the left inset.
     */
    public final static int SPLI_SPACE = 6;
    CalibrationDataList.CalibrationData calibrationData;
    /**
     * Factor applied to the measured size and to the canvas in onDraw; path and text coordinates
     * stay unscaled.
     */
    float scale = 1;

    /**
     * Runs on the main thread for every Message posted on the default bus while attached. Messages
     * whose obj is this view are skipped, and the equality checks drop updates that match the
     * current state, so echoes of a view's own broadcast do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        // 9021: 标定即将改变
        if (msg.what == 9021) {
            // Only acts when no real length is set: it takes the real length of 100 pixels, rounds
            // it to one significant digit and converts it back, so the bar gets a round label.
            if (actualLength <= 0 && calibrationData != null) {
                String msgString = "onEventMainThread2";
                float realLength = calibrationData.getRealLength(100, ETGlobal.W, ETGlobal.H);
                Log.i(msgString, "real length " + realLength);
                actualLength = getFormattedLength(realLength);
                Log.i(msgString, "actualLength length " + actualLength);
                lineLength = getPixelInScreenFromActualLength(actualLength);
                Log.i(msgString, "lineLength " + lineLength);
                requestLayout();
                initPath();
                postInvalidate();
            }
        } else if (msg.what == 9069 && msg.obj != this) {
            // 9069: 长度或线宽改变
            if ((int)(actualLength * 100) != msg.arg1 ||
                    this.lineWidth != msg.arg2) {
                // arg1 carries the length times 100, so 250 becomes 2.5 after the division below;
                // lengthDidUpdate stores and persists both values.
                int actualLength = msg.arg1;
                int lineWidth = msg.arg2;
                lengthDidUpdate((float)actualLength / 100, lineWidth, fontSize, true);
            }
        } else if (msg.what == 9070 && msg.obj != this) {
            // 9070: 线条颜色改变
            if (lineColor != msg.arg1) {
                lineColor = msg.arg1;
                postInvalidate();
            }
        } else if (msg.what == 9071 && msg.obj != this) {
            // 9071: 背景颜色改变
            if (backColor != msg.arg1) {
                backColor = msg.arg1;
                postInvalidate();
            }
        }
    }

    /**
     * Only triggers a new measure; the path is not rebuilt here, and onDraw applies the factor to
     * the canvas.
     */
    public void setScale(float scale) {
        this.scale = scale;
        Log.i("MeasuringScale", "setScale " + scale);
        requestLayout();
    }

    /**
     * Rounds a positive length to one significant digit by scaling it into 1..10, rounding, and
     * scaling back. Examples: 345 → 34.5 → 3.45 rounds to 3, times 100 gives 300; 0.034 → 0.34 →
     * 3.4 rounds to 3, times 0.01 gives about 0.03; 9.6 rounds to 10. Zero and negatives return 0.
     */
    private float getFormattedLength(float actualLength) {
        if (actualLength <= 0) {
            return 0;
        }
        if (actualLength >= 10) {
            float multiple = 1;
            while (actualLength >= 10) {
                actualLength = actualLength / 10;
                multiple *= 10;
                if (actualLength >= 1 && actualLength <= 10) {
                    return Math.round(actualLength) * multiple;
                }
            }
        } else if (actualLength >= 1) {
            return (float)Math.round(actualLength);
        } else if (actualLength < 1) {
            // multiple shrinks by tenths in float, so small results are close to, but not exactly,
            // decimal values.
            float multiple = 1;
            do {
                actualLength = actualLength * 10;
                multiple /= 10;
                if (actualLength >= 1 && actualLength <= 10) {
                    return Math.round(actualLength) * multiple;
                }
            } while (actualLength <= 1);
        }
        return actualLength;
    }

    /**
     * Registration is tied to window attachment, so the bus delivers only while the view is
     * attached and drops it on detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives the new top and left, in that order, after a drag or a restored position is laid
     * out.
     */
    public interface MoveListener {
        void didMove(int moveTop, int moveLeft);
    }

    public void setDelegate(MoveListener delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Clears the stored length, line width, font size and colors; the saved left and top keys
     * stay. Only views constructed afterward see this, since initPaint is where these keys are
     * read.
     */
    public static void resetDefault(SharedPreferences sharedPreferences) {
        Log.i("MeasuringScale", "resetDefault");
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(PREFERENCE_ACTUAL_LENGTH);
        edit.remove(PREFERENCE_LINE_WIDTH);
        edit.remove(PREFERENCE_FONT_SIZE);
        edit.remove(PREFERENCE_LINE_COLOR);
        edit.remove(PREFERENCE_BACKGROUND_COLOR);
        edit.apply();
    }

    public MeasureScaleView(Context context) {
        super(context);
        initPaint();
    }

    public MeasureScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    /**
     * Loads stored settings, with the field initializers as defaults, then resolves the two
     * lengths against the selected calibration: a positive stored real length sets the pixel
     * length; otherwise the real length is derived from lineLength (250 by default). The text
     * paint must exist before initPath, since getW measures the label.
     */
    private void initPaint() {
        sharedPreferences = getContext().getSharedPreferences("MeasureScaleView", Context.MODE_PRIVATE);
        actualLength = sharedPreferences.getFloat(PREFERENCE_ACTUAL_LENGTH, actualLength);
        lineWidth = sharedPreferences.getFloat(PREFERENCE_LINE_WIDTH, lineWidth);
        fontSize = sharedPreferences.getFloat(PREFERENCE_FONT_SIZE, fontSize);
        lineColor = sharedPreferences.getInt(PREFERENCE_LINE_COLOR, lineColor);
        backColor = sharedPreferences.getInt(PREFERENCE_BACKGROUND_COLOR, backColor);

        // One extra pixel of height per font point above 30; font 40 gives 95, font 20 stays at
        // the 85 minimum.
        height = Math.max(minHeight, (int) (fontSize - defaultFontSize) + minHeight);
        Log.i("MeasuringScale", "initPaint " + actualLength);

        // Each constructed view adds a weak entry, so a discarded view does not stay reachable
        // through the observer list.
        CalibrationDataList.observers.add(new WeakReference<>(this));
        calibrationData = CalibrationDataList.selected();
        if (calibrationData != null) {
            if (actualLength > 0) {
                lineLength = calibrationData.getPixelInScreen(actualLength, ETGlobal.W, ETGlobal.H);
            } else {
                actualLength = calibrationData.getRealLength(lineLength, ETGlobal.W, ETGlobal.H);
            }
        } else {
            // Without a calibration, the stored value is used directly as a pixel count.
            lineLength = actualLength;
        }
        textPaint = new TextPaint(0);
        textPaint.setColor(lineColor);
        textPaint.setTextSize(fontSize);
        initPath();

        // Read after initPath; -1 when no drag has been saved.
        moveLeft = sharedPreferences.getInt(PREFERENCE_LEFT, -1);
        moveTop = sharedPreferences.getInt(PREFERENCE_TOP, -1);
    }

    /**
     * Builds the bar as three subpaths: left tick, horizontal line, right tick, each tick 30
     * pixels tall and ending at the base line. Coordinates are unscaled because getW's scale
     * factor is divided out.
     */
    private void initPath() {
        path = new Path();
        float viewWidth = getW() / scale;
        float w = lineLength + SPLI_SPACE;
        // Example: lineLength 250 gives w 256. If the label measures 300, viewWidth is 300 and the
        // bar is centered from (300-250+3)/2=26.5 to (250+300+3)/2=276.5. If the label is
        // narrower, getW returns 256 itself, the test fails and the bar runs from 3 to 253.
        boolean isCorrectLength = w < viewWidth;
        // 如果太大时，就缩小到可以绘制的最大长度
        boolean isTooLong = w >= MAX_WIDTH_IN_PIXEL;
        // Raising the line by half the stroke keeps its lower edge on the base line instead of
        // half below it.
        float delta = lineWidth / 2;
        float h = height - bottomMargin;
        Log.i("MeasureScaleView", "w: " + w + " viewWidth:" + viewWidth);
        if (isCorrectLength) {
            path.moveTo((viewWidth - lineLength + SPLI_SPACE / 2) / 2, h - 30);//初始化起始点坐标
            path.lineTo((viewWidth - lineLength + SPLI_SPACE / 2) / 2, h);
            path.moveTo((viewWidth - lineLength + SPLI_SPACE / 2) / 2, h - delta);//初始化起始点坐标
            path.lineTo((lineLength + viewWidth + SPLI_SPACE / 2) / 2, h - delta);
            path.moveTo((lineLength + viewWidth + SPLI_SPACE / 2) / 2, h - 30);//初始化起始点坐标
            path.lineTo((viewWidth + lineLength + SPLI_SPACE / 2) / 2, h);
        } else {
            // At 8192 pixels or more the bar is clipped to 8186, so it ends at 8189, inside the
            // maximum view width.
            w = isTooLong ? MAX_WIDTH_IN_PIXEL - SPLI_SPACE : lineLength;
            path.moveTo(SPLI_SPACE / 2, h - 30);//初始化起始点坐标
            path.lineTo(SPLI_SPACE / 2, h);
            path.moveTo(SPLI_SPACE / 2, h - delta);//初始化起始点坐标
            path.lineTo(w + SPLI_SPACE / 2, h - delta);
            path.moveTo(w + SPLI_SPACE / 2, h - 30);//初始化起始点坐标
            path.lineTo(w + SPLI_SPACE / 2,  h);
        }

        // Recreated on each rebuild so a changed lineWidth takes effect; onDraw resets its color
        // every frame.
        pathPaint = new Paint(0);
        pathPaint.setColor(lineColor);
        pathPaint.setStyle(Paint.Style.STROKE);//设置画笔样式为描边
        pathPaint.setStrokeWidth(lineWidth);//设置画笔宽度

    }

    /**
     * The size set here replaces what super.onMeasure computed: the width from getW, which already
     * includes scale, and height times scale.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.i("MeasureScaleView", "onMeasure " + getW() * scale +" " + height * scale);
        setMeasuredDimension((int) getW(), (int) (height * scale));
    }

    /**
     * Width is the bar plus padding, at least 100, widened to fit the label, capped at 8192, then
     * multiplied by scale. Example: a 60-pixel bar with a 120-wide label gives max(100, 120)=120;
     * at scale 2 the result is 240.
     */
    private float getW() {
        float w = lineLength + SPLI_SPACE ;
        // 保证最短的一个标尺也可以显示正常
        if (w < MIN_WIDTH_IN_PIXEL) {
            w = MIN_WIDTH_IN_PIXEL;
        }
        // A failure while measuring the label leaves the width based on the bar alone.
        try {
            String text = this.getText();
            float textLength = textPaint.measureText(text);
            w = Math.max(w, textLength);
            Log.i("MeasureScaleView", "getW text:" + text + " textLength:" + textLength);
        } catch (Exception e) {
        }
        if (w > MAX_WIDTH_IN_PIXEL) {
            w = MAX_WIDTH_IN_PIXEL;
        }
        w *= scale;
        return w;
    }



    /**
     * Draws in unscaled coordinates under a scaled canvas: background fill, the cached path, then
     * the label with its baseline at fontSize, along the top. Colors and text size are reapplied
     * from the fields each frame, so color changes need only an invalidate.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.scale(scale, scale);
        canvas.drawColor(backColor);
        textPaint.setColor(lineColor);
        pathPaint.setColor(lineColor);
        textPaint.setTextSize(fontSize);
        canvas.drawPath(path,pathPaint);
        Log.i("MeasureScaleView", "onDraw ");
        String text = this.getText();
        float textLength = textPaint.measureText(text);
        // Centers the label over 100 pixels for short bars and over the bar length otherwise; a
        // label wider than that area is pinned to x=0. Example: bar 250 with a label 80 wide gives
        // left 85.
        float left = lineLength + SPLI_SPACE < MIN_WIDTH_IN_PIXEL ? (MIN_WIDTH_IN_PIXEL - textLength) / 2 : (lineLength - textLength) / 2;
        if (left < 0) {
            left = 0;
        }
        canvas.drawText(text,
                left,
                fontSize,
                textPaint);
        canvas.restore();
    }

    /**
     * Without a calibration the label is the pixel length with a px suffix; with one, it is the
     * calibration's formatted string for actualLength.
     */
    private String getText() {
        String text;

        if (calibrationData == null) {
            text = ETGlobal.getFormatWidthString(lineLength) + "px";
        } else {
            text = calibrationData.getLengthFormattedString(actualLength, 2);
        }
        return text;
    }

    public boolean isMove() {
        // 只要保存过任一位置参数，就算是移动过了
        return moveLeft >= 0 || moveTop >= 0;
    }

    /**
     * Touch state captured on ACTION_DOWN and reused by later events of the same gesture.
     */
    private float downX, downY;
    private long downTime, delay = 300;//长按300毫秒触发移动
    private float viewWidth;
    private float viewHeight;

    /**
     * Splits gestures by the time since ACTION_DOWN: a release within 300 ms counts as a tap, and
     * moves after that drag the view. Returns true for every event while enabled, so the view
     * keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (!isEnabled()) return false;

        int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if ((System.currentTimeMillis() - downTime) < delay) {
                    break;
                }
                // Event coordinates are relative to the view, and the view moves with the finger,
                // so the offset from the original down point is the delta to apply each time.
                float moveX = event.getX();
                float moveY = event.getY();
                float x = moveX - downX;
                float y = moveY - downY;
                if (x == 0 && y == 0){
                    break;
                }
                // Uses the size captured on ACTION_DOWN, so the view keeps its width and height at
                // the new position.
                int newLeft = (int) (getLeft() + x);
                int newRight = (int) (getLeft() + x + viewWidth);
                int newTop = (int) (getTop() + y);
                int newBottom = (int) (getTop() + y + viewHeight);
                layout(newLeft, newTop, newRight, newBottom);
                isMove = true;
                break;
            case MotionEvent.ACTION_UP:
                // A tap opens the picker with the current settings and this view as observer; no
                // position is saved.
                if ((System.currentTimeMillis() - downTime) < delay) {
                    if (showColorSettingDailog) {
                        ColorPickerDialog.makeText(getContext(), lineColor, backColor, actualLength, lineWidth,
                                fontSize, this);
                    }
                    setPressed(false);
                    break;
                }

                Context context = getContext();
                int left = getLeft();
                int right = (int) (getLeft() + viewWidth);
                int top = getTop();
                int bottom = (int) (getTop() + viewHeight);
                // Clamps the view inside the window while keeping its size: left -20 with width
                // 200 becomes 0..200, and right 1100 in a 1080-wide window shifts left by 20. The
                // cast requires the view's context to be an Activity.
                int maxX = ETGlobal.GetWindowWidth((Activity)context);
                int maxY = ETGlobal.GetWindowHeight((Activity)context);
                if (left < 0) {
                    right = (int) viewWidth;
                    left = 0;
                } else if (right > maxX) {
                    left -= right - maxX;
                    right = maxX;
                }
                if (top < 0) {
                    bottom = (int) viewHeight;
                    top = 0;
                } else if (bottom > maxY) {
                    top -= bottom - maxY;
                    bottom = maxY;
                }
                // Persisted so a later construction restores the position through moveLeft and
                // moveTop.
                sharedPreferences.edit().putInt(PREFERENCE_TOP, top).apply();
                sharedPreferences.edit().putInt(PREFERENCE_LEFT, left).apply();
                moveLeft = left;
                moveTop = top;

                layout(left, top, right, bottom);
                Log.i("MeasuringScale", "ACTION_UP top:" + top + " left:" + left);
                Log.i("MeasuringScale", "ACTION_UP getRight:" + right + " maxX:" + maxX + " viewWidth:" + viewWidth);

                // The listener receives top first, then left, matching didMove's parameter order.
                if (this.delegate != null && this.delegate.get() != null) {
                    this.delegate.get().didMove(top, left);
                }
                // 继续执行 ACTION_CANCEL 的处理
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_DOWN:
                // Stored for the drag delta, the view size for layout, and the timestamp for the
                // 300 ms tap/drag split.
                downX = event.getX();
                downY = event.getY();
                viewWidth = getWidth();
                viewHeight = getHeight();
                downTime = System.currentTimeMillis();
                break;
        }
        return true;
    }

    /**
     * Stores and persists the color, then broadcasts code 9070 with obj unset. This view's own
     * handler also receives it but finds the color unchanged, while other views copy it.
     */
    @Override
    public void lineColorDidUpdate(int color) {
        Log.i("MeasuringScale", "lineColorDidUpdate");
        this.lineColor = color;
        sharedPreferences.edit().putInt(PREFERENCE_LINE_COLOR, color).apply();
        Message message = new Message();
        message.what = 9070;
        message.arg1 = color;
        EventBus.getDefault().post(message);
        postInvalidate();
    }

    /**
     * Same flow as lineColorDidUpdate, with code 9071 for the background color.
     */
    @Override
    public void backColorDidUpdate(int color) {
        Log.i("MeasuringScale", "backColorDidUpdate");
        this.backColor = color;
        sharedPreferences.edit().putInt(PREFERENCE_BACKGROUND_COLOR, color).apply();
        Message message = new Message();
        message.what = 9071;
        message.arg1 = color;
        EventBus.getDefault().post(message);
        postInvalidate();
    }

    /**
     * Applies the font size and height, the real length and the line width. It publishes the width
     * through ETGlobal, the UCamInfo preference and bus code 9017, converts the length to pixels,
     * relayouts, rebuilds the path and redraws, then persists length, width and font size. It
     * posts no 9069, so calling it from the 9069 handler does not loop.
     */
    public void lengthDidUpdate(Float alength, int lineWidth, float fontSize, boolean force) {
        Log.i("MeasuringScale", android.util.Log.getStackTraceString(new Throwable()));
        Log.i("MeasuringScale", "lengthDidUpdate alength:" + alength + " lineWidth:" + lineWidth + " fontSize:" + fontSize + " " + this);
        this.fontSize = fontSize;
        height = Math.max(minHeight, (int) (fontSize - defaultFontSize) + minHeight);
        actualLength = alength;
        ETGlobal.mDrawLineWidth = lineWidth;
        this.getContext().getSharedPreferences("UCamInfo", Context.MODE_PRIVATE).edit()
                .putInt("com.talranex.drawing.line.width", lineWidth).apply();
        Message message = new Message();
        // 9017: 线宽改变
        message.what = 9017;
        EventBus.getDefault().post(message);
        Log.i("MeasuringScale", "lengthDidUpdate actualLength:" + actualLength + " lineWidth:" + lineWidth + " fontSize:" + fontSize);
        // Computed before initPath, which reads both lineLength and lineWidth.
        lineLength = getPixelInScreenFromActualLength(actualLength);
        this.lineWidth = lineWidth;
        requestLayout();
        initPath();
        postInvalidate();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putFloat(PREFERENCE_ACTUAL_LENGTH, actualLength);
        edit.putFloat(PREFERENCE_LINE_WIDTH, this.lineWidth);
        edit.putFloat(PREFERENCE_FONT_SIZE, fontSize);
        edit.apply();
    }

    /**
     * With a calibration the real length is converted to screen pixels for the global W and H;
     * without one, the value already is a pixel count.
     */
    protected float getPixelInScreenFromActualLength(float actualLength) {
        if (calibrationData != null) {
            return calibrationData.getPixelInScreen(actualLength, ETGlobal.W, ETGlobal.H);
        } else {
            return actualLength;
        }
    }

    /**
     * The second argument is used as the line width, truncated to int, and the third as the font
     * size. Afterward it broadcasts 9069 with obj = this, so other views update and this one
     * ignores its own message. The length is sent times 100 and truncated, so 2.345 arrives as
     * 234, that is 2.34.
     */
    @Override
    public void lengthDidUpdate(Float actualLength, Float viewWidth, Float viewHeight) {
        lengthDidUpdate(actualLength, viewWidth.intValue(), viewHeight, false);
        Message message = new Message();
        message.what = 9069;
        message.obj = this;
        message.arg1 = (int)(this.actualLength * 100);
        message.arg2 = viewWidth.intValue();
        EventBus.getDefault().post(message);
    }

    /**
     * Without a calibration any length passes. With one, the allowed range is
     * length*38/pixelInStream to curStreamWidth*length/pixelInStream, both ends inclusive. For
     * example, length 10, pixelInStream 200 and stream width 1920 give 1.90 to 96.00, and a
     * failure appends a message with both bounds to reason.
     */
    @Override
    public boolean isCorrectLength(Float actualLength, StringBuffer reason) {
        if (calibrationData != null) {
            Float length = calibrationData.length;
            Float pixelInStream = calibrationData.getPixelInStream();
            float lengthMin = length * 38  / pixelInStream;
            float lengthMax = CalibrationDataList.curStreamWidth * length / pixelInStream;
            boolean result = actualLength >= lengthMin && actualLength <= lengthMax;
            if (!result) {
                reason.append(getContext().getString(R.string.str_small_scale_view_length, String.format("%.2f", lengthMin), String.format("%.2f", lengthMax)));
            }
            return result;
        }
        return true;
    }

    /**
     * Accepts line widths 1 to 8 inclusive; otherwise appends the range message to reason.
     */
    @Override
    public boolean isCorrectWidth(int width, StringBuffer reason) {
        boolean result = width >= 1 && width <= 8;
        if (!result) {
            reason.append(getContext().getString(R.string.str_small_scale_view_line_width, String.format("%d", 1), String.format("%d", 8)));
        }
        return result;
    }

    /**
     * Rescales the current real length by powers of two until its pixel size is at least 50 and at
     * most half the screen width, then refreshes on the main thread. The early return for a zero
     * or negative pixel size is needed because doubling a zero length never grows it.
     */
    @Override
    public void calibrationDidSelected(CalibrationDataList.CalibrationData calibrationData) {
        Log.i("MeasuringScale", "calibrationDidSelected");
        this.calibrationData = calibrationData;
        float lineLength = getPixelInScreenFromActualLength(actualLength);
        if (lineLength <= 0) {
            return;
        }
        while (lineLength < 50) {
            actualLength = actualLength * 2;
            lineLength = getPixelInScreenFromActualLength(actualLength);
        }
        while (lineLength > ETGlobal.W / 2) {
            actualLength = actualLength / 2;
            lineLength = getPixelInScreenFromActualLength(actualLength);
        }

        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run() {
                refreshUI(true);
            }
        });
    }

    /**
     * Checks the stored real length against the current calibration. If it is under 100 pixels, it
     * becomes the rounded real length of 100 pixels; if over a third of the screen width, the
     * rounded real length of W/3. When the length, pixel length or saved position differs from the
     * current state, it runs lengthDidUpdate, which persists the result. Any exception is printed
     * and the update abandoned.
     */
    public void refreshUI(boolean force) {
        try {
            boolean ischanged = false;
            float cacheActualLength = sharedPreferences.getFloat(PREFERENCE_ACTUAL_LENGTH, actualLength);
            Log.i("MeasuringScale", "cacheActualLength:" + cacheActualLength);
            if (cacheActualLength > 0 && calibrationData != null) {
                float newActualLength = calibrationData.getPixelInScreen(cacheActualLength, ETGlobal.W, ETGlobal.H);
                float tempActualLength = cacheActualLength;
                if (newActualLength < MIN_WIDTH_IN_PIXEL) {
                    tempActualLength = (float)CalibrationDataList.round(calibrationData.getRealLength(MIN_WIDTH_IN_PIXEL, ETGlobal.W, ETGlobal.H));
                } else if (newActualLength > ETGlobal.W / 3f) {
                    tempActualLength = (float)CalibrationDataList.round(calibrationData.getRealLength(ETGlobal.W / 3f, ETGlobal.W, ETGlobal.H));
                }
                Log.i("MeasuringScale", "tempActualLength:" + tempActualLength);
                if (tempActualLength > 0) {
                    // Compares against the pixel size of the in-memory actualLength, which
                    // calibrationDidSelected may have rescaled, rather than the stored one.
                    newActualLength = calibrationData.getPixelInScreen(this.actualLength, ETGlobal.W, ETGlobal.H);
                    boolean isUpdate = this.actualLength != tempActualLength
                            || lineLength != newActualLength
                                    || moveLeft != getLeft() ||  moveTop != getTop();
                    Log.i("MeasuringScale", "actualLength != newActualLength " + (this.actualLength != tempActualLength)
                            + " lineLength != newLinLength " + (lineLength != newActualLength)
                            + " moveLeft != getLeft() " + (moveLeft != getLeft())
                            + " moveTop != getTop() " + (moveTop != getTop()));
                    Log.i("MeasuringScale", "isUpdate:" + isUpdate + " newActualLength:" + tempActualLength + " actualLength:" + actualLength);
                    if (isUpdate) {
                        this.actualLength = tempActualLength;
                        this.lineLength = newActualLength;

                    }
                    ischanged = isUpdate;
                }
            }
            if (ischanged) {
                lengthDidUpdate(this.actualLength, (int)this.lineWidth,
                        this.fontSize, force);
                // Restores the saved position only when both coordinates are above zero and the
                // version setting allows it; the layout runs through ETGlobal.runOnMainThread and
                // keeps the view's current width and height.
                if (moveLeft > 0 && moveTop > 0 && ETVersion.rememberScaleViewPosition()) {
                    isMove = true;
                    Log.i("MeasuringScale", "top:" + moveLeft + " left:" + moveTop);
                    ETGlobal.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("MeasuringScale", "should layout");
                            layout(moveLeft, moveTop, moveLeft + getWidth(), moveTop + getHeight());
                            if (MeasureScaleView.this.delegate != null && delegate.get() != null) {
                                delegate.get().didMove(moveTop, moveLeft);
                            }
                        }
                    });
                }
                postInvalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Renders the view into a new ARGB_8888 bitmap sized by getWidth and getHeight, its current
     * layout size; draw includes background, bar and label. Before the view has been laid out
     * those are 0, and createBitmap throws IllegalArgumentException.
     */
    public Bitmap toBitmap() {

        int widthSpec = MeasureSpec.makeMeasureSpec(java.lang.Math.round(this.lineLength), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(this.height, MeasureSpec.EXACTLY);

        this.measure(widthSpec, heightSpec);

        int left = getLeft();
        int top = getTop();
        int rigth = getRight();
        int bottom = getBottom();
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Returns the in-memory flag set by a drag or by refreshUI restoring a position, unlike
     * isMove(), which checks for a stored position.
     */
    public boolean getIsMove() {
        return isMove;
    }
}
