/*
 * Stand-in for the teacher's PC software: its chat server (TCP 15191). A frame is one command
 * byte + UTF-8 text, without length: 0x03 "name#ip#camera" (a student announces itself), 0x04
 * "ip" (keepalive; answered with a frame 0x04), 0x00 text ("camera/user:text", or a recall
 * "$99#user#content"), 0x02 "ip" (the student leaves; the connection is closed). The server
 * sends 0x00 + text to the students (sendText). Frames are split at command bytes (0x00..0x04,
 * which UTF-8 text does not contain) and at the end of each read.
 */
package standin.teacher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatServer {
    public static final byte TEXT = 0;
    public static final byte FINISH = 2;
    public static final byte NAME_AND_IP = 3;
    public static final byte ACK = 4;

    /** One frame a student sent. */
    public static final class Frame {
        public final int command;
        public final String text;
        public final String fromIp;

        Frame(int command, String text, String fromIp) {
            this.command = command;
            this.text = text;
            this.fromIp = fromIp;
        }

        @Override
        public String toString() {
            return command + ":" + text;
        }
    }

    private final String host;
    private final int port;
    private final List<Frame> frames = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private ServerSocket server;
    private Thread acceptor;

    public ChatServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Every frame received, in order (keepalives included). */
    public List<Frame> frames() {
        return Collections.unmodifiableList(frames);
    }

    /** The texts of the frames with this command, in order. */
    public List<String> texts(int command) {
        List<String> texts = new ArrayList<>();
        for (Frame f : frames) {
            if (f.command == command) {
                texts.add(f.text);
            }
        }
        return texts;
    }

    /** How many students are connected now. */
    public int connected() {
        return clients.size();
    }

    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        running = true;
        acceptor = TeacherStandin.daemon(this::accept, "standin-teacher-chat");
    }

    public synchronized void stop() {
        running = false;
        TeacherStandin.close(server);
        TeacherStandin.join(acceptor);
        for (Socket s : clients) {
            TeacherStandin.close(s);
        }
        clients.clear();
    }

    /** Sends a text frame (0x00 + text) to every connected student; returns how many got it. */
    public int sendText(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 1];
        frame[0] = TEXT;
        System.arraycopy(body, 0, frame, 1, body.length);
        int sent = 0;
        for (Socket s : clients) {
            if (write(s, frame)) {
                sent++;
            }
        }
        return sent;
    }

    /** Sends the keepalive answer (0x04) to every connected student. */
    public void sendAck() {
        for (Socket s : clients) {
            write(s, new byte[]{ACK});
        }
    }

    private static boolean write(Socket s, byte[] frame) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket client = server.accept();
                clients.add(client);
                TeacherStandin.daemon(() -> serve(client), "standin-teacher-chat-client");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        String ip = client.getInetAddress().getHostAddress();
        try {
            InputStream in = client.getInputStream();
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                int command = -1;
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                for (int i = 0; i < n; i++) {
                    if (buffer[i] >= 0 && buffer[i] <= ACK) {
                        if (command >= 0 && !handle(client, command, text, ip)) {
                            return;
                        }
                        command = buffer[i];
                        text.reset();
                    } else {
                        text.write(buffer[i]);
                    }
                }
                if (command >= 0 && !handle(client, command, text, ip)) {
                    return;
                }
            }
        } catch (IOException e) {
            // the student went away
        } finally {
            clients.remove(client);
            TeacherStandin.close(client);
        }
    }

    /** Records one frame and answers it; false when the student has left. */
    private boolean handle(Socket client, int command, ByteArrayOutputStream text, String ip) {
        frames.add(new Frame(command, text.toString(StandardCharsets.UTF_8), ip));
        if (command == ACK) {
            write(client, new byte[]{ACK});
        }
        return command != FINISH;
    }
}
