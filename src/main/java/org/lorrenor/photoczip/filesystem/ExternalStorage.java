package org.lorrenor.photoczip.filesystem;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage roots of the device.
 */
public class ExternalStorage {

    /**
     * The primary external storage first, then the root of every other volume the app has a files
     * folder on (removable cards), each once.
     */
    public static ArrayList<String> getSdCardPaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int end = path.indexOf("/Android/data");
            if (end > 0 && !paths.contains(path.substring(0, end))) {
                paths.add(path.substring(0, end));
            }
        }
        return paths;
    }
}
