package com.talranex.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.testing.AppTestSupport;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** What the album tests read and press on the album's screens (grid cells, bottom buttons, dialogs). */
public final class AlbumScreens {

    private AlbumScreens() {
    }

    public static GridView grid(Activity a) {
        return a.findViewById(R.id.gridView);
    }

    /** Items in the grid's adapter, -1 before it has one. */
    public static int shown(Activity a) {
        GridView g = grid(a);
        return g.getAdapter() == null ? -1 : g.getAdapter().getCount();
    }

    /** The name line of each shown cell, in order. */
    public static List<String> names(Activity a) {
        GridView g = grid(a);
        g.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            names.add(((TextView) g.getChildAt(i).findViewById(R.id.info)).getText().toString().split("\n")[0]);
        }
        return names;
    }

    public static View cell(Activity a, String name) {
        List<String> names = names(a);
        return grid(a).getChildAt(names.indexOf(name));
    }

    /** The bottom bar's button with that tag (the screens tag them with their CLICK_ codes). */
    public static View button(Activity a, int tag) {
        LinearLayout bottom = a.findViewById(R.id.lay_bottom);
        for (int i = 0; i < bottom.getChildCount(); i++) {
            if (Integer.valueOf(tag).equals(bottom.getChildAt(i).getTag())) {
                return bottom.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + tag);
    }

    /** Presses the positive button of the latest AlertDialog. */
    public static void confirm() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }
}
