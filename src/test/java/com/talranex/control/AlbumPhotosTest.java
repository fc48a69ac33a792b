/*
 * Drives the album screens under Robolectric. setUp installs a fake media store as the gallery and
 * writes three identical 64x48 pictures into the album folder. Each test opens its screens through
 * open, which records every controller so that tearDown can pause, stop and destroy them. tearDown
 * also clears the MJApi addresses that the upload tests set. Touch helpers (tap, pinch, touch)
 * post gestures and advance the main looper between events, and the receiver classes listen on
 * their own loopback addresses to capture uploads.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.talranex.control.AlbumScreens.button;
import static com.talranex.control.AlbumScreens.cell;
import static com.talranex.control.AlbumScreens.confirm;
import static com.talranex.control.AlbumScreens.names;
import static com.talranex.control.AlbumScreens.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.squareup.picasso.PicassoProvider;
import com.calravex.hplayer.util.PathUtil;
import com.talranex.app.ETGlobal;
import com.talranex.common.image.PhotoView;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.tools.ThreadManager;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.dialog.ConfirmDialog;

import org.junit.After;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.camera.TestPicture;
import standin.teacher.FileServer;

/**
 * The album's photos, from ShowPhotoActivity as the main menu opens it (no extras): the
 * grid, the full-screen viewer, rename, delete (with the gallery's consent from Android R on),
 * export, share, search, and the upload to the camera box or to the teacher as homework.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPhotosTest {

    // ShowPhotoActivity's bottom button tags
    private static final int EXPORT = 4;
    private static final int DELETE = 5;
    private static final int SHARE = 7;
    private static final int SEARCH = 8;
    /**
     * Passed to AlbumScreens.button with the activity to pick the bottom button that carries this
     * tag.
     */
    private static final int UPLOAD = 12;
    // ShowPhotoFullActivity's
    private static final int FULL_PREVIOUS = 2;
    private static final int FULL_NEXT = 3;
    private static final int FULL_EXPORT = 4;
    private static final int FULL_DELETE = 5;
    private static final int FULL_SHARE = 8;
    private static final String BOX = "127.0.0.2";
    /**
     * Each upload target gets its own loopback address, so its server port cannot collide with
     * listeners on 127.0.0.1.
     */
    private static final String TEACHER = "127.0.0.5";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so tests can look up exported entries and the consent requests the app makes.
     */
    private FakeMediaStore gallery;
    /**
     * Read only after the support calls above; every photo path and file assertion is built from
     * it.
     */
    private String album;
    /**
     * Every controller the test started, so tearDown can take each one through its lifecycle.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.filesUnderExternalStorage();
        AppTestSupport.student("Ann");
        // The system starts the manifest's PicassoProvider (Picasso.get() needs it); Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.rendaren.kopa_wifi_edu.com.squareup.picasso");
        // Backed by a temporary folder, so exported gallery files go away with the test.
        gallery = FakeMediaStore.install(tmp.newFolder("gallery"));
        album = ETGlobal.userImagePath();
        // All three files get the same bytes, so tests tell them apart by name only.
        photo("apple.jpg");
        photo("banana.jpg");
        photo("cherry.jpg");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Takes the activities down in lifecycle order, so a screen opened by one test cannot
            // outlive that test.
            c.pause().stop().destroy();
        }
        // Static fields set by the upload tests, cleared so later tests see no camera box or
        // teacher address.
        MJApi.mRTSPIP = null;
        MJApi.mServerIP = null;
    }

    private File photo(String name) throws IOException {
        File f = new File(album, name);
        Files.write(f.toPath(), TestPicture.jpeg(64, 48, 0));
        return f;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist on
        // return.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** As MainMenu.goToPhotoBrowser starts it; waits for the grid to show count photos. */
    private ShowPhotoActivity openAlbum(int count) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ShowPhotoActivity activity = open(ShowPhotoActivity.class, intent);
        // Polled for up to 5 s rather than checked once, because the grid may fill after setup
        // returns.
        assertTrue(AppTestSupport.waitFor(() -> shown(activity) == count, 5000));
        return activity;
    }

    private static void select(Activity a, String... names) {
        // The first click on this button enters selection mode; each cell click after that toggles
        // its photo.
        a.findViewById(R.id.right).performClick();
        for (String n : names) {
            cell(a, n).performClick();
        }
    }

    /** Where the app's photos go in the gallery. */
    private static String galleryFolder() {
        return "Pictures/" + PathUtil.getAppName() + "/";
    }

    private static ConfirmDialog typeAndConfirm(ConfirmDialog d, String text) {
        ((EditText) d.findViewById(R.id.confirm_input)).setText(text);
        // The same dialog instance is reused between attempts, which is how a test sees that a
        // refusal leaves it open.
        d.findViewById(R.id.confirm_right).performClick();
        // Runs pending main-looper work, so the toast and any dismissal are visible on return.
        AppTestSupport.idle();
        return d;
    }

    private static View popupButton(int id) {
        // The upload button shows a popup window; its buttons are found through the latest one
        // Robolectric saw.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** A file in the app's own storage: the FileProvider Uri of the share. */
    private static void assertSharedFile(Uri uri, String name) {
        assertEquals("com.rendaren.kopa_wifi_edu.fileprovider", uri.getAuthority());
        // Checks only the path's suffix, so it holds whatever root the provider maps the album to.
        assertTrue(uri.getPath(), uri.getPath().endsWith("/Photo/" + name));
    }

    @Test
    public void listsThePhotosNewestNameFirstAndOpensOneFullScreen() {
        ShowPhotoActivity activity = openAlbum(3);
        // Three files written in the same moment are listed by name, descending.
        assertEquals(List.of("cherry.jpg", "banana.jpg", "apple.jpg"), names(activity));
        TextView info = cell(activity, "banana.jpg").findViewById(R.id.info);
        // The info text's last line is the file size formatted by FileManager.sizeAddUnit.
        assertTrue(info.getText().toString().endsWith("\n" + com.calravex.hplayer.util.FileManager.sizeAddUnit(
                new File(album, "banana.jpg").length())));

        cell(activity, "banana.jpg").performClick();
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ShowPhotoActivity.REQUEST_CODE_SELECT_IMAGE, next.requestCode);
        assertEquals(ShowPhotoFullActivity.class.getName(), next.intent.getComponent().getClassName());
        // The viewer receives the absolute path in the "url" extra and works out its own position
        // from it.
        assertEquals(new File(album, "banana.jpg").getAbsolutePath(), next.intent.getStringExtra("url"));

        ShowPhotoFullActivity full = open(ShowPhotoFullActivity.class, next.intent);
        TextView guide = full.findViewById(R.id.tx_guide);
        // Banana is second of the three in the descending list, hence "2 of 3".
        assertEquals("2 of 3", guide.getText().toString());
        ViewGroup pages = full.findViewById(R.id.vp_photos);
        assertTrue(pages.getChildCount() > 0);
        for (int i = 0; i < pages.getChildCount(); i++) {
            Bitmap shown = ((BitmapDrawable) ((PhotoView) pages.getChildAt(i)).getDrawable()).getBitmap();
            // Each page checks for a width of 64, the width of the written pictures.
            assertEquals(64, shown.getWidth());
        }
        button(full, FULL_NEXT).performClick();
        AppTestSupport.idle();
        assertEquals("3 of 3", guide.getText().toString());
        button(full, FULL_NEXT).performClick();
        AppTestSupport.idle();
        // Next at the last photo stays at "3 of 3" rather than wrapping to the first.
        assertEquals("3 of 3", guide.getText().toString());
        button(full, FULL_PREVIOUS).performClick();
        button(full, FULL_PREVIOUS).performClick();
        AppTestSupport.idle();
        // Two steps back from 3 reach 1, which in the viewer's order is cherry.
        assertEquals("1 of 3", guide.getText().toString());

        // export: a copy of the shown photo (cherry) in the gallery
        button(full, FULL_EXPORT).performClick();
        confirm();
        FakeMediaStore.Entry exported = gallery.find("cherry.jpg");
        assertNotNull(exported);
        assertEquals(galleryFolder(), exported.relativePath);
        assertFalse(exported.pending);
        // The export copies the whole file: the gallery copy has the album file's length.
        assertEquals(new File(album, "cherry.jpg").length(), exported.data.length());

        // share: one content Uri of the app's FileProvider
        button(full, FULL_SHARE).performClick();
        Intent chooser = shadowOf(full).getNextStartedActivity();
        // The share goes through a chooser, so the actual send intent is read from its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSharedFile(send.getParcelableExtra(Intent.EXTRA_STREAM), "cherry.jpg");

        // delete: the file goes, the viewer shows the next photo
        button(full, FULL_DELETE).performClick();
        confirm();
        assertFalse(new File(album, "cherry.jpg").exists());
        // Deleting at position 1 of 3 leaves two photos, and the viewer stays at position 1.
        assertEquals("1 of 2", guide.getText().toString());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());

        // back in the album, the folder is read again
        full.findViewById(R.id.btn_album).performClick();
        assertTrue(full.isFinishing());
        // Returns the result the album started the viewer for; that reply makes the album reload
        // its folder.
        shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
        assertTrue(AppTestSupport.waitFor(() -> names(activity).equals(List.of("banana.jpg", "apple.jpg")), 5000));
    }

    @Test
    public void fullScreenATapHidesTheBannersAndDeletingTheGallerysPhotoWaitsForConsent() {
        // An entry for banana that the app did not create, so deleting it needs the user's
        // consent.
        FakeMediaStore.Entry foreign = gallery.addForeign("banana.jpg", galleryFolder());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoFullActivity.class);
        intent.putExtra("url", new File(album, "banana.jpg").getAbsolutePath());
        ShowPhotoFullActivity full = open(ShowPhotoFullActivity.class, intent);
        View bottom = full.findViewById(R.id.lay_bottom);
        View top = full.findViewById(R.id.lay_top_banner);
        PhotoView page = shownPage(full.findViewById(R.id.vp_photos));
        // One tap hides both banners; the second tap brings them back.
        tap(page);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        tap(page);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        TextView guide = full.findViewById(R.id.tx_guide);
        button(full, FULL_DELETE).performClick();
        confirm();
        assertTrue(new File(album, "banana.jpg").exists());
        // Request code 100 identifies the consent prompt when its result comes back.
        assertEquals(100, shadowOf(full).getLastIntentSenderRequest().requestCode);
        assertEquals(foreign.id, android.content.ContentUris.parseId(gallery.consentAsked.get(0)));
        // Until consent is given the file stays and the viewer still counts 3.
        assertEquals("2 of 3", guide.getText().toString());
        shadowOf(full).callOnActivityResult(100, Activity.RESULT_OK, null);
        assertFalse(new File(album, "banana.jpg").exists());
        // After consent: cherry, banana, apple becomes cherry, apple, and position 2 now shows
        // apple.
        assertEquals("2 of 2", guide.getText().toString());
    }

    @Test
    public void fullScreenAPinchZoomsThePhotoAndASwipeTurnsThePage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoFullActivity.class);
        intent.putExtra("url", new File(album, "banana.jpg").getAbsolutePath());
        ShowPhotoFullActivity full = open(ShowPhotoFullActivity.class, intent);
        TextView guide = full.findViewById(R.id.tx_guide);
        ViewGroup pages = full.findViewById(R.id.vp_photos);
        PhotoView page = shownPage(pages);
        // The scale of the fitted photo, used as the baseline for the zoom checks.
        float fitted = scale(page);
        float x = pages.getWidth() / 2f;
        float y = pages.getHeight() / 2f;
        // two fingers side by side move apart: the photo zooms, the page stays
        pinch(pages, x, y, 90, 155);
        assertEquals("2 of 3", guide.getText().toString());
        assertTrue(scale(page) > fitted * 1.2f);
        for (int i = 0; i < 3; i++) {
            // Each of these pinches shrinks the spacing from 310 px to 180 px; three are enough to
            // reach the fitted size.
            pinch(pages, x, y, 155, 90);
        }
        // The test expects the scale to stop at the fitted value rather than go below it.
        assertEquals(fitted, scale(page), 0.001f);
        // at the fitted size one finger swipes to the next photo
        touch(pages, MotionEvent.ACTION_DOWN, x + 100, y);
        touch(pages, MotionEvent.ACTION_MOVE, x, y);
        touch(pages, MotionEvent.ACTION_MOVE, x - 100, y);
        touch(pages, MotionEvent.ACTION_UP, x - 100, y);
        assertEquals("3 of 3", guide.getText().toString());
    }

    private static PhotoView shownPage(ViewGroup pages) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            // The page on screen is the one whose left edge equals the pager's current scroll
            // offset.
            if (pages.getChildAt(i).getLeft() == pages.getScrollX()) {
                return (PhotoView) pages.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    private static float scale(PhotoView page) {
        float[] m = new float[9];
        page.getImageMatrix().getValues(m);
        // The matrix's x scale serves as the zoom level; the pictures are scaled evenly, so x
        // alone is enough.
        return m[android.graphics.Matrix.MSCALE_X];
    }

    /** Two fingers at x -/+ from, moving to x -/+ to in two steps. */
    private static void pinch(ViewGroup v, float x, float y, float from, float to) {
        // The midpoint gives each pinch two move steps; for 90 to 155 it is 122.5.
        float mid = (from + to) / 2;
        touch(v, MotionEvent.ACTION_DOWN, x - from, y);
        // The pointer index (1) goes into the action's index bits, marking the second finger's
        // down.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - from, y, x + from, y);
        touch(v, MotionEvent.ACTION_MOVE, x - mid, y, x + mid, y);
        touch(v, MotionEvent.ACTION_MOVE, x - to, y, x + to, y);
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - to, y, x + to, y);
        // The last event carries only the first finger, after the second finger has been lifted.
        touch(v, MotionEvent.ACTION_UP, x - to, y);
    }

    /**
     * Set on each ACTION_DOWN and reused by the following events, so all events of one gesture
     * share its down time.
     */
    private static long downTime;

    /** One touch event, a finger at each x, y pair, 20 ms after the one before. */
    private static void touch(ViewGroup v, int action, float... xy) {
        // Each x, y pair in the arguments is one finger, so n is half their count.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the fingers' order, which keeps each finger's id stable across a
            // gesture's events.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = android.os.SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Zero meta state, buttons, device, edge flags, source and flags; precision 1 in both
        // axes.
        MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool after dispatch, so it must not be kept past this line.
        e.recycle();
        // Moves the main looper's clock 20 ms, so gesture timing and velocity look like a real
        // hand.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private static void tap(View v) {
        long t = android.os.SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Lets 500 ms pass, longer than the platform's double-tap timeout, so the tap counts as a
        // single tap and the next tap is not taken as its pair.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    @Test
    public void renameRefusesAnEmptySameOrTakenNameAndKeepsTheFolderAndExtension() throws IOException {
        // A copy of apple's bytes, to prove that offering the taken name does not overwrite that
        // file.
        byte[] apple = Files.readAllBytes(new File(album, "apple.jpg").toPath());
        ShowPhotoActivity activity = openAlbum(3);
        // A click on a cell's info text opens the rename dialog.
        cell(activity, "banana.jpg").findViewById(R.id.info).performClick();
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The prompt names the photo without its extension.
        assertEquals("Enter a new name for banana", ((TextView) dialog.findViewById(R.id.confirm_message)).getText().toString());

        typeAndConfirm(dialog, "");
        assertEquals(activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        typeAndConfirm(dialog, "banana");
        assertEquals(activity.getString(R.string.name_same), ShadowToast.getTextOfLatestToast());
        typeAndConfirm(dialog, "apple");
        assertEquals(activity.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        // After the three refused names the dialog is still open, and both files are unchanged.
        assertTrue(dialog.isShowing());
        assertTrue(new File(album, "banana.jpg").exists());
        assertArrayEquals(apple, Files.readAllBytes(new File(album, "apple.jpg").toPath()));

        // "date" becomes date.jpg: the extension and the folder are kept.
        typeAndConfirm(dialog, "date");
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(album, "banana.jpg").exists());
        assertTrue(new File(album, "date.jpg").exists());
        // date.jpg sits in banana's slot rather than being sorted first, so the grid updates in
        // place after a rename.
        assertEquals(List.of("cherry.jpg", "date.jpg", "apple.jpg"), names(activity));
    }

    @Test
    public void deleteRemovesTheSelectionAndAsksConsentForGalleryEntriesOfOthers() throws InterruptedException {
        FakeMediaStore.Entry foreign = gallery.addForeign("banana.jpg", galleryFolder());
        // The file thread is still busy with an album screen opened just before: this one has no
        // video list yet while its photos are selected and deleted.
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the file thread for up to 20 s, until the latch below is counted down.
        ThreadManager.getFile().execute(() -> {
            try {
                busy.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        try {
            ShowPhotoActivity activity = openAlbum(3);
            select(activity, "apple.jpg");
            activity.findViewById(R.id.right).performClick();
            // A second click on this button leaves selection mode, and the button shows as not
            // selected.
            assertFalse(activity.findViewById(R.id.right).isSelected());

            select(activity, "apple.jpg", "banana.jpg");
            button(activity, DELETE).performClick();
            confirm();
            // Apple has no gallery entry of another app, so it goes at once.
            assertFalse(new File(album, "apple.jpg").exists());
            assertEquals(activity.getString(R.string.show_photo_delete_success), ShadowToast.getTextOfLatestToast());
            // the gallery's entry waits for the user's consent (Android R and later), and so does its file
            assertTrue(new File(album, "banana.jpg").exists());
            // Banana's cell stays while its consent is pending.
            assertEquals(List.of("cherry.jpg", "banana.jpg"), names(activity));
            ShadowActivity.IntentSenderRequest consent = shadowOf(activity).getLastIntentSenderRequest();
            assertEquals(100, consent.requestCode);
            assertEquals(1, gallery.consentAsked.size());
            assertEquals(foreign.id, android.content.ContentUris.parseId(gallery.consentAsked.get(0)));

            // refused: file and cell stay
            shadowOf(activity).callOnActivityResult(100, Activity.RESULT_CANCELED, null);
            assertTrue(new File(album, "banana.jpg").exists());
            assertEquals(List.of("cherry.jpg", "banana.jpg"), names(activity));
            // Even a refused consent ends selection mode.
            assertFalse(activity.findViewById(R.id.right).isSelected());

            select(activity, "banana.jpg");
            button(activity, DELETE).performClick();
            confirm();
            shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, null);
            assertFalse(new File(album, "banana.jpg").exists());
            assertEquals(List.of("cherry.jpg"), names(activity));
            assertFalse(activity.findViewById(R.id.right).isSelected());
        } finally {
            // Released in finally, so an assertion failure does not leave the file thread blocked
            // for the next test.
            busy.countDown();
        }
    }

    @Test
    public void sharesAndExportsTheSelectionAndSearchesByName() {
        ShowPhotoActivity activity = openAlbum(3);
        select(activity, "apple.jpg", "cherry.jpg");
        button(activity, SHARE).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two selected photos are sent as one multiple-send intent.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertSharedFile(uris.get(0), "apple.jpg");
        // The test expects apple's Uri before cherry's.
        assertSharedFile(uris.get(1), "cherry.jpg");

        button(activity, EXPORT).performClick();
        confirm();
        assertNotNull(gallery.find("apple.jpg"));
        assertNotNull(gallery.find("cherry.jpg"));
        // Only the selection is exported; banana gets no gallery entry.
        assertNull(gallery.find("banana.jpg"));

        button(activity, SEARCH).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.editTextDialogUserInput)).setText("ERR");
        confirm();
        // "ERR" matches only "cherry", so the search ignores case.
        assertEquals(List.of("cherry.jpg"), names(activity));
        assertEquals(activity.getString(R.string.str_searching_for) + "ERR",
                ((TextView) activity.findViewById(R.id.tx_title)).getText().toString());
        View clear = activity.findViewById(R.id.btn_clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals(List.of("cherry.jpg", "banana.jpg", "apple.jpg"), names(activity));
        // The clear button shows only during a search; clearing brings back the full list.
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void uploadsExactlyOnePhotoToTheCameraBoxOnBothPorts() throws Exception {
        // the box on a loopback address of its own, clear of the camera stand-ins on 127.0.0.1
        try (Receiver box8080 = new Receiver(BOX, 8080); Receiver box80 = new Receiver(BOX, 80)) {
            // A known camera box address is what makes the app offer the box upload at all.
            MJApi.mRTSPIP = BOX;
            ShowPhotoActivity activity = openAlbum(3);
            button(activity, UPLOAD).performClick();
            popupButton(R.id.bntPhoto).performClick();
            // With no photo selected the upload is refused and the app shows a toast.
            assertEquals(activity.getString(R.string.str_you_can_upload_one_file_only), ShadowToast.getTextOfLatestToast());

            select(activity, "banana.jpg");
            button(activity, UPLOAD).performClick();
            assertEquals(activity.getString(R.string.upload_to_ao), ((TextView) popupButton(R.id.bntPhoto)).getText().toString());
            popupButton(R.id.bntPhoto).performClick();
            // One selected photo gives exactly one request on each port.
            assertTrue(AppTestSupport.waitFor(() -> box8080.requests.size() == 1 && box80.requests.size() == 1, 10000));
            byte[] banana = Files.readAllBytes(new File(album, "banana.jpg").toPath());
            for (Receiver box : new Receiver[]{box8080, box80}) {
                String request = box.requests.get(0);
                assertTrue(request, request.startsWith("POST /cgi-bin/uploadimage_cgi?user=admin&pwd="));
                assertTrue(request.contains("Content-Disposition: form-data; name=\"file\"; filename=\"banana.jpg\""));
                // The body compares byte for byte, since ISO-8859-1 maps each byte to one
                // character.
                assertTrue(request.contains(new String(banana, StandardCharsets.ISO_8859_1)));
            }
            assertTrue(AppTestSupport.waitFor(() -> "banana.jpg uploaded".equals(ShadowToast.getTextOfLatestToast()), 5000));
        }
    }

    @Test
    public void uploadsExactlyOnePhotoToTheTeacherAsHomework() throws Exception {
        // the teacher's PC on a loopback address of its own, clear of teacher stand-ins on 127.0.0.1
        FileServer teacher = new FileServer(TEACHER, 5159, tmp.newFolder("teacher"));
        teacher.start();
        try {
            MJApi.mServerIP = TEACHER;
            ShowPhotoActivity activity = openAlbum(3);
            button(activity, UPLOAD).performClick();
            // no camera box known: only the teacher is offered
            assertEquals(View.GONE, popupButton(R.id.bntPhoto).getVisibility());
            popupButton(R.id.btn_homework).performClick();
            assertEquals(activity.getString(R.string.str_you_can_upload_one_file_only), ShadowToast.getTextOfLatestToast());

            select(activity, "apple.jpg", "cherry.jpg");
            button(activity, UPLOAD).performClick();
            popupButton(R.id.btn_homework).performClick();
            // Two selected photos are refused with the same toast as none.
            assertEquals(activity.getString(R.string.str_you_can_upload_one_file_only), ShadowToast.getTextOfLatestToast());

            // In selection mode this click deselects cherry, leaving apple as the only choice.
            cell(activity, "cherry.jpg").performClick();
            button(activity, UPLOAD).performClick();
            popupButton(R.id.btn_homework).performClick();
            assertTrue(AppTestSupport.waitFor(() -> teacher.uploads().size() == 1, 10000));
            FileServer.Upload upload = teacher.uploads().get(0);
            assertTrue(upload.name, upload.name.startsWith("apple.jpg#" + MJApi.mDeviceName + "#"));
            // The uploaded name joins the file name and the device name with "#" and ends in
            // "#Picture".
            assertTrue(upload.name.endsWith("#Picture"));
            assertArrayEquals(Files.readAllBytes(new File(album, "apple.jpg").toPath()), Files.readAllBytes(upload.file.toPath()));
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            teacher.stop();
        }
    }

    @Test
    public void thePhotoPickerReturnsTheConfirmedPhoto() {
        SelectPhotoActivity picker = open(SelectPhotoActivity.class, new Intent(RuntimeEnvironment.getApplication(), SelectPhotoActivity.class));
        assertTrue(AppTestSupport.waitFor(() -> shown(picker) == 3, 5000));
        assertEquals(View.GONE, picker.findViewById(R.id.lay_bottom).getVisibility());
        // The picker has no selection mode, so neither the bottom bar nor the select button shows.
        assertEquals(View.GONE, picker.findViewById(R.id.right).getVisibility());

        cell(picker, "banana.jpg").performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Upload banana.jpg now?", ((TextView) ask.findViewById(R.id.confirm_message)).getText().toString());
        // The left button cancels: the dialog closes and the picker stays open.
        ask.findViewById(R.id.confirm_left).performClick();
        assertFalse(ask.isShowing());
        assertFalse(picker.isFinishing());

        cell(picker, "banana.jpg").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_right).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen photo's absolute path comes back in the "image_path" extra.
        assertEquals(new File(album, "banana.jpg").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("image_path"));
    }

    @Test
    public void theSinglePhotoViewerExportsIntoTheAlbumAndShares() throws IOException {
        File homework = new File(ETGlobal.userHomeworkPath(), "sheet.png");
        Files.write(homework.toPath(), TestPicture.jpeg(32, 32, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowPhotoSimpleActivity.class);
        intent.putExtra("url", homework.getAbsolutePath());
        ShowPhotoSimpleActivity viewer = open(ShowPhotoSimpleActivity.class, intent);

        // The same tag as EXPORT: the viewer's export copies the photo into the album and into the
        // gallery.
        button(viewer, 4).performClick();
        confirm();
        File copy = new File(album, "sheet.png");
        assertArrayEquals(Files.readAllBytes(homework.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(galleryFolder(), gallery.find("sheet.png").relativePath);
        assertEquals(activityString(viewer, R.string.show_photo_export_success), ShadowToast.getTextOfLatestToast());

        // The same tag as FULL_SHARE: the shared Uri points at the file in the homework folder,
        // not the album copy.
        button(viewer, 8).performClick();
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath().endsWith("/Homework/sheet.png"));
    }

    private static String activityString(Activity a, int id) {
        return a.getString(id);
    }

    /** A camera box's upload CGI: keeps each request (head and body) and answers "ok". */
    static final class Receiver implements AutoCloseable {
        /**
         * Filled by the server thread and read by the test thread, so a copy-on-write list is
         * used.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final ServerSocket server;

        Receiver(String host, int port) throws IOException {
            server = new ServerSocket();
            // Set before bind, so a port held in TIME_WAIT from an earlier test can be bound
            // again.
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port));
            Thread t = new Thread(this::serve, "test-box-" + port);
            // A daemon thread, so a receiver that is never closed cannot keep the JVM running.
            t.setDaemon(true);
            t.start();
        }

        private void serve() {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000);
                    InputStream in = s.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads the head one byte at a time up to the blank line, leaving the body
                    // unread in the stream.
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.append((char) in.read());
                    }
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    // Case-insensitive Content-Length; with no such header the body is taken as
                    // empty.
                    byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
                    new java.io.DataInputStream(in).readFully(body);
                    requests.add(head + new String(body, StandardCharsets.ISO_8859_1));
                    OutputStream out = s.getOutputStream();
                    // A fixed answer with Connection: close, so the client reads two bytes and
                    // ends the exchange.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing makes the pending accept throw; the loop then sees the socket closed and
            // ends.
            server.close();
        }
    }
}
