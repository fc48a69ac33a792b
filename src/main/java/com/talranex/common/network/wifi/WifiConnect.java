/*
 * Wraps an Android WifiManager to join a network by SSID, disconnect a network, and read scan
 * results. Connect switches Wi-Fi on, builds a WifiConfiguration for Type (1 open, 3 WEP, 2
 * WPA/WPA2 pre-shared key), removes any saved entry with the same quoted SSID, adds the new one,
 * enables it and saves the configuration. mWifiInfo is read once in the constructor, so
 * getNetworkId reports the connection that existed at construction, not later changes.
 */
package com.talranex.common.network.wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calravex.hplayer.util.Log;

import java.util.Iterator;
import java.util.List;

public class WifiConnect {
    private WifiManager mWifiManager;
    // 扫描出的网络连接列表
    private List<ScanResult> listResult;

    /**
     * This is a snapshot taken at construction and is not refreshed by the methods shown.
     */
    private WifiInfo mWifiInfo;

    public WifiConnect(WifiManager wifiManager) {

        mWifiManager = wifiManager;

        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    public int getNetworkId() {
        // Returns 0 when there was no connection info. WifiInfo itself reports -1 when not
        // associated with a network.
        return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
    }

    // 提供一个外部接口，传入要连接的无线网
    public boolean Connect(String SSID, String Password, int Type) {
        // The result is ignored. Enabling Wi-Fi is asynchronous, so the state checked next may
        // still be ENABLING, which is accepted.
        this.OpenWifi();
        Log.v("", SSID + Password + "aaaaaaaaaaaaaaaaaaaaa");
        WifiConfiguration wifiConfig = null;
        // 状态变成WIFI_STATE_ENABLING

        if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
                || mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {

            wifiConfig = this.CreateWifiInfo(SSID, Password, Type);

        }
        // Any saved configuration for this SSID is removed first, so the new credentials replace
        // it rather than sitting beside it.
        WifiConfiguration tempConfig = this.IsExsits(SSID);
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }

        // addNetwork returns the new network id, or -1 when the configuration is rejected.
        int netID = mWifiManager.addNetwork(wifiConfig);

        System.out.println(netID);
        boolean bRet;
        mWifiManager.startScan();
        if (mWifiManager.getConfiguredNetworks() != null) {
            mWifiManager.getConfiguredNetworks().iterator();
        }
        // With true, the other configured networks are disabled so the device tries to join only
        // this one. The connect result is returned; the save result is not.
        bRet = mWifiManager.enableNetwork(netID, true);
        boolean save = mWifiManager.saveConfiguration();

        return bRet;
    }

    // 断开指定ID的网络
    public void disconnectWifi(int netId) {
        // The network is disabled before disconnecting so the system does not rejoin it on its
        // own.
        mWifiManager.disableNetwork(netId);

        mWifiManager.disconnect();
    }


    // 得到网络列表

    public List<ScanResult> getWifiList() {

        // Scanning is asynchronous, so getScanResults returns the last completed scan and may be
        // empty or stale on the first call.
        mWifiManager.startScan();

        listResult = mWifiManager.getScanResults();

        return listResult;
    }

    // 查看以前是否也配置过这个网络
    private WifiConfiguration IsExsits(String SSID) {

        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        // getConfiguredNetworks can return null, for example while Wi-Fi is off.
        if (existingConfigs == null) {
            return null;
        }

        Iterator iterator = existingConfigs.iterator();

        WifiConfiguration existingConfig = null;

        while (iterator.hasNext()) {

            WifiConfiguration tmpConfig = (WifiConfiguration) iterator.next();
            // Saved SSIDs are stored with surrounding double quotes, so a request for MyNet
            // matches the stored "\"MyNet\"". Only the first match is returned.
            if (tmpConfig.SSID.equals("\"" + SSID + "\"")) {

                existingConfig = tmpConfig;
                return existingConfig;
            }
        }
        return null;

    }

    /**
     * Any Type other than 1, 2 or 3 returns null.
     */
    private WifiConfiguration CreateWifiInfo(String SSID, String Password,
                                             int Type) {

        WifiConfiguration config = new WifiConfiguration();

        config.allowedAuthAlgorithms.clear();

        config.allowedGroupCiphers.clear();

        config.allowedKeyManagement.clear();

        config.allowedPairwiseCiphers.clear();

        config.allowedProtocols.clear();

        // The quotes mark the SSID as text rather than hex.
        config.SSID = "\"" + SSID + "\"";

        // nopass

        if (Type == 1) {

            // An open network uses an empty WEP key slot and key management NONE.
            config.wepKeys[0] = "";

            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);

            config.wepTxKeyIndex = 0;

            return config;

        }

        // wep

        if (Type == 3) {

            // A quoted WEP key is taken as ASCII text. hiddenSSID makes the device probe for the
            // SSID by name.
            config.wepKeys[0] = "\"" + Password + "\"";

            config.hiddenSSID = true;

            System.out.println("111111111111111111111111");

            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);

            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.TKIP);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.NONE);

            config.wepTxKeyIndex = 0;

            System.out.println(config);

            return config;

        }

        // wpa

        if (Type == 2) {

            // A quoted pre-shared key is a passphrase rather than a 64-digit hex key.
            config.preSharedKey = "\"" + Password + "\"";

            config.hiddenSSID = true;

            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.OPEN);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            config.allowedKeyManagement
                    .set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);

            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);

            // Allowing both WPA and RSN lets the same configuration join WPA and WPA2 access
            // points.
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            return config;

        }

        return null;

    }

    private boolean OpenWifi() {

        boolean bRet = true;

        // Returns true when Wi-Fi is already on; otherwise returns whether the enable request was
        // accepted.
        if (!mWifiManager.isWifiEnabled()) {

            bRet = mWifiManager.setWifiEnabled(true);

        }

        return bRet;

    }

}
