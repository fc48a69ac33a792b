package com.talranex.common.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.calravex.hplayer.application.IApplication;
import com.calravex.hplayer.util.Log;
import com.calravex.hplayer.util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Keeps the system gallery in step with the album's files. The album's own files are the
 * originals; the gallery holds a record (below Android Q) or a copy (Android Q and above, in
 * Pictures/<app name> and Movies/<app name>) of each exported photo or video.
 */
public class AlbumContentUtil {

    private static final String TAG = "AlbumContentUtil";
    private static AlbumContentUtil sUtil;

    private Context mContext;

    private AlbumContentUtil(Context context) {
        mContext = context;
    }

    /**
     * Call once at start with any context; the application context is kept.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sUtil == null) {
            sUtil = new AlbumContentUtil(app);
        } else {
            sUtil.mContext = app;
        }
    }

    public static synchronized AlbumContentUtil getUtil() {
        if (sUtil == null) {
            sUtil = new AlbumContentUtil(IApplication.getInstance());
        }
        return sUtil;
    }

    private Context context() {
        return mContext != null ? mContext : IApplication.getInstance();
    }

    /**
     * Exports the photo at path to the system gallery. An existing gallery entry of the same name
     * is kept, so exporting twice adds it once.
     */
    public void addNewPhotoRecord(String path) {
        Context context = context();
        File file = new File(path);
        if (context == null || !file.isFile()) {
            return;
        }
        if (isScopedStorage()) {
            ContentResolver resolver = context.getContentResolver();
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (findScopedRecord(resolver, collection, relativePath(false), file.getName()) != null) {
                return;
            }
            copyToGallery(resolver, collection, relativePath(false), file);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    /**
     * Renames the photo file from one full path to another (when the old file exists and the new
     * name is free) and renames its gallery entry with it.
     */
    public void renamePhotoRecord(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        if (src.exists() && !dst.exists() && !src.renameTo(dst)) {
            Log.w(TAG, "rename failed " + from + " -> " + to);
            return;
        }
        Context context = context();
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        if (isScopedStorage()) {
            Uri uri = findScopedRecord(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, relativePath(false), src.getName());
            if (uri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, dst.getName());
                try {
                    resolver.update(uri, values, null, null);
                } catch (Exception e) {
                    Log.w(TAG, "gallery rename " + uri + ": " + e);
                }
            }
        } else {
            deleteLegacyRecord(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, from);
            MediaScannerConnection.scanFile(context, new String[]{to}, null, null);
        }
    }

    /**
     * Deletes the photo file and its gallery entry.
     */
    public void deletePhotoRecord(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + path);
        }
        Context context = context();
        if (context == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        if (isScopedStorage()) {
            Uri uri = findScopedRecord(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, relativePath(false), file.getName());
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception e) {
                    Log.w(TAG, "gallery delete " + uri + ": " + e);
                }
            }
        } else {
            deleteLegacyRecord(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
        }
    }

    /**
     * Deletes the photo file and its gallery entry. Returns null when that is done, or the
     * entry's Uri when the system asks the user's consent first (Android R and above, for entries
     * this installation did not create); the file then stays, for the caller to delete once the
     * user allows it.
     */
    public static Uri deletePicture(String path, Activity activity) {
        return deleteMedia(path, activity, false);
    }

    /**
     * As deletePicture, for a video.
     */
    public static Uri deleteMovie(String path, Activity activity) {
        return deleteMedia(path, activity, true);
    }

    private static Uri deleteMedia(String path, Activity activity, boolean video) {
        Uri consent = deleteGalleryEntry(path, activity, video);
        File file = new File(path);
        if (consent == null && file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + path);
        }
        return consent;
    }

    /**
     * Null when the entry is gone or there is none, else its Uri: the user's consent is needed.
     */
    private static Uri deleteGalleryEntry(String path, Activity activity, boolean video) {
        File file = new File(path);
        ContentResolver resolver = activity.getContentResolver();
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (!isScopedStorage()) {
            deleteLegacyRecord(resolver, collection, path);
            return null;
        }
        Uri uri = findScopedRecord(resolver, collection, relativePath(video), file.getName());
        if (uri == null) {
            return null;
        }
        try {
            resolver.delete(uri, null, null);
            return null;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return uri;
            }
            Log.w(TAG, "gallery delete " + uri + ": " + e);
            return null;
        }
    }

    /**
     * Copies a video into the gallery (Movies/<app name>) on Android Q and above, or has it
     * scanned where it is below.
     */
    public void addNewVideoRecord(String path) {
        Context context = context();
        File file = new File(path);
        if (context == null || !file.isFile()) {
            return;
        }
        if (isScopedStorage()) {
            ContentResolver resolver = context.getContentResolver();
            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            if (findScopedRecord(resolver, collection, relativePath(true), file.getName()) == null) {
                copyToGallery(resolver, collection, relativePath(true), file);
            }
        } else {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * "Pictures/<app name>/" or "Movies/<app name>/".
     */
    static String relativePath(boolean video) {
        String dir = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String app = PathUtil.getAppName();
        return app.isEmpty() ? dir + "/" : dir + "/" + app + "/";
    }

    private static Uri findScopedRecord(ContentResolver resolver, Uri collection, String relativePath, String name) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                    new String[]{name, relativePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.w(TAG, "gallery query " + name + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static void deleteLegacyRecord(ContentResolver resolver, Uri collection, String path) {
        try {
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            Log.w(TAG, "gallery delete " + path + ": " + e);
        }
    }

    private static void copyToGallery(ContentResolver resolver, Uri collection, String relativePath, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = null;
        try {
            uri = resolver.insert(collection, values);
            if (uri == null) {
                Log.w(TAG, "gallery refused " + file);
                return;
            }
            InputStream in = new FileInputStream(file);
            OutputStream out = null;
            try {
                out = resolver.openOutputStream(uri);
                if (out == null) {
                    throw new IOException("no stream for " + uri);
                }
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        } catch (Exception e) {
            Log.w(TAG, "gallery copy " + file + ": " + e);
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }
        }
    }

    static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime != null) {
            return mime;
        }
        return ext.equals("mp4") ? "video/mp4" : ext.equals("avi") ? "video/avi" : "image/jpeg";
    }
}
