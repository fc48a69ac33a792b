/*
 * Checks the album's file rules on a temporary Photo folder. It covers AlbumContentUtil renaming
 * and deleting, FileManager listings and size labels, and ETImage thumbnail sampling. setUp
 * initialises AlbumContentUtil with the application before any test calls getUtil. Files are
 * written with distinct lengths, so a file's length shows whose content ended up at a path.
 */
package com.talranex.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calravex.hplayer.entity.FileInfo;
import com.calravex.hplayer.util.FileManager;
import com.talranex.common.image.ETImage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The album's file rules: renaming never overwrites another photo, deleting removes the file,
 * video listings, size labels and sampled thumbnails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlbumStorageRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File album;

    @Before
    public void setUp() throws IOException {
        AlbumContentUtil.init(RuntimeEnvironment.getApplication());
        album = tmp.newFolder("Photo");
    }

    @Test
    public void renameKeepsAnExistingPhoto() throws IOException {
        File a = write("a.jpg", 10);
        File b = write("b.jpg", 20);
        // b already exists, so the rename is expected to do nothing: a stays, and b keeps its own
        // 20 bytes.
        AlbumContentUtil.getUtil().renamePhotoRecord(a.getPath(), b.getPath());
        assertTrue(a.exists());
        assertEquals(20, b.length());

        File c = new File(album, "c.jpg");
        AlbumContentUtil.getUtil().renamePhotoRecord(a.getPath(), c.getPath());
        assertFalse(a.exists());
        assertEquals(10, c.length());
    }

    @Test
    public void deletingRemovesTheFile() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File photo = write("p.jpg", 5);
        // A null result together with the file being gone is the expected outcome of a successful
        // delete.
        assertNull(AlbumContentUtil.deletePicture(photo.getPath(), activity));
        assertFalse(photo.exists());

        File other = write("q.jpg", 5);
        AlbumContentUtil.getUtil().deletePhotoRecord(other.getPath());
        assertFalse(other.exists());
    }

    @Test
    public void videoListingAndSizeLabels() throws IOException {
        write("clip.mp4", 3);
        write("shot.JPG", 3);
        write("notes.txt", 3);
        // The assertions expect three entries in name order: clip.mp4, notes.txt, shot.JPG. The
        // upper-case .JPG still counts as an image and the .txt as other.
        List<FileInfo> files = FileManager.getFilesList(album.getPath());
        assertEquals(3, files.size());
        assertEquals("clip.mp4", files.get(0).getName());
        assertEquals(FileInfo.TYPE_VIDEO, files.get(0).getType());
        assertEquals(FileInfo.TYPE_OTHER, files.get(1).getType());
        assertEquals(FileInfo.TYPE_IMAGE, files.get(2).getType());
        // A folder that does not exist gives null, not an empty list.
        assertNull(FileManager.getFilesList(new File(album, "missing").getPath()));

        // Below 1024 the bare byte count is shown. 1536 is 1.5 × 1024, giving "1.50 KB", and
        // 2359296 is 2.25 × 1048576, giving "2.25 MB", both with two decimals.
        assertEquals("512 B", FileManager.sizeAddUnit(512));
        assertEquals("1.50 KB", FileManager.sizeAddUnit(1536));
        assertEquals("2.25 MB", FileManager.sizeAddUnit(2359296));
    }

    @Test
    public void thumbnailsAreSampledToFit() {
        Bitmap big = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        String path = new File(album, "big.png").getPath();
        FileManager.saveBitmap(path, big);

        Bitmap thumb = ETImage.readBitmap(path, 200, 200);
        assertNotNull(thumb);
        assertTrue(thumb.getWidth() <= 200 && thumb.getHeight() <= 200);
        // Fitting 800×600 into 200×200 is expected to give a width of exactly 200, which means 800
        // divided by a factor of 4, leaving 200×150.
        assertEquals(200, thumb.getWidth());
        assertNull(ETImage.readBitmap(new File(album, "none.jpg").getPath(), 200, 200));
    }

    /**
     * Writes a file of the given number of zero bytes, so its length is the only thing that
     * identifies it.
     */
    private File write(String name, int bytes) throws IOException {
        File f = new File(album, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[bytes]);
        out.close();
        return f;
    }
}
