/*
 * Stand-in for the teacher's PC software: its FTP server (TCP 2356, user admin, password admin)
 * that serves the files of one folder to the students (announced files, APKs, NoMsgList.txt).
 * It speaks the part of FTP that commons-net's FTPClient uses for a passive binary download:
 * USER, PASS, TYPE, PASV/EPSV, SIZE, RETR, QUIT, plus SYST, FEAT, OPTS, MODE, STRU, PWD, CWD /,
 * NOOP. Control lines are UTF-8.
 */
package standin.teacher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FtpServer {
    public static final String USER = "admin";
    public static final String PASSWORD = "admin";

    private final String host;
    private final int port;
    private final File root;
    private final List<String> retrieved = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private ServerSocket server;
    private Thread acceptor;

    public FtpServer(String host, int port, File root) {
        this.host = host;
        this.port = port;
        this.root = root;
    }

    public File root() {
        return root;
    }

    /** The names of the files sent, in order. */
    public List<String> retrieved() {
        return Collections.unmodifiableList(retrieved);
    }

    public synchronized void start() throws IOException {
        root.mkdirs();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        running = true;
        acceptor = TeacherStandin.daemon(this::accept, "standin-teacher-ftp");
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
                TeacherStandin.daemon(() -> session(client), "standin-teacher-ftp-session");
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket control) {
        ServerSocket passive = null;
        try (Socket socket = control) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            reply(out, "220 Teacher FTP stand-in ready");
            String user = null;
            boolean loggedIn = false;
            String line;
            while ((line = in.readLine()) != null) {
                int space = line.indexOf(' ');
                String command = (space < 0 ? line : line.substring(0, space)).toUpperCase();
                String arg = space < 0 ? "" : line.substring(space + 1);
                if (!loggedIn && !command.equals("USER") && !command.equals("PASS") && !command.equals("QUIT")
                        && !command.equals("SYST") && !command.equals("FEAT") && !command.equals("NOOP")) {
                    reply(out, "530 Please login with USER and PASS");
                    continue;
                }
                switch (command) {
                    case "USER":
                        user = arg;
                        loggedIn = false;
                        reply(out, "331 Password required for " + arg);
                        break;
                    case "PASS":
                        loggedIn = USER.equals(user) && PASSWORD.equals(arg);
                        reply(out, loggedIn ? "230 User logged in" : "530 Login incorrect");
                        break;
                    case "SYST":
                        reply(out, "215 UNIX Type: L8");
                        break;
                    case "FEAT":
                        reply(out, "211-Features:\r\n SIZE\r\n PASV\r\n EPSV\r\n UTF8\r\n211 End");
                        break;
                    case "OPTS":
                    case "MODE":
                    case "STRU":
                    case "NOOP":
                        reply(out, "200 OK");
                        break;
                    // The type argument is only echoed back, and every RETR sends the file's bytes
                    // unchanged, so TYPE A gets none of the line-ending conversion that FTP's
                    // ASCII type calls for.
                    case "TYPE":
                        reply(out, "200 Type set to " + arg);
                        break;
                    case "PWD":
                        reply(out, "257 \"/\" is the current directory");
                        break;
                    case "CWD":
                        reply(out, arg.equals("/") || arg.isEmpty() ? "250 Directory changed" : "550 No such directory");
                        break;
                    case "PASV":
                    case "EPSV":
                        TeacherStandin.close(passive);
                        passive = new ServerSocket(0, 1, socket.getLocalAddress());
                        passive.setSoTimeout(10000);
                        int p = passive.getLocalPort();
                        if (command.equals("EPSV")) {
                            reply(out, "229 Entering Extended Passive Mode (|||" + p + "|)");
                        } else {
                            InetAddress a = socket.getLocalAddress();
                            reply(out, "227 Entering Passive Mode (" + a.getHostAddress().replace('.', ',') + ","
                                    + (p >> 8) + "," + (p & 0xFF) + ")");
                        }
                        break;
                    case "SIZE": {
                        File file = file(arg);
                        reply(out, file == null ? "550 " + arg + ": No such file" : "213 " + file.length());
                        break;
                    }
                    case "RETR": {
                        File file = file(arg);
                        if (file == null) {
                            reply(out, "550 " + arg + ": No such file");
                        } else if (passive == null) {
                            reply(out, "425 Use PASV first");
                        } else {
                            reply(out, "150 Opening BINARY mode data connection for " + arg + " (" + file.length() + " bytes)");
                            try (Socket data = passive.accept()) {
                                OutputStream dataOut = data.getOutputStream();
                                Files.copy(file.toPath(), dataOut);
                                dataOut.flush();
                                retrieved.add(arg);
                                reply(out, "226 Transfer complete");
                            } catch (IOException e) {
                                reply(out, "426 Connection closed; transfer aborted");
                            } finally {
                                TeacherStandin.close(passive);
                                passive = null;
                            }
                        }
                        break;
                    }
                    case "QUIT":
                        reply(out, "221 Goodbye");
                        return;
                    default:
                        reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            TeacherStandin.close(passive);
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    /** The served file of that name (inside the folder), or null. */
    private File file(String name) throws IOException {
        String path = name.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        File file = new File(root, path);
        String base = root.getCanonicalPath() + File.separator;
        return file.isFile() && file.getCanonicalPath().startsWith(base) ? file : null;
    }
}
