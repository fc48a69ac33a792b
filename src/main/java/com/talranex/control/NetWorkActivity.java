/*
 * Serves as the base for activities that need the device's Wi-Fi link and talk to a device over
 * TCP. A connectivity broadcast receiver sets ETGlobal.mIsConnected and calls the subclass's
 * OnNetWorkChange. Below API 29 it uses NetworkInfo with a delayed confirm; at API 29 it checks
 * only the active network; above 29 it scans all networks for Wi-Fi. onCreate must run first
 * because the receiver uses mWifiUtil. cmdR frames a JSON string as "CWP<byte length>@<json>", and
 * JsonRunnable sends it on an IO thread, reads the reply until the socket closes, strips the
 * header with handleJson and posts the body to a Handler.
 */
package com.talranex.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ETWindow;
import com.talranex.common.tools.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetWorkActivity extends BaseActivity {

    final String TAG = "MainMenu";

    protected WifiUtils mWifiUtil;

    private boolean shouldInitNetwork = true;
    /**
     * Counts pre-API-29 broadcasts. It is volatile because a cache-pool thread compares it with
     * its own snapshot after sleeping.
     */
    private volatile int mNetworkEvent;
    protected String mLastWiFiSSID = "";

    protected SharedPreferences mSave;

    /**
     * Called from every broadcast branch: true when the branch finds a usable (or Wi-Fi) network,
     * false otherwise.
     */
    abstract void OnNetWorkChange(Boolean check);

    protected void cancelBroadcastReceiver() {
        // The platform throws IllegalArgumentException if this receiver is not currently
        // registered, so call it only after setBroadcastReceiver.
        if (mReceiver != null)
            this.unregisterReceiver(mReceiver);
    }

    protected void setBroadcastReceiver() {
        IntentFilter ft = new IntentFilter();
        ft.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        ft.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        // Both actions route to the same onReceive, so one Wi-Fi change can trigger the handler
        // twice.
        ETGlobal.register(this, mReceiver, ft);
    }

    public void needReconnect() {
        // Only clears the global flag. The next connectivity broadcast decides whether it becomes
        // true again.
        ETGlobal.mIsConnected = false;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 如果相等的话就说明网络状态发生了变化
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
                    action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Three paths by API level: below 29 (NetworkInfo), above 29 (all networks), and
                // exactly 29 (the active network only, in the final else).
                if (Build.VERSION.SDK_INT < 29) {
                    // Each broadcast takes a new number, including the no-network case. If
                    // broadcast 5 schedules a confirm and broadcast 6 arrives within 200 ms, the
                    // runnable for 5 sees 5 != 6 and leaves mIsConnected alone.
                    final int event = ++mNetworkEvent;
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    // 当前没有可用网络
                    if (info == null || !info.isAvailable()) {
                        Log.v("TAG_WIFI", "没有可用网络");
                        ETGlobal.mIsConnected = false;
                        Log.v("TAG_WIFI","ETGlobal.mIsConnected：" + ETGlobal.mIsConnected);
                        OnNetWorkChange(false);
                    }
                    // 当前有可用网络
                    else {
                        String mSSID = WifiUtils.getCurrentWiFiSSID(NetWorkActivity.this);

                        shouldInitNetwork = true;

                        if(Build.VERSION.SDK_INT >= 21) {
                            mWifiUtil.bindWifiNetwork();
                        }

                        Log.v("TAG_WIFI", "当前ssid名称：" + mSSID);
                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Sets connected only if no newer broadcast arrived during the
                                // sleep. A later loss of network therefore cancels this pending
                                // true.
                                if (event == mNetworkEvent) ETGlobal.mIsConnected = true;

                                Log.v("TAG_WIFI","ETGlobal.mIsConnected：" + ETGlobal.mIsConnected);
                            }
                        });
                        // Called right away, before the delayed runnable sets mIsConnected. Inside
                        // OnNetWorkChange(true) the flag can still be false for up to about 200
                        // ms.
                        OnNetWorkChange(true);
                    }
                } else if(Build.VERSION.SDK_INT > 29) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (null == connectivityManager) {
                        Log.v("kopa1101", "connectivityManager is null");
                    } else {
                        // Stops at the first network with Wi-Fi transport. A network with null
                        // capabilities is logged and skipped.
                        for(Network network : connectivityManager.getAllNetworks()) {
                            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                            //线判断capabilities是否包含TRANSPORT_WIFI网络
                            if (null == capabilities) {
                                Log.v("kopa1101", "capabilities is null");
                            } else {
                                if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                    if(Build.VERSION.SDK_INT >= 21) {
                                        mWifiUtil.bindWifiNetwork();
                                    }
                                    Log.v("kopa1101", "capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)");
                                    ETGlobal.mIsConnected = true;
                                    OnNetWorkChange(true);
                                    // The return skips the false update below. That update is
                                    // reached only when no Wi-Fi network is found or the manager
                                    // is null.
                                    return;
                                } else {
                                    Log.v("kopa1101", "capabilities.hasTransport is null");
                                }
                            }
                            Log.v("kopa1101", "connectivityManager.getActiveNetwork " + connectivityManager.getActiveNetwork());
                        }
                    }
                    ETGlobal.mIsConnected = false;
                    OnNetWorkChange(false);
                    Log.i("kopa1101", "Network is available : FALSE ");
                } else {
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    //获取当前处于连接状态的网络的NetworkCapabilities
                    if (null == connectivityManager) {
                        Log.v("kopa1101", "connectivityManager is null");
                    } else {
                        // Only the current default network is checked. If it is mobile data, the
                        // result is false even when Wi-Fi is also up.
                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                        //线判断capabilities是否包含TRANSPORT_WIFI网络
                        if (null == capabilities) {
                            Log.v("kopa1101", "capabilities is null");
                        } else {
                            if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                if(Build.VERSION.SDK_INT >= 21) {
                                    mWifiUtil.bindWifiNetwork();
                                }
                                Log.v("kopa1101", "capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)");
                                ETGlobal.mIsConnected = true;
                                OnNetWorkChange(true);
                                return;
                            } else {
                                Log.v("kopa1101", "capabilities.hasTransport is null");
                            }
                        }
                        Log.v("kopa1101", "connectivityManager.getActiveNetwork " + connectivityManager.getActiveNetwork());
                    }
                    ETGlobal.mIsConnected = false;
                    OnNetWorkChange(false);
                    Log.i("kopa1101", "Network is available : FALSE ");
                }
            }
        }
    };

    /**
     * Used with port 80 by every JsonRunnable. It is set once, when the activity object is
     * constructed.
     */
    String ip = ETGlobal.fixedHost("192.168.1.15");
    int port = 80;

    /**
     * Runs one request on a worker thread and reports back only through the Handler, with what =
     * requestType and obj = the reply body.
     */
    protected class JsonRunnable implements Runnable {

        private String requestJson;
        private Handler handler;
        private int requestType;
        private Socket socket;

        public JsonRunnable(String requestJson, Handler handler, int requestType) {
            this.requestJson = requestJson;
            this.handler = handler;
            this.requestType = requestType;
        }

        @Override
        public void run() {
            try {
                socket = new Socket(ip, port);
                OutputStream outS = socket.getOutputStream();

                if (this.requestJson != null) {
                    // getBytes() uses the platform default charset, the same one cmdR used to
                    // count the length in the header.
                    outS.write(requestJson.getBytes());
                    outS.flush();
                    // Half-closes the connection so the device reads end-of-stream and knows the
                    // request is complete. The input side stays open for the reply.
                    socket.shutdownOutput();
                }

                String msg = "";
                String msg2 = "";
                String line = "";

                InputStreamReader isr = new InputStreamReader(
                        socket.getInputStream());
                BufferedReader br = new BufferedReader(isr);

                // Reads until the peer closes the socket. Line breaks are dropped, so a reply
                // split over lines is joined into one string.
                while ((line = br.readLine()) != null)
                    msg = msg + line;

                System.out.println(LOG_TAG + "---->>>> run() -> msg1 : " + msg);
                msg2 = handleJson(msg);

                Log.d(LOG_TAG, "---->>>> run() -> msg2 : " + msg2);

                Message msg1 = handler.obtainMessage();
                msg1.what = requestType;
                msg1.obj = msg2;
                // If the connect, read or write throws, no message is sent at all, so the caller
                // never receives a reply for that requestType.
                handler.sendMessage(msg1);

            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != socket) {
                    try {
                        // Closed in finally whether the exchange succeeded or threw. The socket
                        // stays null only if the constructor itself failed.
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void cmdR(String msg, Handler uiHandler, int requestType) {
        if (!ETVersion.isMJCam()) {
            // The length counts bytes, not characters. For {"a":1} (7 bytes) the packet is
            // CWP7@{"a":1}. When isMJCam() is true nothing is sent and the handler gets no
            // message.
            String newPacket = "CWP" + msg.getBytes().length + "@" + msg;

            // Runs on the IO pool, so the socket work stays off the caller's thread. The reply
            // reaches uiHandler's thread as a Message.
            ThreadManager.getIO().execute(new JsonRunnable(newPacket,
                    uiHandler, requestType));
        }
    }

    @Override
    public void init() {}

    @Override
    public void setListener() {}

    @Override
    public void findView() {}

    String LOG_TAG = "network";

    protected String handleJson(String json) {
        Log.d(LOG_TAG, "---->>>> handleJson() <<<<----");
        // For the example reply CWP7@{"a":1} the split gives ["CWP7", {"a":1}] and the result is
        // {"a":1}. With no "@" the result is "", and only the first "@" separates head and body.
        String[] split = json.split("@", 2);

        Log.d(LOG_TAG, "---->>>> handleJson() -> split = "+split);

        String head = split[0];

        Log.d(LOG_TAG, "---->>>> handleJson() -> headStr = "+head);

        if(split.length > 3) {
            String lenstring = head.substring(3);
            Log.d(LOG_TAG, "---->>>> handleJson() -> lenstring = "+lenstring);
            Log.d(LOG_TAG, "---->>>> handleJson() -> Integer.parseInt(lenstring) = "+Integer.parseInt(lenstring));
        }

        String bodyStr = "";
        if(split.length >= 2) {
            Log.d(LOG_TAG, "---->>>> handleJson() -> split[1] = "+split[1]);
            Log.d(LOG_TAG, "---->>>> handleJson() -> split[1].length() = "+split[1].length());
            bodyStr = split[1].substring(0, split[1].length());
        }
        return bodyStr;
    }

    /**
     * Expects a body shaped like {"head":{"code":N}} and only logs N. A missing key or bad JSON
     * throws JSONException, which is caught and printed.
     */
    protected void handleSetJson(String json) {
        try {
            Log.d(LOG_TAG, "---->>>> handleSetJson() -> responseJson = "+json);
            JSONObject object = new JSONObject(json);
            int code = object.getJSONObject("head").getInt("code");

            Log.d(LOG_TAG, "---->>>> handleSetJson() -> code = "+code);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the broadcast receiver is registered, because each connected branch
        // calls mWifiUtil.bindWifiNetwork().
        mWifiUtil = new WifiUtils(this);
        mSave = getSharedPreferences("UCamInfo",0);

        // Locks every subclass to landscape while still following the sensor between the two
        // landscape sides.
        ETWindow.rotationWindow(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
