/*
 * Robolectric tests for the player screen: each builds PlayerActivity from an intent carrying the
 * extras "playUrl" (a file path) and "name", then checks the VideoView through ShadowVideoView and
 * the title TextView. The tests cover the normal path, a missing name, a missing file, a player
 * error, a second intent and a pause/resume round trip. Media files are real files made in a
 * TemporaryFolder, so the file-exists check meets actual paths.
 */
package com.calravex.hplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;

import com.calravex.hplayer.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;

/**
 * The plain platform Application replaces the app's own, so only the activity is set up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerActivityTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so the file names may
     * repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * name may be null; the extra is then put with a null value, the case the second test relies
     * on.
     */
    private static Intent playIntent(String path, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        intent.putExtra("playUrl", path);
        intent.putExtra("name", name);
        return intent;
    }

    /**
     * Writes eight bytes so the file exists with content; no test decodes it.
     */
    private File video(String name) throws IOException {
        File f = tmp.newFile(name);
        java.nio.file.Files.write(f.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return f;
    }

    /** The job: the album hands over a file path and a name; the file plays under that title. */
    @Test
    public void playsTheGivenFileUnderItsName() throws IOException {
        File clip = video("20240101120000.mp4");
        // setup() runs create, start and resume, so the checks below see the screen as first
        // shown.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(clip.getAbsolutePath(), "20240101120000.mp4")).setup().get();

        VideoView videoView = activity.findViewById(R.id.player_video_view);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(clip.getAbsolutePath(), shadow.getVideoPath());
        // START means the activity also called start() on the view, not only setVideoPath.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals("20240101120000.mp4", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutANameTheFileNameIsTheTitle() throws IOException {
        File clip = video("lesson.mp4");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(clip.getAbsolutePath(), null)).setup().get();
        // With a null name the title is the last path segment of the file, here "lesson.mp4".
        assertEquals("lesson.mp4", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
    }

    @Test
    public void aMissingFileIsToldAndTheScreenCloses() {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(new File(tmp.getRoot(), "gone.mp4").getAbsolutePath(), "gone.mp4")).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.player_cannot_play), ShadowToast.getTextOfLatestToast());
        VideoView videoView = activity.findViewById(R.id.player_video_view);
        // The missing file is caught before any path reaches the VideoView.
        assertEquals(null, shadowOf(videoView).getVideoPath());
    }

    @Test
    public void aPlayerErrorIsToldAndTheScreenCloses() throws IOException {
        File clip = video("broken.mp4");
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(clip.getAbsolutePath(), "broken.mp4")).setup().get();
        VideoView videoView = activity.findViewById(R.id.player_video_view);
        // Calls the error listener the activity registered directly; true means the error counts
        // as handled, so the platform's own error dialog is not shown.
        assertTrue(shadowOf(videoView).getOnErrorListener().onError(null, 1, -1004));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.player_cannot_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewIntentPlaysTheNewFile() throws IOException {
        File first = video("first.mp4");
        File second = video("second.mp4");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(first.getAbsolutePath(), "first.mp4")).setup();
        // Delivers the second intent to the running activity through onNewIntent, without a new
        // instance.
        controller.newIntent(playIntent(second.getAbsolutePath(), "second.mp4"));
        PlayerActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.player_video_view);
        assertEquals(second.getAbsolutePath(), shadowOf(videoView).getVideoPath());
        assertEquals("second.mp4", ((TextView) activity.findViewById(R.id.player_title)).getText().toString());
        // getIntent() returns the new intent, so the activity replaced its stored intent, and
        // later reads of the extras see the second file.
        assertEquals(second.getAbsolutePath(), activity.getIntent().getStringExtra("playUrl"));
    }

    @Test
    public void leavingPausesAndComingBackGoesOnFromThere() throws IOException {
        File clip = video("clip.mp4");
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                playIntent(clip.getAbsolutePath(), "clip.mp4")).setup();
        VideoView videoView = controller.get().findViewById(R.id.player_video_view);
        // Sets a position to be kept across the pause.
        videoView.seekTo(5000);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView).getCurrentVideoState());
        // Moves the position away while paused, so the 5000 read after resume can only come from
        // the activity seeking back to what it kept at pause.
        videoView.seekTo(0);
        controller.resume();
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(5000, videoView.getCurrentPosition());
    }
}
