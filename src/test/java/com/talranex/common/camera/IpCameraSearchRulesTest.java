package com.talranex.common.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talranex.control.MainMenu;
import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;

import standin.camera.IpCameraStandin;

/**
 * How CameraSearcher lists an IP camera from its 844-byte reply to the search: the type from the
 * search code (an "android-" serial makes a 12 MP camera the embedded-Android one), and the name
 * from the reply's name field, from its Wi-Fi bytes for USB cameras, or the type's suffix for the
 * BF_/FL_ microscopes.
 */
@RunWith(RobolectricTestRunner.class)
public class IpCameraSearchRulesTest {
    private IpCameraStandin camera;

    @Before
    public void setUp() {
        AppTestSupport.loopbackAndStorage();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void typeAndNameComeFromTheReply() throws IOException, InterruptedException {
        Robolectric.buildActivity(MainMenu.class).setup().pause().stop().destroy();
        // a generic IP camera: the first four bytes of its name
        assertFound(new IpCameraStandin("127.0.0.1", 0x50), CameraType.IPC_JULONG_ipc_std, "KoPa");
        // a USB camera on the class router (DHCP): the app's prefix and the Wi-Fi bytes
        assertFound(new IpCameraStandin("127.0.0.1", 0x51).setDhcp(true), CameraType.EBD_Android_uvc_5mp_8mp_std,
                "WiFi5Camera_4d5e6f");
        // an embedded Android camera answers as a 12 MP camera; a name the app does not know gives way
        assertFound(new IpCameraStandin("127.0.0.1", 0x52).setSerial("android-0123456789").setName("Lab-3"),
                CameraType.EBD_Android_ipc_12mp_std, "WiFi5Camera_4d5e6f");
        // a 20 MP bright-field microscope
        assertFound(new IpCameraStandin("127.0.0.1", 0x54).setName("BF_Lab3"), CameraType.IPC_IMX147_20mp_std, "BF_20M");
    }

    /** Searches as the camera list's search button does, with this camera answering. */
    private void assertFound(IpCameraStandin standin, CameraType type, String name) throws IOException, InterruptedException {
        if (camera != null) {
            // The search before ends with every reply it got taken; the next one opens the socket again.
            CameraSearcher.INSTANCE.stop();
            CameraSearcher.INSTANCE.getReceiveThread().join(2000);
            AppTestSupport.idle();
            camera.stop();
        }
        camera = standin;
        camera.start();
        CameraSearcher.INSTANCE.refresh();
        assertTrue(type + " found", AppTestSupport.waitFor(() -> CameraSearcher.INSTANCE.getCameraCount() > 0, 5000));
        List<CameraSearcher.Camera> found = CameraSearcher.INSTANCE.getCameraListLiveData().getValue();
        assertEquals(1, found.size());
        assertEquals(type, found.get(0).getCameraType());
        assertEquals(name, found.get(0).getCameraName());
        assertEquals("127.0.0.1", found.get(0).getCameraIP());
    }
}
