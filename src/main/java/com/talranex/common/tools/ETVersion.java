/*
 * Answers every build-specific question in the app from one static value, sOEM, which is taken
 * from BuildConfig.OEM_CODE when the class loads. Group tests (isEDU, isLab, isKopa, isAO,
 * isMJCam) sort the variants into families, and most other methods either combine those tests or
 * switch on sOEM directly. The results are display names, feature flags, View visibility
 * constants, drawable, color, style and string resource ids, help-file names and RTSP stream URLs.
 * Besides sOEM, the answers read the isLite flag and several ETGlobal values (language, video
 * size, direct-camera and quality flags), so they reflect that state at the moment of the call.
 * Nothing is cached, and no call order is needed.
 */
package com.talranex.common.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import com.cylavik.smartpublisher.BackgroudRTSPService;
import com.cylavik.smartpublisher.BackgroudService;
import com.calravex.hplayer.util.PathUtil;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.network.wifi.WifiUtils;
import com.rendaren.ipc.BuildConfig;
import com.rendaren.ipc.R;

public class ETVersion {

    /**
     * One constant per build variant. Many switches below list these constants case by case, so a
     * new constant falls into each switch's default or fall-through result unless it is added to
     * every switch that should treat it differently.
     */
    public enum OEM {
        Nor,
        ucam,
        _3R_Full,
        _3R_Starter,
        Optex,
        alot,
        iJcam,
        pixit,
        digiphot,
        amcam,
        GXCapture,
        _3R_same,
        Nor_mini,
        ucam_mini,
        kopa_ip,
        ucam_ip,
        telecamera,
        mj,
        viesion_pro_x,
        edu_student,
        edu_logy_student,
        edu_student_rtsp,
        edu_teacher,
        micro_wifi_lab,
        kopa_wifi_edu,
        kopa_wifi_lab,
        kopa_wifi_lab_ao,
        kopa_wifi_edu_ao,
        anyty_wifi_adapter_w,
        lw_scientific,
        apresys,
        prime_cam,
        xlwk,
        mds,
        PTI,
        skyeview2,
        skyeview3,
        anyty_wifi_adapter_plus,
        mkn_wifi,
        prime_cam_edu,
        cnmicro,
        maitewei,
        gumiho,
        zhengneng,
        topika_vision,
        kiwi,
        airteachcn
    }

    /**
     * Public, static and not final, so assigning it at run time changes the answer of every method
     * in this class from then on.
     */
    public static OEM sOEM = BuildConfig.OEM_CODE;
    /**
     * Read directly by getFullRtspURL and isEduFull, and returned by the isLite() method. It
     * starts false, so both effects stay off until some code sets it.
     */
    static public boolean isLite = false;//精简版本

    /**
     * True for four variants only. isKopa() && isLab() narrows that to kopa_wifi_lab and
     * kopa_wifi_lab_ao, because isLab does not contain the two edu variants.
     */
    public static boolean isKopa() {

        return sOEM == OEM.kopa_wifi_edu ||
                sOEM == OEM.kopa_wifi_lab ||
                sOEM == OEM.kopa_wifi_edu_ao ||
                sOEM == OEM.kopa_wifi_lab_ao;
    }

    /**
     * Variants with a fixed name return a literal. A large shared group instead reads the name
     * from app metadata, so those builds get their name from packaging rather than from this code.
     * Any constant without a case keeps the empty-string starting value.
     */
    public static String getCurrentAppName() {
        String currentAppName = "";
        switch (sOEM) {
            case Nor:
                currentAppName = "KoPa Vision";
                break;
            case ucam:
                currentAppName = "Ucam plus";
                break;
            case _3R_Full:
                currentAppName = "AnytyWifiAdapterFull";
                break;
            case _3R_Starter:
                currentAppName = "AnytyWifiAdapter";
                break;
            case Optex:
                currentAppName = "Red Tail";
                break;
            case alot:
                currentAppName = "ALOTShareViewer";
                break;
            case iJcam:
                currentAppName = "iJcam";
                break;
            case pixit:
                currentAppName = "pixit";
                break;
            case digiphot:
                currentAppName = "DIGIPHOT CAM";
                break;
            case amcam:
                currentAppName = "amcam";
                break;
            case GXCapture:
                currentAppName = "GXCapture";
                break;
            case _3R_same:
                currentAppName = "AnytyWiFiAdapterSame";
                break;
            case Nor_mini:
                currentAppName = "KoPa Vision Mini";
                break;
            case ucam_mini:
                currentAppName = "Ucam Mini";
                break;
            case kopa_ip:
                currentAppName = "KaPa IPView";
                break;
            case ucam_ip:
                currentAppName = "Ucam IPView";
                break;
            case telecamera:
                currentAppName = "Telecamera";
                break;

            case viesion_pro_x:
                currentAppName = "Vision Pro X";
                break;
            case mj:
                currentAppName = "MJWiFiEducation";
                break;
            case edu_student:
                currentAppName = "Micro WiFi EDU";
                break;
            case edu_student_rtsp:
                currentAppName = "Edu for Student";
                break;
            case edu_teacher:
                currentAppName = "Edu for Teacher";
                break;
            case edu_logy_student:
                currentAppName = "Micro WIFI EDU LOGY";
                break;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_edu:
            case anyty_wifi_adapter_w:
            case lw_scientific:
            case kopa_wifi_lab_ao:
            case kopa_wifi_edu_ao:
            case apresys:
            case prime_cam_edu:
            case prime_cam:
            case xlwk:
            case mds:
            case skyeview2:
            case skyeview3:
            case PTI:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case kiwi:
            case zhengneng:
            case airteachcn:
                // Looks up the metadata key AppName through ETGlobal using the application-wide
                // context, so no caller has to pass a Context in.
                currentAppName = ETGlobal.getAppMetaDataString(KoPaApplication.getAppContext(), "AppName");
                break;
        }
        return currentAppName;
    }

    /**
     * Hands the name chosen by getCurrentAppName to PathUtil.setAppName. Calling it again after
     * changing sOEM hands over the new name.
     */
    public static void setVLCCurrentAppName() {
        PathUtil.setAppName(ETVersion.getCurrentAppName());
    }

    /**
     * Looks up this app's own package with flags 0 and reads the integer versionCode.
     */
    public static int getCurrentVersionCode(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the package manager throws NameNotFoundException for this package
        // name. In that case the method returns 1 instead of failing.
        return 1;
    }

    /**
     * Joins the app name and the version code with an underscore. For example, a name "Demo" and
     * version code 12 give "Demo_12". The key therefore changes with every new version code, and
     * also changes if the metadata name changes.
     */
    public static String firstOpenDateKey(Context ctx) {
        return getCurrentAppName() + "_" + getCurrentVersionCode(ctx);
    }

    /**
     * Same lookup as getCurrentVersionCode, but returns versionName. It falls back to an empty
     * string rather than to a number.
     */
    public static String getCurrentVersionName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Education family: nine variants. It overlaps isEduFull, getFullRtspURL's edu branch and
     * showManulaForFirstTime, which all check parts of this same set.
     */
    public static boolean isEDU() {
        return (sOEM == OEM.edu_student || sOEM == OEM.edu_student_rtsp || sOEM == OEM.edu_teacher ||
                sOEM == OEM.edu_logy_student || sOEM == OEM.kopa_wifi_edu ||
                sOEM == OEM.kopa_wifi_edu_ao || sOEM == OEM.anyty_wifi_adapter_w || sOEM == OEM.prime_cam_edu || sOEM == OEM.airteachcn);
    }

    /**
     * Lab family. It has no member in common with isEDU; for example lw_scientific and apresys are
     * here, while anyty_wifi_adapter_w is there.
     */
    public static boolean isLab() {
        return (sOEM == OEM.micro_wifi_lab || sOEM == OEM.xlwk || sOEM == OEM.kopa_wifi_lab || sOEM == OEM.kopa_wifi_lab_ao || sOEM == OEM.lw_scientific ||
                sOEM == OEM.apresys || sOEM == OEM.prime_cam || sOEM == OEM.mds || sOEM == OEM.PTI || sOEM == OEM.skyeview2 || sOEM == OEM.skyeview3 ||
                sOEM == OEM.anyty_wifi_adapter_plus || sOEM == OEM.mkn_wifi || sOEM == OEM.cnmicro || sOEM == OEM.maitewei || sOEM == OEM.gumiho ||
                sOEM == OEM.zhengneng || sOEM == OEM.topika_vision || sOEM == OEM.kiwi);
    }

    /**
     * The union of viesion_pro_x, the education family and the lab family. It does not include mj,
     * even though getFullRtspURL sends mj to the same URL form.
     */
    public static boolean isMJCam() {
        return (sOEM == OEM.viesion_pro_x || isEDU() || isLab());
    }

    /**
     * Gives the same answer as isMJCam, kept under its own name so call sites read by purpose.
     */
    public static boolean hideControles() {
        return isMJCam();
    }

    /**
     * Only prime_cam answers true. Callers are expected to check this before calling
     * fixKoPaWiFiPrefix.
     */
    public static boolean needFixKoPaWiFiPrefix() {
        return sOEM == OEM.prime_cam;
    }

    /**
     * Only the startsWith test decides whether to rewrite. An SSID without that prefix comes back
     * unchanged, the same String instance. A null ssid throws from startsWith.
     */
    public static String fixKoPaWiFiPrefix(String ssid) {
        if (ssid.startsWith("KoPa5_")) {
            // replaceAll treats the first argument as a regex and replaces every match, not just
            // the leading one. The literal contains no regex metacharacters, so it matches as
            // plain text. The replacement text is one character shorter than the prefix it
            // replaces.
            return ssid.replaceAll("KoPa5_", "WiFi5");
        }
        return ssid;
    }

    /**
     * Returns the fully qualified class name as a String, for code that needs the name rather than
     * the Class. It must stay in step with backgroudService, which makes the same choice with
     * class literals.
     */
    public static String backgroudServiceClassString() {
        switch (sOEM) {
            case edu_student_rtsp:
                return "com.cylavik.smartpublisher.BackgroudRTSPService";
        }
        return "com.cylavik.smartpublisher.BackgroudService";
    }

    /**
     * edu_student_rtsp gets the RTSP service class; every other variant gets the plain one. The
     * Intent is only built here, not started.
     */
    public static Intent backgroudService(Context ctx) {
        switch (sOEM) {
            case edu_student_rtsp:
                return new Intent(ctx, BackgroudRTSPService.class);
        }
        return new Intent(ctx, BackgroudService.class);
    }

    /**
     * Main stream maps to "0" and the sub stream to "1". This index is the last part of both URL
     * forms below.
     */
    public static String streamIndex(boolean main) {
        return main ? "0" : "1";
    }

    /**
     * Chooses between two URL forms by variant: the av0_ form from mjCameraURL, or the channel1
     * form below. Only the IP address and the stream choice are built into the result.
     */
    public static String getFullRtspURL(String ssName, String ipaddr, boolean isMainStream) {
        switch (sOEM) {
            case mj:
            case viesion_pro_x:
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case apresys:
            case prime_cam:
            case xlwk:
            case mds:
            case skyeview2:
            case skyeview3:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case kiwi:
            case zhengneng:
                return mjCameraURL(ipaddr, isMainStream);

            case edu_student:
            case edu_teacher:
            case edu_logy_student:
            case edu_student_rtsp:
            case kopa_wifi_edu:
            case anyty_wifi_adapter_w:
            case lw_scientific:
            case prime_cam_edu:
            case airteachcn:
                // A direct camera connection always gets the main stream, whatever the caller
                // asked for and whatever isLite says.
                if (ETGlobal.sIsDirectCamera) {
                    return mjCameraURL(ipaddr, true);
                } else {
                    // Otherwise the lite build is pushed to the sub stream. With isLite true, a
                    // request for main still ends in "_1"; with isLite false, it ends in "_0".
                    return mjCameraURL(ipaddr, isMainStream && !isLite);
                }
            case kopa_wifi_edu_ao:
                // This variant always gets the main stream, so isMainStream and isLite have no
                // effect for it.
                return mjCameraURL(ipaddr, true);
        }
        return "rtsp://" + ipaddr + ":554/channel1/" + streamIndex(isMainStream);
    }

    /**
     * True for the two _ao variants, which alwaysImageQuality reuses.
     */
    public static boolean isAO() {
        return OEM.kopa_wifi_lab_ao == sOEM || sOEM == OEM.kopa_wifi_edu_ao;
    }

    /**
     * Six variants qualify, and only while the isLite field is false; setting isLite makes this
     * false for all of them. edu_teacher and prime_cam_edu are in isEDU but not here.
     */
    public static boolean isEduFull() {
        return (OEM.kopa_wifi_edu == sOEM || sOEM == OEM.kopa_wifi_edu_ao || sOEM == OEM.edu_student ||
                sOEM == OEM.edu_logy_student || sOEM == OEM.anyty_wifi_adapter_w || sOEM == OEM.airteachcn) && !isLite;
    }

    public static boolean isLite() {
        return isLite;
    }

    /**
     * Gives the same answer as isAO under a feature-oriented name.
     */
    public static boolean alwaysImageQuality() {
        return isAO();
    }

    public static boolean shouldShowEnhanceImageQuality() {
        // Uses the video size held in ETGlobal, so the answer changes whenever those fields are
        // updated.
        return shouldShowEnhanceImageQuality(ETGlobal.mVideoW, ETGlobal.mVideoH);
    }

    /**
     * Requires an exact 3840x2160 frame. 1920x1080 gives false, and so does the swapped 2160x3840,
     * because width and height are not interchangeable here.
     */
    public static boolean shouldShowEnhanceImageQuality(int w, int h) {
        return (w == 3840 && h == 2160);
    }

    /**
     * Only kopa_wifi_edu_ao answers true.
     */
    public static boolean allowMultiLive() {
        return sOEM == OEM.kopa_wifi_edu_ao;
    }

    /**
     * Four variants prefer HTTP whatever the network looks like. skyeview3 is not one of them,
     * though skyeview2 is.
     */
    public static boolean preferHttpOEM() {
        switch (sOEM) {
            case mds:
            case PTI:
            case skyeview2:
            case anyty_wifi_adapter_plus:
                return true;
        }
        return false;
    }

    public static boolean preferHttp() {
        return preferHttpOEM() || WifiUtils.getIPAddress(true).startsWith("10.10");
    }

    /**
     * Each of the next five flags is true only for PTI. reverseMediaOrder is the same test
     * inverted.
     */
    public static boolean useSimpleMediaName() {
        return sOEM == OEM.PTI;
    }

    public static boolean goToEditorAfterTakePhoto() {
        return sOEM == OEM.PTI;
    }

    public static boolean renameAfterTakePhoto() {
        return sOEM == OEM.PTI;
    }

    public static boolean rememberScaleViewPosition() {
        return sOEM == OEM.PTI;
    }

    /**
     * False only for PTI, so every other variant gets the reversed order.
     */
    public static boolean reverseMediaOrder() {
        return sOEM != OEM.PTI;
    }

    public static boolean alignLeftButtons() {
        return sOEM == OEM.PTI;
    }

    /**
     * This flag and the next four share one two-variant test, so changing which variants qualify
     * means editing all five.
     */
    public static boolean hideSnapshotButtons() {
        return sOEM == OEM.zhengneng || sOEM == OEM.micro_wifi_lab;
    }

    public static boolean showMotorManual() {
        return sOEM == OEM.zhengneng || sOEM == OEM.micro_wifi_lab;
    }

    public static boolean defaultAllowImageQualityInHighContent() {
        return sOEM == OEM.zhengneng || sOEM == OEM.micro_wifi_lab;
    }

    public static boolean alwaysSaveParam() {
        return sOEM == OEM.zhengneng || sOEM == OEM.micro_wifi_lab;
    }

    public static boolean showMotorPanel() {
        return sOEM == OEM.zhengneng || sOEM == OEM.micro_wifi_lab;
    }

    /**
     * True for kopa_wifi_lab, kopa_wifi_lab_ao and kiwi, since isKopa() && isLab() holds only for
     * the two lab variants.
     */
    public static boolean shouldHideAlwaysShowManualRow() {
        return ((isKopa() && isLab())) || sOEM == OEM.kiwi;
    }

    /**
     * The same two lab variants as shouldHideAlwaysShowManualRow, plus prime_cam_edu, kiwi and
     * airteachcn. These last three are the variants pdfName gives dedicated files.
     */
    public static boolean showPDFManula() {
        return (isKopa() && isLab()) || sOEM == OEM.prime_cam_edu || sOEM == OEM.kiwi || sOEM == OEM.airteachcn;
    }

    /**
     * prime_cam_edu and airteachcn are already in isEDU, so the explicit checks only add kiwi
     * beyond the education family. Removing them alone would change nothing.
     */
    public static boolean showManulaForFirstTime() {
        return sOEM != OEM.kiwi && sOEM != OEM.airteachcn && sOEM != ETVersion.OEM.prime_cam_edu && !ETVersion.isEDU();
    }

    /**
     * -1 marks "no image" for _3R_Starter. Any caller has to check for it before using the value
     * as a drawable id.
     */
    public static int getArrowLeftResourceId() {
        switch (sOEM) {
            case _3R_Starter:
                return -1;
            default:
                return R.drawable.ic_arrow_left;
        }
    }

    public static int getArrowRightResourceId() {
        switch (sOEM) {
            case _3R_Starter:
                return -1;
            default:
                return R.drawable.ic_arrow_right;
        }
    }

    /**
     * No case is listed, so every variant gets the -1 "no image" value.
     */
    public static int getArrowUpResourceId() {
        switch (sOEM) {
            default:
                return -1;
        }
    }

    /**
     * The isMJCam family gets a down-arrow drawable; all others get -1.
     */
    public static int getShowOrHideButtonsResourceID() {
        if (isMJCam()) {
            return R.drawable.icon_arrow_down;
        }
        return -1;
    }

    /**
     * Returns View visibility constants, so the result can be passed straight to setVisibility.
     * The three listed variants hide the control.
     */
    public static int getAutoFocusVisible() {
        switch (sOEM) {
            case Optex:
            case _3R_Starter:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    /**
     * Every variant gets GONE, here and in getZoomOutVisible.
     */
    public static int getZoomInVisible() {
        switch (sOEM) {
            default:
                return View.GONE;
        }
    }

    public static int getZoomOutVisible() {
        switch (sOEM) {
            default:
                return View.GONE;
        }
    }

    /**
     * Returns a theme attribute id, not a drawable id. It has to be resolved through the current
     * theme. The choice follows ETGlobal.isImageQualityPriority at call time.
     */
    public static int getImageQualityResourceId() {
        return ETGlobal.isImageQualityPriority ? R.attr.bottom_image_quality_first : R.attr.bottom_speed_first;
    }

    /**
     * Optex gets its own drawable, _3R_Starter gets -1 for no image, and every other variant gets
     * the default. The add and auto-exposure getters below follow the same three-way split.
     */
    public static int getExposureSubResourceId() {
        switch (sOEM) {
            case Optex:
                return R.drawable.ic_sub_opex;
            case _3R_Starter:
                return -1;
            default:
                return R.drawable.ic_sub;
        }
    }

    public static int getExposureAddResourceId() {
        switch (sOEM) {
            case Optex:
                return R.drawable.ic_add_opex;
            case _3R_Starter:
                return -1;
            default:
                return R.drawable.ic_add;
        }
    }

    /**
     * For variants that have an image, auto true gives the first drawable and false gives the "_h"
     * one.
     */
    public static int getExposureAutoResourceId(boolean auto) {
        switch (sOEM) {
            case Optex:
                return auto ? R.drawable.ic_add_sub_opex : R.drawable.ic_add_sub_h_opex;
            case _3R_Starter:
                return -1;
            default:
                return auto ? R.drawable.ic_add_sub : R.drawable.ic_add_sub_h;
        }
    }

    /**
     * Focus row is hidden for the same three variants as getAutoFocusVisible.
     */
    public static int getUcamLMFocusVisitTag() {
        switch (sOEM) {
            case Optex:
            case _3R_Starter:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    /**
     * Hue, gamma, gain and backlight rows share one rule: hidden for _3R_same and _3R_Full,
     * visible otherwise.
     */
    public static int getUcamLMHueVisitTag() {
        switch (sOEM) {
            case _3R_same:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    public static int getUcamLMGammaVisitTag() {
        switch (sOEM) {
            case _3R_same:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    public static int getUcamLMGainVisitTag() {
        switch (sOEM) {
            case _3R_same:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    public static int getUcamLMBacklightVisitTag() {
        switch (sOEM) {
            case _3R_same:
            case _3R_Full:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    /**
     * Only Optex hides the power row.
     */
    public static int getUcamLMPowerVisitTag() {
        switch (sOEM) {
            case Optex:
                return View.GONE;
            default:
                return View.VISIBLE;
        }
    }

    /**
     * Optex gets a fixed English label; all others get a localized string resource, which needs a
     * Context that can resolve strings.
     */
    public static String getUcamLMPanName(Context ctx) {
        switch (sOEM) {
            case Optex:
                return "Pan";
            default:
                return ctx.getString(R.string.str_setting_pan);
        }
    }

    /**
     * True only for Optex.
     */
    public static boolean getZoomIndicationVisible() {
        switch (sOEM) {
            case Optex:
                return true;
        }
        return false;
    }

    /**
     * Does not depend on sOEM at all; it passes through a global flag.
     */
    public static boolean getWhiteBalanceGreenVisible() {
        return ETGlobal.sIsShowWhiteBalanceGreen;
    }

    /**
     * Only _3R_Starter hides the setting detail.
     */
    public static int getSettingDetailVisible() {
        switch (sOEM) {
            case _3R_Starter:
                return View.GONE;
        }
        return View.VISIBLE;
    }

    /**
     * The opposite pattern: only PTI shows photo editing, and every other variant gets GONE.
     */
    public static int getPhotoEditVisible() {
        switch (sOEM) {
            case PTI:
                return View.VISIBLE;
        }
        return View.GONE;
    }

    /**
     * Only Optex answers true.
     */
    public static boolean isCouldEmailPhoto() {
        return sOEM == OEM.Optex;
    }

    /**
     * Returns a color resource id. Some branches take it from the player library's R class and
     * others from the app's R class, since ids from both belong to the same merged resources.
     */
    public static int getMainBackgroundColor() {
        switch (sOEM) {
            case edu_logy_student:
                return com.calravex.hplayer.R.color.white;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case xlwk:
                return R.color.main_dark_grey;
            case prime_cam_edu:
            case airteachcn:
                return R.color.theme_very_very_dark_leica;
            case kiwi:
                return com.calravex.hplayer.R.color.white;
            default:
                return com.calravex.hplayer.R.color.black;
        }
    }

    /**
     * Same grouping as the folder, wifi and setting getters below: edu_logy_student gets dark
     * grey, the lab list gets lab art, kiwi and airteachcn get their own art, and every other
     * variant gets the default. All four lists must be kept in step.
     */
    public static int getMainLiveResourceID() {
        switch (sOEM) {
            case edu_logy_student:
                return R.drawable.main_live_darkgrey;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case prime_cam:
            case mds:
            case xlwk:
            case PTI:
            case skyeview2:
            case skyeview3:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case zhengneng:
                return R.drawable.main_live_lab;
            case kiwi:
                return R.drawable.kiwi_live;
            case airteachcn:
                return R.drawable.leica_live;
        }
        return R.drawable.main_live;
    }

    /**
     * Same case lists as getMainLiveResourceID, with folder art.
     */
    public static int getMainFolderResourceID() {
        switch (sOEM) {
            case edu_logy_student:
                return R.drawable.main_folder_darkgrey;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case prime_cam:
            case mds:
            case xlwk:
            case PTI:
            case skyeview2:
            case skyeview3:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case zhengneng:
                return R.drawable.main_folder_lab;
            case kiwi:
                return R.drawable.kiwi_folder;
            case airteachcn:
                return R.drawable.leica_folder;
        }
        return R.drawable.main_folder;
    }

    /**
     * Same case lists as getMainLiveResourceID, with wifi-scan art.
     */
    public static int getMainWifiResourceID() {
        switch (sOEM) {
            case edu_logy_student:
                return R.drawable.main_wifi_darkgrey;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case prime_cam:
            case mds:
            case xlwk:
            case PTI:
            case skyeview2:
            case skyeview3:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case zhengneng:
                return R.drawable.main_wifi_lab;
            case kiwi:
                return R.drawable.kiwi_scan;
            case airteachcn:
                return R.drawable.leica_scan;
        }
        return R.drawable.main_wifi;
    }

    /**
     * Same case lists as getMainLiveResourceID, with settings art.
     */
    public static int getMainSettingResourceID() {
        switch (sOEM) {
            case edu_logy_student:
                return R.drawable.main_setting_darkgrey;
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case prime_cam:
            case mds:
            case xlwk:
            case PTI:
            case skyeview2:
            case skyeview3:
            case anyty_wifi_adapter_plus:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
            case zhengneng:
                return R.drawable.main_setting_lab;
            case kiwi:
                return R.drawable.kiwi_setting;
            case airteachcn:
                return R.drawable.leica_setting;
        }
        return R.drawable.main_setting;
    }

    /**
     * Three keys only: prime_cam and prime_cam_edu share one, airteachcn has its own, and every
     * other variant shares the default.
     */
    public static String getCalibrationKey() {
        switch (sOEM) {
            case prime_cam:
            case prime_cam_edu:
                return "prime";
            case airteachcn:
                return "leica_dm500";
            default:
                return "olympus_cx23";
        }
    }

    /**
     * Variant-specific manuals are checked first. Only the remaining variants fall through to the
     * language test.
     */
    public static String pdfName() {
        if (sOEM == OEM.prime_cam_edu)
            return "prime_wifi_edu_en.pdf";
        if (sOEM == OEM.kiwi)
            return "kiwi_manual.pdf";
        if (sOEM == OEM.airteachcn)
            return "leica_en.pdf";
        // contentEquals is an exact match, so only "zh-CN" gets the Chinese file. For example,
        // "zh-TW" or plain "zh" gets the English one.
        if (ETGlobal.getLanguageEnv().contentEquals("zh-CN"))
            return "kopa_wifi_lab_cn_help.pdf";
        return "kopa_wifi_lab_en_help.pdf";
    }

    /**
     * Mixes two language tests: the isEnglish flag for two-way choices, and exact or prefix
     * matches on getLanguageEnv for variants with three languages or a narrower rule.
     */
    public static int getMainHelpImageResourceID() {
        boolean isEnglish = ETGlobal.getIsEnglishLanguage();
        switch (sOEM) {
            case edu_logy_student:
                return isEnglish ? R.drawable.wifi_edu_logy_main_help_en : R.drawable.wifi_edu_logy_main_help_cn;
            case micro_wifi_lab:
                return isEnglish ? R.drawable.wifi_lab_main_help_en : R.drawable.wifi_lab_main_help_cn;
            case kopa_wifi_edu:
            case kopa_wifi_edu_ao:
            case airteachcn:
                return isEnglish ? R.drawable.kopa_wifi_edu_main_help_en : R.drawable.kopa_wifi_edu_main_help_cn;
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
                return isEnglish ? R.drawable.kopa_wifi_lab_main_help_en : R.drawable.kopa_wifi_lab_main_help_cn;
            case anyty_wifi_adapter_w:
                if (ETGlobal.getLanguageEnv().contentEquals("ja")) {
                    return R.drawable.anyty_wifi_adapter_main_help_jp;
                } else if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.anyty_wifi_adapter_main_help_cn;
                }
                return R.drawable.anyty_wifi_adapter_main_help_en;
            case lw_scientific:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.lw_scientific_main_cn;
                }
                return R.drawable.lw_scientific_main_en;
            case prime_cam:
                // startsWith("pt") is checked before zh-CN, so both "pt" and "pt-BR" get the
                // Portuguese image.
                if (ETGlobal.getLanguageEnv().startsWith("pt")) {
                    return R.drawable.prime_cam_main_help_pt;
                } else if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.prime_cam_main_help_cn;
                }
                return R.drawable.prime_cam_main_help_en;
            case prime_cam_edu:
                if (ETGlobal.getLanguageEnv().startsWith("pt")) {
                    return R.drawable.prime_main_help_pt;
                } else if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.prime_main_help_cn;
                }
                return R.drawable.prime_main_help_en;
            case apresys:
            case xlwk:
            case mds:
            case PTI:
                return isEnglish ? R.drawable.wifi_lab_main_help_en : R.drawable.wifi_lab_main_help_cn;
            case skyeview2:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.skye_view2_lw_main_cn;
                }
                return R.drawable.skye_view2_lw_main_en;
            case skyeview3:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.skye_view3_lw_main_cn;
                }
                return R.drawable.skye_view3_lw_main_en;
            case anyty_wifi_adapter_plus:
                return ETGlobal.getLanguageEnv().contentEquals("zh-CN") ?
                        R.drawable.anyty_wifi_adapter_plus_main_help_cn : R.drawable.anyty_wifi_adapter_plus_main_help_en;

            case mkn_wifi:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.mkn_wifi_cn;
                }
                return R.drawable.mkn_wifi_en;

            case maitewei:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.main_help_maitewei_cn;
                }
                return R.drawable.main_help_maitewei_en;

            case gumiho:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.main_help_gumiho_cn;
                }
                return R.drawable.main_help_gumiho_en;

            case cnmicro:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.main_help_cnmicro_cn;
                }
                return R.drawable.main_help_cnmicro_en;
            case topika_vision:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.topika_main_cn;
                }
                return R.drawable.topika_main_en;
            case zhengneng:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.zhengneng_main_help_cn;
                }
                return R.drawable.zhengneng_main_help_en;
            default:
                // Reached by every variant not listed above, including edu_student, mj, kiwi and
                // the older camera variants.
                return (isEnglish ? R.drawable.wifi_edu_main_help_en : R.drawable.wifi_edu_main_help_cn);

        }
    }

    /**
     * Boxed Integer so that "no EULA" can be null, which is the result for every variant except
     * airteachcn. Callers must null-check before unboxing.
     */
    public static Integer getEula() {
        if (isLeica())
            return R.string.leica_eula;
        return null;
    }

    /**
     * Derived from getThemeID rather than from sOEM directly, so it stays consistent if the theme
     * choice changes.
     */
    public static boolean isNewRedTheme() {
        return getThemeID() == R.style.LeicaTheme;
    }

    /**
     * Returns a style resource id, with two themes in total: airteachcn gets its own, and every
     * other variant gets the default.
     */
    public static int getThemeID() {
        if (isLeica())
            return R.style.LeicaTheme;
        return R.style.KoPaTheme;
    }

    public static boolean isLeica() {
        return sOEM == OEM.airteachcn;
    }

    /**
     * The same airteachcn test as isLeica, inverted; showBackButtonInTopLeft below uses it without
     * inversion.
     */
    public static boolean showInsertBitmap() {
        return sOEM != OEM.airteachcn;
    }

    public static boolean showBackButtonInTopLeft() {
        return sOEM == OEM.airteachcn;//only if isLeica
    }

    /**
     * Lab variants share one two-language image. A few variants have their own language chains,
     * with the same pt-first order as the main help.
     */
    public static int getLiveHelpImageResourceID() {
        boolean isEnglish = ETGlobal.getIsEnglishLanguage();
        switch (sOEM) {
            case micro_wifi_lab:
            case kopa_wifi_lab:
            case kopa_wifi_lab_ao:
            case apresys:
            case xlwk:
            case mds:
            case skyeview2:
            case skyeview3:
            case PTI:
            case mkn_wifi:
            case maitewei:
            case gumiho:
            case cnmicro:
            case topika_vision:
                return isEnglish ? R.drawable.wifi_lab_live_help_en : R.drawable.wifi_lab_live_help_cn;
            case anyty_wifi_adapter_w:
                if (ETGlobal.getLanguageEnv().contentEquals("ja")) {
                    return R.drawable.anyty_wifi_adapter_live_help_jp;
                } else if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.anyty_wifi_adapter_live_help_cn;
                }
                return R.drawable.anyty_wifi_adapter_live_help_en;
            case lw_scientific:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.lw_scientific_live_cn;
                }
                return R.drawable.lw_scientific_live_en;
            case prime_cam:
                if (ETGlobal.getLanguageEnv().startsWith("pt"))
                    return R.drawable.prime_cam_live_help_pt;
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN"))
                    return R.drawable.prime_cam_live_help_cn;
                return R.drawable.prime_cam_live_help_en;
            case anyty_wifi_adapter_plus:
                return ETGlobal.getLanguageEnv().contentEquals("zh-CN") ?
                        R.drawable.anyty_wifi_adapter_plus_live_help_cn : R.drawable.anyty_wifi_adapter_plus_live_help_en;
            case zhengneng:
                if (ETGlobal.getLanguageEnv().contentEquals("zh-CN")) {
                    return R.drawable.zhengneng_live_help_cn;
                }
                return R.drawable.zhengneng_live_help_en;
        }
        // Any variant not listed falls back to the education image, including kopa_wifi_edu,
        // prime_cam_edu, kiwi and airteachcn.
        return isEnglish ? R.drawable.wifi_edu_live_help_en : R.drawable.wifi_edu_live_help_cn;
    }

    /**
     * Six variants have an in-app icon.
     */
    public static int appIconInMainResourceID() {
        switch (sOEM) {
            case anyty_wifi_adapter_w:
                return R.drawable.app_icon_anyty_wifi_adapter_w;
            case lw_scientific:
                return R.drawable.app_icon_lw_scientific;
            case apresys:
                return R.drawable.apresys_logo;
            case mds:
                return R.drawable.main_app_icon_mds;
            case mkn_wifi:
                return R.drawable.app_icon_mkn;
            case anyty_wifi_adapter_plus:
                return R.drawable.anyty_plus_icon;
        }
        // The "no icon" value here is 0, not the -1 used by the arrow and exposure getters, so
        // callers of each need their own check.
        return 0;
    }

    /**
     * Used by getFullRtspURL; isMainStream goes through streamIndex, so true gives ".../av0_0" and
     * false gives ".../av0_1".
     */
    private static String mjCameraURL(String ipaddr, boolean isMainStream) {
        return "rtsp://" + ipaddr + ":554/av0_" + streamIndex(isMainStream);
    }

    /**
     * Only a default branch exists, so every variant gets the same prefix.
     */
    public static String cameraNamePrefix(){
        switch (sOEM){
            default: return "WiFi5Camera_";
        }
    }
}
