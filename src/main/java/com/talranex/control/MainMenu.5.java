package com.talranex.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;
import com.calravex.hplayer.util.Log;
import com.talranex.app.KoPaApplication;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.drakeet.support.toast.ToastCompat;
import org.greenrobot.eventbus.EventBus;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {

    private QRCodeResult mQRCodeResult;
    private MJApi mjApi = null;
    private Handler mHandler = null;
    private ArrayList<String> mConnectedPhoneList = new ArrayList<>();
    private Timer heartBeatTimer = null;
    public static boolean isGivingClass = false;
    public static boolean isBlankScreen = false;
    boolean isShowingNewPhoneScan = false;
    boolean isShowingNewPhoneWait = false;
    private WeakReference<MAlertDialog> alertDialog;
    private boolean mLastFullScreen = false;

    private void sendInfoAndAskState() {
        heartBeat();
        sendStudentInfo();
        if (mjApi instanceof EDUApi) {
            ((EDUApi) mjApi).askVideParameterLockState();
            ((EDUApi) mjApi).askHandsUpLockState();
            Log.i("handleResult", "askLiveState for 1");
            // askLiveState is sent twice, about 1 s and about 3 s after this point. An interrupt
            // during the first sleep skips the first ask, but the second one always runs. mjApi is
            // read when the task runs, so it sees any later reassignment.
            ThreadManager.getIO().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        ((EDUApi)mjApi).askLiveState();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i("handleResult", "askLiveState for 2");
                    ((EDUApi)mjApi).askLiveState();
                }
            });
            ((EDUApi) mjApi).getBanList();

            if (!ETVersion.isLite()) {
                ((EDUApi) mjApi).reinitServerSocket();
            }
        }
    }

    private void showBlankScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("EDUAPI", "showBlankScreen " + isBlankScreen);
                // isBlankScreen is static, so repeated calls start at most one BlankScreenActivity
                // until the flag is cleared.
                if (!isBlankScreen) {
                    isBlankScreen = true;
                    // Starts from the foreground activity so the screen opens on top of it.
                    // MainMenu is the fallback when none is recorded.
                    Activity activity = KoPaApplication.getAppContext().getCurActivity();
                    if (activity == null) {
                        activity = MainMenu.this;
                    }
                    Log.i("EDUAPI", "showBlankScreen " + isBlankScreen + " " + activity);
                    Intent intent = new Intent(activity, BlankScreenActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
    }

    private void connectRightSSID(String ssid, String pwd) {
        Log.e("TAG_WIFI", "connectRightSSID:" + ssid);
        // Empty credentials are only logged. The method still saves them and tries to connect.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(pwd)) {
            Log.e("TAG_WIFI", "connectRightSSID ssid or pwd is null " + ssid + " " + pwd);
        }
        if (mQRCodeResult != null) {
            mQRCodeResult.routerSSID = ssid;
            mQRCodeResult.routerPWD = pwd;
            mQRCodeResult.saveToSharePreference(mSave);
        }
        //查看是否需要打开WiFi设置
        checkOpenWiFiPermission(new Runnable() {
            @Override
            public void run() {
                ThreadManager.getIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!mWifiUtil.isWifiEnable()) {
                            // From Android Q apps can no longer switch Wi-Fi on themselves. The
                            // system settings page is opened and this attempt ends without
                            // connecting.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                //Android Q 跳转至系统WiFi设置页面
                                openWiFiSetting();
                                return;
                            } else {
                                mWifiUtil.enableWifi();
                            }
                        }
                        // Both the callback and a true return value lead to
                        // goToLiveViewWithMustConnected.
                        boolean connect = connectWifi(ssid, pwd, new Runnable() {
                            @Override
                            public void run() {
                                goToLiveViewWithMustConnected();
                            }
                        });
                        Log.i("TAG_WIFI", "connect:" + connect + " MJApi.isEmptyServerIP():" + MJApi.isEmptyServerIP());
                        if (connect) {
                            goToLiveViewWithMustConnected();
                        }
                    }
                });
            }
        });
    }

    private void showGivingClassText(Message msg) {
        try {
            String dataStringPage = (String) msg.obj;
            if (dataStringPage != null && dataStringPage.length() > 0) {
                String[] parts = dataStringPage.split("#");

                String tStr = mQRCodeResult.camIP;
                Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");

                boolean hasIP = false;
                boolean sIPiSMyCamera = false;

                for (String tIP: parts) {
                    if (pattern.matcher(tIP).matches()){
                        hasIP = true;
                        if (tIP.contentEquals(tStr)) {
                            sIPiSMyCamera = true;
                        }
                    }
                }

                // If the message names any IPv4 address and none of them is this camera's camIP,
                // 9011 is posted instead of starting the class. A message with no address at all
                // always proceeds. A null mQRCodeResult throws here and is absorbed by the catch
                // below.
                if (hasIP && !sIPiSMyCamera) {
                    Message msgQuit = new Message();
                    msgQuit.what = 9011;
                    EventBus.getDefault().post(msgQuit);
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // isGivingClass is static and is set before the activity starts, so a
                            // repeated message posts 9049 instead of opening a second class
                            // screen.
                            if (!isGivingClass) {
                                isGivingClass = true;

                                Activity activity = KoPaApplication.getAppContext().getCurActivity();

                                // When UcamActivity is in front it is finished first.
                                // InClassActivity is then started 500 ms later from MainMenu,
                                // because the finishing activity cannot be used to start it.
                                if (activity instanceof UcamActivity) {
                                    activity.finish();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(MainMenu.this , InClassActivity.class);
                                            MainMenu.this.startActivity(intent);
                                        }
                                    }, 500);
                                } else {

                                    if (activity == null) {
                                        activity = MainMenu.this;
                                    }

                                    KoPaApplication.getAppContext().finishUcamActivity();

                                    Intent intent = new Intent(activity , InClassActivity.class);
                                    activity.startActivity(intent);
                                }
                            } else {
                                Log.i("MainMenu", "should continue in showGivingClass");
                                Message message = new Message();
                                message.what = 9049;
                                EventBus.getDefault().post(message);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void newPhoneAllowAndQuit(Message msg) {
        if (msg.obj instanceof List) {
            List<String> infos = (List<String>) msg.obj;
            if (infos.size() == 2) {
                // Shares isShowingNewPhoneScan with newPhoneScan. While the flag is set, either
                // method returns early. This path sets the flag and does not clear it.
                if (isShowingNewPhoneScan) return;
                isShowingNewPhoneScan = true;
                String deviceIP = infos.get(0);
                String deviceName = infos.get(1);
                sendAllowAndQuit(deviceIP);
            }
        }
    }

    protected void newPhoneDeny(){
        ETTool.MessageBox(this, getResources().getString(R.string.new_phone_deny), getResources().getString(R.string.ok), new Runnable() {
            @Override
            public void run() {
                // The session is torn down only after the user taps OK: heartbeat, saved QR
                // result, responder and connection, then the app list exits.
                if (heartBeatTimer != null) {
                    heartBeatTimer.cancel();
                }
                mSave.edit().remove("com.talranex.qr_code_result").apply();
                mQRCodeResult = null;
                DeviceSearchResponder.INSTANCE.sendFinish();
                MainMenu.this.mjApi.close();
                MainMenu.this.mjApi = null;
                Log.i("TAG_COLOROS11", "newPhoneDeny mjApi = null;");
                KoPaApplication.exitAppList();
            }
        });
    }

    /**
     * Unlike newPhoneDeny, the connection is torn down before the message is shown. Tapping OK
     * only exits.
     */
    protected void denyByTeacher(){
        if (heartBeatTimer != null) {
            heartBeatTimer.cancel();
        }
        if (mjApi != null) {
            mjApi.close();
        }

        mjApi = null;
        Log.i("TAG_COLOROS11", "denyByTeacher mjApi = null;");
        DeviceSearchResponder.INSTANCE.sendFinish();
        Activity activity = KoPaApplication.getAppContext().getCurActivity();
        // The deny message cannot be shown on a finishing UcamActivity, so it is shown on MainMenu
        // 500 ms later.
        if (activity instanceof UcamActivity) {
            activity.finish();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ETTool.MessageBox(MainMenu.this, getResources().getString(R.string.deny_access), getResources().getString(R.string.ok), new Runnable() {
                        @Override
                        public void run() {
                            KoPaApplication.exitAppList();
                        }
                    });
                }
            }, 500);
        } else {

            if (activity == null) {
                activity = MainMenu.this;
            }
            Activity finalActivity = activity;
            ETTool.MessageBox(finalActivity, getResources().getString(R.string.deny_access), getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    KoPaApplication.exitAppList();
                }
            });

        }
    }

    protected void newPhoneAllow(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("newPhoneAllow", "in newPhoneAllow going to live");
                // A dismiss failure is only logged. The reference is dropped either way, and
                // navigation continues.
                if (alertDialog != null && alertDialog.get() != null && alertDialog.get().isShowing()) {
                    try {
                        alertDialog.get().dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    alertDialog = null;
                }
                ToastCompat.makeText(MainMenu.this, R.string.new_phone_allow, Toast.LENGTH_SHORT).show();
                goToLiveView(false);
                sendInfoAndAskState();
            }
        });
    }

    protected void newPhoneScan(Message msg){
        if (msg.obj instanceof List) {
            List<String> infos = (List<String>) msg.obj;
            if (infos.size() == 2) {
                // Only one scan prompt at a time. Both dialog buttons clear the flag before
                // acting.
                if (isShowingNewPhoneScan) return;
                isShowingNewPhoneScan = true;
                String deviceIP = infos.get(0);
                String deviceName = infos.get(1);

                String title = String.format(getResources().getString(R.string.new_phone_scan_tips), deviceName);
                Activity curActivity = ((KoPaApplication) this.getApplication()).getCurActivity();
                curActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomTwoBtnDialog.makeText(curActivity, title, getResources().getString(R.string.yes), getResources().getString(R.string.no), new CustomTwoBtnDialog.OnOk() {
                            @Override
                            public void onOk(){
                                isShowingNewPhoneScan = false;
                                sendAllowAndQuit(deviceIP);
                            }
                        }, new CustomTwoBtnDialog.OnCancel() {
                            @Override
                            public void onCancel() {
                                isShowingNewPhoneScan = false;
                                ThreadManager.getIO().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        mjApi.sendCmd(5158, deviceIP, 3);
                                    }
                                });

                            }
                        });
                    }
                });
            }
        }
    }

    private void sendAllowAndQuit(String deviceIP) {
        if (mQRCodeResult == null) {
            return;
        }

        // Read camSSID before mQRCodeResult is cleared below, because the background task runs
        // after this method has already set it to null.
        final String camSSID = mQRCodeResult.camSSID;

        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // In single-live mode the heartbeat stops and every previously connected phone
                    // is sent 5158 before the new one is sent 5157. Afterwards the list holds only
                    // the new device.
                    if (!ETVersion.allowMultiLive()) {
                        if (heartBeatTimer != null) {
                            heartBeatTimer.cancel();
                        }
                        mjApi.finishAPI(camSSID);

                        for(String otherClient: mConnectedPhoneList){
                            mjApi.sendCmd(5158, MJApi.mServerIP, otherClient);
                        }
                        mConnectedPhoneList.clear();
                        mConnectedPhoneList.add(deviceIP);
                    }
                    mjApi.sendCmd(5157, MJApi.mServerIP, deviceIP, 3);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // In multi-live mode the QR result, push service and connection are kept. Only the 5157
        // command above is sent.
        if (ETVersion.allowMultiLive()) {
            return;
        }


        mQRCodeResult = null;
        mSave.edit().remove("com.talranex.qr_code_result").apply();

        if (isPushing) {
            stopService(intent_bgd_service);
            isPushing = false;
            intent_bgd_service = null;
        }

        // Nothing in this method waits for the first task. The 600 ms sleep is all that delays
        // closing mjApi behind the commands sent above, and the second sleep delays exit after
        // sendFinish.
        ThreadManager.getCache().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(600);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DeviceSearchResponder.INSTANCE.sendFinish();
                Log.i("handleData", "should close app");
                mjApi.close();
                mjApi = null;
                Log.i("TAG_COLOROS11", "sendAllowAndQuit mjApi = null;");

                try {
                    Thread.sleep(600);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
                KoPaApplication.exitAppList();
                Log.i("handleData", "close app finish");
            }
        });

    }

    protected void newPhoneWait() {
        Activity curActivity = ((KoPaApplication) this.getApplication()).getCurActivity();
        if (curActivity == null) {
            return;
        }
        // The flag is cleared only by the dialog's OK button. When there is no current activity,
        // the method returns before setting it.
        if (isShowingNewPhoneWait) return;
        isShowingNewPhoneWait = true;
        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any earlier dialog is dismissed first, so only the newest one is tracked in
                // alertDialog.
                if (alertDialog != null && alertDialog.get() != null && alertDialog.get().isShowing()) {
                    try {
                        alertDialog.get().dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    alertDialog = null;
                }
                MAlertDialog dialog = MAlertDialog.makeText(curActivity, getResources().getString(R.string.new_phone_wait), getResources().getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        isShowingNewPhoneWait = false;
                    }
                });
                // Held weakly so this field does not keep a dismissed dialog or its activity in
                // memory.
                alertDialog = new WeakReference<MAlertDialog>(dialog);
            }
        });
    }

    private void handleGiveClass(Message message) {
        String dataStringPage = (String) message.obj;
        if (dataStringPage != null && dataStringPage.length() > 0) {
            String[] parts = dataStringPage.split("#");
            boolean recordAudio = message.arg1 == 1;
            String myIPAddress = WifiUtils.getIPAddress(true);

            Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
            boolean shouldGiveClass = false;

            for (String tIP: parts) {
                if (pattern.matcher(tIP).matches() && tIP.contentEquals(myIPAddress)){
                    shouldGiveClass = true;
                }
            }

            // Only the second part is checked for an "rtsp" or "rtmp" prefix, and only when there
            // are more than two parts.
            boolean containsRTSP = parts.length > 2 && (parts[1].toLowerCase().indexOf("rtsp") == 0 || parts[1].toLowerCase().indexOf("rtmp") == 0);

            GiveClassActivity.GiveClassFullSetting giveClassFullSetting = null;

            // Start (or update) the class stream unless the stream is our own push or addressed to another device
            boolean giveClass = (parts.length == 2 || ((!containsRTSP) && shouldGiveClass))
                    || (parts.length == 3 && (containsRTSP) && !parts[1].contentEquals(EDUApi.pushURLString()))
                    || (parts.length > 3 && containsRTSP && !parts[1].contentEquals(EDUApi.pushURLString()) && shouldGiveClass);

            if (parts.length > 1) {
                // From here on only the first part is treated as the stream URL. The last part is
                // read as the full-screen setting, even when it is not one.
                dataStringPage = parts[0];
                String monitorURL = parts[parts.length - 1];

                // Last part: "<fullscreen flag>*<width>*<height>"
                String ptnString = "^(\\d{1})\\*(\\d+)\\*(\\d+)$";
                Pattern fullSettingPattern = Pattern.compile(ptnString);
                Matcher matcher = fullSettingPattern.matcher(monitorURL);

                boolean isFullScreen = false;
                int fullScreenWidth = 0;
                int fullScreenHeight = 0;
                // The pattern is anchored to the whole string, so this loop matches at most once.
                // A part such as "1*1920*1080" gives full screen at 1920x1080; anything else
                // leaves the defaults.
                while (matcher.find()) {
                    if (matcher.groupCount() < 3) {
                        continue;
                    }

                    isFullScreen = matcher.group(1).contentEquals("1");

                    try {
                        fullScreenWidth = Integer.valueOf(matcher.group(2));
                        fullScreenHeight = Integer.valueOf(matcher.group(3));
                    }
                    catch (Exception e) {
                        continue;
                    }

                }


                // A full-screen setting is built only when the flag differs from the previous
                // message and both sizes are positive. mLastFullScreen is still updated below on
                // every multi-part message, so an unchanged flag never resends the size.
                if (isFullScreen != mLastFullScreen && fullScreenWidth > 0 && fullScreenHeight > 0) {
                    giveClassFullSetting = new GiveClassActivity.GiveClassFullSetting();
                    giveClassFullSetting.isFullScreen = isFullScreen;
                    giveClassFullSetting.width = fullScreenWidth;
                    giveClassFullSetting.height = fullScreenHeight;
                }

                mLastFullScreen = isFullScreen;
            }

            if (giveClass) {
                String lastUrl = replaceUrl(dataStringPage, WifiUtils.getIPAddress(true));
                GiveClassActivity.GiveClassFullSetting finalGiveClassFullSetting = giveClassFullSetting;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (!isGivingClass) {
                            Activity activity = ((KoPaApplication) MainMenu.this.getApplication()).getCurActivity();
                            if (activity == null) {
                                activity = MainMenu.this;
                            }

                            Intent intent = new Intent(activity , GiveClassActivity.class);
                            intent.putExtra("RTSP_FULL_URL", lastUrl);
                            if (finalGiveClassFullSetting != null) {
                                intent.putExtra("FULL_SCREEN_SETTING", finalGiveClassFullSetting);
                            }
                            activity.startActivity(intent);
                            isGivingClass = true;

                        } else {
                            // While a class is already running, a changed full-screen setting is
                            // posted as 9012 before the URL update 9006.
                            if (finalGiveClassFullSetting != null) {
                                Message message = new Message();
                                message.what = 9012;
                                message.obj = lastUrl;
                                EventBus.getDefault().post(message);
                            }

                            Message msg = new Message();
                            msg.what = 9006;
                            msg.obj = lastUrl;
                            EventBus.getDefault().post(msg);
                        }
                    }
                });
                Log.i("MainMenu", "give class " + lastUrl);
            } else {
                // When a class is running and the message is not for this device, 9011 is posted.
                if (isGivingClass) {
                    Message msgQuit = new Message();
                    msgQuit.what = 9011;
                    EventBus.getDefault().post(msgQuit);
                }

                Log.i("RECORD_AUDIO", "before " + isRecordAudio + " now" + recordAudio);
                // Pushing restarts only when the record-audio flag changed. The current activity
                // is asked to push again with the new setting.
                if (isPushing && recordAudio != isRecordAudio) {
                    Log.i("RECORD_AUDIO", "should stop push");
                    stopService(intent_bgd_service);
                    this.isPushing = false;
                    isRecordAudio = recordAudio;
                    allowRecordScreen = false;
                    if (currentActivity != null) {
                        currentActivity.pushScreen();
                    }
                }
            }
        }
    }

    // Shifts the stream port by the last octet of myIP, rounded down to a multiple of 5
    private String replaceUrl(String url, String myIP) {
        String newUrl = url;
        if (url != null && !url.toLowerCase().startsWith("rtmp")) {
            String[] parts = url.split(":");
            if (parts.length < 3) {
                return newUrl;
            }
            String[] parts2 = parts[2].split("/");
            if (parts2.length < 2) {
                return newUrl;
            }
            String port = parts2[0];
            String[] myParts = myIP.split("\\.");
            if (myParts.length < 4) {
                return newUrl;
            }
            int myIpDigit = Integer.valueOf(myParts[3]);
            int delta = (int)Math.floor(myIpDigit / 5.0) * 5;
            int deltaPort = Integer.valueOf(port) + delta;
            newUrl = url.replace(port, String.valueOf(deltaPort));
        }
        return newUrl;
    }
}
