package com.talranex.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.talranex.testing.AppTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The motor panel's link: MotorHelper keeps a TCP connection to the motor board on this
 * device (port 8176), trying again every 5 s until the board listens, and announces it (9072 on
 * the de.greenrobot bus). Here a server socket plays the board.
 */
@RunWith(RobolectricTestRunner.class)
public class MotorHelperTest {
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private ServerSocket board;

    public void onEvent(Message message) {
        events.add(message.what);
    }

    @After
    public void tearDown() throws IOException {
        EventBus.getDefault().unregister(this);
        if (board != null) {
            board.close();
        }
    }

    @Test
    public void connectsToTheBoardWhenItListensAndLetsItGo() throws Exception {
        EventBus.getDefault().register(this);
        MotorHelper.INSTANCE.connect();
        Thread.sleep(500);
        assertFalse("no board yet", MotorHelper.INSTANCE.isActive());
        board = new ServerSocket(8176, 1, InetAddress.getByName("127.0.0.1"));
        board.setSoTimeout(8000);
        Socket link = board.accept();
        assertTrue(AppTestSupport.waitFor(() -> MotorHelper.INSTANCE.isActive() && events.contains(9072), 3000));

        // the panel's commands carry no bytes yet; the link ends with the panel
        MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.moveUp);
        MotorHelper.INSTANCE.send(MotorHelper.MotorCMD.stop);
        MotorHelper.INSTANCE.disconnect();
        link.setSoTimeout(3000);
        assertEquals(-1, link.getInputStream().read());
        assertFalse(MotorHelper.INSTANCE.isActive());
        link.close();
    }
}
