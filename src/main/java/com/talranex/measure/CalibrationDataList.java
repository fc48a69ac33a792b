/*
 * Keeps the measurement calibrations as two lists: a full list saved to a file with Java
 * serialization, and a view holding only the entries whose image size matches the current and
 * maximum stream sizes. When the stream size changes, refreshData reloads the file and drops
 * listed outdated entries. It also merges defaults from a raw JSON resource once per resolution
 * key, rebuilds the view and restores the selection stored in SharedPreferences under that key.
 * Both lists hold the same CalibrationData objects, so flags set through the view are written by
 * save. The nested class converts screen pixel distances into real lengths and areas using the
 * static stream and screen sizes.
 */
package com.talranex.measure;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.DoubleUtils;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CalibrationDataList implements Serializable {

    /**
     * Prefix of the SharedPreferences flag that records that resource defaults were merged for a
     * resolution key; the full name is this prefix plus getCalibraationKey().
     */
    private  static final  String addDefaultKey="addDefaultKey_";

    /**
     * Told which calibration became selected, from refreshData and selectIndex.
     */
    public interface  CalibrationObserver{
        void calibrationDidSelected(CalibrationData data);
    }

    private static List<CalibrationData> dataList; // 校准原始数据，校验匹配时从此数据列表匹配有效数据
    /**
     * The entries here are the same objects as in dataList, so setting isSelected on them changes
     * what save writes.
     */
    private static List<CalibrationData> allDataList = new ArrayList<>(); // 校准有效数据，只有有效数据才能显示在列表上并被选择
    /**
     * Chosen once when the class loads; save and read always use this file.
     */
    private static String path = (ETGlobal.isZoneStorage() ?
            (ETGlobal.appPath() + "/calibration.txt") : (Environment.getExternalStorageDirectory() + "/" + ETVersion.getCurrentAppName() + "/calibration.txt"));
    /**
     * References are weak so an observer can be garbage collected; cleared ones are pruned during
     * notifyObservers.
     */
    static  ArrayList<WeakReference<CalibrationObserver>> observers = new ArrayList<>();
    /**
     * Stream sizes stay 0 until updateCurSteamSize and updateMaxSteamSize run; all four are part
     * of the selection key, and a zero current size makes the conversions below return their input
     * or 0.
     */
    static float curStreamWidth=0.0f;
    static float curStreamHeight=0.0f;
    static float maxStreamWidth=0.0f;
    static float maxStreamHeight=0.0f;
    static float screenSizeWidth=ETGlobal.W;
    static float screenSizeHeight=ETGlobal.H;
    /**
     * Part of every preference key; updateCurSteamSize refreshes only once this is non-empty.
     */
    public static String calibrationPrefix="";
    public static float getStreamPixelFromScreenPixel(float screenPixel)
    {
        return getStreamPixelFromScreenPixel(screenPixel,screenSizeWidth,screenSizeHeight);
    }
    /**
     * Scales along the axis the stream fills when fitted into the given area. Example: stream
     * 2592x1944 (ratio 1.33) in a 1920x1080 area (1.78) takes the height branch, so 100 screen
     * pixels become 100/1080*1944 = 180 stream pixels.
     */
    public static float getStreamPixelFromScreenPixel(float screenPixel,float ratioWidth,float ratioHeight)//转化当前屏幕坐标为流坐标
    {
        if(curStreamWidth<=0||curStreamHeight<=0)
        {
            return screenPixel;
        }
        if(curStreamWidth/curStreamHeight>ratioWidth/ratioHeight)
        {
            return screenPixel/ratioWidth*curStreamWidth;
        }
        else
        {
            return screenPixel/ratioHeight*curStreamHeight;
        }
    }
    public static float getMaxStreamWidth()
    {
        return maxStreamWidth;
    }
    public static float getMaxStreamHeight()
    {
        return maxStreamHeight;
    }
    public static void updateScreenSize(float screenSizeWidth,float screenSizeHeight)
    {
        CalibrationDataList.screenSizeWidth=screenSizeWidth;
        CalibrationDataList.screenSizeHeight=screenSizeHeight;
    }
    /**
     * Writes the whole dataList, not the view; mkdirs creates the folder on first save, and any
     * failure is printed and otherwise ignored.
     */
    public static void save() {
        ObjectOutputStream out = null;
        try {
            File file=new File(path);
            file.getParentFile().mkdirs();
            out = new ObjectOutputStream(
                    new FileOutputStream(file));
            out.writeObject(dataList);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {

                }
            }
        }

    }
    // 重新计算校准数据，用于分辨率变化时
    public static List<CalibrationData> refreshData()
    {
        // Clearing first means that if the file cannot be read, the list stays empty instead of
        // keeping the old entries.
        if(null!=dataList)
        {
            dataList.clear();
        }
        read();
        if(null==dataList)
        {
            dataList=new ArrayList<>();
        }
        // The order matters: outdated entries are removed and defaults merged into dataList before
        // addFilterCalibration copies matching entries into the view.
        allDataList.clear();
        try {
            removeOldCalibration();
            addCorrectCalibration();
            addFilterCalibration();
            // The sample goes only into the view, not into dataList, so save never writes it.
            if (allDataList == null || allDataList.size() == 0) {
                CalibrationData data = getSampleData();
                allDataList.add(data);
            }
            // The stored index is per resolution key, so each stream size remembers its own
            // selection.
            int index = KoPaApplication.getAppContext().getSharePreference().getInt(getCalibraationKey(), -1);

            CalibrationData cc; // 校准当前选中数据项
            if (index >= 0 && index < allDataList.size()) {
                for (int i = 0; i < allDataList.size(); i++) {
                    allDataList.get(i).isSelected = (i == index);
                }
                cc = allDataList.get(index);
            } else {
                // Without a valid stored index, the first entry already flagged wins, later flags
                // are cleared, and entry 0 is the fallback; the view is never empty here, so an
                // index is always found and is then stored and saved for the next refresh.
                int selectedIndex = -1;
                for (int i = 0; i < allDataList.size(); i++) {
                    if (selectedIndex == -1) {
                        if (allDataList.get(i).isSelected == true) {
                            selectedIndex = i;
                        }
                    } else {
                        allDataList.get(i).isSelected = false;
                    }
                }
                if (selectedIndex == -1 && allDataList.size() > 0) {
                    selectedIndex = 0;
                    allDataList.get(0).isSelected = true;
                }
                cc = allDataList.get(selectedIndex);

                KoPaApplication.getAppContext().getSharePreference().edit().putInt(getCalibraationKey(), selectedIndex).apply();
                save();
            }
            // Listeners hear about the selection only after it has settled; 9013 is the same code
            // selectIndex posts.
            notifyObservers(cc);
            Message message=new Message();
            message.what=9013;
            EventBus.getDefault().post(message);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Exceptions above are printed and swallowed, and the view is returned in whatever state
        // it reached.
        return allDataList;
    }

    private static void notifyObservers(CalibrationData cc)
    {
        if(!observers.isEmpty())
        {
            // Walks backwards so removing a cleared reference does not shift entries still to be
            // visited.
            for (int i = observers.size()-1; i>=0; --i  ) {
                WeakReference<CalibrationObserver> ob =observers.get(i);
                if(null==ob.get())
                {
                    observers.remove(i);
                }
                else {
                    ob.get().calibrationDidSelected(cc);
                }
            }
        }
    }

    private static CalibrationData getSampleData(){
        // Used so the view is never empty; the argument order follows the constructor comment.
        return new CalibrationData("Sample", "µm", 1000.0f, 2422.0f, false, 2, 2592, 1944, 0, 0);
    }

    //添加版本对应校验
    private static void addCorrectCalibration() {
        String moHuKey=getCalibraationKey();
        SharedPreferences sharePreference = KoPaApplication.getAppContext().getSharePreference();
        // Each resolution key gets the resource defaults only once.
        if(sharePreference.getBoolean(addDefaultKey+moHuKey,false)){
            Log.i("CalibrationDataList","will not addCorrectCalibration: "+moHuKey);
            return ;
        }
        String calibrationString = ETTool.loadRawFileString(KoPaApplication.getAppContext(), R.raw.calibrations);
        Type type = new TypeToken<HashMap<String, HashMap<String, ArrayList<CalibrationData>>>>() {
        }.getType();
        Gson g = new Gson();
        HashMap<String, HashMap<String, ArrayList<CalibrationData>>> map = g.fromJson(calibrationString, type);
        // The resource JSON maps a version key to a map from resolution key to a list of
        // calibrations.
        HashMap<String, ArrayList<CalibrationData>> inner = map.get(ETVersion.getCalibrationKey());

        // 研发模式下不做任何处理
        if (null != inner && !inner.isEmpty() && !ETVersion.isLab()) {
            // Only items not already present by equals are appended, so earlier merges and user
            // entries are not duplicated.
            ArrayList<CalibrationData> temp =inner.get(moHuKey);//根据当前领域的格式来获取适配的校准
            if (temp != null) {
                for (int i = 0; i < temp.size(); i++) {
                    CalibrationData item = temp.get(i);
                    boolean isEqual = false;
                    for (int j = 0; j < dataList.size(); j++) {
                        if (dataList.get(j).equals(item)) {
                            isEqual = true;
                            break;
                        }
                    }
                    if (!isEqual) {
                        dataList.add(item);//添加校准数据
                    }
                }
            }

            save();
        }

        // Set even when no defaults matched or in lab mode, so the resource is consulted once per
        // key and deleted defaults do not return on later refreshes.
        sharePreference.edit().putBoolean(addDefaultKey+moHuKey,true).apply();
    }

    private static String getCalibraationKey()
    {
        //确保 calibrationPrefix 这个值是正确的
        return String.format("%s%.0f*%.0f/%.0f*%.0f",calibrationPrefix, curStreamWidth, curStreamHeight, maxStreamWidth, maxStreamHeight);
    }
    //移除旧版中废弃的校准
    private static void removeOldCalibration() {
        boolean isChanged = false;
        // Walks backwards so removals are safe; the four names differ, so at most one check can
        // remove a given index.
        for (int i = dataList.size() - 1; i >= 0; i--) {
            CalibrationData data = dataList.get(i);
            Log.i("CalibrationDataList", "data:" + data.name + " pixel:" + data.pixels);
            // Every listed field must equal these exact values, so an entry with the same name but
            // other values is kept.
            if (data.name.contentEquals("CX23_4X") &&
                    data.unit.contentEquals("µm") &&
                    data.length == 1000.0f &&
                    data.pixels == 903.0f &&
                    data.decimalPlace == 2 &&
                    data.imageWidthPixel == 2592 &&
                    data.imageHeightPixel == 1944) {
                dataList.remove(i);
                isChanged = true;
            }

            if (data.name.contentEquals("CX23_10X") &&
                    data.unit.contentEquals("µm") &&
                    data.length == 1000.0f &&
                    data.pixels == 2270.0f &&
                    data.decimalPlace == 2 &&
                    data.imageWidthPixel == 2592 &&
                    data.imageHeightPixel == 1944) {
                dataList.remove(i);
                isChanged = true;
            }

            if (data.name.contentEquals("CX23_40X") &&
                    data.unit.contentEquals("µm") &&
                    data.length == 100.0f &&
                    data.pixels == 1870.0f &&
                    data.decimalPlace == 2 &&
                    data.imageWidthPixel == 2592 &&
                    data.imageHeightPixel == 1944) {
                dataList.remove(i);
                isChanged = true;
            }

            if (data.name.contentEquals("CX23_100X") &&
                    data.unit.contentEquals("µm") &&
                    data.length == 100.0f &&
                    data.pixels == 2371.0f &&
                    data.decimalPlace == 2 &&
                    data.imageWidthPixel == 2592 &&
                    data.imageHeightPixel == 1944) {
                dataList.remove(i);
                isChanged = true;
            }
        }

        // The file is rewritten only if something was removed.
        if(isChanged){
            save();
        }
    }

    /**
     * Loads only on the first call, while dataList is still null; unlike refreshData it skips the
     * removing, merging, sample fallback and selection, and returns the view.
     */
    public static List<CalibrationData> data() {
        if (dataList == null) {
            read();
            KoPaApplication.getAppContext().getSharePreference().getBoolean("com.talranex.add.zd.calibration", false);
            if(null==dataList) {
                dataList = new ArrayList<>();
            }
            allDataList.clear();
            addFilterCalibration();
        }
        return allDataList;
    }

    /**
     * Counts the view, not dataList.
     */
    public static int dataCount() {
        if (allDataList != null) {
            return allDataList.size();
        }
        return 0;
    }

    /**
     * Uses the stored index if it is in range; otherwise the first flagged entry from data(), then
     * the first view entry, and null when the view is empty.
     */
    public static CalibrationData selected() {
        int index = KoPaApplication.getAppContext().getSharePreference().getInt(getCalibraationKey(), -1);
        if (index < 0 || index >= allDataList.size()) {
            for (CalibrationData data : data()) {
                if (data.isSelected) {
                    return data;
                }
            }
            if (allDataList != null && allDataList.size() > 0) {
                return allDataList.get(0);
            }
            return null;
        }
        return allDataList.get(index);
    }

    /**
     * dataList is replaced only when a list is read; on any failure, such as no file yet, it keeps
     * its earlier value, and callers swap a null for an empty list.
     */
    public static void read() {
        ObjectInputStream in = null;
        try {
            Log.e("CalibrationDataList", new File(path).getAbsolutePath() + "<---");
            in = new ObjectInputStream(
                    new FileInputStream(new File(path)));
            dataList = (List<CalibrationData>) in.readObject();
            Log.e("CalibrationDataList", "data list " + dataList.size());
        } catch (Exception e) {
            Log.e("CalibrationDataList", "read error " + e.getMessage());
            e.printStackTrace();

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * An out-of-range index flags nothing, stores and notifies nothing, but still saves the
     * cleared flags.
     */
    public static void selectIndex(int index) {
        for(int i=0; i <allDataList.size(); i++) {
            CalibrationData calibrationData = allDataList.get(i);
            calibrationData.isSelected = (i == index);
            if(calibrationData.isSelected) {
                notifyObservers(calibrationData);
                KoPaApplication.getAppContext().getSharePreference().edit().putInt(getCalibraationKey(), index).apply();
                Message message=new Message();
                message.what=9013;
                EventBus.getDefault().post(message);
            }
        }
        // This writes the new flags because the view entries are dataList objects.
        save();
    }

    public static CalibrationData itemOfIndex(int index) {
        // The index is into the view; out of range, ArrayList throws IndexOutOfBoundsException.
        return allDataList.get(index);
    }

    /**
     * dataList must already be loaded by data or refreshData; when it holds only an entry equal to
     * the sample, that entry is dropped first.
     */
    public static void add(CalibrationData cc) {
        if (dataList.size() == 1 && dataList.get(0).equals(getSampleData())) {
            dataList.clear();
        }
        dataList.add(cc);
        // Saved before refreshData because the refresh reloads dataList from the file, which would
        // otherwise lose the new entry.
        save();
        refreshData();
        // The new entry is last in dataList and the filter keeps order, so if it matches the
        // current sizes it is the last view entry.
        selectIndex(allDataList.size() - 1);
    }

    private static void addFilterCalibration() {
        for (CalibrationData data : dataList) {
            // An entry is kept when its image size equals the current stream size exactly and each
            // max dimension is either 0, meaning any, or equal to the max stream size. Example:
            // 2592x1944 with max 0x0 shows for a 2592x1944 stream whatever the max size.
            if ((data.maxImageWidthPixel == 0 || data.maxImageWidthPixel == maxStreamWidth) &&
                    (data.maxImageHeightPixel == 0 || data.maxImageHeightPixel == maxStreamHeight) &&
                    data.imageWidthPixel == curStreamWidth &&
                    data.imageHeightPixel == curStreamHeight)
            {
                allDataList.add(data);
            }
            else
            {
                Log.i(CalibrationDataList.class.getSimpleName(),"not add filter calibration max: "+data.name+" "+data.maxImageWidthPixel+" "+data.maxImageHeightPixel+" "+
                        maxStreamWidth+" "+maxStreamHeight);
                Log.i(CalibrationDataList.class.getSimpleName(),"not add filter calibration cur: "+data.name+" "+data.imageWidthPixel+" "+data.imageHeightPixel+" "+
                        curStreamWidth+" "+curStreamHeight);
            }
        }
    }

    public static void delete(int index) {
        CalibrationData cd = allDataList.get(index);
        // Compared by identity, which works because selected() returns an object from the view.
        Boolean isSelected = (cd == CalibrationDataList.selected());

        dataList.remove(cd);
        allDataList.remove(index);

        if (isSelected) {
            // Deleting the selection selects the first entry, which also saves.
            selectIndex(0);
        }
        else {
            SharedPreferences sp = KoPaApplication.getAppContext().getSharePreference();
            int selIndex = sp.getInt(getCalibraationKey(), -1);
            // Example: with index 3 stored, deleting index 1 stores 2; deleting after the
            // selection leaves it unchanged.
            if (index < selIndex) {
                sp.edit().putInt(getCalibraationKey(), selIndex - 1).apply();
            }
            save();
        }
    }
    /**
     * Only stores the size; the refresh waits for the next updateCurSteamSize.
     */
    public static void updateMaxSteamSize(float width, float height)
    {
        CalibrationDataList.maxStreamWidth=width;
        CalibrationDataList.maxStreamHeight=height;
        Log.i(CalibrationDataList.class.getSimpleName(),"recv new max size "+CalibrationDataList.maxStreamWidth+" "+CalibrationDataList.maxStreamHeight);
    }
    public static void updateCurSteamSize(float width, float height) {
        Log.i(CalibrationDataList.class.getSimpleName(),"recv new size "+width+" "+height+" max:"+maxStreamWidth+" "+
                maxStreamHeight);
        CalibrationDataList.curStreamWidth = width;
        CalibrationDataList.curStreamHeight = height;
        // The key needs the max size and prefix, so refreshing before both are known would read
        // the wrong preference entries.
        if(maxStreamWidth>0&&maxStreamHeight>0&&!TextUtils.isEmpty(calibrationPrefix)) {
            refreshData();
        }
        else {
            Log.i(CalibrationDataList.class.getSimpleName(),"not refresh data "+maxStreamWidth+" "+maxStreamHeight+" "+calibrationPrefix);
        }
        // 9021 is posted on every call, whether or not a refresh ran.
        Message message=new Message();
        message.what=9021;
        EventBus.getDefault().post(message);
    }

    /**
     * Reduces a value to 1, 5 or 10 times a power of ten. Taking mul and div as multiply and
     * divide (div to 5 places): 0.37 scales to 37 with count 100, rounds to 40, gives 0.4, and the
     * below-one branch yields 0.5; 123 gives 120, then 1.2 with count 100, so 100.
     */
    public static double round(double number) {
        // Returning early also stops the loop below from running forever on 0.
        if (number <= 0)
            return 0;
        double count = 1;
        while (number < 10) {
            number = DoubleUtils.mul(number,10);
            count *= 10;
        }
        // Dividing by 10, rounding and multiplying back keeps two significant digits.
        number = DoubleUtils.div(number , 10,5);
        number = Math.round(number);
        number = DoubleUtils.mul(number,10);
        double results = DoubleUtils.div(number,  count,5) ;
        // Values of 10 or more are brought into [1, 10), rounded by moreRound and scaled back by
        // the same count.
        if (results >= 10) {
            results = DoubleUtils.div(results , 10,5) ;
            count = 10;
            while (results >= 10) {
                results = DoubleUtils.div(results, 10,5);
                count *= 10;
            }

            results = moreRound(results);

            results = DoubleUtils.mul(results , count);
        } else if(results < 1) {
            Log.i("CALIBRATION", "firres " + results);
            double tmp = DoubleUtils.mul(results,10);
            double mulCount = 10;
            while (tmp < 1) {
                tmp = DoubleUtils.mul(tmp,10);
                mulCount *= 10;
            }

            Log.i("CALIBRATION", "after while " + tmp);

            tmp = moreRound(tmp);

            Log.i("CALIBRATION", "after round " + tmp);

            tmp = DoubleUtils.div(tmp , mulCount,5);

            Log.i("CALIBRATION", "final res" + tmp);

            return tmp;
        } else {
            results = moreRound(results);
        }

        return results;
    }

    public static double moreRound(double num) {
        // Thresholds: below 3 gives 1, below 8 gives 5, otherwise 10; 2.9 gives 1 and 8 gives 10.
        if (num < 3) {
            return 1;
        } else if (num < 8) {
            return 5;
        } else {
            return 10;
        }
    }

    /**
     * Serializable because the whole list is written with ObjectOutputStream; Gson also builds
     * instances from the resource JSON.
     */
    public static class CalibrationData implements Serializable {
        public String name;
        public Float length;
        public String unit;
        public Float pixels;
        /**
         * pixels counts the calibrated length in an image of this size; a max size of 0 matches
         * any maximum stream size in addFilterCalibration.
         */
        public Float imageWidthPixel = 1920.0f;
        public Float imageHeightPixel = 1080.0f;
        public Float maxImageWidthPixel = 0.0f;
        public Float maxImageHeightPixel = 0.0f;
        public int decimalPlace;
        public Boolean isSelected;
        public Boolean canDelete = true;

        /**
         * The decimal-place choices, also offered as strings by getDecimalList.
         */
        public static int[] decimalList = {0, 1, 2, 3};

        // name, unit, length, pixels, isSelected, decimalPlace, imageWidthPixel, imageHeightPixel, maxImageWidthPixel, maxImageHeightPixel
        public CalibrationData(String n, String u, Float l, Float p, Boolean iS, int decimalPlace,float imageWidthPixel ,float imageHeightPixel
        ,float maxImageWidthPixel ,float maxImageHeightPixel) {
            Log.i(CalibrationDataList.class.getSimpleName(),"pixel "+p);
            name = n;
            unit = u;
            length = l;
            pixels = p;
            isSelected = iS;
            this.decimalPlace = decimalPlace;
            this.imageWidthPixel = imageWidthPixel;
            this.imageHeightPixel = imageHeightPixel;
            this.maxImageWidthPixel = maxImageWidthPixel;
            this.maxImageHeightPixel = maxImageHeightPixel;
        }

        public static String[] getDecimalList() {
            String[] r = new String[decimalList.length];
            for (int i = 0; i < decimalList.length; ++i) {
                r[i] = Integer.toString(decimalList[i]);
            }
            return r;
        }

        @Override
        public boolean equals(Object o) {
            boolean r = false;
            if (o instanceof CalibrationData) {
                CalibrationData c = (CalibrationData) o;
                if (name.contentEquals(c.name) &&
                        unit.contentEquals(c.unit) &&
                        length.floatValue() == c.length.floatValue() &&
                        pixels.floatValue() == c.pixels.floatValue() &&
                        decimalPlace == c.decimalPlace &&
                        imageWidthPixel.floatValue() == c.imageWidthPixel.floatValue() &&
                        imageHeightPixel.floatValue() == c.imageHeightPixel.floatValue() &&
                        maxImageWidthPixel.floatValue() == c.maxImageWidthPixel.floatValue()&&
                        maxImageHeightPixel.floatValue() == c.maxImageHeightPixel.floatValue()
                        ) {
                    r = true;
                }
            }
            return r;
        }

        public String getFormatedLength() {
            return ETGlobal.getFormatWidthString(length, decimalPlace);
        }

        public String getFormatedPixel() {
            // The stream pixel distance, shown with no decimals.
            return ETGlobal.getFormatWidthString(getPixelInStream(), 0);
        }

        // 获取当前在流中的像素距离
        public float getPixelInStream() {
            // Scales by height only. Example: 2422 pixels on a 1944-high image become
            // 2422/1944*972 = 1211 on a 972-high stream.
            if(curStreamWidth==0||curStreamHeight==0 || imageWidthPixel == 0 || imageHeightPixel == 0) return 0.0f;
            return pixels / imageHeightPixel * curStreamHeight;
        }

        public float getRealLength(float pixelDiff) {
            return getRealLength(pixelDiff,screenSizeWidth,screenSizeHeight);
        }
        public float getRealLength(float pixelDiff,float screenWidth,float screenHeight) {

            // Returns 0 rather than dividing by a zero size or pixel count.
            if(curStreamWidth==0||curStreamHeight==0 ||screenWidth==0||screenHeight==0||pixels==0) return 0; // getRealLength 异常
            float pixelInStream = getPixelInStream();
            float result = 0.0f;
            if(curStreamWidth/curStreamHeight>screenWidth/screenHeight)
            {
                // Screen pixels become stream pixels as in getStreamPixelFromScreenPixel, then
                // become a fraction of the calibrated distance. Example: stream 2592x1944, screen
                // 1920x1080, pixelDiff 100 gives 180 stream pixels, and with pixels 2422 and
                // length 1000, 180/2422*1000 ≈ 74.3.
                result =pixelDiff/screenWidth*curStreamWidth/ pixelInStream * length;
            }
            else {
                result = pixelDiff/screenHeight*curStreamHeight / pixelInStream * length;
            }
            Log.i(CalibrationDataList.class.getSimpleName(),"caltulate length: "+result);
            return result;
        }
        public String getRealLengthFormattedString(float pixelDiff) {
            return getLengthFormattedString(getRealLength(pixelDiff));
        }
        public String getLengthFormattedString(float length, int decimall) {
            return String.format("%s%s", ETGlobal.getFormatWidthString(length, decimall), unit);
        }
        public String getLengthFormattedString(float length) {
            return getLengthFormattedString(length, decimalPlace);
        }
        public float getRealRectArea(float length,float width) {

            // Converts each side separately and multiplies, so the unit becomes squared.
            return this.getRealLength(length) * this.getRealLength(width);
        }
        public String getRealRectAreaFormattedString(float length,float width) {
            return String.format("%s%s²", ETGlobal.getFormatWidthString(getRealRectArea(length,width), decimalPlace), unit);
        }

        public float getRealCircleArea(float diameter) {
            double r = getRealLength(diameter) ;
            return (float) (Math.PI * r * r);
        }
        public String getRealCircleAreaFormattedString(float length) {
            return String.format("%s%s²", ETGlobal.getFormatWidthString(getRealCircleArea(length), decimalPlace), unit);
        }

        /**
         * Inverse of getRealLength: 74.3 real units with length 1000 and 2422 stream pixels give
         * about 180 stream pixels, then 180/1944*1080 ≈ 100 screen pixels on the height axis.
         */
        public float getPixelInScreen(float realLength,float screenWidth,float screenHeight) {
            if(curStreamWidth==0||curStreamHeight==0 ||screenWidth==0||screenHeight==0||pixels==0) return 0; // getRealLength 异常
            float pixelInStream = getPixelInStream();
            float result = 0.0f;
            float streamRatio=curStreamWidth/curStreamHeight;
            float screenRatio=screenWidth/screenHeight;
            float streamPixel=realLength/length * pixelInStream;
            if(streamRatio>screenRatio)
            {
              result=streamPixel/curStreamWidth*screenWidth;
            }
            else {
                result=streamPixel/curStreamHeight*screenHeight;
            }
            Log.i(CalibrationDataList.class.getSimpleName(),"caltulate length: "+realLength);
            return result;
        }
    }
}
