/*
 * Plays an RTSP H.264 stream on a worker thread that start() creates and shutdown() stops. The
 * thread runs loop(), which opens one session at a time through runSession, always closes it with
 * closeSession, and retries after an IOException. runSession negotiates over the RTSP socket using
 * request and readResponseAfter, parses the SDP, builds an H264Stream, and then feeds it RTP
 * packets from either the TCP or the UDP receive loop. StreamListener turns the stream's callbacks
 * into delegate calls, EventBus posts and muxer samples. mLock guards the thread, the sockets and
 * the stream shared with shutdown(), and mRecordLock guards the recording state shared with the
 * stream's callbacks.
 */
package com.quaverel.rtspclient;

import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceView;

import com.calravex.hplayer.util.Log;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Plays one RTSP URL: OPTIONS, DESCRIBE, SETUP (RTP interleaved on the RTSP connection, or RTP
 * over UDP when the server refuses that), PLAY, and TEARDOWN on shutdown. The H.264 video goes
 * through H264Stream onto the SurfaceView, or as NV12 frames to the delegate when one is set.
 * A lost or failed connection sends 9050 to the handler and is tried again a second later;
 * the first picture of a size posts 9019 (arg1/arg2 = width/height) on EventBus, a decoder
 * that refuses the stream posts 9067.
 */
public class RtspClient {

    private static final String tag = "RtspClient";
    /**
     * Port used when the URL has none, then timeouts and intervals in milliseconds: connect,
     * socket read, pause before a reconnect, and the spacing of OPTIONS keep-alives.
     */
    private static final int DEFAULT_PORT = 554;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final int READ_TIMEOUT = 5000;
    private static final int RETRY_DELAY = 1000;
    private static final int KEEP_ALIVE = 20000;

    /**
     * CONNECT_FAILED goes to the handler; the other two are posted on EventBus as Message objects.
     */
    public static final int MSG_CONNECT_FAILED = 9050;
    public static final int MSG_VIDEO_STARTED = 9019;
    public static final int MSG_DECODER_ILLEGAL_STATE = 9067;

    /**
     * resolutionUpdate and onFrame come through StreamListener; decodeWillStop is called at the
     * start of shutdown, before TEARDOWN is sent and the stream is released.
     */
    public interface RtspClientData {
        void resolutionUpdate(int originWidth, int originHeight, int cropWidth, int cropHeight);

        void decodeWillStop();

        void onFrame(byte[] bytes);
    }

    /**
     * Copied into each new H264Stream in runSession, so a change takes effect only from the next
     * session or reconnect.
     */
    public boolean needToFixSPS601 = false;
    public boolean shouldDropFrame = false;
    public boolean needFixLevelID = false;
    public int fixedLevelID = 41;

    private final String mUrl;
    private String mHost;
    private int mPort;
    private final boolean mIsMain;

    private Handler mHandler;
    private RtspClientData mDelegate;
    private SurfaceView mSurfaceView;

    private Thread mThread;
    /**
     * Written by shutdown() on the caller's thread and read by the worker loop, hence volatile.
     */
    private volatile boolean mStopped;
    private final Object mLock = new Object();
    private Socket mSocket;
    private DatagramSocket mUdpSocket;
    /**
     * Volatile because shutdown() and StreamListener read these from other threads than the worker
     * that sets them.
     */
    private volatile InputStream mIn;
    private volatile OutputStream mOut;
    /**
     * Reset to 0 for each connection and pre-incremented in sendRequest, so the first request
     * carries CSeq 1.
     */
    private int mCSeq;
    private volatile String mSession;
    private volatile H264Stream mStream;

    private final Object mRecordLock = new Object();
    private MediaMuxer mMuxer;
    private ParcelFileDescriptor mRecordFd;
    /**
     * Stays -1 until the first key frame with SPS and PPS adds the track and starts the muxer.
     */
    private int mTrack = -1;
    private long mFirstTimestamp;
    private long mLastPtsUs;

    public RtspClient(String url) {
        mUrl = url;
        try {
            URI uri = new URI(url);
            mHost = uri.getHost();
            mPort = uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT;
        } catch (Exception e) {
            Log.e(tag, "bad url " + url);
        }
        mIsMain = url != null && url.endsWith("_0");
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setDelegate(RtspClientData delegate) {
        mDelegate = delegate;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /**
     * Starts playing; does nothing while the client is already running.
     */
    public void start() {
        // Under the lock, two concurrent start calls cannot create two threads; clearing mStopped
        // lets a client that was shut down start again.
        synchronized (mLock) {
            if (mThread != null && mThread.isAlive()) {
                return;
            }
            mStopped = false;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop();
                }
            }, "RtspClient");
            mThread.start();
        }
    }

    public void shutdown() {
        shutdown(true);
    }

    /**
     * Ends the session and waits (at most 3 s) until the decoder has let go of the surface.
     * clearSurface paints the surface black afterwards; a switch to another URL keeps the last
     * picture until the new stream shows.
     */
    public void shutdown(boolean clearSurface) {
        Thread thread;
        // mStopped is set first so that the worker, once its session fails, breaks out instead of
        // reconnecting.
        synchronized (mLock) {
            mStopped = true;
            thread = mThread;
        }
        if (mDelegate != null) {
            mDelegate.decodeWillStop();
        }
        stopRecordMP4();
        try {
            // sendRequest is used instead of request, so this thread does not wait for or read the
            // reply; sendRequest's lock keeps these bytes from interleaving with a keep-alive sent
            // by the worker.
            if (mSession != null && mOut != null) {
                sendRequest("TEARDOWN", mUrl, null);
            }
        } catch (IOException e) {
            Log.i(tag, "teardown: " + e.getMessage());
        }
        // Closing the socket makes a read blocked on the worker throw, ending its session; the
        // worker's own finally may call closeSession again and then finds the fields already null.
        closeSession();
        if (thread != null) {
            // The interrupt ends the worker's one-second retry sleep; after 3000 ms shutdown
            // returns even if the thread is still alive.
            thread.interrupt();
            try {
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (clearSurface && mSurfaceView != null) {
            clearSurface(mSurfaceView.getHolder().getSurface());
        }
    }

    private void clearSurface(Surface surface) {
        if (surface == null || !surface.isValid()) {
            return;
        }
        // An exception from locking or posting the canvas is only logged, leaving the surface as
        // it was.
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            Log.i(tag, "clear surface: " + e.getMessage());
        }
    }

    /**
     * Only IOException is caught here; another exception still closes the session in finally but
     * then ends the thread.
     */
    private void loop() {
        while (!mStopped) {
            try {
                runSession();
            } catch (IOException e) {
                Log.w(tag, "session " + mUrl + ": " + e);
            } finally {
                closeSession();
            }
            if (mStopped) {
                break;
            }
            // Sent after every failed session, including one that had been playing before it
            // broke.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
            }
            try {
                Thread.sleep(RETRY_DELAY);
            } catch (InterruptedException e) {
                break;
            }
        }
        Log.i(tag, "stopped " + mUrl);
    }

    private void runSession() throws IOException {
        if (mHost == null) {
            throw new IOException("no host in " + mUrl);
        }
        // The socket is registered under the lock before connect, so a shutdown during a blocking
        // connect can still close it.
        Socket socket = new Socket();
        synchronized (mLock) {
            if (mStopped) {
                return;
            }
            mSocket = socket;
            mCSeq = 0;
            mSession = null;
        }
        socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
        // With a 5000 ms read timeout, a TCP connection that stays silent that long throws
        // SocketTimeoutException, which ends the session and leads to a reconnect.
        socket.setSoTimeout(READ_TIMEOUT);
        mIn = new BufferedInputStream(socket.getInputStream());
        mOut = socket.getOutputStream();

        // The OPTIONS reply is read but its status is not checked.
        request("OPTIONS", mUrl, null);
        Response describe = request("DESCRIBE", mUrl, "Accept: application/sdp\r\n");
        expectOk(describe, "DESCRIBE");
        // Header names were lowercased when parsed; the base is Content-Base, then
        // Content-Location, then the request URL.
        String base = describe.header("content-base");
        if (base == null) {
            base = describe.header("content-location");
        }
        if (base == null) {
            base = mUrl;
        }
        Sdp sdp = new Sdp(describe.body);
        if (!sdp.isH264) {
            throw new IOException("no H.264 video in " + mUrl);
        }
        String trackUrl = resolve(base, sdp.control);

        Response setup = request("SETUP", trackUrl, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
        DatagramSocket udp = null;
        // Any non-200 answer to interleaved TCP falls back to UDP; with local port 50000 the
        // header reads "client_port=50000-50001", though only the first port is bound here.
        if (setup.code != 200) {
            udp = new DatagramSocket();
            // Registered under the lock so closeSession closes it on failure or shutdown.
            synchronized (mLock) {
                mUdpSocket = udp;
            }
            int port = udp.getLocalPort();
            setup = request("SETUP", trackUrl,
                    "Transport: RTP/AVP;unicast;client_port=" + port + "-" + (port + 1) + "\r\n");
        }
        expectOk(setup, "SETUP");
        String session = setup.header("session");
        if (session == null) {
            throw new IOException("SETUP without session");
        }
        // A header such as "12345678;timeout=60" keeps only "12345678", which sendRequest then
        // adds to every later request.
        mSession = session.split(";")[0].trim();

        H264Stream stream = new H264Stream(new StreamListener(), mIsMain);
        stream.needToFixSPS601 = needToFixSPS601;
        stream.shouldDropFrame = shouldDropFrame;
        stream.needFixLevelID = needFixLevelID;
        stream.fixedLevelID = fixedLevelID;
        // A surface is given only when there is no delegate; with a delegate the frames come back
        // through onFrame instead.
        if (mDelegate == null && mSurfaceView != null) {
            stream.setSurface(mSurfaceView.getHolder().getSurface());
        }
        stream.setParameterSets(sdp.sps, sdp.pps);
        // If shutdown ran before this point, its closeSession could not see this stream, so it is
        // released here instead.
        synchronized (mLock) {
            if (mStopped) {
                stream.release();
                return;
            }
            mStream = stream;
        }

        expectOk(request("PLAY", sdp.aggregate(base), "Range: npt=0.000-\r\n"), "PLAY");
        Log.i(tag, "playing " + mUrl + (udp == null ? " over TCP" : " over UDP"));
        if (udp == null) {
            receiveInterleaved(stream);
        } else {
            receiveUdp(udp, stream);
        }
    }

    /**
     * Interleaved framing is '$', a channel byte and a 16-bit big-endian length: 0x24 0x00 0x05
     * 0xDC is 1500 bytes on channel 0. Channel 0 carries RTP for the stream; the other channels
     * are read and dropped.
     */
    private void receiveInterleaved(H264Stream stream) throws IOException {
        long lastKeepAlive = System.currentTimeMillis();
        while (!mStopped) {
            int b = mIn.read();
            if (b < 0) {
                throw new EOFException("connection closed");
            }
            if (b == '$') {
                int channel = readByte();
                int length = (readByte() << 8) | readByte();
                byte[] packet = new byte[length];
                readFully(packet);
                if (channel == 0) {
                    stream.receiveData(packet, length);
                }
            } else {
                // a reply to a keep-alive: its status line, headers and body are skipped
                readResponseAfter((char) b);
            }
            // Checked only after a packet or reply arrives; sendRequest is used because the reply
            // comes back in this same byte stream and is skipped above.
            if (System.currentTimeMillis() - lastKeepAlive > KEEP_ALIVE) {
                lastKeepAlive = System.currentTimeMillis();
                sendRequest("OPTIONS", mUrl, null);
            }
        }
    }

    private void receiveUdp(DatagramSocket udp, H264Stream stream) throws IOException {
        // The one-second timeout lets the loop recheck mStopped and the keep-alive time while
        // datagrams are missing; after 5000 ms without any, the session ends.
        udp.setSoTimeout(1000);
        byte[] buffer = new byte[65536];
        long lastData = System.currentTimeMillis();
        long lastKeepAlive = lastData;
        while (!mStopped) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                lastData = System.currentTimeMillis();
                // The payload is copied because the buffer is reused by the next receive.
                byte[] data = new byte[packet.getLength()];
                System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
                stream.receiveData(data, data.length);
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() - lastData > READ_TIMEOUT) {
                    throw new IOException("no video data for " + READ_TIMEOUT + " ms");
                }
            }
            if (System.currentTimeMillis() - lastKeepAlive > KEEP_ALIVE) {
                lastKeepAlive = System.currentTimeMillis();
                // request is safe here because in UDP mode the TCP connection carries only RTSP
                // replies, apart from any '$' frames that request skips.
                request("OPTIONS", mUrl, null);
            }
        }
    }

    /**
     * Fields are swapped out under the lock and closed outside it, so each resource is closed by
     * one caller only, even when shutdown and the worker race.
     */
    private void closeSession() {
        H264Stream stream;
        Socket socket;
        DatagramSocket udp;
        synchronized (mLock) {
            stream = mStream;
            socket = mSocket;
            udp = mUdpSocket;
            mStream = null;
            mSocket = null;
            mUdpSocket = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i(tag, "close: " + e.getMessage());
            }
        }
        if (udp != null) {
            udp.close();
        }
        if (stream != null) {
            stream.release();
        }
    }

    // ---- RTSP messages ----

    private static final class Response {
        /**
         * Header names are stored in lowercase; body stays empty when there is no Content-Length.
         */
        int code;
        final Map<String, String> headers = new HashMap<>();
        String body = "";

        String header(String name) {
            return headers.get(name);
        }
    }

    /**
     * Takes the first reply that arrives, without comparing its CSeq, after skipping any
     * interleaved RTP frames that came in ahead of it.
     */
    private Response request(String method, String url, String extraHeaders) throws IOException {
        sendRequest(method, url, extraHeaders);
        Response response;
        do {
            int b = mIn.read();
            if (b < 0) {
                throw new EOFException("connection closed");
            }
            if (b == '$') {
                // RTP that comes ahead of the reply
                readByte();
                int length = (readByte() << 8) | readByte();
                readFully(new byte[length]);
                response = null;
            } else {
                response = readResponseAfter((char) b);
            }
        } while (response == null);
        return response;
    }

    private void sendRequest(String method, String url, String extraHeaders) throws IOException {
        OutputStream out = mOut;
        if (out == null) {
            throw new IOException("not connected");
        }
        StringBuilder sb = new StringBuilder();
        // Locks on the client so the worker's keep-alives and shutdown's TEARDOWN get distinct
        // CSeq values and do not mix their bytes.
        synchronized (this) {
            sb.append(method).append(' ').append(url).append(" RTSP/1.0\r\n");
            sb.append("CSeq: ").append(++mCSeq).append("\r\n");
            sb.append("User-Agent: RtspClient\r\n");
            if (mSession != null) {
                sb.append("Session: ").append(mSession).append("\r\n");
            }
            if (extraHeaders != null) {
                sb.append(extraHeaders);
            }
            sb.append("\r\n");
            out.write(sb.toString().getBytes("UTF-8"));
            out.flush();
        }
    }

    /**
     * The caller has already consumed the first byte, so it is put back in front: 'R' plus
     * "TSP/1.0 200 OK" gives code 200. Headers run until the blank line.
     */
    private Response readResponseAfter(char first) throws IOException {
        String status = first + readLine();
        Response response = new Response();
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) {
            throw new IOException("not an RTSP reply: " + status);
        }
        try {
            response.code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad status: " + status);
        }
        String line;
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                response.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String length = response.header("content-length");
        if (length != null) {
            byte[] body = new byte[Integer.parseInt(length)];
            readFully(body);
            response.body = new String(body, "UTF-8");
        }
        return response;
    }

    private static void expectOk(Response response, String method) throws IOException {
        if (response.code != 200) {
            throw new IOException(method + " answered " + response.code);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Stops at LF and drops every CR, so "CSeq: 2\r\n" gives "CSeq: 2"; end of stream throws.
        while ((b = mIn.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("UTF-8");
    }

    private int readByte() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException("connection closed");
        }
        return b;
    }

    private void readFully(byte[] buffer) throws IOException {
        int done = 0;
        // A single read may return fewer bytes, so this loops until the buffer is full or the
        // stream ends.
        while (done < buffer.length) {
            int n = mIn.read(buffer, done, buffer.length - done);
            if (n < 0) {
                throw new EOFException("connection closed");
            }
            done += n;
        }
    }

    private static String resolve(String base, String control) {
        if (control == null || control.equals("*")) {
            return base;
        }
        if (control.toLowerCase(Locale.US).startsWith("rtsp://")) {
            return control;
        }
        return base.endsWith("/") ? base + control : base + "/" + control;
    }

    /**
     * The parts of the session description that are used: the video track's control URL and
     * codec, the SPS and PPS, and the session-level control for PLAY.
     */
    private static final class Sdp {
        boolean isH264;
        String control;
        String sessionControl;
        byte[] sps;
        byte[] pps;

        /**
         * Only the first m=video section is read, since control is set on entering it and later
         * video lines fail the null check. A control line before any m= is session-level.
         */
        Sdp(String text) {
            boolean inVideo = false;
            boolean inMedia = false;
            String payload = null;
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                if (line.startsWith("m=")) {
                    inMedia = true;
                    inVideo = line.startsWith("m=video") && control == null;
                    String[] parts = line.split(" ");
                    // The fourth field is the first payload type: "m=video 0 RTP/AVP 96" gives
                    // "96", which must then match "a=rtpmap:96 H264/90000".
                    payload = inVideo && parts.length > 3 ? parts[3] : null;
                    if (inVideo) {
                        control = "*";
                    }
                } else if (line.startsWith("a=control:")) {
                    if (!inMedia) {
                        sessionControl = line.substring(10).trim();
                    } else if (inVideo) {
                        control = line.substring(10).trim();
                    }
                } else if (inVideo && line.startsWith("a=rtpmap:" + payload + " ")) {
                    isH264 = line.toUpperCase(Locale.US).contains("H264/");
                } else if (inVideo && line.startsWith("a=fmtp:") && line.contains("sprop-parameter-sets=")) {
                    // 21 is the length of "sprop-parameter-sets="; the value ends at the next ';'
                    // and holds comma-separated base64 NAL units.
                    String sets = line.substring(line.indexOf("sprop-parameter-sets=") + 21);
                    sets = sets.split(";")[0].trim();
                    String[] nals = sets.split(",");
                    try {
                        for (String nal : nals) {
                            byte[] data = Base64.decode(nal, Base64.DEFAULT);
                            if (data.length == 0) {
                                continue;
                            }
                            // The NAL type is in the low five bits of the first byte: 7 is an SPS,
                            // 8 a PPS; other types are ignored.
                            int type = data[0] & 0x1F;
                            if (type == 7) {
                                sps = data;
                            } else if (type == 8) {
                                pps = data;
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        Log.w(tag, "bad sprop-parameter-sets " + sets);
                    }
                }
            }
        }

        /**
         * PLAY goes to the session-level control when the SDP has one, resolved against the base;
         * otherwise to the base itself.
         */
        String aggregate(String base) {
            return sessionControl == null ? base : resolve(base, sessionControl);
        }
    }

    // ---- recording ----

    public void startRecordMP4(String path) {
        // Failures are logged, not thrown; samples are written only from the next key frame on.
        try {
            startMuxer(new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), null);
            Log.i(tag, "record to " + path);
        } catch (IOException e) {
            Log.e(tag, "cannot record to " + path + ": " + e);
        }
    }

    public void startRecordMP4(ParcelFileDescriptor fd) {
        try {
            startMuxer(new MediaMuxer(fd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4), fd);
        } catch (IOException e) {
            Log.e(tag, "cannot record: " + e);
        }
    }

    /**
     * Any running recording is finished first; the descriptor is kept so that stopRecordMP4 closes
     * it.
     */
    private void startMuxer(MediaMuxer muxer, ParcelFileDescriptor fd) {
        stopRecordMP4();
        synchronized (mRecordLock) {
            mMuxer = muxer;
            mRecordFd = fd;
            mTrack = -1;
        }
    }

    public void stopRecordMP4() {
        synchronized (mRecordLock) {
            if (mMuxer == null) {
                return;
            }
            try {
                // MediaMuxer.stop is called only once a track was added and the muxer started,
                // since stopping an unstarted muxer throws; release runs in either case.
                if (mTrack >= 0) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                Log.e(tag, "stop recording: " + e);
            }
            mMuxer.release();
            mMuxer = null;
            mTrack = -1;
            if (mRecordFd != null) {
                try {
                    mRecordFd.close();
                } catch (IOException e) {
                    Log.w(tag, "close record file: " + e);
                }
                mRecordFd = null;
            }
        }
    }

    /**
     * The file begins at a key frame; its track carries the stream's SPS and PPS.
     */
    private void writeSample(H264Stream stream, byte[] au, boolean isKeyFrame, long timestampMs) {
        synchronized (mRecordLock) {
            if (mMuxer == null) {
                return;
            }
            // Frames before the first key frame, or before the stream has both SPS and PPS, are
            // dropped while the track does not exist.
            if (mTrack < 0) {
                if (!isKeyFrame || stream.getSps() == null || stream.getPps() == null) {
                    return;
                }
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", stream.getWidth(), stream.getHeight());
                format.setByteBuffer("csd-0", ByteBuffer.wrap(annexB(stream.getSps())));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(annexB(stream.getPps())));
                mTrack = mMuxer.addTrack(format);
                mMuxer.start();
                mFirstTimestamp = timestampMs;
                mLastPtsUs = -1;
            }
            // Timestamps count from the first recorded frame: 1000 ms gives 0 µs, 1040 ms gives
            // 40000 µs, and a repeated 1040 ms becomes 40001 µs, keeping presentation times
            // strictly increasing.
            long ptsUs = (timestampMs - mFirstTimestamp) * 1000;
            if (ptsUs <= mLastPtsUs) {
                ptsUs = mLastPtsUs + 1;
            }
            mLastPtsUs = ptsUs;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, au.length, ptsUs, isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            mMuxer.writeSampleData(mTrack, ByteBuffer.wrap(au), info);
        }
    }

    /**
     * Puts the four-byte start code 00 00 00 01 in front; new arrays are zero-filled, so only byte
     * 3 is set.
     */
    private static byte[] annexB(byte[] nal) {
        byte[] out = new byte[nal.length + 4];
        out[3] = 1;
        System.arraycopy(nal, 0, out, 4, nal.length);
        return out;
    }

    private final class StreamListener implements H264Stream.Listener {
        @Override
        public void onResolution(int originWidth, int originHeight, int cropWidth, int cropHeight) {
            Log.i(tag, "resolution " + originWidth + "x" + originHeight + " crop " + cropWidth + "x" + cropHeight);
            if (mDelegate != null) {
                mDelegate.resolutionUpdate(originWidth, originHeight, cropWidth, cropHeight);
            }
            Message msg = Message.obtain();
            msg.what = MSG_VIDEO_STARTED;
            // Sends the size differences rather than the sizes: coded 1920x1088 cropped to
            // 1920x1080 gives arg1 0 and arg2 8.
            msg.arg1 = originWidth - cropWidth;
            msg.arg2 = originHeight - cropHeight;
            EventBus.getDefault().post(msg);
        }

        @Override
        public void onFrame(byte[] nv12) {
            if (mDelegate != null) {
                mDelegate.onFrame(nv12);
            }
        }

        @Override
        public void onAccessUnit(byte[] au, boolean isKeyFrame, long timestampMs) {
            // Reads the current stream, so access units that arrive after closeSession has cleared
            // it are not recorded.
            H264Stream stream = mStream;
            if (stream != null) {
                writeSample(stream, au, isKeyFrame, timestampMs);
            }
        }

        @Override
        public void onDecoderError(IllegalStateException e) {
            // Decoder errors raised while stopping are not reported.
            if (mStopped) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = MSG_DECODER_ILLEGAL_STATE;
            EventBus.getDefault().post(msg);
        }
    }
}
