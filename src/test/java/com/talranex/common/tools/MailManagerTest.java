/*
 * Checks MailManager's sending against real sockets. The attachment test binds loopback port 587
 * and runs serve on its own thread, which answers one SMTP session and records each client line in
 * a shared list. The test then starts the send, waits for the success toast and joins the thread.
 * Only after that does it read the list and assert on the recorded login, envelope, headers, body
 * and base64 attachment. The other test leaves the port closed and waits for the failure toast
 * instead.
 */
package com.talranex.common.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.rendaren.ipc.R;
import com.talranex.testing.AppTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * MailManager: a mail with an attachment goes over SMTP (javax.mail, port 587, login)
 * to the mail host, here ETGlobal.fixedHost's 127.0.0.1 with a tiny SMTP server of this test;
 * the result is told in a toast.
 */
@RunWith(RobolectricTestRunner.class)
public class MailManagerTest {

    /**
     * Gives each test a fresh folder for the attachment, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before each test, so both tests start from the same storage and network setup.
        AppTestSupport.loopbackAndStorage();
    }

    @Test
    public void sendsTheMailWithItsAttachment() throws Exception {
        // The file name matters: the message's MIME part must carry it as filename=leaf.jpg.
        File report = tmp.newFile("leaf.jpg");
        // Eight arbitrary bytes as the attachment, kept small so their base64 form stays on a
        // single line.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, (byte) 0xFF, (byte) 0xD9};
        Files.write(report.toPath(), jpeg);
        // Written by the server thread and read by the test thread, so a copy-on-write list is
        // used.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Backlog 1 is enough because serve accepts exactly one connection; the try-with-resources
        // closes the port even when an assertion fails.
        try (ServerSocket server = new ServerSocket(587, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread smtp = new Thread(() -> serve(server, lines), "test-smtp");
            smtp.start();
            MailManager.getInstance().sendMailWithFile("Homework", "<p>my report</p>", report.getPath(), "teacher@school.example");
            String sent = RuntimeEnvironment.getApplication().getString(R.string.str_send_email_success);
            // Polls up to 10000 ms, because the send finishes on another thread and only then
            // posts the toast.
            assertTrue(AppTestSupport.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()), 10000));
            // Gives the server thread up to 2 s to record the remaining lines, such as QUIT,
            // before the list is read.
            smtp.join(2000);
        }
        // serve records the username line right after the AUTH LOGIN line, so index + 1 holds the
        // base64 login.
        String login = new String(Base64.decode(lines.get(lines.indexOf("AUTH LOGIN") + 1), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals("sender@mail.example", login);
        assertTrue(lines.contains("MAIL FROM:<sender@mail.example>"));
        assertTrue(lines.contains("RCPT TO:<teacher@school.example>"));
        assertTrue(lines.contains("Subject: Homework"));
        assertTrue(lines.contains("<p>my report</p>"));
        assertTrue(String.join("\n", lines).contains("filename=leaf.jpg"));
        // Eight bytes encode to 12 characters (3 groups of 4), short enough for the message to
        // carry them as one unwrapped line.
        assertTrue(lines.contains(Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    }

    @Test
    public void noMailServerIsToldAsAFailure() {
        // Nothing listens on 127.0.0.1:587.
        MailManager.getInstance().sendMail("Homework", "text", "teacher@school.example");
        // Resolved from the app's resources, so the assertion follows whatever text the string
        // resource holds.
        String failed = RuntimeEnvironment.getApplication().getString(R.string.str_send_email_fail);
        assertTrue(AppTestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    /** One SMTP session: greeting, EHLO with AUTH LOGIN, the login, the envelope and the data. */
    private static void serve(ServerSocket server, List<String> lines) {
        // Blocks until the mail client connects; the socket closes when the session returns or
        // fails.
        try (Socket socket = server.accept()) {
            // Reads that stall for 10 s throw, and the catch below records them, so a hung client
            // cannot block the thread forever.
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            reply(out, "220 test SMTP");
            // While true, every line is message content: it is recorded but not answered until the
            // lone "." that ends the data.
            boolean data = false;
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
                if (data) {
                    if (line.equals(".")) {
                        data = false;
                        reply(out, "250 queued");
                    }
                } else if (line.startsWith("EHLO")) {
                    // A multi-line reply ("250-" then "250 ") whose last line advertises AUTH
                    // LOGIN, so the client chooses that mechanism.
                    reply(out, "250-test\r\n250 AUTH LOGIN");
                } else if (line.equals("AUTH LOGIN")) {
                    reply(out, "334 VXNlcm5hbWU6");
                    // The credential lines are read here directly, so the main loop never treats
                    // them as commands.
                    lines.add(in.readLine());
                    reply(out, "334 UGFzc3dvcmQ6");
                    lines.add(in.readLine());
                    reply(out, "235 accepted");
                } else if (line.equals("DATA")) {
                    data = true;
                    reply(out, "354 go on");
                } else if (line.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    // Every other command, such as MAIL FROM or RCPT TO, is simply accepted.
                    reply(out, "250 ok");
                }
            }
        } catch (Exception e) {
            // Failures land in the same list, where they show up in an assertion's output.
            lines.add("server error " + e);
        }
    }

    /**
     * SMTP replies end in CRLF; flushing sends each reply at once, so the client is not left
     * waiting.
     */
    private static void reply(OutputStream out, String text) throws java.io.IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}
