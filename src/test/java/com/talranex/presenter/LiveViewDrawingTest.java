/*
 * Drives each drawing and measuring tool on the live view through LiveView: a toolbar tap, then
 * drags or touches on the board. Each test checks the result through the board's pixels, its last
 * model or the measure label. The measure test opens the view with the camera so that calibrations
 * are loaded. The text test closes one live view and opens a second to see the chosen size and
 * colour kept. okButton is shared with LiveViewDrawingRulesTest.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.velvivex.palette.view.model.PathAndMeasureTextModel;
import com.github.velvivex.palette.view.model.TextModel;
import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.rendaren.ipc.R;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * Drawing and measuring on the live view: each tool is a tap on the toolbar that
 * DrawPresenter puts on UcamActivity, then touches on its board (320 x 470 without a camera).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewDrawingTest {

    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) {
            live.close();
        }
    }

    @Test
    public void freehandThenEraserCutsTheStrokeAndThePenComesBack() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_freehand);
        // At x 160 the stroke runs through y = 50 + 60 × 140 / 280 = 80.
        live.drag(20, 50, 300, 110);
        // the stroke colour is the saved text colour, white at first
        assertEquals(Color.WHITE, live.color(160, 80));
        assertFalse(live.inked(160, 150));

        live.tap(R.id.draw_eraser);
        // A vertical eraser stroke at x 160 cuts the line there.
        live.drag(160, 20, 160, 140);
        assertFalse(live.inked(160, 80));
        // The rest of the stroke stays: at x 60 it lies at y = 50 + 60 × 40 / 280 ≈ 58.6.
        assertTrue(live.inked(60, 59));

        // Tapping freehand again brings the pen back, still in white.
        live.tap(R.id.draw_freehand);
        live.drag(20, 200, 300, 200);
        assertEquals(Color.WHITE, live.color(160, 200));
    }

    @Test
    public void shapesDrawTheirOutline() throws IOException {
        live = new LiveView(false);
        // A horizontal line is inked on its own row but not 50 px above.
        assertShape(R.id.draw_line, 20, 150, 300, 150, new float[][]{{160, 150}}, new float[][]{{160, 100}});
        // the barbs run back 20 px from the tip, 10 px to each side
        assertShape(R.id.draw_arrow, 20, 250, 300, 250, new float[][]{{290, 245}, {290, 255}}, new float[][]{{290, 230}});
        // ellipse in (60,300)-(260,400)
        assertShape(R.id.draw_oval, 60, 300, 260, 400, new float[][]{{60, 350}, {160, 300}}, new float[][]{{160, 350}});
        // circle in the 50 px square at the top left of the drag
        assertShape(R.id.draw_round, 20, 20, 120, 70, new float[][]{{45, 20}, {20, 45}}, new float[][]{{45, 45}, {100, 45}});
    }

    /**
     * The button's resource name labels each failing point, so a message shows which shape and
     * which pixel failed.
     */
    private void assertShape(int button, float x1, float y1, float x2, float y2, float[][] on, float[][] off) {
        live.tap(button);
        live.drag(x1, y1, x2, y2);
        String name = live.view(button).getResources().getResourceEntryName(button);
        for (float[] p : on) assertTrue(name + " at " + p[0] + "," + p[1], live.inked(p[0], p[1]));
        for (float[] p : off) assertFalse(name + " at " + p[0] + "," + p[1], live.inked(p[0], p[1]));
    }

    @Test
    public void measureShapesAndProtractorLabelInTheSelectedCalibrationsUnit() throws IOException {
        // CX23_4X for a 1920x1080 stream: 1000 µm are 906 px of 1944, i.e. 503.33 stream px
        live = new LiveView(true);
        live.tap(R.id.draw_line_measure);
        // With the camera each board px is 6 stream px, so a 100 px drag is 600 stream px. That
        // makes about 1192 µm at 503.33 px per 1000 µm.
        live.drag(50, 90, 150, 90);   // 600 stream px
        assertEquals("1192.13µm   ", label());
        assertTrue(live.inked(100, 90));

        live.tap(R.id.draw_rect);
        live.drag(100, 50, 200, 100);
        // The 50 px side is half the 100 px one, so the width is half the length. The area comes
        // from the unrounded values, so it differs slightly from the product of the two printed
        // figures.
        assertEquals("Length:1192.13µm\nWidth:596.07µm\nArea:710589.30µm²", label());

        live.tap(R.id.draw_round_r);
        // The drag is 30 by 40 px, so the radius is 50 px: half of 100 px, so half of 1192.13 µm.
        // The area is π r².
        live.drag(160, 90, 190, 130);   // radius 50 px
        assertEquals("Radius:596.07µm\nArea:1116191.10µm²", label());

        live.tap(R.id.draw_protractor);
        live.drag(300, 40, 100, 40);    // first arm, ending at the vertex
        live.drag(150, 90, 100, 140);   // second arm, ending at its end
        // One arm points from the vertex (100, 40) along +x, the other straight down to (100,
        // 140), so the angle is a right angle.
        assertEquals("90.00°", label());
        assertTrue(live.inked(200, 40));
    }

    private String label() {
        // The label is the text that the last model's measure action computes when invoked.
        return ((PathAndMeasureTextModel) live.last()).getTextAction().invoke();
    }

    @Test
    public void textTakesTheChosenSizeAndColourWhichTheNextLiveViewRemembers() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_text_size);
        PopupWindow popup = (PopupWindow) LiveView.field(live.drawPresenter(), "fontSizePopupWindow");
        assertTrue(popup.isShowing());
        // One tap on the increment button takes the size to 53.
        popup.getContentView().findViewById(R.id.fontSizeIncrement).performClick();
        assertEquals("53", ((TextView) popup.getContentView().findViewById(R.id.fontSizeTextView)).getText().toString());
        popup.dismiss();

        live.tap(R.id.draw_text_color);
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog();
        picker.setColor(Color.GREEN);
        // The dialog's buttons are not looked up by id: okButton takes the first Button in its
        // view tree.
        okButton(picker.getWindow().getDecorView()).performClick();
        AppTestSupport.idle();
        assertFalse(picker.isShowing());
        // The first view is closed, and a second one is opened to show that the size and colour
        // chosen there are kept.
        live.close();

        live = new LiveView(false);
        live.tap(R.id.draw_text);
        live.touch(MotionEvent.ACTION_DOWN, 100, 100);
        live.touch(MotionEvent.ACTION_UP, 100, 100);
        // The text goes in through the board's input connection, as a keyboard would send it.
        live.board.onCreateInputConnection(new EditorInfo()).commitText("Hi", 1);
        live.tap(R.id.draw_text);   // the tool off: the text is committed

        TextModel text = (TextModel) live.last();
        assertEquals("Hi", text.getText());
        assertEquals(53f, text.getPaint().getTextSize(), 0f);
        Bitmap picture = live.board.toPicture();
        boolean green = false;
        // The glyphs' exact pixels are unknown, so the test only needs one green pixel somewhere
        // below and right of the tap.
        for (int x = 100; x < 160; x++) {
            for (int y = 100; y < 150; y++) green |= picture.getPixel(x, y) == Color.GREEN;
        }
        assertTrue(green);
    }

    /**
     * Searches depth first and returns the first Button found, or null when the tree has none.
     */
    static Button okButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = okButton(((ViewGroup) view).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void selectMovesRotateTurnsAndScalesAndDeleteRemovesTheModel() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_line);
        live.drag(100, 150, 220, 150);
        live.tap(R.id.draw_select);
        // The drag starts on the line, so it moves the line down 50 px: the line now runs from x
        // 100 to 220 at y 200.
        live.drag(160, 150, 160, 200);   // move down 50
        assertTrue(live.inked(120, 200));
        assertFalse(live.inked(120, 150));

        // draw_rotate: a quarter turn about the centre (160, 200)
        live.tap(R.id.draw_rotate);
        live.touch(MotionEvent.ACTION_DOWN, 110, 200);
        live.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 110, 200, 210, 200);
        // The fingers turn from horizontal, 100 px apart about (160, 200), to vertical about the
        // same point. The line then stands at x 160.
        live.twoFingers(MotionEvent.ACTION_MOVE, 0, 160, 150, 160, 250);
        live.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 160, 150, 160, 250);
        live.touch(MotionEvent.ACTION_UP, 160, 150);
        assertTrue(live.inked(160, 150));
        assertFalse(live.inked(120, 200));

        // fingers twice as far apart: twice as long (y 80..320)
        live.touch(MotionEvent.ACTION_DOWN, 160, 180);
        live.twoFingers(MotionEvent.ACTION_POINTER_DOWN, 1, 160, 180, 160, 220);
        live.twoFingers(MotionEvent.ACTION_MOVE, 0, 160, 160, 160, 240);
        live.twoFingers(MotionEvent.ACTION_POINTER_UP, 1, 160, 160, 160, 240);
        live.touch(MotionEvent.ACTION_UP, 160, 160);
        assertTrue(live.inked(160, 100));
        // The line is now 240 px long about y 200, so it spans y 80..320: y 100 is inside and y 60
        // is outside.
        assertFalse(live.inked(160, 60));

        live.tap(R.id.draw_select);
        // After the select tool is tapped again, this box encloses the whole vertical line, which
        // draw_delete then removes.
        live.drag(140, 70, 180, 330);   // a box round the line
        live.tap(R.id.draw_delete);
        assertFalse(live.inked(160, 150));
        assertTrue(live.models().isEmpty());
    }

    @Test
    public void photoPickedInTheSystemPickerIsInsertedAtHalfTheBoardHeight() throws IOException {
        live = new LiveView(false);
        live.tap(R.id.draw_photo);
        ShadowActivity.IntentForResult pick = shadowOf(live.activity).getNextStartedActivityForResult();
        // The photo tool asks the system for any image through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(live.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        AppTestSupport.idle();
        // Robolectric's MediaStore gives a blank 100 x 100 picture for any uri: 235 px square round
        // the centre (160, 235), framed while the tool is on
        assertEquals(1, live.models().size());
        Bitmap picture = live.board.toPicture();
        // The 235 px square spans x 42.5..277.5, so its dashed frame crosses columns 38 and 282.
        // Column 30 lies outside it.
        assertTrue(dashes(picture, 38) > 50);
        assertTrue(dashes(picture, 282) > 50);
        assertEquals(0, dashes(picture, 30));
    }

    /** The framed pixels of a column, beside the picture's height. */
    private static int dashes(Bitmap picture, int x) {
        // y 120..350 lies within the square's height, 117.5..352.5.
        int n = 0;
        for (int y = 120; y < 350; y++) {
            if (Color.alpha(picture.getPixel(x, y)) != 0) n++;
        }
        return n;
    }
}
