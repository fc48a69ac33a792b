/*
 * Stand-in for the teacher's PC software: its TCP file receiver (homework and chat pictures the
 * students upload) and its file sender (files pushed to a student's TCP 5159). Frame, both ways:
 * 10 ASCII digits (name length) + name (UTF-8) + 10 ASCII digits (content length) + content.
 * An upload's name is "file#device#ip" plus a suffix ("#Picture", "#OstecPicture"); the file is
 * kept under its part before the first "#".
 */
package standin.teacher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileServer {
    /** One received file. */
    public static final class Upload {
        /** The whole transmitted name, e.g. "a.jpg#camera/Ann#192.0.2.2#OstecPicture". */
        public final String name;
        public final File file;
        public final String fromIp;

        Upload(String name, File file, String fromIp) {
            this.name = name;
            this.file = file;
            this.fromIp = fromIp;
        }

        @Override
        public String toString() {
            return name + " -> " + file;
        }
    }

    private final String host;
    private final int port;
    private final File folder;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private ServerSocket server;
    private Thread acceptor;

    public FileServer(String host, int port, File folder) {
        this.host = host;
        this.port = port;
        this.folder = folder;
    }

    public List<Upload> uploads() {
        return Collections.unmodifiableList(uploads);
    }

    public synchronized void start() throws IOException {
        folder.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        running = true;
        acceptor = TeacherStandin.daemon(this::accept, "standin-teacher-files");
    }

    public synchronized void stop() {
        running = false;
        TeacherStandin.close(server);
        TeacherStandin.join(acceptor);
    }

    private void accept() {
        while (running) {
            try {
                Socket client = server.accept();
                TeacherStandin.daemon(() -> receive(client), "standin-teacher-upload");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receive(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String name;
                try {
                    name = new String(readBytes(in, readLength(in)), StandardCharsets.UTF_8);
                } catch (EOFException e) {
                    return;
                }
                byte[] content = readBytes(in, readLength(in));
                String base = name.split("#", -1)[0].replace('\\', '/');
                base = base.substring(base.lastIndexOf('/') + 1);
                if (base.isEmpty() || base.equals("..") || base.equals(".")) {
                    base = "upload";
                }
                File file = new File(folder, base);
                Files.write(file.toPath(), content);
                uploads.add(new Upload(name, file, socket.getInetAddress().getHostAddress()));
            }
        } catch (IOException | NumberFormatException e) {
            // a broken or early-ended frame: nothing is kept
        }
    }

    private static int readLength(DataInputStream in) throws IOException {
        byte[] digits = new byte[10];
        in.readFully(digits);
        return Integer.parseInt(new String(digits, StandardCharsets.US_ASCII).trim());
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** Sends one file frame to host:port (a student's file receiver). */
    public static void send(String host, int port, String name, byte[] content) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 10000);
            OutputStream out = socket.getOutputStream();
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(String.format("%010d", nameBytes.length).getBytes(StandardCharsets.US_ASCII));
            frame.write(nameBytes);
            frame.write(String.format("%010d", content.length).getBytes(StandardCharsets.US_ASCII));
            frame.write(content);
            out.write(frame.toByteArray());
            out.flush();
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            socket.setSoTimeout(2000);
            try {
                while (in.read() >= 0) {
                    // wait until the receiver closes
                }
            } catch (IOException e) {
                // the receiver keeps the connection open: the frame is sent anyway
            }
        }
    }
}
