package com.talranex.presenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.github.velvivex.palette.util.HistoryUtil;
import com.github.velvivex.palette.view.BoardView;
import com.github.velvivex.palette.view.model.Model;
import com.rendaren.ipc.R;
import com.talranex.common.camera.CameraType;
import com.talranex.control.UcamActivity;
import com.talranex.measure.CalibrationDataList;
import com.talranex.measure.MeasureScaleView;
import com.talranex.testing.AppTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import standin.camera.HttpCameraStandin;

/**
 * The live view (UcamActivity) as MainMenu.goToLiveView opens it for the class's HTTP camera, with
 * the drawing toolbar and board that DrawPresenter puts on it. With a camera, the stand-in on
 * 127.0.0.1 streams its test picture (1920x1080, so the 320 px wide screen shows 6 stream px per
 * board px) and the calibrations for that size are loaded.
 */
public class LiveView {
    public final ActivityController<UcamActivity> controller;
    public UcamActivity activity;
    public BoardView board;
    private final HttpCameraStandin camera;

    public LiveView(boolean withCamera) throws IOException {
        AppTestSupport.loopbackAndStorage();
        // UDP 8196 stays the app's own (Udpserver, bound on a thread at the start)
        camera = withCamera ? new HttpCameraStandin("127.0.0.1", HttpCameraStandin.HTTP_PORT, 0) : null;
        if (camera != null) {
            camera.start();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UcamActivity.class);
        intent.putExtra("SHOULD_VIBRATE", false);
        intent.putExtra("CAMERA_TYPE", CameraType.HTTP_5mp_8mp_12mp_std);
        intent.putExtra("RTSPIP", "127.0.0.1");
        intent.putExtra("SERVER_IP", "127.0.0.1");
        intent.putExtra("LOCK_VIDEO_PARAM", false);
        intent.putExtra("LOCK_HANDS_UP", false);
        intent.putExtra("HANDS_UP_STATE", false);
        controller = Robolectric.buildActivity(UcamActivity.class, intent);
        try {
            activity = controller.setup().get();
            ViewGroup zoomable = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.draw_parent)).getChildAt(0);
            board = (BoardView) zoomable.getChildAt(0);
            if (camera != null) {
                // the system creates the video surface; the picture then streams in
                SurfaceView video = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.video_container)).getChildAt(1);
                for (SurfaceHolder.Callback callback : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
                    callback.surfaceCreated(video.getHolder());
                }
                assertTrue("the picture streams", AppTestSupport.waitFor(
                        () -> activity.findViewById(R.id.draw_calibration).isEnabled() && board.getHeight() == 180, 8000));
            }
        } catch (RuntimeException | Error e) {
            close();
            throw e;
        }
    }

    /** Also deletes the calibrations the test saved, which would outlive it (one path per run). */
    public void close() {
        try {
            controller.pause().stop().destroy();
            AppTestSupport.idle();
        } finally {
            if (camera != null) {
                camera.stop();
            }
            new File((String) field(CalibrationDataList.class, "path")).delete();
        }
    }

    public void tap(int buttonId) {
        activity.findViewById(buttonId).performClick();
        AppTestSupport.idle();
    }

    public void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Down, five moves and up along a straight line. */
    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /** A two-finger event; index is the pointer that goes down or up. */
    public void twoFingers(int action, int index, float x0, float y0, float x1, float y1) {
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
        board.dispatchTouchEvent(e);
        e.recycle();
    }

    public int color(float x, float y) {
        Bitmap picture = board.toPicture();
        return picture.getPixel((int) x, (int) y);
    }

    public boolean inked(float x, float y) {
        return Color.alpha(color(x, y)) != 0;
    }

    /** The models on the board, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Model> models() {
        return ((HistoryUtil) field(board, "mHistory")).getMUndoStack();
    }

    public Model last() {
        List<Model> models = models();
        return models.get(models.size() - 1);
    }

    public DrawPresenter drawPresenter() {
        return (DrawPresenter) field(activity, "mDrawPresenter");
    }

    /** A private field of owner, or a static one of the class owner. */
    public static Object field(Object owner, String name) {
        try {
            Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public MeasureScaleView scaleBar() {
        return (MeasureScaleView) field(activity, "mScaleView");
    }

    public View view(int id) {
        return activity.findViewById(id);
    }
}
