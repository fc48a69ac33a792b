package com.talranex.common.tools;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Intents that hand a local document to other apps.
 */
public class AndroidFileUtil {

    /**
     * A send intent for the document at path, reached through uri (a content Uri the receiver may
     * read). The MIME type comes from the extension; spreadsheets get the Excel type and unknown
     * extensions a generic one.
     */
    public static Intent getExcelFileIntent(String path, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType(mimeTypeOf(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    static String mimeTypeOf(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
        if (ext.equals("xls") || ext.equals("xlsx")) {
            return "application/vnd.ms-excel";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "*/*";
    }
}
