/*
 * Builds the settings screen for a connected camera. Stored preferences are loaded from the
 * "UCamInfo" SharedPreferences into static ETGlobal fields and shown in toggles, a radio group and
 * edit fields. Each toggle writes its value back at once; each text field saves through a
 * debounced runnable that mHandler turns into a preference write. The screen also asks the
 * selected camera for its firmware, resolutions, HDMI output and video settings, using CHCamera,
 * HttpCamera or MJCamera depending on the camera type. It can export camera Wi-Fi details as a
 * saved QR-code image. EventBus messages and HttpCamera delegate callbacks arrive asynchronously
 * and refresh the camera and firmware labels.
 */
package com.talranex.control;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.google.gson.reflect.TypeToken;
import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CHCamera;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.HttpCamera;
import com.talranex.common.camera.MJCamera;
import com.talranex.common.network.wifi.WifiUtils;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.GpsUtil;
import com.talranex.common.tools.QRCodeUtil;
import com.talranex.common.tools.ThreadManager;
import com.talranex.model.BaseParam;
import com.talranex.model.CWJSONSetVideo;
import com.talranex.model.CameraSetting;
import com.talranex.model.DomainModel;
import com.talranex.model.HttpProtocol;
import com.talranex.model.Protocol;
import com.talranex.model.QRCodeResult;
import com.talranex.model.SysSetModel;
import com.talranex.model.data.RightDip;
import com.talranex.tooglebutton.ToggleButton;
import com.talranex.view.dialog.CustomTwoBtnDialog;
import com.talranex.view.dialog.HDMIResolutionDialog;
import com.talranex.view.dialog.LegalNoticeDialog;
import com.talranex.view.dialog.MAlertDialog;
import com.talranex.view.dialog.MicroscopeTypeDialog;
import com.talranex.view.dialog.QRCodeDialog;
import com.talranex.view.dialog.SearchCameraDialog;
import com.rendaren.ipc.R;
import com.reginald.editspinner.EditSpinner;
import com.yanzhenjie.permission.Action;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own row clicks as the View.OnClickListener and receives asynchronous HTTP camera
 * results as HttpCamera.CamDelegate. Helpers it calls without defining them here, such as cmdR,
 * requestPermission, showToast and LOG_TAG, come from its superclass chain.
 */
public class MoreActivity extends NetWorkActivity implements View.OnClickListener, HttpCamera.CamDelegate
{
    private final String TAG = MoreActivity.class.getSimpleName();

    /**
     * Assigned in init before any listener can fire; every toggle listener and mHandler write
     * through it, so it must be set before the user can interact.
     */
    private SharedPreferences mSave;
    private SysSetModel mSysSetModel;
    private TextView txVersion;
    private TextView txFWVersion;
    private WifiUtils wifiUtils;
    /**
     * Created lazily, either in init when the selected camera shows HDMI settings or in
     * updateSelectedCamera for CH IPC cameras, then reused; when the selected camera's IP changes,
     * the existing instance is retargeted instead of being recreated.
     */
    private CHCamera chCamera;
    /**
     * Created at most once, in updateSelectedCamera, for HTTP cameras; the work-mode dialog and
     * the delegate callbacks below read the work mode, slice mode and firmware from it.
     */
    private HttpCamera httpCamera;
    EditSpinner debugFullUrl;
    EditText debugServerIP;
    EditText updateURL;
    EditText bitRateEditText;
    EditText fpsEditText;
    EditText gopEditText;
    EditText swEncodeSpeedEditText;
    EditText cameraSSIDEditText;
    EditText cameraIPEditText;
    ToggleButton isOk;
    ToggleButton isAlwaysShowGuideLines;
    ToggleButton showScaleBar;
    ToggleButton isStrongLightSuppression;
    ToggleButton isClairvoyanceFog;
    ToggleButton isHWDecode;
    ToggleButton isHWEncode;
    ToggleButton isClearData;
    ToggleButton imageQualityInHighContent;
    private TableRow imageQualityInHighContentParent;
    ToggleButton isHighRecordScreen;
    ToggleButton isImageQualityPriorityBtn;
    ToggleButton isDebugModeOn;
    TextView currentCameraTextView;
    private TextView workModeTextView;
    /**
     * Holds the p60 and p30 choices; p60 maps to a 1920*1080 main stream and p30 to 3840*2160 when
     * the stream is changed.
     */
    RadioGroup is19201080P60;
    private TableRow more_resolution_setting;
    private TableRow mExportToQRCode;
    private TableRow microscopeRow;

    private TableRow hdmiResolutionRow;
    TextView hdmiResolutionTextView;

    /**
     * Message codes 101 to 109 that mHandler dispatches on; each debounced Runnable sends exactly
     * one of them, so the values must stay distinct.
     */
    final int FULL_URL = 101;
    final int SERVER_IP = 102;
    final int UPDATE_URL = 103;
    final int BIT_RATE = 104;
    final int FPS = 105;
    final int GOP = 106;
    final int SW_ENCODE_SPEED = 107;
    final int CAMERA_SSID = 108;
    final int CAMERA_IP = 109;

    /**
     * Request code for the system location-settings screen; onActivityResult retries QR generation
     * when a result with this code returns.
     */
    private int GPS_REQUEST_CODE = 10;
    /**
     * Parsed from the saved "com.talranex.qr_code_result" string, which is empty when nothing was
     * saved; the camera IP and SSID fields edit this object and save it again.
     */
    private QRCodeResult qrCodeResult;
    /**
     * Filled from EventBus MJ_CAMERA_GET_DEVICE_INFO events and appended in parentheses after the
     * main firmware text by setFWVersion; an empty value adds nothing.
     */
    private String wifiFWVersion = "";

    /**
     * Counts presses on the firmware label in AO builds; the touch listener increments it on each
     * ACTION_DOWN.
     */
    private int touchOnFWCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // findView is empty, setListener wires only the back and legal-notice rows, and init does
        // all view lookup and state loading, so init must run after setContentView.
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //绑定布局文件
        setContentView(R.layout.activity_more);
        //find view by id
        findView();
        //set onclick listener
        setListener();
        //initiate
        init();

        // Nothing in init reads wifiUtils, so creating it after init is enough.
        wifiUtils = new WifiUtils(this);

        // Registering after init means Message events posted before this point are not received;
        // the matching unregister happens in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshes the camera display each time the screen returns to the foreground; any
        // exception thrown during the refresh is discarded, so the screen keeps whatever it showed
        // before.
        try
        {
            Log.i("CameraSearcher", "onResume ");
            updateSelectedCamera();
        }
        catch (Exception e)
        {

        }

    }

    /**
     * Keeps the base handling and additionally prints the "data" string from the result bundle.
     */
    @Override
    public void onSuccess(String url, Bundle b)
    {
        super.onSuccess(url, b);
        System.out.println("b:::" + b.getString("data"));
    }


    @Override
    public void init()
    {
        isOk = (ToggleButton) findViewById(R.id.isOk); // 图片传第三方
        isAlwaysShowGuideLines = (ToggleButton) findViewById(R.id.isAlwaysShowGuideLines); // 始终显示手动测量引导线
        showScaleBar = (ToggleButton) findViewById(R.id.more_show_scale_bar); // 比例尺
        isStrongLightSuppression = (ToggleButton) findViewById(R.id.isStrongLightSuppression); // 强光抑制
        isClairvoyanceFog = (ToggleButton) findViewById(R.id.isClairvoyanceFog); // 透雾
        isHWDecode = (ToggleButton) findViewById(R.id.isHardwareDecode); // 硬解码
        isHWEncode = (ToggleButton) findViewById(R.id.is_hw_encode); // 硬编码
        isClearData = (ToggleButton) findViewById(R.id.isClearData); // 清除数据
        imageQualityInHighContent = (ToggleButton) findViewById(R.id.image_quality_in_high_content); // 高分下画质切换
        isImageQualityPriorityBtn = (ToggleButton) findViewById(R.id.isImageQualityPriority); // 图像质量优先
        isDebugModeOn = (ToggleButton) findViewById(R.id.isDebugMode); // debug模式开启
        isHighRecordScreen = (ToggleButton) findViewById(R.id.isHighRecordScreen); // 抓屏高分辨率

        debugFullUrl = (EditSpinner) findViewById(R.id.debug_mode_full_url);
        debugServerIP = (EditText) findViewById(R.id.debug_server_ip);
        updateURL = (EditText) findViewById(R.id.debug_update_url);
        txVersion = (TextView) findViewById(R.id.tx_more_page_version);
        txFWVersion = (TextView) findViewById(R.id.tx_more_page_fwversion);
        mExportToQRCode = (TableRow) findViewById(R.id.more_export_qr_code);
        hdmiResolutionRow = (TableRow) findViewById(R.id.more_hdmi_resolution);
        more_resolution_setting = (TableRow) findViewById(R.id.more_resolution_setting); // 主分辨率、帧率设置
        imageQualityInHighContentParent = (TableRow) findViewById(R.id.more_image_quality_in_high_content_parent);
        // EDU builds hide the high-content image-quality row; other builds hide the guideline row
        // only when ETVersion says so.
        if (ETVersion.isEDU())
        {
            imageQualityInHighContentParent.setVisibility(View.GONE);
        }
        if (ETVersion.shouldHideAlwaysShowManualRow())
        {
            findViewById(R.id.more_always_show_guidelines).setVisibility(View.GONE);
        }

        hdmiResolutionTextView = (TextView) findViewById(R.id.hdmi_resolution_textview);

        is19201080P60 = (RadioGroup) findViewById(R.id.is1920108060hz);
        // Seeds the firmware label from the selected camera when there is one; with an empty
        // string, setFWVersion shows blank padding unless wifiFWVersion is already set.
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null)
        {
            setVersionCode(CameraSearcher.INSTANCE.getSelectedCamera().getCameraFWVersion());
        } else
        {
            setVersionCode("");
        }
        Log.i("CameraSearcher", "init");

        // Starts the asynchronous firmware lookups; the results come back later through handler,
        // the EventBus or direct label updates.
        getFWVersion1();

        if (ETVersion.isLab())
        {
            // export to qr code
            mExportToQRCode.setVisibility(View.VISIBLE);
        }

        if (ETVersion.isAO())
        {
            // 查看IPC IP、SSID使用
            findViewById(R.id.camera_ip_row).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_ssid_row).setVisibility(View.VISIBLE);
            // Returning true on ACTION_DOWN consumes the gesture, so the label receives no further
            // events of that press; any other action is passed on.
            txFWVersion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        touchOnFWCount += 1;
                        return true;
                    }
                    return false;
                }
            });
        }

        //bitRate fps gop
        bitRateEditText = (EditText) findViewById(R.id.bit_rate_edit_text);
        fpsEditText = (EditText) findViewById(R.id.fps_edit_text);
        gopEditText = (EditText) findViewById(R.id.gop_edit_text);
        swEncodeSpeedEditText = (EditText) findViewById(R.id.sw_decode_speed_edit_text);

        if (ETVersion.isEDU())
        {
            // clear exit data edu用
            findViewById(R.id.more_clear_data_when_exit).setVisibility(View.VISIBLE);
        }

        // From here on, the toggles for third-party pictures, guide lines, scale bar,
        // clear-on-exit, high-content quality and quality priority take their state from ETGlobal
        // as it already stands, while hardware decode, high-resolution recording, debug mode,
        // hardware encode and the text fields are read again from these preferences.
        mSave = getSharedPreferences("UCamInfo", MODE_PRIVATE);

        //init toggle state
        if (ETGlobal.isPicToPhoto)
        {
            // The channel sent to the camera protocol follows the third-party picture flag: 2 when
            // it is on and 1 when it is off; the toggle listener keeps the two in sync.
            Protocol.channelID = 2;
            isOk.setToggleOn();

        } else
        {
            Protocol.channelID = 1;
            isOk.setToggleOff();
        }

        isOk.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isPicToPhoto = on;
                if (ETGlobal.isPicToPhoto)
                {
                    Protocol.channelID = 2;
                } else
                {
                    Protocol.channelID = 1;
                }

                // Uses commit, which writes synchronously on the UI thread, whereas most other
                // toggles use apply, which writes in the background.
                mSave.edit().putBoolean("isPicToPhoto", on).commit();

            }
        });

        // 始终显示手动引导线
        if (ETGlobal.sIsShowHelp)
        {
            isAlwaysShowGuideLines.setToggleOn();
        } else
        {
            isAlwaysShowGuideLines.setToggleOff();
        }

        isAlwaysShowGuideLines.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.sIsShowHelp = on;
                // 保存到SharedPreference
                mSave.edit().putBoolean("com.talranex.show.help", on).apply();
            }
        });

        // The scale-bar preference follows the same pattern as the other toggles: the UI is set
        // from ETGlobal, and each change updates ETGlobal and is then persisted under its own key.
        if (ETGlobal.showScaleBar)
        {
            showScaleBar.setToggleOn();
        } else
        {
            showScaleBar.setToggleOff();
        }

        showScaleBar.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.showScaleBar = on;

                // 保存到SharedPreference
                mSave.edit().putBoolean("com.talranex.show.scale.bar", on).apply();
            }
        });

        // clear data when exit
        if (ETGlobal.sIsClearDataWhenExit)
        {
            isClearData.setToggleOn();
        } else
        {
            isClearData.setToggleOff();
        }

        isClearData.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.sIsClearDataWhenExit = on;
                // 保存到SharedPreference
                mSave.edit().putBoolean("com.talranex.clear.data.when.exit", on).apply();
            }
        });


         // 允许在高分下画质切换
         if (ETGlobal.sAllowImageQualityInHighContent)
         {
             imageQualityInHighContent.setToggleOn();
         } else
         {
             imageQualityInHighContent.setToggleOff();
         }

        imageQualityInHighContent.setOnToggleChanged(new ToggleButton.OnToggleChanged()
         {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.sAllowImageQualityInHighContent = on;
                mSave.edit().putBoolean("com.talranex.allow.quality.in.high.content", on).apply();
            }
        });


        //set toggle state isImageQualityPriority 图像优先
        if (ETGlobal.isImageQualityPriority)
        {
            isImageQualityPriorityBtn.setToggleOn();
        } else
        {
            isImageQualityPriorityBtn.setToggleOff();
        }
        isImageQualityPriorityBtn.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isImageQualityPriority = on;
                mSave.edit().putBoolean("ImageQualityPriority", on).commit();
            }
        });


        // hard decode
        ETGlobal.isHWDecode = mSave.getBoolean("HardwareDecode", ETGlobal.isHWDecode);
        if (ETGlobal.isHWDecode)
        {
            isHWDecode.setToggleOn();
        } else
        {
            isHWDecode.setToggleOff();
        }

        isHWDecode.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {

            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isHWDecode = on;
                mSave.edit().putBoolean("HardwareDecode", on).apply();
            }
        });

        ETGlobal.isHightRecordScreen = mSave.getBoolean("HighScreenRecord", ETGlobal.isHightRecordScreen);
        if (ETGlobal.isHightRecordScreen)
        {
            isHighRecordScreen.setToggleOn();
        } else
        {
            isHighRecordScreen.setToggleOff();
        }

        isHighRecordScreen.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isHightRecordScreen = on;
                mSave.edit().putBoolean("HighScreenRecord", on).apply();
            }
        });

        // Sets the radio group from the stored flag before the listener is attached, so this
        // initial check does not trigger a resolution change.
        if (ETGlobal.use1080P60HZ)
        {
            is19201080P60.check(R.id.p60);
        } else
        {
            is19201080P60.check(R.id.p30);
        }

        is19201080P60.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                RadioButton rb = (RadioButton) group.findViewById(checkedId);
                // The isPressed test lets only a real user tap act; calls to check() made by code,
                // such as the one in getMainStreamResolution, select a button without it being
                // pressed and are ignored here.
                if (rb.isChecked())
                {
                    //安全检查
                    if (rb.isPressed())
                    {
                        int res = checkedId == R.id.p60 ? R.id.p60 : R.id.p30;
                        ETGlobal.use1080P60HZ = res == R.id.p60;
                        mSave.edit().putBoolean("com.talranex.1080p.60hz", ETGlobal.use1080P60HZ).apply();

                        // 设置码流变化
                        if (chCamera != null)
                        {
                            // The 60 Hz choice switches the camera's main stream to 1920*1080 and
                            // forces the main stream; the 30 Hz choice restores 3840*2160 and
                            // clears that flag. Nothing is sent while chCamera does not exist, but
                            // the preference is still saved.
                            String resolution = ETGlobal.use1080P60HZ ? "1920*1080" : "3840*2160";
                            chCamera.changeResolution(resolution);

                            CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().setMustUseMain(ETGlobal.use1080P60HZ);
                        }
                    }

                }
            }
        });

        // debug mode
        ETGlobal.isDebugModeOn = mSave.getBoolean("IsDebugModeOn", false);
        if (ETGlobal.isDebugModeOn)
        {
            isDebugModeOn.setToggleOn();
        } else
        {
            isDebugModeOn.setToggleOff();
        }
        isDebugModeOn.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {

            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isDebugModeOn = on;

                // The full-URL field can be edited only while debug mode is on; turning debug mode
                // on also moves focus to the field.
                debugFullUrl.setFocusable(ETGlobal.isDebugModeOn);
                debugFullUrl.setFocusableInTouchMode(ETGlobal.isDebugModeOn);
                if (ETGlobal.isDebugModeOn)
                {
                    debugFullUrl.requestFocus();
                }
                mSave.edit().putBoolean("IsDebugModeOn", on).commit();
            }
        });

        // The saved URL takes priority; the default is assembled from ETGlobal.fixedHost and used
        // only when nothing has been stored yet.
        ETGlobal.debugModeFullUrl = mSave.getString("DebugModeFullUrl", "rtsp://" + ETGlobal.fixedHost("192.168.30.") + "/av0_1");
        debugFullUrl.setFocusable(ETGlobal.isDebugModeOn);
        debugFullUrl.setText(ETGlobal.debugModeFullUrl);
        // Pressing Done only hides the keyboard and consumes the action; saving is handled
        // separately by the text watcher's debounce.
        debugFullUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(debugFullUrl.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        debugFullUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Debounce: every keystroke cancels the pending save and schedules it again 800 ms
                // later, so typing "a" and then "b" 300 ms apart produces a single save, 800 ms
                // after "b", containing "ab".
                mHandler.removeCallbacks(mFullURLRunnable);
                mHandler.postDelayed(mFullURLRunnable, 800);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // Offers two preset stream URLs, one RTSP and one RTMP, in the dropdown; the user can
        // still type any other value.
        String[] WeekDays =new String[] {"rtsp://" + ETGlobal.fixedHost("192.168.30.60") + "/av0_1","rtmp://" + ETGlobal.fixedHost("192.168.30.251") + ":1935/hls/ip01"};
        ArrayAdapter<String> dayItem = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, WeekDays);
        debugFullUrl.setAdapter(dayItem);

        // The debug server IP and the update URL below follow the same load, Done-hides-keyboard
        // and 800 ms debounced-save pattern as the full URL, each with its own runnable and
        // message code.
        ETGlobal.debugServerIP =  mSave.getString("DebugModeServerIP", ETGlobal.fixedHost("192.168.30.251"));
        debugServerIP.setText(ETGlobal.debugServerIP);
        debugServerIP.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(debugServerIP.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        debugServerIP.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mHandler.removeCallbacks(mServerRunnable);
                mHandler.postDelayed(mServerRunnable, 800);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        ETGlobal.updateURL = mSave.getString("DebugUpdateURL", "http://" + ETGlobal.fixedHost("192.168.30.249") + "/update_info.html");
        updateURL.setText(ETGlobal.updateURL);
        updateURL.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(updateURL.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        updateURL.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mHandler.removeCallbacks(mUpdateURLRunnable);
                mHandler.postDelayed(mUpdateURLRunnable, 800);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });


        // hard encode
        ETGlobal.isHWEncode = mSave.getBoolean("com.talranex.hardware_encode", ETGlobal.isHWEncode);
        if (ETGlobal.isHWEncode)
        {
            isHWEncode.setToggleOn();
        } else
        {
            isHWEncode.setToggleOff();
        }

        isHWEncode.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {

            @Override
            public void onToggle(boolean on)
            {
                ETGlobal.isHWEncode = on;
                mSave.edit().putBoolean("com.talranex.hardware_encode", on).apply();
            }
        });


        //bitRate fps gop
        ETGlobal.bitRate = mSave.getInt("com.talranex.bitrate", ETGlobal.bitRate);
        initEditText(ETGlobal.bitRate, mBitRageRunnable, bitRateEditText);

        ETGlobal.fpsRate = mSave.getInt("com.talranex.fps", ETGlobal.fpsRate);
        initEditText(ETGlobal.fpsRate, mFPSRunnable, fpsEditText);

        ETGlobal.gopInterval = mSave.getInt("com.talranex.gop", ETGlobal.gopInterval);
        initEditText(ETGlobal.gopInterval, mGOPRunnable, gopEditText);

        ETGlobal.swEncodeSpeed = mSave.getInt("com.talranex.sw_encode_speed", ETGlobal.swEncodeSpeed);
        initEditText(ETGlobal.swEncodeSpeed, mSWEncodeSpeedRunnable, swEncodeSpeedEditText);

        // These two toggles are not initialised from preferences; their state comes from the
        // camera's video settings when videoHandler receives the reply to the request sent at the
        // end of init.
        isClairvoyanceFog.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {
            @Override
            public void onToggle(boolean on)
            {
                setClairvoyanceFog(on);
            }
        });

        isStrongLightSuppression.setOnToggleChanged(new ToggleButton.OnToggleChanged()
        {
            @Override
            public void onToggle(boolean on)
            {
                setStrongLightSuppression(on);
            }
        });


        // An empty string is passed when no QR result has been saved; isMultiLive and the AO
        // camera fields below read from this parsed object.
        String qrCode = mSave.getString("com.talranex.qr_code_result", "");
        qrCodeResult = new QRCodeResult(qrCode);

        // AO builds expose the camera IP and SSID for editing; changes are debounced like the
        // other fields and handled in mHandler under CAMERA_IP and CAMERA_SSID.
        if (ETVersion.isAO())
        {
            cameraIPEditText = (EditText) findViewById(R.id.camera_ip);
            cameraIPEditText.setText(qrCodeResult.camIP);
            cameraIPEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                {
                    boolean handled = false;
                    if (i == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(cameraIPEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            cameraIPEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    mHandler.removeCallbacks(mCameraIPRunnable);
                    mHandler.postDelayed(mCameraIPRunnable, 800);
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });

            cameraSSIDEditText = (EditText) findViewById(R.id.camera_ssid);
            cameraSSIDEditText.setText(qrCodeResult.camSSID);
            cameraSSIDEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
                {
                    boolean handled = false;
                    if (i == EditorInfo.IME_ACTION_DONE)
                    {
                        InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(cameraSSIDEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            cameraSSIDEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    mHandler.removeCallbacks(mCameraSSIDRunnable);
                    mHandler.postDelayed(mCameraSSIDRunnable, 800);
                }

                @Override
                public void afterTextChanged(Editable s)
                {

                }
            });
        }

        //工作模式
        TableRow selectCamRow = (TableRow) findViewById(R.id.more_select_camera);
        // Only Lab builds make the camera selector usable; currentCameraTextView and
        // workModeTextView are assigned only here, so they stay null in other builds.
        if (ETVersion.isLab())
        {
            // 显示可扫描到的摄像机id
            selectCamRow.setOnClickListener(this);
            selectCamRow.setVisibility(View.VISIBLE);

            //current camera textview
            currentCameraTextView = (TextView) findViewById(R.id.current_camera_textview);
            updateSelectedCamera();

            // The observer is bound to this activity's lifecycle; every change in the discovered
            // camera list refreshes the selected-camera label and starts the type-specific camera
            // queries.
            CameraSearcher.INSTANCE.getCameraListLiveData().observe(this, new Observer<ArrayList<CameraSearcher.Camera>>() {
                @Override
                public void onChanged(ArrayList<CameraSearcher.Camera> cameras)
                {
                    updateSelectedCamera();
                }
            });

            // microscope type
            microscopeRow = (TableRow) findViewById(R.id.more_work_mode);
            microscopeRow.setOnClickListener(MoreActivity.this);
            workModeTextView = (TextView) microscopeRow.findViewById(R.id.current_work_mode_textview);
        }

        // Handles the reply to the get-video request sent at the end of init, delivered as message
        // 1: the JSON string is parsed with Gson into BaseParam<String, CWJSONSetVideo>, and each
        // toggle is switched on only when its strength field equals 1.
        Handler videoHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        String result = (String) msg.obj;
                        Type setVideoType = new TypeToken<BaseParam<String, CWJSONSetVideo>>()
                        {
                        }.getType();
                        BaseParam<String, CWJSONSetVideo> param = BaseParam.gson.fromJson(result, setVideoType);

                        param.body.DayToNightModel = 0;
                        if (param.body.HlcStrength == 1)
                        {
                            isStrongLightSuppression.toggleOn();
                        } else
                        {
                            isStrongLightSuppression.toggleOff();
                        }

                        if (param.body.DefogStrength == 1)
                        {
                            isClairvoyanceFog.toggleOn();
                        } else
                        {
                            isClairvoyanceFog.toggleOff();
                        }
                        break;
                    default:
                        break;
                }

            }
        };

        // Reading the Wi-Fi SSID needs location, so when GPS is off the user is sent to location
        // settings and onActivityResult retries the export; otherwise the QR code is generated
        // right away.
        mExportToQRCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                boolean isGPSOpen = GpsUtil.isOPen(MoreActivity.this);
                if (isGPSOpen == false)
                {
                    GpsUtil.openGPS(MoreActivity.this);
                    //tip需要开启gps获取wifi名字
                    CustomTwoBtnDialog.makeText(MoreActivity.this, getString(R.string.str_need_gps_to_obtain_wifi_ssid), getResources().getString(R.string.ok),
                            getResources().getString(R.string.cancel), new CustomTwoBtnDialog.OnOk()
                    {
                        @Override
                        public void onOk()
                        {
                            Intent gpsIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivityForResult(gpsIntent, GPS_REQUEST_CODE);
                        }
                    }, null);

                } else
                {
                    generateQRCode();
                }

            }
        });

        String qrCode2 = mSave.getString("com.talranex.qr_code_result", "");
        Log.i("mExportToQRCode", "TextUtils.isEmpty(qrCode):" + TextUtils.isEmpty(qrCode2) + " CameraSearcher.INSTANCE.getSelectedCamera() == null:" + (CameraSearcher.INSTANCE.getSelectedCamera() == null));

        // The export row is dimmed to 0.6 alpha when there is neither a saved QR result nor a
        // selected camera; selecting a camera or finding one restores full alpha.
        if (TextUtils.isEmpty(qrCode2) && CameraSearcher.INSTANCE.getSelectedCamera() == null)
        {
            mExportToQRCode.setAlpha(0.6f);
        }

        // In multi-live mode the camera selector, QR export and HDMI rows are all hidden;
        // getMainStreamResolution also checks this mode before it shows the HDMI row.
        if (qrCodeResult.isMultiLive())
        {
            // 去掉选择设备项
            selectCamRow.setVisibility(View.GONE);
            mExportToQRCode.setVisibility(View.GONE);

            hdmiResolutionRow.setVisibility(View.GONE);
        }

        // For cameras that offer HDMI settings, a CHCamera is ensured before the resolution
        // queries, because getHDMIResolution calls chCamera directly.
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting())
        {
            if (chCamera == null)
            {
                chCamera = new CHCamera(CameraSearcher.INSTANCE.getSelectedCamera().getCameraIP(), mHandler, CameraSearcher.INSTANCE.getSelectedCamera().getCameraType());
            }

            getMainStreamResolution(CameraSearcher.INSTANCE.getSelectedCamera().getCameraIP());
            getHDMIResolution();

        }

        // The request id 1 matches the only case videoHandler handles, which loads the current
        // light-suppression and defog states into the toggles.
        cmdR(Protocol.CWJSONGetVideo(), videoHandler, 1);
    }

    /**
     * Refreshes the label and the camera queries for the selected camera. A camera counts only if
     * it is both selected and found by the searcher; otherwise the label is cleared and, in Lab
     * builds with an empty list, a new search is started.
     */
    protected void updateSelectedCamera()
    {
        // 获取列表上显示连接的摄像机，将其显示在更换摄像机Textview上
        if (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.isFoundSelectedCamera())
        {
            CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
            currentCameraTextView.setText(camera.getCameraName());

            //点亮导出qr
            mExportToQRCode.setAlpha(1f);

            // CH IPC cameras reuse chCamera and change its IP and type only when the IP differs,
            // so reselecting the same camera keeps the existing instance; main-stream and HDMI
            // resolutions are then requested again.
            if (camera.getCameraType().isCHIPCCamera())
            {
                setVersionCode(camera.getCameraFWVersion());

                String ip = camera.getCameraIP();
                if (chCamera == null)
                {
                    chCamera = new CHCamera(ip, mHandler, camera.getCameraType());
                } else
                {
                    if (!chCamera.getIP().contentEquals(ip))
                    {
                        chCamera.updateIP(ip);
                        chCamera.updateCameraType(camera.getCameraType());
                    }
                }

                getMainStreamResolution(ip);
                getHDMIResolution();

            } else if (camera.getCameraType().isHttpCamera())
            {
                // http拉流特殊处理
                if (httpCamera == null)
                {
                    httpCamera = new HttpCamera(this);
                    httpCamera.initHttp();
                    Log.i("HttpCamera", "getCameraParams");
                    httpCamera.getCameraParams(true);
                    httpCamera.getFWVersion();
                }

            } else
            {
                Log.i("HttpCamera", "not in?");
            }

        } else
        {
            //内测版扫描
            if (ETVersion.isLab() && CameraSearcher.INSTANCE.isEmpty())
            {
                // Starts a camera search with 10000 as its argument, only in Lab builds and only
                // when the list is empty, so repeated refreshes do not restart a search that
                // already found cameras.
                CameraSearcher.INSTANCE.search(10000);
            }

            currentCameraTextView.setText("");

            //无二维码灭灯
            String qrCode = mSave.getString("com.talranex.qr_code_result", "");
            if (TextUtils.isEmpty(qrCode))
            {
                mExportToQRCode.setAlpha(0.6f);
            }
        }
    }

    /**
     * Requests the camera's sub-stream and maximum resolutions; the callback decides whether the
     * frame-rate row and the HDMI row are shown. It posts its view changes through
     * runOnMainThreadSure so they run on the main thread.
     */
    private void getMainStreamResolution(String ip)
    {
        // 获取主码流分辨率
        MJCamera.getAllStreamResolution(ip, new MJCamera.AllStreamResolutionHandler() {
            @Override
            public void getCurRes(int subW, int subH, int maxW, int maxH)
            {
                Log.i("getCurRes", subW + " " + subH + " max:" + maxW + " " + maxH);

                // Frame-rate options apply only when the maximum area is at most 12,000,000
                // pixels: 3840*2160 gives 8,294,400 and passes, while 4096*3072 gives 12,582,912
                // and hides the row.
                if (maxW * maxH <= 12000000 &&
                        CameraSearcher.INSTANCE.getSelectedCamera() != null &&
                        CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowFrameRateSetting())
                {
                    // Integer division checks for a 16:9 sub stream: 1920/16 = 120 and 1080/9 =
                    // 120 match, while 640/16 = 40 and 480/9 = 53 do not.
                    if (subW / 16 == subH / 9)
                    {
                        // The row is set up only when it is hidden, so later callbacks do not
                        // override a choice the user already made; p60 is preselected and stored
                        // only when the sub stream is exactly 1920x1080.
                        if (more_resolution_setting.getVisibility() == View.GONE)
                        {
                            ETGlobal.runOnMainThreadSure(new Runnable() {
                                @Override
                                public void run()
                                {
                                    more_resolution_setting.setVisibility(View.VISIBLE);
                                    boolean support1080P60 = subW == 1920 && subH == 1080;
                                    int res = support1080P60 ? R.id.p60 : R.id.p30;
                                    is19201080P60.check(res);

                                    ETGlobal.use1080P60HZ = support1080P60;
                                    mSave.edit().putBoolean("com.talranex.1080p.60hz", ETGlobal.use1080P60HZ).apply();
                                }
                            });
                        }
                    }
                } else
                {
                    ETGlobal.runOnMainThreadSure(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            more_resolution_setting.setVisibility(View.GONE);
                        }
                    });
                }

                Log.i("SerialNo", "getCurRes " + CameraSearcher.INSTANCE.getSelectedCamera() + " " +
                        CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting() + " " +
                        qrCodeResult.isMultiLive()
                );

                // The HDMI row is shown only when the camera offers HDMI settings, the row is
                // still hidden, multi-live is off, and the serial-number lookup in chCamera
                // reports that HDMI should be shown.
                if (CameraSearcher.INSTANCE.getSelectedCamera() != null && CameraSearcher.INSTANCE.getSelectedCamera().getCameraType().getShowHDMISetting()
                        && hdmiResolutionRow.getVisibility() == View.GONE && !qrCodeResult.isMultiLive())
                {
                    Log.i("SerialNo", chCamera.toString());
                    chCamera.getSN(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (chCamera.getShouldShowHDMI())
                            {
                                ETGlobal.runOnMainThreadSure(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hdmiResolutionRow.setVisibility(View.VISIBLE);
                                    }
                                });

                            } else
                            {
                                Log.i("SerialNo", "not show");
                            }
                        }
                    });
                } else
                {
                    Log.i("SerialNo", "not get sn");
                }

            }
        });
    }

    /**
     * Reads the current HDMI output index from the camera and shows its label from
     * HttpProtocol.HDMI_RESOLUTION_LIST; an index at or beyond the list size leaves the text
     * unchanged. The row's click listener is replaced on each reply, so the dialog always opens
     * with the most recently read index.
     */
    private void getHDMIResolution()
    {
        // 获取HDMI分辨率
        chCamera.getHDMIResolution(new CHCamera.IrisCallback() {
            @Override
            public void handlePanAndTilt(final int res, int priority)
            {
                ETGlobal.runOnMainThreadSure(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (res < HttpProtocol.HDMI_RESOLUTION_LIST.size())
                        {
                            hdmiResolutionTextView.setText(HttpProtocol.HDMI_RESOLUTION_LIST.get(res));
                        }

                        hdmiResolutionRow.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                showHDMIResolutionDialog(res);
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Opens the HDMI choice dialog at the current index; choosing the same index does nothing.
     * Otherwise the new index is sent and, when the camera replies, getHDMIResolution runs again
     * so the label and the stored index match the camera.
     */
    private void showHDMIResolutionDialog(final int res)
    {
        // 设置hdmi分辨率
        HDMIResolutionDialog.Companion.makeText(this, res, new HDMIResolutionDialog.OnOk()
        {
            @Override
            public void onOk(int index)
            {
                if (res != index)
                {
                    if (chCamera != null)
                    {
                        chCamera.setHDMIResolution(index, new CHCamera.IrisCallback()
                        {
                            @Override
                            public void handlePanAndTilt(int res, int priority)
                            {
                                getHDMIResolution();
                            }
                        });
                    }

                }
            }
        });
    }

    /**
     * Builds the export QR code on a worker thread once permissions are granted. Without a
     * selected camera, a saved QR result is reused; with a camera, a new result is built from the
     * current Wi-Fi SSID and the camera's type and IP.
     */
    private void generateQRCode()
    {
        Action action = new Action<List<String>>() {
            @Override
            public void onAction(List<String> permissions)
            {

                ThreadManager.getCache().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();

                        String qrCode = mSave.getString("com.talranex.qr_code_result", "");
                        if (camera == null)
                        {
                            // 无设备时使用已保存的qrcode
                            if (!TextUtils.isEmpty(qrCode))
                            {
                                QRCodeResult qrCodeResult = new QRCodeResult(qrCode);
                                String ssid = WifiUtils.getCurrentWiFiSSID(MoreActivity.this);
                                // The saved code is reused when the phone is still on the router
                                // SSID saved with it, or when the current SSID does not look like
                                // a camera hotspot; in every other case the user is asked to
                                // select a camera first.
                                if (qrCodeResult.routerSSID.contentEquals(ssid) || !isCorrectSSID(ssid))
                                {
                                    // routerSSID和当前wifi一致或者当前连接wifi名称不合法，可执行生成二维码操作
                                    generateQRCodeBitmap(qrCodeResult.routerSSID, qrCode);
                                    return;
                                }

                            }

                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showToast(R.string.str_select_camera_first);
                                }
                            });

                        } else
                        {
                            QRCodeResult qrCodeResult = new QRCodeResult("");
                            String ssid = WifiUtils.getCurrentWiFiSSID(MoreActivity.this);
                            // SSID reading can return a transient value, so it is read one more
                            // time before the export fails with a toast.
                            if (!isCorrectSSID(ssid))
                            {
                                // retry once
                                ssid = WifiUtils.getCurrentWiFiSSID(MoreActivity.this);
                            }

                            Log.i("QRCode", "ssid: " + ssid);
                            if (!isCorrectSSID(ssid))
                            {
                                // error
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showToast(R.string.show_photo_export_fail);
                                    }
                                });
                                return;
                            }

                            // On a camera hotspot the same SSID serves as both router and camera
                            // network, and both passwords take the common default value.
                            qrCodeResult.routerSSID = ssid;
                            qrCodeResult.camSSID = ssid;
                            // 通用默认密码
                            qrCodeResult.camPWD = "12345678";
                            qrCodeResult.routerPWD = "12345678";
                            qrCodeResult.camType = camera.getCameraType().getQrCode();
                            qrCodeResult.camIP = camera.getCameraIP();

                            generateQRCodeBitmap(qrCodeResult.routerSSID, qrCodeResult.toSimpleFormatAndCaserEncry());
                        }
                    }
                });

            }
        };

        // Android 13 and later need the nearby Wi-Fi devices permission to read the SSID; older
        // versions ask only for fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Android 13及更新版本必须赋予NEARBY_WIFI_DEVICES权限才能获取ssid名
            requestPermission(action, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION);

        } else
        {
            requestPermission(action, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    /**
     * Accepts an SSID only if it begins with one of the fixed camera-hotspot prefixes; startsWith
     * is case-sensitive, so an SSID differing only in letter case is rejected.
     */
    private boolean isCorrectSSID(String ssid)
    {
         return ssid.startsWith("WiFiCamera_5G_")
                 || ssid.startsWith("WiFi6Camera_")
                 || ssid.startsWith("WiFi5Camera_")
                 || ssid.startsWith("KoPa5_")
                 || ssid.startsWith("KoPa6_")
                 || ssid.startsWith("KoPaM")
                 || ssid.startsWith("ViMatrix_5G")
                 || ssid.startsWith("WiFi5");
    }

    /**
     * Not cancelable by tapping outside, so the user must choose OK or Cancel. OK stores the typed
     * router password and renders the QR code on a worker thread, which generateQRCodeBitmap
     * requires because it calls runOnUiThread itself.
     */
    public void showDialogToInputWiFiPassword(final QRCodeResult qrCodeResult, String ssid)
    {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.dialog_one_input, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        //edit box
        final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

        userInput.setInputType(InputType.TYPE_CLASS_TEXT);

        // Default 12345678
        userInput.setText("12345678");
        // Places the cursor at position 8, the end of the eight-character default, so the user can
        // delete or append to it directly.
        userInput.setSelection(8);

        TextView textViewInDialog = (TextView) promptsView.findViewById(R.id.textViewInDialog);

        // set dialog message
        alertDialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {

                        qrCodeResult.routerPWD = userInput.getText().toString();
                        ThreadManager.getCache().execute(new Runnable() {
                            @Override
                            public void run()
                            {
                                generateQRCodeBitmap(qrCodeResult.routerSSID, qrCodeResult.toSimpleFormatAndCaserEncry());
                            }
                        });
                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * Draws a 300x300 QR code on a white canvas 400 pixels high, with the SSID text centred below
     * it. The width is the larger of 400 and the text width plus 20: a 500-pixel-wide SSID gives
     * 520, the QR code is drawn at x = (520-300)/2 = 110, y = 25, and the text baseline sits at y
     * = 370.
     */
    private void generateQRCodeBitmap(String ssid, String qrString)
    {

        TextPaint textPaint = new TextPaint(0);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(35);
        float textWidth = textPaint.measureText(ssid);

        final int defaultWidth = 400;
        int realWidth = (int) Math.max(defaultWidth, textWidth + 20);

        Bitmap qrBitmap = QRCodeUtil.createQRCodeBitmap(qrString, 300, 300);


        Bitmap newBmp = Bitmap.createBitmap(realWidth, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(qrBitmap, (realWidth - 300) / 2, 25, null);
        // 显示ssid, 让用户更好地明确该二维码是用于哪个摄像头的
        canvas.drawText(ssid, (realWidth - textWidth) / 2, 400 - 30, textPaint);

        // mkdirs creates the qrcodes folder under the app path when it is missing; when the folder
        // already exists the call has no effect, and the file is then saved with the SSID as its
        // name.
        File dir = new File(ETGlobal.appPath() + File.separator + "qrcodes");
        dir.mkdirs();

        final String saveQRCode = FileManager.saveBitmap(dir, newBmp, ssid);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // show qrcode bitmap to user
                QRCodeDialog.makeText(MoreActivity.this, saveQRCode);
            }
        });

        // The QR bitmap is only an intermediate image copied onto the canvas, so it is recycled
        // once the composed image has been saved.
        qrBitmap.recycle();
    }

    /**
     * Always refreshes the app version label from the installed version, then updates the firmware
     * label with the given camera firmware string, which may be null or empty.
     */
    protected void setVersionCode(String versionCodeStr)
    {
        String versionCode = "" + ETVersion.getCurrentVersionName(this);
        txVersion.setText(getString(R.string.version) + "  " + versionCode);

        Log.i("CameraSearcher", "setVersionCode:" + versionCodeStr);
        setFWVersion(versionCodeStr);
    }

    /**
     * Shared wiring for the numeric fields: shows the current value, hides the keyboard on Done,
     * and restarts the 800 ms delay for the given runnable on every edit. The runnable must be the
     * field's single stored instance, because removeCallbacks matches by identity.
     */
    void initEditText(int value, final Runnable runnable, EditText editText)
    {
        editText.setText(String.valueOf(value));
        final EditText finalEditText = editText;
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
            {
                boolean handled = false;
                if (i == EditorInfo.IME_ACTION_DONE)
                {
                    InputMethodManager imm = (InputMethodManager) MoreActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(finalEditText.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                mHandler.removeCallbacks(runnable);
                mHandler.postDelayed(runnable, 800);
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    /**
     * Read-modify-write: it first requests the full video settings (reply 1), changes only
     * HlcStrength to 1 or 0, and sends the whole body back, so the other settings keep their
     * current camera values. The set reply comes back as 2, which the switch ignores.
     */
    void setStrongLightSuppression(final boolean on)
    {
        //强光抑制
        Handler setHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        String result = (String) msg.obj;
                        Type setVideoType = new TypeToken<BaseParam<String, CWJSONSetVideo>>()
                        {
                        }.getType();
                        BaseParam<String, CWJSONSetVideo> param = BaseParam.gson.fromJson(result, setVideoType);

                        if (on)
                        {
                            param.body.HlcStrength = 1;
                        } else
                        {
                            param.body.HlcStrength = 0;
                        }
                        cmdR(Protocol.CWJSONSetVideo(param.body), this, 2);
                        break;
                    default:
                        break;
                }

            }
        };

        cmdR(Protocol.CWJSONGetVideo(), setHandler, 1);

    }

    /**
     * The same read-modify-write sequence as setStrongLightSuppression, except that only
     * DefogStrength is changed before the settings are sent back.
     */
    void setClairvoyanceFog(final boolean on)
    {
        //透雾

        Handler setHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        String result = (String) msg.obj;
                        Type setVideoType = new TypeToken<BaseParam<String, CWJSONSetVideo>>()
                        {
                        }.getType();
                        BaseParam<String, CWJSONSetVideo> param = BaseParam.gson.fromJson(result, setVideoType);

                        if (on)
                        {
                            param.body.DefogStrength = 1;
                        } else
                        {
                            param.body.DefogStrength = 0;
                        }
                        cmdR(Protocol.CWJSONSetVideo(param.body), this, 2);
                        break;
                    default:
                        break;
                }

            }
        };

        cmdR(Protocol.CWJSONGetVideo(), setHandler, 1);

    }


    /**
     * Only the back and legal-notice rows are wired here; the camera and work-mode rows get this
     * listener in init, and only in Lab builds.
     */
    @Override
    public void setListener()
    {
        //返回
        TableRow back = (TableRow) findViewById(R.id.more_page_back);
        back.setOnClickListener(this);

        TableRow legalNotice = (TableRow) findViewById(R.id.more_page_legal_notice);
        legalNotice.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        Log.i(TAG, "on touch " + v.getId());
        switch (v.getId())
        {
            case R.id.more_page_back:
                this.finish();
                break;
            case R.id.more_page_legal_notice:
                LegalNoticeDialog.Companion.makeText(this);
                break;
            case R.id.more_select_camera:
                // 获取选择摄像机
                Log.i(TAG, "on touch");
                // The dialog receives the current camera name, or null when none is selected,
                // together with the current discovered list.
                String cameraName = null;
                if (CameraSearcher.INSTANCE.getSelectedCamera() != null)
                {
                    cameraName = CameraSearcher.INSTANCE.getSelectedCamera().getCameraName();
                }
                SearchCameraDialog.Companion.makeText(this, cameraName, CameraSearcher.INSTANCE.getCameraListLiveData().getValue(), new SearchCameraDialog.OnOk()
                {
                    @Override
                    public void onOk(CameraSearcher.Camera camera)
                    {
                        // 选择设备之后更新页面上ui
                        currentCameraTextView.setText(camera.getCameraName());
                        CameraSearcher.INSTANCE.setSelectedCamera(camera);


                        //选择设备点亮qr
                        mExportToQRCode.setAlpha(1f);

                        // Choosing a non-HTTP camera turns HTTP mode off; choosing an HTTP camera
                        // leaves the global HTTP flag as it was.
                        if (!camera.getCameraType().isHttpCamera())
                        {
                            ETGlobal.setIsHttp(false);
                        }
                    }
                });
                break;
            // Changing the work mode restarts the camera. After 100 ms a notice is shown; 25000 ms
            // later it is dismissed and the work mode and firmware are read again, roughly 25.1 s
            // after the choice. Choosing the current mode does nothing.
            case R.id.more_work_mode:
                MicroscopeTypeDialog.Companion.makeText(this, httpCamera.getWorkMode(), new MicroscopeTypeDialog.OnOk()
                {
                    @Override
                    public void onOk(int index)
                    {
                        // 设置后相机重启，弹窗提示，之后重新获取工作模式和固件版本
                        if (index == httpCamera.getWorkMode())
                        {
                            return;
                        }

                        httpCamera.setWorkModeBy(index);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run()
                            {
                                final MAlertDialog alertDialog = MAlertDialog.makeText(MoreActivity.this, getString(R.string.setting_success_wait_for_camera_reboot), "OK");

                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // 关闭弹窗
                                        if (alertDialog != null && alertDialog.isShowing())
                                        {
                                            alertDialog.dismiss();
                                        }

                                        httpCamera.getWorkModeFromCam(true);
                                        httpCamera.getFWVersion();
                                    }

                                }, 25000);
                            }
                        }, 100);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes this screen's "MoreActivity" registration from the service model; any exception
        // is printed and does not stop the rest of the teardown.
        super.onDestroy();

        // 清除SysSetModel中的MoreActivity
        try
        {
            ((SysSetModel) DomainModel.getInstance().getServiceModel(1))
                    .unregister("MoreActivity");
        } catch (Exception e)
        {
            e.printStackTrace();
        }


        EventBus.getDefault().unregister(this);

        // Clears everything pending on handler, including the 25-second work-mode refresh, so it
        // cannot run after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    void OnNetWorkChange(Boolean status)
    {
        // Only a lost connection acts: message 100 redraws the app version and shows the firmware
        // stored in MainMenu.strFW.
        if (!status)
        {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * Main-thread messages: 5 closes the screen, 100 restores the version labels, and
     * MJ_CAMERA_GET_DEVICE_INFO carries the firmware string from the MJCamera started in
     * getFWVersion1; a null payload is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 5:
                    finish();
                    break;
                case 100:
                    txVersion.setText(getString(R.string.version) + " " + ETVersion.getCurrentVersionName(MoreActivity.this));
                    setFWVersion(MainMenu.strFW);
                    break;
                case MJCamera.MJ_CAMERA_GET_DEVICE_INFO:
                    if (msg.obj != null)
                    {
                        Log.i("CameraSearcher", "MJ_CAMERA_GET_DEVICE_INFO");
                        setVersionCode((String)msg.obj);
                    }

                default:
                    break;
            }
        }
    };

    /**
     * Receives the debounced field codes and, for each, reads the field's current text, stores it
     * in ETGlobal and persists it. Numeric parse failures, for example an empty field or "12a",
     * are dropped, so the previous value stays both in ETGlobal and in storage.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (SERVER_IP == msg.what)
            {
                String serverIP = debugServerIP.getText().toString();
                ETGlobal.debugServerIP = serverIP;
                mSave.edit().putString("DebugModeServerIP", serverIP).apply();

            } else if (FULL_URL == msg.what)
            {
                String ftpURL = debugFullUrl.getText().toString();
                ETGlobal.debugModeFullUrl = ftpURL;
                mSave.edit().putString("DebugModeFullUrl", ftpURL).apply();

            } else if (UPDATE_URL == msg.what)
            {
                String ftpURL = updateURL.getText().toString();
                ETGlobal.updateURL = ftpURL;
                mSave.edit().putString("DebugUpdateURL", ftpURL).apply();

            } else if (FPS == msg.what)
            {
                // fps
                int fps = -1;
                try
                {
                    fps = Integer.valueOf(fpsEditText.getText().toString());
                    ETGlobal.fpsRate = fps;
                    // 将修改的fps保存到文件中
                    mSave.edit().putInt("com.talranex.fps", fps).apply();

                } catch (NumberFormatException e)
                {
                }
            } else if (BIT_RATE == msg.what)
            {
                // bit rate
                int bitRate = -1;
                try
                {
                    bitRate = Integer.valueOf(bitRateEditText.getText().toString());
                    ETGlobal.bitRate = bitRate;
                    // 将修改的bit rate保存到文件中
                    mSave.edit().putInt("com.talranex.bitrate", bitRate).apply();

                } catch (NumberFormatException e)
                {
                }
            } else if (GOP == msg.what)
            {
                int gop = -1;
                try
                {
                    gop = Integer.valueOf(gopEditText.getText().toString());
                    ETGlobal.gopInterval = gop;
                    // 将修改的gop保存到文件中
                    mSave.edit().putInt("com.talranex.gop", gop).apply();

                } catch (NumberFormatException e)
                {
                }
            } else if (SW_ENCODE_SPEED == msg.what)
            {
                // 软编码速率
                int swEncodeSpeed = -1;

                try
                {
                    swEncodeSpeed = Integer.valueOf(swEncodeSpeedEditText.getText().toString());
                    ETGlobal.swEncodeSpeed = swEncodeSpeed;
                    mSave.edit().putInt("com.talranex.sw_encode_speed", swEncodeSpeed).apply();

                } catch (NumberFormatException e)
                {
                }
            } else if (CAMERA_IP == msg.what)
            {
                // A non-empty camera IP is written to the QR result, to preferences and to the
                // shared CameraSetting, then broadcast as EventBus message 9016 with the IP as its
                // payload; an empty field changes nothing.
                try
                {
                    String cameraIP = cameraIPEditText.getText().toString();
                    if (!TextUtils.isEmpty(cameraIP))
                    {
                        qrCodeResult.camIP = cameraIP;
                        qrCodeResult.saveToSharePreference(mSave);

                        CameraSetting.getShareInstance().setCamreaIP(cameraIP);
                        CameraSetting.getShareInstance().save();

                        Message message = new Message();
                        message.obj = qrCodeResult.camIP;
                        message.what = 9016;

                        EventBus.getDefault().post(message);
                    }
                } catch (Exception e)
                {
                }

            } else if (CAMERA_SSID == msg.what)
            {
                // The SSID path mirrors the IP path: the value is stored in the same three places
                // and broadcast as message 9015 with the SSID; an empty field changes nothing.
                try
                {
                    String cameraSSID = cameraSSIDEditText.getText().toString();
                    if (!TextUtils.isEmpty(cameraSSID))
                    {
                        qrCodeResult.camSSID = cameraSSIDEditText.getText().toString();
                        CameraSetting.getShareInstance().setCamreaSSID(cameraSSID);
                        CameraSetting.getShareInstance().save();

                        qrCodeResult.saveToSharePreference(mSave);
                        Message message = new Message();
                        message.obj = qrCodeResult.camSSID;
                        message.what = 9015;

                        EventBus.getDefault().post(message);
                    }
                } catch (Exception e)
                {
                }

            }
        }
    };

    /**
     * Each runnable only sends its message code to mHandler. They are kept as fields so every text
     * watcher cancels and re-posts the same instance.
     */
    private Runnable mServerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(SERVER_IP);
        }
    };

    private Runnable mFullURLRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(FULL_URL);
        }
    };

    private Runnable mUpdateURLRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(UPDATE_URL);
        }
    };

    private Runnable mBitRageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(BIT_RATE);
        }
    };

    private Runnable mFPSRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(FPS);
        }
    };

    private Runnable mGOPRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(GOP);
        }
    };

    private Runnable mSWEncodeSpeedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(SW_ENCODE_SPEED);
        }
    };

    private Runnable mCameraIPRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(CAMERA_IP);
        }
    };

    private Runnable mCameraSSIDRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mHandler.sendEmptyMessage(CAMERA_SSID);
        }
    };

    /**
     * toString returns Name, so an ArrayAdapter holding these beans shows the name as each item's
     * text.
     */
    public static class BaseBean
    {
        public int Id;
        public String Name;

        @Override
        public String toString()
        {
            return Name;
        }
    }

    /**
     * Parses a device-info reply whose "body" object must contain DeviceName, SoftWareVersion and
     * DeviceID. If any key is missing, getString throws before the labels are touched, so the
     * exception is printed and the labels keep their old text.
     */
    private void handleQueryJson(String data) {
        Log.d(LOG_TAG, "---->>>> handleQueryJson() <<<<----");
        try {
            JSONObject jsonObject = new JSONObject(data);

            JSONObject obj = jsonObject.getJSONObject("body");
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> body = " + obj);
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> DeviceName = " + obj.getString("DeviceName"));
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> SoftWareVersion = " + obj.getString("SoftWareVersion"));
            Log.d(LOG_TAG, "---->>>> handleQueryJson() -> DeviceID = " + obj.getString("DeviceID"));

            txVersion.setText(getString(R.string.version) + " " + ETVersion.getCurrentVersionName(MoreActivity.this));
            setFWVersion(obj.getString("SoftWareVersion"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Composes the firmware label on the main thread: title "1.2" with Wi-Fi firmware "3.4" gives
     * "1.2(3.4)", an empty title with "3.4" gives "(3.4)", and when both are empty twelve spaces
     * keep the label's width.
     */
    private void setFWVersion(String title)
    {
        ETGlobal.runOnMainThreadSure(new Runnable()
        {
            @Override
            public void run()
            {
                String without = title != null && !title.isEmpty() ? title : "";
                String wifiFW = !wifiFWVersion.isEmpty() ? "(" + wifiFWVersion + ")" : "";
                String fw = without.isEmpty() && wifiFW.isEmpty() ? "            " : without + wifiFW;

                Log.i("CameraSearcher", "setFWVersion:" + without);

                txFWVersion.setText(getString(R.string.fw_version) + " " + fw);
            }
        });
    }

    /**
     * Chooses the firmware source: in HTTP mode the cached MainMenu.strFW, for CH IPC cameras the
     * camera's own version, and otherwise an MJCamera at the intent's "RTSPIP" address, whose
     * reply reaches handler. The second device-info request on CHCamera is always sent, and the
     * return value is always empty.
     */
    public String getFWVersion1()
    {
        CameraSearcher.Camera camera = CameraSearcher.INSTANCE.getSelectedCamera();
        if (ETGlobal.isHttp())
        {
            setVersionCode(MainMenu.strFW);
            Log.i("CameraSearcher", "setVersionCode(MainMenu.strFW)");
        } else if (camera != null && camera.getCameraType() != null && camera.getCameraType().isCHIPCCamera())
        {
            setVersionCode(camera.getCameraFWVersion());

        } else
        {
            // MJCamera
            Intent intent = getIntent();

            MJCamera fSCamera = new MJCamera(intent.getStringExtra("RTSPIP"), handler);
            fSCamera.getDeviceInfo();
        }

        CHCamera.Companion.getDeviceInfo2();
        return "";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg)
    {
        Log.i("CameraSearcher", "onEventMainThread " + msg.what);
        // Message 9051 refreshes the camera display, but only where the camera label exists, which
        // is Lab builds.
        if (msg.what == 9051)
        {
            if (currentCameraTextView != null)
            {
                updateSelectedCamera();
            }
        } else if (msg.what == MJCamera.MJ_CAMERA_GET_DEVICE_INFO)
        {
            // Here the MJ_CAMERA_GET_DEVICE_INFO payload is kept as the Wi-Fi firmware and shown
            // in parentheses, whereas the same code arriving through handler sets the main
            // firmware text.
            wifiFWVersion = (String) msg.obj;
            if (CameraSearcher.INSTANCE.getSelectedCamera() != null)
            {
                setVersionCode(CameraSearcher.INSTANCE.getSelectedCamera().getCameraFWVersion());
            } else {
                setVersionCode("");
            }
        }
    }

    /**
     * Reports the screen as finished only once it has been destroyed, not while it is merely
     * finishing.
     */
    @Override
    public boolean isFinished()
    {
        return isDestroyed();
    }

    /**
     * First step of the HTTP camera chain: shows the work mode, then requests the slice mode,
     * whose completion calls getSliceModeDone and, from there, the firmware label update. Modes 0
     * to 9 map to string resources; any other value leaves the label unchanged.
     */
    @Override
    public void getWorkModeDone()
    {
        ETGlobal.runOnMainThreadSure(new Runnable() {
            @Override
            public void run()
            {
                int resId = -1;
                switch (httpCamera.getWorkMode())
                {
                    case 0:
                        resId = R.string.stereo_microscope_embded;

                        break;
                    case 1:
                        resId = R.string.olympus_cx_series_emded;
                        break;
                    case 2:
                        resId = R.string.nikon_e_series_embded;
                        break;

                    case 3:
                        resId = R.string.stereo_microscope_c_mount;
                        break;

                    case 4:
                        resId = R.string.olympus_cx_series_c_mount;
                        break;
                    case 5:
                        resId = R.string.nikon_e_series_c_mount;
                        break;

                    case 6:
                        resId = R.string.stereo_microscope_c_mount_cx_bf_rd_gd;
                        break;
                    case 7:
                        resId = R.string.stereo_microscope_c_mount_cx_bf_gn;
                        break;
                    case 8:
                        resId = R.string.stereo_microscope_c_mount_cx_df;
                        break;
                    case 9:
                        resId = R.string.leica_dm_embeded_camera;
                        break;
                }

                if (resId != -1)
                {
                    workModeTextView.setText(resId);
                }
            }
        });

        httpCamera.getSliceModeFromCam(true);
    }

    @Override
    public void getSliceModeDone()
    {
        getFWVersionDone();
    }

    /**
     * With a slice mode, camera firmware "V1", slice "2" and Wi-Fi firmware "W3" give "V1_2/W3";
     * without one they give "V1/W3". setFWVersion then adds wifiFWVersion in parentheses when that
     * field is set.
     */
    @Override
    public void getFWVersionDone()
    {
        // sliceMode直接附加在FW后
        String fw = httpCamera.hasSliceMode() ? String.format("%s_%s/%s", httpCamera.getCameraFWVersion(), httpCamera.getSliceMode(), httpCamera.getWifiFWVersion()) :
                String.format("%s/%s", httpCamera.getCameraFWVersion(), httpCamera.getWifiFWVersion());
        setFWVersion(fw);
    }

    /**
     * The delegate callbacks from here on do nothing on this screen, which reacts only to work
     * mode, slice mode and firmware results.
     */
    @Override
    public void showSliceMode(boolean show)
    {

    }

    @Override
    public void hideMicrotypeAndImageQuality()
    {

    }

    @Override
    public void refreshVideoParamViewOnMain()
    {

    }

    @Override
    public void setLightSourceToView(final int value)
    {
    }

    @Override
    public void setMicroscopeTypeToView(int value)
    {

    }

    @Override
    public void setEnhanceImageQualityToView(boolean param)
    {

    }

    @Override
    public void setCanShowEnhanceImageQuality(boolean param)
    {

    }

    @Override
    public void setCameraParamLocking(boolean isLock)
    {
    }

    @Override
    public void setCameraParamLockingTemp(boolean isLock)
    {
    }

    @Override
    public void refreshVideoResViewOnMain()
    {

    }

    /**
     * Returns null; this screen passes no preferences to the HTTP camera through the delegate.
     */
    @Override
    public SharedPreferences sharePreference()
    {
        return null;
    }

    @Override
    public RightDip indexOf(String string)
    {
        return null;
    }

    @Override
    public void validateCameraFailed()
    {

    }

    @Override
    public void setTopOffset(int offset)
    {

    }

    @Override
    public void httpFailed()
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from location settings retries the export whatever the result code was, so
        // permissions are requested again and the SSID is read again.
        if (requestCode == GPS_REQUEST_CODE)
        {
            generateQRCode();
        }
    }

    /**
     * Left empty because init already looks up every view it uses.
     */
    @Override
    public void findView()
    {
    }
}
