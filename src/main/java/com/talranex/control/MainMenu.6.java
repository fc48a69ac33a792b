package com.talranex.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.cylavik.smartpublisher.SmartEchoCancelActivity;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.service.SocketService;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.QRCodeUtil;
import com.talranex.common.tools.ThreadManager;
import com.talranex.common.tools.Tools;
import com.talranex.model.DomainModel;
import com.talranex.model.EduUserInfoList;
import com.talranex.model.HomeworkList;
import com.talranex.model.HttpProtocol;
import com.talranex.model.QRCodeResult;
import com.talranex.model.SyshttpModel;
import com.talranex.view.dialog.ConfirmDialog;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;
import com.dortenia.rkapi.RKapi;

import de.mateware.snacky.Snacky;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.util.Timer;
import org.apache.http.util.EncodingUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {

    public static boolean mIsQuestion = false;
    public static boolean mIsHandsUp = false;
    public static boolean isGivingClass = false;
    public static Activity giveClassActivity = null;

    private MJApi mjApi = null;
    private Handler mHandler = null;
    private boolean isPause = false;
    private Timer heartBeatTimer = null;
    private SyshttpModel mSyshttpModel;
    public static String strFW = " --";
    private SmartEchoCancelActivity mEchoHelper;
    private NetworkInfo.State mWifiState = NetworkInfo.State.UNKNOWN;
    private ImageView mQRCodeImageView;
    private QRCodeResult mQRCodeResult;
    private boolean isLockVideoParameter = false;
    private boolean isLockHandsUp = false;
    private boolean isShowBatteryLow = false;

    private int sendCount = 0;
    private DatagramPacket replyPacket = null;

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    void stopGiveClass() {
        if (giveClassActivity != null) {
            giveClassActivity.finish();
            giveClassActivity = null;
            isGivingClass = false;
        }
    }

    // Dispatches EventBus messages by their what code
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message res) {
        Log.i("onEventMainThread", "main menu res " + res.what);
        if (res.what == 9001) {
            if (((EDUApi.EDUDataStruct)res.obj).isLockVideoParamterCMD()) {
                isLockVideoParameter = ((EDUApi.EDUDataStruct) res.obj).isLockVideoParameter();
                Log.i("onEventMainThread", "main menu " + isLockVideoParameter);
            }
        }
         else if (res.what == 9004) {
             if (!mIsHandsUp && !mIsQuestion) {
                 mIsHandsUp = true;
                 mEchoHelper.startPush(EDUApi.pushAudioURLString());
                 mEchoHelper.startPlay((String)res.obj);
             }
        }
        else if (res.what == 9005) {
            if (mIsHandsUp) {
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                mIsHandsUp = false;
            }
            if (mIsQuestion) {
                mIsQuestion = false;
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                if (curActivity != null)
                {
                    Log.i("MainMenu", "end question " + mIsQuestion + " " + mIsHandsUp + " " + curActivity);
                    MAlertDialog.makeText(curActivity, "对话结束", "ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
        else if (res.what == 9002) {
            Log.i("MainMenu", "start question " + mIsQuestion + " " + mIsHandsUp);
            if (!mIsQuestion) {
             if (!mIsHandsUp) {
                 Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                 if (curActivity != null) {
                     Log.i("MainMenu", "start question show dialog " + curActivity);
                     MAlertDialog.makeText(curActivity, getString(R.string.str_start_question), "ok", new Runnable() {
                         @Override
                         public void run() {
                         }
                     });
                 }
                 else {
                     Log.i("MainMenu", "question curactivity is null?");
                 }
                 mIsQuestion = true;
                 EDUApi.startQuestion(MainMenu.this, true);
                 mEchoHelper.startPush(EDUApi.pushAudioURLString());
                 mEchoHelper.startPlay((String)res.obj);
                 Message message = new Message();
                 message.what = 9042;
                 EventBus.getDefault().post(message);
             }
            }
        }
        else if (res.what == 9003) {
            if (mIsQuestion) {
                mIsQuestion = false;
                mEchoHelper.stopPush();
                mEchoHelper.stopPlay();
                Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                if (curActivity != null)
                {
                    Log.i("MainMenu", "end question " + mIsQuestion + " " + mIsHandsUp + " " + curActivity);
                    MAlertDialog.makeText(curActivity, getString(R.string.str_question_is_over), "ok", new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
        else if (res.what == 9016) {
            mQRCodeResult.camIP = (String) res.obj;
            refreshQRCode();
        }
        else if (res.what == 9015) {
            String ssid = (String)res.obj;
            mQRCodeResult.camSSID = ssid;
            EDUApi.setCameraName(ssid);
            refreshQRCode();
        }
        else if (res.what == 9020) {
            if (res.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct)res.obj).isLockHandsUpParamterCMD()) {
                    isLockHandsUp = ((EDUApi.EDUDataStruct)res.obj).isLockHandsUp();
                    Log.i("onEventMainThread", "main menu isLockHandsUp " + isLockHandsUp);
                }
            }
        }
        else if (res.what == 9061) {
            if (res.obj instanceof EDUApi.EDUDataStruct) {
                if (((EDUApi.EDUDataStruct)res.obj).isLockLiveParamterCMD()) {
                    if (mQRCodeResult != null && ETGlobal.lockLive(mQRCodeResult.camType)) {
                        enableLive(((EDUApi.EDUDataStruct) res.obj).isAllowLive());
                        Log.i("onEventMainThread", "main menu isAllowLive " + isLockHandsUp);
                    }
                }
            }
        }
        else if (res.what == 9054) {
            if (!(((KoPaApplication)KoPaApplication.getAppContext()).getCurActivity()
                    instanceof ShowPhotoActivity)) {
                goToPhotoBrowser();
            }
            try {
                Toast toast = Toast.makeText(KoPaApplication.getAppContext(), R.string.start_download,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (res.what == 9056){
            Snacky.builder()
                    .setActivity(((KoPaApplication) KoPaApplication.getAppContext()).getCurActivity())
                    .setText(R.string.all_photos_downloaded_succeed)
                    .setDuration(0)
                    .success()
                    .show();

        }
        else if (res.what == 9058) {
            mQRCodeResult = null;
        }
        else if (res.what == 9033) {
            final String filePath = (String) res.obj;
            if (Tools.Companion.isRK3399()) {
                ThreadManager.getFile().execute(new Runnable() {
                    @Override
                    public void run() {
                        String path = shellQuote(filePath);
                        Log.i("EDUAPI", "pm install -r " + path);
                        RKapi.execSuCmd("pm install -r " + path);
                        ETGlobal.runOnMainThreadSure(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KoPaApplication.getAppContext(), "开始安装:pm install -r " + path,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

            }
            else {
                File file = new File(filePath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                if (Build.VERSION.SDK_INT >= 24) {
                    Uri apkUri = null;
                    //判断版本是否在24及以上
                    apkUri = FileProvider.getUriForFile(this, "com.apk.demo.fileprovider", file);

                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                } else {
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        else if (res.what == 9062) {
            ConfirmDialog.makeText(this, null,
                    getString(R.string.str_connect_wifi_fail_delete_manual, res.obj),
                    getString(R.string.dialog_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(intent);
                }
            }, getString(R.string.dialog_cancel), null);
        }
        else if (res.what == 9059) {
            if (heartBeatTimer != null) {
                heartBeatTimer.cancel();
                heartBeatTimer.purge();
                heartBeatTimer = null;
            }
        }
        else if (res.what == 9063) {
            showBlankScreen();
        }
        else if (res.what == 9066) {
            Activity curActivity = ((KoPaApplication)KoPaApplication.getAppContext()).getCurActivity();
            if (curActivity == null) {
                curActivity = this;
            }
            if (!isShowBatteryLow) {
                isShowBatteryLow = true;
                ETTool.MessageBox(curActivity, getResources().getString(R.string.low_battery_low_warnning),
                        getResources().getString(R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                        Log.i("nettyudp", "mBatteryLowDailog = null");
                        Log.i("nettyudp", "mBatteryLowDailog " + (res.obj instanceof DatagramPacket));
                        if (res.obj instanceof DatagramPacket) {
                            replyPacket = (DatagramPacket) res.obj;
                            mHandler.post(replyRunnable);
                        }
                    }
                });
            }
            else {
                Log.i("nettyudp", "mBatteryLowDailog is not null");
            }
        }
        else if (res.what == 9068) {
            Log.i("nettyudp", "receive EVENT_BATTERY_LOW_REPLY");
            mHandler.removeCallbacks(replyRunnable);
            isShowBatteryLow = false;
            sendCount = 0;
        }
    }

    @Override
    void OnNetWorkChange(final Boolean isConnected) {
        if (!isConnected) {
            Log.v("SocketService", "OnNetWorkChange false in MainMenu");
            if (heartBeatTimer != null) {
                Log.v(SocketService.class.getSimpleName(), "mainmenu cancel heartbeat");
                heartBeatTimer.cancel();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mWifiState != NetworkInfo.State.CONNECTING) {
                        mHandler.sendEmptyMessage(9);
                        mWifiState = NetworkInfo.State.DISCONNECTED;
                    }
                }
            }, 200);
        } else {
            if (!MJApi.isEmptyServerIP()) {
                heartBeat();
            }

            Log.v("TAG_COLOROS11", "OnNetWorkChange true in MainMenu");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(7);
                    mWifiState = NetworkInfo.State.CONNECTED;
                    mHandler.sendEmptyMessage(8);
                }
            }, 200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        Log.i("TAG_COLOROS11", "onResume");
        checkUpdate();
        refreshQRCode();
    }

    private void sendStudentInfo() {
        if (mjApi != null && mjApi instanceof EDUApi) {
            ((EDUApi) mjApi).sendStudentAllInfo(WifiUtils.getIPAddress(true), ETVersion.getFullRtspURL(MJApi.mServerIP,
                    EDUApi.mRTSPIP, ETGlobal.isImageQualityPriority),EduUserInfoList.getShareInstance().selectedUser());
        }
    }

    private void sendStudentRtmp() {
        Log.i("PUSH_SCREEN", "going to send");
        ((EDUApi) mjApi).sendStudentRTMP(WifiUtils.getIPAddress(true), ETVersion.getFullRtspURL(MJApi.mServerIP,
                EDUApi.mRTSPIP, ETGlobal.isImageQualityPriority));
    }

    private void refreshQRCode() {
        if (mQRCodeResult != null) {
            Log.i("MainMenu", "refreshQRCode");
            Bitmap bitmap = QRCodeUtil.createQRCodeBitmap(mQRCodeResult.toSimpleFormatAndCaserEncry(),
                    (int) (ETGlobal.D * 300),
                    (int) (ETGlobal.D * 300));
            mQRCodeImageView.setImageBitmap(bitmap);
        }
    }

    public String readFileSdcardFile(String fileName){
        try {
            InputStream in = getResources().openRawResource(R.raw.input_0);
            int length = in.available();
            byte [] buffer = new byte[length];
            in.read(buffer);
            EncodingUtils.getString(buffer, "UTF-8");
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getFWVersion() {
        try {
            if (mSyshttpModel == null) {
                mSyshttpModel = (SyshttpModel)DomainModel.getInstance().getServiceModel(2);
                mSyshttpModel.register("MainMenu", new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        System.out.println("handleMessage::::::::" + msg.what);
                        switch(msg.what) {
                            case 80:

                                boolean isHttp = ETGlobal.isHttp();

                                Bundle b = msg.getData();
                                String url = b.getString("url");
                                ETGlobal.setIsHttp("Server: OstecWireless".equals(b.getString("head")));
                                System.out.println("head::::::::"+b.getString("head"));
                                if (HttpProtocol.getCameraParamUrl().equals(url)) {
                                    strFW = b.getString("ver");
                                    String xml = b.getString("data");
                                    ETGlobal.hasIris = xml.indexOf("Iris, Absolute") > 0;
                                    HttpProtocol.exW5PhotoSettingV2(xml);
                                }
                                if (!isHttp && ETGlobal.isHttp()) {
                                    Activity curActivity = ((KoPaApplication)getApplication()).getCurActivity();
                                    if (curActivity instanceof UcamActivity) {
                                        ((UcamActivity) curActivity).refresh();
                                    }
                                }
                                break;
                            case 10:
                                ETGlobal.setIsHttp(false);
                                break;
                        }
                    }

                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        mSyshttpModel.send("MainMenu",HttpProtocol.getCameraParamUrl(),null);
        return "";
    }

    @Override
    public void onSuccess(String url, Bundle bundle) {
        super.onSuccess(url, bundle);
    }

    void receiveNewFile(String filePath) {
        if (filePath == null) return;

        try {
            HomeworkList.HomeworkData data = new HomeworkList.HomeworkData(filePath);
            final String toFile = data.getActualFileFullPath();
            File file = new File(toFile);
            Activity current = ((KoPaApplication)getApplication()).getCurActivity();
            final Activity curActivity = current != null ? current : this;
            final String fileName = ETGlobal.getFileNameFromFullPath(filePath);

            if (file.exists()) {
                if (curActivity == null) return;
                final Dialog myPopwindow = new Dialog(curActivity, R.style.customDialog);
                myPopwindow.setContentView(R.layout.media_list);
                TextView textView = (TextView)myPopwindow.findViewById(R.id.media_list_title);
                textView.setVisibility(View.VISIBLE);
                textView.setText(String.format(getString(R.string.str_file_name_already_exists), fileName));
                Button bntPhoto = (Button) myPopwindow
                        .findViewById(R.id.bntPhoto);
                bntPhoto.setText(R.string.str_override_old_file);
                bntPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        file.delete();
                        ETGlobal.copySdcardFile(filePath, data.getActualFileFullPath());
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                Button bntVideo = (Button) myPopwindow
                        .findViewById(R.id.bntVideo);
                bntVideo.setText(R.string.str_keep_both);
                bntVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int randNum = (int) (Math.random() * 100000);
                        String randName = String.format("_%d.", randNum);
                        HomeworkList.HomeworkData homeworkData = new HomeworkList.HomeworkData(
                                data.getActualFileName().replace(".", randName));
                        ETGlobal.copySdcardFile(filePath, homeworkData.getActualFileFullPath());
                        HomeworkList.getShareInstance(MainMenu.this).add(homeworkData);
                        Message message = new Message();
                        message.what = 9065;
                        EventBus.getDefault().post(message);
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                Button bntCamera = (Button) myPopwindow
                        .findViewById(R.id.btn_homework);
                bntCamera.setText(R.string.str_ignore);
                bntCamera.setVisibility(View.VISIBLE);
                bntCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            myPopwindow.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                myPopwindow.getWindow().setType(
                        WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                myPopwindow.show();
            } else {
                HomeworkList homeworkList = HomeworkList.getShareInstance(this);
                homeworkList.add(data);
                homeworkList.save();
                ETGlobal.copySdcardFile(filePath, data.getActualFileFullPath());
                Log.i("curactivity", "curactivity " + curActivity);
                if (curActivity != null) {
                    CustomTwoBtnDialog.makeText(curActivity, getString(R.string.str_received_new_homework),
                            getString(R.string.str_view),
                            getString(R.string.str_close), new CustomTwoBtnDialog.OnOk() {
                        @Override
                        public void onOk() {
                            if (!(curActivity instanceof ShowHomeworkActivity)) {
                                Intent intent = new Intent(MainMenu.this, ShowHomeworkActivity.class);
                                startActivity(intent);
                            }
                        }
                    }, null);
                }
                Message message = new Message();
                message.what = 9065;
                EventBus.getDefault().post(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
