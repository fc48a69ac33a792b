/*
 * Holds router Wi-Fi credentials and camera SSID, IP and type parsed from an encoded string, and
 * converts them between two text forms. The constructor first tries Base64-encoded JSON. If that
 * fails, it undoes the position-based shift in caesar and parses comma-separated key:value pairs.
 * Numbered keys such as rs0 or ci1 fill per-index maps. toSimpleFormatAndCaserEncry writes the
 * second form back, and saveToSharePreference stores it. The getters and getRouterSSIDAndPwd then
 * choose between the single fields and the numbered maps, and they prefer the single values when
 * those are set.
 */
package com.talranex.model;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.camera.CameraSearcher;
import com.talranex.common.camera.CameraType;
import com.talranex.common.tools.ETVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class QRCodeResult {
    /**
     * Single-value fields come from keys without a numeric suffix. camType -1 means unset, and
     * isLite holds the raw LiveType code, "0" (full) by default.
     */
    public String routerSSID = null;
    public String routerPWD = null;
    public String camSSID = null;
    public String camPWD = null;
    public String camIP = null;
    public String isLite = LiveType.LIVE_TYPE_FULL.typeValue;
    public int camType = -1;
    /**
     * Numbered maps are keyed by the digits after the key prefix; for example "rs2:Home" stores
     * "2" → "Home" in routerSSIDMap. Each map stays null until its first numbered key is parsed.
     */
    public HashMap<String, String> routerSSIDMap = null;
    public HashMap<String, String> routerPwdMap = null;
    public HashMap<String, String> camSSIDMap = null;
    public HashMap<String, String> camIPMap = null;
    public HashMap<String, String> camTypeMap = null;
    public String curl = null;
    /**
     * Set true after a successful JSON parse. In the key:value branch it is set only when
     * hasRouterSSIDAndPwd passes.
     */
    public boolean correctFormat = false;
    /**
     * find() takes the first digit run after the prefix, so "rs12" gives index "12", while a key
     * like "rsx" matches nothing and is dropped.
     */
    Pattern ssidPattern = Pattern.compile("rs(\\d+)");
    Pattern pwdPattern = Pattern.compile("rp(\\d+)");
    Pattern cameraTypePattern = Pattern.compile("ct(\\d+)");
    Pattern cameraIPPattern = Pattern.compile("ci(\\d+)");
    Pattern cameraSSIDPattern = Pattern.compile("cs(\\d+)");

    /**
     * Prefers an explicit ct value; otherwise parses camTypeMap entry "0", falling back to "1". If
     * neither entry exists or the value is not a number, the exception path returns camType, i.e.
     * -1. Example: camType -1 and camTypeMap {"1":"3"} yields 3.
     */
    public int getCamType() {
        int resultType = 0;
        if (camType >=0) {
            return camType;
        }
        if(camTypeMap != null && camTypeMap.size() > 0) {
            try {
                resultType = Integer.valueOf(camTypeMap.containsKey("0")?camTypeMap.get("0"):camTypeMap.get("1"));
                return resultType;
            } catch (Exception e) {
                return camType;
            }
        }
        return camType;
    }

    public String getCamIP() {
        if(this.camIP != null && !TextUtils.isEmpty(this.camIP)) {
            return this.camIP;
        }
        if(camIPMap != null && camIPMap.size() > 0) {
            try {
                String result = camIPMap.containsKey("0")?camIPMap.get("0"):camIPMap.get("1");
                if (!result.contains("192.168")) {
                    return ETGlobal.fixedHost("192.168.30." + result);
                } else {
                    return result;
                }
            } catch (Exception e) {
                return camIP;
            }
        }
        return camIP;
    }
    /**
     * Both checks compare the raw isLite string with the enum codes, so any value other than "1"
     * or "2" counts as full live.
     */
    public boolean isLite() {
        return isLite.contentEquals(LiveType.LIVE_TYPE_LITE.typeValue);
    }
    public boolean isMultiLive() {
        return isLite.contentEquals(LiveType.LIVE_TYPE_MULTI.typeValue);
    }

    public boolean isUSBCamera() {
        return camType == ETGlobal.CAMERA_TYPE_USB;
    }

    /**
     * Maps the one-character live-mode codes; newFromString turns null or any unknown code into
     * LIVE_TYPE_FULL.
     */
    public enum LiveType {
        LIVE_TYPE_FULL("0"),
        LIVE_TYPE_LITE("1"),
        LIVE_TYPE_MULTI("2");
        private final String typeValue;

        LiveType(String typeValue) {
            this.typeValue = typeValue;
        }

        public String getTypeValue() {
            return typeValue;
        }
        public static LiveType newFromString(String lite) {
            if(lite == null) {
                return LIVE_TYPE_FULL;
            }
            switch (lite) {
                case "1":
                    return LIVE_TYPE_LITE;
                case "2":
                    return LIVE_TYPE_MULTI;
                default:
                    return LIVE_TYPE_FULL;
            }
        }
    }

    /**
     * Builds JSON with the same keys the constructor's first branch reads, writing null fields as
     * empty strings and an empty isLite as "0". camType, the numbered maps and curl are not
     * written.
     */
    public String toBase64String() {
        String ssid = routerSSID == null?"":routerSSID;
        String pwd = routerPWD == null?"":routerPWD;
        String ip = camIP == null?"":camIP;
        String cSSID = camSSID == null? "": camSSID;
        String cPassword = camPWD == null? "":camPWD;
        String lite = TextUtils.isEmpty(isLite)? "0": isLite;

        StringBuilder sb = new StringBuilder();

        StringBuilder sbResult = sb.append('{')
              .append("\"router_ssid\":\"" + ssid + "\",\n")
              .append("\"router_pwd\":\"" + pwd + "\",\n")
              .append("\"cam_ssid\":\"" + cSSID + "\",\n")
              .append("\"cam_pwd\":\"" + cPassword + "\",\n")
              .append("\"cam_ip\":\"" + ip + "\",\n")
              .append("\"is_lite\":\"" + lite + "\"\n")
              .append('}');
        return android.util.Base64.encodeToString(sbResult.toString().getBytes(), Base64.DEFAULT);
    }
    /**
     * Writes the key:value form the constructor's second branch parses, then shifts it with
     * caesar. An empty router SSID, router password or camera password gets a fixed default, so
     * the text always carries non-empty rs and rp. Map entries follow HashMap order, not index
     * order, and curl comes last with no trailing comma.
     */
    public String toSimpleFormatAndCaserEncry() {
        StringBuilder sb = new StringBuilder();

        String ssid = TextUtils.isEmpty(routerSSID)? "VM01F10001A": routerSSID;
        String pwd = TextUtils.isEmpty(routerPWD)? "12345678": routerPWD;
        String ip = camIP == null? "": camIP;
        String cSSID = camSSID == null? "": camSSID;
        String cPassword = TextUtils.isEmpty(camPWD)? "12345678":camPWD;
        String lite = isLite;

        sb.append("rs:" + ssid + ",");
        sb.append("rp:" + pwd + ",");
        sb.append("cs:" + cSSID + ",");
        sb.append("cp:" + cPassword + ",");
        sb.append("ci:" + ip + ",");
        sb.append("lt:" + lite + ",");
        sb.append("ct:" + camType + ",");

        if(routerSSIDMap != null ) {
            for(String key: routerSSIDMap.keySet()) {
                sb.append("rs" + key + ":" + routerSSIDMap.get(key) + ",");
            }
        }
        if(routerPwdMap != null) {
            for(String key: routerPwdMap.keySet()) {
                sb.append("rp" + key + ":" + routerPwdMap.get(key) + ",");
            }
        }

        if(camTypeMap != null) {
            for(String key: camTypeMap.keySet()) {
                sb.append("ct" + key + ":" + camTypeMap.get(key) + ",");
            }
        }
        if(camSSIDMap != null) {
            for(String key: camSSIDMap.keySet()) {
                sb.append("cs" + key + ":" + camSSIDMap.get(key) + ",");
            }
        }
        if(camIPMap != null) {
            for(String key: camIPMap.keySet()) {
                sb.append("ci" + key + ":" + camIPMap.get(key) + ",");
            }
        }
        if(curl != null) {
            sb.append("curl:" + curl);
        }
        return caesar(sb.toString(), true);
    }

    /**
     * Null or empty input leaves every field at its default and correctFormat false, which
     * newFromSharePreference relies on.
     */
    public QRCodeResult(String base64Code){
        if(base64Code == null || base64Code.isEmpty()) {
            return;
        }
        try {
            // optString yields "" for a missing key, so absent JSON fields become empty strings,
            // not null. Any Base64 or JSON error falls through to the key:value branch.
            String result = new String(Base64.decode(base64Code.getBytes(), Base64.DEFAULT));
            JSONObject jsonResult = new JSONObject(result);
            routerSSID = jsonResult.optString("router_ssid");
            routerPWD = jsonResult.optString("router_pwd");
            camSSID = jsonResult.optString("cam_ssid");
            camPWD = jsonResult.optString("cam_pwd");
            camIP = jsonResult.optString("cam_ip");
            correctFormat = true;
        } catch (Exception e) {
            e.printStackTrace();
            correctFormat = false;
        }

        if(!correctFormat) {
            try {
                // Reverses the shift, splits on commas, and splits each entry at its first colon
                // only. A value may therefore hold ':' but not ','. Example: "ci:" yields camIP ""
                // rather than being skipped.
                String s = caesar(base64Code, false);
                Log.i("onActivityResult", s);
                String[] splitResult = s.split(",");
                for (int i = 0; i < splitResult.length; i++) {
                    Log.i("onActivityResult", "name "+ splitResult[i]);
                    // Entries without a colon are ignored.
                    if (splitResult[i].split(":", 2).length > 1) {
                        String[] result = splitResult[i].split(":", 2);
                        Log.i("onActivityResult", "id "+ result[0]);
                        String key = result[0].trim();
                        switch (key) {
                            case "rs":
                                routerSSID = result[1];
                                if(ETVersion.needFixKoPaWiFiPrefix()) {
                                    routerSSID = ETVersion.fixKoPaWiFiPrefix(routerSSID);
                                }
                                break;
                            case "rp":
                            // "gp" is read the same as "rp", just as "It" is read the same as "lt"
                            // below.
                            case "gp":
                                routerPWD = result[1];
                                break;
                            case "cs":
                                camSSID = result[1];
                                break;
                            case "cp":
                                camPWD = result[1];
                                break;
                            case "ci":
                                camIP = result[1];
                                break;
                            case "ct":
                                Log.i("onActivityResult", "ct "+ result[1]);
                                // A non-numeric ct throws, which ends the loop and skips the
                                // correctFormat update below. Fields parsed before it are kept.
                                camType = Integer.parseInt(result[1]);
                                break;
                            case "lt":
                            case "It":
                                isLite = result[1];
                                break;
                            case "curl":
                                curl = result[1];
                                break;
                            default:
                                // A key with a known prefix plus digits fills the matching map,
                                // and a later duplicate index overwrites the earlier value.
                                if(key.startsWith("rs")) {
                                    Matcher matcher = ssidPattern.matcher(key);
                                    if(matcher.find()) {
                                        if(routerSSIDMap == null) {
                                            routerSSIDMap = new HashMap<>();
                                        }
                                        String index = matcher.group(1);
                                        Log.i("onActivityResult", key +" "+ index +" "+ result[1]);
                                        routerSSIDMap.put(index, result[1]);
                                    }
                                } else if(key.startsWith("rp")) {
                                    Matcher matcher = pwdPattern.matcher(key);
                                    if(matcher.find()) {
                                        if(routerPwdMap == null) {
                                            routerPwdMap = new HashMap<>();
                                        }
                                        String index = matcher.group(1);
                                        Log.i("onActivityResult", key +" "+ index +" "+ result[1]);
                                        routerPwdMap.put(index, result[1]);
                                    }
                                } else if(key.startsWith("cs")) {
                                    Matcher matcher = cameraSSIDPattern.matcher(key);
                                    if(matcher.find()) {
                                        if(camSSIDMap == null) {
                                            camSSIDMap = new HashMap<>();
                                        }
                                        String index = matcher.group(1);
                                        Log.i("onActivityResult", key +" "+ index +" "+ result[1]);
                                        camSSIDMap.put(index, result[1]);
                                    }
                                } else if(key.startsWith("ct")) {
                                    Matcher matcher = cameraTypePattern.matcher(key);
                                    if(matcher.find()) {
                                        if(camTypeMap == null) {
                                            camTypeMap = new HashMap<>();
                                        }
                                        String index = matcher.group(1);
                                        Log.i("onActivityResult", key +" "+ index +" "+ result[1]);
                                        camTypeMap.put(index, result[1]);
                                    }
                                } else if(key.startsWith("ci")) {
                                    Matcher matcher = cameraIPPattern.matcher(key);
                                    if(matcher.find()) {
                                        if(camIPMap == null) {
                                            camIPMap = new HashMap<>();
                                        }
                                        String index = matcher.group(1);
                                        Log.i("onActivityResult", key +" "+ index +" "+ result[1]);
                                        camIPMap.put(index, result[1]);
                                    }
                                }
                                break;
                        }
                    }
                }
                // Only the credential check decides validity here; camera fields may be missing.
                correctFormat = hasRouterSSIDAndPwd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i("onActivityResult", "ssid:"+ routerSSID +" pwd:"+routerPWD+ " camssid:"+ camSSID+ " campwd:"+camPWD+" camip:"+camIP+" lite "+isLite()+" ct:"+camType);
    }

    /**
     * Starts from an empty result and fills AO-build defaults (the inline comment notes the AO
     * code carries no router info). It then copies the camera IP and SSID from CameraSetting and
     * persists at once, replacing any value saved under the same key.
     */
    public static QRCodeResult newFromSharePreference(SharedPreferences sp) {
        QRCodeResult result = new QRCodeResult(null);
        if (ETVersion.isAO()) {//AO版,二维码不包含路由信息,所以,要填充默认的值
            result.routerPWD = "12345678";
            result.camPWD = "12345678";
            result.routerSSID = "VM01F10001A";
        }
        result.camIP = CameraSetting.getShareInstance().getCamreaIP();
        result.camSSID = CameraSetting.getShareInstance().getCamreaSSID();
        result.saveToSharePreference(sp);
        return result;
    }
    public void saveToSharePreference(SharedPreferences sp) {
        // apply() writes asynchronously. The stored text is the shifted key:value form, which the
        // constructor's second branch parses.
        sp.edit().putString("com.talranex.qr_code_result", this.toSimpleFormatAndCaserEncry())
                .apply();
    }

    /**
     * Shifts each character in 32..126 by (5 + i) mod 94 when encoding and by (-5 - i) mod 94 when
     * decoding, where i is the position, then wraps by ±94. Example: 'z' (122) at i = 3 encodes to
     * 122 + 8 = 130, which wraps to 36 '$'. Decoding gives 36 - 8 = 28, which wraps back to 122.
     */
    private String caesar(String clearStr, boolean shiftRight) {
        int offset = 5;
        if (!shiftRight) {
            offset *= -1;
        }
        String encodeStr = "";
        for (int i = 0; i < clearStr.length(); i++) {
            int clearC = clearStr.charAt(i);
            //数字、字母、符号才需要处理
            if (clearC >=32 && clearC <= 126) {
                clearC += offset >0?((offset+i) % 94):((offset - i) %94);
            }
            if (clearC < 32) {
                clearC = clearC + 94;
            }
            if (clearC > 126) {
                clearC = clearC -94;
            }
            encodeStr += (char) clearC;
        }
        Log.i("onActivityResult", "");
        return encodeStr;
    }

    /**
     * True when the IP, SSID and type maps all exist with equal sizes and at least one IP. The
     * keys themselves are not compared here; getCameraList pairs them.
     */
    public boolean hasMultiCameras() {
        return camIPMap!=null
                && !camIPMap.isEmpty()
                && camSSIDMap!=null
                && camTypeMap!=null
                && camIPMap.size() == camSSIDMap.size()
                && camIPMap.size() == camTypeMap.size();
    }

    /**
     * Builds one camera per index present in all three maps, in HashMap key order. It reads
     * camSSIDMap and camTypeMap without null checks, so it expects them whenever camIPMap is set,
     * as hasMultiCameras ensures. IPs get the same last-octet expansion as getCamIP, and each name
     * is the SSID plus "_camera".
     */
    public List<CameraSearcher.Camera> getCameraList() {
        List<CameraSearcher.Camera> result = new ArrayList<>();
        if(camIPMap == null) {
            Log.i("getCameraList", result.toString());
            return result;
        }
        for (String key : camIPMap.keySet()) {
            if (camSSIDMap.containsKey(key) && camTypeMap.containsKey(key)) {//key相同,说明这3个集合里的元素一一对应
                CameraSearcher.Camera camera = new CameraSearcher.Camera();
                camera.setCameraIP(camIPMap.get(key).contains("192.168") ? camIPMap.get(key): ETGlobal.fixedHost("192.168.30." + camIPMap.get(key)));
                camera.setCameraName(camSSIDMap.get(key) + "_camera");
                // The type string must parse as an integer; CameraType then maps that code value.
                CameraType cameraType = CameraType.Companion.valueOfQrCode(Integer.valueOf(camTypeMap.get(key)));
                camera.setCameraType(cameraType);
                result.add(camera);
            }
        }
        Log.i("getCameraList", result.toString());
        return result;
    }

    public boolean hasRouterSSIDAndPwd() {
        // Accepts either a complete single pair or two non-empty maps; the maps are not checked
        // for matching indices.
        if((!TextUtils.isEmpty(routerSSID) && !TextUtils.isEmpty(routerPWD)) || (routerSSIDMap!=null && routerPwdMap!=null && !routerSSIDMap.isEmpty() && !routerPwdMap.isEmpty())){
            return true;
        }
        return false;
    }

    /**
     * 获取路由器的WiFi和密码
     * 第1组一定会返回,除非没有一个能用的
     */
    public  Pair<String, String> getRouterSSIDAndPwd(List<String> ssidList) {
        // Choice order: first the single pair, if its SSID is in ssidList or there are no numbered
        // SSIDs. Next, the first index 0..n-1 whose SSID is visible, where n is the smaller map
        // size. Then up to 50 random indices below n, taking any with both values non-empty,
        // visible or not. Then indices 0 to 4, then ("", ""). Example: single SSID "X", maps
        // {"0":"A","1":"B"} and ssidList ["B"] return B with its password.
        boolean hasActiveSSID = ssidList != null && ssidList.size() != 0;
        Log.i("TAG_WIFI", "ssidList:"+ssidList);
        Log.i("TAG_WIFI", "routerSSID:"+routerSSID+" routerPWD:"+routerPWD);
        Log.i("TAG_WIFI", "routerSSIDMap:"+routerSSIDMap+" routerPwdMap:"+routerPwdMap);
        if (!TextUtils.isEmpty(routerSSID) && !TextUtils.isEmpty(routerPWD)) {
            //优先返回主SSID和密码; 没有SSID集合时也直接返回主SSID
            if ((hasActiveSSID && ssidList.contains(routerSSID)) || routerSSIDMap == null || routerSSIDMap.size() == 0) {
                return new Pair<>(routerSSID, routerPWD);
            }
            //主SSID不在当前活动范围,从SSID集合中按顺序比对
            int need2searchSSIDCount = Math.min(routerSSIDMap.size(), routerPwdMap.size());
            String tmpSSID = "";
            String tmpPWD = "";
            for (int i=0;i< need2searchSSIDCount;i++) {
                tmpSSID = routerSSIDMap.get(""+i);
                tmpPWD = routerPwdMap.get(""+i);
                if(!TextUtils.isEmpty(tmpSSID) && !TextUtils.isEmpty(tmpPWD)) {
                    if(hasActiveSSID && ssidList.contains(tmpSSID)) {
                        //比对正确,返回
                        return new Pair<>(tmpSSID, tmpPWD);
                    }
                }
            }
        }
        //然后再从总二维码数据中随机找一个, 先随机,如果有匹配,就返回,最多找50次
        if((routerSSIDMap!=null && routerPwdMap!=null && !routerSSIDMap.isEmpty() && !routerPwdMap.isEmpty()))
        {
            // The non-empty check above keeps n at least 1, which nextInt requires.
            int need2searchSSIDCount = Math.min(routerSSIDMap.size(), routerPwdMap.size());
            Random random = new Random();
            for (int i =0; i< 50;i++) {
                int index = random.nextInt(need2searchSSIDCount);
                String rs = routerSSIDMap.get(""+index);
                String rp = routerPwdMap.get(""+index);
                Log.i("onActivityResult", "rs:"+rs+ " pwd:"+rp);
                if(!TextUtils.isEmpty(rs) && !TextUtils.isEmpty(rp)) {
                    return new Pair<>(rs, rp);
                }
            }

            //虽然随机,已经找了50次,但仍无匹配,所以继续先找前5个SSID
            for(int i=0; i< 5;i++) {
                String rs = routerSSIDMap.get(""+i);
                String rp = routerPwdMap.get(""+i);
                Log.i("onActivityResult", "rs:"+rs+ " pwd:"+rp);
                if(!TextUtils.isEmpty(rs) && !TextUtils.isEmpty(rp)) {
                    return new Pair<>(rs, rp);
                }
            }
        }

        //仍无结果,返回空
        return new Pair<>("","");
    }

    /**
     * Returns false when the target already matches the configured router. It compares
     * case-insensitively against routerSSID when that is set, and otherwise case-sensitively
     * against any numbered SSID. With neither set it returns true.
     */
    public boolean needConnectWiFi(String todoConnectSSID) {
        boolean result = true;
        if(!TextUtils.isEmpty(routerSSID)) {
            result = !todoConnectSSID.equalsIgnoreCase(routerSSID);
        } else if(routerSSIDMap != null && !routerSSIDMap.isEmpty()) {
            result = !routerSSIDMap.containsValue(todoConnectSSID);
            Log.i("TAG_WIFI", "routerSSIDMap contais "+todoConnectSSID +" res:"+result);
        }
        return result;
    }
}
