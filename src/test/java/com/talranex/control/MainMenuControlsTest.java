/*
 * Starts MainMenu through Robolectric activity controllers, clicks one control in each test, and
 * follows the dialog, popup or started Intent it produces, opening the target activity when the
 * test needs it. Every controller is recorded in opened so that tearDown can destroy all of them,
 * newest first, and then reset the static help flags that a test may have set. Permissions are
 * either granted up front through the shadow application or answered afterwards by
 * answerPermissions, which sends the system's result back to the menu.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.dialog.CreateUserDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: each control of the main menu (mainmenu_edu) reaches the first screen or
 * dialog of its job. The student list (textview_login_user) and the Wi-Fi button have their own
 * tests (StudentProfilesTest, WifiPickTest).
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuControlsTest {

    /**
     * Order matters: answerPermissions compares the requested permissions to this array as an
     * ordered list.
     */
    private static final String[] SCAN_PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES};

    /**
     * Controllers in the order they were opened; tearDown walks it backwards and the
     * settings-at-start test removes the first one itself.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private MainMenu menu;

    @Before
    public void setUp() {
        AppTestSupport.loopbackAndStorage();
    }

    @After
    public void tearDown() {
        // Newest first; MainMenu last, which closes the class connection (UDP 7777).
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Runs the lifecycle in the order the platform would: pause, then stop, then destroy.
            opened.get(i).pause().stop().destroy();
        }
        // Both flags are static, so they are cleared here so that one test's choice does not carry
        // over to the next.
        ETGlobal.sIsShowHelp = false;
        MainMenu.isShowManual = false;
    }

    private MainMenu startMenu() {
        // setup() runs create, start and resume, so the menu is on screen and clickable when it is
        // returned.
        ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
        opened.add(controller);
        menu = controller.get();
        AppTestSupport.idle();
        // Each call removes one queued Intent, so this loop empties the queue and later checks see
        // only the Intent from the clicked control.
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // the start's own storage-permission request is not the control's
        }
        return menu;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Built with the Intent the menu sent, so the opened screen gets the same extras.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        AppTestSupport.idle();
        return controller.get();
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
        // Idling after the click runs the work it posted, so the dialog or Intent is in place when
        // it is read.
        AppTestSupport.idle();
    }

    /** The zxing scanner was asked for, on the app's own capture screen, and it opens. */
    private void assertScannerOpens() {
        // Takes the next queued result request, which must be the scan; null means the scanner was
        // never started.
        ShadowActivity.IntentForResult scan = shadowOf(menu).getNextStartedActivityForResult();
        assertNotNull("no scanner started", scan);
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The default is true, so the check fails unless the extra is present and set to false.
        assertFalse(scan.intent.getBooleanExtra("BEEP_ENABLED", true));
        CustomCaptureActivity capture = open(CustomCaptureActivity.class, scan.intent);
        TextView status = capture.findViewById(R.id.zxing_status_view);
        assertEquals(capture.getString(R.string.str_scan_class_qrcode), status.getText().toString());
    }

    @Test
    public void cameraWithoutAClassAsksToScanTheClassCode() {
        AppTestSupport.student("Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
        startMenu();

        click(R.id.mainNavCamera);
        // The latest dialog is the question that the Camera button shows when no class has been
        // joined.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(menu.getString(R.string.str_confirm_to_start_scan_qr_code),
                shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        assertScannerOpens();
    }

    @Test
    public void scanAsksForAStudentThenForPermissionsThenScans() {
        // Storage was allowed at an earlier start; the camera not yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        startMenu();
        // No student exists yet, so the start itself shows a student form, and it is kept to
        // compare against.
        CreateUserDialog firstStart = (CreateUserDialog) ShadowDialog.getLatestDialog();
        click(R.id.mainNavHelp);
        // No student yet: the student form comes instead of the scanner.
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof CreateUserDialog && form.isShowing());
        // The Help button shows a second form of its own rather than bringing back the start's
        // form.
        assertNotSame(firstStart, form);
        assertEquals(View.GONE, form.findViewById(R.id.btn_close_pop).getVisibility());
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        AppTestSupport.student("Ann");
        click(R.id.mainNavHelp);
        // The system asks the user; the request is interrupted (empty answer): no scanner.
        answerPermissions(false);
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        // Again, and the user allows them.
        click(R.id.mainNavHelp);
        answerPermissions(true);
        assertScannerOpens();
    }

    @Test
    public void albumOpensTheMediaListThenThePhotos() {
        AppTestSupport.student("Ann");
        startMenu();
        click(R.id.mainNavImage);
        // The album choice opens as a popup window, not as a dialog, so it is read from the shadow
        // application.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View list = popup.getContentView();
        assertEquals(View.VISIBLE, list.findViewById(R.id.bntPhoto).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.bntVideo).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_homework).getVisibility());
        // The menu window is dimmed to half while the popup shows, and the check below expects it
        // back at 1 once a choice is made.
        assertEquals(0.5f, menu.getWindow().getAttributes().alpha, 0f);

        list.findViewById(R.id.bntPhoto).performClick();
        AppTestSupport.idle();
        assertFalse(popup.isShowing());
        assertEquals(1f, menu.getWindow().getAttributes().alpha, 0f);
        Intent photos = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowPhotoActivity.class.getName(), photos.getComponent().getClassName());
        // A bit test, since the Intent may carry other flags as well.
        assertTrue((photos.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        ShowPhotoActivity album = open(ShowPhotoActivity.class, photos);
        assertFalse(album.isFinishing());
    }

    @Test
    public void settingsOpenWithTheCameraAddress() {
        AppTestSupport.student("Ann");
        startMenu();
        click(R.id.mainNavSetting);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), settings.getComponent().getClassName());
        // No class joined yet: the camera's own access-point address.
        assertEquals(ETGlobal.getDefaultCameraIP(), settings.getStringExtra("RTSPIP"));
        MoreActivity more = open(MoreActivity.class, settings);
        assertFalse(more.isFinishing());
    }

    @Test
    public void manualShowsTwoSlidesAndTheHelpChoice() {
        AppTestSupport.student("Ann");
        startMenu();
        click(R.id.btn_manual);
        Intent manual = shadowOf(menu).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), manual.getComponent().getClassName());
        IntroActivity intro = open(IntroActivity.class, manual);
        ViewPager pager = intro.getPager();
        // Two pages: the main screen's help and the live view's help.
        assertEquals(2, pager.getAdapter().getCount());

        // First slide: the main screen's help picture and the "show at start" box.
        ImageView mainHelp = intro.findViewById(R.id.main_help_imageview);
        assertNotNull(mainHelp.getDrawable());
        CheckBox showAtStart = intro.findViewById(R.id.main_help_checkbox);
        assertFalse(showAtStart.isChecked());
        // The click both sets the static flag and saves it under the preference key that the next
        // test presets.
        showAtStart.performClick();
        assertTrue(ETGlobal.sIsShowHelp);
        assertTrue(intro.getSharedPreferences("UCamInfo", Context.MODE_PRIVATE)
                .getBoolean("com.talranex.show.help", false));

        // Second slide: the live view's help picture; Done closes the intro.
        button(intro, "NEXT").performClick();
        AppTestSupport.idle();
        assertEquals(1, pager.getCurrentItem());
        ImageView liveHelp = intro.findViewById(R.id.live_help_imageview);
        assertNotNull(liveHelp.getDrawable());
        // Done is found by its label, and the check that it is shown confirms it appears on the
        // last page.
        Button done = button(intro, intro.getString(R.string.app_intro_done_button));
        assertTrue(done.isShown());
        done.performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void withHelpAtStartTheStudentIsAskedOrShownAtStart() {
        // The EDU build opens no intro at start, so nothing waits for its result.
        RuntimeEnvironment.getApplication().getSharedPreferences("UCamInfo", Context.MODE_PRIVATE).edit()
                .putBoolean("com.talranex.show.help", true).commit();
        startMenu();
        // With no student saved, the start still asks for one even though help-at-start is on.
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form instanceof CreateUserDialog && form.isShowing());

        // Removed from opened so that tearDown does not destroy this menu a second time.
        opened.remove(0).pause().stop().destroy();
        AppTestSupport.student("Ann");
        startMenu();
        // A new start after a student exists shows that student's name instead of the form.
        assertEquals("Ann", ((TextView) menu.findViewById(R.id.textview_login_user)).getText().toString());
    }

    /** Answers the system's permission request for the scanner: allowed, or interrupted. */
    private void answerPermissions(boolean allow) {
        ShadowActivity.IntentForResult ask = shadowOf(menu).getNextStartedActivityForResult();
        // The action the platform uses when an activity asks for permissions, so it confirms a
        // request was made and not a scan.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.getAction());
        assertEquals(Arrays.asList(SCAN_PERMISSIONS),
                Arrays.asList(shadowOf(menu).getLastRequestedPermission().requestedPermissions));
        Intent answer = null;
        if (allow) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SCAN_PERMISSIONS);
            // Every entry is PERMISSION_GRANTED, one per requested permission, as the platform
            // returns it.
            int[] granted = new int[SCAN_PERMISSIONS.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", SCAN_PERMISSIONS)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted);
        }
        // Allowed gives RESULT_OK with names and grants; refused gives RESULT_CANCELED with null
        // data, the empty answer of an interrupted request.
        shadowOf(menu).receiveResult(ask.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        AppTestSupport.idle();
    }

    private static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // The text match is a case-insensitive substring, so "NEXT" also finds a button labelled
        // "Next".
        activity.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // Skips views that are not Buttons or are not visible, and returns the first one left;
            // if none is found, an AssertionError names the text.
            if (v instanceof Button && v.getVisibility() == View.VISIBLE) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
