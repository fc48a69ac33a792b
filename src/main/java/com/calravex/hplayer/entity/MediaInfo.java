/*
 * Plain holder for one video found on storage. Each field is set through a setter, but only path,
 * name, size and thumbnail path can be read back; title, time, MIME type and id appear only in
 * toString. No value is checked, so any field may be null or zero.
 */
package com.calravex.hplayer.entity;

/**
 * A video of the album: its file, display data and thumbnail. Two entries are the same entry only
 * when they are the same object.
 */
public class MediaInfo {

    private String path;
    private String name;
    private long size;
    private String title;
    private long time;
    private String mimeType;
    private String mediaID;
    /**
     * Null when there is no thumbnail; the home list then shows its default image instead.
     */
    private String thumbnailPath;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setMediaID(String mediaID) {
        this.mediaID = mediaID;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    @Override
    public String toString() {
        // A null field is printed as "null", and size is printed as a plain byte count.
        return "MediaInfo{" + name + ", " + path + ", " + size + " bytes, " + mimeType + ", id " + mediaID + ", " + title + ", " + time + "}";
    }
}
