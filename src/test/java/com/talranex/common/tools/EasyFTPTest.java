/*
 * Runs EasyFTP against TinyFtpServer, a small FTP server on an ephemeral loopback port that serves
 * one control connection at a time and sends data only through passive-mode sockets. Each test
 * connects and logs in, downloads, and then logs out and disconnects the way the app's download
 * task does. The server records every command line and serves files from a map the tests fill in,
 * so tests can check both what EasyFTP sent and what it wrote to disk. A recording listener
 * captures progress values and the other callbacks.
 */
package com.talranex.common.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** EasyFTP against a tiny FTP server on 127.0.0.1 written here (USER/PASS, TYPE, PASV, SIZE, RETR, QUIT). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EasyFTPTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TinyFtpServer server;

    @Before
    public void setUp() throws IOException {
        server = new TinyFtpServer("admin", "admin");
    }

    @After
    public void tearDown() throws IOException {
        server.close();
    }

    private static byte[] content(int size) {
        // The byte pattern (i × 31 + 7, wrapped to a byte) varies from position to position, so a
        // chunk written at the wrong offset fails assertArrayEquals.
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    /** The job: connect, download with progress, log out, disconnect, as FTPDownloadTask does it. */
    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        // 200 KiB is 204800 bytes, which the server sends as 25 writes of 8192 bytes, so progress
        // can be reported several times.
        byte[] data = content(200 * 1024);
        server.files.put("homework.jpg", data);
        RecordingListener listener = new RecordingListener();
        // The inbox/sub folders do not exist yet, so the download is expected to create the parent
        // folders.
        File dest = new File(tmp.getRoot(), "inbox/sub/homework.jpg");

        EasyFTP ftp = new EasyFTP();
        ftp.setCopyStreamListener(listener);
        ftp.connect("127.0.0.1", server.port(), "admin", "admin");
        assertTrue(ftp.downloadFile("homework.jpg", dest.getAbsolutePath()));
        ftp.logout();
        ftp.disconnect();

        assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
        assertFalse(listener.progress.isEmpty());
        assertEquals(100f, listener.progress.get(listener.progress.size() - 1), 0.001f);
        // Progress must never go down from one report to the next.
        for (int i = 1; i < listener.progress.size(); i++) {
            assertTrue(listener.progress.get(i) >= listener.progress.get(i - 1));
        }
        // The assertions expect a successful download to report no finish, exception or failure
        // callbacks, only progress.
        assertEquals(0, listener.finished + listener.exceptions + listener.failed);
        assertTrue(server.commands.contains("TYPE I"));
        assertTrue(server.commands.contains("PASV"));
        assertTrue(server.commands.contains("QUIT"));
    }

    @Test
    public void aRefusedLoginThrows() throws Exception {
        EasyFTP ftp = new EasyFTP();
        try {
            // A wrong password gets a 530 reply, and connect is expected to throw an IOException
            // whose message mentions login.
            ftp.connect("127.0.0.1", server.port(), "admin", "wrong");
            fail("login with a wrong password must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("login"));
        }
        // Logging out and disconnecting after a refused login are expected to complete without
        // throwing.
        ftp.logout();
        ftp.disconnect();
    }

    @Test
    public void noServerThrows() throws Exception {
        int port = server.port();
        // Closing the server frees the port it had, so the connection is refused.
        server.close();
        try {
            new EasyFTP().connect("127.0.0.1", port, "admin", "admin");
            fail("no server on the port must throw");
        } catch (IOException expected) {
        }
    }

    @Test
    public void aMissingRemoteFileGivesFalseAndLeavesNoFile() throws Exception {
        File dest = new File(tmp.getRoot(), "missing.txt");
        EasyFTP ftp = new EasyFTP();
        ftp.connect("127.0.0.1", server.port(), "admin", "admin");
        // The server answers 550 for an unknown name, so downloadFile returns false and creates no
        // local file.
        assertFalse(ftp.downloadFile("missing.txt", dest.getAbsolutePath()));
        assertFalse(dest.exists());
        // the connection still serves a file after the refusal
        server.files.put("ban.txt", "a\nb\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(ftp.downloadFile("ban.txt", new File(tmp.getRoot(), "ban.txt").getAbsolutePath()));
        ftp.logout();
        ftp.disconnect();
    }

    @Test
    public void anEmptyFileEndsAtFullProgress() throws Exception {
        server.files.put("empty.txt", new byte[0]);
        RecordingListener listener = new RecordingListener();
        File dest = new File(tmp.getRoot(), "empty.txt");
        EasyFTP ftp = new EasyFTP();
        ftp.setCopyStreamListener(listener);
        ftp.connect("127.0.0.1", server.port(), "admin", "admin");
        assertTrue(ftp.downloadFile("empty.txt", dest.getAbsolutePath()));
        ftp.disconnect();
        assertTrue(dest.exists());
        assertEquals(0, dest.length());
        // An empty file reports exactly one progress value, 100.
        assertEquals(Collections.singletonList(100f), listener.progress);
    }

    private static class RecordingListener implements EasyFTP.EasyFTPDownloadListener {
        /**
         * A synchronized list keeps the progress values consistent whichever thread adds them and
         * the test thread reads them.
         */
        final List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
        int finished, exceptions, failed;

        @Override
        public void downloadProgressUpdate(float rate) {
            progress.add(rate);
        }

        @Override
        public void downloadFinish(String path) {
            finished++;
        }

        @Override
        public void downloadException(int resId) {
            exceptions++;
        }

        @Override
        public void downloadFailed() {
            failed++;
        }
    }

    /** One control connection at a time, passive mode only, files from a map. */
    static class TinyFtpServer implements Runnable {
        /**
         * Synchronized because tests put files in from the test thread while the server thread
         * reads them.
         */
        final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<String, byte[]>());
        final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
        private final String user;
        private final String password;
        private final ServerSocket control;
        private final Thread acceptor;

        TinyFtpServer(String user, String password) throws IOException {
            this.user = user;
            this.password = password;
            // Port 0 gives a free port; 5 is the accept backlog.
            control = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            acceptor = new Thread(this, "tiny-ftp");
            // A daemon thread cannot keep the JVM running if accept never returns.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        int port() {
            return control.getLocalPort();
        }

        /** The port is closed once the thread has left accept() (at most 2 s). */
        void close() throws IOException {
            // Closing the listening socket makes the blocked accept throw, and run's loop then
            // ends because isClosed is true.
            control.close();
            try {
                acceptor.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            while (!control.isClosed()) {
                // try-with-resources closes each client socket after serve returns, and only then
                // is the next connection accepted.
                try (Socket s = control.accept()) {
                    // A 10 s read timeout makes readLine throw, and run catches it as an
                    // IOException, so a silent client cannot hold the server forever.
                    s.setSoTimeout(10000);
                    serve(s);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }

        private void serve(Socket s) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            ServerSocket pasv = null;
            String givenUser = null;
            reply(out, "220 tiny ftp ready");
            String line;
            while ((line = in.readLine()) != null) {
                commands.add(line);
                // The command is the upper-cased text before the first space, and the argument is
                // everything after it; "TYPE I" gives "TYPE" and "I".
                String cmd = line.contains(" ") ? line.substring(0, line.indexOf(' ')).toUpperCase() : line.toUpperCase();
                String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
                switch (cmd) {
                    case "USER":
                        givenUser = arg;
                        reply(out, "331 password please");
                        break;
                    case "PASS":
                        // Both the name from the earlier USER and the password must match; a PASS
                        // with no USER leaves givenUser null and gets 530.
                        reply(out, user.equals(givenUser) && password.equals(arg) ? "230 logged in" : "530 login incorrect");
                        break;
                    case "TYPE":
                        reply(out, "200 type set");
                        break;
                    case "PASV":
                        // Each PASV opens a new one-connection listener on a free port.
                        pasv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                        int p = pasv.getLocalPort();
                        // The port goes out as high and low bytes; for example, 50000 becomes
                        // 195,80 because 195 × 256 + 80 = 50000.
                        reply(out, "227 Entering Passive Mode (127,0,0,1," + (p >> 8) + "," + (p & 0xff) + ")");
                        break;
                    case "SIZE":
                        byte[] sized = files.get(arg);
                        reply(out, sized == null ? "550 no such file" : "213 " + sized.length);
                        break;
                    case "RETR":
                        byte[] data = files.get(arg);
                        // RETR before any PASV, or for a name not in the map, is refused with 550.
                        if (data == null || pasv == null) {
                            reply(out, "550 no such file");
                        } else {
                            reply(out, "150 opening binary data connection");
                            // This blocks until the client connects to the passive port. Closing
                            // the data socket tells the client the file has ended, and only then
                            // is 226 sent.
                            try (Socket d = pasv.accept()) {
                                OutputStream os = d.getOutputStream();
                                // The data goes out in 8192-byte chunks; an empty file skips the
                                // loop and just closes the data socket.
                                for (int off = 0; off < data.length; off += 8192) {
                                    os.write(data, off, Math.min(8192, data.length - off));
                                    os.flush();
                                }
                            }
                            reply(out, "226 transfer complete");
                        }
                        // The passive listener is closed after every RETR, whether it succeeded or
                        // not, so each download needs a fresh PASV.
                        if (pasv != null) {
                            pasv.close();
                            pasv = null;
                        }
                        break;
                    case "QUIT":
                        reply(out, "221 bye");
                        // Returning ends serve, and run then closes the socket and waits for the
                        // next client.
                        return;
                    default:
                        reply(out, "502 not implemented");
                        break;
                }
            }
        }

        private static void reply(PrintWriter out, String text) {
            // The CRLF is written by hand because println would use the platform's line separator.
            // The explicit flush is needed because the PrintWriter's auto-flush acts only on
            // println.
            out.print(text + "\r\n");
            out.flush();
        }
    }
}
