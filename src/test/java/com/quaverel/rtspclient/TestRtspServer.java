/*
 * A minimal RTSP server on a background daemon thread: serve accepts one connection at a time and
 * session answers each request until TEARDOWN or end of stream. It records every request line in
 * requests. PLAY starts a separate thread that turns the frames into RTP packets interleaved on
 * channel 0 of the same socket. Writes from both threads lock the OutputStream, so a reply and a
 * packet never mix. The static sps builders and the Bits writer produce SPS bytes for the tests to
 * hand out and parse.
 */
package com.quaverel.rtspclient;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera's RTSP server on 127.0.0.1 for the tests (rtsp://ip:554/av0_0 in the notes): OPTIONS,
 * DESCRIBE (one H.264 track, SPS/PPS in sprop-parameter-sets), SETUP (RTP interleaved on the
 * connection), PLAY, TEARDOWN. After PLAY it sends the given frames once as RTP: NAL units up to
 * 1000 bytes as single-NAL packets, bigger ones as FU-A, a frame's NAL units marked with SPS and PPS
 * as STAP-A; the marker bit ends each frame. Port 0 takes a free port; a camera's RTSP port is 554.
 */
public class TestRtspServer implements Closeable {
    // read by the tests while the server adds to it
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Bound with a backlog of 5; port 0 lets the system pick a free port, which url reads back.
     */
    private final ServerSocket server;
    private final Thread acceptor;
    private final byte[] sps;
    private final byte[] pps;
    private final List<byte[][]> frames;
    /**
     * The RTP sequence number lives on the server, not the session, so a second session goes on
     * counting from where the first stopped.
     */
    private int seq = 100;

    TestRtspServer(byte[] sps, byte[] pps, List<byte[][]> frames) throws IOException {
        this("127.0.0.1", 0, sps, pps, frames);
    }

    public TestRtspServer(String host, int port, byte[] sps, byte[] pps, List<byte[][]> frames) throws IOException {
        this.sps = sps;
        this.pps = pps;
        this.frames = frames;
        // Binding happens here, before the constructor returns, so a client started right after
        // construction finds the port open.
        server = new ServerSocket(port, 5, InetAddress.getByName(host));
        acceptor = new Thread(this::serve, "TestRtspServer");
        // Daemon, so a test that forgets to call close does not keep the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Builds the URL from the port actually bound, which matters when port 0 was asked for.
     */
    String url(String path) {
        return "rtsp://127.0.0.1:" + server.getLocalPort() + "/" + path;
    }

    private void serve() {
        // close() makes accept throw, and the closed check then ends the loop; an error in one
        // session only moves on to the next connection.
        while (!server.isClosed()) {
            // try-with-resources closes the socket when session returns, which is how TEARDOWN
            // ends the connection.
            try (Socket s = server.accept()) {
                session(s);
            } catch (IOException e) {
                // the client went away or the server closed
            }
        }
    }

    private void session(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        final OutputStream out = s.getOutputStream();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isEmpty()) {
                continue;
            }
            String method = line.split(" ")[0];
            String url = line.split(" ")[1];
            String cseq = "0";
            // Reads the header lines up to the blank line that ends the request; only CSeq is
            // kept, to echo in the reply, defaulting to "0".
            while (!(line = in.readLine()).isEmpty()) {
                if (line.startsWith("CSeq:")) {
                    cseq = line.substring(5).trim();
                }
            }
            requests.add(method + " " + url);
            String head = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
            switch (method) {
                case "DESCRIBE":
                    String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=av0\r\nt=0 0\r\na=control:*\r\n"
                            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets="
                            + Base64.encodeToString(sps, Base64.NO_WRAP) + ","
                            + Base64.encodeToString(pps, Base64.NO_WRAP) + "\r\n"
                            + "a=control:trackID=0\r\n";
                    // Content-Base is the request URL plus "/", so the client's SETUP becomes
                    // "…/av0_0/trackID=0" and PLAY goes to "…/av0_0/". Content-Length counts UTF-8
                    // bytes, not characters.
                    write(out, head + "Content-Base: " + url + "/\r\nContent-Type: application/sdp\r\n"
                            + "Content-Length: " + sdp.getBytes("UTF-8").length + "\r\n\r\n" + sdp);
                    break;
                case "SETUP":
                    // Interleaved 0-1 tells the client RTP comes on channel 0 of this connection,
                    // matching the '$' frames that sendFrames writes.
                    write(out, head + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12345678;timeout=60\r\n\r\n");
                    break;
                case "PLAY":
                    write(out, head + "Session: 12345678\r\n\r\n");
                    // Frames go out on their own thread so this loop keeps reading and can answer
                    // TEARDOWN while packets are still flowing.
                    new Thread(() -> sendFrames(out)).start();
                    break;
                case "TEARDOWN":
                    write(out, head + "\r\n");
                    return;
                default:
                    // Any other method, OPTIONS included, gets the list of supported methods.
                    write(out, head + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n");
            }
        }
    }

    private void sendFrames(OutputStream out) {
        try {
            long ts = 0;
            for (byte[][] frame : frames) {
                List<byte[]> payloads = new ArrayList<>();
                for (byte[] nal : frame) {
                    // The low five bits of the NAL header byte are the NAL unit type.
                    int type = nal[0] & 0x1F;
                    if (type == 7 || type == 8) {
                        // parameter sets travel together in one STAP-A
                        ByteArrayOutputStream stap = new ByteArrayOutputStream();
                        // 24 is the STAP-A type; each parameter set follows as a two-byte
                        // big-endian length and its bytes.
                        stap.write(0x18);
                        // The server's own SPS and PPS are packed, not the NAL being looked at.
                        for (byte[] ps : new byte[][]{sps, pps}) {
                            stap.write(ps.length >> 8);
                            stap.write(ps.length);
                            stap.write(ps);
                        }
                        // Only the SPS adds the aggregate. A PPS that follows adds nothing, since
                        // the STAP-A already carries it, so a frame with a PPS and no SPS sends no
                        // parameter sets.
                        if (type == 7) {
                            payloads.add(stap.toByteArray());
                        }
                    } else if (nal.length <= 1000) {
                        payloads.add(nal);
                    } else {
                        // The NAL header byte is not copied; fragments start at byte 1. For 1500
                        // bytes: pos 1, n 1000 (start bit), then pos 1001, n 499 (end bit, as 1001
                        // + 499 = 1500).
                        for (int pos = 1; pos < nal.length; pos += 1000) {
                            int n = Math.min(1000, nal.length - pos);
                            byte[] fu = new byte[n + 2];
                            // FU indicator: the F and NRI bits of the original header, with type
                            // 28 (FU-A).
                            fu[0] = (byte) ((nal[0] & 0xE0) | 28);
                            // FU header: the original NAL type, 0x80 on the first fragment and
                            // 0x40 on the last. A NAL of exactly 1001 bytes yields a single
                            // fragment with both bits set.
                            fu[1] = (byte) ((nal[0] & 0x1F) | (pos == 1 ? 0x80 : 0) | (pos + n == nal.length ? 0x40 : 0));
                            System.arraycopy(nal, pos, fu, 2, n);
                            payloads.add(fu);
                        }
                    }
                }
                for (int i = 0; i < payloads.size(); i++) {
                    byte[] p = payloads.get(i);
                    byte[] rtp = new byte[12 + p.length];
                    // RTP version 2; no padding, extension or CSRC, so the header is 12 bytes.
                    rtp[0] = (byte) 0x80;
                    // Payload type 96 as announced in the SDP; the marker bit is set on the
                    // frame's last packet only.
                    rtp[1] = (byte) (96 | (i == payloads.size() - 1 ? 0x80 : 0));
                    rtp[2] = (byte) (seq >> 8);
                    rtp[3] = (byte) seq++;
                    rtp[4] = (byte) (ts >> 24);
                    rtp[5] = (byte) (ts >> 16);
                    rtp[6] = (byte) (ts >> 8);
                    rtp[7] = (byte) ts;
                    // SSRC 1 (bytes 8 to 11), the same for every packet.
                    rtp[11] = 1;
                    System.arraycopy(p, 0, rtp, 12, p.length);
                    synchronized (out) {
                        // The interleaved frame: '$', channel 0 and a two-byte length, followed by
                        // the RTP packet.
                        out.write(new byte[]{'$', 0, (byte) (rtp.length >> 8), (byte) rtp.length});
                        out.write(rtp);
                        out.flush();
                    }
                }
                // 3000 ticks of the 90 kHz clock is 1/30 s per frame, while frames are sent every
                // 40 ms.
                ts += 3000;
                Thread.sleep(40);
            }
        } catch (IOException | InterruptedException e) {
            // the session ended
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        // Locks the same stream that sendFrames locks, so an RTSP reply is never split by an RTP
        // packet.
        synchronized (out) {
            out.write(text.getBytes("UTF-8"));
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The port is free again once the thread has left accept() (at most 2 s).
        try {
            // Waits at most 2 s, so close does not hang if the thread is still busy in a session.
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- H.264 parameter sets written bit by bit ----

    /**
     * A baseline SPS for width x height (rounded up to macroblocks, the rest cropped at the right
     * and bottom), with emulation prevention.
     */
    public static byte[] sps(int width, int height) {
        // Rounds up to whole 16-pixel macroblocks, e.g. 36 -> 3 rows -> 48.
        int mbW = (width + 15) / 16, mbH = (height + 15) / 16;
        Bits b = new Bits();
        b.u(8, 0x67).u(8, 66).u(8, 0).u(8, 30);
        b.ue(0).ue(0).ue(2).ue(1).u(1, 0);
        b.ue(mbW - 1).ue(mbH - 1).u(1, 1).u(1, 1);
        // With 4:2:0 and frame_mbs_only set, crop offsets count 2-pixel units: 48 - 36 = 12 rows
        // gives cropBottom 6.
        int cropRight = (mbW * 16 - width) / 2, cropBottom = (mbH * 16 - height) / 2;
        if (cropRight > 0 || cropBottom > 0) {
            b.u(1, 1).ue(0).ue(cropRight).ue(0).ue(cropBottom);
        } else {
            b.u(1, 0);
        }
        b.u(1, 0); // no VUI
        // The stop bit, padding and emulation prevention happen in rbsp.
        return b.rbsp();
    }

    /** A high-profile (4:2:0, 8 bit, no scaling lists) SPS for 1920x1080. */
    static byte[] highProfileSps1080p() {
        Bits b = new Bits();
        b.u(8, 0x67).u(8, 100).u(8, 0).u(8, 40);
        b.ue(0).ue(1).ue(0).ue(0).u(1, 0).u(1, 0); // sps id, chroma 4:2:0, depths, bypass, no scaling
        b.ue(0).ue(0).ue(4); // frame_num bits, poc type 0, poc lsb bits
        b.ue(4).u(1, 0);
        // 119 + 1 = 120 macroblocks wide (1920) and 67 + 1 = 68 high (1088), frame_mbs_only and
        // direct_8x8 set.
        b.ue(119).ue(67).u(1, 1).u(1, 1);
        // Cropping on, with only the bottom offset, 4 units = 8 rows, so 1088 becomes 1080.
        b.u(1, 1).ue(0).ue(0).ue(0).ue(4);
        b.u(1, 0);
        return b.rbsp();
    }

    /**
     * Writes bits most significant first; cur holds the n bits of the byte in progress, and a byte
     * goes to out once n reaches 8.
     */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur, n;

        Bits u(int bits, int v) {
            // Takes the low bits of v from the top down; a count of 0 writes nothing.
            for (int i = bits - 1; i >= 0; i--) {
                cur = (cur << 1) | ((v >> i) & 1);
                if (++n == 8) {
                    out.write(cur);
                    cur = 0;
                    n = 0;
                }
            }
            return this;
        }

        Bits ue(int v) {
            // Unsigned Exp-Golomb: len is the bit length of v + 1, written after len - 1 zeros.
            // For v = 2: v + 1 = 3 = 11, len 2, giving 0 11.
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            u(len - 1, 0);
            return u(len, v + 1);
        }

        byte[] rbsp() {
            // The stop bit, then zeros up to a byte boundary; without this the last byte would
            // stay in cur and never be written.
            u(1, 1);
            while (n != 0) {
                u(1, 0);
            }
            ByteArrayOutputStream escaped = new ByteArrayOutputStream();
            int zeros = 0;
            for (byte x : out.toByteArray()) {
                // After two zero bytes, any byte of 0 to 3 gets a 3 in front so the SPS cannot
                // look like a start code. The zero count restarts after the inserted byte and
                // counts the byte just written.
                if (zeros >= 2 && (x & 0xFF) <= 3) {
                    escaped.write(3);
                    zeros = 0;
                }
                escaped.write(x);
                zeros = x == 0 ? zeros + 1 : 0;
            }
            return escaped.toByteArray();
        }
    }
}
