/*
 * Wraps a board vendor's system controls (Ethernet, reboot, power, silent install, Wi-Fi, time,
 * navigation bar, commands, GPIO) as static calls. Nearly every method builds an Intent with a
 * custom action and its extras, then broadcasts it through the Context saved by InitApi, leaving
 * the real work to whatever component listens for that action. The GPIO methods skip broadcasting
 * and call ProEmbedNative directly. Call InitApi once before anything else, because every
 * broadcast method dereferences the shared context.
 */
package com.dortenia.rkapi;

import android.content.Context;
import android.content.Intent;

import com.xcdz.jni.ProEmbedNative;

public class RKapi {
    /**
     * Shared by all broadcast methods and set only by InitApi, so calling one of them before
     * InitApi throws a NullPointerException.
     */
    private static Context mContext;
    public static void InitApi(Context context) {
        mContext = context;
        // Also starts the native layer, the same class the GPIO methods call into.
        ProEmbedNative.InitNative();
    }
    /*
    * 获取RKapi 版本
    * */
    public static String getRkApiVersion(){
        // Fixed string returned as-is, not queried from the device.
        return "V1.5-20200212-android7.1";
    }
    /*
     * 静态设置以太网IP;
     *ipaddr   有线网静态IP
     *gateway  有线网关IP
     *mask     有线网子网掩码
     *dns0     有限网主dns服务器地址
     *dns1     有线网备份dns服务器地址
     * */
    public static void setStaticEthIPAddress(String ipaddr ,String gateway,String mask,String dns0,String dns1) {
        Intent intent = new Intent("android.intent.action.pro.ETHERNET_SET");
        intent.putExtra("ipaddr", ipaddr);
        intent.putExtra("mask", mask);
        intent.putExtra("gateway", gateway);
        // The primary DNS goes under the key "dns", not "dns0", while the backup uses "dns1".
        intent.putExtra("dns", dns0);
        intent.putExtra("dns1", dns1);
        // Shares its action with setDHCPEthIPAddress, so the receiver can only tell static from
        // DHCP setup by this flag.
        intent.putExtra("dhcp", false);
        mContext.sendBroadcast(intent);
    }

    /*
     * 设备使能dhcp;
     * */
    public static void setDHCPEthIPAddress() {
        Intent intent = new Intent("android.intent.action.pro.ETHERNET_SET");
        intent.putExtra("dhcp", true);//set dhcp
        mContext.sendBroadcast(intent);
    }

    /*
     *重启设备;
     * */
    public static void rebootSystem() {
        Intent intent = new Intent("android.intent.action.REBOOTSYSTEM");
        mContext.sendBroadcast(intent);
    }
     /*
    * 静默安装apk;
     * apkpath:需要安装的apk路径；
     * packagename：安装apk完成之后打开的app包名；
     * isopen:安装完成之后是否打开packagename表示的app
     * */
    public static void silentInstallApk(String apkpath , String packagename,boolean isopen) {
        Intent intent = new Intent("android.intent.action.pro.MANAGE_INSTALL_SILENT");
        intent.putExtra("apkpath", apkpath);
        intent.putExtra("package", packagename);
        intent.putExtra("isopen", isopen);
        mContext.sendBroadcast(intent);
    }
    /*
     * 静默卸载
     * packagename 卸载的包名
     * 不要卸载当前app包名
     * */

    public static void silentUnInstallApk(String packagename) {
        Intent intent = new Intent("android.intent.action.pro.MANAGE_UNINSTALL_SILENT");
        intent.putExtra("package", packagename);
        mContext.sendBroadcast(intent);
    }

    public static void hideNavBar(boolean hide) {
        String action = "android.intent.action.HIDE_NAVIGATION_BAR";
        // hide=true sends the hide action; hide=false swaps in the show action instead.
        if (!hide)
            action = "android.intent.action.SHOW_NAVIGATION_BAR";
        Intent intent = new Intent(action);
        mContext.sendBroadcast(intent);
    }
    /*
     * 设置系统时间；
     * time单位是毫秒；
     * 使用方法：setSystemTimeMillis(System.currentTimeMillis());
     * */
    public static void setSystemTimeMillis(long time) {
        Intent intent = new Intent("android.intent.action.pro.SETSYSTEMTIME");
        // Sent as a long extra, so the milliseconds value must not be narrowed to an int by
        // callers.
        intent.putExtra("time", time);
        mContext.sendBroadcast(intent);
    }

    /*
     * 关机；
     * */
    public static void shutdownSystem() {
        Intent it = new Intent("android.intent.action.SWITCH_POWER");
        mContext.sendBroadcast(it);
    }

    /*
     * 设置每天定时开关机时间
     * */
    public static void enableTimerStartSystem(int ontime_hour,int ontime_minute,int offtime_hour,int offtime_minute) {
        Intent intent = new Intent("android.intent.action.TIMER_SWITCH_POWER_SET");
        intent.putExtra("enable", true);
        // Each time is packed as a two-element {hour, minute} array, e.g.
        // enableTimerStartSystem(7, 30, 22, 0) sends ontime {7, 30} and offtime {22, 0}; nothing
        // here checks ranges.
        intent.putExtra("ontime", new int[]{ontime_hour, ontime_minute});
        intent.putExtra("offtime", new int[]{offtime_hour, offtime_minute});
        mContext.sendBroadcast(intent);
    }

    /*
     * 关闭定时开关机
     * */
    public static void disableTimerStartSystem() {
        Intent intent = new Intent("android.intent.action.TIMER_SWITCH_POWER_SET");
        // Only the disabled flag is sent, with no ontime or offtime extras.
        intent.putExtra("enable", false);
        mContext.sendBroadcast(intent);
    }
    /*
    * 执行超级用户的命令
    * cmd 为命令如 “ls”
    * */
    public static void execSuCmd(String cmd) {
        Intent it = new Intent("android.intent.action.pro.RUN_SYSTEM_CMD");
        // The command text goes out unchanged; no result or output comes back to the caller.
        it.putExtra("cmd", cmd);//系统命令,如ls
        mContext.sendBroadcast(it);
    }
    /*
    * 控制wifi STA 模式的函数接口
    * enable:0 关闭STA模块 1 打开STA模块
    * ssid：你要连的wifi名字
    * password：你要连的wifi密码
    * */
    public static void setWifiSta(boolean enable,String ssid,String password) {
        Intent intent = new Intent("android.intent.action.pro.WIFI_STA_SET");
        // Sent as a boolean, where the comment above speaks of 0 and 1.
        intent.putExtra("enable", enable);
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", password);
        mContext.sendBroadcast(intent);
    }
    /*
     * 控制WIFI AP 模式的函数接口
    * enable:0 关闭AP模块 1 打开AP模块
    * ssid：当前主板wifi的SSID
    * password：当前主板wifi的密码
    * */
    public static  void setWifiAp(boolean enable,String ssid,String password) {
        Intent intent = new Intent("android.intent.action.pro.WIFI_AP_SET");
        intent.putExtra("enable", enable);
        intent.putExtra("ssid", ssid);
        intent.putExtra("password", password);
        mContext.sendBroadcast(intent);
    }

    /**
     * 设置gpio状态, pin为 gpio 引脚，如GPIO0_B0，其引脚由0开始，它的值就是8 (1*8+0);
     * val 为0，2，1，3 0，2为低电平，1，3为高电平，硬件继电器，0为断开，1为吸合。
     * */
    public static void setGpioValue(int pin, int val) {
        // Pin and value go straight to native code unchecked; by the rule above, GPIO0_C3 is 2*8+3
        // = 19.
        ProEmbedNative.SetGpioValue(pin,val);
    }
    /*
    * @return 0 为低电平，1为高电平，
    * */
    public  static int getGpioValue(int pin){
        return ProEmbedNative.GetGpioValue(pin);
    }
}
