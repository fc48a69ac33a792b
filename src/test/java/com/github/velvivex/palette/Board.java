package com.github.velvivex.palette;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.github.velvivex.palette.controller.ControllerImpl;
import com.github.velvivex.palette.util.CalibrationDelegate;
import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.BoardView;
import com.github.velvivex.palette.view.model.Model;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

/**
 * A 400 x 300 board in a plain activity, driven as DrawPresenter drives it: commands and settings
 * through ControllerImpl, touches on the view.
 */
class Board {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final ControllerImpl controller = new ControllerImpl(activity);
    final BoardView view = (BoardView) controller.getView();
    /** A calibration of 10 screen pixels per µm. */
    final Calibration calibration = new Calibration();

    Board() {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(400, 300));
        activity.setContentView(parent);
        resize(400, 300);
        controller.setDelegate(calibration);
        controller.setStrokeColor(Color.RED);
        controller.setStrokeWidth(6f);
    }

    void resize(int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Down, five moves and up along a straight line. */
    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A two-finger event; index is the pointer that goes down or up. */
    void twoFingers(int action, int index, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] xy = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i][0];
            coords[i].y = xy[i][1];
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    boolean inked(float x, float y) {
        return Color.alpha(color(x, y)) != 0;
    }

    int color(float x, float y) {
        Bitmap picture = controller.toPicture();
        return picture.getPixel((int) x, (int) y);
    }

    /** The models on the board, oldest first. */
    @SuppressWarnings("unchecked")
    List<Model> models() {
        try {
            Field f = BoardView.class.getDeclaredField("mHistory");
            f.setAccessible(true);
            return ((HistoryUtil) f.get(view)).getMUndoStack();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    Model last() {
        List<Model> models = models();
        return models.get(models.size() - 1);
    }

    static class Calibration implements CalibrationDelegate {
        float calibrationPixel = -1;

        @Override
        public String getString(int res) {
            return RuntimeEnvironment.getApplication().getString(res);
        }

        @Override
        public String getRealLengthFormattedString(float pixel) {
            return String.format(Locale.US, "%.2fµm", pixel / 10);
        }

        @Override
        public String getRealCircleAreaFormattedString(float radius) {
            return String.format(Locale.US, "%.2fµm²", Math.PI * radius * radius / 100);
        }

        @Override
        public String getRealRectAreaFormattedString(float width, float height) {
            return String.format(Locale.US, "%.2fµm²", width * height / 100);
        }

        @Override
        public void calibrationPixelDidUpdate(float pixel) {
            calibrationPixel = pixel;
        }

        @Override
        public float getStreamPixelFromScreenPixel(float screenPixel) {
            return screenPixel * 2;
        }
    }
}
