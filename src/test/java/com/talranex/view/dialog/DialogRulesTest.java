/*
 * Each test builds its widgets on a fresh AppCompatActivity from setUp. It drives them through
 * performClick on views found by id and records every listener call in a list. It then checks
 * which listeners ran, in what order, and whether the dialog is still showing. The dialog tests
 * also check which of its title and input views are visible.
 */
package com.talranex.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendaren.ipc.R;
import com.talranex.tooglebutton.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The confirm dialogs and the settings switch the screens rest on: renaming through
 * ConfirmDialog's input (album), confirming with ConfirmDialog.makeText (album, main menu), and
 * ToggleButton's silent and notifying changes (settings).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogRulesTest {

    private AppCompatActivity activity;

    @Before
    public void setUp() {
        // A new activity per test keeps a dialog left open by one test from affecting the next.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void renameDialogStaysOpenUntilItsListenerAcceptsTheInput() {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        final List<String> accepted = new ArrayList<String>();
        // The input field is enabled before config and show, and the assertion on its visibility
        // below checks that it took effect.
        dialog.toggleInput(true);
        dialog.config("Rename", "New name for clip", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = dialog.getInput();
                // Returning without dismiss is what keeps the dialog open on an empty name.
                if (name.isEmpty()) {
                    return;
                }
                accepted.add(name);
                dialog.dismiss();
            }
        });
        dialog.show();
        EditText input = dialog.findViewById(R.id.confirm_input);
        assertEquals(View.VISIBLE, input.getVisibility());

        dialog.findViewById(R.id.confirm_right).performClick();
        // The right button does not close this dialog by itself; closing is left to the listener,
        // which refuses an empty name.
        assertTrue(dialog.isShowing());
        assertTrue(accepted.isEmpty());

        input.setText("trip");
        dialog.findViewById(R.id.confirm_right).performClick();
        assertEquals("trip", accepted.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void confirmButtonsRunTheirListenerAndClose() {
        final List<String> clicks = new ArrayList<String>();
        // The null title hides the title view. "Yes" with its listener becomes the right button
        // and "No" with a null listener the left one, as the clicks below show.
        ConfirmDialog dialog = ConfirmDialog.makeText(activity, null, "Upload a.jpg now?", "Yes",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clicks.add("yes");
                    }
                }, "No", null);
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.confirm_input).getVisibility());
        assertEquals("Upload a.jpg now?", ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());

        // The left button closes the dialog even with a null listener, and it does not run the Yes
        // listener.
        dialog.findViewById(R.id.confirm_left).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(clicks.isEmpty());

        dialog = ConfirmDialog.makeText(activity, "Title", "msg", "Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("yes");
            }
        }, "No", null);
        dialog.findViewById(R.id.confirm_right).performClick();
        assertEquals("yes", clicks.get(0));
        // Unlike the config dialog above, the makeText dialog closes after its listener runs
        // although the listener never calls dismiss.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void toggleTellsItsListenerOnlyWhenAskedTo() {
        ToggleButton toggle = new ToggleButton(activity);
        final List<Boolean> told = new ArrayList<Boolean>();
        toggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {
                told.add(on);
            }
        });
        // The set... methods change state without telling the listener, so these two calls add
        // nothing.
        toggle.setToggleOn();
        toggle.setToggleOff();
        assertTrue(told.isEmpty());

        toggle.performClick();
        toggle.toggleOff();
        toggle.toggleOn();
        toggle.setToggleOff();
        toggle.performClick();
        // Trace from off: the click turns it on (true), toggleOff gives false, toggleOn gives
        // true, setToggleOff silently turns it off, and the last click turns it on (true).
        assertEquals(List.of(true, false, true, true), told);
    }
}
