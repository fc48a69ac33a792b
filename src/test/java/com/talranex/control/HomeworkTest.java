package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.model.HomeworkList;
import com.talranex.testing.AppTestSupport;
import com.talranex.testing.ClassroomSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.teacher.FileServer;
import standin.teacher.TeacherStandin;

/**
 * Job 16, homework: the homework album (ShowHomeworkActivity, from the main menu's media list)
 * with its grid, upload of one item to the teacher, search, rename and delete; the homework form
 * (HomeworkActivity: the page's bridge "homework" saves the form as a JPEG of the page and picks
 * photos through SelectPhotoActivity); SelectHomeworkActivity returns the picked homework.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeworkTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        ClassroomSession.freshHomeworkList();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static HomeworkList homework() {
        return HomeworkList.getShareInstance(RuntimeEnvironment.getApplication());
    }

    /** A homework file as a received file is kept: in the homework folder and the list. */
    private static HomeworkList.HomeworkData seed(String name, String text) throws Exception {
        HomeworkList.HomeworkData data = homework().addOrFindHome(name);
        Files.write(new File(data.getActualFileFullPath()).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return data;
    }

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static View bottomButton(Activity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.lay_bottom)).getChildAt(index);
    }

    @Test
    public void homeworkAlbumFormAndUpload() throws Exception {
        try (ClassroomSession session = ClassroomSession.join(tmp.newFolder("teacher"), TeacherStandin.FILE_PORT, "Ann")) {
            seed("lab report.docx", "report");
            seed("cells.pdf", "cells");
            MainMenu menu = session.menu.get();
            menu.findViewById(R.id.mainNavImage).performClick();
            View homeworkButton = latestPopup().getContentView().findViewById(R.id.btn_homework);
            assertEquals(View.VISIBLE, homeworkButton.getVisibility());
            homeworkButton.performClick();
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals(ShowHomeworkActivity.class.getName(), started.getComponent().getClassName());

            ActivityController<ShowHomeworkActivity> album = Robolectric.buildActivity(ShowHomeworkActivity.class, started).setup();
            try {
                ShowHomeworkActivity activity = album.get();
                GridView grid = activity.findViewById(R.id.gridView);
                assertEquals(2, grid.getAdapter().getCount());

                // Select the report and upload it: the teacher gets file#device#ip.
                activity.findViewById(gdut.bsx.share2.R.id.right).performClick();
                cell(grid, 0).performClick();
                View upload = bottomButton(activity, 0);
                upload.performClick();
                assertFalse(upload.isEnabled());
                assertTrue(AppTestSupport.waitFor(() -> session.teacher.uploads().size() == 1, 5000));
                FileServer.Upload sent = session.teacher.uploads().get(0);
                assertEquals("lab report.docx#Ann#" + WifiUtils.getIPAddress(true), sent.name);
                assertEquals("report", new String(Files.readAllBytes(sent.file.toPath()), StandardCharsets.UTF_8));
                assertTrue(AppTestSupport.waitFor(() -> {
                    shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
                    return upload.isEnabled();
                }, 5000));

                // A new homework form.
                activity.findViewById(R.id.add_homework).performClick();
                Intent form = shadowOf(activity).getNextStartedActivity();
                assertEquals(HomeworkActivity.class.getName(), form.getComponent().getClassName());
                fillAndSaveTheForm(form);
            } finally {
                album.pause().stop().destroy();
            }
        }
    }

    private static android.widget.PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void fillAndSaveTheForm(Intent form) throws Exception {
        ActivityController<HomeworkActivity> controller = Robolectric.buildActivity(HomeworkActivity.class, form).setup();
        try {
            HomeworkActivity activity = controller.get();
            WebView page = activity.findViewById(R.id.fragment_photo_page_web_view);
            assertEquals("file:///android_asset/homework_en.html", shadowOf(page).getLastLoadedUrl());

            // The page's photo box asks for a photo; the album's picker returns it.
            File photo = new File(ETGlobal.userImagePath(), "onion.jpg");
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            activity.showPhotoSelect("image1", "image1_text");
            ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(SelectPhotoActivity.class.getName(), pick.intent.getComponent().getClassName());
            assertEquals(HomeworkActivity.REQUEST_CODE_SELECT_IMAGE, pick.requestCode);
            Intent result = new Intent().putExtra("image_path", photo.getPath());
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
            assertEquals("javascript:setImage('" + photo.getPath() + "','image1','image1_text')",
                    shadowOf(page).getLastLoadedUrl());

            // No renderer lays the page out here: give the page the size its content would have.
            page.setMinimumWidth(480);
            page.setMinimumHeight(900);
            // Save, as the page calls it with the form's values.
            int before = homework().data().size();
            activity.saveHomework(HomeworkActivity.SAVE_TYPE_SAVE, "Ann", "North School", "Han", "Biology", "3", "17",
                    "[\"" + photo.getPath() + "\"]", "cells", "walls");
            AppTestSupport.idle();
            assertEquals(before + 1, homework().data().size());
            HomeworkList.HomeworkData saved = homework().data().get(before);
            assertEquals(HomeworkList.HomeworkType.STANDARD, saved.homeworkType);
            assertEquals("North School", saved.school);
            assertEquals("Biology", saved.department);
            assertEquals(photo.getPath(), saved.imagePathList.get(0));
            assertEquals("walls", saved.whatYouLearn);
            File jpeg = new File(saved.getPreviewImageFullPath());
            assertTrue(jpeg.isFile());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(jpeg.getPath(), options);
            assertEquals("image/jpeg", options.outMimeType);
            assertEquals(900, options.outHeight);
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
