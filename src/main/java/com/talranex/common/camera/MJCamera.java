/*
 * Controls a network camera through HTTP GET requests to its CGI and ASP endpoints. Image settings
 * are kept in fields inherited from Camera and copied into the LeftSetting entries of the shared
 * ETGlobal.items list. Reads go through getCGI or hand-built calls on one static OkHttp client;
 * replies arrive on OkHttp threads, are parsed from key=value lines into those fields, and are
 * announced by posting MJ_* codes to the Handler given to the constructor. Writes first store the
 * value in the inherited field and then send a set request built by buildRequest, which appends
 * the login parameters. A UDPBroadcastClient created during construction handles validation and is
 * closed by close().
 */
package com.talranex.common.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.network.wifi.MyOkHttpRetryInterceptor;
import com.talranex.common.network.wifi.UDPBroadcastClient;
import com.talranex.common.tools.ETVersion;
import com.talranex.model.data.LeftSetting;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

public class MJCamera extends Camera implements UDPBroadcastClient.UDPBroadcastClientHandler{

    /**
     * Background task that copies a URL into a file using a plain URLConnection. It then posts
     * MJ_DOWNLOAD_FINISH, or MJ_DOWNLOAD_FAIL on any exception, to the outer camera's mHander with
     * downloadPath as obj. As a non-static inner class it reaches mHander through the enclosing
     * MJCamera, so that handler must already be set when run executes. Both fields must be
     * assigned before the task is started.
     */
    class DownloadThread implements  Runnable{
        public String downloadUrl="";
        public String downloadPath="";
        @Override
        public void run() {
            try{
                // download blocks this thread until the whole body has been written, so the finish
                // message is posted only once the file is complete.
                download(downloadUrl, downloadPath);
                Message m = mHander.obtainMessage();
                m.what = MJ_DOWNLOAD_FINISH;
                m.obj = downloadPath;
                mHander.sendMessage(m);
            }catch (Exception e){
                Message m = mHander.obtainMessage();
                m.what = MJ_DOWNLOAD_FAIL;
                m.obj = downloadPath;
                mHander.sendMessage(m);
                e.printStackTrace();
            }
        }

        /**
         * Streams the response body into path in 1024-byte chunks. The finally block closes the
         * file if it was opened and always closes the input, so a failure to create the file still
         * releases the connection stream before the exception reaches run.
         */
        private void download(String url,String path) throws Exception {
            Log.i(TAG, "download url " + url);
            URL myurl = new URL(url);
            URLConnection connection = myurl.openConnection();
            InputStream in = connection.getInputStream();
            // 输出的文件流
            byte[] buffer = new byte[1024];
            OutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                int ch = 0;
                // read returns the number of bytes actually filled, which can be fewer than the
                // buffer holds on the last chunk, so only ch bytes are written on each pass.
                while ((ch = in.read(buffer)) != -1) {
                    fos.write(buffer, 0, ch);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
                in.close();
            }
        }
    }

    /**
     * Names of CGI endpoints and of keys in the camera's key=value replies. These strings must
     * match the camera's text exactly, because replies are matched with exact switch cases and
     * contentEquals comparisons.
     */
    public static final String RESTART_CGI = "restart_cgi";
    public static final String VIDEO_CODING_CGI = "mainresolution_cgi";
    public static final String VIDEOCODING_CGI = "videocoding_cgi";
    public static final String VIDEOCODING_ASP = "videocoding.asp";
    public static final String BRIGHTNESS_STRING   = "Brightness";
    public static final String CONTRAST_STRING     = "Contrast";
    public static final String CHROMA_STRING       = "Chroma";
    public static final String GAIN_STRING         = "Gain";
    public static final String SATURATION_STRING   = "Saturation";
    public static final String GAMMA_STRING        = "Gamma";
    public static final String ACUTANCE_STRING     = "Acutance";
    public static final String AWBRED_STRING       = "AwbRed";
    public static final String AWBRED_SMALL        = "AwbRedS";
    public static final String AWBGREEN_STRING     = "AwbGreen";
    public static final String AWBGREEN_SMALL      = "AwbGreenS";
    public static final String AWBBLUE_STRING      = "AwbBlue";
    public static final String AWBBLUE_SMALL       = "AwbBlueS";
    public static final String AUTOEXP_STRING      = "AutoExp";
    /**
     * setCameraParam accepts EXPTIME_SMALL as an item key alongside EXPTIME_STRING and
     * AUTOEXP_STRING, and all three send the exposure index.
     */
    public static final String EXPTIME_STRING      = "ExpTime";
    public static final String EXPTIME_SMALL      = "ExpTimeS";
    public static final String SUBJECT_BRIGHTNESS_STRING = "SubjectBrightness";
    public static final String AUTOAWB_STRING      = "AutoAwb";
    /**
     * The camera reports strong light suppression under the key BLC. getCameraSetting also accepts
     * it with a leading space, and as a three-part row whose first part is BLCControl.
     */
    public static final String STRONGLIGHT_STRING  = "BLC";
    public static final String COLORTOBLACK_STRING = "ColorToBlack";
    public static final String ANTIFOG_STRING      = "AntiFog";
    public static final String POWERFREQUENCY_STRING = "PowerFrequency";

    /**
     * Keys for reported limits. readWhiteBalanceParams reads MinRed, MaxRed, MinBlue and MaxBlue
     * as string literals with the same text as these constants.
     */
    public static final String MAX_BRIGHTNESS = "MaxBrightness";
    public static final String MAX_CONTRAST = "MaxContrast";
    public static final String MAX_CHROMA = "MaxChroma";
    public static final String MAX_SATURATION = "MaxSaturation";
    public static final String MAX_GAMMA = "MaxGamma";
    public static final String MAX_ACUTANCE = "MaxAcutance";
    public static final String MAX_SUBJECT_BRIGHTNESS = "MaxSubjectBrightness";
    public static final String MINRED = "MinRed";
    public static final String MAXRED = "MaxRed";
    public static final String MINBLUE = "MinBlue";
    public static final String MAXBLUE = "MaxBlue";

    public static final String ALL_VIDEO_PARAM_CGI = "allvideoparam_cgi";
    public static final String EXPPARAM_CGI = "expparam_cgi";
    public static final String IRIS = "Iris";
    public static final String IRIS_CGI = "iris_cgi";
    public static final String AWBPARAM_CGI = "awbparam_cgi";
    public static final String CAMERASETTING_CGI = "camerasetting_cgi";
    public static final String VIDEOPARAMETER_CGI = "videoparameter_cgi";
    public static final String SUBSTREAM_CGI = "substream_cgi";
    public static final String PROPERTYINFO_CGI = "propertyinfo_cgi";
    public static final String RESET_PARAM_CGI = "resetparam_cgi";
    public static final String FLIP_CONTROL = "FlipControl";
    public static final String FLIPR_CONTROL = "FliprControl";
    public static final String MIRROR_CONTROL = "MirrorControl";
    public static final String PAN = "Pan";
    public static final String TILT = "Tilt";
    public static final String TILE = "Tile";
    public static final String RESOLUTION1 = "Resolution1";
    public static final String CHANNEL = "channel";
    public static final String BMP_CGI = "bmp_cgi";

    /**
     * Handler message codes for both download paths. Each carries the target file path in obj.
     */
    public static final int MJ_DOWNLOAD_FAIL = 15;
    public static final int MJ_DOWNLOAD_FINISH = 16;

    /**
     * One client is shared by every MJCamera and by the static getAllStreamResolution. Its
     * connection pool, its dispatcher limits and the cancelAll in close() therefore apply across
     * all instances.
     */
    public static OkHttpClient client;
    static{
        // OkHttp's built-in connection retry is switched off below, so the count and interval of
        // this interceptor are the only retry policy applied to these calls.
        MyOkHttpRetryInterceptor retryInterceptor = new MyOkHttpRetryInterceptor.Builder()
                .executionCount(3)//设置重试次数
                .retryInterval(1500)//设置重试时间间隔
                .build();


        client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .addInterceptor(retryInterceptor)
                .connectionPool(new ConnectionPool())
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .writeTimeout(5000, TimeUnit.MILLISECONDS)
                .build();


        // OkHttp's dispatcher allows five concurrent requests per host by default. Raising the
        // limit to 15 lets the parallel reads from getParams and the fire-and-forget setters all
        // run against the single camera host without queueing.
        client.dispatcher().setMaxRequestsPerHost(15);

    }

    /**
     * Values of the action query parameter. Every request map puts action first, and because the
     * maps are LinkedHashMaps that keep insertion order, action leads the query string.
     */
    public static final String ACTION_GET = "get";
    public static final String ACTION_SET = "set";
    public static final String ACTION = "action";

    /**
     * Created by initValidate during construction and closed by finishValidate from close().
     * validateCamera sends through it, and the outcome comes back through validateDidReceive or
     * validateDidFail.
     */
    private UDPBroadcastClient mUdpClient = null;

    String TAG = "MJCamera";

    private String mChannel = "0";//default chnanel is 0;

    /**
     * The main fields are written by getMainStreamResolution and by the instance
     * getAllStreamResolution, the max fields only by the latter, and the sub fields only by the
     * former. None is reset before a fetch, so a reply that omits an entry leaves the earlier
     * value in place.
     */
    public int mainResolutionWidth = 0;
    public int mainResolutionHeight =0;
    public int maxResolutionWidth = 0;
    public int maxResolutionHeight =0;
    public int subResolutionWidth = 0;
    public int subResolutionHeight =0;

    /**
     * Codes posted to mHander. MJ_GET_VIDEO_PARAM_FINISH is posted once for each completed video,
     * exposure, white balance or reset read, so one getParams call can deliver it three times.
     */
    public static final int MJ_GET_VIDEO_PARAM_FINISH = 150000;
    public static final int MJ_CAMERA_SETTING_FINISH = 150001;
    public static final int MJ_CAMERA_VALIDATE_FAILED = 150002;
    public static final int MJ_CAMERA_GET_DEVICE_INFO = 150003;
    public static final int MJ_CAMERA_VALIDATE_DID_RECEIVE = 150004;
    public static final int MJ_GET_VIDEO_RES_FINISH = 150005;


    /**
     * Both resolution fetches send this code with the main aspect ratio as a Float in obj. Only
     * the instance getAllStreamResolution also fills arg1, arg2 and the data bundle.
     */
    public static final int GET_MAIN_STREAM_RESOLUTION_FINISH = 544432;

    /**
     * Capability flags set by getCameraSetting when the camera reports the matching key. They
     * start false, so items built by newStrongLight, newBlack or newAntiFog before that reply
     * arrives are created hidden. Until then updateVideoParams also skips the strong light and
     * anti-fog values.
     */
    public boolean hasBLC = false;
    public boolean hasBlack = false;
    public boolean hasAntiFog = false;


    /*
   * common callback
   */
    public static class CameraCallback implements Callback{
        /**
         * Failures are only logged and handleResult is not called. A failed read from
         * getVideoParameter, getExposureTimeFromCam or getWhiteBalanceFromCam therefore posts no
         * finish message.
         */
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e("TAG_CHCAMERA",call.request().url() + " onFailure ----->" + e.toString());
        }

        /**
         * Splits the body into lines, splits each line on '=', and trims both sides. For example,
         * "Brightness=128\nContrast= 64\r" gives Brightness→128 and Contrast→64, and a repeated
         * key keeps its last value. A line without '=', an empty value such as "Gain=", and a line
         * like "a=b=c" are all dropped. The map is handed to handleResult on the OkHttp thread. An
         * unsuccessful response is closed without calling handleResult, and exceptions from
         * parsing or from handleResult are logged and swallowed.
         */
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try{
                if(response.isSuccessful()){
                    String result= response.body().string();
                    Log.i("TAG_CHCAMERA",call.request().url() + " response123 ----->" + result);
                    HashMap<String,String > dic = new HashMap<>();
                    String[] rows = result.split("\n");
                    for (String row : rows) {
                        String[] values = row.split("=");
                        if (values.length == 2) {
                            dic.put(values[0].trim(), values[1].trim());
                        }
                    }
                    handleResult(dic);
                }else{
                    Log.i("TAG_CHCAMERA",call.request().url() + " response fail ----->" + response.toString());
                    response.close();
                }
            }catch (Exception e){
                Log.i("TAG_CHCAMERA",call.request().url() + " response excetion ----->" + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * The default does nothing with the parsed map. Callers override it to copy values into
         * fields and post their own messages.
         */
        public void handleResult(HashMap<String,String> result){

        }
    }

    interface GetWhiteBalanceFromCam{
        public void getWhiteBalanceFinish();
    }

    /**
     * Receives the result of the static getAllStreamResolution on an OkHttp thread: the first
     * parsed resolution, plus the largest width and largest height seen. The largest width and
     * height can come from different entries.
     */
    public interface AllStreamResolutionHandler{
        void getCurRes(int mainWidth, int mainHeight, int maxWidth, int maxHeight);
    }

    /**
     * Stores the Handler that receives every MJ_* message. Reply handlers call obtainMessage on it
     * without a null check, so it must not be null. The static power line list is filled only on
     * the first construction, in the order whose index setPowerLine sends and getCameraSetting
     * reads back. Then the UDP validator is created.
     */
    public MJCamera(String ip, Handler handler){
        super(ip);
        mHander = handler;
        if (powerLineStringList.size() == 0) {
            powerLineStringList.add("disable");
            powerLineStringList.add("50HZ");
            powerLineStringList.add("60HZ");
        }
        // initValidate can be overridden and runs from the constructor, so an override in a
        // subclass executes before that subclass's own field initializers have run.
        initValidate();
    }

    protected void initValidate(){
        mUdpClient = new UDPBroadcastClient(this);
    }


    /**
     * Width divided by height of the main stream, or 0 while the height is still unknown. For
     * example, 1920 by 1080 gives 1.7777778.
     */
    public float mainStreamRatio(){
        return mainResolutionHeight != 0 ? (float)mainResolutionWidth/(float)mainResolutionHeight : 0;
    }

    /**
     * Cancels every queued and running call on the shared static client, including calls started
     * by other MJCamera objects; their callbacks end in onFailure, which only logs. Then the UDP
     * client is closed.
     */
    @Override
    public void close() {
        super.close();
        //interrupt all requesting
        client.dispatcher().cancelAll();
        finishValidate();
    }

    /**
     * close() calls this after the HTTP calls have been cancelled. It closes the UDP client made
     * by initValidate.
     */
    protected void finishValidate(){
        mUdpClient.close();
    }


    /**
     * Starts all reads at once without waiting for any of them. Four are HTTP requests on the
     * shared client (video parameters, exposure, white balance and camera settings),
     * getCameraPropertyMax does nothing here, and validation goes over UDP. Replies arrive in any
     * order and each posts its own code, so a receiver cannot assume every field is filled when
     * the first message comes in.
     */
    @Override
    public void getParams(){
        Log.i("TAG_COLOROS11", "mjcamera getParams");
        getVideoParameter();
        getExposureTimeFromCam();
        getWhiteBalanceFromCam();
        getCameraSetting();
        getCameraPropertyMax();
        validateCamera();
    }

    /**
     * Asks the webs/btnSettingEx endpoint for one setting's default, sending left.id as paramcmd.
     * On success it writes the value into left.mDefaultValue and left.mCurrentValue on the OkHttp
     * thread, then posts a Message with what 9014 on the default EventBus. resetParamDefault calls
     * this for items whose stored default is not positive.
     */
    public void setCameraDefualtValue(LeftSetting left) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("flag", "1000");
        params.put("paramchannel", "0");
        params.put("paramcmd", left.id);
        params.put("paramctrl", "11000");
        params.put("paramstep", "0");
        params.put("paramreserved", "0");
        params.put("UserID", "22235742");
        // The LinkedHashMap keeps these parameters in insertion order in the query string. No user
        // and pwd parameters are appended here, unlike requests built by buildRequest.
        String url = attachHttpGetParams("http://"+ip + "/webs/btnSettingEx", params);
        Log.i(TAG, "requesting " + left.mName + " default value " + url);
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    if(response.isSuccessful()){
                        String result= response.body().string();
                        // Captures the digits inside a ctrl element and allows CR or LF before the
                        // closing tag. For example, "<ctrl>2048\r\n</ctrl>" yields "2048". With no
                        // match, or with an empty element, Integer.valueOf throws
                        // NumberFormatException and the catch below logs it, leaving the item
                        // unchanged.
                        String pattern = "<ctrl>(\\d*)[\n\r]*</ctrl>";
                        Pattern r = Pattern.compile(pattern);
                        Matcher m = r.matcher(result);
                        String ctrl = null;
                        if (m.find()) {
                            ctrl = m.group(1);
                        }
                        int value = Integer.valueOf(ctrl);
                        Log.i(TAG,"setCameraDefualtValue response ----->"+ left.mKey + " " + ctrl);
                        // The three white balance keys come back on the camera's larger scale and
                        // are divided by 16 to match the slider scale, so 2048 becomes 128.
                        if (left.mKey.contentEquals(AWBBLUE_STRING) || left.mKey.contentEquals(AWBRED_STRING) || left.mKey.contentEquals(AWBGREEN_STRING)) {
                            left.mDefaultValue = bigWhiteBalanceToSmall(value);
                        } else {
                            left.mDefaultValue = value;
                        }
                        left.mCurrentValue = left.mDefaultValue;
                        Message msg = new Message();
                        msg.what = 9014;
                        EventBus.getDefault().post(msg);
                    }else{
                        Log.e(TAG,response.toString());
                        response.close();
                    }
                }catch (Exception e){
                    // An IOException is rethrown out of onResponse rather than logged here; any
                    // other exception is printed and dropped.
                    if (e instanceof  IOException) {
                        throw e;
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Walks ETGlobal.items, copying each default into the current value and the default checked
     * state into the checked state. Sliders with a positive default are gathered into one
     * videoparameter set request and stored through the super setters, which change only the base
     * field; this class's own setters would send one request per value. Items with a default of 0
     * or less get their default fetched later through setCameraDefualtValue. Toggles and strong
     * light each send their own request right away.
     */
    @Override
    public void resetParamDefault(){
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(CHANNEL, mChannel);
        // i follows the loop position, so items.get(i) is the same element as left.
        int i = 0;
        for(LeftSetting left : ETGlobal.items){
            ETGlobal.items.get(i).mCurrentValue = left.mDefaultValue;
            if(left.mKey.contentEquals(BRIGHTNESS_STRING)){
                // For example, brightness with default 128 adds Brightness=128 to the combined
                // request. With default 0 it is left out and queried from the camera instead, and
                // the mCurrentValue set above stays 0 until that reply arrives.
                if (left.mDefaultValue > 0) {
                    params.put(BRIGHTNESS_STRING, String.valueOf(left.mDefaultValue));
                    super.setBrightness(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            }else if(left.mKey.contentEquals(CONTRAST_STRING)){
                if (left.mDefaultValue > 0) {
                    params.put(CONTRAST_STRING, String.valueOf(left.mDefaultValue));
                    super.setContract(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            } else if (left.mKey.contentEquals(SATURATION_STRING)) {
                if (left.mDefaultValue > 0) {
                    params.put(SATURATION_STRING, String.valueOf(left.mDefaultValue));
                    super.setSaturation(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            } else if (left.mKey.contentEquals(GAMMA_STRING)) {
                if (left.mDefaultValue > 0) {
                    params.put(GAMMA_STRING, String.valueOf(left.mDefaultValue));
                    super.setGammma(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            } else if (left.mKey.contentEquals(ACUTANCE_STRING)) {
                if (left.mDefaultValue > 0) {
                    params.put(ACUTANCE_STRING, String.valueOf(left.mDefaultValue));
                    super.setAcutance(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            } else if (left.mKey.contentEquals(STRONGLIGHT_STRING)) {
                if (left.mDefaultValue > 0) {
                    setStrongLightSuppression(left.mDefaultValue);
                } else {
                    setCameraDefualtValue(left);
                }
            } else if (left.mKey.contentEquals(ANTIFOG_STRING)) {
                setClairvoyanceFog(left.mDefaultChecked);
            } else if (left.mKey.contentEquals(AUTOEXP_STRING)) {
                setAutoExposure(left.mDefaultChecked);
            } else if (left.mKey.contentEquals(AUTOAWB_STRING)) {
                setAutoWhiteBalance(left.mDefaultChecked);
            } else if (left.mKey.contentEquals(COLORTOBLACK_STRING)) {
                setBlack(left.mDefaultChecked);
            }
            ETGlobal.items.get(i).mIsChecked = ETGlobal.items.get(i).mDefaultChecked;
            i++;
        }
        // The request is sent even when no slider had a positive default. In that case it carries
        // only action, channel and the parameters added by buildRequest.
        sendRequest(VIDEOPARAMETER_CGI, params);
    }

    /**
     * Fetches the sysinfo page and captures the single-quoted value in its sys_ver assignment
     * line. For example, "document.outcfg_frm.sys_ver.value='V1.2';" yields V1.2, because the
     * capture stops at the first quote. The string is posted as MJ_CAMERA_GET_DEVICE_INFO in obj;
     * if the pattern is absent, nothing is posted.
     */
    @Override
    public void getDeviceInfo() {
        String pattern = "document\\.outcfg_frm\\.sys_ver\\.value='([^']*)';";
        String url = "http://"+ ip + "/sysinfo.asp?UserId=65112248";
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    if(response.isSuccessful()){
                        String result= response.body().string();
                        Pattern r = Pattern.compile(pattern);

                        // 现在创建 matcher 对象
                        Matcher m = r.matcher(result);
                        if (m.find()) {
                            final String version = m.group(1);
                            Message msg = mHander.obtainMessage();
                            msg.what = MJ_CAMERA_GET_DEVICE_INFO;
                            msg.obj = version;
                            mHander.sendMessage(msg);
                        }
                    }else{
                        Log.e(TAG,response.toString());
                        response.close();
                    }
                }catch (Exception e){
                    if (e instanceof  IOException) {
                        throw e;
                    }
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Callbacks from UDPBroadcastClient. The reply text is forwarded as
     * MJ_CAMERA_VALIDATE_DID_RECEIVE in obj, and validateDidFail sends MJ_CAMERA_VALIDATE_FAILED
     * with no payload.
     */
    @Override
    public void validateDidReceive(String result) {
        Message msg = new Message();
        msg.what = MJ_CAMERA_VALIDATE_DID_RECEIVE;
        msg.obj = result;
        mHander.sendMessage(msg);
    }

    @Override
    public void validateDidFail() {
        mHander.sendEmptyMessage(MJ_CAMERA_VALIDATE_FAILED);
    }

    /**
     * Saves the images_cgi response to savePath/fileName through OkGo. On success
     * MJ_DOWNLOAD_FINISH is posted 100 ms later with the full path; on error MJ_DOWNLOAD_FAIL is
     * posted at once. The finish message is sent whether or not the file exists; the exists check
     * only controls the log line.
     */
    public void download(String savePath, String fileName){
        final String downloadfileName = savePath + File.separator + fileName;
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(CHANNEL, "0");//channel写死为0就可以了
        String downloadUrl = Camera.attachHttpGetParams(cgiFullUrl("images_cgi"), addUserAndPwd(params));
        Log.e(TAG, "download from " + downloadUrl);
        // Tagging the request with this camera lets OkGo cancel it by that tag.
        OkGo.<File>get(downloadUrl).tag(this).execute(new FileCallback(savePath, fileName) {
            @Override
            public void onSuccess(com.lzy.okgo.model.Response<File> response) {
                if(response.body().exists()){
                    Log.e(TAG, "download save to " + savePath);
                }
                Message m = mHander.obtainMessage();
                m.what = MJ_DOWNLOAD_FINISH;
                m.obj = downloadfileName;
                mHander.sendMessageDelayed(m,100);
            }

            @Override
            public void onError(com.lzy.okgo.model.Response<File> response) {
                Log.e(TAG, "download error " + response.message());
                Message m = mHander.obtainMessage();
                m.what = MJ_DOWNLOAD_FAIL;
                m.obj = downloadfileName;
                mHander.sendMessage(m);
            }
        });
    }

    // Video parameters
    @Override
    public void setBrightness(final int brightness){
        // Each setter in this group stores the value through Camera, then sends a videoparameter
        // set request for the current channel. The request is fire-and-forget, so the local field
        // changes even if the camera rejects the value.
        super.setBrightness(brightness);
        setVideoParameter(BRIGHTNESS_STRING, brightness);
    }

    @Override
    public void setContract(final int contract){
        super.setContract(contract);
        setVideoParameter(CONTRAST_STRING, contract);
    }

    @Override
    public void setChroma(int chroma) {
        super.setChroma(chroma);
        setVideoParameter(CHROMA_STRING, chroma);
    }

    @Override
    public void setSaturation(final int saturation){
        super.setSaturation(saturation);
        setVideoParameter(SATURATION_STRING, saturation);
    }

    @Override
    public void setGammma(final int gamma){
        super.setGammma(gamma);
        setVideoParameter(GAMMA_STRING, gamma);
    }

    @Override
    public void setAcutance(int acutance) {
        super.setAcutance(acutance);
        setVideoParameter(ACUTANCE_STRING, acutance);
    }

    // White balance
    @Override
    public void setAutoWhiteBalance(boolean autoWhiteBalance){
        // The white balance setters store the value and send it to awbparam_cgi. Colour values are
        // multiplied by 16 on the way out, the inverse of bigWhiteBalanceToSmall, so 128 is sent
        // as 2048.
        super.setAutoWhiteBalance(autoWhiteBalance);
        setAutoWBToCam(autoWhiteBalance);
    }

    @Override
    public void setWhiteBalanceRed(int whiteBalanceRed) {
        super.setWhiteBalanceRed(whiteBalanceRed);
        setAwbRedToCam(whiteBalanceRed);
    }

    @Override
    public void setWhiteBalanceBlue(int whiteBalanceBlue) {
        super.setWhiteBalanceBlue(whiteBalanceBlue);
        setAwbBlueToCam(whiteBalanceBlue);
    }

    @Override
    public void setWhiteBalanceGreen(int whiteBalanceGreen) {
        super.setWhiteBalanceGreen(whiteBalanceGreen);
        setAwbGreenToCam(whiteBalanceGreen);
    }

    /**
     * Words the camera uses for values. The comparisons that read them are exact and
     * case-sensitive, so Auto and auto are different.
     */
    public static final String ENABLE = "enable";
    public static final String DISABLE = "disable";

    public static final String NULL = "null";
    public static final String AUTO = "Auto";
    public static final String BLACK = "Black";
    public static final String COLOR = "Color";
    public static final String MANUAL = "manual";
    public static final String AUTO_LOWER = "auto";
    public static final String OPEN = "open";
    public static final String CLOSE = "close";

    // exposure
    @Override
    public void setAutoExposure(boolean autoExposure) {
        // Sends auto or manual to expparam_cgi. The exposure time is not re-read here;
        // getExposureAfterSetAuto does that separately.
        super.setAutoExposure(autoExposure);
        setAutoExposureToCam(autoExposure);
    }

    /**
     * Re-reads exposure 500 ms later on the Looper of the calling thread. new Handler() needs a
     * Looper on that thread, so this must be called from the main thread or another Looper thread.
     */
    public void getExposureAfterSetAuto(boolean isAutoExposure) {
        // 延迟500ms后重新获取一次曝光
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                getExposureTimeFromCam();
            }
        };
        handler.postDelayed(r, 500);
    }

    /**
     * Stores the 0 to 255 index, then setExposureTimeToCam converts it through the exposure table
     * before sending.
     */
    @Override
    public void setExposureTime(int exposureTime) {
        super.setExposureTime(exposureTime);
        setExposureTimeToCam(exposureTime);

    }

    // Luminosity contrast
    @Override
    public void setStrongLightSuppression(final int strongLightSuppression){
        // Changes to camera settings go to camerasetting_cgi without a channel parameter, unlike
        // the videoparameter setters.
        super.setStrongLightSuppression(strongLightSuppression);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(STRONGLIGHT_STRING, String.valueOf(strongLightSuppression));
        sendRequest(CAMERASETTING_CGI, params);
    }

    @Override
    public void setClairvoyanceFog(boolean clairvoyanceFog) {
        super.setClairvoyanceFog(clairvoyanceFog);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        // Anti-fog, mirror and flip use open and close, while colour-to-black uses Black and
        // Color. getCameraSetting reads back the same words.
        params.put(ANTIFOG_STRING, (clairvoyanceFog ? OPEN : CLOSE));
        sendRequest(CAMERASETTING_CGI, params);
    }

    @Override
    public void setBlack(boolean black) {
        super.setBlack(black);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(COLORTOBLACK_STRING, (black ? BLACK : COLOR));
        sendRequest(CAMERASETTING_CGI, params);
    }

    @Override
    public void setPowerLine(int index) {
        super.setPowerLine(index);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        // The index selects the word sent: 0 is disable, 1 is 50HZ, 2 is 60HZ. An index outside 0
        // to 2 throws IndexOutOfBoundsException before any request is built, after the base field
        // has already been set.
        params.put(POWERFREQUENCY_STRING, powerLineStringList.get(index));
        sendRequest(CAMERASETTING_CGI, params);
    }

    @Override
    public void mirror() {
        // The local flag is toggled before sending, so it changes even if the request fails.
        mirror = !mirror;
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(MIRROR_CONTROL, (mirror ? OPEN : CLOSE));
        sendRequest(CAMERASETTING_CGI, params);
    }

    @Override
    public void flip() {
        flip = !flip;
        Log.i(TAG, "flip() " + flip);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        // Both flip keys get the same value, and getCameraSetting maps either one back onto the
        // single flip flag.
        params.put(FLIPR_CONTROL, (flip ? OPEN : CLOSE));
        params.put(FLIP_CONTROL, (flip ? OPEN : CLOSE));
        sendRequest(CAMERASETTING_CGI, params);
    }

    /**
     * Treats the image as rotated only when flip and mirror are both on. From any other state it
     * turns both on; for example, flip on with mirror off goes to both on, not both off. All three
     * controls go out in one request.
     */
    @Override
    public void rotate180() {
        if (isRotate180()) {
            flip = false;
            Log.i(TAG, "rotate180() " + flip);
            mirror = false;
        } else {
            Log.i(TAG, "rotate180() " + flip);
            flip = true;
            mirror = true;
        }

        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(MIRROR_CONTROL, (mirror ? OPEN : CLOSE));
        params.put(FLIPR_CONTROL, (flip ? OPEN : CLOSE));
        params.put(FLIP_CONTROL, (flip ? OPEN : CLOSE));
        sendRequest(CAMERASETTING_CGI, params);
    }

    /**
     * The same test rotate180 uses to decide which way to switch.
     */
    public boolean isRotate180() {
        return flip && mirror;
    }

    @Override
    public void restart() {
    }

    /**
     * Starts UDP validation. The result comes back later through validateDidReceive or
     * validateDidFail.
     */
    @Override
    public void validateCamera() {
        mUdpClient.validate();
    }

    /**
     * Reads videocoding_cgi for the current channel. Resolution1 is taken as the main stream and
     * Resolution2 as the sub stream, each written as width*height; for example,
     * "Resolution1=1920*1080\r" gives 1920 and 1080, with trim removing the CR from the height.
     * GET_MAIN_STREAM_RESOLUTION_FINISH is posted only when all four fields are positive, with the
     * main ratio as a Float.
     */
    public void getMainStreamResolution(){
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_GET);
        params.put(CHANNEL, mChannel);
        Request request = buildRequest(VIDEOCODING_CGI, params);
        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String result= response.body().string();
                    try{
                        String[] rows = result.split("\n");
                        for (String row : rows) {
                            String[] values = row.split("=");
                            if (values.length == 2) {
                                switch (values[0]) {
                                    case RESOLUTION1:
                                        // main stream
                                        String[] size =  values[1].split("\\*");
                                        // '*' is a regex metacharacter, so it is escaped for
                                        // split. The width is not trimmed; any non-digit in either
                                        // part makes Integer.valueOf throw, and the outer catch
                                        // stops parsing at that row.
                                        if (size.length == 2) {
                                            mainResolutionWidth = Integer.valueOf(size[0]);
                                            mainResolutionHeight = Integer.valueOf(size[1].trim());
                                        }
                                        break;
                                    case "Resolution2":

                                        size =  values[1].split("\\*");
                                        if (size.length == 2) {
                                            subResolutionWidth = Integer.valueOf(size[0]);
                                            subResolutionHeight = Integer.valueOf(size[1].trim());
                                        }
                                        break;
                                }
                            }
                        }

                        if (mainResolutionWidth > 0 && mainResolutionHeight > 0 && subResolutionWidth > 0 && subResolutionHeight > 0) {
                            Message msg = mHander.obtainMessage();
                            msg.what = GET_MAIN_STREAM_RESOLUTION_FINISH;
                            msg.obj = (float)mainResolutionWidth/(float)mainResolutionHeight;
                            mHander.sendMessage(msg);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }else{
                    Log.e(TAG,response.toString());
                    response.close();
                }
            }
        });
    }

    /**
     * Reads videocoding.asp, whose body is a comma-separated list such as
     * "1920x1080,3840x2160,1280x720", and splits each entry on ×, X, x or *. The first entry that
     * parses becomes the main size, and width and height are maximised separately; that example
     * reports main 1920x1080 and max 3840x2160. Entries that fail to parse are skipped. An empty
     * body returns before ETGlobal.mDips is touched; otherwise that list is cleared and not
     * refilled here.
     */
    public static void getAllStreamResolution(String ip, final AllStreamResolutionHandler handler){
        String url =  "http://"+ ip + "/" + VIDEOCODING_ASP;
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MJCamera",e.toString());
            }

            @Override
            public void onResponse( Call call,  Response response ) throws IOException {
                try{
                    if(response.isSuccessful()){
                        String result= response.body().string();
                        if (result.length() <= 0) return;
                        ETGlobal.mDips.clear();
                        String[] resolutions = result.split(",");
                        final int count = resolutions.length;
                        int mainWidth = 0, mainHeight = 0;
                        int maxWidth = 0, maxHeight = 0;
                        if(resolutions.length > 0){
                            for(int i=0;i < count;i++) {
                                String resolution = resolutions[i];
                                String[] wh = resolution.split("×|X|x|\\*");
                                if (wh.length == 2) {
                                    try{
                                        final int width = Integer.parseInt(wh[0]);
                                        final int height = Integer.parseInt(wh[1]);

                                        if (mainWidth == 0 || mainHeight == 0) {
                                            mainWidth = width;
                                            mainHeight = height;
                                        }
                                        if(width > maxWidth) {
                                            maxWidth = width;
                                        }
                                        if (height > maxHeight) {
                                            maxHeight = height;
                                        }
                                    }catch (Exception e){
                                    }
                                }
                            }
                            // Called on the OkHttp thread, even when no entry parsed; in that case
                            // all four values are 0.
                            handler.getCurRes(mainWidth, mainHeight, maxWidth, maxHeight);
                        }
                    }else{
                        response.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the same list as the static form. Array index 0 sets the main size, and every later
     * entry is added to ETGlobal.mDips as a RightDip with its index. That RightDip gets true as
     * its second argument when its text equals the first entry. The max fields only grow, because
     * they are not reset per call. After the loop, a positive main size posts
     * GET_MAIN_STREAM_RESOLUTION_FINISH, and MJ_GET_VIDEO_RES_FINISH follows after every non-empty
     * body.
     */
    public void getAllStreamResolution(){
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();

        String url =  "http://"+ ip + "/" + VIDEOCODING_ASP;
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try{
                    if(response.isSuccessful()){
                        String result= response.body().string();
                        if (result.length() <= 0) return;
                        ETGlobal.mDips.clear();
                        String[] resolutions = result.split(",");
                        for(int i=0;i<resolutions.length;i++) {
                            String resolution = resolutions[i];
                            String[] wh = resolution.split("×|X|x|\\*");
                            if (wh.length == 2) {
                                try{
                                    final int width = Integer.parseInt(wh[0]);
                                    final int height = Integer.parseInt(wh[1]);
                                    int fps = 60;
                                    // The rate depends on width alone: 3840x2160 gets 30 and
                                    // 1920x1080 gets 60.
                                    if (width > 1920) {
                                        fps = 30;
                                    }
                                    // Index 0 is decided by position in the array, so if the first
                                    // entry fails to parse, the main size is not taken from any
                                    // other entry.
                                    if(i == 0){
                                        mainResolutionWidth = width;
                                        mainResolutionHeight = height;
                                    }else{
                                        RightDip dip = new RightDip(resolution, resolution.contentEquals(resolutions[0]),
                                                true, width, height, fps, i);
                                        ETGlobal.mDips.add(dip);
                                    }
                                    if(width > maxResolutionWidth){
                                        maxResolutionWidth = width;
                                    }

                                    if(height > maxResolutionHeight){
                                        maxResolutionHeight = height;
                                    }
                                }catch (Exception e){
                                }
                            }
                        }

                        Log.i(TAG,String.format("mainResolutionWidth:%d, mainResolutionHeight:%d, maxResolutionWidth%d, maxResolutionHeight:%d"
                                , mainResolutionWidth,mainResolutionHeight, maxResolutionWidth,maxResolutionHeight));

                        if (mainResolutionWidth > 0 && mainResolutionHeight > 0) {
                            Message msg = mHander.obtainMessage();
                            msg.what = GET_MAIN_STREAM_RESOLUTION_FINISH;
                            msg.arg1 = mainResolutionWidth;
                            msg.arg2 = mainResolutionHeight;
                            // getData creates the Bundle on first use, so the max size travels
                            // with the message under these two keys while arg1 and arg2 hold the
                            // main size.
                            msg.getData().putInt("com.talranex.max.resolution.width", maxResolutionWidth);
                            msg.getData().putInt("com.talranex.max.resolution.height", maxResolutionHeight);
                            msg.obj = (float)mainResolutionWidth/(float)mainResolutionHeight;
                            mHander.sendMessage(msg);
                        }
                        getVideoResFinish();

                    }else{
                        Log.e(TAG,response.toString());
                        response.close();
                    }
                }catch (Exception e){
                    if (e instanceof IOException) {
                        throw  e;
                    }
                    e.printStackTrace();
                }
            }
        });
    }

    public void changeResolution( String resolution){
    }

    /**
     * Blocking GET with 5-second connect and read timeouts, made outside the shared OkHttp client.
     * Android forbids network calls on the main thread, so callers must run it on another thread.
     * Any status other than 200 returns "" without reading the body.
     */
    public String syncRequest(String url) throws Exception{

        URL getUrl = new URL(url);
        HttpURLConnection con = (HttpURLConnection) getUrl.openConnection();
        con.setRequestMethod("GET");
        con.setConnectTimeout(5000);//设置连接超时时间
        con.setReadTimeout(5000);//设置读取超时时间
        con.setUseCaches(false);
        con.setAllowUserInteraction(false);
        String result = "";
        try {
            int code = con.getResponseCode();
            if (code == 200) {
                //当正确响应时处理数据
                String line;
                BufferedReader br = new BufferedReader( new InputStreamReader(con.getInputStream()));
                try {
                    result = "";
                    while((line = br.readLine()) != null){
                        // only the last line is kept
                        result = "" + line;
                    }
                } finally {
                    br.close();
                }
            }
        } finally {
            con.disconnect();
        }
        return result;
    }

    /**
     * Returns 0 for null, empty or non-numeric text. Integer.valueOf does not trim, so " 12" also
     * gives 0; values coming from CameraCallback maps are already trimmed.
     */
    protected int stringToInt(String str) {
        int value = 0;
        try {
            value = Integer.valueOf(str);
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Builds the parameters in the order action, channel, key, then user and pwd from
     * buildRequest. For example, key Gamma with 100 sends Gamma=100 on channel mChannel.
     */
    protected void setVideoParameter(String key, int value) {
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(CHANNEL, mChannel);
        params.put(key, String.valueOf(value));
        sendRequest(VIDEOPARAMETER_CGI, params);
    }

    public void getExposureTimeFromCam() {
        getExposureTimeFromCam(null);
    }

    /**
     * runnable runs on the OkHttp thread after the fields are updated and the finish message is
     * posted. It does not run when the request fails.
     */
    public void getExposureTimeFromCam(final Runnable runnable) {
        getCGI(EXPPARAM_CGI, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String,String> result) {
                readExposureParam(result);
                getVideoParamFinish();
                if (runnable != null) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * AutoExp equal to auto means automatic; any other value, including Auto, means manual.
     * ExpTime arrives in the camera's units and is converted to the 0 to 255 index: 33 becomes 1,
     * and 34, which has no exact entry, rounds up to 35 and becomes 2.
     */
    private void readExposureParam(HashMap<String,String> dic) {
        if(dic.containsKey(AUTOEXP_STRING)){
            String autoExpValue = dic.get(AUTOEXP_STRING);
            autoExposure = autoExpValue.contentEquals(AUTO_LOWER);
        }
        if (dic.containsKey(EXPTIME_STRING)){
            int bigValue = stringToInt(dic.get(EXPTIME_STRING));
            int smallValue = ExposureTimeHelper.getInstance().smallValueFromBig(bigValue);
            exposureTime = smallValue;
        }
    }

    protected void getCGI(String cgi, CameraCallback callback ){
        getCGI(cgi, null, callback);
    }

    /**
     * action=get goes first. property entries are appended in the HashMap's iteration order, which
     * is unspecified, so their order in the URL is not fixed. buildRequest then adds the cgi-bin
     * path and login parameters.
     */
    protected void getCGI(String cgi, HashMap<String,String > property, CameraCallback callback){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(ACTION, ACTION_GET);
        if (property != null) {
            params.putAll(property);
        }
        Request request = buildRequest(cgi, params);
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * The set counterpart of getCGI. The callback receives the parsed reply.
     */
    protected void setCGI(String cgi, HashMap<String,String > property, CameraCallback callback){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        if (property != null) {
            params.putAll(property);
        }
        Request request = buildRequest(cgi, params);
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    private void setAutoExposureToCam(boolean autoExposureToCam) {
        String expStr = autoExposureToCam ? AUTO_LOWER : MANUAL;
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(AUTOEXP_STRING, expStr);
        sendRequest(EXPPARAM_CGI, params);
    }

    /**
     * Converts with bigValueFromSmall, reading the exposureTime field that setExposureTime has
     * just stored. For example, index 128 is sent as 356.
     */
    protected void setExposureTimeToCam(int exposureTimeToCam) {
        int bigExpTime = ExposureTimeHelper.getInstance().bigValueFromSmall(exposureTime);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(EXPTIME_STRING, String.valueOf(bigExpTime));

        sendRequest(EXPPARAM_CGI, params);
    }

    /**
     * Like the other reads, it posts MJ_GET_VIDEO_PARAM_FINISH when the reply has been parsed.
     */
    public void getWhiteBalanceFromCam() {
        getCGI(AWBPARAM_CGI, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String,String> result) {
                readWhiteBalanceParams(result);
                getVideoParamFinish();
            }
        });
    }

    /**
     * Every colour value and the red and blue limits are divided by 16 with integer division, so
     * 2055 becomes 128. No limits are read for green. Auto mode is recognised only when the value
     * is exactly auto.
     */
    private void readWhiteBalanceParams(HashMap<String,String> dic) {
        if(dic.containsKey(AUTOAWB_STRING)){
            String value = dic.get(AUTOAWB_STRING);
            autoWhiteBalance = value.contentEquals(AUTO_LOWER);
        }
        //白平衡取回来的数据要进行缩小
        if (dic.containsKey(AWBRED_STRING)){
            int bigValue = stringToInt(dic.get(AWBRED_STRING));
            whiteBalanceRed = bigWhiteBalanceToSmall(bigValue);
        }
        if (dic.containsKey(AWBBLUE_STRING)){
            int bigValue = stringToInt(dic.get(AWBBLUE_STRING));
            whiteBalanceBlue = bigWhiteBalanceToSmall(bigValue);
        }
        if (dic.containsKey(AWBGREEN_STRING)){
            int bigValue = stringToInt(dic.get(AWBGREEN_STRING));
            whiteBalanceGreen = bigWhiteBalanceToSmall(bigValue);
        }
        if (dic.containsKey("MinRed")){
            int value = stringToInt(dic.get("MinRed"));
            minWhiteBalanceRed = bigWhiteBalanceToSmall(value);
        }
        if (dic.containsKey("MaxRed")){
            int maxRed = stringToInt(dic.get("MaxRed"));
            maxWhiteBalanceRed = bigWhiteBalanceToSmall(maxRed);
        }

        if (dic.containsKey("MinBlue")){
            int minBlue = stringToInt(dic.get("MinBlue"));
            minWhiteBalanceBlue = bigWhiteBalanceToSmall(minBlue);
        }
        if (dic.containsKey("MaxBlue")){
            int maxBlue = stringToInt(dic.get("MaxBlue"));
            maxWhiteBalanceBlue = bigWhiteBalanceToSmall(maxBlue);
        }
    }

    protected void setAutoWBToCam(boolean autoWBToCam) {
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(AUTOAWB_STRING, autoWBToCam ? AUTO_LOWER : MANUAL);
        sendRequest(AWBPARAM_CGI, params);
    }

    protected void setAwbRedToCam(int awbRedToCam) {
        //写入的值要放大16倍
        int bigValue = smallWhiteBalanceToBig(awbRedToCam);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(AWBRED_STRING, String.valueOf(bigValue));
        sendRequest(AWBPARAM_CGI, params);
    }

    protected void setAwbBlueToCam(int awbBlueToCam) {
        //写入的值要放大16倍
        int bigValue = smallWhiteBalanceToBig(awbBlueToCam);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(AWBBLUE_STRING, String.valueOf(bigValue));
        sendRequest(AWBPARAM_CGI, params);
    }

    protected void setAwbGreenToCam(int awbGreenToCam) {
        //写入的值要放大16倍
        int bigValue = smallWhiteBalanceToBig(awbGreenToCam);
        LinkedHashMap<String, String> params =  new LinkedHashMap<>();
        params.put(ACTION, ACTION_SET);
        params.put(AWBGREEN_STRING, String.valueOf(bigValue));
        sendRequest(AWBPARAM_CGI, params);
    }

    protected void setGainToCam(int gain) {
    }

    public void setSaveParam() {
    }

    protected void sendRequest(String cgi, LinkedHashMap<String, String> params){
        sendRequest(buildRequest(cgi, params));
    }

    /**
     * Fire-and-forget: success and failure are only logged, so callers never learn whether the
     * camera accepted a setting.
     */
    protected void sendRequest(Request request){
        Call call = client.newCall(request);
        Log.i(TAG, "requesting:" + request.url());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    // string() reads the whole body and closes it. The failure branch closes the
                    // response explicitly so the connection can return to the pool.
                    String result= response.body().string();
                    Log.e(TAG,"response success ----->"+ result);
                }else{
                    Log.e(TAG,"response fail ----->"+ response.message());
                    response.close();
                }
            }
        });
    }

    /**
     * Turns a cgi name and parameters into a GET request on the camera's cgi-bin path. The user
     * and pwd entries are added to the same map the caller passed in, so that map is changed by
     * the call.
     */
    protected Request buildRequest( String url, LinkedHashMap<String, String> params){
        String fullUrl = Camera.attachHttpGetParams(cgiFullUrl(url), addUserAndPwd(params));
        Log.i("setExpsureTimeAndGain", "requesting:" + fullUrl);
        Request request = new Request.Builder()
                .url(fullUrl)
                .build();
        return request;
    }

    /**
     * @param cgi type such as VIDEO_CODING_CGI
     * @return full cgi url
     */
    protected String cgiFullUrl(String cgi) {
        return fullUrl("cgi-bin/" + cgi);
    }

    /**
     * @param path path string, such as cgi-bin/xxx_cgi
     * @return full url string
     */
    protected String fullUrl(String path) {
        return "http://" + ip + "/" + path;
    }

    /**
     * @param params url get parameters
     * @return params attached with user & pwd params
     */
    protected LinkedHashMap<String, String> addUserAndPwd(LinkedHashMap<String, String> params) {
        // Adds the two entries to the caller's own map and returns that same map. They go last,
        // after the keys already present.
        params.put("user", "admin");
        params.put("pwd", "admin123");
        return params;
    }

    /**
     * Called from OkHttp threads. The message comes from mHander's pool and is delivered on that
     * Handler's thread.
     */
    protected void getVideoParamFinish(){
        Log.i("TAG_CHCAMERA", "getVideoParamFinish " + mHander);
        Message msg = mHander.obtainMessage();
        msg.what = MJ_GET_VIDEO_PARAM_FINISH;
        mHander.sendMessage(msg);
    }

    /**
     * Posted by the instance getAllStreamResolution after every non-empty reply, whether or not a
     * main size was parsed.
     */
    protected void getVideoResFinish(){
        Log.i("TAG_CHCAMERA", "getVideoParamFinish " + mHander);
        Message msg = mHander.obtainMessage();
        msg.what = MJ_GET_VIDEO_RES_FINISH;
        mHander.sendMessage(msg);
    }

    /**
     * Converts from the camera scale to the slider scale. Integer division truncates, so 2047
     * gives 127, and sending 127 back gives 2032.
     */
    private int bigWhiteBalanceToSmall(int value){
        return value/16;
    }



    private int smallWhiteBalanceToBig(int value){
        return value*16;
    }

    /**
     * Appends fourteen items to the shared list without clearing it, and this order fixes each
     * item's index for setCameraParam. Calling it twice leaves duplicates, and getLeftSettingByKey
     * returns the first one. newChroma is not among them, so getChromaLeftSetting finds chroma
     * only if other code added it, and updateVideoParams checks that result for null. Each item
     * takes its value from the fields at call time.
     */
    public void addVideoParams(Context context) {
        Log.i("TAG_CHCAMERA", "addVideoParams:" + ETGlobal.items);
        ETGlobal.items.add(newExposure(context));
        ETGlobal.items.add(newAutoWhiteBalance(context));
        ETGlobal.items.add(newWhiteBalanceRed(context));
        ETGlobal.items.add(newWhiteBalanceGreen(context));
        ETGlobal.items.add(newWhiteBalanceBlue(context));
        ETGlobal.items.add(newBrightness(context));
        ETGlobal.items.add(newConstract(context));
        ETGlobal.items.add(newSaturation(context));
        ETGlobal.items.add(newAcutance(context));
        ETGlobal.items.add(newGamma(context));
        ETGlobal.items.add(newStrongLight(context));
        ETGlobal.items.add(newBlack(context));
        ETGlobal.items.add(newAntiFog(context));
        ETGlobal.items.add(newPowerLine(context));
        Log.i("TAG_CHCAMERA", "addVideoParams done:" + ETGlobal.items);
    }

    /**
     * Requests restart_cgi and ignores the parsed reply.
     */
    public void restartCamera(){
        getCGI(RESTART_CGI, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String, String> result) {

            }
        });
    }

    //左手右手视频参数设置
    public void updateVideoParams(Context context) {
        // Copies the fields filled by the reads into the existing items. The first ten lookups are
        // used without a null check, so addVideoParams must have run first or a
        // NullPointerException follows. Red and blue also take their min and max from the white
        // balance reply; green keeps the range it was built with.
        LeftSetting left = getExposure();
        left.mCurrentValue = getExposureTime();
        Log.i("TAG_CHCAMERA", "getExposureTimeFromCam " + getExposureTime());
        left.mIsChecked = isAutoExposure();

        left = getAutoWhiteBalance();
        left.mIsChecked = isAutoWhiteBalance();

        left = getWhiteBalanceRedLeftSetting();
        left.mMinValue = minWhiteBalanceRed;
        left.mMaxValue = maxWhiteBalanceRed;
        left.mCurrentValue = getWhiteBalanceRed();

        left = getWhiteBalanceGreenLeftSetting();
        left.mCurrentValue = getWhiteBalanceGreen();

        left = getWhiteBalanceBlueLeftSetting();
        left.mCurrentValue = getWhiteBalanceBlue();
        left.mMinValue = minWhiteBalanceBlue;
        left.mMaxValue = maxWhiteBalanceBlue;

        left = getBrightnessLeftSetting();
        left.mCurrentValue = getBrightness();

        left = getConstract();
        left.mCurrentValue = getContract();

        left = getSaturationLeftSetting();
        left.mCurrentValue = getSaturation();

        left = getAcutanceLeftSetting();
        left.mCurrentValue = getAcutance();

        left = getGamma();
        left.mCurrentValue = getGammma();

        left = getChromaLeftSetting();
        if (left != null) left.mCurrentValue = getChroma();

        left = getAntiFog();
        if (hasAntiFog && left != null)  left.mIsChecked = isClairvoyanceFog();

        left = getStrongLight();
        if (hasBLC && left != null) left.mCurrentValue = getStrongLightSuppression();

        left = getBlack();
        if (left != null) left.mIsChecked = isBlack();
    }

    /**
     * Linear search on mKey. The first match wins, and null is returned when nothing matches.
     */
    public LeftSetting getLeftSettingByKey(String key) {
        for(LeftSetting left : ETGlobal.items) {
            if(left.mKey.contentEquals(key)) {
                return  left;
            }
        }
        return null;
    }

    /**
     * Toggle that starts from the current anti-fog state with its default unchecked. It is visible
     * only if getCameraSetting reported anti-fog support before this call.
     */
    public LeftSetting newAntiFog(Context context) {
        LeftSetting item = new LeftSetting("9963803", context.getResources().getString(R.string.str_clairvoyance_fog), ANTIFOG_STRING,
                0, 0, 0,
                0,0,false,isClairvoyanceFog(), 1);
        item.mDefaultChecked = false;
        item.mIsShow = hasAntiFog;
        return item;
    }

    public LeftSetting getAntiFog() {
        return getLeftSettingByKey(ANTIFOG_STRING);
    }

    // Black
    public LeftSetting newBlack(Context context) {
        // Toggle that starts from the current colour-to-black state with its default unchecked.
        // Its visibility follows hasBlack at build time.
        LeftSetting item = new LeftSetting("9963803", context.getResources().getString(R.string.str_black), COLORTOBLACK_STRING,
                0, 0, 0,
                0,0,false,isBlack(), 1);
        item.mDefaultChecked = false;
        item.mIsShow = hasBlack;
        return item;
    }

    public LeftSetting getBlack() {
        return getLeftSettingByKey(COLORTOBLACK_STRING);
    }

    // Strong light suppression
    public LeftSetting newStrongLight(Context context) {
        // Its visibility follows hasBLC at build time, and later changes to hasBLC do not update
        // it.
        LeftSetting item = new LeftSetting("1017", context.getResources().getString(R.string.str_strong_light_suppression), STRONGLIGHT_STRING,
                minParamValue(), 255, getStrongLightSuppression(),
                0,1,true,false, 1);
        item.mIsShow = hasBLC;
        return item;
    }

    public LeftSetting getStrongLight() {
        return getLeftSettingByKey(STRONGLIGHT_STRING);
    }

    public LeftSetting newGamma(Context context) {
        return new LeftSetting("1009", context.getResources().getString(R.string.str_setting_gamma), GAMMA_STRING,
                minParamValue(), 255, getGammma(),
                0,1,true,false, 1);
    }

    public LeftSetting getGamma() {
        return getLeftSettingByKey(GAMMA_STRING);
    }

    // Power line
    public static ArrayList<String> powerLineStringList = new ArrayList<>();

    /**
     * Marked as not editable. Its value is the power line index described on powerLineStringList,
     * taken at build time.
     */
    public LeftSetting newPowerLine(Context context) {
        LeftSetting left = new LeftSetting("", context.getResources().getString(R.string.str_setting_power_line), POWERFREQUENCY_STRING,
                minParamValue(), 2, getPowerLine(),
                0,1,true,false, 1);
        left.mCanEdit = false;
        Log.i(TAG, "newPowerLine left.mCanEdit:" + left.mCanEdit + " getPowerLine:" + getPowerLine()
                + " left:" + left.mKey + " name:" + left.mName);
        return left;
    }


    // Acutance 锐度
    public LeftSetting newAcutance(Context context) {
        return new LeftSetting("1005", context.getResources().getString(R.string.str_setting_acutance), ACUTANCE_STRING,
                minParamValue(), 255, getAcutance(),
                0,1,true,false, 1);
    }

    public LeftSetting getAcutanceLeftSetting() {
        return getLeftSettingByKey(ACUTANCE_STRING);
    }

    // Chroma 色度

    public LeftSetting newChroma(Context context) {
        return new LeftSetting("1003", context.getResources().getString(R.string.str_setting_chroma), CHROMA_STRING,
                minParamValue(), 255, getChroma(),
                0,1,true,false, 1);
    }

    public LeftSetting getChromaLeftSetting() {
        return getLeftSettingByKey(CHROMA_STRING);
    }


    // Saturation
    public LeftSetting getSaturationLeftSetting() {
        return getLeftSettingByKey(SATURATION_STRING);
    }

    public LeftSetting newSaturation(Context context) {
        return new LeftSetting("1004", context.getResources().getString(R.string.str_setting_saturation), SATURATION_STRING,
                minParamValue(), 255, getSaturation(),
                0,1,true,false, 1);
    }

    // Contrast

    public LeftSetting newConstract(Context context) {
        return new LeftSetting("1002", context.getResources().getString(R.string.str_setting_contrast), CONTRAST_STRING,
                minParamValue(), 255, getContract(),
                0,1,true,false, 1);
    }

    public LeftSetting getConstract() {
        return getLeftSettingByKey(CONTRAST_STRING);
    }

    // Brightness
    public LeftSetting getBrightnessLeftSetting() {
        return getLeftSettingByKey(BRIGHTNESS_STRING);
    }
    public LeftSetting newBrightness(Context context) {
        return new LeftSetting("1001", context.getResources().getString(R.string.str_setting_brightness), BRIGHTNESS_STRING,
                minParamValue(), 255, getBrightness(),
                0,1,true,false, 1);
    }


    // Blue white balance
    public LeftSetting getWhiteBalanceBlueLeftSetting() {
        return getLeftSettingByKey(AWBBLUE_STRING);
    }

    public LeftSetting newWhiteBalanceBlue(Context context) {
        // The colour sliders receive !isAutoWhiteBalance() once, at build time; updateVideoParams
        // refreshes their values but not that argument.
        LeftSetting left = new LeftSetting("1013", context.getResources().getString(R.string.str_setting_white_balances_blue), AWBBLUE_STRING,
                minParamValue(), 255, getWhiteBalanceBlue(),
                0,1,true,false, !isAutoWhiteBalance(), 1);
        left.mTextColor = Color.BLUE;
        return left;
    }

    // Green white balance
    public LeftSetting getWhiteBalanceGreenLeftSetting() {
        return getLeftSettingByKey(AWBGREEN_STRING);
    }

    public LeftSetting newWhiteBalanceGreen(Context context) {
        LeftSetting left = new LeftSetting("1012", context.getResources().getString(R.string.str_setting_white_balances_green), AWBGREEN_STRING,
                minParamValue(), 255, getWhiteBalanceGreen(),
                0,1,true,false, !isAutoWhiteBalance(), 1);
        left.mTextColor = Color.GREEN;
        // Visibility comes from ETVersion, not from any camera reply.
        left.mIsShow = ETVersion.getWhiteBalanceGreenVisible();
        return left;
    }

    // Red white balance
    public LeftSetting getWhiteBalanceRedLeftSetting() {
        return getLeftSettingByKey(AWBRED_STRING);
    }

    public LeftSetting newWhiteBalanceRed(Context context) {
        LeftSetting left = new LeftSetting("1011", context.getResources().getString(R.string.str_setting_white_balances_red), AWBRED_STRING,
                minParamValue(), 255, getWhiteBalanceRed(),
                0,1,true,false, !isAutoWhiteBalance(), 1);
        left.mTextColor = Color.RED;
        return left;
    }

    // Automatic white balance
    public LeftSetting newAutoWhiteBalance(Context context) {
        return new LeftSetting("9963803", context.getResources().getString(R.string.str_setting_auto_white_balances), AUTOAWB_STRING,
                0, 0, 0,
                0,0,false,isAutoWhiteBalance(), 1);
    }

    public LeftSetting getAutoWhiteBalance() {
        return getLeftSettingByKey(AUTOAWB_STRING);
    }

    // Automatic exposure time
    public LeftSetting getExposure() {
        return getLeftSettingByKey(AUTOEXP_STRING);
    }

    public LeftSetting newExposure(Context context) {
        // Keyed by AUTOEXP_STRING but carries the exposure index as its value, which
        // setCameraParam sends through setExposureTime. The auto state is captured once, here.
        return new LeftSetting("9963803", context.getResources().getString(R.string.str_setting_exposure_time), AUTOEXP_STRING,
                minParamValue(), 255, getExposureTime(),
                128,1,false,isAutoExposure(), !isAutoExposure(), 1);
    }

    /**
     * Pushes the current value of the item at index her through the setter that matches its key. A
     * negative or out-of-range index does nothing, and so does a key with no case, such as the
     * auto white balance, anti-fog and colour-to-black toggles. AutoExp, ExpTime and ExpTimeS all
     * send the exposure time, and SubjectBrightness shares the brightness setter.
     */
    public void setCameraParam(int her) {

        if(her >= 0 && ETGlobal.items.size() > her) {
            LeftSetting left = ETGlobal.items.get(her);
            Log.i("TAG_CHCAMERA", "setCameraParam:"+left.mKey + " index:" + her);
            switch (left.mKey) {
                // 白平衡 红色
                case AWBRED_STRING:
                    setWhiteBalanceRed(left.mCurrentValue);
                    break;
                // 白平衡 蓝色
                case AWBBLUE_STRING:
                    setWhiteBalanceBlue(left.mCurrentValue);
                    break;
                // 白平衡 绿色
                case AWBGREEN_STRING:
                    setWhiteBalanceGreen(left.mCurrentValue);
                    break;
                // 对比度
                case CONTRAST_STRING:
                    setContract(left.mCurrentValue);
                    break;
                // 饱和度
                case SATURATION_STRING:
                    setSaturation(left.mCurrentValue);
                    break;
                // Gamma
                case GAMMA_STRING:
                    setGammma(left.mCurrentValue);
                    break;
                // Chroma
                case CHROMA_STRING:
                    setChroma(left.mCurrentValue);
                    break;
                // 曝光
                case AUTOEXP_STRING:
                case EXPTIME_STRING:
                case EXPTIME_SMALL:
                    setExposureTime(left.mCurrentValue);
                    break;
                // 亮度
                case SUBJECT_BRIGHTNESS_STRING:
                case BRIGHTNESS_STRING:
                    setBrightness(left.mCurrentValue);
                    break;
                // 锐度
                case ACUTANCE_STRING:
                    setAcutance(left.mCurrentValue);
                    break;
                case STRONGLIGHT_STRING:
                    setStrongLightSuppression(left.mCurrentValue);
                    break;
                // Gain
                case GAIN_STRING:
                    setGainToCam(left.mCurrentValue);
                    break;
                case POWERFREQUENCY_STRING:
                    setPowerLine(left.mCurrentValue);
                    break;
            }
        }
    }

    // 重置摄像机参数到default
    public void resetAllParamDefault(){
        // Requests resetparam_cgi and feeds the single parsed reply to all three readers. Any
        // exposure, video or white balance keys it contains overwrite their fields, and keys it
        // omits leave fields unchanged. One MJ_GET_VIDEO_PARAM_FINISH follows.
        getCGI(RESET_PARAM_CGI, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String,String> result) {
                readExposureParam(result);
                readVideoParam(result);
                readWhiteBalanceParams(result);
                getVideoParamFinish();
            }
        });
    }

    protected void getCameraPropertyMax(){
    }

    /**
     * Every slider builder in this class calls this for its lower value. It is protected, so a
     * subclass can change that value for all of them.
     */
    protected int minParamValue() {
        return 1;
    }

    /**
     * Only keys present in the reply overwrite fields, so a reply without Chroma keeps the old
     * chroma. A present but non-numeric value becomes 0 through stringToInt.
     */
    protected void readVideoParam(HashMap<String,String> dic) {
        if(dic.containsKey(BRIGHTNESS_STRING)){
            brightness = stringToInt(dic.get(BRIGHTNESS_STRING));
        }
        if(dic.containsKey(CONTRAST_STRING)){
            contract = stringToInt(dic.get(CONTRAST_STRING));
        }
        if (dic.containsKey(CHROMA_STRING)) {
            chroma = stringToInt(dic.get(CHROMA_STRING));
            Log.i("TAG_CHCAMERA", "chroma set to be " + chroma);
        } else {
            Log.i("TAG_CHCAMERA", "hashMap does not containt chroma");
        }
        if(dic.containsKey(SATURATION_STRING)){
            saturation = stringToInt(dic.get(SATURATION_STRING));
        }
        if(dic.containsKey(ACUTANCE_STRING)){
            acutance = stringToInt(dic.get(ACUTANCE_STRING));
        }
        if(dic.containsKey(GAMMA_STRING)){
            gammma = stringToInt(dic.get(GAMMA_STRING));
        }
    }

    /**
     * Uses getCGI with no extra properties, so no channel parameter is sent on this read, unlike
     * the set path.
     */
    protected void getVideoParameter(){
        getCGI(VIDEOPARAMETER_CGI, new CameraCallback() {
            @Override
            public void handleResult(HashMap<String,String> result) {
                readVideoParam(result);
                getVideoParamFinish();
            }
        });
    }

    /**
     * Parses camerasetting_cgi rows, each inside its own try, so one bad row does not stop the
     * rest. After any successful reply it always posts MJ_CAMERA_SETTING_FINISH. The literal null
     * for anti-fog or colour-to-black marks that feature absent, and any strong light row marks it
     * present.
     */
    private void getCameraSetting(){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(ACTION, ACTION_GET);
        Request request = buildRequest(CAMERASETTING_CGI, params);
        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String result= response.body().string();
                    Log.i(TAG,"getCameraSetting response ----->"+ result);
                    String[] rows = result.split("\n");
                    for (String row : rows) {
                        try {
                            String[] values = row.split("=");
                            if (values.length == 2) {
                                switch (values[0]) {
                                    case FLIP_CONTROL:
                                    case FLIPR_CONTROL:
                                        // FlipControl and FliprControl both write flip, so if they
                                        // disagree, the one later in the body wins.
                                        flip = values[1].trim().contentEquals(OPEN);
                                        Log.i(TAG, "flip set to be:" + flip);
                                        break;
                                    case MIRROR_CONTROL:
                                        mirror = values[1].trim().contentEquals(OPEN);
                                        Log.i(TAG, "mirror:" + mirror);
                                        break;
                                    case POWERFREQUENCY_STRING:
                                        // indexOf gives -1 for a word that is not in
                                        // powerLineStringList.
                                        powerLine = powerLineStringList.indexOf(values[1].trim());
                                        Log.i(TAG, "PowerFrequency:" + values[1] + " value:" + powerLine);
                                        break;
                                    case ANTIFOG_STRING:
                                        if (values[1].trim().contentEquals(NULL)) {
                                            hasAntiFog = false;
                                        } else {
                                            clairvoyanceFog = values[1].trim().contentEquals(OPEN);
                                            hasAntiFog = true;
                                        }
                                        break;
                                    case COLORTOBLACK_STRING:
                                        if (values[1].trim().contentEquals("null")) {
                                            hasBlack = false;
                                        } else {
                                            black = values[1].trim().contentEquals(BLACK);
                                            hasBlack = true;
                                        }
                                        break;
                                    case STRONGLIGHT_STRING:
                                        strongLightSuppression = stringToInt(values[1]);
                                        hasBLC = true;
                                        break;
                                    // values[0] is not trimmed, so a row with a space before BLC
                                    // needs this extra case. Other keys match only when there is
                                    // no leading space.
                                    case " " + STRONGLIGHT_STRING:
                                        strongLightSuppression = stringToInt(values[1]);
                                        hasBLC = true;
                                        break;
                                }
                            } else if (values.length == 3) {
                                // A row of the form BLCControl=x=12 splits into three parts, and
                                // the number comes from the third; that example gives 12.
                                if (values[0].contentEquals("BLCControl")) {
                                    hasBLC = true;
                                    strongLightSuppression = stringToInt(values[2]);
                                    Log.i(TAG, "strongLightSuppression:" + values[0] + " value:" + strongLightSuppression);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Message msg = mHander.obtainMessage();
                    msg.what = MJ_CAMERA_SETTING_FINISH;
                    mHander.sendMessage(msg);
                }else{
                    Log.e(TAG,response.toString());
                    response.close();
                }
            }
        });
    }

    /**
     * Reads antifogparam_cgi and only logs the reply; no field is updated.
     */
    private void getCameraAntiFogging(){
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put(ACTION, ACTION_GET);
        Request request = buildRequest("antifogparam_cgi", params);
        client.newCall(request).enqueue( new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()){
                    String result= response.body().string();
                    Log.i(TAG,"getCameraAntiFogging response ----->"+ result);
                }else{
                    Log.e(TAG,response.toString());
                    response.close();
                }
            }
        });
    }


    /**
     * Lazily created singleton holding a fixed 256-entry table from exposure index to camera
     * exposure value, plus the reverse table. getInstance is synchronized, so concurrent first
     * calls from OkHttp threads build it only once.
     */
    private static class ExposureTimeHelper{
        private static ExposureTimeHelper instance;
        private Dictionary<Integer, Integer> bigValeToSmall;
        private Hashtable<Integer, Integer> smallValeToBig;

        public static synchronized ExposureTimeHelper getInstance()
        {
            if (instance == null)
            {
                instance = new ExposureTimeHelper();
            }
            return instance;
        }

        /**
         * Values rise with the key, from 30 at 0 to 8000 at 255, so each value appears once and
         * the reverse table is one-to-one. Steps are about 2 to 3 up to 450, about 41 up to 3000,
         * and about 172 up to 8000.
         */
        private ExposureTimeHelper(){
            bigValeToSmall = new Hashtable<Integer, Integer>();
            smallValeToBig = new Hashtable<Integer, Integer>();
            smallValeToBig.put(0, 30);
            smallValeToBig.put(1, 33);
            smallValeToBig.put(2, 35);
            smallValeToBig.put(3, 38);
            smallValeToBig.put(4, 40);
            smallValeToBig.put(5, 43);
            smallValeToBig.put(6, 45);
            smallValeToBig.put(7, 48);
            smallValeToBig.put(8, 50);
            smallValeToBig.put(9, 53);
            smallValeToBig.put(10, 55);
            smallValeToBig.put(11, 58);
            smallValeToBig.put(12, 61);
            smallValeToBig.put(13, 63);
            smallValeToBig.put(14, 66);
            smallValeToBig.put(15, 68);
            smallValeToBig.put(16, 71);
            smallValeToBig.put(17, 73);
            smallValeToBig.put(18, 76);
            smallValeToBig.put(19, 78);
            smallValeToBig.put(20, 81);
            smallValeToBig.put(21, 83);
            smallValeToBig.put(22, 86);
            smallValeToBig.put(23, 89);
            smallValeToBig.put(24, 91);
            smallValeToBig.put(25, 94);
            smallValeToBig.put(26, 96);
            smallValeToBig.put(27, 99);
            smallValeToBig.put(28, 101);
            smallValeToBig.put(29, 104);
            smallValeToBig.put(30, 106);
            smallValeToBig.put(31, 109);
            smallValeToBig.put(32, 111);
            smallValeToBig.put(33, 114);
            smallValeToBig.put(34, 117);
            smallValeToBig.put(35, 119);
            smallValeToBig.put(36, 122);
            smallValeToBig.put(37, 124);
            smallValeToBig.put(38, 127);
            smallValeToBig.put(39, 129);
            smallValeToBig.put(40, 132);
            smallValeToBig.put(41, 134);
            smallValeToBig.put(42, 137);
            smallValeToBig.put(43, 139);
            smallValeToBig.put(44, 142);
            smallValeToBig.put(45, 145);
            smallValeToBig.put(46, 147);
            smallValeToBig.put(47, 150);
            smallValeToBig.put(48, 152);
            smallValeToBig.put(49, 155);
            smallValeToBig.put(50, 157);
            smallValeToBig.put(51, 160);
            smallValeToBig.put(52, 162);
            smallValeToBig.put(53, 165);
            smallValeToBig.put(54, 167);
            smallValeToBig.put(55, 170);
            smallValeToBig.put(56, 173);
            smallValeToBig.put(57, 175);
            smallValeToBig.put(58, 178);
            smallValeToBig.put(59, 180);
            smallValeToBig.put(60, 183);
            smallValeToBig.put(61, 185);
            smallValeToBig.put(62, 188);
            smallValeToBig.put(63, 190);
            smallValeToBig.put(64, 193);
            smallValeToBig.put(65, 195);
            smallValeToBig.put(66, 198);
            smallValeToBig.put(67, 201);
            smallValeToBig.put(68, 203);
            smallValeToBig.put(69, 206);
            smallValeToBig.put(70, 208);
            smallValeToBig.put(71, 211);
            smallValeToBig.put(72, 213);
            smallValeToBig.put(73, 216);
            smallValeToBig.put(74, 218);
            smallValeToBig.put(75, 221);
            smallValeToBig.put(76, 223);
            smallValeToBig.put(77, 226);
            smallValeToBig.put(78, 229);
            smallValeToBig.put(79, 231);
            smallValeToBig.put(80, 234);
            smallValeToBig.put(81, 236);
            smallValeToBig.put(82, 239);
            smallValeToBig.put(83, 241);
            smallValeToBig.put(84, 244);
            smallValeToBig.put(85, 246);
            smallValeToBig.put(86, 249);
            smallValeToBig.put(87, 251);
            smallValeToBig.put(88, 254);
            smallValeToBig.put(89, 257);
            smallValeToBig.put(90, 259);
            smallValeToBig.put(91, 262);
            smallValeToBig.put(92, 264);
            smallValeToBig.put(93, 267);
            smallValeToBig.put(94, 269);
            smallValeToBig.put(95, 272);
            smallValeToBig.put(96, 274);
            smallValeToBig.put(97, 277);
            smallValeToBig.put(98, 279);
            smallValeToBig.put(99, 282);
            smallValeToBig.put(100, 285);
            smallValeToBig.put(101, 287);
            smallValeToBig.put(102, 290);
            smallValeToBig.put(103, 292);
            smallValeToBig.put(104, 295);
            smallValeToBig.put(105, 297);
            smallValeToBig.put(106, 300);
            smallValeToBig.put(107, 302);
            smallValeToBig.put(108, 305);
            smallValeToBig.put(109, 307);
            smallValeToBig.put(110, 310);
            smallValeToBig.put(111, 313);
            smallValeToBig.put(112, 315);
            smallValeToBig.put(113, 318);
            smallValeToBig.put(114, 320);
            smallValeToBig.put(115, 323);
            smallValeToBig.put(116, 325);
            smallValeToBig.put(117, 328);
            smallValeToBig.put(118, 330);
            smallValeToBig.put(119, 333);
            smallValeToBig.put(120, 335);
            smallValeToBig.put(121, 338);
            smallValeToBig.put(122, 341);
            smallValeToBig.put(123, 343);
            smallValeToBig.put(124, 346);
            smallValeToBig.put(125, 348);
            smallValeToBig.put(126, 351);
            smallValeToBig.put(127, 353);
            smallValeToBig.put(128, 356);
            smallValeToBig.put(129, 358);
            smallValeToBig.put(130, 361);
            smallValeToBig.put(131, 363);
            smallValeToBig.put(132, 366);
            smallValeToBig.put(133, 369);
            smallValeToBig.put(134, 371);
            smallValeToBig.put(135, 374);
            smallValeToBig.put(136, 376);
            smallValeToBig.put(137, 379);
            smallValeToBig.put(138, 381);
            smallValeToBig.put(139, 384);
            smallValeToBig.put(140, 386);
            smallValeToBig.put(141, 389);
            smallValeToBig.put(142, 391);
            smallValeToBig.put(143, 394);
            smallValeToBig.put(144, 397);
            smallValeToBig.put(145, 399);
            smallValeToBig.put(146, 402);
            smallValeToBig.put(147, 404);
            smallValeToBig.put(148, 407);
            smallValeToBig.put(149, 409);
            smallValeToBig.put(150, 412);
            smallValeToBig.put(151, 414);
            smallValeToBig.put(152, 417);
            smallValeToBig.put(153, 419);
            smallValeToBig.put(154, 422);
            smallValeToBig.put(155, 425);
            smallValeToBig.put(156, 427);
            smallValeToBig.put(157, 430);
            smallValeToBig.put(158, 432);
            smallValeToBig.put(159, 435);
            smallValeToBig.put(160, 437);
            smallValeToBig.put(161, 440);
            smallValeToBig.put(162, 442);
            smallValeToBig.put(163, 445);
            smallValeToBig.put(164, 450);
            smallValeToBig.put(165, 491);
            smallValeToBig.put(166, 532);
            smallValeToBig.put(167, 573);
            smallValeToBig.put(168, 615);
            smallValeToBig.put(169, 656);
            smallValeToBig.put(170, 697);
            smallValeToBig.put(171, 738);
            smallValeToBig.put(172, 779);
            smallValeToBig.put(173, 820);
            smallValeToBig.put(174, 861);
            smallValeToBig.put(175, 902);
            smallValeToBig.put(176, 944);
            smallValeToBig.put(177, 985);
            smallValeToBig.put(178, 1026);
            smallValeToBig.put(179, 1067);
            smallValeToBig.put(180, 1108);
            smallValeToBig.put(181, 1149);
            smallValeToBig.put(182, 1190);
            smallValeToBig.put(183, 1231);
            smallValeToBig.put(184, 1273);
            smallValeToBig.put(185, 1314);
            smallValeToBig.put(186, 1355);
            smallValeToBig.put(187, 1396);
            smallValeToBig.put(188, 1437);
            smallValeToBig.put(189, 1478);
            smallValeToBig.put(190, 1519);
            smallValeToBig.put(191, 1560);
            smallValeToBig.put(192, 1602);
            smallValeToBig.put(193, 1643);
            smallValeToBig.put(194, 1684);
            smallValeToBig.put(195, 1725);
            smallValeToBig.put(196, 1766);
            smallValeToBig.put(197, 1807);
            smallValeToBig.put(198, 1848);
            smallValeToBig.put(199, 1890);
            smallValeToBig.put(200, 1931);
            smallValeToBig.put(201, 1972);
            smallValeToBig.put(202, 2013);
            smallValeToBig.put(203, 2054);
            smallValeToBig.put(204, 2095);
            smallValeToBig.put(205, 2136);
            smallValeToBig.put(206, 2177);
            smallValeToBig.put(207, 2219);
            smallValeToBig.put(208, 2260);
            smallValeToBig.put(209, 2301);
            smallValeToBig.put(210, 2342);
            smallValeToBig.put(211, 2383);
            smallValeToBig.put(212, 2424);
            smallValeToBig.put(213, 2465);
            smallValeToBig.put(214, 2506);
            smallValeToBig.put(215, 2548);
            smallValeToBig.put(216, 2589);
            smallValeToBig.put(217, 2630);
            smallValeToBig.put(218, 2671);
            smallValeToBig.put(219, 2712);
            smallValeToBig.put(220, 2753);
            smallValeToBig.put(221, 2794);
            smallValeToBig.put(222, 2835);
            smallValeToBig.put(223, 2877);
            smallValeToBig.put(224, 2918);
            smallValeToBig.put(225, 2959);
            smallValeToBig.put(226, 3000);
            smallValeToBig.put(227, 3172);
            smallValeToBig.put(228, 3345);
            smallValeToBig.put(229, 3517);
            smallValeToBig.put(230, 3690);
            smallValeToBig.put(231, 3862);
            smallValeToBig.put(232, 4034);
            smallValeToBig.put(233, 4207);
            smallValeToBig.put(234, 4379);
            smallValeToBig.put(235, 4552);
            smallValeToBig.put(236, 4724);
            smallValeToBig.put(237, 4897);
            smallValeToBig.put(238, 5069);
            smallValeToBig.put(239, 5241);
            smallValeToBig.put(240, 5414);
            smallValeToBig.put(241, 5586);
            smallValeToBig.put(242, 5759);
            smallValeToBig.put(243, 5931);
            smallValeToBig.put(244, 6103);
            smallValeToBig.put(245, 6276);
            smallValeToBig.put(246, 6448);
            smallValeToBig.put(247, 6621);
            smallValeToBig.put(248, 6793);
            smallValeToBig.put(249, 6966);
            smallValeToBig.put(250, 7138);
            smallValeToBig.put(251, 7310);
            smallValeToBig.put(252, 7483);
            smallValeToBig.put(253, 7655);
            smallValeToBig.put(254, 7828);
            smallValeToBig.put(255, 8000);

            // The reverse map lets readExposureParam turn camera values back into indexes.
            // Hashtable iteration order does not matter here because no value repeats.
            for(Map.Entry<Integer, Integer> entry:smallValeToBig.entrySet()){
                bigValeToSmall.put(entry.getValue(), entry.getKey());
            }
        }

        /**
         * Only keys 0 through 255 have entries. For any other index the lookup returns null, and
         * unboxing it throws NullPointerException.
         */
        public int bigValueFromSmall(int smallValue){
           return smallValeToBig.get(smallValue);
        }

        /**
         * An exact hit returns its index. Otherwise it scans upward one unit at a time to the next
         * tabled value: 31 reaches 33 and gives 1, and 0 reaches 30 and gives 0. A value of 7999
         * or more with no exact hit, including anything above 8000, returns 255.
         */
        public int smallValueFromBig(int bigValue){
            Integer value = bigValeToSmall.get(bigValue);
            if (value != null){
                return value;
            }else{
                int nearValue = bigValue;
                while (++nearValue < 8000) {
                    value = bigValeToSmall.get(nearValue);
                    if (value != null) {
                        return value;
                    }
                }
            }
            return 255;
        }
    }

    public interface BitmapCallback{
        public void downloadFinish(Bitmap bitmap,String path);
    }

    /**
     * The callback is held weakly, so registering it does not keep it alive; get() returns null
     * once the callback object has been collected.
     */
    protected WeakReference<BitmapCallback> bitmapCallbackWeakReference;
    public void setBitmapCallback(BitmapCallback callback){
        bitmapCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Set once in the constructor and used by every reply handler and by DownloadThread. Messages
     * posted from OkHttp threads are delivered on this Handler's thread.
     */
    protected Handler mHander;
    private Bitmap bitmap;

    /**
     * A fixed pool of three threads, created for each MJCamera instance.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3);

    /**
     * Integer command codes grouped under set, get and get-default headings. Some set codes share
     * a value; for example, SET_SN1 and SET_B1_B2 are both 32, so one switch cannot use both as
     * cases.
     */
    public static class IRIS_CMD {
        //Set_CMD
        public static final int SET_WHITE_BALANCE				=4;
        public static final int SET_EXPOSURE_TIME				=8;
        public static final int SET_MICROSCOPE_TYPE				=9;
        public static final int SET_CUR_LIGHT_SOURCE			=10;
        public static final int SET_CURRENT_FRAME				=15;
        public static final int SET_SN1							=32;
        public static final int SET_SN2							=33;
        public static final int SET_SN3							=34;
        public static final int SET_SN4							=35;
        public static final int SET_SN5							=36;
        public static final int SET_SN6							=37;
        public static final int SET_SN7							=38;
        public static final int SET_SN8							=39;

        public static final int SET_B1_B2						=32;
        public static final int SET_B3							=33;
        public static final int SET_G2_G3						=31;
        public static final int SET_R1_R2						=29;
        public static final int SET_R3_G1						=30;
        public static final int SET_COLOR						=34;
        public static final int SET_HDMI_RESOLUTION				=0xB401;
        public static final int SET_WORK_MODE					=0xB402;
        public static final int SET_CUR_UVC_GAIN				=0xB403;
        public static final int SET_CUR_SLICE_MODE				=0xB405;

        public static final int SET_CUR_GOP						=0xA405;
        public static final int SET_CUR_IMAGE_QUALITY			=0xA408;
        public static final int SET_CUR_BITRATE					=0xA407;
        public static final int SET_CUR_BITRATE_CONTROL			=0xA409;


        //Get_CMD
        public static final int GET_MAX_WHITE_BALANCE			=0xA004;
        public static final int GET_MIN_WHITE_BALANCE     		=0x9004;
        public static final int GET_CURRENT_WHITE_BALANCE		=0x8004;
        public static final int GET_EXPOSURE_TIME				=0x8008;
        public static final int GET_MAX_EXPOSURE_TIME			=0xA008;
        public static final int GET_MIN_EXPOSURE_TIME			=0x9008;
        public static final int GET_MAX_LIGHT_SOURCE			=0xA00A;
        public static final int GET_MIN_LIGHT_SOURCE			=0x900A;
        public static final int GET_CUR_LIGHT_SOURCE			=0x800A;
        public static final int GET_MICROSCOPE_TYPE				=0x8009;
        public static final int GET_CURRENT_FRAME				=0x800F;
        public static final int GET_SN1							=0x0010;
        public static final int GET_SN2							=0x0011;
        public static final int GET_SN3							=0x0012;
        public static final int GET_SN4							=0x0013;
        public static final int GET_SN5							=0x0014;
        public static final int GET_SN6							=0x0015;
        public static final int GET_SN7							=0x0016;
        public static final int GET_SN8							=0x0017;



        public static final int GET_R1_R2						    =24;
        public static final int GET_R3_G1						    =25;
        public static final int GET_G2_G3						    =26;
        public static final int GET_B1_B2						    =27;
        public static final int GET_B3							=28;
        public static final int GET_HDMI_RESOLUTION				=0xB101;
        public static final int GET_WORK_MODE					=0xB102;
        public static final int GET_CUR_UVC_GAIN				=0xB103;
        public static final int GET_MAX_UVC_GAIN				=0xB303;
        public static final int GET_MIN_UVC_GAIN				=0xB203;
        public static final int GET_CUR_SLICE_MODE				=0xB105;
        public static final int GET_MAX_SLICE_MODE				=0xB305;
        public static final int GET_MIN_SLICE_MODE				=0xB205;


        public static final int GET_MAX_GOP						=0xA305;
        public static final int GET_MIN_GOP						=0xA205;
        public static final int GET_CUR_GOP						=0xA105;
        public static final int GET_MAX_IMAGE_QUALITY			=0xA308;
        public static final int GET_MIN_IMAGE_QUALITY			=0xA208;
        public static final int GET_CUR_IMAGE_QUALITY			=0xA108;
        public static final int GET_MAX_BITRATE					=0xA307;
        public static final int GET_MIN_BITRATE					=0xA207;
        public static final int GET_CUR_BITRATE					=0xA107;
        public static final int GET_MAX_BITRATE_CONTROL			=0xA309;
        public static final int GET_MIN_BITRATE_CONTROL			=0xA209;
        public static final int GET_CUR_BITRATE_CONTROL			=0xA109;

        //Get_Default_CMD
        public static final int GET_DEFAULT_BRIGHTNESS					=0x0000C100;
        public static final int GET_DEFAULT_CONSTRAST					=0x0000C101;
        public static final int GET_DEFAULT_HUE							=0x0000C102;
        public static final int GET_DEFAULT_SATURATION					=0x0000C103;
        public static final int GET_DEFAULT_SHARPNESS					=0x0000C104;
        public static final int GET_DEFAULT_GAMMA						=0x0000C105;
        public static final int GET_DEFAULT_GAIN						=0x0000C106;
        public static final int GET_DEFAULT_POWERLINE					=0x0000C107;
        public static final int GET_DEFAULT_ZOOM						=0x0000C108;
        public static final int GET_DEFAULT_ROLL						=0x0000C109;
        public static final int GET_DEFAULT_AUTO_EXPOSURE				=0x0000C10A;
        public static final int GET_DEFAULT_AUTO_WHITEBALANCE			=0x0000C10B;
        public static final int GET_DEFAULT_WHITEBALANCE_RED			=0x0000C10C;
        public static final int GET_DEFAULT_WHITEBALANCE_BLUE			=0x0000C10D;
    }
}
