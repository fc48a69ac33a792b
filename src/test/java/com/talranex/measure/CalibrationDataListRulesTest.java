/*
 * Drives CalibrationDataList's static state directly, the way camera presenters do. setUp fixes a
 * maximum and a current stream size. Each test adds, selects or deletes calibrations, then checks
 * which ones are listed, which one stays selected and how stream pixels become real lengths on
 * screens of different shapes. Because all of this state is static, tearDown restores the screen
 * size read in setUp and deletes the saved calibration file, so the next test again starts from
 * the four built-in calibrations. The last test also opens CalibrationDialog on a plain Activity
 * to check its edit and delete buttons.
 */
package com.talranex.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.rendaren.ipc.R;
import com.talranex.presenter.LiveView;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The rules the calibrations rest on: CalibrationDataList as the camera presenters drive it. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationDataListRulesTest {

    /**
     * The static screen size as found, restored in tearDown because the area check below changes
     * it.
     */
    private float screenWidth;
    private float screenHeight;

    @Before
    public void setUp() {
        AppTestSupport.loopbackAndStorage();
        screenWidth = CalibrationDataList.screenSizeWidth;
        screenHeight = CalibrationDataList.screenSizeHeight;
        // what a presenter reports for a 2592x1944 camera streaming 1920x1080
        CalibrationDataList.calibrationPrefix = "USB_";
        // Both sizes decide what is listed: a calibration made under another maximum is not listed
        // even at a matching stream size, as the 3840x2160 switch later shows.
        CalibrationDataList.updateMaxSteamSize(2592, 1944);
        CalibrationDataList.updateCurSteamSize(1920, 1080);
    }

    @After
    public void tearDown() {
        CalibrationDataList.updateScreenSize(screenWidth, screenHeight);
        // The path is read from CalibrationDataList's path field; removing the file drops every
        // calibration a test added.
        new File((String) LiveView.field(CalibrationDataList.class, "path")).delete();
    }

    /**
     * A user calibration of 100 µm over 540 stream pixels, shown with two decimals (20.00µm
     * below), made at the given stream size under the 2592x1944 maximum from setUp.
     */
    private static CalibrationDataList.CalibrationData own(String name, float w, float h) {
        return new CalibrationDataList.CalibrationData(name, "µm", 100f, 540f, false, 2, w, h, 2592, 1944);
    }

    @Test
    public void streamPixelsAndRealLengthsFollowTheStreamAndTheScreenShape() {
        CalibrationDataList.updateCurSteamSize(1280, 720);
        // 540 px of a 1080 px high picture are 360 px of a 720 px high one
        CalibrationDataList.CalibrationData data = own("x", 1920, 1080);
        // 540 * 720 / 1080 = 360: the stored pixels are rescaled from the size the calibration was
        // made at to the current stream.
        assertEquals(360f, data.getPixelInStream(), 0.001f);
        // a screen narrower than the stream shows its whole width: 1280 stream px on 640 px
        assertEquals(20f, data.getRealLength(36, 640, 1000), 0.001f);
        // Traced: 36 screen px * 2 = 72 stream px, and 72 / 360 * 100 µm = 20 µm, printed with two
        // decimals and the unit.
        assertEquals("20.00µm", data.getLengthFormattedString(data.getRealLength(36, 640, 1000)));
        // a wider one its whole height: 720 stream px on 360 px
        assertEquals(20f, data.getRealLength(36, 2000, 360), 0.001f);
        // getPixelInScreen inverts this: 20 µm are 72 stream px, which is 36 screen px at 2 stream
        // px each.
        assertEquals(36f, data.getPixelInScreen(20, 2000, 360), 0.001f);
        CalibrationDataList.updateScreenSize(640, 1000);
        // With the screen size stored, each 36 px side is 20 µm, so the rectangle is 20 * 20 = 400
        // µm².
        assertEquals("400.00µm²", data.getRealRectAreaFormattedString(36, 36));
        // Uses the stored 640 px wide screen: 1280 / 640 = 2 stream px per screen px.
        assertEquals(72f, CalibrationDataList.getStreamPixelFromScreenPixel(36), 0.001f);
        // no stream yet: nothing is measured
        CalibrationDataList.updateCurSteamSize(0, 0);
        assertEquals(0f, data.getRealLength(36, 640, 1000), 0f);
    }

    @Test
    public void onlyTheCalibrationsOfTheStreamSizeAreListedElseTheSample() {
        // At 1920x1080 under 2592x1944 the four built-in calibrations are listed and CX23_4X is
        // selected.
        assertEquals(4, CalibrationDataList.dataCount());
        assertEquals("CX23_4X", CalibrationDataList.selected().name);

        CalibrationDataList.updateCurSteamSize(1280, 720);   // none made for it
        assertEquals(1, CalibrationDataList.dataCount());
        CalibrationDataList.CalibrationData sample = CalibrationDataList.selected();
        assertEquals("Sample", sample.name);
        // Sample is rescaled from 2422 px on a 1944 px high picture to the 720 px high stream,
        // about 897.0 px.
        assertEquals(2422f / 1944 * 720, sample.getPixelInStream(), 0.01f);

        CalibrationDataList.add(own("Mine", 1280, 720));   // takes the sample's place
        assertEquals(1, CalibrationDataList.dataCount());
        assertEquals("Mine", CalibrationDataList.selected().name);

        CalibrationDataList.updateCurSteamSize(1920, 1080);
        // Back at 1920x1080 the built-ins return; Mine, made for 1280x720, is not among them.
        assertEquals(4, CalibrationDataList.dataCount());
        CalibrationDataList.updateMaxSteamSize(3840, 2160);   // another camera
        CalibrationDataList.updateCurSteamSize(1280, 720);
        // Mine belongs to the 2592x1944 maximum, so under 3840x2160 the same 1280x720 stream falls
        // back to Sample.
        assertEquals("Sample", CalibrationDataList.selected().name);
    }

    @Test
    public void theSelectionIsKeptAndDeletingTheSelectedOneSelectsTheFirst() {
        CalibrationDataList.add(own("A", 1920, 1080));
        CalibrationDataList.add(own("B", 1920, 1080));
        // Index 4 is A, right after the four built-ins; refreshData reloads the list and A must
        // stay selected.
        CalibrationDataList.selectIndex(4);
        CalibrationDataList.refreshData();
        assertEquals("A", CalibrationDataList.selected().name);
        // Deleting the selected row moves the selection to index 0, and B shifts down into index
        // 4.
        CalibrationDataList.delete(4);
        assertEquals("CX23_4X", CalibrationDataList.selected().name);
        assertEquals("B", CalibrationDataList.itemOfIndex(4).name);
    }

    @Test
    public void deletingAnEarlierCalibrationKeepsTheSelectedOne() {
        CalibrationDataList.add(own("A", 1920, 1080));
        CalibrationDataList.add(own("B", 1920, 1080));
        CalibrationDataList.add(own("C", 1920, 1080));
        // Index 5 is B; deleting A before it shifts B to index 4, and the selection follows it,
        // also across refreshData.
        CalibrationDataList.selectIndex(5);
        CalibrationDataList.delete(4);
        assertEquals("B", CalibrationDataList.selected().name);
        CalibrationDataList.refreshData();
        assertEquals("B", CalibrationDataList.selected().name);
    }

    @Test
    public void theLastCalibrationCannotBeDeleted() {
        CalibrationDataList.updateCurSteamSize(1280, 720);
        CalibrationDataList.add(own("Mine", 1280, 720));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At 1280x720 Mine is the only listed calibration, so the dialog shows a single row.
        CalibrationDialog.makeText(activity, true, null, 1280, 720);
        CalibrationDialog dialog = (CalibrationDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.calibration_list);
        // The row view is built through the adapter and clicked by hand; idle runs what the click
        // posts before the buttons are read.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
        assertTrue(dialog.findViewById(R.id.editCalibration).isEnabled());
        // Editing the only calibration is allowed, but deleting it is not.
        assertFalse(dialog.findViewById(R.id.deleteCalibration).isEnabled());

        // Once a second calibration is listed, the same row can be deleted.
        CalibrationDataList.add(own("Other", 1280, 720));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
        assertTrue(dialog.findViewById(R.id.deleteCalibration).isEnabled());
    }
}
