package com.talranex.common.network.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import com.calravex.hplayer.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * Wi-Fi state and connections: switch Wi-Fi on, list the networks in range, join one, and route
 * the app's traffic over Wi-Fi (the camera and teacher networks have no internet).
 */
public class WifiUtils {

    private static final String TAG = "WifiUtils";
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public WifiUtils(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The SSID the phone is connected to, without quotes, or "<unknown ssid>" when there is none
     * or the system hides it (location off or not permitted).
     */
    public static String getCurrentWiFiSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return UNKNOWN_SSID;
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null || TextUtils.isEmpty(info.getSSID())) {
            return UNKNOWN_SSID;
        }
        return stripQuotes(info.getSSID());
    }

    /**
     * As getCurrentWiFiSSID, for callers that only hold the application context.
     */
    public static String getCurrentWiFiSSIDFromAppContext(Context context) {
        return getCurrentWiFiSSID(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    static String stripQuotes(String ssid) {
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * This device's first non-loopback address (IPv4 or IPv6 as asked), "" when it has none.
     * Wi-Fi interfaces (wlan*) are preferred over the others.
     */
    public static String getIPAddress(boolean useIPv4) {
        String fallback = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return "";
            }
            for (NetworkInterface intf : Collections.list(interfaces)) {
                if (!intf.isUp() || intf.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) {
                        continue;
                    }
                    String text;
                    if (useIPv4 && addr instanceof Inet4Address) {
                        text = addr.getHostAddress();
                    } else if (!useIPv4 && addr instanceof Inet6Address) {
                        text = addr.getHostAddress();
                        int zone = text.indexOf('%');
                        if (zone >= 0) {
                            text = text.substring(0, zone);
                        }
                    } else {
                        continue;
                    }
                    if (intf.getName().startsWith("wlan")) {
                        return text;
                    }
                    if (fallback.isEmpty()) {
                        fallback = text;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getIPAddress: " + e);
        }
        return fallback;
    }

    public boolean isWifiEnable() {
        return mWifiManager != null && mWifiManager.isWifiEnabled();
    }

    /**
     * Switches Wi-Fi on. From Android Q the system ignores this; callers open the Wi-Fi panel
     * there instead.
     */
    public void enableWifi() {
        if (mWifiManager != null && !mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * True when a Wi-Fi network is connected.
     */
    public boolean isConnectWifi() {
        if (mConnectivityManager == null) {
            return false;
        }
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        }
        NetworkInfo info = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * True when Wi-Fi is on and associated with an access point.
     */
    public boolean checkWifiOnAndConnected() {
        if (!isWifiEnable()) {
            return false;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info != null && info.getNetworkId() != -1;
    }

    /**
     * Sends the app's sockets over the Wi-Fi network, even when it has no internet and mobile
     * data would otherwise be used.
     */
    public void bindWifiNetwork() {
        if (mConnectivityManager == null) {
            return;
        }
        for (Network network : mConnectivityManager.getAllNetworks()) {
            NetworkCapabilities caps = mConnectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                bind(network);
                return;
            }
        }
    }

    private void bind(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnectivityManager.bindProcessToNetwork(network);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    /**
     * The SSIDs in range, strongest first, each once, hidden networks left out.
     */
    public List<String> getScanWifiResult() {
        List<String> ssids = new ArrayList<String>();
        if (mWifiManager == null) {
            return ssids;
        }
        mWifiManager.startScan();
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null) {
            return ssids;
        }
        List<ScanResult> sorted = new ArrayList<ScanResult>(results);
        Collections.sort(sorted, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                return b.level - a.level;
            }
        });
        for (ScanResult r : sorted) {
            if (!TextUtils.isEmpty(r.SSID) && !ssids.contains(r.SSID)) {
                ssids.add(r.SSID);
            }
        }
        return ssids;
    }

    /**
     * The saved configuration for this SSID, or null. Android Q and above no longer hands saved
     * configurations to apps, so there it is always null.
     */
    public WifiConfiguration IsExsits(String ssid) {
        if (mWifiManager == null || ssid == null) {
            return null;
        }
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID) || ssid.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    public void removeNetwork(WifiConfiguration config) {
        if (mWifiManager != null && config != null) {
            mWifiManager.removeNetwork(config.networkId);
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Joins a saved network. True when the system accepted the request.
     */
    public boolean connectNetwork(WifiConfiguration config) {
        if (mWifiManager == null || config == null) {
            return false;
        }
        boolean enabled = mWifiManager.enableNetwork(config.networkId, true);
        mWifiManager.reconnect();
        return enabled;
    }

    /**
     * Joins ssid with pwd (an open network when pwd is empty). Below Android Q the network is
     * saved and joined, and the result says whether the system accepted it. From Android Q the
     * system asks the user; true means the request was made, and onConnected runs (on a system
     * thread) once the network is up and the app's traffic is bound to it.
     */
    public boolean connectWifiTest(String ssid, String pwd, final Runnable onConnected) {
        if (mWifiManager == null || ssid == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (!TextUtils.isEmpty(pwd)) {
                builder.setWpa2Passphrase(pwd);
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(builder.build())
                    .build();
            if (mNetworkCallback != null) {
                try {
                    mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "unregisterNetworkCallback: " + e);
                }
                mNetworkCallback = null;
            }
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    Log.i(TAG, "connected to " + network);
                    bind(network);
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }

                @Override
                public void onUnavailable() {
                    Log.i(TAG, "network unavailable");
                }
            };
            mConnectivityManager.requestNetwork(request, mNetworkCallback);
            return true;
        }

        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        WifiConfiguration old = IsExsits(ssid);
        if (old != null) {
            mWifiManager.removeNetwork(old.networkId);
        }
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            return false;
        }
        boolean enabled = mWifiManager.enableNetwork(netId, true);
        mWifiManager.saveConfiguration();
        mWifiManager.reconnect();
        return enabled;
    }

    public WifiInfo getCurrentWifiInfo() {
        return mWifiManager == null ? null : mWifiManager.getConnectionInfo();
    }
}
