/*
 * Runs the student side of a classroom link over Wi-Fi. A UDP listener on port 7777 decodes
 * commands with a four-byte header into EDUDataStruct, and handleResult turns each one into a
 * Handler message, an EventBus post or an FTP download. Static senders build the same structure
 * and send it to the broadcast address, the server or the camera. A TCP server on HOMEWORK_PORT
 * accepts pushed files, and each connection is read into the temp directory by a ReadRunnable. The
 * constructor binds the receive socket on a background thread while holding lock, and reInitSocket
 * takes the same lock, so a rebind never overlaps the first bind; startUp then starts the receive
 * thread.
 */
package com.talranex.common.network.wifi;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.EasyFTP;
import com.talranex.common.tools.FTPDownloadTask;
import com.talranex.common.tools.FileTransfer;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.Tools;
import com.talranex.common.tools.WifiClientTask;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.quaverel.rtspclient.RtspClinet.Video.H264Stream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

public class EDUApi extends MJApi {
    /**
     * A received or downloaded file with exactly this name is handled as calibration rather than
     * homework.
     */
    public static final String BIAODINGFILE_TXT = "biaodingfile.txt";
    public static final int RECEIVE_BAN_MESSAGE_LIST = 0x1f;
    /**
     * Stream number that goes into the push URLs. It is read from settings key RTMP_NUM, or drawn
     * at random in 0..9999 and stored when the key is absent, so it stays the same while the
     * stored value is kept.
     */
    private static int num;
    /**
     * One send socket shared by sendToTeacher and sendToCamera, created lazily under the
     * EDUApi.class lock. It is set back to null after a send error, in reInitSocket and in close,
     * so the next send creates a new one.
     */
    private static  DatagramSocket dSocketSendToTeacher;

    /**
     * Names of files that handleDownloadFile is currently fetching, guarded by synchronizing on
     * the set itself. While a name is in the set, a second announcement for the same name is
     * ignored.
     */
    public static HashSet<String> downloadingSet = new HashSet<>();
    /**
     * Becomes true once a give-class command with the H.265 URL sub-function arrives; nothing in
     * this class sets it back.
     */
    public static boolean teacherSupportH265 = false;
    /**
     * Filled in by the constructor's background task from the decoder check, before the receive
     * socket is bound.
     */
    public static boolean deviceSupportH265 = false;

    public static final String NO_MSG_LIST_TXT = "NoMsgList.txt";

    /**
     * Kind of incoming file, chosen from its name. The kind decides the message code and whether
     * the finished file is announced through EventBus or through the Handler.
     */
    enum ReceiveFileType {
        newImageMessage,
        homework,
        calibration,
        apk;

        /**
         * homework has no case of its own, so it falls out of the switch and gets the default code
         * after it.
         */
        public int eventType() {
            switch (this) {
                case newImageMessage: {
                    return 9031;
                }
                case calibration: {
                    return 9032;
                }
                case apk:
                    return 9033;
            }
            return 9010;
        }
    }

    public static final String EDUAPI = "EDUAPI";
    public static final int HOMEWORK_PORT = 5159;
    /**
     * UDP socket on port 7777 that receives every command. It is static and replaced by
     * reInitSocket, and the receive thread reads the field again on every pass.
     */
    private static DatagramSocket eduReceiveSocekt;
    /**
     * Starts empty and can never become null, because setCameraName ignores null. It goes into
     * outgoing messages and is used to match download recipients.
     */
    private static String cameraName = "";
    private ServerSocket serverSocket = null;
    /**
     * Throttle for camera parameter updates: it stays false for 10 s after an update is forwarded,
     * and updates arriving in that window are dropped.
     */
    private boolean shouldUpdateCameraParam = true;
    /**
     * Set when the teacher's live-state command arrives, so askLiveState stops asking; startUp
     * clears it.
     */
    private boolean isReceiveLiveState = false;

    /**
     * Held by the constructor's bind loop and by reInitSocket's rebind, so closing and rebinding
     * port 7777 never interleave with the first bind.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * One command in both directions: byte 0 direction, byte 1 function, byte 2 sub-function, byte
     * 3 minor code, then UTF-8 text. A sub-function value only has meaning together with funCode.
     * For example, 16 means unlock video parameters under FUN_CODE_GIVE_CLASS but allow live under
     * FUN_CODE_ASK_LIVE_STATE.
     */
    public static class EDUDataStruct {
        static final byte NULL_CMD_CODE = 0x00;
        static final byte FUN_CODE_HANDS_UP = 0x01;
        static final byte FUN_CODE_GIVE_CLASS = (byte) 0x82;
        static final byte FUN_CODE_ALLOW_PHONE_IN = (byte) 0x96;
        static final byte FUN_CODE_DENY_PHONE_IN = (byte) 0x97;
        static final byte FUN_CODE_PC_SOFTWARE_EXIT = (byte) 0xa0;
        static final byte FUN_CODE_ENABLE_OR_DISABLE_PUSH = (byte) 0x60;
        static final byte FUN_CODE_UPDATE_CAMERA_PARAMETER = (byte) 0x91;
        public static final byte FUN_CODE_ASK_LIVE_STATE = (byte) 0xa1;


        static final byte SUB_FUN_CODE_QUESTION_START = 0;
        static final byte SUB_FUN_CODE_QUESTION_END = 1;

        static final byte FUN_CODE_STUDENT_INFO = 0x65;
        static final byte FUN_CODE_QUESTION = 0x70;

        static final byte SUB_FUN_CODE_ENABLE = 0x01;
        static final byte SUB_FUN_CODE_DISABLE = 0x00;
        static final byte SUB_FUN_CODE_START = 0x01;
        static final byte SUB_FUN_CODE_PULL = 0x02;
        static final byte SUB_FUN_CODE_FINISH = 0x03;
        static final byte SUB_FUN_CODE_FINISH_RECORD_SCREEN = 0x04;

        static final byte SUB_FUN_CODE_H265_URL = 0x05;
        static final byte SUB_FUN_CODE_ASK_VIDEO_PARAMETER_LOCK_STATE = 80;
        static final byte SUB_FUN_CODE_ASK_HANDS_UP_LOCK_STATE = 81;

        static final byte SUB_FUN_CODE_UNLOCK_VIDEO_PARAMETER = 16;
        static final byte SUB_FUN_CODE_LOCK_VIDEO_PARAMETER = 17;

        static final byte SUB_FUN_CODE_UNLOCK_HANDS_UP = 32;
        static final byte SUB_FUN_CODE_LOCK_HANDS_UP = 33;

        static final byte SUB_FUN_CODE_DOWNLOAD_FILE = (byte) 0x92;
        static final byte SUB_FUN_CODE_UPDATE_APK = 0x50;
        static final byte SUB_FUN_CODE_ALLOW_LIVE = 16;
        static final byte SUB_FUN_CODE_DISALLOW_LIVE = 17;
        static final byte FUN_CODE_CAMERA_NAME = (byte) 0x90;
        static final byte FUN_CODE_START_BLANK_SCREEN = (byte) 0x94;
        static final byte FUN_CODE_FINISH_BLANK_SCREEN = (byte) 0x95;
        static final byte SUB_FUN_CODE_UPDATE_BAN_LIST = (byte) 0x93;
        static final byte SUB_FUN_CODE_LITE_GIVING_CLASS = (byte) 0x99;
        static final byte DIRECTION_TO_STUDENT = 0x00;
        static final byte DIRECTION_TO_TEACHER = 0x01;
        static final byte MIN_FUN_CODE_PUSH_RECORD_AUDIO = 0x01;

        byte direction;
        byte funCode;
        byte subFunCode;
        byte minorFunCode;
        String message;

        EDUDataStruct() {

        }

        /**
         * Input shorter than 5 bytes leaves every field at its default, with message null. For
         * example {0x00, 0x82, 0x01, 0x01, 'a', 'b', 0} decodes to direction 0, funCode 0x82,
         * subFunCode 1, minor 1 and message "ab".
         */
        EDUDataStruct(byte[] data) {
            if (data == null || data.length < 5)
                return;

            direction = data[0];
            funCode = data[1];
            subFunCode = data[2];
            minorFunCode = data[3];
            {
                // message runs from byte 4 up to the first zero byte
                int dataIndex = 0;
                int validLength = 0;
                // If none of the bytes after the header is zero, the whole remainder becomes the
                // message.
                while (dataIndex < data.length - 4) {
                    if (data[4 + dataIndex] != 0) {
                        dataIndex++;
                        validLength++;
                    } else {
                        break;

                    }
                }
                message = new String(data, 4, validLength, StandardCharsets.UTF_8);
            }

        }

        @Override
        public String toString() {
            return String.format(" %02x  %02x  %02x  %02x %s", direction, funCode,
                    subFunCode, minorFunCode, this.message);
        }

        /**
         * message must be set first, because getBytes is called on it. No zero terminator is
         * written, so "ab" becomes exactly 6 bytes and the end of the datagram ends the text.
         */
        byte[] toByteArray() {
            byte[] messageBytes = this.message.getBytes(Charset.forName("UTF-8"));
            byte[] data = new byte[messageBytes.length + 4];
            data[0] = direction;

            data[1] = funCode;

            data[2] = subFunCode;
            data[3] = minorFunCode;

            System.arraycopy(messageBytes, 0, data, 4, messageBytes.length);
            return data;
        }

        /**
         * Builds only the four header bytes: funCode is hands-up, subFunCode is 0, the minor code
         * keeps its default 0 and the message is empty.
         */
        static byte[] handsUpCMD() {
            EDUDataStruct struct = new EDUDataStruct();
            struct.direction = EDUDataStruct.DIRECTION_TO_TEACHER;
            struct.funCode = EDUDataStruct.FUN_CODE_HANDS_UP;
            struct.subFunCode = EDUDataStruct.SUB_FUN_CODE_DISABLE;
            struct.message = "";
            return struct.toByteArray();
        }

        /**
         * True for give-class commands to the student that lock or unlock video parameters;
         * isLockVideoParameter then tells which of the two it is.
         */
        public boolean isLockVideoParamterCMD() {
            return direction == EDUDataStruct.DIRECTION_TO_STUDENT && funCode == EDUDataStruct.FUN_CODE_GIVE_CLASS &&
                    (subFunCode == SUB_FUN_CODE_LOCK_VIDEO_PARAMETER || subFunCode == SUB_FUN_CODE_UNLOCK_VIDEO_PARAMETER);
        }

        public boolean isLockVideoParameter() {
            return subFunCode == SUB_FUN_CODE_LOCK_VIDEO_PARAMETER;
        }

        /**
         * Same check for the hands-up lock; isLockHandsUp then tells lock from unlock.
         */
        public boolean isLockHandsUpParamterCMD() {
            return direction == EDUDataStruct.DIRECTION_TO_STUDENT && funCode == EDUDataStruct.FUN_CODE_GIVE_CLASS &&
                    (subFunCode == SUB_FUN_CODE_LOCK_HANDS_UP || subFunCode == SUB_FUN_CODE_UNLOCK_HANDS_UP);
        }

        /**
         * Matches the live-state command only when it carries allow or disallow, because the same
         * sub-function values mean other things under give-class.
         */
        public boolean isLockLiveParamterCMD() {
            return direction == EDUDataStruct.DIRECTION_TO_STUDENT && funCode == EDUDataStruct.FUN_CODE_ASK_LIVE_STATE &&
                    (subFunCode == SUB_FUN_CODE_ALLOW_LIVE || subFunCode == SUB_FUN_CODE_DISALLOW_LIVE);
        }

        public boolean isLockHandsUp() {
            return subFunCode == EDUDataStruct.SUB_FUN_CODE_LOCK_HANDS_UP;
        }

        /**
         * An explicit allow wins. Any other value is treated as allowed unless
         * ETGlobal.enableLockLive is set: with the flag off, disallow (17) still returns true.
         */
        public boolean isAllowLive() {
            if (subFunCode == SUB_FUN_CODE_ALLOW_LIVE)
                return true;
            if (ETGlobal.enableLockLive)
                return false;
            else
                return true;
        }
    }

    /**
     * Sockets accepted by the TCP file server. The list is synchronized because the acceptor adds
     * and the readers remove from different pool threads; iterating it needs the list's own lock,
     * which closeTcp takes.
     */
    private List<Socket> clientList = null;
    private OnReceiveListener onReceiveListener = null;
    /**
     * Pool of 10 threads shared by the accept loop and the readers. The acceptor occupies one
     * thread, so at most nine files are read at once and later connections wait in the queue.
     */
    private ExecutorService executorService = null;

    /**
     * Closes any existing server and its clients first so that HOMEWORK_PORT is free, then binds
     * again. If the first bind fails, serverSocket stays null and no accept loop is started;
     * anything the executor throws is swallowed.
     */
    public void reinitServerSocket() {
        try {
            if( serverSocket != null){
                closeTcp();
            }
            serverSocket = new ServerSocket(HOMEWORK_PORT);
        } catch (IOException e) {
            Log.i(EDUAPI, "new exception");
            e.printStackTrace();
        }

        if( serverSocket == null){
            return;
        }
        try {
            // The accept loop runs until accept throws, for example once closeTcp closes
            // serverSocket. It then closes the last accepted socket and ends.
            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    Socket socket = null;

                    while (true) {
                        try {

                            Log.i(EDUAPI, "new accept 11");
                            socket = serverSocket.accept();
                            Log.i(EDUAPI, "new accept 12");

                            clientList.add(socket);
                            Log.i(EDUAPI, "new accept 13");
                            // Each connection gets its own ReadRunnable on the same pool.
                            executorService.execute(new ReadRunnable(socket));
                        } catch (IOException e) {
                            Log.i(EDUAPI, "accept exception");
                            e.printStackTrace();
                            closeClient(socket);
                            break;
                        }
                    }
                }
            });
        }catch (Exception e){

        }
    }

    public interface OnReceiveListener {
        void onReceive(Socket client, OutputStream os, byte[] data, int size);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public static String getCameraName() {
        return cameraName;
    }

    public static void setCameraName(String name) {
        if (name == null)
            return;
        cameraName = name;
        EDUChatAPI.getInstance().sendNameAndIP();
    }

    public static String pushRTMPServerIP() {
        return mServerIP;
    }

    public static String pushURLString() {
        switch (ETVersion.sOEM) {
            case kopa_wifi_lab:
                return "multilive";
            case edu_student_rtsp:
                return "rtsp://" + WifiUtils.getIPAddress(true) + ":"
                        + ETGlobal.mEmbedRTSPPort + "/" + pushURLSuffixString();
        }
        return "rtmp://" + pushRTMPServerIP() + ":1935/hls/" + pushURLSuffixString();
    }

    public static String pushAudioURLString() {
        return "rtmp://" + pushRTMPServerIP() + ":1935/hls/stream_a" + rtmpNumStringPlusIP();
    }

    public static String pushURLSuffixString() {
        return "stream" + rtmpNumStringPlusIP();
    }

    public static String rtmpNumStringPlusIP() {
        //get last part of ip
        String[] parts = WifiUtils.getIPAddress(true).split("\\.");
        String numString = String.valueOf(num);

        return (parts.length > 0 ? (parts[parts.length - 1] + "_") : "") + numString;
    }

    public static int rtmpNum() {
        return num;
    }

    private static String split = "#";

    private Thread mEduReceiveThread;

    /*
     * Class used for the client Thread
     */
    class ReadRunnable implements Runnable {
        private Socket socket = null;
        private InputStream is = null;
        private OutputStream os = null;

        /**
         * Keeps reading until len bytes have arrived and returns -1 if the stream ends first, so a
         * partial header is never parsed. With len 0 it returns 0 at once.
         */
        private int readFully(byte[] buf, int len) throws IOException {
            int off = 0;
            while (off < len) {
                int n = is.read(buf, off, len - off);
                if (n < 0) return -1;
                off += n;
            }
            return off;
        }

        /**
         * If getting a stream fails, is and os stay null; run then throws on its first read, and
         * its catch ends the connection.
         */
        public ReadRunnable(Socket s) {
            this.socket = s;
            try {
                this.is = socket.getInputStream();
                this.os = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        @Override
        public void run() {
            // The 10-byte buffer holds the two length fields. The 2056-byte buffer holds the name
            // and each content chunk, so a name length above 2056 makes readFully throw and ends
            // the connection through the catch.
            byte[] buffer_headBytes = new byte[10];
            byte[] buffer_total = new byte[2048 + 8];


            Log.i(EDUAPI, "new run");

            // Without mounted external storage the connection is dropped before anything is read.
            if (!Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                clientList.remove(socket);
                closeClient(socket);
                return;
            }
            // The file counts as homework unless its name marks it as calibration or an image.
            ReceiveFileType type = ReceiveFileType.homework;

            File file = null;
            // Parser state: 0 reads the name length, 1 the name, 2 the content length, 3 the
            // content.
            int headerStatus = 0;
            int fileNameLen = 0;
            String fileName = "";
            int fileContentLen = 0;
            int fileSizeReceived = 0;
            int readLen = 0;
            File direcFile = new File(ETGlobal.tempPath());
            if (!direcFile.exists()) {
                direcFile.mkdirs();
            }
            FileOutputStream fileOutputStream = null;
            // Set to 0 once the whole file is in. The loop also ends when a read reports end of
            // stream (readLen -1).
            int totalCount = 1;
            try {
                Log.i(EDUAPI, "begin receive");

                // header: 10-byte name length, file name, 10-byte content length, then content
                while (totalCount != 0 && readLen >= 0) {
                    switch (headerStatus) {
                        case 0:
                            readLen = readFully(buffer_headBytes, 10);
                            if (readLen > 0) {
                                String head_String = new String(buffer_headBytes, 0, 10, Charset.forName("utf8"));
                                Log.i(EDUAPI, "receive file name length " + head_String);
                                // A zero-padded header such as "0000000012" gives 12. Text that is
                                // not a number throws NumberFormatException, which the catch below
                                // handles.
                                fileNameLen = Integer.valueOf(head_String);
                                headerStatus = 1;

                            }
                            break;
                        case 1:
                            readLen = readFully(buffer_total, fileNameLen);
                            if (readLen > 0) {
                                String head_String = new String(buffer_total, 0, readLen, Charset.forName("utf8"));
                                // The name field may carry more '#'-separated parts; only the
                                // first one is used.
                                String[] parts = head_String.split("#");
                                Log.i(EDUAPI, "total receive " + head_String);

                                if (parts.length > 0) {
                                    fileName = parts[0];
                                    // Drops Windows-style directories, so a name like dir\a.jpg
                                    // becomes a.jpg.
                                    if (fileName.contains("\\")) {
                                        parts = fileName.split("\\\\");
                                        if (parts.length > 0) {
                                            fileName = parts[parts.length - 1];
                                        }
                                    }
                                    // getName also strips '/'-separated directories, but it leaves
                                    // a bare ".." in place, which the canonical check below still
                                    // has to reject.
                                    fileName = new File(fileName).getName();

                                    if (fileName.contentEquals(BIAODINGFILE_TXT)) {
                                        type = ReceiveFileType.calibration;
                                    } else if (ETGlobal.isImage(fileName)) {
                                        type = ReceiveFileType.newImageMessage;

                                    }
                                    Log.i(EDUAPI, "receive file name " + fileName);

                                    file = new File(direcFile, fileName);
                                    // The canonical path must lie inside the temp directory. A
                                    // name that resolves elsewhere throws, and the catch closes
                                    // the connection without writing anything.
                                    if (!file.getCanonicalPath().startsWith(direcFile.getCanonicalPath() + File.separator)) {
                                        throw new IOException("invalid file name " + fileName);
                                    }

                                    // An earlier file with the same name is replaced.
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    fileOutputStream = new FileOutputStream(file);

                                }
                                // If the field holds only '#' characters, split returns no parts:
                                // no file is opened, the content is read and dropped, and nothing
                                // is announced because file stays null.
                                headerStatus = 2;

                            }

                            break;
                        case 2:
                            readLen = readFully(buffer_headBytes, 10);
                            if (readLen > 0) {
                                String head_String = new String(buffer_headBytes, 0, 10, Charset.forName("utf8"));
                                Log.i(EDUAPI, "receive file size" + head_String);
                                fileContentLen = Integer.valueOf(head_String);
                                headerStatus = 3;
                            }
                            break;
                        case 3:
                            // Reads whatever has arrived, up to the buffer size. For example, 5000
                            // bytes arriving in full chunks are read as 2056, 2056 and 888. Bytes
                            // past fileContentLen in the last chunk are written too.
                            readLen = is.read(buffer_total, 0, 2056);
                            if (readLen > 0) {
                                // save file
                                fileSizeReceived += readLen;
                                if (fileOutputStream != null) {
                                    fileOutputStream.write(buffer_total, 0, readLen);
                                }

                                Log.i(EDUAPI, "receive file length" + readLen);
                                // The message carries the absolute path with what =
                                // type.eventType(). Calibration and image files go out on EventBus
                                // and everything else goes to the Handler.
                                if (fileSizeReceived >= fileContentLen && file != null) {
                                    Message message = mHandler.obtainMessage(type.eventType(), file.getAbsolutePath());
                                    if (type == ReceiveFileType.calibration) {
                                        EventBus.getDefault().post(message);
                                        Log.i(EDUAPI, "post msg");
                                    }else if (type == ReceiveFileType.newImageMessage) {
                                        EventBus.getDefault().post(message);//send image update message;
                                        Log.i(EDUAPI, "send msg");
                                    } else {
                                        mHandler.sendMessage(message);
                                    }
                                    totalCount = 0;
                                }
                            }


                            break;
                    }

                }
                // The stream is closed here on normal exit; after an exception the catch closes it
                // instead.
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }

            } catch (Exception e) {

                Log.i(EDUAPI, "new receive exception");
                e.printStackTrace();
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // Runs however the loop ended, so every connection is removed from clientList and
            // closed.
            clientList.remove(socket);
            closeClient(socket);
        }
    }

    /**
     * Sets up the stream number and starts binding the receive socket in the background; the
     * receive thread itself is started later, by startUp or reInitSocket.
     */
    public  EDUApi(WifiUtils wifiUtils, Context context, Handler handler) {
        super(wifiUtils, context, handler);
        Log.i("handleResult", "init eduapi");

        Log.i(EDUAPI, "edu init");
        // -1 is the default when nothing is stored; any stored value of 0 or more is reused.
        num = mSettings.getInt("RTMP_NUM", -1);
        if (num < 0) {
            Random random = new Random();
            num = random.nextInt(10000);
            mSettings.edit().putInt("RTMP_NUM", num).apply();
        }


        // The lock is taken before binding, so a reInitSocket issued meanwhile waits until this
        // loop finishes.
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                deviceSupportH265 = H264Stream.canDecodeH265();
                // Up to 600 attempts one second apart, about ten minutes, while port 7777 is busy.
                // The loop stops at the first success.
                for (int i = 0; i < 600; i++) {
                    try {
                        eduReceiveSocekt = new DatagramSocket(7777);
                        eduReceiveSocekt.setBroadcast(true);
                        android.util.Log.i("handleResult", "new eduReceiveSocekt init");
                        break;
                    } catch (Exception e) {
                        android.util.Log.i("handleResult", "new DatagramSocket(7) exception:" + e.getLocalizedMessage());
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ee) {

                        }
                    }
                }
                lock.unlock();
            }
        });

        // Created after the background task is submitted; reinitServerSocket and ReadRunnable need
        // both fields.
        clientList = Collections.synchronizedList(new ArrayList<Socket>());
        executorService = Executors.newFixedThreadPool(10);
    }

    /**
     * Shuts down the superclass first, then the receive thread and socket, the shared send socket
     * and the TCP file server.
     */
    @Override
    public void close() {
        Log.i("handleResult", "close edu");

        super.close();

        // Interrupting alone does not wake a thread blocked in DatagramSocket.receive. Closing the
        // socket below makes receive throw, and the loop's isClosed check then ends the thread.
        if (mEduReceiveThread != null && !mEduReceiveThread.isInterrupted()) {
            mEduReceiveThread.interrupt();
        }

        if (eduReceiveSocekt != null) {
            eduReceiveSocekt.close();
            Log.i("handleResult", "eduReceiveSocekt.close");
            eduReceiveSocekt = null;
        }
        if (dSocketSendToTeacher != null) {
            dSocketSendToTeacher.close();
            dSocketSendToTeacher = null;
        }
        closeTcp();
    }

    /**
     * Closes the shared send socket right away and rebinds the receive socket on a background
     * thread under lock.
     */
    @Override
    public void reInitSocket() {
        super.reInitSocket();
        Log.d("handleResult", android.util.Log.getStackTraceString(new Exception()));

        // The next sendToTeacher or sendToCamera creates a fresh socket because the field is now
        // null.
        if (dSocketSendToTeacher != null && !dSocketSendToTeacher.isClosed()) {
            dSocketSendToTeacher.close();

        }
        dSocketSendToTeacher = null;

        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("handleResult", "before lock");
                lock.lock();
                Log.d("handleResult", "after lock");
                try {
                    if (mEduReceiveThread != null) {
                        mEduReceiveThread.interrupt();
                    }
                    if (eduReceiveSocekt != null && !eduReceiveSocekt.isClosed()) {
                        eduReceiveSocekt.close();
                    }
                    Log.d("handleResult", "close socket");
                    eduReceiveSocekt = null;
                    // Waits one second after closing before binding port 7777 again.
                    Thread.sleep(1000);

                    // Up to 100 attempts 50 ms apart, about five seconds. A new receive thread is
                    // started only after a bind succeeds.
                    for (int i = 0; i < 100; i++) {
                        try {
                            Log.d("handleResult", "before new");

                            eduReceiveSocekt = new DatagramSocket(7777);
                            eduReceiveSocekt.setBroadcast(true);
                            android.util.Log.i("handleResult", "new eduReceiveSocekt reInitSocket");

                            startNewRecvThread();
                            break;
                        } catch (Exception e) {
                            Log.d("handleResult", e.getLocalizedMessage());
                            e.printStackTrace();
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                } catch (Exception ex) {
                    Log.d("handleResult", ex.getLocalizedMessage());
                    ex.printStackTrace();

                } finally {
                    lock.unlock();
                }


            }
        });


    }

    /**
     * Clears isReceiveLiveState so askLiveState asks again, and starts the receive thread. In lite
     * mode the TCP file server is stopped: the pool is shut down and the clients and server socket
     * are closed.
     */
    @Override
    public void startUp(String serverIP, boolean enableBroadCastReceive) {
        super.startUp(serverIP, enableBroadCastReceive);
        Log.d("handleResult", android.util.Log.getStackTraceString(new Exception()));
        isReceiveLiveState = false;

        startNewRecvThread();
        if (ETVersion.isLite()) {
            if (executorService != null) {
                try {
                    executorService.shutdown();
                    closeTcp();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the receive thread. The old one is interrupted, but it only leaves receive when a
     * packet arrives or its socket is closed.
     */
    private void startNewRecvThread() {

        if (mEduReceiveThread != null && !mEduReceiveThread.isInterrupted()) {
            mEduReceiveThread.interrupt();
        }
        mEduReceiveThread = new Thread(new Runnable() {
            public void run() {
                Log.i("handleResult", "in start up thread receieving");

                // Reads the static socket on each pass. The loop ends when the thread is
                // interrupted or the socket is null or closed; if the constructor's bind has not
                // finished yet, the thread ends at once.
                while (!Thread.interrupted() && eduReceiveSocekt != null && !eduReceiveSocekt.isClosed()) {
                    // A fresh zero-filled buffer for each packet means bytes after the datagram
                    // are zero, which ends the message text in EDUDataStruct.
                    byte[] receiveMessage = new byte[1024 * 10];
                    DatagramPacket packet = new DatagramPacket(receiveMessage, receiveMessage.length);

                    try {
                        Log.i("handleResult", "try receive edu " + eduReceiveSocekt.getBroadcast());
                        eduReceiveSocekt.receive(packet);
                        Log.i("handleResult", "receive edu done");
                        // The sender's address is passed on as the download fallback and for
                        // give-class handling.
                        handleResult(receiveMessage, packet.getAddress().getHostAddress());
                        Log.i("handleResult", "handleResult done");
                    } catch (Exception e) {
                        Log.i("handleResult", "exception " + e.toString());
                        e.printStackTrace();
                    }
                }
                if (eduReceiveSocekt == null) {
                    Log.i("handleResult", "finish receive " + Thread.interrupted() + " eduReceiveSocekt is null");
                } else {
                    try {
                        Log.i("handleResult", "finish receive " + Thread.interrupted() + " " + eduReceiveSocekt.isClosed());

                    } catch (Exception e) {

                    }
                }
                Log.i("handleResult", "finish receive");

            }
        }, "mEduReceiveThread");
        mEduReceiveThread.start();
    }

    /**
     * Decodes a datagram and dispatches it on funCode and then subFunCode. Only commands whose
     * direction is to the student are acted on, so this device's own broadcasts to the teacher are
     * ignored.
     */
    void handleResult(byte[] receiveMessage, String ipAddress) {


        EDUApi.EDUDataStruct cmdData = new EDUApi.EDUDataStruct(receiveMessage);

        boolean canHandleMessage = true;
        // Lite mode only acts on give-class start, finish and APK update, phone-in allow and deny,
        // PC exit and the live-state question; everything else returns here.
        if (ETVersion.isLite()) {
            canHandleMessage = false;
            if (cmdData.funCode == EDUDataStruct.FUN_CODE_GIVE_CLASS &&
                    (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_START ||
                            cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_FINISH ||
                            cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_UPDATE_APK)) {
                canHandleMessage = true;
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_ALLOW_PHONE_IN ||
                    cmdData.funCode == EDUDataStruct.FUN_CODE_DENY_PHONE_IN ||
                    cmdData.funCode == EDUDataStruct.FUN_CODE_PC_SOFTWARE_EXIT ||
                    cmdData.funCode == EDUDataStruct.FUN_CODE_ASK_LIVE_STATE) {
                canHandleMessage = true;
            }
        }

        if (!canHandleMessage) {
            Log.i("handleResult", "should not handle " + cmdData.funCode);
            return;
        }

        Log.i(EDUAPI, "receive " + cmdData.toString());
        if (cmdData.direction == EDUDataStruct.DIRECTION_TO_STUDENT) {
            if (cmdData.funCode == EDUDataStruct.FUN_CODE_GIVE_CLASS) {
                handleGiveClass(cmdData, ipAddress);
            } else if (cmdData.funCode == EDUDataStruct.MIN_FUN_CODE_PUSH_RECORD_AUDIO) {
                if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_QUESTION_START) {
                    String[] parts = cmdData.message.split(split);
                    if (parts.length >= 3 && parts[0].endsWith(mDeviceName) && parts[1].contentEquals(pushURLString())) {
                        Message msg = new Message();
                        msg.what = 9004;
                        msg.obj = parts[2];
                        EventBus.getDefault().post(msg);
                    }

                } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_QUESTION_END) {
                    Message msg = new Message();
                    msg.what = 9005;
                    EventBus.getDefault().post(msg);
                }
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_QUESTION) {//提问
                // Unlike the branch above, only the part count and the device-name suffix decide;
                // the URL match is computed but only logged.
                if (cmdData.subFunCode == EDUApi.EDUDataStruct.SUB_FUN_CODE_QUESTION_START) {
                    Log.i("TestQuestion", "receive start ");

                    String[] parts = cmdData.message.split(split);
                    Log.i("TestQuestion", parts[1]);
                    Log.i("TestQuestion", pushURLString());


                    boolean yesCmd = parts.length >= 3;
                    boolean teacherIdentify = parts[0].endsWith(mDeviceName);
                    boolean right = parts[1].contentEquals(pushURLString());
                    if (yesCmd && teacherIdentify) {//指定要处理这一个APP才进行处理
                        showToast("接收到开始提问");
                        Log.i("TestQuestion", "should begin");
                        Message msg = new Message();
                        msg.what = 9002;
                        msg.obj = parts[2];
                        EventBus.getDefault().post(msg);
                    } else {
                        Log.w("handleResult2", "somthing not match? " + yesCmd + " " + teacherIdentify + " " + right);
                        Log.w("handleResult2", String.valueOf(parts.length));
                        Log.w("handleResult2", parts[0]);
                        Log.w("handleResult2", parts[1]);

                    }
                } else if (cmdData.subFunCode == EDUApi.EDUDataStruct.SUB_FUN_CODE_QUESTION_END) {
                    showToast("接收到结束提问");
                    Message msg = new Message();
                    msg.what = 9003;
                    EventBus.getDefault().post(msg);
                }

            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_CAMERA_NAME) {
                // The name is taken only from a message of exactly two parts, rtspIP#name, whose
                // IP equals this device's non-empty mRTSPIP.
                String[] parts = cmdData.message.split(split);
                if (parts.length == 2 && !mRTSPIP.isEmpty() && mRTSPIP.contentEquals(parts[0])) {
                    cameraName = parts[1];
                    Message msg = new Message();
                    msg.what = 9007;
                    EventBus.getDefault().post(msg);
                }


            } else if (cmdData.funCode == EDUApi.EDUDataStruct.SUB_FUN_CODE_DOWNLOAD_FILE) {
                handleDownloadFile(cmdData.message, ipAddress);
            } else if (cmdData.funCode == EDUDataStruct.SUB_FUN_CODE_UPDATE_BAN_LIST) {
                handleBanList(cmdData.message);
            } else if (cmdData.funCode == EDUApi.EDUDataStruct.FUN_CODE_UPDATE_CAMERA_PARAMETER) {
                Log.i("TESTCAMERA", "receive cmd update param");

                // Example: updates arriving at 0 s and 4 s forward only the first one; an update
                // at 11 s is forwarded again, because the delayed task set the flag back at 10 s.
                if (shouldUpdateCameraParam) {
                    Log.i("TESTCAMERA", "should send update param");

                    shouldUpdateCameraParam = false;
                    Message msg = new Message();
                    msg.what = 9047;
                    msg.obj = cmdData.message;
                    EventBus.getDefault().post(msg);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("TESTCAMERA", "now you can send");

                            shouldUpdateCameraParam = true;
                        }
                    }, 10000);
                } else {
                    Log.i("TESTCAMERA", "pass should not send");
                }
            } else if (cmdData.funCode == EDUApi.EDUDataStruct.FUN_CODE_DENY_PHONE_IN) {

                // Deny is acted on only in lite mode; other builds ignore it.
                if (ETVersion.isLite()) {
                    Message msg = mHandler.obtainMessage(28, cmdData.message);
                    mHandler.sendMessage(msg);
                }
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_ALLOW_PHONE_IN) {
                Log.i("TESTCAMERA", "FUN_CODE_ALLOW_PHONE_IN " + cmdData.subFunCode);
                // True only for sub-function 0x99; any other allow command clears the flag.
                canGiveClassInLite = cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_LITE_GIVING_CLASS ? true : false;

            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_PC_SOFTWARE_EXIT) {
                // Only lab builds react to the PC program exiting: they mark the link for
                // reconnection and post the message.
                if (ETVersion.isLab()) {
                    setNeedReconnect();
                    Message msg = mHandler.obtainMessage(9059, cmdData.message);
                    EventBus.getDefault().post(msg);
                }
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_ASK_LIVE_STATE) {
                Log.i("handleResult", "receive FUN_CODE_ASK_LIVE_STATE");
                // Marks the state as answered so askLiveState stops sending; the whole struct
                // travels with the event for isAllowLive.
                isReceiveLiveState = true;
                Message msg = new Message();
                msg.what = 9061;
                msg.obj = cmdData;

                EventBus.getDefault().post(msg);
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_START_BLANK_SCREEN) {
                showToast("接收到一键肃靜");
                Message msg = new Message();
                msg.what = 9063;

                EventBus.getDefault().post(msg);
            } else if (cmdData.funCode == EDUDataStruct.FUN_CODE_FINISH_BLANK_SCREEN) {
                showToast("接收到停止肃靜");
                Message msg = new Message();
                msg.what = 9064;

                EventBus.getDefault().post(msg);

            }


        }
    }

    private void handleBanList(String message) {
        EDUChatAPI.getInstance().readBanMessage(message);
    }

    /**
     * Message fields, '#'-separated: [0] source name (used for the file type), [1] file name, then
     * either [2] size and [3] recipients, or [4] size with no recipient check.
     */
    private void handleDownloadFile(String message, String ip) {
        Log.i(EDUAPI, "message " + message);

        // Limit -1 keeps trailing empty fields, so "a#b#10#" gives four parts with an empty
        // recipient list, which means everyone.
        String[] parts = message.split(split, -1);
        String fileSize = "";
        // Five or more parts skip the recipient filter; fewer than four are ignored.
        if (parts.length >= 5) {
            fileSize = parts[4];
        } else if (parts.length < 4) {
            return;
        } else {
            fileSize = parts[2];
            //检查
            String[] students = parts[3].split("\\*");
            boolean found = TextUtils.isEmpty(parts[3]);
            String match = "";
            if (EduUserInfoList.getShareInstance().selectedUser() == null) {
                match = cameraName + "/" + mDeviceName;
            } else {
                match = cameraName + "/" + EduUserInfoList.getShareInstance().selectedUser().name;
            }


            for (String student : students) {
                Log.i(EDUAPI, "find name " + student + " current " + match);
                if (student.contentEquals(match)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                Log.i(EDUAPI, "not include me");
                return;
            }
        }

        try {
            String fileNameFull = parts[1];
            final String fileName = ETGlobal.getFileNameFromFullPath(fileNameFull);
            final String tempLocalPath = ETGlobal.tempPath();

            String fileType = ETGlobal.getFileNameFromFullPath(parts[0]);
            final String fileSizeLengthFinal = fileSize;

            // Claims the name atomically, so two announcements of the same file cannot start two
            // downloads.
            synchronized (downloadingSet) {
                if (downloadingSet.contains(fileName)) {
                    Log.i(EDUAPI, "is downloading give up");
                    return;
                }
                downloadingSet.add(fileName);
            }

            // The type comes from the name in field [0]: calibration name, image, or an "apk"
            // extension in any case; everything else is homework.
            ReceiveFileType type = ReceiveFileType.homework;
            if (fileType.contentEquals(BIAODINGFILE_TXT)) {
                type = ReceiveFileType.calibration;
            } else if (ETGlobal.isImage(fileType)) {
                type = ReceiveFileType.newImageMessage;

            } else {
                String ext = ETGlobal.getFileExtFromFileName(fileType);
                if (ext.toLowerCase().contentEquals("apk")) {
                    type = ReceiveFileType.apk;
                }
            }

            final ReceiveFileType fileType1 = type;

            EasyFTP.EasyFTPDownloadListener listener = new EasyFTP.EasyFTPDownloadListener() {
                @Override
                public void downloadProgressUpdate(float rate) {
                    Log.e(EDUAPI, "progress upload " + rate + " total " + fileSizeLengthFinal);
                }

                @Override
                public void downloadFinish(String path) {
                    Log.e(EDUAPI, "download finish  " + path);

                    showToastIfNeeded("download finish  "+path);

                    // Every finished download, whatever its type, is announced through the Handler
                    // with the path, unlike ReadRunnable.
                    Message msg = mHandler.obtainMessage(fileType1.eventType(), path);
                    mHandler.sendMessage(msg);
                    // The name stays claimed for 10 s after finishing, so repeated announcements
                    // of the same file in that window are ignored.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (downloadingSet) {
                                downloadingSet.remove(fileName);
                            }
                        }
                    }, 10000);

                }

                @Override
                public void downloadException(int code) {
                    Log.e(EDUAPI, "download exception " + code);
                }

                // A failure frees the name at once so the file can be fetched again;
                // downloadException leaves it claimed.
                @Override
                public void downloadFailed() {
                    Log.e(EDUAPI, "download exception fialed");

                    synchronized (downloadingSet) {
                        downloadingSet.remove(fileName);
                    }
                    showToastIfNeeded("download exception fialed");
                }
            };

            String downloadIP = ip;

            // The server address is preferred unless it is empty or the literal text "not null";
            // in those cases the file comes from the packet's sender.
            if (!TextUtils.isEmpty(mServerIP) && !mServerIP.contentEquals("not null")) {
                downloadIP = mServerIP;
            }
            Log.i(EDUAPI, "begin download serverIP:" + downloadIP);
            showToastIfNeeded("begin download serverIP:"+ downloadIP);
            FTPDownloadTask.downloadFile(downloadIP, fileName,
                    fileType,
                    tempLocalPath, type.eventType(),
                    listener, 0);

        } catch (Exception e) {
            Log.e(EDUAPI, e.getLocalizedMessage());
        }
    }

    /**
     * Shows the toast only when Tools' board check passes; it is posted to the main thread because
     * a Toast has to be shown there.
     */
    private void showToastIfNeeded(final String res){
        if(Tools.Companion.isRK3399()){
            ETGlobal.runOnMainThreadSure(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(KoPaApplication.getAppContext(), res, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
    /**
     * Handles give-class sub-functions: start, finish, H.265 URL and pull go to the Handler, lock
     * changes go out on EventBus, and an APK update is fetched through handleDownloadFile.
     */
    private void handleGiveClass(EDUDataStruct cmdData, String ip) {
        if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_START) {
            Message msg1 = mHandler.obtainMessage(16, cmdData.message);
            // arg1 is 1 when the minor code is enable and 0 otherwise.
            msg1.arg1 = cmdData.minorFunCode == EDUDataStruct.SUB_FUN_CODE_ENABLE ? EDUDataStruct.SUB_FUN_CODE_ENABLE : EDUDataStruct.SUB_FUN_CODE_DISABLE;
            mHandler.sendMessage(msg1);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_FINISH) {
            Log.i("handleResult", "STOP give class");

            mHandler.sendEmptyMessage(18);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_H265_URL) {

            teacherSupportH265 = true;
            Log.i("handleResult", "new h264 url");

            Message message = mHandler.obtainMessage(29, cmdData.message);
            mHandler.sendMessage(message);

        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_PULL) {
            Log.i("handleResult", "monitor app");
            String ipAddress = WifiUtils.getIPAddress(true);

            if (TextUtils.isEmpty(cmdData.message) || TextUtils.isEmpty(ipAddress)) {
                mHandler.sendEmptyMessage(20);
            } else {
                // The message lists addresses separated by '#'; code 17 is sent only when one of
                // them equals this device's own IP, and 20 otherwise.
                String[] ips = cmdData.message.split(split);
                if (ips.length > 0) {
                    boolean selected = false;
                    for (String ipAdd : ips
                    ) {
                        if (ipAdd.contentEquals(ipAddress)) {
                            selected = true;
                        }

                    }
                    if (selected) {
                        mHandler.sendEmptyMessage(17);
                    } else {
                        mHandler.sendEmptyMessage(20);
                    }
                } else {
                    mHandler.sendEmptyMessage(20);
                }
            }
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_FINISH_RECORD_SCREEN) {
            Log.i("handleResult", "monitor app");

            mHandler.sendEmptyMessage(20);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_LOCK_VIDEO_PARAMETER) {
            Message msg = new Message();
            msg.what = 9001;
            msg.obj = cmdData;
            EventBus.getDefault().post(msg);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_UNLOCK_VIDEO_PARAMETER) {
            Message msg = new Message();
            msg.what = 9001;
            msg.obj = cmdData;
            EventBus.getDefault().post(msg);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_LOCK_HANDS_UP) {
            Message msg = new Message();
            msg.what = 9020;
            msg.obj = cmdData;
            EventBus.getDefault().post(msg);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_UNLOCK_HANDS_UP) {
            Message msg = new Message();
            msg.what = 9020;
            msg.obj = cmdData;
            EventBus.getDefault().post(msg);
        } else if (cmdData.subFunCode == EDUDataStruct.SUB_FUN_CODE_UPDATE_APK) {
            Log.i(EDUAPI, "handleDownloadFile");
            handleDownloadFile(cmdData.message, ip);
        }
    }

    /**
     * Fetches NoMsgList.txt from the server into the temp directory and hands it to EDUChatAPI
     * when done; progress and failures are ignored.
     */
    @Override
    public void getBanList() {

        KoPaApplication.getAppContext().getCurActivity().getWindow().getDecorView().getRootView();

        EasyFTP.EasyFTPDownloadListener listener = new EasyFTP.EasyFTPDownloadListener() {
            @Override
            public void downloadFinish(String path) {
                EDUChatAPI.getInstance().readBanMessageFile(path);
            }

            @Override
            public void downloadProgressUpdate(float rate) {

            }

            @Override
            public void downloadException(int code) {

            }

            @Override
            public void downloadFailed() {

            }
        };
        FTPDownloadTask.downloadFile(mServerIP, NO_MSG_LIST_TXT, NO_MSG_LIST_TXT,
                ETGlobal.tempPath(), 9040, listener, 0);
    }

    /**
     * Closes the client's streams and socket, logging any error. It does not remove the socket
     * from clientList; callers do that themselves.
     */
    public void closeClient(Socket client) {
        Log.i(EDUAPI, "closeClient");
        if (client == null) return;
        try {
            InputStream is = client.getInputStream();
            if (is != null) is.close();
            OutputStream os = client.getOutputStream();
            if (os != null) os.close();
            client.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Iterates under the list's lock, as a synchronized list needs. It neither clears the list nor
     * nulls serverSocket; calling close again on a closed socket has no effect.
     */
    public void closeTcp() {
        Log.i(EDUAPI, "closeTcp");

        if (clientList != null) {
            synchronized (clientList) {
                for (Socket socket : clientList) {
                    closeClient(socket);
                }
            }
        }
        if (serverSocket != null) {

            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(EDUAPI,"close exception "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Broadcasts one hands-up command: needCancel sends sub-function 0 and otherwise 1. The
     * message is device#pushURL#audioURL#camera.
     */
    public static void handsUP(Activity activity, Boolean needCancel) {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_HANDS_UP;
        stu.subFunCode = needCancel ? EDUApi.EDUDataStruct.SUB_FUN_CODE_DISABLE : EDUApi.EDUDataStruct.SUB_FUN_CODE_ENABLE;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = EDUApi.mDeviceName + split + pushURLString() + split + pushAudioURLString() + split + getCameraName();
        sendToTeacher(activity, stu, false, true);
    }

    /**
     * Same message as handsUP, but sent five times so that a lost datagram is less likely to drop
     * the question.
     */
    public static void startQuestion(Activity activity, Boolean start) {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_QUESTION;
        stu.subFunCode = start ? EDUApi.EDUDataStruct.SUB_FUN_CODE_QUESTION_START : EDUApi.EDUDataStruct.SUB_FUN_CODE_QUESTION_END;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = EDUApi.mDeviceName + split + pushURLString() + split + pushAudioURLString() + split + getCameraName();
        sendToTeacher(activity, stu, true, true);
    }

    /**
     * Pushes a local file to the server on the AsyncTask pool; a missing file is silently skipped.
     */
    public static void sendFile(String filePath) {

        File file = new File(filePath);
        if (file.exists()) {
            String fileName = ETGlobal.getFileNameFromFullPath(filePath);
            String localPath = filePath;
            // For file a.jpg, camera C1 and device dev this gives a.jpg#C1/dev#<own IP>.
            String fileFullName = String.format("%s#%s/%s#%s", fileName, EDUApi.getCameraName(), EDUApi.mDeviceName, WifiUtils.getIPAddress(true));

            FileTransfer transfer = new FileTransfer(fileFullName, localPath, file.length());

            new WifiClientTask(null, transfer, mServerIP, WifiClientTask.FileNameSuffix.MESSAGE_PICTURE, null)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
    }

    /**
     * Broadcasts a give-class pull command carrying this student's stream details.
     */
    public void sendStudentRTMP(String userName, String userNumber) {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_GIVE_CLASS;
        stu.subFunCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_PULL;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = studentInfoString(userName, userNumber);
        sendToTeacher(mContext, stu, false, true);
    }

    public void sendStudentAllInfo(String userName, String userNumber, EduUserInfo userInfo) {
        sendStudentAllInfo(userName, userNumber, userInfo, true);
    }

    /**
     * Sent straight to the server rather than broadcast; sendMore turns on the five-fold repeat.
     */
    public void sendStudentAllInfo(String userName, String userNumber, EduUserInfo userInfo, boolean sendMore) {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_STUDENT_INFO;
        stu.subFunCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_START;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = studentInfoString(userName, userNumber, userInfo);
        sendToTeacher(mContext, stu, sendMore, false);
    }

    /**
     * Sent to the camera's address, mRTSPIP, five times over up to about four seconds.
     */
    public static void startCameraPush() {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_ENABLE_OR_DISABLE_PUSH;
        stu.subFunCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_START;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = cameraName;
        sendToCamera(stu, true, true);
    }

    public static void stopCameraPush() {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.FUN_CODE_ENABLE_OR_DISABLE_PUSH;
        stu.subFunCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_DISABLE;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = cameraName;
        sendToCamera(stu, true, true);
    }

    /**
     * The value 80 is placed in funCode, not subFunCode; the message is only the device name.
     */
    public void askVideParameterLockState() {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_ASK_VIDEO_PARAMETER_LOCK_STATE;
        stu.subFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = EDUApi.mDeviceName;
        sendToTeacher(mContext, stu, false, true);
    }

    public void askHandsUpLockState() {
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUApi.EDUDataStruct.SUB_FUN_CODE_ASK_HANDS_UP_LOCK_STATE;
        stu.subFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.minorFunCode = EDUApi.EDUDataStruct.NULL_CMD_CODE;
        stu.message = EDUApi.mDeviceName;
        sendToTeacher(mContext, stu, false, true);
    }

    /**
     * Sent once and straight to the server; it stops after the first answer until startUp clears
     * the flag.
     */
    public void askLiveState() {
        if (isReceiveLiveState)//如果已经收到了，就不再重复收了
            return;

        Log.i("handleResult", "askLiveState");
        EDUApi.EDUDataStruct stu = new EDUApi.EDUDataStruct();
        stu.direction = EDUApi.EDUDataStruct.DIRECTION_TO_TEACHER;
        stu.funCode = EDUDataStruct.FUN_CODE_ASK_LIVE_STATE;
        stu.subFunCode = EDUDataStruct.NULL_CMD_CODE;
        stu.minorFunCode = EDUDataStruct.NULL_CMD_CODE;
        stu.message = EDUApi.mDeviceName;
        sendToTeacher(mContext, stu, false, false);
    }

    /**
     * Six fields: device#pushURL#rtspIP#number#name#guid; the three-argument form appends six
     * more.
     */
    private String studentInfoString(String userName, String userNumber) {
        return mDeviceName + split + pushURLString() + split + mRTSPIP + split + userNumber + split + userName + split + getGUIDSepeter();
    }

    private String studentInfoString(String userName, String userNumber, EduUserInfo userInfo) {
        return studentInfoString(userName, userNumber) + split + studentInfoString(userInfo);
    }

    /**
     * Missing fields become empty strings so that the positions of the '#'-separated fields stay
     * fixed.
     */
    private String studentInfoString(EduUserInfo userInfo) {
        return replaceCameraName(emptyString(cameraName)) +
                split + emptyString(userInfo.number) +
                split + emptyString(userInfo.school) +
                split + emptyString(userInfo.department) +
                split + emptyString(userInfo.grade) +
                split + emptyString(userInfo.nation);
    }

    /**
     * In lite mode every "C" becomes "S", so "C12" is sent as "S12"; an empty name is returned
     * unchanged.
     */
    private String replaceCameraName(String cameraName) {
        if (TextUtils.isEmpty(cameraName)) return cameraName;
        if (ETVersion.isLite()) {
            return cameraName.replace("C", "S");
        }
        return cameraName;
    }

    /**
     * null, "" and the literal text "null" all become "".
     */
    private String emptyString(String str) {
        if (str == null || TextUtils.isEmpty(str) || str.contentEquals("null"))
            return "";
        return str;
    }

    /**
     * Lite mode sends a fixed string instead of mGuid.
     */
    private String getGUIDSepeter() {
        if (ETVersion.isLite()) return "osetc12";
        return mGuid;
    }

    private static void sendToTeacher(Context activity, EDUApi.EDUDataStruct instruction, boolean needRepeat, boolean broadCast) {
        sendToTeacher(activity, instruction, needRepeat, broadCast, true);
    }

    /**
     * Runs on the IO pool. It resolves the target, either the broadcast address or the server,
     * takes the shared socket and sends to port 7777.
     */
    private static void sendToTeacher(Context activity, EDUApi.EDUDataStruct instruction, boolean needRepeat, boolean broadCast, boolean needPrintToDebug) {
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                InetAddress address = null;
                try {
                    // If the lookup fails, address stays null and the send below fails, which one
                    // of the catches then handles.
                    if (broadCast) {
                        address = MJApi.getBroadcastAddress(activity);
                    } else
                        address = InetAddress.getByName(EDUApi.pushRTMPServerIP());

                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                DatagramSocket socket = null;
                try {

                    // The class lock makes sure concurrent senders create only one shared socket.
                    synchronized (EDUApi.class) {
                        if (dSocketSendToTeacher == null || dSocketSendToTeacher.isClosed()) {
                            dSocketSendToTeacher = new DatagramSocket();
                            dSocketSendToTeacher.setBroadcast(true);
                        }
                        socket = dSocketSendToTeacher;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

                try {

                    byte[] bytes = instruction.toByteArray();
                    int len = bytes.length;

                    DatagramPacket dPacketSendToTeacher;
                    // Port 7777 is also this device's receive port; its own broadcast can come
                    // back, but it is ignored because its direction is to the teacher.
                    dPacketSendToTeacher = new DatagramPacket(bytes, len, address, 7777);
                    String hex = ETGlobal.bytesToHex(bytes);
                    if (needPrintToDebug)
                        Log.i("handleResult", "send " + hex + " \nto " + address.getHostAddress());

                    socket.send(dPacketSendToTeacher);

                    // Four more sends, each after a random pause of 0 to 999 ms, make five in all
                    // over up to about four seconds.
                    if (needRepeat) {
                        Random random = new Random();
                        Thread.sleep(random.nextInt(1000));
                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                    }
                } catch (IOException e) {
                    // The shared field is cleared only if it still holds this socket, so a socket
                    // that another sender created meanwhile stays in place.
                    synchronized (EDUApi.class) {
                        if (dSocketSendToTeacher == socket) {
                            dSocketSendToTeacher = null;
                        }
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    e.printStackTrace();
                    if (needPrintToDebug)
                        Log.i("handleResult", "IOException " + e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (needPrintToDebug)
                        Log.i("handleResult", "Exception " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Same as sendToTeacher but always sent to the camera's RTSP address on port 7777, with no
     * broadcast choice.
     */
    private static void sendToCamera(EDUApi.EDUDataStruct instruction, boolean needRepeat, boolean needPrintToDebug) {
        ThreadManager.getIO().execute(new Runnable() {
            @Override
            public void run() {
                InetAddress address = null;
                try {
                    // A failed lookup leaves address null and the send fails into one of the
                    // catches.
                    address = InetAddress.getByName(EDUApi.mRTSPIP);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    address = null;
                }
                DatagramSocket socket = null;
                try {
                    synchronized (EDUApi.class) {
                        if (dSocketSendToTeacher == null || dSocketSendToTeacher.isClosed()) {
                            dSocketSendToTeacher = new DatagramSocket();
                            dSocketSendToTeacher.setBroadcast(true);
                        }
                        socket = dSocketSendToTeacher;
                    }
                } catch (SocketException e) {

                    e.printStackTrace();
                }
                try {

                    byte[] bytes = instruction.toByteArray();
                    int len = bytes.length;

                    DatagramPacket dPacketSendToTeacher;
                    dPacketSendToTeacher = new DatagramPacket(bytes, len, address, 7777);
                    String hex = ETGlobal.bytesToHex(bytes);
                    if (needPrintToDebug)
                        Log.i("handleResult", "send " + hex + " \nto " + address.getHostAddress());

                    socket.send(dPacketSendToTeacher);

                    // Five sends in total when repeating, with random pauses of up to one second
                    // between them.
                    if (needRepeat) {
                        Random random = new Random();
                        Thread.sleep(random.nextInt(1000));
                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                        Thread.sleep(random.nextInt(1000));

                        socket.send(dPacketSendToTeacher);
                    }
                } catch (IOException e) {
                    // On an I/O error the shared socket is dropped and closed, so the next send of
                    // either kind creates a new one.
                    synchronized (EDUApi.class) {
                        if (dSocketSendToTeacher == socket) {
                            dSocketSendToTeacher = null;
                        }
                    }
                    if (socket != null) {
                        socket.close();
                    }
                    e.printStackTrace();
                    if (needPrintToDebug)
                        Log.i("handleResult", "IOException " + e.getLocalizedMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (needPrintToDebug)
                        Log.i("handleResult", "Exception " + e.getLocalizedMessage());
                }

            }
        });
    }
}
