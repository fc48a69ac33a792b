package com.talranex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.service.SocketService;
import com.talranex.common.tools.FTPDownloadTask;
import com.talranex.control.MainMenu;
import com.talranex.model.HomeworkList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;

import standin.teacher.TeacherStandin;

/**
 * A student in the teacher stand-in's class: the main menu with a selected student, the end of the
 * QR join (camera name, UDP 7777 receiver, start-up broadcast through SocketService), and the
 * teacher's start-up reply handled as the app handles it (chat connection, ban list, TCP 5159).
 */
public final class ClassroomSession implements AutoCloseable {

    public static final String CAMERA = "C01";

    public final TeacherStandin teacher;
    public final ActivityController<MainMenu> menu;
    private final ServiceController<SocketService> socketService;

    /** filePort: the stand-in's upload receiver (5159 takes the app's own TCP 5159 from it). */
    public static ClassroomSession join(File folder, int filePort, String student) throws IOException {
        return new ClassroomSession(folder, filePort, student);
    }

    private ClassroomSession(File folder, int filePort, String student) throws IOException {
        AppTestSupport.loopbackAndStorage();
        AppTestSupport.student(student);
        EDUApi.downloadingSet.clear();
        FTPDownloadTask.downloadList.clear();
        teacher = new TeacherStandin("127.0.0.1", "127.0.0.1", folder, filePort);
        teacher.start();
        menu = Robolectric.buildActivity(MainMenu.class).setup();
        AppTestSupport.idle();
        MJApi api = mjApi(menu.get());
        EDUApi.setCameraName(CAMERA);
        api.reInitSocket();
        // Teacher commands are lost until the receiver is bound again.
        if (!AppTestSupport.waitFor(ClassroomSession::receivingCommands, 5000)) {
            throw new AssertionError("no UDP 7777 receiver");
        }
        api.startUp(CAMERA);
        Application app = RuntimeEnvironment.getApplication();
        Intent startUp = shadowOf(app).getNextStartedService();
        socketService = Robolectric.buildService(SocketService.class, startUp).create().startCommand(0, 1);
        // The app stops the start-up broadcast (socket.cmd 2) once the teacher's reply is taken.
        if (!AppTestSupport.waitFor(() -> forwardServiceCommands() && MJApi.mServerIP != null
                && teacher.chat().connected() > 0, 15000)) {
            close();
            throw new AssertionError("the teacher's reply was not taken: " + MJApi.mServerIP);
        }
    }

    private boolean forwardServiceCommands() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SocketService.class.getName().equals(next.getComponent().getClassName())) {
                socketService.withIntent(next).startCommand(0, 2);
            }
        }
        return true;
    }

    /** HomeworkList is a singleton: a new one for this test's application and student. */
    public static void freshHomeworkList() {
        try {
            Field field = HomeworkList.class.getDeclaredField("shareInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean receivingCommands() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("mEduReceiveThread") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    public static MJApi mjApi(MainMenu menu) {
        try {
            Field field = MainMenu.class.getDeclaredField("mjApi");
            field.setAccessible(true);
            return (MJApi) field.get(menu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public void close() {
        menu.pause().stop().destroy();
        socketService.destroy();
        // The menu ends the chat on an IO thread: wait for it, so it cannot end the next test's.
        AppTestSupport.waitFor(() -> teacher.chat().connected() == 0, 3000);
        teacher.stop();
        AppTestSupport.idle();
    }
}
