/*
 * Exercises the homework album, the homework form and the homework picker against the shared
 * HomeworkList singleton, which setUp resets and seed fills with real files. The first test
 * follows the app's own path: it joins a class through a ClassroomSession whose teacher accepts
 * uploads, goes from the main menu's popup into the album, and from there into the form. The other
 * tests build the activities directly with Robolectric. Grid cells are read only after
 * AppTestSupport.idle lays the grid out. Uploads run off the main thread and are polled with
 * waitFor.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.model.HomeworkList;
import com.talranex.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.teacher.FileServer;
import standin.teacher.TeacherStandin;

/**
 * Homework: the homework album (ShowHomeworkActivity, from the main menu's media list)
 * with its grid, upload of one item to the teacher, search, rename and delete; the homework form
 * (HomeworkActivity: the page's bridge "homework" saves the form as a JPEG of the page and picks
 * photos through SelectPhotoActivity); SelectHomeworkActivity returns the picked homework.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeworkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        AppTestSupport.freshHomeworkList();
        // The media and storage permissions are granted to the application before any activity is
        // built, so every activity's permission check finds them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static HomeworkList homework() {
        return HomeworkList.getShareInstance(RuntimeEnvironment.getApplication());
    }

    /** A homework file as a received file is kept: in the homework folder and the list. */
    private static HomeworkList.HomeworkData seed(String name, String text) throws Exception {
        // addOrFindHome gives the entry for this name, and its full path is where the text is
        // written. Upload and rename checks later compare these bytes.
        HomeworkList.HomeworkData data = homework().addOrFindHome(name);
        Files.write(new File(data.getActualFileFullPath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** The grid's cell at this position, laid out anew. */
    private static View cell(GridView grid, int position) {
        // Runs pending main-looper work so that adapter changes are laid out. getChildAt counts
        // visible children, which match adapter positions here because the grid stays scrolled to
        // its first item.
        AppTestSupport.idle();
        return grid.getChildAt(position);
    }

    /**
     * The tests use index 0 as upload, 1 as delete and 2 as search.
     */
    private static View bottomButton(Activity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.lay_bottom)).getChildAt(index);
    }

    @Test
    public void homeworkAlbumFormAndUpload() throws Exception {
        // The FILE_PORT argument makes the teacher side accept uploaded files, which uploads()
        // then lists in arrival order.
        ClassroomSession session = new ClassroomSession(tmp.newFolder("teacher"), TeacherStandin.FILE_PORT);
        try {
            session.join(ClassroomSession.jsonCode("C01"));
            seed("lab report.docx", "report");
            seed("cells.pdf", "cells");
            MainMenu menu = session.menu;
            menu.findViewById(R.id.mainNavImage).performClick();
            // mainNavImage opens a popup window, and the homework button is looked up inside that
            // popup's content view.
            View homeworkButton = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.btn_homework);
            assertEquals(View.VISIBLE, homeworkButton.getVisibility());
            homeworkButton.performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(ShowHomeworkActivity.class.getName(), started.getComponent().getClassName());

            ShowHomeworkActivity activity = session.open(ShowHomeworkActivity.class, started);
            GridView grid = activity.findViewById(R.id.gridView);
            // One cell for each seeded file.
            assertEquals(2, grid.getAdapter().getCount());

            // Select the report and upload it: the teacher gets file#device#ip.
            activity.findViewById(gdut.bsx.share2.R.id.right).performClick();
            cell(grid, 0).performClick();
            View upload = bottomButton(activity, 0);
            upload.performClick();
            // The button is disabled as soon as it is clicked, before the upload has finished.
            assertFalse(upload.isEnabled());
            assertTrue(AppTestSupport.waitFor(() -> session.teacher.uploads().size() == 1, 5000));
            FileServer.Upload sent = session.teacher.uploads().get(0);
            // The upload's name is file#student#ip, for example "lab report.docx#Ann#" followed by
            // this device's address. The space in the file name is kept as is.
            assertEquals("lab report.docx#Ann#" + WifiUtils.getIPAddress(true), sent.name);
            assertEquals("report", new String(Files.readAllBytes(sent.file.toPath()), StandardCharsets.UTF_8));
            // UPLOAD_FINISH gives the button back a second later.
            assertTrue(AppTestSupport.waitFor(upload::isEnabled, 5000, 200));

            // A new homework form.
            activity.findViewById(R.id.add_homework).performClick();
            Intent form = shadowOf(activity).getNextStartedActivity();
            assertEquals(HomeworkActivity.class.getName(), form.getComponent().getClassName());
            // The same session is passed on, so the teacher already holds one upload. The form's
            // upload is therefore the second one.
            fillSaveAndUploadTheForm(session, session.open(HomeworkActivity.class, form));
        } finally {
            session.close();
        }
    }

    private void fillSaveAndUploadTheForm(ClassroomSession session, HomeworkActivity activity) throws Exception {
        WebView page = activity.findViewById(R.id.fragment_photo_page_web_view);
        // The form is the English page from the app's assets.
        assertEquals("file:///android_asset/homework_en.html", shadowOf(page).getLastLoadedUrl());

        // The page's photo box asks for a photo; the album's picker returns it.
        File photo = new File(ETGlobal.userImagePath(), "onion.jpg");
        // The two ids are the page elements the chosen photo and its caption belong to. They come
        // back unchanged in the setImage call.
        activity.showPhotoSelect("image1", "image1_text");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(HomeworkActivity.REQUEST_CODE_SELECT_IMAGE, pick.requestCode);
        Intent result = new Intent().putExtra("image_path", photo.getPath());
        // The picker's result carries the path as image_path. The activity then hands that path to
        // the page as JavaScript.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
        assertEquals("javascript:setImage('" + photo.getPath() + "','image1','image1_text')",
                shadowOf(page).getLastEvaluatedJavascript());

        // No renderer lays the page out here: give the page the size its content would have.
        page.setMinimumWidth(480);
        page.setMinimumHeight(900);
        // Save and upload, as the page calls it with the form's values.
        int before = homework().data().size();
        // The arguments are save type, student, school, teacher, subject, then two number strings,
        // a JSON array of photo paths, and two text fields. The asserts below show school,
        // department, imagePathList and whatYouLearn taken from them.
        activity.saveHomework(HomeworkActivity.SAVE_TYPE_UPLOAD, "Ann", "North School", "Han", "Biology", "3", "17",
                "[\"" + photo.getPath() + "\"]", "cells", "walls");
        // Runs the main-looper work of the save before the list is checked.
        AppTestSupport.idle();
        assertEquals(before + 1, homework().data().size());
        // The saved form is appended, so it sits at the old size.
        HomeworkList.HomeworkData saved = homework().data().get(before);
        assertEquals(HomeworkList.HomeworkType.STANDARD, saved.homeworkType);
        assertEquals("North School", saved.school);
        assertEquals("Biology", saved.department);
        assertEquals(photo.getPath(), saved.imagePathList.get(0));
        assertEquals("walls", saved.whatYouLearn);
        File jpeg = new File(saved.getPreviewImageFullPath());
        assertTrue(jpeg.isFile());
        // With inJustDecodeBounds set, decodeFile reads only the header, giving the MIME type and
        // size without decoding pixels.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // The height is the 900 given to the page, so the JPEG is the page drawn at that size.
        assertEquals(900, options.outHeight);
        // The teacher gets the page's JPEG as a homework picture.
        assertTrue(AppTestSupport.waitFor(() -> session.teacher.uploads().size() == 2, 5000));
        FileServer.Upload sent = session.teacher.uploads().get(1);
        // Unlike the album upload, the form adds a fourth part: name#Ann#ip#Picture.
        assertEquals(saved.getActualFileName() + "#Ann#" + WifiUtils.getIPAddress(true) + "#Picture", sent.name);
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(sent.file.toPath()));
    }

    @Test
    public void searchRenameDeleteAndUploadRules() throws Exception {
        // With no server address set, the upload later in this test cannot reach a teacher.
        MJApi.mServerIP = null;
        seed("Plant Cells.docx", "cells");
        seed("notes.pdf", "notes");
        seed("report.pdf", "report");
        seed("Notes-2.xlsx", "sheet");
        ActivityController<ShowHomeworkActivity> controller = Robolectric.buildActivity(ShowHomeworkActivity.class).setup();
        try {
            ShowHomeworkActivity activity = controller.get();
            GridView grid = activity.findViewById(R.id.gridView);
            TextView title = activity.findViewById(R.id.tx_title);
            View upload = bottomButton(activity, 0);

            // Upload needs exactly one selected item.
            upload.performClick();
            // Nothing is selected yet, so the one-file rule refuses the upload.
            assertEquals(activity.getString(R.string.str_you_can_upload_one_file_only), ShadowToast.getTextOfLatestToast());

            // Search: a case-insensitive part of the name without its extension.
            bottomButton(activity, 2).performClick();
            AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) search.findViewById(R.id.editTextDialogUserInput)).setText("NOTES");
            search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertEquals(2, grid.getAdapter().getCount());
            assertEquals(activity.getString(R.string.str_searching_for) + "NOTES", title.getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clear).getVisibility());

            // Delete the second found item: the right file goes, in the list and on disk.
            File sheet = new File(homework().data().get(3).getActualFileFullPath());
            activity.findViewById(gdut.bsx.share2.R.id.right).performClick();
            cell(grid, 1).performClick();
            bottomButton(activity, 1).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            assertFalse(sheet.exists());
            // Three entries remain, and only notes.pdf is still found.
            assertEquals(3, homework().data().size());
            assertEquals(1, grid.getAdapter().getCount());

            // Clearing the search shows all three entries again and restores the title.
            activity.findViewById(R.id.btn_clear).performClick();
            assertEquals(3, grid.getAdapter().getCount());
            assertEquals(activity.getString(R.string.homework), title.getText().toString());

            // Rename notes.pdf: empty, the same name and another file's name are refused.
            cell(grid, 1).findViewById(androidx.media.R.id.info).performClick();
            Dialog rename = ShadowDialog.getLatestDialog();
            EditText input = rename.findViewById(R.id.confirm_input);
            String[][] refused = {{"", "name_empty"}, {"notes", "name_same"}, {"report", "name_exists"}};
            for (String[] attempt : refused) {
                input.setText(attempt[0]);
                rename.findViewById(R.id.confirm_right).performClick();
                // The toast texts are looked up by resource name, so each refused attempt is
                // paired with its message.
                int id = activity.getResources().getIdentifier(attempt[1], "string", activity.getPackageName());
                assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast());
            }
            input.setText("summary");
            rename.findViewById(R.id.confirm_right).performClick();
            assertEquals(activity.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
            // The extension is kept, and the entry stays at index 1 with its contents intact.
            assertEquals("summary.pdf", homework().data().get(1).getActualFileName());
            assertEquals("notes", new String(Files.readAllBytes(new File(homework().data().get(1).getActualFileFullPath()).toPath()),
                    StandardCharsets.UTF_8));

            // Without a teacher the upload fails, says so, and the button comes back.
            activity.findViewById(gdut.bsx.share2.R.id.right).performClick();
            activity.findViewById(gdut.bsx.share2.R.id.right).performClick();
            // Cell 0 is Plant Cells.docx. With one item selected the upload passes the one-file
            // rule, and then fails to connect.
            cell(grid, 0).performClick();
            upload.performClick();
            String failed = activity.getString(R.string.str_not_connect_to_upload_server);
            assertTrue(AppTestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && upload.isEnabled(), 5000, 200));
        } finally {
            // The activity is torn down in finally so it is closed even when an assert fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void renamingDuringASearchRenamesTheFoundEntry() throws Exception {
        // Two entries are seeded: notes.pdf at index 0 and report.pdf at index 1.
        seed("notes.pdf", "notes");
        seed("report.pdf", "report");
        ActivityController<ShowHomeworkActivity> controller = Robolectric.buildActivity(ShowHomeworkActivity.class).setup();
        try {
            ShowHomeworkActivity activity = controller.get();
            GridView grid = activity.findViewById(R.id.gridView);
            bottomButton(activity, 2).performClick();
            AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) search.findViewById(R.id.editTextDialogUserInput)).setText("report");
            search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestSupport.idle();
            // The search leaves one cell, report.pdf, which sits at index 1 in the full list.
            assertEquals(1, grid.getAdapter().getCount());

            cell(grid, 0).findViewById(androidx.media.R.id.info).performClick();
            Dialog rename = ShadowDialog.getLatestDialog();
            ((EditText) rename.findViewById(R.id.confirm_input)).setText("final");
            rename.findViewById(R.id.confirm_right).performClick();
            // Cell 0 of the filtered grid maps to list index 1, so notes.pdf at index 0 is left
            // alone.
            assertEquals("notes.pdf", homework().data().get(0).getActualFileName());
            assertEquals("final.pdf", homework().data().get(1).getActualFileName());
            assertEquals("report", new String(Files.readAllBytes(new File(homework().data().get(1).getActualFileFullPath()).toPath()),
                    StandardCharsets.UTF_8));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aFormOpensForEditingAndAPickIsReturned() throws Exception {
        seed("notes.pdf", "notes");
        // A blank HomeworkData is appended as a form entry at index 1, after notes.pdf.
        HomeworkList.HomeworkData form = new HomeworkList.HomeworkData();
        homework().add(form);
        ActivityController<ShowHomeworkActivity> album = Robolectric.buildActivity(ShowHomeworkActivity.class).setup();
        try {
            // A tapped form opens in the form screen with its place in the list.
            cell(album.get().findViewById(R.id.gridView), 1).performClick();
            ShadowActivity.IntentForResult edit = shadowOf(album.get()).getNextStartedActivityForResult();
            assertEquals(HomeworkActivity.class.getName(), edit.intent.getComponent().getClassName());
            assertEquals(19224, edit.requestCode);
            // The intent carries the entry's position in the list under homework.index.
            assertEquals(1, edit.intent.getIntExtra("homework.index", -1));
        } finally {
            album.pause().stop().destroy();
        }

        ActivityController<SelectHomeworkActivity> select = Robolectric.buildActivity(SelectHomeworkActivity.class).setup();
        try {
            SelectHomeworkActivity activity = select.get();
            // Tapping a cell finishes the picker with RESULT_OK and the chosen entry as a
            // Serializable extra.
            cell(activity.findViewById(R.id.gridView), 0).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            HomeworkList.HomeworkData picked = (HomeworkList.HomeworkData)
                    shadowOf(activity).getResultIntent().getSerializableExtra("select.homework");
            assertEquals("notes.pdf", picked.getActualFileName());
        } finally {
            select.pause().stop().destroy();
        }
    }
}
