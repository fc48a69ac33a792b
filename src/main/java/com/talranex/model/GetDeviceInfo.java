/*
 * Plain holder for a device's name and id and its HardwareVerison, UbootVerison, LinuxVerison and
 * SoftWareVerison strings. Each public field is paired with a getter and a setter that add no
 * logic, so reading or writing a field directly is the same as going through its accessor.
 */
package com.talranex.model;

public class GetDeviceInfo {
    public String DeviceName;
    public String DeviceID;
    public String HardwareVerison;
    public String UbootVerison;
    public String LinuxVerison;
    public String SoftWareVerison;
    public String getDeviceName() {
        return DeviceName;
    }
    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }
    public String getDeviceID() {
        return DeviceID;
    }
    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }
    public String getHardwareVerison() {
        return HardwareVerison;
    }
    public void setHardwareVerison(String hardwareVerison) {
        HardwareVerison = hardwareVerison;
    }
    public String getUbootVerison() {
        return UbootVerison;
    }
    public void setUbootVerison(String ubootVerison) {
        UbootVerison = ubootVerison;
    }
    public String getLinuxVerison() {
        return LinuxVerison;
    }
    public void setLinuxVerison(String linuxVerison) {
        LinuxVerison = linuxVerison;
    }
    public String getSoftWareVerison() {
        return SoftWareVerison;
    }
    public void setSoftWareVerison(String softWareVerison) {
        SoftWareVerison = softWareVerison;
    }

}
