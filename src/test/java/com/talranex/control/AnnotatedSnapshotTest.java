package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.presenter.LiveView;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The annotated snapshot: the live view's snapshot button saves the camera's frame with the
 * drawing (DrawPresenter.toPicture) and the scale bar (MeasureScaleView.toBitmap) burned in, both
 * scaled from the 320 px wide video to the 1920 px wide picture.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotatedSnapshotTest {

    private LiveView live;

    @After
    public void tearDown() {
        if (live != null) {
            live.close();
        }
    }

    @Test
    public void theSavedPhotoHoldsTheDrawingAndTheScaleBar() throws Exception {
        live = new LiveView(true);
        live.tap(R.id.draw_line);
        live.drag(20, 150, 300, 150);
        live.tap(R.id.btn_snapshot);
        String saved = live.activity.getString(R.string.str_snapshot_saved);
        assertTrue(AppTestSupport.waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()), 8000));

        File[] photos = new File(ETGlobal.userImagePath()).listFiles();
        assertEquals(1, photos.length);
        Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
        assertEquals(1920, photo.getWidth());
        // the white line, 6 times as thick, over the camera's colour bars
        assertTrue(white(photo.getPixel(960, 900)));
        assertFalse(white(photo.getPixel(960, 870)));

        // the bar's place on the screen, 6 times as large, 5 % of the height down
        View bar = live.scaleBar();
        int whites = 0;
        for (int x = bar.getLeft() * 6; x < bar.getRight() * 6; x++) {
            for (int y = 54; y < 54 + bar.getHeight() * 6; y += 2) {
                if (white(photo.getPixel(x, y))) whites++;
            }
        }
        assertTrue("scale bar pixels: " + whites, whites > 2000);
    }

    private static boolean white(int c) {
        return Color.red(c) > 220 && Color.green(c) > 220 && Color.blue(c) > 220;
    }
}
