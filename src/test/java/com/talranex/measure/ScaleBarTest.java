/*
 * Tests MeasureScaleView through the LiveView helper by sending touch events straight to the bar.
 * A short tap opens ColorPickerDialog. Its OK button checks the entered length, line width and
 * font size, then either refuses them with a toast or stores them in the MeasureScaleView
 * preferences, resizes the bar and changes the width of drawn lines. A press held past 300 ms
 * moves the bar instead, and the live view keeps its margins inside the picture.
 */
package com.talranex.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.rarepebble.colorpicker.ColorPickerView;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.presenter.LiveView;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * The scale bar on the live view: a bar of a real length in the selected calibration's
 * unit (CX23_4X: 1000 µm are 503.3 px of the 1920x1080 stream, 83.9 px on the 320 px wide
 * screen); a tap opens ColorPickerDialog, a press held 300 ms drags it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleBarTest {

    private LiveView live;
    private MeasureScaleView bar;

    @Before
    public void setUp() throws Exception {
        live = new LiveView(true);
        bar = live.scaleBar();
    }

    @After
    public void tearDown() {
        if (live != null) {
            live.close();
        }
        // The dialog's line width also sets this global drawing width, so it is put back to 4 for
        // the next test.
        ETGlobal.mDrawLineWidth = 4f;
    }

    private String label() throws Exception {
        // getText is private, so it is called through reflection to read the bar's label.
        Method text = MeasureScaleView.class.getDeclaredMethod("getText");
        text.setAccessible(true);
        return (String) text.invoke(bar);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, so a DOWN followed at once by an UP counts as a
        // tap; the coordinates are relative to the bar because the event goes to it directly.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
    }

    private ColorPickerDialog tapForDialog() {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        touch(MotionEvent.ACTION_UP, 20, 20);
        return (ColorPickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void fill(ColorPickerDialog dialog, String length, String width, String font) {
        ((EditText) dialog.findViewById(R.id.scale_view_length)).setText(length);
        ((EditText) dialog.findViewById(R.id.scale_view_line_width)).setText(width);
        ((EditText) dialog.findViewById(R.id.scale_view_font_size)).setText(font);
        dialog.findViewById(R.id.scale_view_ok).performClick();
    }

    @Test
    public void theDialogSetsColoursLengthLineWidthAndFontWhichTheBarAndTheDrawingTake() throws Exception {
        // the 250 µm at first are doubled until the bar is at least 50 px long
        assertEquals("1000.00µm", label());
        // 250 µm are 21.0 screen px and 500 µm are 41.9, so 1000 µm at 83.9 px is the first length
        // of at least 50 px.
        ColorPickerDialog dialog = tapForDialog();
        assertTrue(dialog.isShowing());
        // The length field starts at the bar's current length.
        assertEquals("1000.00", ((EditText) dialog.findViewById(R.id.scale_view_length)).getText().toString());
        ColorPickerView picker = dialog.findViewById(R.id.colorPicker);
        // Each colour button chooses which colour the picker edits; 0x80000000 is black at half
        // opacity, here for the background.
        dialog.findViewById(R.id.backgroundColorButton).performClick();
        picker.setCurrentColor(0x80000000);
        dialog.findViewById(R.id.lineColorButton).performClick();
        picker.setCurrentColor(Color.RED);
        fill(dialog, "500", "8", "40");
        AppTestSupport.idle();
        assertFalse(dialog.isShowing());

        assertEquals("500.00µm", label());
        assertEquals(95, bar.getHeight());
        SharedPreferences prefs = live.activity.getSharedPreferences("MeasureScaleView", Context.MODE_PRIVATE);
        // Every key is the class name plus a dot before the setting's name.
        String key = "com.talranex.measure.MeasureScaleView.";
        assertEquals(Color.RED, prefs.getInt(key + "lineColor", 0));
        assertEquals(0x80000000, prefs.getInt(key + "backgroundColor", 0));
        assertEquals(500f, prefs.getFloat(key + "actualLength", 0), 0f);
        assertEquals(8f, prefs.getFloat(key + "lineWidth", 0), 0f);
        assertEquals(40f, prefs.getFloat(key + "fontSize", 0), 0f);
        // Mid-width, 9 px above the bar's bottom, the pixel is in the red line.
        assertEquals(Color.RED, bar.toBitmap().getPixel(bar.getWidth() / 2, bar.getHeight() - 9));

        // the drawing takes the bar's line width: 8 px instead of 4
        live.tap(R.id.draw_line);
        live.drag(20, 90, 300, 90);
        // An 8 px line at y 90 covers about 86 to 94, so y 87 is inked and y 84 is not; at the
        // default 4 px, y 87 would be blank as well.
        assertTrue(live.inked(160, 87));
        assertFalse(live.inked(160, 84));
    }

    @Test
    public void aWidthOutside1To8OrALengthOutsideTheStreamIsRefused() {
        ColorPickerDialog dialog = tapForDialog();
        fill(dialog, "500", "9", "30");
        // A width above 8 is refused with a toast, and the dialog stays open.
        assertEquals("The line width must be between 1 and 8", ShadowToast.getTextOfLatestToast());
        // 38 stream px up to the stream's width
        fill(dialog, "70", "4", "30");
        // 1000 µm are 503.3 stream px, so 38 px are 75.50 µm and the 1920 px width is 3814.82 µm;
        // 70 µm is below the minimum.
        assertEquals("The scale length must be between 75.50 and 3814.82", ShadowToast.getTextOfLatestToast());
        fill(dialog, "", "4", "30");
        // An empty field is refused with the empty-parameter message.
        assertEquals(live.activity.getString(R.string.empty_parameter), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aHeldPressDragsTheBarIntoThePictureAndItsPlaceIsKept() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 20, 20);
        // The wait passes the 300 ms hold, so the move drags the bar instead of ending as a tap.
        Thread.sleep(320);
        touch(MotionEvent.ACTION_MOVE, -180, 220);   // 200 px left and down
        touch(MotionEvent.ACTION_UP, -180, 220);
        AppTestSupport.idle();
        // A drag opens no colour dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
        SharedPreferences prefs = live.activity.getSharedPreferences("MeasureScaleView", Context.MODE_PRIVATE);
        int left = prefs.getInt("com.talranex.measure.MeasureScaleView.left", -1);
        int top = prefs.getInt("com.talranex.measure.MeasureScaleView.top", -1);
        // The new place is saved: left is not negative, and top lies more than 200 px down.
        assertTrue(left >= 0 && top > 200);
        // the live view keeps it within the picture, 180 px high in the middle of the 470 px screen
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        assertEquals(left, lp.leftMargin);
        // The picture spans 145 to 325 px, so the top margin is at most 325 minus the bar's
        // height.
        assertEquals(Math.min(top, 145 + 180 - bar.getHeight()), lp.topMargin);
    }
}
