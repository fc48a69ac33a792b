/*
 * Runs a single shared chat client that talks to one server over TCP. setServerIP starts a
 * ConnectTask, whose background thread builds a TcpClient and blocks in its read loop; text
 * payloads go back to the main thread through publishProgress. Every frame this class writes is
 * one command byte followed by UTF-8 text, built by TcpClient.cmd. Sent, received and recalled
 * messages live in per-user lists keyed by the selected user's guid, and the UI learns of them
 * through the listener and EventBus posts. A timer sends ACK frames and a main-thread watchdog
 * closes the socket when none come back; the resulting read failure drives reconnect, which calls
 * setServerIP again after a delay.
 */
package com.talranex.common.network.wifi;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.Message;
import com.talranex.model.MessagesFixtures;
import com.rendaren.ipc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EDUChatAPI  
{
    /**
     * Registers the shared instance with EventBus so onEventMainThread receives posted
     * android.os.Message events. It runs during class initialisation, when static fields declared
     * after INSTANCE that are not compile-time constants, such as TAG, are still null, so this
     * constructor must not use them.
     */
    private EDUChatAPI()
    {
        EventBus.getDefault().register(this);
    }

    public static EDUChatAPI getInstance() {
        return INSTANCE;
    }

    private final static EDUChatAPI INSTANCE = new EDUChatAPI();
    /**
     * Command codes sent as the first byte of every frame; the read loop in TcpClient.run acts
     * only on CMD_TEXT_MESSAGE and CMD_ACK and ignores frames that start with any other byte.
     */
    public static final byte CMD_TEXT_MESSAGE = 0;
    public static final byte CMD_FINISH = 2;
    public static final byte CMD_NAME_AND_IP = 3;
    public static final byte CMD_ACK = 4;
    /**
     * Holds the last non-null address given to setServerIP outside USB mode; reconnect reads it
     * back, and finish clears it so a reconnect already queued calls setServerIP(null), which only
     * stops the client.
     */
    private String mServerIP;
    // sends message received notifications
    public EDUChatAPIListener lister  ;
    private ArrayList<Message> mMessageList = new ArrayList<>();

    /**
     * Message history per user, keyed by guid; Hashtable throws on a null key, and
     * currentUserMessageList catches that.
     */
    private Dictionary<String, ArrayList<Message>> mMessageDict= new Hashtable<>();
    TcpClient mTcpClient;
    /**
     * Set when a text or image message arrives, and cleared only by markAllMessageRead.
     */
    private boolean hasNewMessage = false;
    public boolean getHasNewMessage() {
        return hasNewMessage;
    }

    public void markAllMessageRead() {
        hasNewMessage = false;

    }
    /**
     * Sends CMD_FINISH with this device's address on the calling thread before stopping the
     * client, then cancels the connect task.
     */
    public void finish ()
    {
        mServerIP = null;
        if (null != mTcpClient) {
            mTcpClient.sendFinishMessage(WifiUtils.getIPAddress(true));
            mTcpClient.stopClient();
        }
        if (mConnectTask != null && !mConnectTask.isCancelled()) {
            Log.i(TAG, "mConnectTask cancel");
            mConnectTask.cancel(true);
        }
    }
    public void setServerIP(String mServerIP) {
        setServerIP(mServerIP, ETVersion.isLite());
    }
    /**
     * Always tears down the current client and task first, so a call with null or in USB mode only
     * disconnects. Otherwise it stores the address and starts a new ConnectTask on AsyncTask's
     * shared thread pool.
     */
    public void setServerIP(String mServerIP, boolean isUSBMode) {
        Log.i(TAG, "set server ip? " + mServerIP);
        Log.i(TAG, "set server ip?");
        if (mTcpClient != null) {
            mTcpClient.stopClient();
        }
        if (mConnectTask != null && !mConnectTask.isCancelled()) {
            mConnectTask.cancel(true);
        }
        if (isUSBMode) {
            return;
        }

        if (mServerIP == null) {
            return;
        }

        this.mServerIP = mServerIP;
         mConnectTask = new ConnectTask();
        mConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerIP);
    }
    public void sendNameAndIP() {
        if (mTcpClient == null) {
            Log.e(TAG, "TCP CLIENT IS NULL, MAY DUE TO NOT CONNECT TO SERVER");
            return;
        }
        // Android forbids socket writes on the main thread, so a call from there is moved to the
        // IO executor; calls from other threads write directly.
        if(Thread.currentThread()== Looper.getMainLooper().getThread()) {
            ThreadManager.getIO().execute(new Runnable() {
                @Override
                public void run() {
                    mTcpClient.sendNameAndIP();

                }
            });
        }
        else {
            mTcpClient.sendNameAndIP();

        }

    }

    public void sendMessage( Message message){
        if (message.getImageUrl() == null) {
            if (mTcpClient == null) {
                Log.e(TAG, "TCP CLIENT IS NULL, MAY DUE TO NOT CONNECT TO SERVER");
                return;
            }
            String msg = String.format("%s/%s:%s", EDUApi.getCameraName(), message.getUser().getName(), message.getText());
            mTcpClient.sendMessage(msg);

        }
        else {
            EDUApi.sendFile(message.getImageUrl().replace("file://", ""));
        }

        currentUserMessageList().add(message);
    }
    /**
     * Builds the recall frame $99#user#content, where content is the message text or, for an
     * image, the file name taken from its URL; onProgressUpdate parses the same layout when the
     * server relays a recall.
     */
    public void undoMessage( Message message){
        if (mTcpClient == null) {
            Log.e(TAG, "TCP CLIENT IS NULL, MAY DUE TO NOT CONNECT TO SERVER");
            return;
        }
        String content = "";

        if (message.getImageUrl() == null) {
            content  = message.getText();
        }
        else {
            content = ETGlobal.getFileNameFromFullPath(message.getImageUrl());
         }

        String undoMsg = String.format("$99#%s#%s", message.getUser().getName(),content);
        mTcpClient.sendMessage(undoMsg);
     }
    /**
     * Returns the selected user's history, creating and storing an empty list on first use. If
     * anything throws, such as no selected user or a null guid, it returns a new list that is not
     * stored, so items added to it are lost.
     */
    public ArrayList<Message> currentUserMessageList() {

        try {
            String guid = EduUserInfoList.getShareInstance().selectedUser().guid;
            ArrayList<Message> messages = mMessageDict.get(guid);
            if (messages == null) {
                messages = new ArrayList<>();
                mMessageDict.put(guid, messages);
            }
            return messages;
        }
        catch (Exception e) {

        }
        return new ArrayList<>();

    }

    /**
     * Task that owns the running TcpClient; it is replaced on each setServerIP call and cancelled
     * before the next one starts.
     */
    private ConnectTask mConnectTask;

    /**
     * Shared log tag; it evaluates to TcpClient for both the outer and nested class.
     */
    public static final String TAG = TcpClient.class.getSimpleName();

    private static final int SERVER_PORT = 15191;

    // EventBus

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(android.os.Message message) {
        Log.i("banMessage", "receive msg  " + message.what);
        // Only events with what 9031 are handled. Their obj must be a String, which
        // MessagesFixtures turns into an incoming image message that is stored, flagged and
        // forwarded like a text message.
        if (message.what == 9031) {
            Message imageMessage = MessagesFixtures.recvImageMessage((String)message.obj);
            currentUserMessageList().add(imageMessage);
            hasNewMessage = true;
            if (lister != null) {
                lister.onReceive(imageMessage);
            }
        }
    }

    private boolean isBan = false;
    public boolean getIsBan() {
        return isBan;
    }
    /**
     * Sets isBan when any line of the file ends with the selected user's name, stopping at the
     * first match. If the file is missing or no user is selected, it returns before isBan is reset
     * or the completion event (what 9041) is posted, so the previous ban state stays.
     */
    public void readBanMessageFile(String fileName) {
        try {
            Log.i("banMessage", "readBanMessageFile " + fileName);
            File file = new File(fileName);
            if (!file.exists() || EduUserInfoList.getShareInstance().selectedUser() == null) {
                return;
            }
            String name = EduUserInfoList.getShareInstance().selectedUser().getName();
            FileInputStream fin = new FileInputStream(file);
            InputStreamReader reader = new InputStreamReader(fin);
            BufferedReader buffReader = new BufferedReader(reader);
            isBan = false;
            String strLine = "";
            while( (strLine = buffReader.readLine() ) != null) {
                Log.i(TAG, "read ban file " + strLine);
                if (strLine.endsWith(name)) {
                    isBan = true;
                    break;
                }

            }
            reader.close();
            android.os.Message done = new android.os.Message();
            done.what = 9041;
            EventBus.getDefault().post(done);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the file variant, this matches the full camera/user string anywhere in the message,
     * for example cam1/student inside a longer list. isBan is reset before the check and the
     * completion event is posted whatever the result, but an exception skips the post.
     */
    public void readBanMessage(String message) {
        try {
            Log.i("banMessage", "readBanMessage " + message);
            if (EduUserInfoList.getShareInstance().selectedUser() == null) {
                return ;
            }
            String name = EDUApi.getCameraName() + "/" + EduUserInfoList.getShareInstance().selectedUser().getName();
            isBan = false;
            if (message.contains(name)) {
                isBan = true;
            }
            android.os.Message done = new android.os.Message();
            done.what = 9041;
            EventBus.getDefault().post(done);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Callbacks for the UI. onReceive and undo run on the main thread, while onConnected and
     * onDisconnected are called from the socket, timer and IO threads.
     */
    public interface EDUChatAPIListener {
        public void onDisconnected() ;
        public void onConnected() ;
        public void onReceive(Message message);
        public void undo(Message message);
    }

    /**
     * Owns one socket connection. run connects and blocks while reading frames, a timer sends
     * keep-alive ACKs, and a read or write failure while the client is still running schedules
     * reconnect through the outer shared instance.
     */
    public static class TcpClient {

        public interface OnMessageReceived {
            public void messageReceived(String message);
            public void disconnected();
            public void connected();
        }

        // while this is true, the client keeps listening
        private boolean mRun = false;
        /**
         * Static count of reconnect attempts, reset whenever a read-loop iteration starts. All
         * clients share it, so a new client continues the backoff sequence. The send paths start a
         * reconnect only while it is zero, so a reconnect that is already pending is not started
         * twice.
         */
        private static int mTryCount  ;
        private String mServerIP;
        // used to receive messages from the server
        private InputStream mInputStream;
        private BufferedReader mBufferIn;
        // listens for the messages
        private OnMessageReceived mMessageListener = null;
        /**
         * Counts ACKs sent; only even counts re-arm the watchdog.
         */
        private int mSendCount = 0;
        private TimerTask task = new TimerTask() {
            @Override
            public void run() {
                checkIsAlive();


            }
        };
        /**
         * Main-looper handler that holds the pending watchdog reconnectRunnable.
         */
        Handler handler = new Handler(Looper.getMainLooper())  {
        };
        public Timer mConnectCheckTimer ;

        Socket socketRef  ;
        /**
         * Watchdog: closing the socket makes the blocked read in run fail, which sets readFailed
         * and reconnects if mRun is still true. It fires only if no ACK frame arrives within 8
         * seconds of the ACK send that armed it.
         */
        Runnable reconnectRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    socketRef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "reconnectRunnable should reconnect");

            }
        };

        public  TcpClient(OnMessageReceived listener, String serveIP) {
            mMessageListener = listener;
            mServerIP = serveIP;
        }
        private String mServerMessage;
        /**
         * The timer calls this every 5 seconds after a 5-second delay. Trace: the ACK at 5 s
         * (count 0) arms the watchdog for 13 s, the ACK at 10 s (count 1) leaves it alone, and the
         * ACK at 15 s (count 2) re-arms it for 23 s; an incoming ACK in between cancels it.
         */
        private void checkIsAlive() {
            if (socketRef == null) {
                return;
            }
            if (socketRef != null) {
                Log.i(TAG, "is connected " + socketRef.isConnected());
                try {
                    if (socketRef.isClosed() || socketRef.isOutputShutdown() || !socketRef.isConnected()) {
                        Log.i(TAG, "checkIsAlive socketRef.isClosed() && !socketRef.isOutputShutdown");
                        return;
                    }

                    OutputStream output = null;
                    if (socketRef != null) {
                        output = socketRef.getOutputStream();
                    }
                    if (output != null) {
                        output.write(cmd(CMD_ACK, WifiUtils.getIPAddress(true)));
                        Log.i(TAG, "send ack live");
                        output.flush();
                        if((mSendCount % 2) == 0) {
                            Log.i(TAG, "post again");
                            handler.removeCallbacks(reconnectRunnable);
                            handler.postDelayed(reconnectRunnable,  8000);
                        }
                        mSendCount++;
                    }
                }
                catch (Exception e) {
                    Log.i(TAG, "checkIsAlive exception");
                    if (mRun && mTryCount == 0) {
                        reconnect();
                    }
                    e.printStackTrace();
                }
            }

        }
        /**
         * Sends the message entered by client to the server
         *
         * @param message text entered by client
         */
        public void sendMessage(  final String message){
            // The write runs on the IO executor, so the caller's thread never touches the socket;
            // a closed or unconnected socket drops the message with only a log line.
            final Runnable sendRunnable = new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "Sending: " + message);
                    try {
                        if (socketRef == null || socketRef.isClosed() || socketRef.isOutputShutdown() || !socketRef.isConnected()) {
                            Log.i(TAG, "socket is close ?");
                            return;
                        }

                        OutputStream output = null;
                        if (socketRef != null) {
                            output = socketRef.getOutputStream();
                        }
                        if (output != null) {
                            output.write(cmd(CMD_TEXT_MESSAGE, message));
                            output.flush();
                        }
                    }
                    catch (IOException e) {
                        Log.i(TAG, "sendMessage exception");
                        if (mRun && mTryCount == 0) {
                            reconnect();
                        }
                        e.printStackTrace();
                    }
                }
            };
            ThreadManager.getIO().execute(sendRunnable);
        }
        /**
         * Writes on the calling thread and expects socketRef to have been created by run; any
         * exception, including one from a null socket, is only logged.
         */
        public void sendFinishMessage(final String uuid) {
            try {
                if (!socketRef.isClosed() && !socketRef.isOutputShutdown() && socketRef.isConnected()) {
                    OutputStream output = null;
                    if (socketRef != null) {
                        output = socketRef.getOutputStream();
                        output.write(cmd(CMD_FINISH, uuid));
                        output.flush();
                    }

                }
                Log.i(TAG, "send finish message");
            }
            catch (Exception e) {
                Log.i(TAG, e.toString());
                    e.printStackTrace();

            }

        }
        /**
         * Stop the client and release the members
         */
        public void stopClient(){

            Log.i(TAG, "stopClient");
            // Clearing mRun ends the read loop after the current read returns and blocks
            // reconnects from run(). Closing the socket here also ends a read that is blocked.
            mRun = false;
           // Dropping the pending watchdog keeps it from running after the client has stopped.
           handler.removeCallbacks(reconnectRunnable);
            try {
                if (socketRef != null) {
                    socketRef.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (mConnectCheckTimer != null) {
                    mConnectCheckTimer.cancel();
                    mConnectCheckTimer.purge();
                    mConnectCheckTimer = null;
                }
            }
            catch (Exception e) {

            }
            // With the listener gone, a later failure no longer reports disconnected, and frames
            // read afterwards are not delivered.
            mMessageListener = null;
            mBufferIn = null;
            mInputStream = null;
            mServerMessage = null;
        }
        /**
         * Builds a frame from the command byte at index 0 followed by the UTF-8 bytes of content,
         * so cmd(CMD_TEXT_MESSAGE, "hi") gives three bytes: 0, 'h', 'i'. A null content throws.
         */
        private byte[] cmd (byte cmd, String  content) {
            byte[] bytes;
            bytes = content.getBytes(Charset.forName("utf8"));

            byte []out = new byte[bytes.length + 1];
            int index = 0;
            out[index++] = cmd;
            for(index = 0; index < bytes.length; index++) {
                out[ index + 1] = bytes[index];
            }
            return out;
        }
        /**
         * Blocks the calling thread for the whole life of the connection, which is why ConnectTask
         * calls it from doInBackground. Each TcpClient can be run only once, because its single
         * TimerTask cannot be scheduled on a second Timer.
         */
        public void run() {

            mRun = true;
            try {
                InetAddress serverAddr = InetAddress.getByName(mServerIP);

                Log.d(TAG, "C: Connecting..." +  mServerIP + " " + Thread.currentThread().getName());

                // Connection failures here are IOExceptions, including an unresolvable host from
                // getByName. The outer handler catches them and reconnects while mRun is set.
                socketRef = new Socket(serverAddr, SERVER_PORT);
				socketRef.setKeepAlive(true);
                socketRef.setOOBInline(true);
                // set when reading from the server fails, to reconnect after closing the socket
                boolean readFailed = false;
                try {



                    // Identifies this device to the server before the read loop starts; it is
                    // skipped when no camera name is set.
                    sendNameAndIP();

                    // The keep-alive timer is started on another thread; its first tick comes 5
                    // seconds later.
                    ThreadManager.getCache().execute(new Runnable() {
                        @Override
                        public void run() {
                            mConnectCheckTimer = new Timer();

                            mConnectCheckTimer.scheduleAtFixedRate(task, 5000, 5000);

                        }
                    });

                    mInputStream = socketRef.getInputStream();
                    if (mMessageListener != null) {
                        mMessageListener.connected();
                    }
                    //in this while the client listens for the messages sent by the server
                    while (mRun) {
                        // Reaching a new iteration means the connection works, so the backoff
                        // count starts over.
                        mTryCount = 0;
                        // Each read is treated as one complete frame in a fresh 30 KB buffer. Byte
                        // 0 selects the command and the rest is the payload, so a 6-byte read
                        // starting with 0 yields a 5-byte message.
                        byte[] buffer = new byte[30 * 1024 ];

                         int numByte = mInputStream.read(buffer);

                        if (numByte != -1) {
                            if (buffer[0] == CMD_TEXT_MESSAGE)  {
                                int rlen = numByte - 1;
                                mServerMessage = new String(buffer, 1, rlen, Charset.forName("utf8"));
                                if (mMessageListener != null) {
                                    mMessageListener.messageReceived(mServerMessage);
                                    Log.i(TAG, "S: Received Message: '" + mServerMessage + "'");
                                }
                            }
                            else if (buffer[0] == CMD_ACK)  {
                                Log.i(TAG, "receive somthing and should remove ack " + buffer[0]);
                                handler.removeCallbacks(reconnectRunnable);
                            }
                        } else {
                            // A read of -1 means the server closed the connection.
                            readFailed = true;
                            break;
                        }
                    }


                } catch (IOException e) {
                    Log.e(TAG, "IOS: Error " + e.toString());
                    e.printStackTrace();
                    readFailed = true;
                } catch (Exception e) {
                    // Exceptions other than IOException close the socket without setting
                    // readFailed, so no reconnect follows.
                    Log.e(TAG, "S: Error" + e.toString());
                    e.printStackTrace();
                } finally {
                    Log.e(TAG, "close socket");
                    socketRef.close();
                }
                if (readFailed && mRun) {
                    reconnect();
                }



            } catch (IOException e) {
                Log.e(TAG, "IOException  server not start?");
                if (mRun) {
                    reconnect();
                }
            } catch (Exception e) {
                Log.e(TAG, "C: Error" + e.toString());
            }        }
        /**
         * Joins three fields with '#': the user name (empty when no user is selected), this
         * device's address and the camera name.
         */
        public String nameAndIpString() {
            String name = "";
            EduUserInfo userInfo = EduUserInfoList.getShareInstance().selectedUser();
            if (userInfo != null) {
                name = userInfo.name;
            }
            return String.format("%s#%s#%s", name, WifiUtils.getIPAddress(true), EDUApi.getCameraName());

        }
        /**
         * Writes on the calling thread; EDUChatAPI.sendNameAndIP moves calls made on the main
         * thread to the IO executor before they reach here.
         */
        public void sendNameAndIP() {

            String camera = EDUApi.getCameraName();
            if (camera == null  || camera.isEmpty()) {
                return;
            }

            byte[] bytes = cmd(CMD_NAME_AND_IP, nameAndIpString());

            try {
                if (socketRef.isClosed() || socketRef.isOutputShutdown() || !socketRef.isConnected()) {
                    return;
                }

                OutputStream os = socketRef.getOutputStream();
                if (os != null) {
                    os.write(bytes);
                    os.flush();
                }
            } catch (Exception e) {
                Log.i(TAG, "send exception");
                e.printStackTrace();
            }

        }
        /**
         * Reports disconnected, then on the IO executor waits 2 seconds, or 10 seconds on every
         * third attempt (3, 6, 9 ...). It then calls setServerIP with the stored address, which
         * stops this client and starts a new ConnectTask.
         */
        private void reconnect(){
            if (mMessageListener != null) {
                mMessageListener.disconnected();
            }
            // try to reconnect
            ThreadManager.getIO().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTryCount++;
                        if (mTryCount % 3 == 0) {
                            Thread.sleep(10000);

                        } else {
                            Thread.sleep(2000);
                        }
                    } catch (InterruptedException e) {

                        e.printStackTrace();

                    }

                    EDUChatAPI.getInstance().setServerIP(EDUChatAPI.getInstance().mServerIP);
                }
            });

        }
    }

    /**
     * Runs one TcpClient per task. messageReceived hands each text payload to publishProgress, so
     * onProgressUpdate handles it on the main thread.
     */
    public class ConnectTask extends AsyncTask<String, String, TcpClient>    {

        @Override
        protected TcpClient doInBackground(String... message) {

            //we create a TCPClient object
            mTcpClient = new TcpClient(
                    new TcpClient.OnMessageReceived() {
                        /*
                         *接收消息
                         */
                        @Override
                        public void messageReceived(String message) {
                            publishProgress(message);
                        }

                        @Override
                        public void disconnected() {
                            if (lister != null) {
                                lister.onDisconnected();
                            }
                        }

                        @Override
                        public void connected() {
                            if (lister != null) {
                                lister.onConnected();
                            }
                        }
                    }
                            , message[0]);
            // Blocks until the connection ends; the null result is not used.
            mTcpClient.run();

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Recall frames have the form $99#sender#content, optionally with more fields; with
            // five fields the file name comes from the fifth, otherwise from content. When sender
            // contains my name, the newest message not from me whose text ends with content, or
            // whose image URL contains the file name, becomes the recall notice. Any exception,
            // such as no selected user, is logged and ignored.
            if (values[0].startsWith("$99")) {
                try {
                    String markRecall = KoPaApplication.getAppResources().getString(R.string.str_message_has_been_recall);
                    String myName = EduUserInfoList.getShareInstance().selectedUser().getName();
                    String[] parts = values[0].split("#");
                    if (parts.length < 3) {
                        return;
                    }
                    String sendUser = parts[1];
                    String content = parts[2];
                    String fileName = parts.length == 5 ? ETGlobal.getFileNameFromFullPath(parts[4])
                            : ETGlobal.getFileNameFromFullPath(content);
                    ArrayList<Message> messageArrayList = EDUChatAPI.getInstance().currentUserMessageList();
                    for (int i = messageArrayList.size() - 1; i >= 0; i-- ) {
                        if (!messageArrayList.get(i).getUser().getName().contentEquals(myName) && sendUser.contains(myName)
                                && (
                                    ((messageArrayList.get(i).getText() != null && messageArrayList.get(i).getText().endsWith(content))
                                            || messageArrayList.get(i).getImageUrl() != null && messageArrayList.get(i).getImageUrl().contains(fileName))
                                    )

                                ) {
                            messageArrayList.get(i).setText(markRecall);
                            messageArrayList.get(i).setImage(null);

                            if (lister != null) {
                                lister.undo( messageArrayList.get(i));
                            }
                            break;
                        }

                    }

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {

                // Any other payload is a plain incoming text: it is stored, flagged as new,
                // announced with an EventBus event (what 9008) and passed to the listener.
                Message message = MessagesFixtures.getReceiveTextMessage(values[0]);
                EDUChatAPI.getInstance().currentUserMessageList().add(message);
                hasNewMessage = true;
                android.os.Message event = new android.os.Message();
                event.what = 9008;
                EventBus.getDefault().post(event);

                if (lister != null) {
                    lister.onReceive(message);
                }
            }
        }
    }
}
