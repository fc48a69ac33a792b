/*
 * Stand-in for the teacher's PC software (the classroom server that commands the students'
 * phones). It speaks:
 *  - UDP 8199 (start-up): the student's 176-byte DataStruct frame (ints little-endian: 0 cmd,
 *    4 iPadID[33], 37 name[33], 70 curApSSID[33], 103 serverIP[16], 119 expApSSID[33],
 *    152 rtspIP[16], 168 verified, 172 streaming). cmd 0 is answered to the sender's port 8199
 *    with cmd 1, the student's iPadID, serverIP = this host, rtspIP = the camera's IP,
 *    verified = 1 (0 when students are refused); cmd 5 marks the student as gone.
 *  - UDP 7777 (teacher commands, sent to the student): [direction 0x00][fun][sub][minor] + UTF-8
 *    text, one method per command (give class, stop, blank screen, locks, camera name, FTP
 *    announcement, ...).
 *  - TCP file frames (FileServer): uploads received on its own port; files pushed to the
 *    student's TCP 5159.
 *  - TCP 15191 chat (ChatServer) and FTP 2356 admin/admin (FtpServer) serving one folder.
 * Replies leave from this host's address, so host must differ from the app's own IP (the app
 * drops start-up frames from itself).
 */
package standin.teacher;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TeacherStandin {
    public static final int STARTUP_PORT = 8199;
    public static final int COMMAND_PORT = 7777;
    public static final int FILE_PORT = 5159;
    public static final int CHAT_PORT = 15191;
    public static final int FTP_PORT = 2356;
    public static final int FRAME_LENGTH = 176;
    public static final String BAN_LIST_FILE = "NoMsgList.txt";

    /** A student that announced itself with a start-up frame. */
    public static final class Student {
        public final String guid;
        public final String name;
        public final String ssid;
        public final String ip;
        public volatile boolean left;

        Student(String guid, String name, String ssid, String ip) {
            this.guid = guid;
            this.name = name;
            this.ssid = ssid;
            this.ip = ip;
        }

        @Override
        public String toString() {
            return name + "@" + ip + (left ? " (left)" : "");
        }
    }

    private final String host;
    private final String cameraIp;
    private final File folder;
    private final FileServer fileServer;
    private final ChatServer chat;
    private final FtpServer ftp;
    private final List<Student> students = new CopyOnWriteArrayList<>();
    private volatile boolean acceptStudents = true;
    private volatile String commandHost;
    private volatile int commandPort = COMMAND_PORT;
    private volatile boolean running;
    private DatagramSocket startup;
    private Thread startupReceiver;
    private DatagramSocket commands;

    /** The teacher on host with the app's ports; cameraIp goes to the students as rtspIP; folder is served by FTP. */
    public TeacherStandin(String host, String cameraIp, File folder) {
        this(host, cameraIp, folder, FILE_PORT);
    }

    /** filePort: where uploads are received (the app binds 5159 itself on the same machine). */
    public TeacherStandin(String host, String cameraIp, File folder, int filePort) {
        this.host = host;
        this.cameraIp = cameraIp;
        this.folder = folder;
        this.fileServer = new FileServer(host, filePort, new File(folder, "uploads"));
        this.chat = new ChatServer(host, CHAT_PORT);
        this.ftp = new FtpServer(host, FTP_PORT, folder);
    }

    public String host() {
        return host;
    }

    public File folder() {
        return folder;
    }

    public ChatServer chat() {
        return chat;
    }

    public FtpServer ftp() {
        return ftp;
    }

    public List<FileServer.Upload> uploads() {
        return fileServer.uploads();
    }

    public List<Student> students() {
        return Collections.unmodifiableList(students);
    }

    /** Whether start-up replies say verified = 1 (true) or refuse the student (verified = 0). */
    public void setAcceptStudents(boolean accept) {
        this.acceptStudents = accept;
    }

    /** Where commands go; by default to the last student that started up, else 127.0.0.1, port 7777. */
    public void setCommandTarget(String host, int port) {
        this.commandHost = host;
        this.commandPort = port;
    }

    public synchronized void start() throws IOException {
        running = true;
        startup = new DatagramSocket(new InetSocketAddress(host, STARTUP_PORT));
        startup.setBroadcast(true);
        commands = new DatagramSocket(new InetSocketAddress(host, 0));
        commands.setBroadcast(true);
        startupReceiver = daemon(this::receiveStartup, "standin-teacher-startup");
        fileServer.start();
        chat.start();
        ftp.start();
    }

    public synchronized void stop() {
        running = false;
        close(startup);
        close(commands);
        join(startupReceiver);
        fileServer.stop();
        chat.stop();
        ftp.stop();
    }

    // ---- start-up (UDP 8199) ----

    private void receiveStartup() {
        byte[] buffer = new byte[2048];
        DatagramSocket socket = startup;
        while (running && !socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < FRAME_LENGTH) {
                    continue;
                }
                byte[] frame = Arrays.copyOf(packet.getData(), FRAME_LENGTH);
                int cmd = intAt(frame, 0);
                String guid = stringAt(frame, 4, 33);
                String ip = packet.getAddress().getHostAddress();
                if (cmd == 0) {
                    Student known = null;
                    for (Student s : students) {
                        if (s.guid.equals(guid) && !s.left) {
                            known = s;
                        }
                    }
                    if (known == null) {
                        students.add(new Student(guid, stringAt(frame, 37, 33), stringAt(frame, 70, 33), ip));
                    }
                    byte[] reply = startupReply(frame);
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), STARTUP_PORT));
                } else if (cmd == 5) {
                    for (Student s : students) {
                        if (s.guid.equals(guid)) {
                            s.left = true;
                        }
                    }
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            }
        }
    }

    private byte[] startupReply(byte[] request) {
        byte[] reply = new byte[FRAME_LENGTH];
        putInt(reply, 0, 1);
        System.arraycopy(request, 4, reply, 4, 33);
        putString(reply, 37, 33, "Teacher");
        System.arraycopy(request, 70, reply, 70, 33);
        putString(reply, 103, 16, host);
        System.arraycopy(request, 70, reply, 119, 33);
        putString(reply, 152, 16, cameraIp);
        putInt(reply, 168, acceptStudents ? 1 : 0);
        putInt(reply, 172, 0);
        return reply;
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private static String stringAt(byte[] b, int at, int length) {
        int end = at;
        while (end < at + length && b[end] != 0) {
            end++;
        }
        return new String(b, at, end - at, StandardCharsets.UTF_8);
    }

    private static void putString(byte[] b, int at, int length, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, b, at, Math.min(bytes.length, length));
    }

    // ---- teacher commands (UDP 7777) ----

    /** Sends [0x00][fun][sub][minor] + text to the student; returns the packet. */
    public byte[] sendCommand(int fun, int sub, int minor, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = new byte[body.length + 4];
        packet[1] = (byte) fun;
        packet[2] = (byte) sub;
        packet[3] = (byte) minor;
        System.arraycopy(body, 0, packet, 4, body.length);
        String to = commandHost;
        if (to == null) {
            to = students.isEmpty() ? "127.0.0.1" : students.get(students.size() - 1).ip;
        }
        commands.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(to), commandPort));
        return packet;
    }

    /** Give class 0x82/0x01: "url#f*w*h" (fullScreen 1 or 0 at w x h); minor 0x01 asks the student to record audio. */
    public void giveClass(String url, boolean fullScreen, int width, int height, boolean recordAudio) throws IOException {
        giveClass(url + "#" + (fullScreen ? 1 : 0) + "*" + width + "*" + height, recordAudio);
    }

    /** Give class 0x82/0x01 with the whole text ("URL#...#f*w*h"). */
    public void giveClass(String message, boolean recordAudio) throws IOException {
        sendCommand(0x82, 0x01, recordAudio ? 0x01 : 0x00, message);
    }

    /** Give class with an H.265 stream, 0x82/0x05. */
    public void giveClassH265(String message) throws IOException {
        sendCommand(0x82, 0x05, 0, message);
    }

    /** Stop the class, 0x82/0x03. */
    public void stopClass() throws IOException {
        sendCommand(0x82, 0x03, 0, "");
    }

    /** Pull the screens of these students (IPs joined by "#"), 0x82/0x02. */
    public void pullScreen(String... studentIps) throws IOException {
        sendCommand(0x82, 0x02, 0, String.join("#", studentIps));
    }

    /** Stop pulling screens, 0x82/0x04. */
    public void stopPullScreen() throws IOException {
        sendCommand(0x82, 0x04, 0, "");
    }

    /** Lock (0x82/17) or unlock (0x82/16) the camera parameters. */
    public void lockVideoParameters(boolean lock) throws IOException {
        sendCommand(0x82, lock ? 17 : 16, 0, "");
    }

    /** Lock (0x82/33) or unlock (0x82/32) hands-up. */
    public void lockHandsUp(boolean lock) throws IOException {
        sendCommand(0x82, lock ? 33 : 32, 0, "");
    }

    /** Allow (0xa1/16) or forbid (0xa1/17) the live view. */
    public void allowLive(boolean allow) throws IOException {
        sendCommand(0xa1, allow ? 16 : 17, 0, "");
    }

    /** Blank the students' screens (0x94) or end it (0x95). */
    public void blankScreen(boolean on) throws IOException {
        sendCommand(on ? 0x94 : 0x95, 0, 0, "");
    }

    /** Name a camera, 0x90 "camIP#name". */
    public void cameraName(String cameraIp, String name) throws IOException {
        sendCommand(0x90, 0, 0, cameraIp + "#" + name);
    }

    /** Push camera parameters, 0x91 with the parameter text. */
    public void cameraParameters(String parameters) throws IOException {
        sendCommand(0x91, 0, 0, parameters);
    }

    /** The PC software exits, 0xa0. */
    public void pcSoftwareExit() throws IOException {
        sendCommand(0xa0, 0, 0, "");
    }

    /** Allow a lite phone in, 0x96 (sub 0x99 while a class is given). */
    public void allowPhone(boolean givingClass) throws IOException {
        sendCommand(0x96, givingClass ? 0x99 : 0, 0, "");
    }

    /** Refuse a lite phone, 0x97 with a text. */
    public void denyPhone(String text) throws IOException {
        sendCommand(0x97, 0, 0, text);
    }

    /** Start (sub 0) or end (sub 1) a question to a student, 0x70 "device#pushURL#audioURL". */
    public void question(boolean start, String device, String pushUrl, String audioUrl) throws IOException {
        sendCommand(0x70, start ? 0 : 1, 0, device + "#" + pushUrl + "#" + audioUrl);
    }

    /** Start (sub 0) or end (sub 1) the audio push of a student, 0x01 "device#pushURL#audioURL". */
    public void pushAudio(boolean start, String device, String pushUrl, String audioUrl) throws IOException {
        sendCommand(0x01, start ? 0 : 1, 0, device + "#" + pushUrl + "#" + audioUrl);
    }

    /**
     * Bans chat for these students ("camera/name" each): writes NoMsgList.txt (one per line) into
     * the FTP folder and sends the list, 0x93.
     */
    public void banList(String... students) throws IOException {
        String text = String.join("\n", students);
        Files.write(new File(folder, BAN_LIST_FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
        sendCommand(0x93, 0, 0, text);
    }

    /**
     * Announces a file of the FTP folder, 0x92 "name#remotePath#size#recipients"; recipients are
     * "camera/name" joined by "*", empty for everyone.
     */
    public void announceFile(String fileName, String recipients) throws IOException {
        sendCommand(0x92, 0, 0, announcement(fileName, recipients));
    }

    /** Offers an APK of the FTP folder as an update, 0x82/0x50 with the same announcement. */
    public void updateApk(String apkName) throws IOException {
        sendCommand(0x82, 0x50, 0, announcement(apkName, ""));
    }

    private String announcement(String fileName, String recipients) throws IOException {
        File file = new File(folder, fileName);
        if (!file.isFile()) {
            throw new IOException("not in the FTP folder: " + file);
        }
        return fileName + "#" + fileName + "#" + file.length() + "#" + recipients;
    }

    // ---- files to the student (TCP 5159) ----

    /** Pushes a file to the student's file receiver (TCP 5159 of the command target). */
    public void pushFile(File file) throws IOException {
        pushFile(file, FILE_PORT);
    }

    public void pushFile(File file, int port) throws IOException {
        String to = commandHost;
        if (to == null) {
            to = students.isEmpty() ? "127.0.0.1" : students.get(students.size() - 1).ip;
        }
        FileServer.send(to, port, file.getName(), Files.readAllBytes(file.toPath()));
    }

    // ---- helpers shared by the servers ----

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Waits (at most 2 s) for a thread that was blocked on a socket just closed: the socket keeps
     * its port until that thread has left it, and the next start binds the same port.
     */
    static void join(Thread t) {
        if (t != null) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }
}
