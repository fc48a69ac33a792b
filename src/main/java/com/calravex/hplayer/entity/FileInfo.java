package com.calravex.hplayer.entity;

import java.io.File;
import java.util.Locale;

/**
 * One entry of a folder listing. The type comes from the name's extension: TYPE_VIDEO (1) for
 * video files, TYPE_IMAGE (2) for pictures, TYPE_FOLDER (3) for folders, TYPE_OTHER (0) otherwise.
 */
public class FileInfo {

    public static final int TYPE_OTHER = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_FOLDER = 3;

    private static final String[] VIDEO_EXT = {"mp4", "avi", "3gp", "mkv", "mov", "ts", "flv", "wmv", "m4v", "mpg", "mpeg"};
    private static final String[] IMAGE_EXT = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

    private final String path;
    private final String name;
    private final long length;
    private final long lastModified;
    private final int type;

    public FileInfo(File file) {
        path = file.getAbsolutePath();
        name = file.getName();
        length = file.length();
        lastModified = file.lastModified();
        type = file.isDirectory() ? TYPE_FOLDER : typeOfName(name);
    }

    /**
     * The type of a file name by its extension, compared without case.
     */
    public static int typeOfName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return TYPE_OTHER;
        }
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
        for (String e : VIDEO_EXT) {
            if (e.equals(ext)) {
                return TYPE_VIDEO;
            }
        }
        for (String e : IMAGE_EXT) {
            if (e.equals(ext)) {
                return TYPE_IMAGE;
            }
        }
        return TYPE_OTHER;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public long getLastModified() {
        return lastModified;
    }
}
