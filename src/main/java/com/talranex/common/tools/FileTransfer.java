package com.talranex.common.tools;

import java.io.Serializable;

/**
 * A file to send to the teacher: the name sent on the wire, the local path and the length, plus
 * its MD5 text when one is computed.
 */
public class FileTransfer implements Serializable {

    private final String fileName;
    private final String filePath;
    private final long fileLength;
    private String md5;

    public FileTransfer(String fileName, String filePath, long fileLength) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileLength = fileLength;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return "FileTransfer{" + fileName + ", " + filePath + ", " + fileLength + ", md5 " + md5 + "}";
    }
}
