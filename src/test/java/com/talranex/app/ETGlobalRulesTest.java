package com.talranex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.calravex.hplayer.application.IApplication;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The storage, naming and address rules of ETGlobal that the album, the student profiles and the
 * network code rest on. IApplication stands for the app, as KoPaApplication does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = IApplication.class)
public class ETGlobalRulesTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("EduUserInfo", Context.MODE_PRIVATE).edit().clear().commit();
        EduUserInfoList.init(context);
    }

    @After
    public void tearDown() {
        ETGlobal.sFixedHost = null;
    }

    @Test
    public void fixedAddressesFollowTheSetting() {
        // no HTTP camera address set yet in this process (a live view of one sets it)
        ETGlobal.setIP(null);
        ETGlobal.sFixedHost = null;
        assertEquals("10.10.1.1", ETGlobal.fixedHost("10.10.1.1"));
        assertEquals("http://10.10.1.1:8196", ETGlobal.getmHost());
        ETGlobal.sFixedHost = "127.0.0.1";
        assertEquals("127.0.0.1", ETGlobal.fixedHost("255.255.255.255"));
        assertEquals("http://127.0.0.1:8196", ETGlobal.getmHost());
        assertEquals("127.0.0.1", ETGlobal.getDefaultCameraIP());
    }

    @Test
    public void eachStudentHasItsOwnAlbum() throws IOException {
        String common = ETGlobal.userImagePath();
        assertEquals(new File(ETGlobal.appPath(), "Photo").getPath(), common);

        EduUserInfo ann = new EduUserInfo();
        ann.name = "Ann";
        ann.generateGUID();
        EduUserInfoList.getShareInstance().addItemAndSelectIt(ann);
        String photos = ETGlobal.userImagePath();
        assertEquals(new File(ann.userFolder(), "Photo").getPath(), photos);
        touch(new File(photos, "b.jpg"));
        touch(new File(photos, "a.PNG"));
        touch(new File(photos, "notes.txt"));
        touch(new File(photos, "DCIM/c.jpg"));
        touch(new File(photos, "day1/d.jpg"));
        ArrayList<String> list = ETGlobal.getImagePathList(RuntimeEnvironment.getApplication());
        assertEquals(3, list.size());
        assertTrue(list.get(0).endsWith("/a.PNG"));
        assertTrue(list.get(1).endsWith("/b.jpg"));
        assertTrue(list.get(2).endsWith("/day1/d.jpg"));

        ETGlobal.deleteUserRootPath(ann);
        assertFalse(new File(photos).exists());
    }

    @Test
    public void namesAndNumbers() throws IOException {
        assertEquals("c.jpg", ETGlobal.getFileNameFromFullPath("/a/b/c.jpg"));
        assertEquals("c", ETGlobal.getFileNameWithoutExtFromFullPath("/a/b/c.jpg"));
        assertEquals("jpg", ETGlobal.getFileExtFromFileName("/a/b/c.jpg"));
        assertEquals("/a/b", ETGlobal.getFolderFromFullPath("/a/b/c.jpg"));
        assertTrue(ETGlobal.newImageFileName().matches("\\d{8}_\\d{6}_\\d{3}\\.jpg"));

        assertEquals("13", ETGlobal.getFormatWidthString(12.6f));
        assertEquals("1.01", ETGlobal.getFormatWidthString(1.005f, 2));
        assertEquals("123.5", ETGlobal.getFormatWidthString(123.456f, 2, 5));
        assertEquals("0AFF", ETGlobal.bytesToHex(new byte[]{0x0a, (byte) 0xff}));
        assertEquals("cam-1", ETGlobal.filterCode(" cam-1\u0000\u0000garbage"));

        File src = new File(ETGlobal.tempPath(), "src.bin");
        touch(src);
        File dst = new File(ETGlobal.tempPath(), "copy/dst.bin");
        assertEquals(0, ETGlobal.copySdcardFile(src.getPath(), dst.getPath()));
        assertEquals(src.length(), dst.length());
        assertEquals(-1, ETGlobal.copySdcardFile(new File(src.getParent(), "missing").getPath(), dst.getPath()));
    }

    private static void touch(File f) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(new byte[]{1, 2, 3});
        out.close();
    }
}
