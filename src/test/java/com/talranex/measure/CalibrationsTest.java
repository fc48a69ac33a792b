/*
 * Works CalibrationDialog and the calibration form through the LiveView test helper, which opens
 * the live view and sends taps and drags to it. Each test opens the dialog, fills the form, which
 * sits in the activity rather than in the dialog, and draws on the picture. It then checks
 * CalibrationDataList and the serialized file that saved() reads back. One screen pixel is six
 * stream pixels here, so a 100 px drag fills 600 into the pixel field.
 */
package com.talranex.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.github.velvivex.palette.view.model.PathAndMeasureTextModel;
import com.rendaren.ipc.R;
import com.talranex.presenter.LiveView;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Calibrations, from the live view's draw_calibration button: CalibrationDialog lists the
 * calibrations for the stream size (1920x1080 from the camera stand-in); add and edit draw one
 * line whose length in stream pixels fills the form; OK saves, Cancel takes the line away.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationsTest {

    /**
     * Built in setUp and closed in tearDown; the null check covers a setUp whose constructor
     * threw.
     */
    private LiveView live;

    @Before
    public void setUp() throws Exception {
        live = new LiveView(true);
    }

    @After
    public void tearDown() {
        if (live != null) {
            live.close();
        }
    }

    private CalibrationDialog openDialog() {
        // Tapping the live view's calibration button shows the dialog, which is taken as the
        // latest dialog shown.
        live.tap(R.id.draw_calibration);
        return (CalibrationDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickRow(CalibrationDialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.calibration_list);
        // The row view is built by the adapter and clicked by position, then AppTestSupport.idle
        // runs before the edit and delete buttons are checked.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AppTestSupport.idle();
    }

    private EditText field(int id) {
        // The form's fields are looked up in the activity's layout, not in the dialog.
        return live.activity.findViewById(id);
    }

    private static void pick(int item) {
        // The unit and decimal choices each open an AlertDialog list, and the item is clicked by
        // position.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void cancelTakesTheLineAwayAndOkSavesSelectsAndMeasuresInTheNewUnit() throws Exception {
        CalibrationDialog dialog = openDialog();
        // Four built-in calibrations exist for the 1920x1080 stream.
        assertEquals(4, ((ListView) dialog.findViewById(R.id.calibration_list)).getAdapter().getCount());
        dialog.findViewById(R.id.addCalibration).performClick();
        // The form is the name field's grandparent; its visibility shows whether the form is open.
        View form = (View) field(R.id.calibration_name_text).getParent().getParent();
        assertEquals(View.VISIBLE, form.getVisibility());
        // A 100 screen px line reads as 600 stream px.
        live.drag(50, 90, 150, 90);
        assertEquals("600", field(R.id.calibration_pixeles_text).getText().toString());
        live.activity.findViewById(R.id.add_calibration_cancel).performClick();
        assertEquals(View.GONE, form.getVisibility());
        // Cancel hides the form, removes the drawn line and adds no calibration.
        assertTrue(live.models().isEmpty());
        assertEquals(4, CalibrationDataList.dataCount());

        openDialog().findViewById(R.id.addCalibration).performClick();
        live.drag(50, 90, 150, 90);
        field(R.id.calibration_name_text).setText("Mine");
        field(R.id.calibration_length_text).setText("100");
        live.activity.findViewById(R.id.calibration_unit_text).performClick();
        pick(1);   // mm
        live.activity.findViewById(R.id.calibration_decimal_text).performClick();
        pick(1);   // 1 decimal
        // OK adds, selects and saves the calibration and removes the line; idle lets what OK posts
        // run before the checks.
        live.activity.findViewById(R.id.add_calibration_ok).performClick();
        AppTestSupport.idle();
        assertEquals(View.GONE, form.getVisibility());
        assertTrue(live.models().isEmpty());
        assertEquals(5, CalibrationDataList.dataCount());
        CalibrationDataList.CalibrationData mine = CalibrationDataList.selected();
        assertEquals("Mine", mine.name);
        // The last saved entry equals the selected one and holds the drawn 600 px and the 1920 px
        // stream width it was made at.
        CalibrationDataList.CalibrationData saved = saved().get(saved().size() - 1);
        assertEquals(mine, saved);
        assertEquals(600f, saved.pixels, 0.01f);
        assertEquals(1920f, saved.imageWidthPixel, 0f);
        assertTrue(saved.isSelected);

        live.tap(R.id.draw_line_measure);
        live.drag(50, 90, 100, 90);   // 300 stream px
        // 300 of the 600 px that make 100 mm give 50 mm, printed with the one decimal picked and
        // followed by the trailing spaces of the text.
        assertEquals("50.0mm   ", ((PathAndMeasureTextModel) live.last()).getTextAction().invoke());
    }

    @SuppressWarnings("unchecked")
    private static List<CalibrationDataList.CalibrationData> saved() throws Exception {
        // The path comes from CalibrationDataList's path field; the file holds one serialized
        // List, which each call reads back whole.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream((String) LiveView.field(CalibrationDataList.class, "path")))) {
            return (List<CalibrationDataList.CalibrationData>) in.readObject();
        }
    }

    @Test
    public void editSelectAndDelete() throws Exception {
        CalibrationDataList.CalibrationData own = new CalibrationDataList.CalibrationData("Own", "µm", 100f, 600f, false, 2,
                1920, 1080, 2592, 1944);
        CalibrationDataList.add(own);
        CalibrationDialog dialog = openDialog();
        clickRow(dialog, 1);   // a built-in calibration can be neither edited nor deleted
        assertFalse(dialog.findViewById(R.id.editCalibration).isEnabled());
        assertFalse(dialog.findViewById(R.id.deleteCalibration).isEnabled());
        dialog.findViewById(R.id.selectCalibration).performClick();
        // Row 1 is CX23_10X; it can be selected even though it cannot be edited.
        assertEquals("CX23_10X", CalibrationDataList.selected().name);

        // Row 4 is the added Own calibration, after the four built-ins.
        clickRow(dialog, 4);
        dialog.findViewById(R.id.editCalibration).performClick();
        assertEquals("Own", field(R.id.calibration_name_text).getText().toString());
        // The length is shown with the calibration's two decimals.
        assertEquals("100.00", field(R.id.calibration_length_text).getText().toString());
        assertEquals("600", field(R.id.calibration_pixeles_text).getText().toString());
        live.drag(50, 90, 200, 90);
        // A new line replaces the pixel count: 150 screen px are 900 stream px.
        assertEquals("900", field(R.id.calibration_pixeles_text).getText().toString());
        field(R.id.calibration_length_text).setText("200");
        live.activity.findViewById(R.id.add_calibration_ok).performClick();
        // The edit replaces the entry in place: index 4 keeps its name and takes the new pixels
        // and length.
        CalibrationDataList.CalibrationData saved = saved().get(4);
        assertEquals("Own", saved.name);
        assertEquals(900f, saved.pixels, 0.01f);
        assertEquals(200f, saved.length, 0.01f);

        dialog = openDialog();
        clickRow(dialog, 4);
        dialog.findViewById(R.id.deleteCalibration).performClick();
        // Deleting removes the entry both from the list and from the saved file.
        assertEquals(4, CalibrationDataList.dataCount());
        assertEquals(4, saved().size());
    }

    @Test
    public void afterDeletingTheLastRowEditAndDeleteWaitForANewRow() throws Exception {
        CalibrationDataList.add(new CalibrationDataList.CalibrationData("A", "µm", 100f, 600f, false, 2,
                1920, 1080, 2592, 1944));
        CalibrationDataList.add(new CalibrationDataList.CalibrationData("B", "µm", 100f, 900f, false, 2,
                1920, 1080, 2592, 1944));
        CalibrationDialog dialog = openDialog();
        // Row 5 is B, the last row.
        clickRow(dialog, 5);
        dialog.findViewById(R.id.deleteCalibration).performClick();
        AppTestSupport.idle();
        assertEquals(5, CalibrationDataList.dataCount());
        // No row is selected after the delete, so Edit does nothing: the dialog stays up and the
        // form stays hidden.
        dialog.findViewById(R.id.editCalibration).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, ((View) field(R.id.calibration_name_text).getParent().getParent()).getVisibility());
        // Both buttons stay disabled until another row is clicked.
        assertFalse(dialog.findViewById(R.id.editCalibration).isEnabled());
        assertFalse(dialog.findViewById(R.id.deleteCalibration).isEnabled());
    }
}
