/*
 * Runs a UDP broadcast channel on port 8199. A START_UP command stores a payload and starts an
 * init thread that binds a send socket and a receive socket to the device's current address. It
 * then starts one thread that rebroadcasts the payload every few seconds and one that relays each
 * received datagram to in-app listeners through LocalBroadcastManager. START_UP_FINISH stops only
 * the rebroadcasting, and other commands carrying data are sent once. A network receiver,
 * registered on the first START_UP, closes everything when no Wi-Fi or Ethernet network remains
 * and, on EDU builds, rebuilds the sockets after an address change.
 */
package com.talranex.common.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SocketService extends Service {
    public static final int START_UP = 1;
    public static final int START_UP_FINISH = 2;
    /**
     * Used both as the receive socket's bound port and as the destination port of every outgoing
     * packet, so the broadcasts target the same port this service listens on.
     */
    private final int PORT = 8199;
    /**
     * Static, so the sockets are shared by any service instance; null means not open.
     */
    protected static DatagramSocket mSendSocket;
    protected static DatagramSocket mRecvSocket;
    private Thread mRecvThread = null;
    private Thread mSendThread = null;
    private Thread mInitThread = null;

    /**
     * Written only by the init thread once both sockets exist, so until the first successful init
     * the network receiver never rebuilds sockets.
     */
    private String lastIP = null;

    /**
     * Inner class so it can read the socket fields and call the service's init and close methods
     * directly.
     */
    public class NetWorkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(SocketService.class.getSimpleName(), "socketservice 网络状态发生变化");
            String action = intent.getAction();
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && !action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                return;
            }
            //获取ConnectivityManager对象对应的NetworkInfo对象
            //获取WIFI连接的信息
            Log.v(SocketService.class.getSimpleName(), "socket service 网络状态已经改变");
                // From API 21 every known network is checked and Ethernet counts as a usable link
                // as well as Wi-Fi; older versions look at the Wi-Fi network only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.i(SocketService.class.getSimpleName(), "socketservice 23");
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                    boolean hasWiFi = false;
                    // The break limits the check to the first Wi-Fi or Ethernet network; an
                    // exception for one network is logged and the scan goes on to the next.
                    for (android.net.Network network : cm.getAllNetworks()) {
                        try {
                            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                // Example: after loseWiFi closed everything, lastIP still holds
                                // the old address and mInitThread is null, so reconnecting with
                                // the same address still rebuilds the sockets.
                                String ip = WifiUtils.getIPAddress(true);

                                // The sockets are bound to a specific local address, so a new
                                // address needs fresh sockets. This happens only on EDU builds,
                                // only when both addresses are known and non-empty, and only when
                                // they differ or the sockets were closed with no init running.
                                if (lastIP != null && !lastIP.isEmpty() && ip != null && !ip.isEmpty() &&
                                        (!ip.contentEquals(lastIP) || (mInitThread == null && (mSendSocket == null || mRecvSocket == null)))) {
                                    if (ETVersion.isEDU()) {
                                        Log.i("handleData", "ip change should reinit socket cur:" + ip + " lastIP" + lastIP);
                                        initSocketAndStartThread();
                                    }
                                }

                                hasWiFi = true;
                                break;
                            }
                        }catch (Exception e) {
                            Log.i("handleData", "exception in NetWorkStateReceiver " + e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    if (!hasWiFi) {
                        Log.i(SocketService.class.getSimpleName(), "wifi 断开 ");
                        Log.i("handleData", "no wifi connected");
                        loseWiFi();
                    }
                } else {
                    ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiInfo != null && wifiInfo.isConnected()) {

                        String ip = WifiUtils.getIPAddress(true);
                        if (lastIP != null && !lastIP.isEmpty() && ip != null && !ip.isEmpty() &&
                                (!ip.contentEquals(lastIP) || (mInitThread == null && (mSendSocket == null || mRecvSocket == null)))) {
                            if (ETVersion.isEDU()) {
                                Log.i(SocketService.class.getSimpleName(), "ip change should reinit socket cur ip" + ip + " " + lastIP);
                                initSocketAndStartThread();
                            }
                        }
                    } else {
                        loseWiFi();
                    }
                }
        }
    }

    /**
     * Read by the init thread when it starts the send thread, so a reinit after a network change
     * rebroadcasts the same payload.
     */
    private byte[] mStartUpData = null;
    NetWorkStateReceiver netWorkStateReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (netWorkStateReceiver != null)
        {
            unregisterReceiver(netWorkStateReceiver);
        }
        closeAllSocketAndThreads();
    }

    /**
     * Sockets are closed before threads are interrupted because the receive thread blocks in
     * receive(), which an interrupt does not end; closing the socket makes receive throw, and the
     * loop then exits on the null field. A reference is nulled only if it was still open or not
     * yet interrupted, so an already closed socket stays in its field.
     */
    protected void closeAllSocketAndThreads() {
        if (mSendSocket != null && !mSendSocket.isClosed()) {
            mSendSocket.close();
            mSendSocket = null;
        }
        if (mRecvSocket != null && !mRecvSocket.isClosed()) {
            mRecvSocket.close();
            mRecvSocket = null;
        }
        if (mRecvThread != null && !mRecvThread.isInterrupted()) {
            mRecvThread.interrupt();
            mRecvThread = null;
        }

        if (mInitThread != null && !mInitThread.isInterrupted()) {
            mInitThread.interrupt();
            mInitThread = null;
        }
        if (mSendThread != null && !mSendThread.isInterrupted()) {
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MsgBinder();
    }

    public class MsgBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            int cmd = intent.getIntExtra("socket.cmd",0);
            byte[] dataTOSend = intent.getByteArrayExtra("socket.data");
            if (cmd == START_UP) {
                Log.i("TAG_COLOROS11","start up in Socketservice");
                // Stored before init because the init thread reads it later; a repeated START_UP
                // replaces the payload and restarts the init, but registers the receiver only
                // once.
                mStartUpData = dataTOSend;
                initSocketAndStartThread();
                if (netWorkStateReceiver == null) {
                    netWorkStateReceiver = new NetWorkStateReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                    ETGlobal.register(this, netWorkStateReceiver, filter);
                }
            } else if (cmd == START_UP_FINISH) {
                Log.i("TAG_COLOROS11","finish start up");
                // Only the rebroadcasting stops; the sockets and the receive thread stay up, and a
                // later reinit starts a new send thread from mStartUpData.
                if (mSendThread != null && !mSendThread.isInterrupted()) {
                    mSendThread.interrupt();
                    mSendThread = null;
                }
            } else if (dataTOSend != null){
                //客户端的用socket转发
                send(dataTOSend);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void send(byte[] dataTOSend) {

        // Dropped without notice when there is nothing to send or no open socket, for example
        // before the init thread has bound it; there is no retry.
        if (dataTOSend == null || mSendSocket == null || mSendSocket.isClosed())
            return ;

        DatagramPacket dPacket = packet(dataTOSend);

        try {
            mSendSocket.send(dPacket);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 建立链接，启动发送消息和读取消息的线程
     */
    private void initSocketAndStartThread() {

        // Interrupting the previous init only asks it to stop; the new thread waits on the service
        // monitor until the old one leaves its synchronized block, so two init bodies never run at
        // once.
        if (mInitThread != null && !mInitThread.isInterrupted()) {
            mInitThread.interrupt();
        }
        mInitThread = new Thread(new Runnable() {
            public void run() {
                synchronized (SocketService.this) {
                    try {
                        if (mSendSocket != null && !mSendSocket.isClosed()) {
                            mSendSocket.close();
                            mSendSocket = null;
                        }
                        if (mSendThread != null && !mSendThread.isInterrupted()) {
                            mSendThread.interrupt();
                            mSendThread = null;
                        }
                        if (mRecvSocket != null && !mRecvSocket.isClosed()) {
                            mRecvSocket.close();
                            mRecvSocket = null;
                        }

                        if (mRecvThread != null && !mRecvThread.isInterrupted()) {
                            mRecvThread.interrupt();
                            mRecvThread = null;
                        }
                        // Up to 1000 tries, each followed by a random pause of 0 to 2 s, so a
                        // device that never gets an address keeps trying for about 1000 s on
                        // average.
                        int trytimes = 0;
                        String ip = WifiUtils.getIPAddress(true);
                        while (!Thread.currentThread().isInterrupted() && (mSendSocket == null || mRecvSocket == null || ip.isEmpty()) && trytimes < 1000) {
                            try {
                                if (ip.isEmpty()) {
                                    ip = WifiUtils.getIPAddress(true);
                                } else {
                                    // The send socket takes any free port (0) on the local address
                                    // and may broadcast; the receive socket needs the fixed PORT.
                                    // Each is created only while still null, so if the receive
                                    // bind fails, later tries keep the send socket and retry only
                                    // the receive one.
                                    if (mSendSocket == null) {
                                        mSendSocket = new DatagramSocket(0, InetAddress.getByName(ip));
                                        mSendSocket.setBroadcast(true);
                                    }

                                    if (mRecvSocket == null) {
                                        mRecvSocket = new DatagramSocket(PORT, InetAddress.getByName(ip));
                                    }
                                    lastIP = ip;
                                }
                                Thread.sleep((long)(Math.random() * 2000));
                                Log.i("TAG_COLOROS11","in init send socket " + ip + " " + lastIP);
                            } catch (InterruptedException e) {
                                // The flag is restored because sleep cleared it, and the check
                                // after the loop needs it to close the sockets already opened.
                                Thread.currentThread().interrupt();
                                break;
                            } catch (Exception e) {

                                Log.e("TAG_COLOROS11","in init send socket exception " + e.toString());
                            }
                            trytimes ++;
                        }

                        // A cancelled or superseded init closes what it opened and starts no
                        // threads, leaving no open sockets for the next init.
                        if (Thread.currentThread().isInterrupted()) {
                            if (mSendSocket != null) {
                                mSendSocket.close();
                                mSendSocket = null;
                            }
                            if (mRecvSocket != null) {
                                mRecvSocket.close();
                                mRecvSocket = null;
                            }
                            return;
                        }

                        if (mSendSocket != null) {
                            mSendThread = initSendThread(mStartUpData);
                            mSendThread.start();
                        }

                        if (mRecvSocket != null) {
                            mRecvThread = initRecvThread();
                            mRecvThread.start();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "SocketService");
        mInitThread.start();
    }

    /**
     * socket发送数据的线程，循环发送
     * @return
     */
    private Thread initSendThread(final byte[] dataTOSend) {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if(dataTOSend != null) {
                        DatagramPacket dPacket = packet(dataTOSend);
                        // The packet is built once and resent every 1.5 to 3.5 s; the loop ends on
                        // interrupt or once the static socket is closed or nulled, while other
                        // send errors are logged and retried.
                        while (!Thread.interrupted() && mSendSocket != null && !mSendSocket.isClosed()) {
                            try {
                                mSendSocket.send(dPacket);
                                Log.i("TAG_COLOROS11", "mSendSocket.send(dPacket)");

                                Thread.sleep(1500 + (long)(Math.random() * 2000));
                            } catch (InterruptedException e) {
                                break;
                            } catch (Exception e) {
                                Log.i(SocketService.class.getSimpleName(), e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.i(SocketService.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                }
            }
        }, "SocketSendThread");
        return thread;
    }

    /**
     * socket接收数据的线程，循环读取
     * @return
     */
    private Thread initRecvThread() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.i("TAG_COLOROS11","initRecvThread");
                    // One 2000-byte buffer and packet are reused for every datagram; a longer
                    // datagram is cut to the buffer length, as DatagramSocket.receive does.
                    byte buf[] = new byte[2000];
                    final DatagramPacket packet = new DatagramPacket(buf,buf.length);
                    // Ends when interrupted between datagrams or when mRecvSocket is closed and
                    // nulled; any other receive error is logged and the loop waits again.
                    while (!Thread.interrupted() && mRecvSocket != null && !mRecvSocket.isClosed()) {

                        try {
                            Log.i("TAG_COLOROS11","receiving ");
                            mRecvSocket.receive(packet);
                            // The copy is needed because buf is overwritten by the next receive;
                            // LocalBroadcastManager delivers the intent only to receivers
                            // registered inside this app.
                            Intent intent = new Intent("com.talranex.app.socket.RECEIVER");
                            // Listeners get a copy of the received bytes, trimmed to
                            // getLength.
                            intent.putExtra("socket.receive.data",Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()));
                            intent.putExtra("socket.sender.ip",packet.getAddress().getHostAddress());
                            LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                            Log.i("TAG_COLOROS11","send broadcast   " + packet.getAddress().getHostAddress() + " " + packet.getPort() + " " + packet.getLength() + " " + packet.getData().length);
                        } catch (Exception e) {
                            Log.i("TAG_COLOROS11", "receiving exception " + e.getMessage());
                            Log.i(SocketService.class.getSimpleName(), e.toString());
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.i(SocketService.class.getSimpleName(), e.toString());
                    e.printStackTrace();
                }
            }
        }, "SocketRecvThread");
        return thread;
    }

    /**
     * 把数据打包成发往广播地址的数据包
     * @return
     */
    private DatagramPacket packet(byte []dataTOSend) {
        InetAddress broadcastAddress = null;
        try {
            // Every outgoing packet goes to the address ETGlobal.fixedHost gives for the
            // limited-broadcast string; if it cannot be resolved the address stays null and is
            // still passed on.
            broadcastAddress = InetAddress.getByName(ETGlobal.fixedHost("255.255.255.255"));
        } catch (UnknownHostException e) {
            Log.i(SocketService.class.getSimpleName(), "get name exception");
            e.printStackTrace();
        }
        return packet(dataTOSend,broadcastAddress);
    }

    private DatagramPacket packet(byte []dataTOSend, InetAddress broadcastAddress) {
        try {
            String s = new String(dataTOSend, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        int len = dataTOSend.length;
        return new DatagramPacket(dataTOSend,len,broadcastAddress,PORT);
    }

    /**
     * Tears down both sockets and all three threads; nothing reopens them until a network change
     * triggers a reinit or another START_UP arrives.
     */
    private void loseWiFi() {
        closeAllSocketAndThreads();
    }

}
