/*
 * Checks the shared student list that EduUserInfoList hands out through getShareInstance once init
 * has been given the application. setUp calls init before each test. The first test follows which
 * student is selected as students are added, selected and deleted. The second updates a student
 * through a copy that shares only its guid, then calls init again to see that the edit and the
 * selection are read back.
 */
package com.talranex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The student list's rules: one selected student, selection passed on when it is deleted,
 * edits matched by id, and the list kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EduUserInfoListTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // init comes before any getShareInstance call, and the second test calls it again to read
        // the stored list anew.
        EduUserInfoList.init(context);
    }

    @Test
    public void selectionAndDeletion() {
        EduUserInfoList list = EduUserInfoList.getShareInstance();
        // This relies on no student being stored when the test starts.
        assertNull(list.selectedUser());
        EduUserInfo a = user("A");
        EduUserInfo b = user("B");
        EduUserInfo c = user("C");
        list.addItemAndSelectIt(a);
        list.addItemAndSelectIt(b);
        // Each add also selects the new student, so the last one added, c, is selected.
        list.addItemAndSelectIt(c);
        assertSame(c, list.selectedUser());

        list.selectItem(1);
        assertSame(b, list.selectedUser());
        // Deleting the selected student at index 1 passes the selection to a, the one before it.
        list.deleteItem(1);
        assertSame(a, list.selectedUser());
        // Index 5 is past the two remaining students: the call is expected to throw nothing and
        // leave the list as it was.
        list.deleteItem(5);
        assertEquals(2, list.size());
    }

    @Test
    public void editsMatchByIdAndTheListIsKept() {
        EduUserInfoList list = EduUserInfoList.getShareInstance();
        EduUserInfo a = user("A");
        list.addItemAndSelectIt(a);
        EduUserInfo copy = new EduUserInfo();
        // The copy shares only the guid, and update finds the stored student by that id.
        copy.guid = a.guid;
        copy.name = "Anna";
        copy.school = "North";
        list.update(copy);
        assertEquals("Anna", list.objectAtIndex(0).name);

        // The reloaded selected user shows that update stored the edit and that the selection was
        // kept.
        EduUserInfoList.init(context);
        EduUserInfo reloaded = EduUserInfoList.getShareInstance().selectedUser();
        assertEquals("Anna", reloaded.name);
        assertEquals("North", reloaded.school);
        assertEquals(a.guid, reloaded.getId());
    }

    private static EduUserInfo user(String name) {
        EduUserInfo u = new EduUserInfo();
        u.name = name;
        u.generateGUID();
        return u;
    }
}
