/*
 * Runs the device side of a UDP handshake on port 8199. A start-up DataStruct carrying this
 * device's GUID, name and current Wi-Fi SSID is handed to SocketService. Replies come back as
 * local broadcasts, and MsgReceiver decodes them and passes them to handleData. handleData stores
 * the sender-supplied server IP in the static mServerIP, which send and finishAPI read to decide
 * whether to keep broadcasting and where to send, and it reports each outcome through numbered
 * Handler messages. The shared static dSocket is bound by initSocket and rebound by startUp's
 * worker thread. After close unregisters the receiver, no further replies reach handleData.
 */
package com.talranex.common.network.wifi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.service.SocketService;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MJApi {

    /**
     * Null or empty means no server is known yet, which keeps send broadcasting. handleData sets
     * it, while close, setNeedReconnect and an unverified reply clear it. startUp with
     * sendToService false fills it with a non-empty placeholder.
     */
    public static String mServerIP = null;
    /**
     * Starts as the hardware model string and is replaced by updateDeviceName. Being static, it
     * keeps the last chosen name across instances.
     */
    public static String mDeviceName = Build.MODEL;
    /**
     * Destination port of every datagram built by packet(), whether unicast or broadcast.
     */
    public static final int PORT = 8199;
    /**
     * Static, so every instance sends through the same socket, and rebinding it in one place
     * affects all senders.
     */
    protected static DatagramSocket dSocket = null;
    protected static DatagramSocket dRecvSocket = null;
    private Thread receiveThread;
    private Thread startUpThread;
    private int mRetryCount = 0;
    /**
     * Only a CMD_LITE_AND_SHOW_GIVE_CLASS reply sets this true, and any other start-up-family
     * reply resets it. canShowGiveClass reads it in lite builds.
     */
    protected static Boolean canGiveClassInLite = false;

    /**
     * The same value 5 is used as a literal in finishAPI, and it also equals CMD_NEW_PHONE_SCAN's
     * role in no way, since the two values differ (5 vs 5156).
     */
    public static final int CMD_FINISH_API = 5;
    //启动信号
    public static final int CMD_START_UP_REQ = 0;
    //启动信号返回
    public static final int CMD_START_UP_REQ_REPLY = 1;
    /**
     * New-phone exchange: a SCAN received here is answered with WAIT; a WAIT received marks this
     * device as a second phone; ALLOW goes through the start-up branch of handleData; DENY posts
     * message 24.
     */
    public static final int CMD_NEW_PHONE_SCAN = 5156;
    public static final int CMD_NEW_PHONE_ALLOW = 5157;
    public static final int CMD_NEW_PHONE_DENY = 5158;
    public static final int CMD_NEW_PHONE_WAIT = 5159;
    //允许退出连接
    public static final int CMD_ALLOW_AND_QUIT = 5160;
    //是否有直播权限
    public static final int CMD_LITE_AND_SHOW_GIVE_CLASS = 5100;
    //禁止直播
    public static final int CMD_LITE_AND_LOCK_LIVE = 5101;
    //接收目前班上已禁言的学生列表
    public static final int CMD_RECEIVE_BAN_MESSAGE_UPDATE = 5163;
    public static final int CMD_REJECT_BY_TEACHER = 5170;
    //多機直播
    public static final int CMD_MULTI_LIVE_CAMERA = 6000;

    public static final String RTMP_NUM = "RTMP_NUM";

    protected Context mContext = null;
    protected SharedPreferences mSettings;
    public String mGuid;
    /**
     * Filled from the reply's ExpSSID field. In the multi-camera reply it is the SSID the device
     * is expected to be on.
     */
    public String mExpSSID = null;
    /**
     * Only the multi-camera reply sets this, taking it from the reply's RTSPIP field.
     */
    public String mExpSSIDPWD = null;
    public static String mRTSPIP = null;

    private WifiUtils mWifiUtil;
    private MsgReceiver msgReceiver;
    protected Handler mHandler = null;
    /**
     * Set true only by a WAIT reply. While true, start-up replies addressed to another GUID are
     * still accepted. A verified reply resets it to false.
     */
    private boolean isSecondPhone = false;//当前设备是否为非第一台连接手机

    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Loads the GUID from the "MJApi" preferences, or creates and stores one on first run. It then
     * sets the name, binds the socket and registers MsgReceiver, which close must later
     * unregister.
     */
    public MJApi(WifiUtils wifiUtil, Context mContext, Handler mHandler) {
        this.mContext = mContext;
        mWifiUtil = wifiUtil;
        mSettings = mContext.getSharedPreferences("MJApi", Context.MODE_PRIVATE);
        this.mHandler = mHandler;

        mGuid = mSettings.getString("GUID", null);
        if (mGuid == null) {
            // A random UUID string is 36 characters. Removing its 4 hyphens leaves 32 hex
            // characters, and that value is kept for every later run.
            mGuid = UUID.randomUUID().toString();
            mGuid = mGuid.replace("-", "");
            mSettings.edit()
                    .putString("GUID", mGuid)
                    .apply();
        }
        updateDeviceName();
        // Binding here lets sendOnce and sendCmd work before startUp has run its rebind loop.
        initSocket();
        //注册本地广播监听器
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.talranex.app.socket.RECEIVER");
        msgReceiver=new MsgReceiver();
        if (Build.VERSION.SDK_INT >= 33) {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(msgReceiver,intentFilter);
        } else {
            LocalBroadcastManager.getInstance(mContext).registerReceiver(msgReceiver,intentFilter);
        }



    }

    /**
     * Closes any open dSocket, then binds a new one to an OS-chosen port (0) on the current local
     * IP. If resolving or binding throws, the error is only logged, and dSocket stays null or
     * closed, so sendOnce and send skip sending instead of failing.
     */
    protected void initSocket() {
        try {
            Log.v("TAG_COLOROS11", "reinit socket");
            if (dSocket != null && !dSocket.isClosed()) {
                dSocket.close();
                dSocket = null;
            }
            String ip0 = WifiUtils.getIPAddress(true);
            InetAddress address = InetAddress.getByName(ip0);
            dSocket = new DatagramSocket(0, address);
            // Without the broadcast flag, sending to the subnet broadcast address from
            // getBroadcastAddress would be refused by the socket.
            dSocket.setBroadcast(true);
        } catch (SocketException e) {
            Log.v("TAG_COLOROS11", "init socket exception " + e.toString());
            e.printStackTrace();
        } catch (UnknownHostException e) {
            Log.v("TAG_COLOROS11", "init socket exception " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * The selected user's name takes priority. Otherwise the Bluetooth adapter name is used, but
     * only when mDeviceName already differs from Build.MODEL; while it still equals the model
     * string, it is left unchanged. The adapter name is also ignored when no adapter exists or the
     * adapter has no name.
     */
    public void updateDeviceName() {
        EduUserInfo eduUserInfo = EduUserInfoList.getShareInstance().selectedUser();
        if (eduUserInfo != null) {
            mDeviceName = eduUserInfo.name;
        } else {
            if (!mDeviceName.contentEquals(Build.MODEL)) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.getName() != null) {
                        mDeviceName = mBluetoothAdapter.getName();
                        Log.i("mBluetoothAdapter", "name:" + mDeviceName);
                    }
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Stops SocketService first and unregisters the receiver, so no new replies are handled. It
     * then clears the server IP and closes both sockets. After this, isEmptyServerIP is true and
     * sendOnce sends nothing until initSocket runs again.
     */
    public void close() {
        Intent intent = new Intent(mContext, SocketService.class);
        Log.i("TAG_COLOROS11", "SocketService should stop");
        mContext.stopService(intent);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(msgReceiver);
        mServerIP = null;
        if (receiveThread != null && !receiveThread.isInterrupted()) {
            Log.i("MainMenu", "receiveThread should interrupt");
            receiveThread.interrupt();
            receiveThread = null;
        }
        if (dRecvSocket != null && !dRecvSocket.isClosed()) {
            dRecvSocket.close();
            dRecvSocket = null;
        }
        if (startUpThread != null && !startUpThread.isInterrupted()) {
            startUpThread.interrupt();
        }
        if (dSocket != null && !dSocket.isClosed()) {
            dSocket.close();
            dSocket = null;
        }
    }

    public void reInitSocket() {
        initSocket();
    }

    /**
     * Lite builds prefix the stored GUID. handleData compares incoming IDs against this prefixed
     * form, and startsWith also accepts an incoming ID that is only a leading part of it.
     */
    public String getGUID() {
        if(ETVersion.isLite())
            return "osetc12" + mGuid;
        return mGuid;
    }

    public void startUp(String curAPSSIDPAR) {
        startUp(curAPSSIDPAR, true);
    }

    /**
     * An empty or null SSID is replaced by the current Wi-Fi SSID, which casts mContext to
     * Activity, so that path needs an Activity context. Lab builds mark the request with
     * CMD_MULTI_LIVE_CAMERA. The serialized request goes to SocketService as socket.cmd 1.
     */
    public void startUp(String curAPSSIDPAR, boolean sendToService) {
        String curAPSSID = curAPSSIDPAR;
        if (curAPSSID == null || curAPSSID.length() <= 0)
            curAPSSID = WifiUtils.getCurrentWiFiSSID((Activity) mContext);
        Log.v("TAG_COLOROS11", "start up " + ETVersion.isLite() + " " + getGUID());
        DataStruct ds = new DataStruct();
        if (ETVersion.isLab()) {
            ds.cmd = CMD_MULTI_LIVE_CAMERA;
        }
        ds.setCurApSSID(curAPSSID);
        ds.setiPadID(getGUID());
        ds.setiPadName(mDeviceName);
        if (sendToService) {
            try {
                Intent intent = new Intent(mContext, SocketService.class);
                intent.putExtra("socket.cmd", 1);
                intent.putExtra("socket.data", ds.toByteArray());
                mContext.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // The placeholder makes isEmptyServerIP false and ends any send loop, even though no
            // server has replied.
            this.mServerIP = "not null";
        }

        // Interrupting the earlier thread keeps a single rebind loop running. The old loop stops
        // at its next sleep.
        if (startUpThread != null && !startUpThread.isInterrupted()) {
            startUpThread.interrupt();
            startUpThread = null;
        }
        // Closes dSocket and polls every 50 ms. Each pass either re-reads an empty IP or rebinds
        // via initSocket. After at most 500 passes (about 25 seconds) it posts message 15 whether
        // or not binding succeeded.
        startUpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (dSocket != null && !dSocket.isClosed()) {
                    dSocket.close();
                    dSocket = null;
                }
                String ip0 = WifiUtils.getIPAddress(true);
                int n = 0;
                // 等待取得本机 IP 并重新绑定 socket，最多尝试 500 次
                while (dSocket == null || dSocket.isClosed() || ip0.isEmpty()) {
                    if (n >= 50 * 10) {
                        break;
                    }
                    if (ip0.isEmpty()) {
                        ip0 = WifiUtils.getIPAddress(true);
                    } else {
                        Log.i("TAG_COLOROS11", "send bind ip " + ip0);
                        initSocket();
                    }
                    n++;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends the thread without posting message 15, so only a loop
                        // that ran to the end or to its limit signals.
                        return;
                    }
                }
                mHandler.sendEmptyMessage(15);
            }
        }, "startUpThread");
        startUpThread.start();
    }

    //傳給誰用的ip
    private DatagramPacket packet(byte[] data, InetAddress addr) {
        try {
            String d = new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DatagramPacket(data, data.length, addr, PORT);
    }


    /**
     * Targets the subnet broadcast address. If that lookup throws, the packet is built with a null
     * address.
     */
    private DatagramPacket packet(byte[] data) {
        InetAddress address = null;
        try {
            address = getBroadcastAddress(mContext);
        } catch (UnknownHostException e) {
            Log.i("handleResult8199", "get name exception");
            e.printStackTrace();
        }
        return packet(data, address);
    }


    /**
     * Resolves ip, which may be a literal or a host name, and sends one datagram to PORT. Nothing
     * is sent when dSocket is null or closed, and send errors are logged rather than thrown.
     */
    public void sendOnce(DataStruct ds, String ip) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            Log.i("handleData", "get name exception");
            e.printStackTrace();
        }
        DatagramPacket packet = packet(ds.toByteArray(), address);
        if (this.dSocket != null && !this.dSocket.isClosed()) {
            try {
                this.dSocket.send(packet);
                Log.i("handleData", "send cmd  " + ds.cmd + " to ip " + ip + "finish");
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("handleData", "send exception " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends CMD_FINISH_API three times, 10 ms apart, to the known server, or to the fixed
     * broadcast host when none is known. UDP gives no acknowledgement, so repeating gives the
     * message three chances to arrive. The ServerIP field carries this device's own IP.
     */
    public void finishAPI(String currSSID) {
        try {
            String ip = MJApi.mServerIP != null ? MJApi.mServerIP : ETGlobal.fixedHost("255.255.255.255");
            DataStruct ds = new DataStruct();
            ds.cmd = 5;
            ds.setServerIP(WifiUtils.getIPAddress(true));
            ds.setiPadID(getGUID());
            ds.setiPadName(mDeviceName);
            ds.setCurApSSID(currSSID);

            sendOnce(ds,ip);
            Thread.sleep(10);
            sendOnce(ds,ip);
            Thread.sleep(10);
            sendOnce(ds,ip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * threadSleepPeriod is a repeat count. Each send is followed by a 50 ms pause, so 4 sends four
     * packets over about 200 ms, and 0 or less sends nothing. An interrupt during a pause silently
     * drops the remaining sends.
     */
    public void sendCmd(int cmd, String serverIP, String targetIP, int threadSleepPeriod) {
        DataStruct ds = new DataStruct();
        ds.cmd = cmd;
        ds.setServerIP(serverIP);
        try {
            for (int i = 0; i < threadSleepPeriod; i++) {
                sendOnce(ds, targetIP);
                Log.i("handleData", "send cmd " + cmd + " to ip " + targetIP);
                Thread.sleep(50);
            }
        } catch (Exception e) {

        }
    }

    public void sendCmd(int cmd, String serverIP, String targetIP) {
        sendCmd(cmd, serverIP, targetIP, 1);
    }

    public void sendCmd(int cmd, String targetIP) {
        sendCmd(cmd, targetIP, 1);
    }

    /**
     * Same repetition without a ServerIP field. The first exception, such as an interrupt during
     * the pause, stops the remaining sends.
     */
    public void sendCmd(int cmd, String targetIP, int threadSleepPeriod) {
        DataStruct ds = new DataStruct();
        ds.cmd = cmd;
        for (int i = 0; i < threadSleepPeriod; i++) {
            try {
                sendOnce(ds, targetIP);
                Log.i("handleData", "send cmd " + cmd + " to ip " + targetIP);
                Thread.sleep(50);
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Builds the broadcast packet once and repeats it until a server IP is known or the thread is
     * interrupted. Thread.interrupted() clears the interrupt flag, so the interrupt is consumed
     * here and does not stay set for the caller.
     */
    public void send(DataStruct data) {
        byte[] sendDataByte = data.toByteArray();
        DatagramPacket pack = packet(sendDataByte);
        // 持续广播，直到收到服务器 IP 或线程被中断
        while (!Thread.interrupted()) {
            // With no usable socket, it waits 50 ms per pass. It keeps waiting while no server is
            // known and returns as soon as one is.
            if (dSocket == null || dSocket.isClosed()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                if (mServerIP == null || mServerIP.isEmpty()) {
                    continue;
                }
                break;
            }
            try {
                Log.i("kopa1101", " start  send : " );
                dSocket.send(pack);
                // Random pause between 1000 and 3000 ms. For example, Math.random() = 0.25 gives
                // 1000 + 500 = 1500 ms.
                long t = 1000 + (long) (Math.random() * 2000);
                Thread.sleep(t);
            } catch (InterruptedException e) {
                Log.e("kopa1101", "send InterruptedException");
                break;
            } catch (IOException e) {
                Log.e("kopa1101", "send IOException "+e.toString());
                if (mWifiUtil.isWifiEnable()){
                    pack = packet(sendDataByte);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException interruptedException) {
                    Log.e("kopa1101", "send InterruptedException");
                    break;
                }
            }
            catch (Exception ex){
                Log.e("kopa1101", "send exception");
            }
            // A reply handled by handleData sets mServerIP on another thread, which ends the
            // broadcasting here.
            if (mServerIP != null && !mServerIP.isEmpty()){
                break;
            }
        }
        Log.i("kopa1101", "thread is interrupt? " );
    }

    protected void showToast(final String str) {
        showToast(str, Toast.LENGTH_SHORT);
    }

    protected void showToast(final String str, final int toastNewShowTime) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Returns true when the reply was consumed. MsgReceiver then tells SocketService with
     * socket.cmd 2. Replies that are filtered out, unverified or unknown return false.
     */
    public boolean handleData(DataStruct data) {
        boolean rst = false;
        Log.i("TAG_COLOROS11", "receive guid: " + data.getIpadID() + " data.cmd: " + data.cmd);
        Log.i("TAG_COLOROS11", "my guid " + getGUID());
        switch (data.cmd) {
            case CMD_LITE_AND_SHOW_GIVE_CLASS:
            case CMD_LITE_AND_LOCK_LIVE:
            case CMD_START_UP_REQ:
            case CMD_START_UP_REQ_REPLY:
            case CMD_NEW_PHONE_ALLOW:
                // 启动回复只处理发给本机的，除非本机是后连接的手机
                if ((data.cmd == CMD_START_UP_REQ || data.cmd == CMD_START_UP_REQ_REPLY) &&
                        !(data.getIpadID().equalsIgnoreCase(getGUID()) ||
                                getGUID().startsWith(data.getIpadID())) && !isSecondPhone) {
                    break;
                }
                // Every accepted command in this group rewrites both flags. For example, a
                // start-up reply (cmd 1) sets canGiveClassInLite false and enableLive true. Only
                // 5100 grants give-class, and only 5101 disables live.
                canGiveClassInLite = data.cmd == CMD_LITE_AND_SHOW_GIVE_CLASS ? true : false;
                ETGlobal.enableLive = data.cmd == CMD_LITE_AND_LOCK_LIVE ? false : true;

                String str = data.getServerIP();
                boolean hasServerIP = str != null && str.length() > 0 ? true : false;
                // Read before mServerIP is overwritten, so message 14 is posted only for the first
                // verified reply, and later verified replies just refresh the IP.
                boolean emptyServerIP = mServerIP == null || mServerIP.isEmpty() ? true : false;
                if (hasServerIP) {
                    MJApi.mServerIP = str;
                    Log.i("TAG_COLOROS11", mServerIP + " cmd:" + data.cmd + " data.verified " + data.verified);
                    EDUChatAPI.getInstance().setServerIP(mServerIP);
                    Log.i("TAG_COLOROS11", "cmd " + data.cmd);
                    Log.i("TAG_COLOROS11", "data.verified " + data.verified);
                    Log.i("TAG_COLOROS11", "server ip:" + mServerIP);
                    String RTSPIP = data.getRTSPIP();
                    // An empty RTSPIP field keeps the previous mRTSPIP, while mExpSSID below is
                    // always overwritten.
                    if (RTSPIP != null && RTSPIP.length() > 0) {
                        mRTSPIP = RTSPIP;
                    }
                    mExpSSID = data.getExpSSID();
                    if (data.verified == 1) {
                        if (emptyServerIP) {
                            Log.i("TAG_COLOROS11", "is verified");
                            Message msg = mHandler.obtainMessage(14);
                            mHandler.sendMessage(msg);
                            isSecondPhone = false;
                        }
                    } else {
                        // This OEM treats an unverified reply as verified. For other builds, an
                        // unverified ALLOW posts message 26 and keeps the server IP.
                        if (ETVersion.sOEM == ETVersion.OEM.kopa_wifi_edu_ao) {
                            Message msg = mHandler.obtainMessage(14);
                            mHandler.sendMessage(msg);
                            isSecondPhone = false;
                        } else {
                            if (data.cmd == CMD_NEW_PHONE_ALLOW) {
                                Message msg = mHandler.obtainMessage(26);
                                mHandler.sendMessage(msg);
                            } else {
                                Log.i("TAG_COLOROS11", "not verified");
                                Message msg = mHandler.obtainMessage(13);
                               mHandler.sendMessage(msg);
                                // Clearing the IP that was just stored keeps send broadcasting.
                                // Returning false stops MsgReceiver from notifying the service.
                                mServerIP = null;
                                return false;
                            }
                        }
                    }
                    rst = true;
                }
                break;
            // In this message the ID field carries the new phone's IP and the ExpSSID field
            // carries its name. It answers that IP with WAIT and posts [ip, name] as message 23.
            // rst stays false, so the service is not notified.
            case CMD_NEW_PHONE_SCAN:
                String newPhoneIP = data.getIpadID();
                String newPhoneName = data.getExpSSID();
                sendCmd(CMD_NEW_PHONE_WAIT, newPhoneIP);
                List<String> list = new ArrayList<String>();
                list.add(newPhoneIP);
                list.add(newPhoneName);
                Message msg = mHandler.obtainMessage(23, list);
                mHandler.sendMessage(msg);
                break;
            case CMD_NEW_PHONE_DENY:
                //通知客戶端被老師拒絕
                Message msg1 = mHandler.obtainMessage(24);
                mHandler.sendMessage(msg1);
                rst = true;
                break;
            case CMD_NEW_PHONE_WAIT:
                //等待中
                Message msg2 = mHandler.obtainMessage(25);
                mHandler.sendMessage(msg2);
                // Lets later start-up replies that carry another GUID pass the filter in the first
                // case.
                isSecondPhone = true;
                rst = true;
                break;
            // Posts [ip, name] as message 27, taken from the same fields as SCAN. rst stays false.
            case CMD_ALLOW_AND_QUIT:
                String exitPhoneIP = data.getIpadID();
                String exitPhoneName = data.getExpSSID();
                List<String> exitPhoneList = new ArrayList<String>();
                exitPhoneList.add(exitPhoneIP);
                exitPhoneList.add(exitPhoneName);
                Message exit_msg = mHandler.obtainMessage(27, exitPhoneList);
                mHandler.sendMessage(exit_msg);
                break;
            case CMD_RECEIVE_BAN_MESSAGE_UPDATE:
                Log.i("banMessage", "receive ban message " + data.getIpadID() + " " + data.getExpSSID());
                getBanList();
                rst = true;
                break;
            case CMD_REJECT_BY_TEACHER:
                Message display = mHandler.obtainMessage(28);
                mHandler.sendMessage(display);
                rst = true;
                break;
            // Accepted only for a matching GUID; there is no second-phone exception here.
            // getExpSSID and getRTSPIP are trimmed directly, so both must be non-null once a
            // server IP is present.
            case CMD_MULTI_LIVE_CAMERA:
                if ((data.getIpadID().equalsIgnoreCase(getGUID()) ||
                        getGUID().startsWith(data.getIpadID()))) {
                } else{
                    break;
                }

                String mString = data.getServerIP();
                boolean  Multi_hasServerIP = mString != null && mString.length() > 0 ? true : false;
                boolean  Multi_emptyServerIP = mServerIP == null || mServerIP.isEmpty() ? true : false;
                if (Multi_hasServerIP) {
                    MJApi.mServerIP = mString;
                    Log.i("handleData", mServerIP + " cmd:" + data.cmd + " data.verified " + data.verified);
                    EDUChatAPI.getInstance().setServerIP(mServerIP);
                    Log.i("handleData", "cmd " + data.cmd);
                    Log.i("handleData", "data.verified " + data.verified);
                    Log.i("handleData", "server ip:" + mServerIP);
                    mExpSSID = data.getExpSSID().trim();
                    // The RTSPIP field is reused here to carry the expected network's password.
                    mExpSSIDPWD = data.getRTSPIP().trim();
                    String sCurrSSID = WifiUtils.getCurrentWiFiSSIDFromAppContext(KoPaApplication.getAppContext());
                    Log.i("handleData", "data.getExpSSID:" + mExpSSID + " cur:" + sCurrSSID + " " + sCurrSSID.contentEquals(mExpSSID));
                    // On the expected SSID, message 14 is posted only for the first server IP. On
                    // any other SSID, message 13 carries the target SSID and password in its data
                    // bundle, and the server IP stays set. Both paths count as consumed.
                    if (sCurrSSID.contentEquals(mExpSSID)) {
                        Log.i("handleData", "data.getPwd:" + data.getRTSPIP());
                        if (Multi_emptyServerIP) {
                            Log.i("handleData", "is verified");
                            Message messages = mHandler.obtainMessage(14);
                            mHandler.sendMessage(messages);
                            isSecondPhone = false;
                        }
                        rst = true;
                    } else {
                        Log.i("handleData", "connect wrong ssid");
                        Message messages = mHandler.obtainMessage(13);
                        messages.getData().putString("intent.param.right.ssid", mExpSSID);//目標
                        messages.getData().putString("intent.param.right.ssid.pwd", mExpSSIDPWD);//目標
                        mHandler.sendMessage(messages);
                        rst = true;
                    }
                }
                break;

        }
        return rst;//處理掉了
    }

    /**
     * mServerIP is static, so this reflects the state shared by every instance.
     */
    public static boolean isEmptyServerIP() {
        return mServerIP == null || mServerIP.isEmpty();
    }

    /**
     * Makes isEmptyServerIP true, so a running send loop keeps broadcasting until a new reply
     * arrives.
     */
    public static void setNeedReconnect() {
        mServerIP = null;
    }

    // 设置广播地址为本地做大地址
    public static InetAddress getBroadcastAddress(Context context) throws UnknownHostException {
        // Falls back to the fixed host built from the limited broadcast address when WifiManager
        // or DHCP data is missing.
        WifiManager myWifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (myWifiManager == null) {
            return InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"));
        }

        final DhcpInfo dhcp = myWifiManager.getDhcpInfo();
        if (dhcp == null) {
            return InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"));
        }

        int networkAddress  = dhcp.ipAddress & dhcp.netmask;
        int broadcast = networkAddress | ~dhcp.netmask;

        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)//只提供IPV4
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByName(ETGlobal.fixedHost(InetAddress.getByAddress(quads).getHostAddress()));
    }

    /**
     * Non-lite builds always allow it. Lite builds follow the flag set by the most recent
     * start-up-family reply.
     */
    public static boolean canShowGiveClass() {
        if (!ETVersion.isLite())
            return true;
        return canGiveClassInLite;
    }

    public void getBanList(){

    }


    /**
     * Handles local broadcasts for the socket action registered in the constructor. The work runs
     * on a cached thread pool because handleData can sleep while sending, and onReceive runs on
     * the main thread.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            ThreadManager.getCache().execute(new Runnable() {
                @Override
                public void run() {

                    byte[] data = intent.getByteArrayExtra("socket.receive.data");
                    DataStruct ds = new DataStruct(data);
                    String currentIP = WifiUtils.getIPAddress(true);
                    String receivedIP = null;
                    receivedIP = intent.getStringExtra("socket.sender.ip");
                    // Packets whose sender IP equals this device's IP are its own broadcasts
                    // coming back, and both checks drop them.
                    if (!currentIP.equalsIgnoreCase(receivedIP)) {
                        StringBuilder sb = new StringBuilder();
                        if (data != null) {
                            for (int i = 0; i < data.length; i++) {
                                // Printable ASCII bytes 32 to 126 are logged as characters and
                                // others as hex. For example, bytes 0x41 0x00 log as "A 00 ".
                                if (data[i] >= 32 && data[i] <= 126) {
                                    sb.append(String.format("%c", data[i]));
                                } else {
                                    sb.append(String.format(" %02x ", data[i]));
                                }
                            }
                        }
                        Log.i("handleData", currentIP + " " + receivedIP);
                        Log.i("handleData", "build receive cmd:" + ds.cmd);
                        Log.i("handleData", "build receive:" + sb.toString());
                    }
                    if (!currentIP.equalsIgnoreCase(receivedIP)) {
                        // SocketService is started only for consumed replies and only when
                        // mContext is an Activity, because runOnUiThread needs one.
                        if (handleData(ds) && mContext instanceof Activity) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(mContext, SocketService.class);
                                    intent.putExtra("socket.cmd", 2);
                                    try {
                                        mContext.startService(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                }
            });
        }
    }
}
