/*
 * Robolectric tests of MainActivity's video list. The first writes a clip into the student's video
 * folder, then checks that a row names it, that the empty view is hidden, and that tapping the row
 * starts PlayerActivity with the file's path and name. The second reports storage as removed, then
 * expects no rows and a visible empty view. Rows can show up only after setup, so the tests wait
 * and idle the main looper before asserting.
 */
package com.calravex.hplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravex.hplayer.R;
import com.talranex.app.ETGlobal;
import com.talranex.testing.AppTestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Polls for up to about 5 s (200 tries of 25 ms), idling the main looper each time so that
     * posted work runs. On a timeout it returns quietly and leaves the asserts to fail.
     */
    private static void waitForRows(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 200 && list.getAdapter().getCount() < rows; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        // the system starts the manifest's PicassoProvider (Picasso.get() needs it); Robolectric here does not
        Robolectric.setupContentProvider(PicassoProvider.class, "com.rendaren.kopa_wifi_edu.com.squareup.picasso");
    }

    /** The player's home lists the student's videos and screen recordings; a tap plays one. */
    @Test
    public void listsTheLocalVideosAndPlaysTheTappedOne() throws Exception {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student("Ann");
        File dir = new File(ETGlobal.userVideoPath());
        File clip = new File(dir, "class-demo.mp4");
        // The clip exists with 2048 zero bytes before the activity is built, so the first scan
        // finds it.
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.hplayer_video_list);
        waitForRows(list, 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.hplayer_empty).getVisibility());

        // A ListView creates no child rows until it is measured and laid out, so without this
        // getChildAt(0) would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        View row = list.getChildAt(0);
        // Only the start of the row text is checked: the file name followed by a newline.
        assertTrue(((TextView) row.findViewById(R.id.info)).getText().toString().startsWith("class-demo.mp4\n"));

        list.performItemClick(row, 0, 0);
        // Robolectric records the intent instead of launching the player, so the extras can be
        // read back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), started.getStringExtra("playUrl"));
        assertEquals("class-demo.mp4", started.getStringExtra("name"));
        controller.destroy();
    }

    @Test
    public void withNoVideosItSaysSo() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed wait is used because waitForRows has nothing to wait for when zero rows are
        // expected.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.hplayer_video_list);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hplayer_empty).getVisibility());
    }
}
