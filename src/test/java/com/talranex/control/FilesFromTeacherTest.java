/*
 * Checks how the app takes in files from the teacher: announced downloads, a pushed APK and raw
 * file frames. setUp empties the shared homework list and EDUApi.downloadingSet, joins class C01
 * through a ClassroomSession that serves files from a temporary folder, and then subscribes this
 * test to the default EventBus. The teacher side is driven through announceFile, updateApk,
 * sendCommand, pushFile or FileServer.send. Results arrive off the test thread, so each check
 * polls with AppTestSupport.waitFor. The checks read recorded events, the HomeworkList,
 * ETGlobal.tempPath(), shown dialogs, broadcast intents and the FTP server's retrieved names.
 */
package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.model.HomeworkList;
import com.talranex.model.Message;
import com.talranex.testing.AppTestSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.teacher.FileServer;
import standin.teacher.FtpServer;

/**
 * Files from the teacher: an FTP announcement on UDP 7777 (0x92
 * "type#remotePath#size#recipients") is downloaded from the teacher's FTP server (homework → the
 * new-homework dialog → ShowHomeworkActivity; pictures → EventBus 9031, a chat picture; APKs →
 * 9033, installed through the board's system command), and a file frame pushed to TCP 5159 is
 * saved into ETGlobal.tempPath().
 */
@RunWith(RobolectricTestRunner.class)
public class FilesFromTeacherTest {

    /**
     * Each test gets a fresh root. The served folder "teacher" lives under it, and the pushed
     * photo is written at the root itself, outside the served folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassroomSession session;
    private File folder;
    private final List<android.os.Message> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(android.os.Message message) {
        // Message.obtain(Message) stores a copy of what and obj, so the record survives if the
        // poster recycles or reuses its own message.
        events.add(android.os.Message.obtain(message));
    }

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("teacher");
        AppTestSupport.freshHomeworkList();
        // downloadingSet is static and outlives a test, so it is emptied before each join.
        EDUApi.downloadingSet.clear();
        session = new ClassroomSession(folder);
        session.join(ClassroomSession.jsonCode("C01"));
        // Registering after join means only events posted once the student has joined are
        // recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        session.close();
    }

    /**
     * Writes the text as UTF-8 under the served folder. The bytes are returned so a download can
     * be compared with them byte for byte.
     */
    private byte[] serve(String name, String text) throws Exception {
        byte[] content = text.getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder, name).toPath(), content);
        return content;
    }

    /**
     * Returns obj of the first recorded event with this what, or null while none has come. The
     * waits poll for that null to go. Because the first match wins, events must be cleared before
     * the same what is awaited again.
     */
    private String posted(int what) {
        for (android.os.Message m : events) {
            if (m.what == what) {
                return (String) m.obj;
            }
        }
        return null;
    }

    @Test
    public void receivesTheTeachersFiles() throws Exception {
        MainMenu menu = session.menu;

        // Homework for everyone: saved into the homework folder, then the dialog offers to view it.
        byte[] notes = serve("notes.docx", "the notes");
        // An empty recipient part addresses every student, so the joined student downloads it.
        session.teacher.announceFile("notes.docx", "");
        String received = menu.getString(R.string.str_received_new_homework);
        assertTrue(AppTestSupport.waitFor(() -> dialogSaying(received) != null, 8000));
        Dialog dialog = dialogSaying(received);
        // The download is appended, so the newest list entry is the announced file.
        HomeworkList.HomeworkData homework = lastHomework();
        assertEquals("notes.docx", homework.getActualFileName());
        assertEquals(HomeworkList.HomeworkType.OUTSIDEWORD, homework.homeworkType);
        assertArrayEquals(notes, Files.readAllBytes(new File(homework.getActualFileFullPath()).toPath()));
        // The dialog's ok button is what starts ShowHomeworkActivity from the menu.
        dialog.findViewById(R.id.ok).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShowHomeworkActivity.class.getName(), next.getComponent().getClassName());

        // A picture becomes a chat picture from the teacher.
        byte[] leaf = serve("leaf.jpg", "jpeg bytes");
        // Addressed to C01/Ann, the joined student, so it is downloaded. A .jpg goes to the temp
        // folder as a chat picture, not into the homework list.
        session.teacher.announceFile("leaf.jpg", "C01/Ann");
        assertTrue(AppTestSupport.waitFor(() -> posted(9031) != null, 8000));
        File saved = new File(ETGlobal.tempPath(), "leaf.jpg");
        assertEquals(saved.getPath(), posted(9031));
        assertArrayEquals(leaf, Files.readAllBytes(saved.toPath()));
        List<Message> chat = EDUChatAPI.getInstance().currentUserMessageList();
        assertEquals("file://" + saved.getPath(), chat.get(chat.size() - 1).getImageUrl());

        // An APK is installed through the board's system command.
        serve("update.apk", "apk bytes");
        session.teacher.updateApk("update.apk");
        assertTrue(AppTestSupport.waitFor(() -> installCommand() != null, 8000));
        // The path is wrapped in single quotes, so a path containing spaces stays one argument to
        // pm install -r.
        assertEquals("pm install -r '" + new File(ETGlobal.tempPath(), "update.apk").getPath() + "'", installCommand());

        // A file frame pushed to TCP 5159 is saved into the temp folder.
        events.clear();
        File photo = new File(tmp.getRoot(), "cell.png");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
        session.teacher.pushFile(photo);
        assertTrue(AppTestSupport.waitFor(() -> posted(9031) != null, 8000));
        assertEquals(new File(ETGlobal.tempPath(), "cell.png").getPath(), posted(9031));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(posted(9031)).toPath()));
    }

    /**
     * Scans every dialog Robolectric has seen shown and returns the first one still showing whose
     * R.id.text matches. contentEquals compares the String with whatever CharSequence getText
     * returns.
     */
    private static Dialog dialogSaying(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView view = d.findViewById(R.id.text);
            if (d.isShowing() && view != null && text.contentEquals(view.getText())) {
                return d;
            }
        }
        return null;
    }

    private static HomeworkList.HomeworkData lastHomework() {
        List<HomeworkList.HomeworkData> list = HomeworkList.getShareInstance(RuntimeEnvironment.getApplication()).data();
        // Asserting first turns an empty list into a test failure rather than an
        // IndexOutOfBoundsException.
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }

    /**
     * Returns the cmd extra of the first broadcast with the system-command action, or null until
     * one has been sent.
     */
    private static String installCommand() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.pro.RUN_SYSTEM_CMD".equals(i.getAction())) {
                return i.getStringExtra("cmd");
            }
        }
        return null;
    }

    @Test
    public void announcementsReachOnlyTheirRecipients() throws Exception {
        FtpServer ftp = session.teacher.ftp();
        for (String name : new String[]{"for-bob.pdf", "for-both.pdf", "short.pdf", "five.pdf"}) {
            serve(name, name);
        }
        session.teacher.announceFile("for-bob.pdf", "C01/Bob");
        // Only three '#' parts, one fewer than the announcement's type#remotePath#size#recipients
        // form, so this announcement is expected to be ignored.
        session.teacher.sendCommand(0x92, 0, 0, "short.pdf#short.pdf#9");
        session.teacher.announceFile("for-both.pdf", "C01/Bob*C01/Ann");
        // Five parts or more carry no recipients.
        session.teacher.sendCommand(0x92, 0, 0, "five.pdf#five.pdf#x#C01/Bob#8");
        // The negative checks wait until both expected files have been fetched. This gives the
        // unwanted announcements the same time to cause a fetch before they are checked.
        assertTrue(AppTestSupport.waitFor(() -> ftp.retrieved().contains("for-both.pdf")
                && ftp.retrieved().contains("five.pdf"), 8000));
        assertFalse(ftp.retrieved().contains("for-bob.pdf"));
        assertFalse(ftp.retrieved().contains("short.pdf"));
    }

    @Test
    public void fileFramesKeepOnlyTheFileName() throws Exception {
        // The device's own address. Frames sent to it on HOMEWORK_PORT reach the app's receiver.
        String ip = WifiUtils.getIPAddress(true);
        // A Windows path and the sender's tags: only "report.pdf" is kept, as homework.
        FileServer.send(ip, EDUApi.HOMEWORK_PORT, "C:\\class\\report.pdf#Teacher#10.0.0.1", "pdf".getBytes(StandardCharsets.UTF_8));
        assertTrue(AppTestSupport.waitFor(() -> !HomeworkList.getShareInstance(RuntimeEnvironment.getApplication()).data().isEmpty(), 8000));
        assertEquals("report.pdf", lastHomework().getActualFileName());
        assertTrue(new File(ETGlobal.tempPath(), "report.pdf").isFile());

        // A name that climbs out of the folder stays inside it.
        FileServer.send(ip, EDUApi.HOMEWORK_PORT, "../../escape.png#x", new byte[]{9});
        assertTrue(AppTestSupport.waitFor(() -> posted(9031) != null, 8000));
        assertEquals(new File(ETGlobal.tempPath(), "escape.png").getPath(), posted(9031));

        // A frame that ends early leaves no receiver running.
        try (Socket socket = new Socket(ip, EDUApi.HOMEWORK_PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write("0000000005cut.p00000000100abc".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        assertTrue(AppTestSupport.waitFor(() -> receivers().isEmpty(), 3000));
    }

    /**
     * Collects every live thread with an EDUApi$ReadRunnable frame on its stack. A thread is added
     * once per matching frame, so it can appear more than once, and the caller only checks for
     * emptiness.
     */
    private static List<Thread> receivers() {
        List<Thread> running = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().endsWith("EDUApi$ReadRunnable")) {
                    running.add(e.getKey());
                }
            }
        }
        return running;
    }
}
