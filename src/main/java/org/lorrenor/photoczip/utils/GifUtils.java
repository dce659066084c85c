package org.lorrenor.photoczip.utils;

import android.util.Log;

import java.util.ArrayList;

public class GifUtils {
    public static String TAG = GifUtils.class.getName();
    private final int LOSSY_MIN = 30;
    private final int LOSSY_MAX = 160;

    /**
     * load jni lib
     */
    static {
        // Runs once when the class is initialised. If the library is missing, the error surfaces
        // at that point, not at the native call.
        System.loadLibrary("gifsicle-jni");
    }


    public native int compressGifFromNative(String cmd[]);

    /**
     * Runs gifsicle through JNI with the given lossy level and resize width.
     *
     * @param quality lossy level, 0 for none
     * @param width resize width, 0 for none
     * @param inPath
     * @param outPath
     * @return 1 if there is nothing to do, otherwise the native result.
     */
    public int callGifCompress(int quality, int width, String inPath, String outPath) {
        // Stays 1 when there is nothing to do or when the call throws.
        int result = 1;
        if (width == 0 && quality == 0) {
            Log.d(TAG, "gif no compression and resize!");
        } else {
            try {
                ArrayList<String> tempArray = new ArrayList<String>();
                // Built like a command line, with the program name first. For quality 80 and width
                // 640 it reads: ./gifsicle in -o=out --resize-width=640 -O3 --lossy=80.
                tempArray.add("./gifsicle");
                tempArray.add(inPath);
                tempArray.add("-o=" + outPath);
                if (width > 0) {
                    tempArray.add("--resize-width=" + width);
                }
                if (quality > 0) {
                    // -O3 is added only together with lossy, so a resize alone is not optimised.
                    tempArray.add("-O3");
                    tempArray.add("--lossy=" + quality);
                }

                String[] argv = new String[tempArray.size()];
                for (int i = 0; i < argv.length; i++) {
                    argv[i] = tempArray.get(i);
                }

                Utils.checkAndSetAppFolder();
                result = compressGifFromNative(argv);
                Log.d(TAG, "gif jni return: " + result);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, String.valueOf(e.getMessage()));
            }
        }
        return result;
    }

}
