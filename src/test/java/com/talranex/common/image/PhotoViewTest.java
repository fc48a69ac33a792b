/*
 * Drives a PhotoView with synthetic touch events and reads the outcome from its image matrix.
 * setUp lays out a 400x400 view with an 800x400 bitmap. touch builds each multi-pointer
 * MotionEvent and moves the paused main looper on after it; pinch and drag chain those events into
 * gestures. matrix, shown and zoom turn the matrix into the scale relative to the fitted picture,
 * or the picture's rectangle in view coordinates. The tests check fitting, tap reporting, zoom
 * limits, pan clamping, refitting on a new picture or size, and a view with no picture.
 */
package com.talranex.common.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** PhotoView in a 400x400 view showing an 800x400 picture: fitted at half size, 100 px bands above and below. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoViewTest {

    /**
     * The view is square, so fitting is set by the picture's aspect ratio: a wide picture gets
     * bands above and below.
     */
    private static final int SIZE = 400;

    private PhotoView view;
    private BitmapDrawable drawable;
    /**
     * Set on each ACTION_DOWN and reused by every later event of that gesture, since all events of
     * one gesture share a down time.
     */
    private long downTime;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        view = new PhotoView(app);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        drawable = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        view.setImageDrawable(drawable);
        // Exact 400x400 measure and layout give the view its bounds; fitting and shown() depend on
        // them.
        view.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, SIZE, SIZE);
    }

    private float[] matrix() {
        float[] v = new float[9];
        view.getImageMatrix().getValues(v);
        return v;
    }

    private RectF shown() {
        // The bitmap's full rectangle mapped through the image matrix: fitted, 800x400 at scale
        // 0.5 is 400x200, and (400-200)/2 = 100 from the top.
        RectF r = new RectF(0, 0, 800, 400);
        view.getImageMatrix().mapRect(r);
        return r;
    }

    private float zoom() {
        // Scale relative to the fitted scale 0.5: fitted gives 1.0, and a matrix scale of 0.633
        // gives 1.267.
        return matrix()[Matrix.MSCALE_X] / 0.5f;
    }

    private void touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the array index, so a pointer keeps its id from event to event.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // After the pointer arrays come meta state 0, button state 0, x and y precision 1, device
        // 0, edge flags 0, source 0 and flags 0.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.length, props, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        // Moves the paused main-looper clock 20 ms, so events get distinct times and any callbacks
        // the view posted get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static float[] p(float x, float y) {
        return new float[]{x, y};
    }

    /**
     * The pointer index sits in the action's upper bits: ACTION_POINTER_DOWN (5) with index 1
     * becomes 0x105, so the second finger is the one going down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** Two fingers moving apart from 200 px through 300 px to 380 px, centred on the view. */
    private void pinch(float from, float mid, float to) {
        // Both fingers sit on the horizontal centre line, symmetric about the centre, so the gap
        // between them is the given distance.
        float c = SIZE / 2f;
        touch(MotionEvent.ACTION_DOWN, p(c - from / 2, c));
        touch(SECOND_DOWN, p(c - from / 2, c), p(c + from / 2, c));
        touch(MotionEvent.ACTION_MOVE, p(c - mid / 2, c), p(c + mid / 2, c));
        touch(MotionEvent.ACTION_MOVE, p(c - to / 2, c), p(c + to / 2, c));
        touch(SECOND_UP, p(c - to / 2, c), p(c + to / 2, c));
        // The second finger lifts first, then the first one ends the gesture with ACTION_UP.
        touch(MotionEvent.ACTION_UP, p(c - to / 2, c));
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, p(x0, y0));
        // A midpoint move before the end point gives the gesture two steps instead of one jump.
        touch(MotionEvent.ACTION_MOVE, p((x0 + x1) / 2, (y0 + y1) / 2));
        touch(MotionEvent.ACTION_MOVE, p(x1, y1));
        touch(MotionEvent.ACTION_UP, p(x1, y1));
    }

    /** The job: the picture is fitted, a tap reports where, a pinch zooms, a drag moves the zoomed picture. */
    @Test
    public void fitsTapsZoomsAndDrags() {
        assertSame(drawable, view.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
        // The fitted picture fills the full width and leaves 100 px bands above and below.
        assertEquals(new RectF(0, 100, 400, 300), shown());

        final float[] tapped = new float[3];
        view.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View v, float x, float y) {
                assertSame(view, v);
                tapped[0]++;
                tapped[1] = x;
                tapped[2] = y;
            }
        });
        touch(MotionEvent.ACTION_DOWN, p(120, 150));
        touch(MotionEvent.ACTION_UP, p(120, 150));
        // Idles 500 ms so that a tap callback delayed by the view has run before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, tapped[0], 0);
        // Reported in view coordinates, the same as the touch point.
        assertEquals(120, tapped[1], 0.01);
        assertEquals(150, tapped[2], 0.01);

        pinch(200, 300, 380);
        // After pinch(200, 300, 380) the zoom is 380/300, not 380/200, so only the spread change
        // between the two moves counts.
        assertEquals(380f / 300f, zoom(), 0.01);
        // The pinch must not be reported as another tap; the count stays at 1.
        assertEquals(0, tapped[0] - 1, 0);

        RectF before = shown();
        drag(200, 200, 180, 200);
        RectF after = shown();
        // At zoom 1.267 the picture is about 507 px wide, wider than the view, so a 20 px drag to
        // the left moves it 20 px.
        assertEquals(before.left - 20, after.left, 0.5);
        assertEquals(before.width(), after.width(), 0.01);
    }

    @Test
    public void zoomStaysBetweenTheFittedSizeAndFourTimes() {
        for (int i = 0; i < 6; i++) {
            // Each pinch asks for 390/250 = 1.56 times; 1.56^4 is already above 5.9, so the cap is
            // reached well before the sixth.
            pinch(180, 250, 390);
        }
        assertEquals(PhotoViewAttacher.MAX_SCALE, zoom(), 0.001);
        RectF r = shown();
        // At the largest zoom the picture covers the view on every side.
        assertTrue(r.left <= 0 && r.right >= SIZE && r.top <= 0 && r.bottom >= SIZE);

        for (int i = 0; i < 10; i++) {
            // Each pinch asks for 180/300 = 0.6 times; ten of them reach the lower limit and
            // return to the fitted rectangle exactly.
            pinch(390, 300, 180);
        }
        assertEquals(PhotoViewAttacher.MIN_SCALE, zoom(), 0.001);
        assertEquals(new RectF(0, 100, 400, 300), shown());
    }

    @Test
    public void aDragLeavesNoGapAndAFittedPictureDoesNotMove() {
        // The fitted picture fills the width and is shorter than the view, so neither direction
        // can move and the rectangle is unchanged.
        drag(200, 200, 100, 120);
        assertEquals(new RectF(0, 100, 400, 300), shown());

        pinch(200, 300, 380);
        // Dragging 290 px right would pull the left edge past 0; it stops at 0 so no gap opens on
        // the left.
        drag(100, 200, 390, 390);
        RectF r = shown();
        assertEquals(0, r.left, 0.5);
        assertTrue(r.right > SIZE);
        // the zoomed picture (506 x 253) is still lower than the view: it stays centred vertically
        assertEquals(SIZE / 2f, r.centerY(), 0.5);
    }

    @Test
    public void aNewPictureOrSizeIsFittedAgainAndUnzoomed() {
        pinch(200, 300, 380);
        Application app = RuntimeEnvironment.getApplication();
        // Changing the drawable refits it and drops the earlier zoom.
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
        RectF r = new RectF(0, 0, 100, 200);
        view.getImageMatrix().mapRect(r);
        // 100x200 in 400x400 fits at scale 2 to 200x400, centred with (400-200)/2 = 100 on each
        // side.
        assertEquals(new RectF(100, 0, 300, 400), r);

        // A new size refits the picture: min(200/100, 100/200) = 0.5 gives 50x100, with (200-50)/2
        // = 75 on the left.
        view.layout(0, 0, 200, 100);
        r.set(0, 0, 100, 200);
        view.getImageMatrix().mapRect(r);
        assertEquals(new RectF(75, 0, 125, 100), r);
    }

    @Test
    public void withoutAPictureTouchesAreIgnored() {
        PhotoView empty = new PhotoView(RuntimeEnvironment.getApplication());
        assertNull(empty.getDrawable());
        empty.layout(0, 0, SIZE, SIZE);
        // A down event at 10,10 with no meta state.
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // With no drawable the view does not consume the touch.
        assertTrue(!empty.dispatchTouchEvent(e));
        assertNotNull(empty.getImageMatrix());
    }
}
