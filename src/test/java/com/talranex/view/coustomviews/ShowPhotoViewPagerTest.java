/*
 * Inflates the photo viewer layout in a Robolectric activity and gives its ShowPhotoViewPager a
 * three-page adapter. It then feeds the pager a hand-built drag whose later moves carry a pointer
 * id that no down event introduced. The test passes only if none of those calls throws out of the
 * pager and the current item stays a valid index from 0 to 2.
 */
package com.talranex.view.coustomviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.rendaren.ipc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShowPhotoViewPagerTest {

    /**
     * Builds a single-pointer finger event at the given x, with y fixed at 100; every event of one
     * gesture shares the same down time.
     */
    private static MotionEvent event(long down, int action, int pointerId, float x) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
        props[0].id = pointerId;
        props[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        coords[0].x = x;
        coords[0].y = 100;
        // The trailing arguments are meta state, button state, x and y precision, device id, edge
        // flags, source and flags.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The viewer layout builds it from XML; a move of a finger it never saw is dropped, not thrown. */
    @Test
    public void builtFromXmlAndSurvivesALostPointer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.activity_show_photo_detail, null);
        activity.setContentView(root);
        ShowPhotoViewPager pager = (ShowPhotoViewPager) root.findViewById(R.id.vp_photos);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(container.getContext());
                page.setText("page " + position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // Idling the main looper runs the pending layout, during which the pager creates its
        // pages.
        shadowOf(Looper.getMainLooper()).idle();
        // ViewPager keeps the current page plus one neighbour on each side by default; at item 0
        // that is pages 0 and 1.
        assertEquals(2, pager.getChildCount());

        long down = SystemClock.uptimeMillis();
        // A leftward drag of pointer 0 from x 300 to x 100 sets up a gesture in progress.
        pager.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 0, 300));
        pager.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 0, 200));
        pager.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 0, 100));
        // pointer 0 is gone: ViewPager looks up index -1 and the event throws inside it
        pager.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 5, 50));
        // The same unknown pointer also goes through the intercept path, which tracks the active
        // pointer separately.
        pager.onInterceptTouchEvent(event(down, MotionEvent.ACTION_MOVE, 5, 40));
        // An up event with the original pointer ends the gesture so the pager settles on a page.
        pager.onTouchEvent(event(down, MotionEvent.ACTION_UP, 0, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pager.getCurrentItem() >= 0 && pager.getCurrentItem() < 3);
    }
}
