/*
 * Keeps the selected user's homework entries as one Java-serialized list in app-private storage,
 * loaded lazily and rewritten after every change. data() reads the file named from the selected
 * user's guid on first access. Each mutator then works through data() and calls save(). The cached
 * list is not reloaded when the selected user changes; read() must be called to pick up another
 * user's file. HomeworkData describes one item, either a standard picture entry or an outside
 * document typed by extension, and HomeworkType maps that type to a preview path and a transfer
 * suffix.
 */
package com.talranex.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;

import com.talranex.app.ETGlobal;
import com.talranex.common.tools.WifiClientTask;
import com.rendaren.ipc.R;

import io.vov.vitamio.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeworkList implements Serializable {
    private volatile static HomeworkList shareInstance = null;
    /**
     * Static so that HomeworkType.getResourcesUri can reach it. Until the singleton is built it is
     * null, and that method then logs and returns "".
     */
    private static Context mContext;

    /**
     * Null until the first data() or read(). After read() it is never null, because failures leave
     * an empty list.
     */
    private List<HomeworkData> dataList;

    private String homeworkParentFolderPath;

    /**
     * Only the first call's context is used; later calls ignore the argument.
     */
    public static HomeworkList getShareInstance(Context context)
    {
        if (shareInstance == null) {
            synchronized (HomeworkList.class) {
                if (shareInstance == null) {
                    shareInstance = new HomeworkList(context);
                }
            }
        }
        return shareInstance;
    }

    private HomeworkList(Context context)
    {
        // The application context is stored, so the long-lived singleton does not hold on to a
        // shorter-lived context.
        mContext = context.getApplicationContext();
    }

    /**
     * Does nothing when ETGlobal.userHomeworkPath() returns null, leaving homeworkParentFolderPath
     * null as well.
     */
    private void initHomeworkParentFolder()
    {
        homeworkParentFolderPath = ETGlobal.userHomeworkPath();
        if (homeworkParentFolderPath == null)
        {
            return;
        }
        File f = new File(homeworkParentFolderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    public String getHomeworkParentFolderPath()
    {
        return homeworkParentFolderPath;
    }

    /**
     * For example, a selected user with guid "a1b2c" maps to "a1b2c_homework.txt", and no selected
     * user maps to "_homework.txt".
     */
    public String getHomeworkFileName() {
        EduUserInfo aUser = EduUserInfoList.getShareInstance().selectedUser();
        if (aUser == null) {
            return "_homework.txt";
        }
        else {
            return aUser.guid + "_homework.txt";
        }
    }

    /**
     * Writes the whole list in one go. Any exception is logged and swallowed, so after a failure
     * the file can lag behind the in-memory list.
     */
    public void save() {
        ObjectOutputStream output = null;
        try {
            String fileName = getHomeworkFileName();
            output = new ObjectOutputStream(mContext.openFileOutput(fileName, Context.MODE_PRIVATE));
            Log.e("HomeworkGridViewAdapter", " save begin " + fileName );
            output.writeObject(dataList);
            Log.e("HomeworkGridViewAdapter", " save finsih " + dataList.size() );
        }catch(Exception e) {
            Log.e("HomeworkGridViewAdapter", " save fialed " + e.toString() );
            e.printStackTrace();
        }finally{
            try
            {
                if (output != null)
                    output.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

    }

    public List<HomeworkData> data(){
        if (dataList == null) {
            read();
        }
        return dataList;
    }

    /**
     * Also creates the homework folder on disk. A missing file (as on first use), a corrupt stream
     * or a class mismatch all end in an empty list rather than an error.
     */
    public void read() {
        initHomeworkParentFolder();

        ObjectInputStream input = null;
        try {
            String fileName = getHomeworkFileName();
            Log.e("HomeworkGridViewAdapter", " read begin " + fileName );


            input = new ObjectInputStream(mContext.openFileInput(fileName));
            // Unchecked cast. If the stored object is not a List, this throws, and the catch below
            // replaces it with an empty list.
            dataList = (List<HomeworkData>) input.readObject();
            Log.e("HomeworkGridViewAdapter", " read finish " + dataList.size() );

        }catch(Exception e) {
            Log.e("HomeworkGridViewAdapter", " read fialed " + e.toString() );
            e.printStackTrace();

            dataList = null;
        }finally{
            if (dataList == null) {
                dataList = new ArrayList<HomeworkData>();
            }

            try
            {
                if (input != null)
                    input.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * An out-of-range index yields a fresh HomeworkData that is not added to the list or saved.
     */
    public HomeworkData itemOfIndex(int aPosition)
    {
        try {
            return data().get(aPosition);
        }
        catch (Exception e) {
            return new HomeworkData();
        }
    }

    public void add(HomeworkData aData) {
        Log.i("HomeworkGridViewAdapter", "add homework ");
        // HomeworkData does not override equals, so contains compares identity. An equal-looking
        // but distinct object is added again. save runs in either case.
        if (!data().contains(aData)) {
            dataList.add(aData);
        }
        save();
    }

    public void delete(int cur)
    {
        if (cur >= data().size())
        {
            return;
        }
        // The file on disk is deleted before the entry is removed. A negative cur passes the check
        // and then throws from get.
        ETGlobal.deleteFile(data().get(cur).getActualFileFullPath());
        data().remove(cur);
        save();
    }

    /**
     * cur is not range-checked. setActualFileName also renames the file on disk before the list is
     * saved.
     */
    public void updatePreviewFileName(int cur, String previewFilename){
        HomeworkData data = data().get(cur);
        data.setActualFileName(previewFilename);
        save();
    }

    /**
     * Removes every entry but leaves their files on disk.
     */
    public void clear() {
        data().clear();
        save();
    }

    /**
     * Returns the entry whose actualFileName equals the file name of the argument, or else creates, adds and saves
     * a new one.
     */
    public HomeworkData addOrFindHome(String fullpath) {
        for (HomeworkData data: data()) {
            // Matches on file name only, so the same name under a different folder returns the
            // existing entry.
            if (data.actualFileName.contentEquals(ETGlobal.getFileNameFromFullPath(fullpath))) {
                return data;
            }
        }

        HomeworkData aData = new HomeworkData(fullpath);
        add(aData);
        return aData;
    }

    public static class HomeworkData implements Serializable
    {
        public String name;
        public String school;
        public String nation;
        public String department;
        public String grade;
        public String number;
        public List<String> imagePathList;
        public String whatYouSee;
        public String whatYouLearn;

        public HomeworkType homeworkType;

        public String getActualFileName() {
            return actualFileName;
        }

        /**
         * Keeps the old file's extension. If the current file is "img1.jpg", the argument "photo"
         * becomes "photo.jpg" and "photo.jpg" stays as is. Only STANDARD entries also change
         * previewFileName.
         */
        public void setActualFileName(String apreviewFileName) {
            if (homeworkType == HomeworkType.STANDARD) {
                previewFileName = apreviewFileName;
            }

            // The old path must be captured before actualFileName changes, because both paths are
            // derived from that field. The boolean result of renameTo is ignored.
            String oldActualFileFullPath = getActualFileFullPath();
            String ext = "." + ETGlobal.getFileExtFromFileName(oldActualFileFullPath);
            if (apreviewFileName.endsWith(ext)) {
                actualFileName = apreviewFileName;
            }
            else {
                actualFileName = apreviewFileName + ext;
            }
            String newActualFileFullPath = getActualFileFullPath();
            new File(oldActualFileFullPath).renameTo(new File(newActualFileFullPath));
        }

        /**
         * actualFileName names the stored file under the homework folder. previewFileName stays
         * null for entries built from a path, which makes getStandardPreviewFullPath return "".
         */
        private String actualFileName;
        private String previewFileName;

        /**
         * Copies the profile fields and starts with an empty image list and empty text answers.
         */
        public HomeworkData(EduUserInfo aInfo)
        {
            this(aInfo.name, aInfo.school, aInfo.nation, aInfo.department, aInfo.grade, aInfo.number,
                    new ArrayList<String>(), "", "");
        }

        public HomeworkData(String aName, String aSchool, String aNation, String aDepartment,
                            String aGrade, String aNumber,
                            List<String> aImagePathList, String aWhatYouSee, String aWhatYouLearn)
        {
            name = aName;
            school = aSchool;
            nation = aNation;
            department = aDepartment;
            grade = aGrade;
            number = aNumber;
            imagePathList = aImagePathList;
            whatYouSee = aWhatYouSee;
            whatYouLearn = aWhatYouLearn;


            homeworkType = HomeworkType.STANDARD;
            // A new STANDARD entry uses one generated name for both its preview and its actual
            // file.
            previewFileName = actualFileName = ETGlobal.newImageFileName();
        }

        public HomeworkData() {
            name = "";
            school = "";
            nation = "";
            department = "";
            grade = "";
            number = "";
            imagePathList = new ArrayList<String>();
            homeworkType = HomeworkType.STANDARD;
            previewFileName = actualFileName = ETGlobal.newImageFileName();
            whatYouSee = "";
            whatYouLearn = "";
        }

        /**
         * Classifies an existing document by the text after its last dot, compared
         * case-sensitively. "report.docx" gives OUTSIDEWORD, while "REPORT.PDF" or "slides.pptx"
         * give OUTSIDEUNKNOWN.
         */
        public HomeworkData(String actualFullPath) {
            name = "";
            school = "";
            nation = "";
            department = "";
            grade = "";
            number = "";
            imagePathList = new ArrayList<String>();
            whatYouSee = "";
            whatYouLearn = "";

            // With no dot, lastIndexOf returns -1, so xt is the whole path and the type falls
            // through to OUTSIDEUNKNOWN.
            String xt = actualFullPath.substring(actualFullPath.lastIndexOf(".") + 1);
            if (xt.contentEquals("doc") || xt.contentEquals("docx"))
            {
                homeworkType = HomeworkType.OUTSIDEWORD;
            }
            else if (xt.contentEquals("xls") || xt.contentEquals("xlsx"))
            {
                homeworkType = HomeworkType.OUTSIDEEXCEL;
            }
            else if (xt.contentEquals("pdf"))
            {
                homeworkType = HomeworkType.OUTSIDEPDF;
            }
            else if (xt.contentEquals("ppt"))
            {
                homeworkType = HomeworkType.OUTSIDEPPT;
            }
            else
            {
                homeworkType = HomeworkType.OUTSIDEUNKNOWN;
            }
            actualFileName = ETGlobal.getFileNameFromFullPath(actualFullPath);
        }

        private String getStandardPreviewFullPath()
        {
            return  previewFileName != null ? ETGlobal.userHomeworkPath() + File.separator + previewFileName : "";
        }

        public String getPreviewImageFullPath() {
            String standard = getStandardPreviewFullPath();
            // Only STANDARD entries produce a path; every other type returns null.
            return homeworkType.fullPreviewImage(standard);
        }

        /**
         * -1 means no drawable applies, which covers STANDARD entries that show their own preview
         * image. Outside documents get a fixed icon for their type.
         */
        public Integer getPreviewImageResID()
        {
            int resId = -1;
            switch(homeworkType)
            {
                case STANDARD:
                    resId = -1;
                    break;
                case OUTSIDEPDF:
                    resId = R.drawable.homework_ic_pdf;
                    break;
                case OUTSIDEEXCEL:
                    resId = R.drawable.homework_ic_excel;
                    break;
                case OUTSIDEPPT:
                    resId = R.drawable.homework_ic_ppt;
                    break;
                case OUTSIDEWORD:
                    resId = R.drawable.homework_ic_word;
                    break;
                case OUTSIDEUNKNOWN:
                    resId = R.drawable.homework_ic_unknown;
                    break;
                default:
                    resId = -1;
                    break;
            }

            return resId;
        }

        /**
         * Static so that a full path can be built from a bare file name without an instance.
         */
        public static String actualFullPath(String fn)
        {
            return ETGlobal.userHomeworkPath() + File.separator + fn;
        }
        public String getActualFileFullPath()
        {
            return actualFullPath(actualFileName);
        }
    }

    public enum HomeworkType {
        STANDARD(0),
        OUTSIDEWORD(1),
        OUTSIDEEXCEL(2),
        OUTSIDEPPT(3),
        OUTSIDEPDF(4),
        OUTSIDEUNKNOWN(5);

        int value;
        HomeworkType(int aValue)
        {
            value = aValue;
        }

        /**
         * Returns the given standard path for STANDARD and null for every other type, including
         * any default case.
         */
        public String fullPreviewImage(String standard)
        {
            String full = null;

            switch (this)
            {
                case STANDARD:
                    full = standard;
                    break;
                case OUTSIDEPDF:
                case OUTSIDEEXCEL:
                case OUTSIDEPPT:
                case OUTSIDEWORD:
                case OUTSIDEUNKNOWN:
                default:
                    full = null;
                    break;
            }
            return full;
        }

        private String getResourcesUri(int resId)
        {
            if (mContext == null) {
                Log.e("HomeworkList","mContext is null");
                return "";
            }
            Resources resource = mContext.getResources();

            String mUriString = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    resource.getResourcePackageName(resId) + '/' +
                    resource.getResourceTypeName(resId) + '/' +
                    resource.getResourceEntryName(resId);
            return mUriString;
        }

        /**
         * STANDARD entries travel as HOMEWORK_PICTURE and all other types as HOMEWORK_FILE.
         */
        public WifiClientTask.FileNameSuffix getCode()
        {
            switch (this)
            {
                case STANDARD:
                    return WifiClientTask.FileNameSuffix.HOMEWORK_PICTURE;
                default:
                    return WifiClientTask.FileNameSuffix.HOMEWORK_FILE;
            }
        }
    }
}
