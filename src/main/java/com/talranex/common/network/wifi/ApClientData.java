package com.talranex.common.network.wifi;

/**
 * The access-point client settings a camera reports (HttpProtocol.parsetoApclient): whether the
 * camera joins an access point, its address there and the network's SSID.
 */
public class ApClientData {
    private String ap;
    private String ip;
    private String ssid;

    public void setAp(String ap) {
        this.ap = ap;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
