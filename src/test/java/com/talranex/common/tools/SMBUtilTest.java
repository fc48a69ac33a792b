package com.talranex.common.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SMBUtil puts a file on an SMB share with jcifs (SMB1). No SMB1 server can be had
 * here, so this drives it up to the connection: a listener on 127.0.0.1:445 takes the
 * requests, checks that each is an SMB1 negotiate offering "NT LM 0.12", and hangs up; smbPut
 * reports that the copy failed and leaves the local file as it was.
 */
@RunWith(RobolectricTestRunner.class)
public class SMBUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void putNegotiatesSmb1WithTheShareHostAndSurvivesItsRefusal() throws Exception {
        File local = tmp.newFile("homework.jpg");
        byte[] content = {1, 2, 3};
        Files.write(local.toPath(), content);
        List<String> requests = new CopyOnWriteArrayList<>();
        try (ServerSocket server = new ServerSocket(445, 5, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(200);
            Thread listener = new Thread(() -> {
                while (!server.isClosed()) {
                    try (Socket client = server.accept()) {
                        requests.add(negotiate(new DataInputStream(client.getInputStream())));
                    } catch (Exception e) {
                        // accept timed out or the server closed
                    }
                }
            }, "test-smb");
            listener.start();

            assertFalse("a refused copy is reported", SMBUtil.smbPut("smb://127.0.0.1/class/homework", local.getPath()));
        }
        // smbMkDir's check of the folder connects; the put then finds jcifs's transport to that
        // host in error and gives up too.
        assertEquals(1, requests.size());
        for (String request : requests) {
            assertEquals("SMB1 negotiate NT LM 0.12", request);
        }
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    /** Reads one NetBIOS session message and tells whether it is an SMB1 negotiate. */
    private static String negotiate(DataInputStream in) throws Exception {
        int length = in.readInt() & 0xFFFFFF;
        byte[] message = new byte[length];
        in.readFully(message);
        boolean smb1 = message[0] == (byte) 0xFF && message[1] == 'S' && message[2] == 'M' && message[3] == 'B';
        boolean negotiate = message[4] == 0x72;
        String dialects = new String(message, 32, length - 32, StandardCharsets.ISO_8859_1);
        return (smb1 ? "SMB1" : "?") + (negotiate ? " negotiate" : " ?")
                + (dialects.contains("\u0002NT LM 0.12\u0000") ? " NT LM 0.12" : " ?");
    }
}
