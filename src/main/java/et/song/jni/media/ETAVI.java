/*
 * Saves image bytes as a file in the user image folder on external storage and returns its full
 * path, or an empty string when storage is not mounted. The name comes from getFileName's
 * numbering or from ETGlobal, and a file whose write did not finish is deleted. When
 * ETGlobal.isPicToPhoto is set, the file is handed to the gallery one second later on a pooled
 * thread.
 */
package et.song.jni.media;

import android.os.Environment;

import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.ETVersion;
import com.talranex.common.tools.ThreadManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class ETAVI {
    @SuppressWarnings("unused")
    private int Fps = 15;
    @SuppressWarnings("unused")
    private int Frames = 450;
    @SuppressWarnings("unused")
    private int Height = 240;
    @SuppressWarnings("unused")
    private int Width = 320;

    /**
     * Only the first length bytes of image are written; failures in opening or writing the file
     * propagate to the caller.
     */
    public String takePhoto(final byte[] image, final int length)
            throws Exception {

        String path = ETGlobal.userImagePath();

        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return "";
        }

        File k = new File(path);
        if (!k.exists()) {
            k.mkdirs();
        }

        String fileName;
        if (ETVersion.useSimpleMediaName()) {
            fileName = getFileName();
        } else {
            fileName = ETGlobal.newImageFileName();
        }
        final String fullPath = path + File.separator + fileName;
        FileOutputStream fileOutPutStream = new FileOutputStream(new File(
                fullPath));

        BufferedOutputStream bos = new BufferedOutputStream(fileOutPutStream);

        Log.i("ETAVI", "write to " + path + File.separator + fileName);
        boolean written = false;
        try {
            bos.write(image, 0, length);

            bos.flush();
            written = true;
        } finally {
            try {
                bos.close();
            } finally {
                // Deletes the file when write or flush failed; a close failure after a complete
                // write keeps the file but still propagates.
                if (!written) {
                    new File(fullPath).delete();
                }
            }
        }


        if(ETGlobal.isPicToPhoto){

            ThreadManager.getCache().execute(new Runnable(){
                @Override
                public void run() {
                    try {
                        // The gallery call sits in finally, so it still runs if this sleep is
                        // interrupted.
                        Thread.sleep(1000);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }finally {
                        ETGlobal.galleryAddPic(KoPaApplication.getAppContext(),fullPath);
                    }
                }
            });
        }
        return fullPath;
    }

    /**
     * Starts from the folder's entry count, which includes every kind of file, and steps up until
     * N.jpg is free; entries 0.jpg, 1.jpg and a.png give 3.jpg, or 4.jpg if 3.jpg exists. A
     * missing or unlistable folder starts at 0.
     */
    public String getFileName() {
        String path = ETGlobal.userImagePath();
        File file = new File(path);

        int length = 0;
        if (file.exists()) {
            if (file.list() != null) {
                length = file.list().length;
            }
        }

        File k = new File(path + File.separator + length + ".jpg");
        while (k.exists()) {
            length++;
            k = new File(path + File.separator + length + ".jpg");
        }

        return length + ".jpg";
    }

}
