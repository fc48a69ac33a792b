/*
 * Stand-in for the Wi-Fi microscope camera device: the small web server its two HTTP services
 * share (the HTTP camera on 8196 and the IP camera's CGI on 80). Like the camera's own server it
 * answers GET requests with HTTP/1.0 and closes the connection after each answer, so an endless
 * MJPEG stream is close-delimited (a client may close it at any time without reading it out).
 */
package standin.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Http {
    private Http() {
    }

    interface Handler {
        void handle(Exchange exchange) throws IOException;
    }

    /** One request and its answer. */
    static final class Exchange {
        final String path;
        final String rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        /** Headers sent with the answer (besides Content-Type, Content-Length and Connection). */
        final Map<String, String> headers = new LinkedHashMap<>();
        private final OutputStream out;

        Exchange(String target, OutputStream out) {
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.rawQuery = q < 0 ? null : target.substring(q + 1);
            this.out = out;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }

        String target() {
            return rawQuery == null ? path : path + "?" + rawQuery;
        }

        void send(int status, String contentType, byte[] body) throws IOException {
            out.write(head(status, contentType, body.length));
            out.write(body);
            out.flush();
        }

        void text(int status, String contentType, String body) throws IOException {
            send(status, contentType, body.getBytes(StandardCharsets.UTF_8));
        }

        /** Sends the head of an answer without length; the body ends when the connection closes. */
        OutputStream stream(String contentType) throws IOException {
            out.write(head(200, contentType, -1));
            out.flush();
            return out;
        }

        private byte[] head(int status, String contentType, int length) {
            StringBuilder b = new StringBuilder("HTTP/1.0 ").append(status).append(' ').append(reason(status)).append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                b.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            b.append("Content-Type: ").append(contentType).append("\r\n");
            if (length >= 0) {
                b.append("Content-Length: ").append(length).append("\r\n");
            }
            b.append("Connection: close\r\n\r\n");
            return b.toString().getBytes(StandardCharsets.ISO_8859_1);
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 400: return "Bad Request";
                case 401: return "Unauthorized";
                case 404: return "Not Found";
                default: return "Error";
            }
        }
    }

    /** A listening server; stop() closes it and ends its connections. */
    static final class Server {
        private final ServerSocket socket;
        private final ExecutorService pool;
        private final Thread acceptor;

        private Server(ServerSocket socket, ExecutorService pool, Thread acceptor) {
            this.socket = socket;
            this.pool = pool;
            this.acceptor = acceptor;
        }

        void stop() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            pool.shutdownNow();
            join(acceptor);
        }
    }

    /**
     * Waits (at most 2 s) for a thread that was blocked on a socket just closed: the socket keeps
     * its port until that thread has left it, and the next start binds the same port.
     */
    static void join(Thread t) {
        try {
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static Server serve(String host, int port, Handler handler) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port), 16);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + port);
            t.setDaemon(true);
            return t;
        });
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> answer(client, handler));
                } catch (IOException | RuntimeException e) {
                    return;
                }
            }
        }, "standin-http-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
        return new Server(socket, pool, acceptor);
    }

    private static void answer(Socket client, Handler handler) {
        try (Socket s = client) {
            s.setSoTimeout(10000);
            String requestLine = readHead(new BufferedInputStream(s.getInputStream()));
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                return;
            }
            handler.handle(new Exchange(parts[1], s.getOutputStream()));
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Reads the request head and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int c;
        while ((c = in.read()) >= 0 && head.size() < 16384) {
            head.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0D0A0D0A || (last4 & 0xFFFF) == 0x0A0A) {
                break;
            }
        }
        String text = head.toString(StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\n');
        return (end < 0 ? text : text.substring(0, end)).trim();
    }

    /** A JSON string literal. */
    static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
