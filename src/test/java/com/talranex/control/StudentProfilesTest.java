/*
 * Builds a new MainMenu before each test, so the first-start student form is already showing, then
 * drives the student dialogs by clicking their buttons and idling the main looper after every
 * step. Each check reads both the screen and the saved JSON list, which stored() parses again on
 * each call so it reflects the latest save. tearDown destroys the menu after each test.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendaren.ipc.R;
import com.talranex.model.EduUserInfoList;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.dialog.CreateUserDialog;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Student profiles, driven from the main menu as a student does: the first start asks
 * for a student (CreateUserDialog), and the user list (UserListDialog) adds, edits, selects and
 * deletes students, with at most ten students and at least one kept. The students are a JSON
 * list in the preferences "EduUserInfo", key "UserList".
 */
@RunWith(RobolectricTestRunner.class)
public class StudentProfilesTest {

    private ActivityController<MainMenu> controller;
    private MainMenu menu;

    @Before
    public void setUp() {
        AppTestSupport.loopbackAndStorage();
        controller = Robolectric.buildActivity(MainMenu.class).setup();
        menu = controller.get();
        // Runs the start's posted work so that the first-start form is showing before the test
        // looks for it.
        idle();
    }

    @After
    public void tearDown() {
        // Closes the class connection (UDP 7777) for the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void createEditSelectAndDeleteStudents() {
        // First start: the form cannot be closed until a student is saved.
        CreateUserDialog first = firstStartForm();
        assertTrue(first.isShowing());
        assertEquals(View.GONE, first.findViewById(R.id.btn_close_pop).getVisibility());
        // Saving with an empty name shows a toast and leaves the form open.
        first.findViewById(R.id.btn_save_pop).performClick();
        idle();
        assertEquals(menu.getString(R.string.str_empty_name), ShadowToast.getTextOfLatestToast());
        assertTrue(first.isShowing());

        fill(first, "Ann", "North School");
        first.findViewById(R.id.btn_save_pop).performClick();
        idle();
        assertFalse(first.isShowing());
        // The login text shows the selected student's name after each change below.
        TextView login = menu.findViewById(R.id.textview_login_user);
        assertEquals("Ann", login.getText().toString());

        // Add a second student from the list; the new one becomes the selected student.
        login.performClick();
        idle();
        UserListDialog list = (UserListDialog) ShadowDialog.getLatestDialog();
        list.findViewById(R.id.addUser).performClick();
        idle();
        CreateUserDialog add = (CreateUserDialog) ShadowDialog.getLatestDialog();
        // Unlike the first-start form, a form opened from the list can be closed.
        assertEquals(View.VISIBLE, add.findViewById(R.id.btn_close_pop).getVisibility());
        fill(add, "Bob", "South School");
        add.findViewById(R.id.btn_save_pop).performClick();
        idle();
        assertEquals("Bob", login.getText().toString());
        assertEquals(2, rows(list));
        JsonArray stored = stored();
        assertEquals(2, stored.size());
        // The new student is added after Ann; exactly one entry has isActive true, and it is the
        // selected student.
        assertFalse(student(stored, 0).get("isActive").getAsBoolean());
        assertTrue(student(stored, 1).get("isActive").getAsBoolean());

        // Select Ann again.
        tapRow(list, 0);
        // A row is chosen first, because select, edit and delete act on the row that was tapped.
        list.findViewById(R.id.selectUser).performClick();
        idle();
        assertTrue(student(stored(), 0).get("isActive").getAsBoolean());
        assertEquals("Ann", EduUserInfoList.getShareInstance().selectedUser().name);

        // Edit Bob's school: the form comes prefilled and keeps his id.
        String bobId = student(stored(), 1).get("guid").getAsString();
        tapRow(list, 1);
        list.findViewById(R.id.editUser).performClick();
        idle();
        CreateUserDialog edit = (CreateUserDialog) ShadowDialog.getLatestDialog();
        // Each edit opens a new form instead of reusing the add form.
        assertNotSame(add, edit);
        EditText school = edit.findViewById(R.id.text_student_school);
        assertEquals("South School", school.getText().toString());
        school.setText("East School");
        edit.findViewById(R.id.btn_save_pop).performClick();
        idle();
        JsonObject bob = student(stored(), 1);
        assertEquals("East School", bob.get("school").getAsString());
        assertEquals(bobId, bob.get("guid").getAsString());

        // Delete Ann (the selected student) after confirming; Bob becomes the selected student
        // and Ann's folder goes with her.
        File annFolder = new File(EduUserInfoList.getShareInstance().objectAtIndex(0).userFolder());
        // Each student has a folder, and it must exist before the delete for the removal to be
        // proved.
        assertTrue(annFolder.isDirectory());
        tapRow(list, 0);
        list.findViewById(R.id.deleteUser).performClick();
        idle();
        CustomTwoBtnDialog confirm = (CustomTwoBtnDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the student being deleted.
        assertEquals(menu.getString(R.string.str_confirm_to_delete_user, "Ann"),
                ((TextView) confirm.findViewById(R.id.text)).getText().toString());
        confirm.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(1, stored().size());
        assertEquals("Bob", student(stored(), 0).get("name").getAsString());
        assertEquals("Bob", login.getText().toString());
        assertFalse(annFolder.exists());
        // The open list drops the row without being reopened.
        assertEquals(1, rows(list));
    }

    @Test
    public void theLastStudentStaysAndTenIsTheLimit() {
        CreateUserDialog first = firstStartForm();
        fill(first, "S1", "");
        first.findViewById(R.id.btn_save_pop).performClick();
        idle();

        menu.findViewById(R.id.btn_main_user).performClick();
        idle();
        UserListDialog list = (UserListDialog) ShadowDialog.getLatestDialog();
        tapRow(list, 0);
        list.findViewById(R.id.deleteUser).performClick();
        idle();
        // With a single student, delete shows an alert instead of the confirmation, and nothing is
        // removed.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof MAlertDialog);
        assertEquals(menu.getString(R.string.str_reserve_at_least_one_user),
                ((TextView) alert.findViewById(R.id.text)).getText().toString());
        assertEquals(1, stored().size());

        // Adds S2 to S10, nine more students for a total of ten.
        for (int i = 2; i <= 10; i++) {
            list.findViewById(R.id.addUser).performClick();
            idle();
            CreateUserDialog add = (CreateUserDialog) ShadowDialog.getLatestDialog();
            fill(add, "S" + i, "");
            add.findViewById(R.id.btn_save_pop).performClick();
            idle();
        }
        assertEquals(10, stored().size());
        Dialog before = ShadowDialog.getLatestDialog();
        list.findViewById(R.id.addUser).performClick();
        idle();
        // The eleventh add opens no new dialog; only the toast appears.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.str_exceed_max_user_count), ShadowToast.getTextOfLatestToast());
        assertEquals(10, stored().size());
    }

    private static CreateUserDialog firstStartForm() {
        // Scans every dialog shown so far and returns the first CreateUserDialog still showing,
        // failing if there is none.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof CreateUserDialog && d.isShowing()) {
                return (CreateUserDialog) d;
            }
        }
        throw new AssertionError("no student form at first start");
    }

    private static void fill(CreateUserDialog dialog, String name, String school) {
        ((EditText) dialog.findViewById(R.id.text_student_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.text_student_school)).setText(school);
        ((EditText) dialog.findViewById(R.id.text_student_class)).setText("3");
        ((EditText) dialog.findViewById(R.id.text_student_num)).setText("17");
    }

    private static int rows(UserListDialog list) {
        // Counts the adapter's entries, which does not require the rows to be laid out.
        return ((ListView) list.findViewById(R.id.user_info_list)).getAdapter().getCount();
    }

    private static void tapRow(UserListDialog list, int row) {
        ListView view = list.findViewById(R.id.user_info_list);
        // Lays out the rows so getChildAt returns a view; the item id passed equals the position.
        shadowOf(view).populateItems();
        view.performItemClick(view.getChildAt(row), row, row);
        idle();
    }

    private JsonArray stored() {
        // An empty array when nothing has been saved yet.
        String json = menu.getSharedPreferences("EduUserInfo", Context.MODE_PRIVATE).getString("UserList", "[]");
        return JsonParser.parseString(json).getAsJsonArray();
    }

    private static JsonObject student(JsonArray stored, int index) {
        return stored.get(index).getAsJsonObject();
    }

    private static void idle() {
        // Runs all tasks queued on the main thread, which is where the dialogs post their changes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
