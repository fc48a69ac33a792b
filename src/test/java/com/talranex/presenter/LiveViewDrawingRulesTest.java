/*
 * Opens the live view through LiveView, with or without the camera, and drives its board with
 * toolbar taps and touch events. Each test then checks the board's models and the pixels of
 * board.toPicture(). The tests cover four rules: a tool that is off lets a pinch zoom the video, a
 * new colour changes only the selected lines, a cancelled stroke leaves nothing, and a tap beside
 * a moved picture leaves no copy. tearDown closes the view so the camera and the saved
 * calibrations are gone before the next test.
 */
package com.talranex.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.rendaren.ipc.R;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.coustomviews.MySurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;

/** The rules the drawing on the live view rests on. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewDrawingRulesTest {

    private LiveView live;

    @After
    public void tearDown() {
        // live stays null when the constructor threw, and LiveView has then closed itself.
        if (live != null) {
            live.close();
        }
    }

    /**
     * The fingers go from 40 px apart (140 and 180) to 120 px apart (100 and 220), a factor of 3.
     * The second finger lifts before the first.
     */
    private void pinch() {
        live.touch(MotionEvent.ACTION_DOWN, 140, 90);
        live.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 140, 90, 180, 90);
        live.twoFingers(MotionEvent.ACTION_MOVE, 0, 100, 90, 220, 90);
        live.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 100, 90, 220, 90);
        live.touch(MotionEvent.ACTION_UP, 100, 90);
    }

    @Test
    public void aToolTappedAgainIsOffAndTheFingersThenZoomThePictureInsteadOfDrawing() throws IOException {
        live = new LiveView(true);
        MySurfaceView video = (MySurfaceView) LiveView.field(live.activity, "mVideoView");
        live.tap(R.id.draw_freehand);
        pinch();   // only the first finger draws
        assertEquals(1, live.models().size());
        // The second finger passes x 200 on its way to 220, but leaves no ink there.
        assertFalse(live.inked(200, 90));
        // While a tool is on, the pinch must not zoom the video.
        assertEquals(1f, (float) field(video, "mCurrentScale"), 0f);

        live.tap(R.id.draw_freehand);
        assertFalse(live.view(R.id.draw_freehand).isSelected());
        pinch();
        assertEquals(1, live.models().size());
        // With the tool off, the video zooms by 120 / 40 = 3.
        assertEquals(3f, (float) field(video, "mCurrentScale"), 0.01f);
    }

    /**
     * Looks the field up on MySurfaceView itself, not on the object's runtime class as
     * LiveView.field does.
     */
    private static Object field(MySurfaceView view, String name) {
        try {
            Field f = MySurfaceView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aNewColourReachesOnlyTheSelectedModelsAndNoPicture() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_line);
        live.drag(20, 50, 120, 50);
        live.drag(20, 400, 120, 400);
        live.tap(R.id.draw_photo);
        Uri uri = Uri.parse("content://media/external/images/media/8");
        Intent pick = shadowOf(live.activity).getNextStartedActivityForResult().intent;
        // receiveResult delivers the chosen uri as the picker's answer, which places the picture
        // on the board.
        shadowOf(live.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        live.tap(R.id.draw_select);
        // The picture is a 235 px square centred on (160, 235), spanning about x 42..278 and y
        // 117..353. This box holds it and the line at y 50, but not the line at y 400.
        live.drag(10, 40, 300, 360);   // a box round the first line and the picture
        live.tap(R.id.draw_text_color);
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        picker.setColor(Color.GREEN);
        LiveViewDrawingTest.okButton(picker.getWindow().getDecorView()).performClick();
        AppTestSupport.idle();
        assertEquals(Color.GREEN, live.color(70, 50));
        assertEquals(Color.WHITE, live.color(70, 400));
        // Three models remain: the two lines and the picture.
        assertEquals(3, live.models().size());   // the picture is kept
    }

    @Test
    public void aCancelledStrokeLeavesNoInkAndNoModel() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_freehand);
        live.touch(MotionEvent.ACTION_DOWN, 20, 50);
        live.touch(MotionEvent.ACTION_MOVE, 160, 50);
        live.touch(MotionEvent.ACTION_MOVE, 300, 50);
        // The stroke is cancelled after two moves and never finished with an up.
        live.touch(MotionEvent.ACTION_CANCEL, 300, 50);
        assertFalse(live.inked(60, 50));

        live.drag(20, 200, 300, 200);
        assertEquals(1, live.models().size());
        assertTrue(live.inked(160, 200));
        // The next stroke makes the only model, and the cancelled one still shows nothing.
        assertFalse(live.inked(60, 50));
    }

    @Test
    public void aTapBesideAPlacedPictureLeavesNoCopyWhereItWasDragged() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_photo);
        Uri uri = Uri.parse("content://media/external/images/media/9");
        Intent pick = shadowOf(live.activity).getNextStartedActivityForResult().intent;
        shadowOf(live.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.idle();
        // The drag starts on the placed picture, so it adds a second copy rather than ink.
        live.drag(20, 20, 100, 90);     // a second copy, framed in (15,15)-(105,95)
        live.drag(40, 30, 40, 390);     // moved down by 360
        live.touch(MotionEvent.ACTION_DOWN, 300, 40);
        // A tap on empty board beside the copy.
        live.touch(MotionEvent.ACTION_UP, 300, 40);

        Bitmap picture = live.board.toPicture();
        // Nothing may remain where the copy was before it was moved.
        assertEquals(0, inked(picture, 10, 10, 110, 100));
        assertTrue(inked(picture, 10, 370, 110, 460) > 0);
    }

    /**
     * Counts the pixels with non-zero alpha in the rectangle, where right and bottom are excluded.
     */
    private static int inked(Bitmap picture, int left, int top, int right, int bottom) {
        int n = 0;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (Color.alpha(picture.getPixel(x, y)) != 0) n++;
            }
        }
        return n;
    }
}
