package com.talranex.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.EDUApi;
import com.talranex.common.network.wifi.MJApi;
import com.talranex.common.network.wifi.UDPClient;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.QRCodeResult;
import com.talranex.view.dialog.SearchWifiIpDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;

import it.sephiroth.android.library.tooltip.Tooltip;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;
import okhttp3.OkHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick{
    private MJApi mjApi = null;
    private AlertDialog mConnDialog;
    private TextView mCurrentWifiTextView;
    private ImageView mLoginUserLogo;
    private Handler mHandler = null;
    private boolean hasChangeNetwork = false;
    private Runnable mRetryRunnable;
    private QRCodeResult mQRCodeResult;


    /**
     * Looks up a launcher favorite titled with the app name. A null cursor, such as from a
     * launcher without this provider, counts as no shortcut, and the cursor is always closed.
     */
    private boolean hasShortcut() {
        Cursor cursor = getContentResolver().query(Uri.parse("content://com.android.launcher.settings/favorites?notify=true"), new String[]{"title", "iconResource"}, "title=?", new String[]{ETGlobal.getAppMetaDataString(this,"AppName")}, null);
        boolean hasShortcut = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasShortcut;
    }

    private void showTipsToSwitchUser(String userName) {
        String tips = String.format(getString(R.string.str_tips_confirm_switch_user), userName);
        // Tooltip 101 appears after 300 ms under the user logo. It closes on a touch inside or
        // outside it, or after 20 s.
        Tooltip.make(this, new Tooltip.Builder(101)
                .anchor(mLoginUserLogo, Tooltip.Gravity.BOTTOM)
                .closePolicy(new Tooltip.ClosePolicy()
                        .insidePolicy(true, false)
                        .outsidePolicy(true, false), 20000L)
                .activateDelay(800L)
                .showDelay(300L)
                .text(tips)
                .maxWidth(500)
                .withStyleId(R.style.KPVToolTipOverlayCustomStyle)
                .withArrow(true)
                .withOverlay(true)
                .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                .build()).show();
    }


    class MsgHandler extends Handler {
        WeakReference<Activity> mActivity;
        List<TextView> TextViews = new ArrayList<TextView>();

        MsgHandler(Activity activity) {
            this.mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    mConnDialog.show();
                    // ping the host off the UI thread
                    ThreadManager.getCache().execute(new Runnable() {

                        public void run() {
                            DefaultHttpClient httpClient = new DefaultHttpClient();
                            HttpGet httpGet = new HttpGet(ETGlobal.getmHost());

                            try {
                                // The check starts one second after the dialog is shown.
                                // Connecting may take up to 5 s, and each read may block up to 5 s
                                // more.
                                Thread.sleep(1000);
                                HttpParams httpParameters = httpClient.getParams();
                                int timeoutConnection = 5000;
                                HttpConnectionParams.setConnectionTimeout(
                                        httpParameters, timeoutConnection);
                                int soTimeout = 5000;
                                HttpConnectionParams.setSoTimeout(httpParameters,
                                        soTimeout);
                                HttpResponse httpResponse = httpClient
                                        .execute(httpGet);
                                HttpEntity entity = httpResponse.getEntity();

                                // The body is opened and closed without being read, so any
                                // response counts as connected, whatever its status code. A
                                // response without an entity throws here and is handled as a
                                // failure.
                                InputStream is = entity.getContent();
                                is.close();
                                ETGlobal.mIsConnected = true;

                                // Message 5 dismisses the dialog and opens UcamActivity. Message
                                // 4, from the catch, only dismisses it. mIsConnected is set before
                                // either message is posted.
                                mHandler.sendEmptyMessage(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                                ETGlobal.mIsConnected = false;
                                mHandler.sendEmptyMessage(4);
                            }

                        }
                    });

                    break;
                case 2:
                case 4:
                    // dismiss can throw if the dialog's window is no longer attached. The failure
                    // is only printed.
                    try {
                        mConnDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        mConnDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(MainMenu.this, UcamActivity.class);
                    startActivity(i);
                    break;
                case 6:
                    ETTool.MessageBox(MainMenu.this, getResources().getString(R.string.toast_network_no),
                            getResources().getString(R.string.ok));
                    break;
                case 20:
                    // The background service is stopped only while pushing. Screen recording is
                    // disallowed in every case.
                    if (BaseActivity.isPushing) {
                        stopService(BaseActivity.intent_bgd_service);
                        BaseActivity.isPushing = false;
                    }
                    BaseActivity.allowRecordScreen = false;
                    break;

                case 8:
                    try {
                        WifiInfo info = MainMenu.this.mWifiUtil.getCurrentWifiInfo();
                        if (info != null) {
                            mLastWiFiSSID = info.getSSID();
                            Log.v("SocketService", " CONNECT_WIFI_SUCCESS handle message " + info.getSSID());
                            mCurrentWifiTextView.setText(info.getSSID());

                            // Captures the flag now because hasChangeNetwork is reset to false at
                            // the end of this case. The runnable runs a second later and must see
                            // the value that was current when this message arrived.
                            final boolean shouldStartUP = hasChangeNetwork;
                            mRetryRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    Log.v("SocketService", "mRetryRunnable");
                                    if (mjApi != null) {
                                        if (shouldStartUP) {
                                            // startUp is attempted in EDU builds, or when the
                                            // scanned QR result is multi-live and no server IP is
                                            // stored yet. The second argument is true only for a
                                            // single-live result.
                                            if (ETVersion.isEDU() || (null != mQRCodeResult && mQRCodeResult.isMultiLive() && MJApi.isEmptyServerIP())) {
                                                mjApi.startUp(mQRCodeResult.camSSID, !mQRCodeResult.isMultiLive());
                                            }
                                        }
                                    } else {
                                        Log.v("SocketService", "mjApi == null");
                                    }
                                }
                            };

                            // The firmware version is requested only in Lab builds, and only after
                            // a network change or when not in HTTP mode.
                            if (hasChangeNetwork || !ETGlobal.isHttp()) {
                                if (ETVersion.isLab()) {
                                    getFWVersion();
                                }
                            }

                            // The retry is posted only after a network change. The field keeps the
                            // latest runnable, and each SSID update replaces it.
                            if (hasChangeNetwork) {
                                mHandler.postDelayed(mRetryRunnable, 1000);
                            } else {
                                Log.v("SocketService", "hasChangeNetwork == false");
                            }
                            hasChangeNetwork = false;
                        } else {
                            Log.v("SocketService", "info == null");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Check your CHANGE_NETWORK_STATE permission", true);
                    }
                    break;
                case 9:
                    mCurrentWifiTextView.setText(getResources().getString(R.string.no_connection));
                    break;
                case 13:
                    // Either value is null if the sender left its key out of the bundle.
                    String ssid = msg.getData().getString("intent.param.right.ssid");
                    String pwd = msg.getData().getString("intent.param.right.ssid.pwd");
                    connectRightSSID(ssid, pwd);
                    break;
                case 10:
                case 15:
                    if (!ETVersion.isAO()) {
                        showToast(getString(R.string.connecting), true);
                    }
                    break;
                case 11:
                    showToast("Didn't receive any respond. Retrying..", ETGlobal.sIsDebugMJ);
                    break;
                case 14:
                    Log.i("handleResult", "MainMenu.MJ_CONNECT_SUCCESS");

                    // The success toast needs a non-AO build, a scanned QR result and auto-play
                    // enabled.
                    if (!ETVersion.isAO() && mQRCodeResult != null && ETGlobal.shouldAutoPlay()) {
                        showToast(R.string.str_connect_successfully, true);
                    }

                    sendInfoAndAskState();

                    if (shouldGoToLiveViewAfterConnectWIFI) {
                        goToLiveView(false);
                    }

                    break;
                case 12:
                    showToast(R.string.str_connect_failed, true);
                    // Failure and success (case 14) both continue to live view when the flag is
                    // set.
                    if (shouldGoToLiveViewAfterConnectWIFI) {
                        goToLiveView(false);
                    }
                    break;
                case 16:
                    Log.i("MainMenu", "EDU_GIVE_CLASS " + EDUApi.teacherSupportH265 + " " + EDUApi.deviceSupportH265 + " ");
                    // both sides support H265: the H265 message handles it
                    if (EDUApi.teacherSupportH265 && EDUApi.deviceSupportH265) {
                        Log.i("MainMenu", "EDU_GIVE_CLASS will break");
                        break;
                    }
                    if (MJApi.canShowGiveClass()) {
                        handleGiveClass(msg);
                    } else {
                        showGivingClassText(msg);
                    }
                    break;
                // Mirrors case 16 with the test inverted. When both sides support H265, only this
                // message shows the class. Otherwise only message 16 does, so exactly one of the
                // two acts.
                case 29:
                    Log.i("MainMenu", "EDU_GIVE_CLASS_H265 " + EDUApi.teacherSupportH265 + " " + EDUApi.deviceSupportH265 + " ");
                    if (EDUApi.teacherSupportH265 && EDUApi.deviceSupportH265) {
                        if (MJApi.canShowGiveClass()) {
                            handleGiveClass(msg);
                        } else {
                            showGivingClassText(msg);
                        }
                        break;
                    }
                    Log.i("MainMenu", "teacherSupportH265 will break");
                    break;

                case 17:
                    sendStudentRtmp();
                    if (BaseActivity.currentActivity != null) {
                        BaseActivity.currentActivity.pushScreen();
                    }
                    break;
                case 18:
                    stopGiveClass();
                    break;
                case 23:
                    newPhoneScan(msg);
                    break;
                case 25:
                    newPhoneWait();
                    break;
                case 26:
                    newPhoneAllow();
                    break;
                // Message 27 runs newPhoneAllowAndQuit and then newPhoneDeny through the
                // fall-through below. Adding a break here would skip the deny step for this
                // message.
                case 27:
                    newPhoneAllowAndQuit(msg);
                    // falls through
                case 24:
                    newPhoneDeny();
                    break;
                case 28:
                    denyByTeacher();
                    break;
                case 9010:
                    String path = (String) msg.obj;
                    receiveNewFile(path);
                    break;
                default:
                    break;
            }
        }

        /**
         * With showAnyways false nothing is shown. Case 11 uses this to toast only when debug is
         * on. Failures while showing are swallowed.
         */
        void showToast(String msg, boolean showAnyways) {
            if (showAnyways) {
                try {
                    final Toast toast = ToastCompat.makeText(MainMenu.this, msg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 50);
                    toast.show();
                } catch (Exception e) {
                }
            }
        }

        void showToast(int msgID, boolean showAnyways) {
            if (showAnyways) {
                try {
                    final Toast toast = ToastCompat.makeText(MainMenu.this, msgID, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 50);
                    toast.show();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Unlike the handler's toasts, this one uses the caller's gravity with no offset and does not
     * catch failures.
     */
    void showToast(String msg, int gravity) {
        final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    @Override
    public void finish() {
        super.finish();
    }


    OkHttpClient client = new OkHttpClient();


    private boolean shouldGoToLiveViewAfterConnectWIFI = false;

    @Override
    public void onBackPressed() {
        Log.i("MOUSE", "onBackPressed");

        // Back is ignored while pushing, so the activity stays open during a push.
        if (isPushing) {
            return;
        }
        super.onBackPressed();
    }


    private void addShortcutIfNeeded() {

    }



    private void showCameraListDialog() {

    }

    class FindTask extends AsyncTask<String, Void, Void> {


        List<String> ips;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            String network_addr = ETTool.getLocalIpAddress(true);

            // Without a local IP address no search is made, and ips stays null.
            if (network_addr.equals("")) return null;
            String prefix = network_addr.substring(0, network_addr.lastIndexOf("."));


            String outmsg = "echo";
            UDPClient client = new UDPClient(outmsg.getBytes());
            ips = client.search();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty or null search result shows no dialog.
            if (ips == null || ips.size() == 0) return;

            // A single result equal to this address also shows no dialog. Any other result,
            // including this address among others, opens the picker.
            if (ips.size() == 1 && ips.get(0).equals("10.10.1.1")) {
                return;
            }


            SearchWifiIpDialog.makeText(MainMenu.this,ips, new SearchWifiIpDialog.OnOk() {

                @Override
                public void onOk(String ip) {
                    // An empty choice leaves the stored IP unchanged. commit writes synchronously
                    // on the calling thread.
                    if (!TextUtils.isEmpty(ip)) {
                        mSave.edit().putString("ip", ip).commit();
                    }
                }
            });

        }

    }



    private void addTestHomework() {
    }

}
