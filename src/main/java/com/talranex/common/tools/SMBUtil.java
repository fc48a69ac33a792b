/*
 * Copies a local file to an SMB share with jCIFS, first creating the remote directory if it does
 * not exist. Both methods catch and print every exception, so callers learn of a failure only from
 * smbPut's boolean result.
 */
package com.talranex.common.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

public class SMBUtil {

    /**
     * Copies the local file into remoteDir under the same name. Errors are printed and never
     * thrown; the result tells whether the whole file was written.
     */
    public static boolean smbPut(String remoteDir, String localFile) {
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            File localfile = new File(localFile);
            String fileName = localfile.getName();

            // A failed directory creation is only printed, and the copy still goes ahead.
            smbMkDir(remoteDir);
            // The remote name is remoteDir, a slash, and the local file's name, so a trailing
            // slash in remoteDir gives a doubled slash.
            SmbFile remoteFile = new SmbFile(remoteDir + "/" + fileName);
            in = new BufferedInputStream(new FileInputStream(localfile));

            out = new BufferedOutputStream(new SmbFileOutputStream(remoteFile));
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of file; each pass writes only the len bytes actually read.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                buffer = new byte[1024];
            }
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                // Buffered bytes are flushed on close, so a failing close can leave the remote
                // file incomplete, and the result is reset to false.
                copied = false;
                e.printStackTrace();
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return copied;
    }

    public static void smbMkDir(String remoteDir) {
        try {
            // remoteDir itself is checked and created, and errors are only
            // printed.
            SmbFile smbFile = new SmbFile(remoteDir);
            if (!smbFile.exists()) {
                smbFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
