package org.lorrenor.photoczip.filesystem;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class MimeTypes {

    /**
     * The MIME type for the file's extension, such as image/jpeg or application/zip;
     * application/octet-stream when the extension is missing or unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        String mimeType = null;
        if (name.lastIndexOf(".") > -1) {
            String extension = name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
