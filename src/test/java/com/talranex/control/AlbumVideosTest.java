/*
 * Drives the album's Videos tab and the video screen under Robolectric against three small files
 * in the student's video folder, with a fake media store and one decodable frame, for lecture.mp4
 * only. Each test opens its activity through open(), which waits for lecture's thumbnail before
 * returning, so the grid is filled before names() measures and reads it. The helpers rename a cell
 * through its ConfirmDialog, check the intent sent to the player, and list the export folder.
 * Every controller built is kept in opened and destroyed after the test.
 */
package com.talranex.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.talranex.control.AlbumScreens.button;
import static com.talranex.control.AlbumScreens.cell;
import static com.talranex.control.AlbumScreens.confirm;
import static com.talranex.control.AlbumScreens.names;
import static com.talranex.control.AlbumScreens.shown;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calravex.hplayer.ui.activity.PlayerActivity;
import com.calravex.hplayer.util.PathUtil;
import com.google.android.material.tabs.TabLayout;
import com.rendaren.ipc.R;
import com.squareup.picasso.PicassoProvider;
import com.talranex.app.ETGlobal;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Videos: the album's Videos tab (ShowPhotoActivity) and the video screen
 * (ShowVideoActivity) list the student's videos with thumbnails, rename, export, delete and
 * search them, and hand a tapped video to the player (PlayerActivity: "playUrl", "name").
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumVideosTest {

    // ShowPhotoActivity's bottom button tags
    private static final int EXPORT = 4;
    /**
     * button() matches these with Integer.equals against each bottom-bar child's tag, so a value
     * the screen does not use fails with "no button".
     */
    private static final int DELETE = 5;
    private static final int SHARE = 7;
    private static final int UPLOAD = 12;
    // ShowVideoActivity's
    private static final int VIDEO_EXPORT = 4;
    /**
     * Tags are looked up only in the given activity's bottom bar, so VIDEO_SEARCH sharing 7 with
     * the album's SHARE does not clash.
     */
    private static final int VIDEO_DELETE = 5;
    private static final int VIDEO_SEARCH = 7;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * An entry added with addForeign makes deleting that video wait for the user's consent, as the
     * second test shows.
     */
    private FakeMediaStore gallery;
    private String videos;
    /**
     * Exports land here; exported() treats a missing folder as empty.
     */
    private File exports;
    /**
     * Filled by open() so tearDown can take every activity down.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student("Ann");
        // The system starts the manifest's PicassoProvider (the thumbnails need it); Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.rendaren.kopa_wifi_edu.com.squareup.picasso");
        // Installed before any activity opens, so the screens see the fake store from their first
        // query.
        gallery = FakeMediaStore.install(tmp.newFolder("gallery"));
        videos = ETGlobal.userVideoPath();
        // The contents are plain text, not video, so only lecture, which gets a shadow frame
        // below, can yield a thumbnail.
        video("clip_a.mp4");
        video("clip_b.mp4");
        video("lecture.mp4");
        // a frame to make lecture's thumbnail from (the app asks for time -1: any frame)
        ShadowMediaMetadataRetriever.addFrame(new File(videos, "lecture.mp4").getPath(), -1,
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        // Under the public DCIM directory, in "media".
        exports = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "media");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Runs the lifecycle in pause, stop, destroy order for each activity still open.
            c.pause().stop().destroy();
        }
    }

    private void video(String name) throws IOException {
        Files.write(new File(videos, name).toPath(), ("video " + name).getBytes());
    }

    private static File thumbnail(String stem) {
        // Thumbnails are named after the stem, so "lecture" maps to lecture.jpg in the thumbnail
        // folder.
        return new File(ETGlobal.userVideoThumbnailPath(), stem + ".jpg");
    }

    private <T extends Activity> T open(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Only the album gets FLAG_ACTIVITY_SINGLE_TOP; the video screen is started with a plain
        // intent.
        if (type == ShowPhotoActivity.class) {
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // setup() runs create, start and resume before the wait below.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        // the list is read, and missing thumbnails made, in the background
        assertTrue(AppTestSupport.waitFor(() -> thumbnail("lecture").exists(), 20000));
        // If lecture's thumbnail is not made within 20 s, the test fails here, before any screen
        // step.
        return c.get();
    }

    /** The album as the main menu opens it, on its Videos tab. */
    private ShowPhotoActivity openVideosTab() {
        ShowPhotoActivity album = open(ShowPhotoActivity.class);
        TabLayout tabs = album.findViewById(R.id.layout_tab);
        // Idling afterwards lets the tab change load the videos before names() reads the grid.
        tabs.getTabAt(ShowPhotoActivity.TAB_POSITION_VIDEO).select();
        AppTestSupport.idle();
        return album;
    }

    private static void rename(Activity a, String from, String to) {
        // The tap goes to the cell's info text, which opens the rename dialog; a tap on the cell
        // itself plays or selects.
        cell(a, from).findViewById(R.id.info).performClick();
        ConfirmDialog d = (ConfirmDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.confirm_input)).setText(to);
        d.findViewById(R.id.confirm_right).performClick();
        // Idle so the toast and the refreshed grid exist before the caller asserts.
        AppTestSupport.idle();
    }

    private static void assertPlays(Activity from, String name) {
        // getNextStartedActivity removes the intent it returns, so each call checks one tap.
        Intent play = shadowOf(from).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // playUrl is the absolute path in the video folder, not a content URI.
        assertEquals(new File(ETGlobal.userVideoPath(), name).getAbsolutePath(), play.getStringExtra("playUrl"));
        assertEquals(name, play.getStringExtra("name"));
    }

    private String[] exported() {
        String[] names = exports.list();
        // list() gives null for a missing folder; an empty array lets waitFor keep polling.
        return names == null ? new String[0] : names;
    }

    @Test
    public void theVideosTabListsThemAndHandsTheTappedOneToThePlayer() {
        ShowPhotoActivity album = openVideosTab();
        // Three cells, in this order; lecture comes first.
        assertEquals(Arrays.asList("lecture.mp4", "clip_b.mp4", "clip_a.mp4"), names(album));
        assertEquals(View.GONE, button(album, SHARE).getVisibility());
        assertEquals(View.GONE, button(album, UPLOAD).getVisibility());
        // no frame to be had from clip_a: it keeps the default picture
        assertFalse(thumbnail("clip_a").exists());

        cell(album, "clip_b.mp4").performClick();
        assertPlays(album, "clip_b.mp4");
    }

    @Test
    public void theVideosTabRenamesExportsAndDeletes() {
        // Puts clip_b in the fake gallery under Movies/<app name>/.
        gallery.addForeign("clip_b.mp4", "Movies/" + PathUtil.getAppName() + "/");
        ShowPhotoActivity album = openVideosTab();
        // Typing the current stem is refused with name_same and nothing is renamed.
        rename(album, "clip_a.mp4", "clip_a");
        assertEquals(album.getString(R.string.name_same), ShadowToast.getTextOfLatestToast());
        // A stem that another video already has is refused with name_exists.
        rename(album, "clip_a.mp4", "lecture");
        assertEquals(album.getString(R.string.name_exists), ShadowToast.getTextOfLatestToast());
        rename(album, "clip_a.mp4", "trip");
        assertEquals(album.getString(R.string.modify_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(videos, "trip.mp4").exists());
        assertFalse(new File(videos, "clip_a.mp4").exists());
        // trip takes clip_a's place in the grid rather than moving.
        assertEquals(Arrays.asList("lecture.mp4", "clip_b.mp4", "trip.mp4"), names(album));

        album.findViewById(R.id.right).performClick();
        cell(album, "trip.mp4").performClick();
        button(album, EXPORT).performClick();
        confirm();
        // The export finishes off the main thread, hence the polling.
        assertTrue(AppTestSupport.waitFor(() -> exported().length == 1, 5000));
        // The exported copy gets a digits-only name such as 12345.mp4, not the video's own name.
        assertTrue(exported()[0].matches("\\d+\\.mp4"));
        assertTrue(AppTestSupport.waitFor(() -> album.getString(R.string.show_photo_export_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));

        // lecture goes at once with its thumbnail; clip_b's gallery entry waits for consent
        cell(album, "lecture.mp4").performClick();
        cell(album, "clip_b.mp4").performClick();
        button(album, DELETE).performClick();
        // One confirmation deletes both selected videos, but in different ways.
        confirm();
        assertFalse(new File(videos, "lecture.mp4").exists());
        assertFalse(thumbnail("lecture").exists());
        assertEquals(Arrays.asList("clip_b.mp4", "trip.mp4"), names(album));
        assertTrue(new File(videos, "clip_b.mp4").exists());
        // The request code 101 identifies the consent request for the gallery entry.
        assertEquals(101, shadowOf(album).getLastIntentSenderRequest().requestCode);
        // Answering RESULT_OK stands for the user granting it, after which clip_b is removed.
        shadowOf(album).callOnActivityResult(101, Activity.RESULT_OK, null);
        assertFalse(new File(videos, "clip_b.mp4").exists());
        assertEquals(Arrays.asList("trip.mp4"), names(album));
    }

    @Test
    public void theVideoScreenSearchesPlaysRenamesExportsAndDeletes() {
        ShowVideoActivity screen = open(ShowVideoActivity.class);
        TextView title = screen.findViewById(R.id.tx_title);
        assertEquals(screen.getString(R.string.video), title.getText().toString());
        // Waits for the background list, which may not be ready when open() returns.
        assertTrue(AppTestSupport.waitFor(() -> names(screen).size() == 3, 5000));

        button(screen, VIDEO_SEARCH).performClick();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.editTextDialogUserInput)).setText("CLIP");
        // Presses OK on the search dialog just filled in.
        confirm();
        // "CLIP" matches both clips regardless of case and leaves lecture out.
        assertEquals(Arrays.asList("clip_b.mp4", "clip_a.mp4"), names(screen));
        // The title shows the searching prefix followed by the query.
        assertEquals(screen.getString(R.string.str_searching_for) + "CLIP", title.getText().toString());
        cell(screen, "clip_a.mp4").performClick();
        assertPlays(screen, "clip_a.mp4");
        // Clearing brings back the plain title and all three videos.
        screen.findViewById(R.id.btn_clear).performClick();
        assertEquals(screen.getString(R.string.video), title.getText().toString());
        assertEquals(3, names(screen).size());

        // An empty name is refused with name_empty and clip_b keeps its name.
        rename(screen, "clip_b.mp4", "");
        assertEquals(screen.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        rename(screen, "clip_b.mp4", "demo");
        assertTrue(new File(videos, "demo.mp4").exists());
        // demo keeps clip_b's place in the grid.
        assertEquals(Arrays.asList("lecture.mp4", "demo.mp4", "clip_a.mp4"), names(screen));

        screen.findViewById(R.id.right).performClick();
        cell(screen, "demo.mp4").performClick();
        button(screen, VIDEO_EXPORT).performClick();
        confirm();
        // Only the count is checked here; the name format is checked in the album test.
        assertTrue(AppTestSupport.waitFor(() -> exported().length == 1, 5000));

        screen.findViewById(R.id.right).performClick();
        screen.findViewById(R.id.right).performClick();
        cell(screen, "lecture.mp4").performClick();
        button(screen, VIDEO_DELETE).performClick();
        confirm();
        assertFalse(new File(videos, "lecture.mp4").exists());
        // Deleting from the video screen also removes lecture's thumbnail.
        assertFalse(thumbnail("lecture").exists());
        assertEquals(Arrays.asList("demo.mp4", "clip_a.mp4"), names(screen));
    }
}
