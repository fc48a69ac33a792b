package com.talranex.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.network.DeviceSearchResponder;
import com.talranex.common.network.wifi.EDUChatAPI;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.talranex.view.dialog.CreateUserDialog;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.UserListDialog;
import com.rendaren.ipc.R;

import me.drakeet.support.toast.ToastCompat;

public class MainMenu extends NetWorkActivity implements UserListDialog.UserClick {

    /**
     * Static flag shared by every MainMenu instance; it is set true after the first automatic
     * intro launch.
     */
    public static boolean isShowManual = false;
    private ImageView mQRCodeImageView;
    private TextView mCurrentWifiTextView;
    private ImageView mSwitchCameraButton;
    private TextView mCurrentCameraTextView;
    private TextView mRtspIPTextView;
    private TextView mRtspNumTextView;
    private TextView mIpadIDTextView;
    private TextView mDeviceNameTextView;
    private TextView mLoginUserNameTextView;
    private ImageView mLoginUserLogo;

    private LinearLayout mMJInfoLayout;

    @Override
    public void findView() {
        ImageView cameraNavView = (ImageView) findViewById(R.id.mainNavCamera);
        cameraNavView.setImageResource(ETVersion.getMainLiveResourceID());

        // setDefaultFocusHighlightEnabled exists only from API 26. Calling it on older devices
        // would fail at runtime.
        if (26 <= Build.VERSION.SDK_INT) {
            findViewById(R.id.mainNavCamera).setDefaultFocusHighlightEnabled(false);
        }

        ((ImageView)findViewById(R.id.mainNavImage)).setImageResource(ETVersion.getMainFolderResourceID());
        ImageView helpNavView = (ImageView) findViewById(R.id.mainNavHelp);
        helpNavView.setImageResource(ETVersion.getMainWifiResourceID());
        ImageView settingNavView= (ImageView) findViewById(R.id.mainNavSetting);
        settingNavView.setImageResource(ETVersion.getMainSettingResourceID());
        findViewById(R.id.mainMenuFrameLayout).setBackgroundResource(ETVersion.getMainBackgroundColor());


        // This is an else-if chain, so only the first matching OEM branch runs. An OEM that also
        // passes a later test, such as isKopa or isNewRedTheme, gets only the earlier branch's
        // layout.
        if (ETVersion.sOEM == ETVersion.OEM.edu_logy_student) {
            findViewById(R.id.main_logy_parent).setVisibility(View.VISIBLE);
            View logoLogo = findViewById(R.id.main_logy_device);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logoLogo.getLayoutParams();
            // The logo height is a third of the screen height and the width is 2.44 times that.
            // For example, H=1080 gives 360 by 878.
            layoutParams.height = ETGlobal.H/3;
            layoutParams.width = (int)(layoutParams.height*2.44);
            logoLogo.setLayoutParams(layoutParams);
        }else if (ETVersion.isKopa()) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView kopaInfo = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaInfo.getLayoutParams();
            // The height is a sixth of the screen height and the width is 7.14 times that. For
            // example, H=1080 gives 180 by 1285.
            layoutParams.height = ETGlobal.H/6;
            layoutParams.width = (int)(layoutParams.height*7.14);
            kopaInfo.setLayoutParams(layoutParams);
            if (ETGlobal.getIsEnglishLanguage()) {
                kopaInfo.setImageResource(R.drawable.main_kopa_info_en);
            }
        }
        else if (ETVersion.sOEM == ETVersion.OEM.prime_cam) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView kopaInfo = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaInfo.getLayoutParams();
            layoutParams.height = ETGlobal.H/6;
            layoutParams.width = (int)(layoutParams.height*7.14);
            kopaInfo.setLayoutParams(layoutParams);
            kopaInfo.setImageResource(R.drawable.prime_main_info);
            ((ImageView) findViewById(R.id.main_kopa_logo)).setImageResource(R.drawable.prime_main_logo);
        }
        else if (ETVersion.sOEM == ETVersion.OEM.maitewei) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.maitewei_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if (ETVersion.sOEM == ETVersion.OEM.gumiho) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.gumiho_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if(ETVersion.sOEM == ETVersion.OEM.zhengneng){
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // These are raw pixel sizes, not dip, so the on-screen size varies with density.
            layoutParams.height = 110;
            layoutParams.width = 662;
            info.setLayoutParams(layoutParams);
            info.setImageResource(R.drawable.zhengneng_info);

            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.zhengneng_logo);
            RelativeLayout.LayoutParams kopaLayoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            kopaLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(kopaLayoutParams);
        }
        else if(ETVersion.sOEM == ETVersion.OEM.cnmicro){
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            kopaLogo.setImageResource(R.drawable.cnmicro_logo);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            kopaLogo.setLayoutParams(layoutParams);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.skyeview2)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // The width is 60% of the screen width and the height is width/8.29. For example,
            // W=1920 gives 1152 by 138.
            params.width = (int)(ETGlobal.W*0.6);
            params.height = (int)(params.width / 8.29);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.skye_view2_company_info);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.skye_view_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            // Raw pixel size, not passed through dip2px.
            params1.width  = 500;
            params1.height = 90;
            logo.setLayoutParams(params1);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.skyeview3)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // For example, W=1920 gives a width of 960 and a height of 231 (960/4.15, truncated).
            params.width = (int)(ETGlobal.W * 0.5);
            params.height = (int)(params.width / 4.15);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.skye_view3_company_info);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.skye_view3_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            params1.width  = 460;
            params1.height = 90;
            logo.setLayoutParams(params1);
        }
        else if ((ETVersion.sOEM == ETVersion.OEM.topika_vision)) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) info.getLayoutParams();
            // For example, W=1920 gives a width of 768 and a height of 164 (768/4.67, truncated).
            params.width = (int)(ETGlobal.W * 0.4);
            params.height = (int)(params.width / 4.67);
            info.setLayoutParams(params);
            info.setImageResource(R.drawable.topika_about);

            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            logo.setImageResource(R.drawable.topika_logo);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) logo.getLayoutParams();
            params1.width  = isTablet(MainMenu.this) ? 600 : 450;
            params1.height = isTablet(MainMenu.this) ? 192 : 144;
            logo.setLayoutParams(params1);
        }
        else if (ETVersion.isNewRedTheme()) {
            findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
            ImageView info = (ImageView) findViewById(R.id.main_kopa_info);
            ImageView logo = (ImageView) findViewById(R.id.main_kopa_logo);
            if (ETVersion.isLeica()) {
                info.setVisibility(View.GONE);
                logo.setImageResource(R.drawable.leica_logo);
                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) logo.getLayoutParams();
                logoParams.width  = isTablet(MainMenu.this) ? 300 : 200;
                logoParams.height = isTablet(MainMenu.this) ? 200 : 136;
                logoParams.setMarginStart(10);
                logoParams.topMargin = 10;
                logo.setLayoutParams(logoParams);
            }
            else if (ETVersion.sOEM == ETVersion.OEM.prime_cam_edu) {
                findViewById(R.id.main_kopa_parent).setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) info.getLayoutParams();
                layoutParams.height = ETGlobal.H/6;
                layoutParams.width = (int)(layoutParams.height*7.14);
                info.setLayoutParams(layoutParams);
                info.setImageResource(R.drawable.prime_main_info);
                logo.setImageResource(R.drawable.prime_main_logo);
            }
        }

        // This runs after the OEM chain on purpose. It hides main_kopa_info whatever that chain
        // made visible and resizes the three nav buttons.
        if (ETVersion.isAO()) {
            findViewById(R.id.main_kopa_info).setVisibility(View.GONE);
            findViewById(R.id.qrcode_parent).setVisibility(View.VISIBLE);
            helpNavView.setVisibility(View.GONE);
            setMainButtonSize(cameraNavView);
            setMainButtonSize(findViewById(R.id.mainNavImage));
            setMainButtonSize(settingNavView);
        }

        mQRCodeImageView = findViewById(R.id.scan_qrcode_to_acquire_image);

        /**
         * 点击wifi热点切换
         */
        findViewById(R.id.btn_switch_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mWifiUtil.isWifiEnable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On API 23 and later, the enable-Wi-Fi dialog opens only when
                        // CHANGE_WIFI_STATE is granted. Otherwise a click with Wi-Fi off does
                        // nothing.
                        if (MainMenu.this.checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                            showDialogToEnableWifi();
                        }
                    }
                    else {
                        showDialogToEnableWifi();
                    }
                }
                else {
                    searchWifiAndShow();
                }
            }
        });

        ImageView manual = (ImageView) findViewById(R.id.btn_manual);
        // Only the kiwi build keeps the manual icon's size from the layout file. Every other build
        // gets 40dp on tablets and 20dp otherwise.
        if (ETVersion.sOEM != ETVersion.OEM.kiwi) {
            ViewGroup.LayoutParams layoutParams = manual.getLayoutParams();
            layoutParams.width = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            layoutParams.height = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            manual.setLayoutParams(layoutParams);
        }
        manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // showPDFManula picks the help screen; otherwise the same IntroActivity used on
                // first launch is opened.
                if (ETVersion.showPDFManula()) {
                    Intent intent = new Intent(MainMenu.this, HelpActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MainMenu.this, IntroActivity.class);
                    startActivity(intent);
                }
            }
        });

        if (ETVersion.isEDU()) {
            try {
                Button btnTestPush = (Button) findViewById(R.id.btn_main_test_push);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            mLoginUserNameTextView = (TextView) findViewById(R.id.textview_login_user);
            mLoginUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectUserDialog();
                }
            });
            if (ETVersion.sOEM == ETVersion.OEM.edu_logy_student) {
                mLoginUserNameTextView.setTextColor(Color.BLACK);
            }
            mLoginUserLogo = (ImageView) findViewById(R.id.btn_main_user);
            mLoginUserLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSelectUserDialog();
                }
            });
            ViewGroup.LayoutParams layoutParams = mLoginUserLogo.getLayoutParams();
            layoutParams.width = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            layoutParams.height = ETTool.dip2px(this, isTablet(this) ? 40 : 20);
            mLoginUserLogo.setLayoutParams(layoutParams);
            mLoginUserLogo.setVisibility(View.VISIBLE);
        }

        mCurrentWifiTextView = (TextView) findViewById(R.id.currentWifi);
        mCurrentCameraTextView = (TextView) findViewById(R.id.current_camera_textview);
        mSwitchCameraButton = (ImageView) findViewById(R.id.btn_switch_camera);
        mRtspIPTextView = (TextView) findViewById(R.id.rtsp_ip);
        mIpadIDTextView = (TextView) findViewById(R.id.pad_id);
        // This id comes from the player library's R class, not this app's R, so the view must
        // exist in the inflated layout under that id.
        mDeviceNameTextView = (TextView) findViewById(com.calravex.hplayer.R.id.device_name);
        mRtspNumTextView = (TextView) findViewById(R.id.rtmp_numm);
        mMJInfoLayout = (LinearLayout) findViewById(R.id.mj_info_layout);
        // The MJ info block is shown only in EDU builds.
        if (!ETVersion.isEDU()) {
            mMJInfoLayout.setVisibility(View.GONE);
        }

        if (ETVersion.isLab()) {
            // From API 31, reading the adapter name needs BLUETOOTH_CONNECT. If it is not granted
            // yet, this only raises the request with code 103443, and the name is not read on this
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(MainMenu.this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainMenu.this, new String[]{android.Manifest.permission.BLUETOOTH_CONNECT}, 103443);
                } else {
                    performBluetoothOperation();
                }
            } else {
                performBluetoothOperation();
            }
        }

        // isShowManual is static, so the intro opens at most once per process even when this
        // activity is recreated. Nothing shown resets it to false.
        if (ETGlobal.sIsShowHelp && !isShowManual && ETVersion.showManulaForFirstTime()) {
            Intent mainMenuIntent = new Intent(this, IntroActivity.class);
            startActivityForResult(mainMenuIntent, 19223);
            isShowManual = true;
        }

        RelativeLayout.LayoutParams rlp;
        // These AO sizes overwrite values set earlier in findView (manual icon, user logo, kopa
        // logo), so this block must stay after them.
        if (ETVersion.isAO()) {
            LinearLayout right = findViewById(R.id.right_corner_parent);
            rlp = (RelativeLayout.LayoutParams) right.getLayoutParams();
            rlp.height = ETTool.dip2px(MainMenu.this, 80);
            right.setLayoutParams(rlp);
            if (ETVersion.isEDU()) {
                // mLoginUserLogo is assigned only in the isEDU block above, and this read is under
                // the same isEDU guard, so both checks must change together.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mLoginUserLogo.getLayoutParams();
                layoutParams.width = ETTool.dip2px(this, 40);
                layoutParams.leftMargin = 10;
                layoutParams.rightMargin = 20;
                mLoginUserLogo.setLayoutParams(layoutParams);
                mLoginUserNameTextView.setTextSize(30);
            }
            ImageView manualAO = (ImageView) findViewById(R.id.btn_manual);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) manualAO.getLayoutParams();
            marginLayoutParams.width = ETTool.dip2px(this, 40);
            marginLayoutParams.leftMargin = 10;
            manualAO.setLayoutParams(marginLayoutParams);

            ImageView kopaLogo = (ImageView) findViewById(R.id.main_kopa_logo);
            rlp = (RelativeLayout.LayoutParams) kopaLogo.getLayoutParams();
            rlp.width = ETTool.dip2px(MainMenu.this, 296);
            rlp.height = ETTool.dip2px(MainMenu.this, 114);
            kopaLogo.setLayoutParams(rlp);
        }

        // A resource id of 0 is never valid on Android, so 0 here means no extra app icon and the
        // parent stays hidden.
        if (ETVersion.appIconInMainResourceID() != 0) {
            findViewById(R.id.app_icon_parent).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.app_icon)).setImageResource(ETVersion.appIconInMainResourceID());
        }
    }

    @SuppressLint("MissingPermission")
    private void performBluetoothOperation() {
        // 蓝牙操作
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String deviceName = mBluetoothAdapter.getName();
        // The Bluetooth adapter name becomes the device name that DeviceSearchResponder reports.
        DeviceSearchResponder.INSTANCE.setDeviceName(deviceName);
    }

    private void refreshCameraListDialog() {
        CameraSearcher.INSTANCE.refresh();
        MainMenu.this.showCameraListDialog();
    }

    private UserListDialog userListDialog;

    /**
     * Sizes are raw pixels (150×150). The cast requires the view's parent to be a LinearLayout,
     * otherwise a ClassCastException is thrown.
     */
    protected void setMainButtonSize(ImageView imageView) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = 150;
        layoutParams.height = 150;
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public void addUser() {
        // The user list is capped at 10. At size 10 or more a toast is shown and no dialog opens.
        if (EduUserInfoList.getShareInstance().size() >= 10) {
            ToastCompat.makeText(this, R.string.str_exceed_max_user_count, Toast.LENGTH_SHORT).show();
            return;
        }
        showAddUserInfoDialog(false);
    }

    CreateUserDialog createUserDialog;

    @Override
    public void edit(EduUserInfo u) {
        // The dialog is built on the application's current activity, which may be a different
        // activity from this one.
        Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
        createUserDialog = new CreateUserDialog(activity, u, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (createUserDialog.checkInput()) {
                    EduUserInfo selected = createUserDialog.userInfo();
                    EduUserInfoList.getShareInstance().update(selected);
                    // A failed dismiss is only printed, so the list refresh and name update below
                    // still run.
                    try {
                        createUserDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (userListDialog != null) {
                        userListDialog.update();
                    }
                    // This is an identity check, so the name is re-broadcast only when the edited
                    // object is the very instance held as the selected user. An equal copy does
                    // not count.
                    if(selected == EduUserInfoList.getShareInstance().selectedUser()) {
                        DeviceSearchResponder.INSTANCE.sendFinish();
                        MainMenu.this.updateLoginUserName(selected);
                        EDUChatAPI.getInstance().sendNameAndIP();
                        DeviceSearchResponder.INSTANCE.updateName();
                    }
                }
            }
        });
        // The edit dialog can be cancelled, unlike a dialog opened with setCanCancel(false).
        createUserDialog.setCanCancel(true);
        createUserDialog.show();
    }

    @Override
    public void deleteUser(int index) {
        EduUserInfo userInfo = EduUserInfoList.getShareInstance().objectAtIndex(index);
        if (userInfo == null) {
            return;
        }
        Activity activity = ((KoPaApplication) getApplication()).getCurActivity();
        // At least one user must always remain. The check happens before the confirm dialog, so
        // the last user cannot be offered for deletion.
        if (EduUserInfoList.getShareInstance().size() == 1) {
            MAlertDialog.makeText(activity, getString(R.string.str_reserve_at_least_one_user), "OK");
            return;
        }
        String msg = String.format(getString(R.string.str_confirm_to_delete_user), userInfo.name);
        CustomTwoBtnDialog.makeText(activity, msg, "OK", new CustomTwoBtnDialog.OnOk() {
            @Override
            public void onOk() {
                // The user is looked up again by index and its folder is removed before
                // deleteItem; after deletion the same index would point at the next user, so
                // swapping these two lines would delete another user's files.
                ETGlobal.deleteUserRootPath(EduUserInfoList.getShareInstance().objectAtIndex(index));
                EduUserInfoList.getShareInstance().deleteItem(index);
                userListDialog.update();
                // The login label is refreshed from whatever the list now reports as selected,
                // since the deleted user may have been the selected one.
                updateLoginUserName(EduUserInfoList.getShareInstance().selectedUser());
            }
        });
    }
}
