package com.talranex.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.rendaren.ipc.R;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.Message;
import com.talranex.testing.AppTestSupport;
import com.talranex.view.coustomviews.CustomMessageInput;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.teacher.ChatServer;
import standin.teacher.FileServer;
import standin.teacher.TeacherStandin;

/**
 * Chat with the teacher (EDUChatAPI over TCP 15191), from the class join on: the student
 * announces "name#ip#camera", keeps the connection alive, sends, recalls and receives texts
 * (EventBus 9008), sends pictures to the teacher's file receiver, and follows the ban list
 * (NoMsgList.txt over FTP at the join, then the teacher's 0x93 list; EventBus 9041).
 */
@RunWith(RobolectricTestRunner.class)
public class ChatWithTeacherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ClassroomSession session;
    private final List<Integer> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onEvent(android.os.Message message) {
        events.add(message.what);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        if (session != null) {
            session.close();
        }
    }

    private void join() throws Exception {
        File folder = tmp.newFolder("teacher");
        Files.write(new File(folder, TeacherStandin.BAN_LIST_FILE).toPath(),
                "C01/Bob\nC01/Ann\n".getBytes(StandardCharsets.UTF_8));
        EventBus.getDefault().register(this);
        // The teacher's file receiver takes TCP 5159 before the app can.
        session = new ClassroomSession(folder, TeacherStandin.FILE_PORT);
        session.join(ClassroomSession.jsonCode("C01"));
    }

    /**
     * Each teacher's reply to a start-up broadcast restarts the chat client (MJApi →
     * EDUChatAPI.setServerIP), and a restarted client connects only once the read of the one
     * before it returns: a text the teacher sends meanwhile is lost. The join has stopped the
     * broadcasts; the app takes the reply to each of them, the teacher's keepalive answer ends a
     * stopped client's read, and then the app's running client is the one connected.
     */
    private void chatSettled(ChatServer chat, EDUChatAPI api) {
        assertTrue(AppTestSupport.waitFor(() -> logged("TcpClient", "set server ip? " + ClassroomSession.TEACHER)
                == logged("TAG_COLOROS11", "mSendSocket.send(dPacket)"), 5000));
        chat.sendAck();
        assertTrue(AppTestSupport.waitFor(() -> {
            Object client = ClassroomSession.field(api, "mTcpClient");
            Socket socket = client == null ? null : (Socket) ClassroomSession.field(client, "socketRef");
            return socket != null && socket.isConnected() && (Boolean) ClassroomSession.field(client, "mRun")
                    && chat.connected() == 1;
        }, 5000));
    }

    private static long logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> message.equals(item.msg)).count();
    }

    @Test
    public void chatsWithTheTeacher() throws Exception {
        join();
        ChatServer chat = session.teacher.chat();
        EDUChatAPI api = EDUChatAPI.getInstance();
        chatSettled(chat, api);
        String ip = WifiUtils.getIPAddress(true);
        assertTrue(AppTestSupport.waitFor(() -> chat.texts(ChatServer.NAME_AND_IP).contains("Ann#" + ip + "#C01"), 5000));
        // The ban list fetched at the join names "C01/Ann".
        assertTrue(AppTestSupport.waitFor(() -> api.getIsBan() && events.contains(9041), 5000));

        // The teacher lifts the ban with a list that names only another student.
        events.clear();
        session.teacher.banList("C01/Bob");
        assertTrue(AppTestSupport.waitFor(() -> events.contains(9041), 5000));
        assertFalse(api.getIsBan());

        Message.User ann = new Message.User(EduUserInfoList.getShareInstance().selectedUser().guid, "Ann");
        Message mine = new Message(ann, "hello");
        api.sendMessage(mine);
        api.undoMessage(mine);
        assertTrue(AppTestSupport.waitFor(() -> chat.texts(ChatServer.TEXT).size() == 2, 5000));
        assertEquals("C01/Ann:hello", chat.texts(ChatServer.TEXT).get(0));
        assertEquals("$99#Ann#hello", chat.texts(ChatServer.TEXT).get(1));

        // A picture goes to the teacher's file receiver, named file#camera/user#ip#OstecPicture.
        File picture = new File(ETGlobal.tempPath(), "leaf.jpg");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), jpeg);
        Message pictureMessage = new Message(ann, null);
        pictureMessage.setImage(new Message.Image("file://" + picture.getPath()));
        api.sendMessage(pictureMessage);
        assertTrue(AppTestSupport.waitFor(() -> session.teacher.uploads().size() == 1, 5000));
        FileServer.Upload upload = session.teacher.uploads().get(0);
        assertEquals("leaf.jpg#C01/Ann#" + ip + "#OstecPicture", upload.name);
        assertArrayEquals(jpeg, Files.readAllBytes(upload.file.toPath()));

        chat.sendText("C01/Teacher:good morning");
        assertTrue(AppTestSupport.waitFor(() -> events.contains(9008), 5000));
        List<Message> list = api.currentUserMessageList();
        Message received = list.get(list.size() - 1);
        assertEquals("good morning", received.getText());
        assertEquals("Teacher", received.getUser().getName());

        // The teacher recalls its message, naming the student.
        chat.sendText("$99#Ann#good morning");
        String recalled = RuntimeEnvironment.getApplication().getString(R.string.str_message_has_been_recall);
        assertTrue(AppTestSupport.waitFor(() -> recalled.equals(received.getText()), 5000));
        assertEquals("hello", mine.getText());

        // The first keepalive goes out 5 s after connecting.
        assertTrue(AppTestSupport.waitFor(() -> chat.texts(ChatServer.ACK).contains(ip), 7000));
    }

    @Test
    public void aBannedStudentCannotSend() {
        CustomMessageInput input = new CustomMessageInput(RuntimeEnvironment.getApplication());
        EditText text = (EditText) ((LinearLayout) input).getChildAt(0);
        ImageButton send = (ImageButton) ((LinearLayout) input).getChildAt(1);
        input.setBanState(true);
        assertFalse(text.isEnabled());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_you_have_been_banned), text.getText().toString());
        input.addText("hi");
        assertFalse(send.isEnabled());

        input.setBanState(false);
        assertEquals("", text.getText().toString());
        assertFalse(send.isEnabled());
        input.addText("hi");
        assertTrue(send.isEnabled());
    }

    @Test
    public void sendingWithoutAConnectionDoesNotThrow() throws Exception {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            // The client exists but has not connected yet: the text is not sent.
            EDUChatAPI.TcpClient client = new EDUChatAPI.TcpClient(null, "127.0.0.1");
            client.sendMessage("C01/Ann:hello");
            client.sendFinishMessage("127.0.0.1");
            assertTrue(AppTestSupport.waitFor(() -> !uncaught.isEmpty() || ShadowLog.getLogsForTag(EDUChatAPI.TAG).stream()
                    .anyMatch(log -> log.msg.equals("socket is close ?")), 15000));
            assertTrue(uncaught.toString(), uncaught.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
