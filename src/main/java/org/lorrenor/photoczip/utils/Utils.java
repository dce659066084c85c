/*
 * Holds shared static state and helpers for the app: the output folder, request codes, and image
 * lists built from the media store. getAllShownImagesPath clears and refills the static lists and
 * folderMap in one pass over the media store, and callers read them afterwards. The
 * getImagesByFolder variants list one directory's image files, and zip files on request, sorted by
 * date, size or name. optimizedImgPath builds an output path from a source path and app_folder.
 * showQuickSetting collects quality and either percentage or dimension from a dialog and hands
 * them to a callback.
 */
package org.lorrenor.photoczip.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.SettingsActivity;
import org.lorrenor.photoczip.image.ImageUtil;

public class Utils {

    public static final String TAG = Utils.class.getCanonicalName();

    public static final String APP_VERSION_STR = "v7.6";
    public static final int APP_VERSION = 76;

    /**
     * Computed once when the class loads: the public Pictures directory plus "/Photoczip".
     */
    public static final String DEFAULT_APP_FOLDER =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Photoczip";

    public static final int PERMISSIONS_REQUEST_STORAGE = 100;

    public static final int PERMISSIONS_REQUEST_CAMERA = 101;

    public static final int PERMISSIONS_REQUEST_IMAGES = 102;

    public static final int CAMERA_REQUEST_CODE = 1;

    public static final int SAF_REQUEST = 4;

    public static final int SAF_ROOT_REQUEST = 5;

    /**
     * Display names of image folders, one entry per distinct folder path in the order first seen;
     * index-aligned with foldersListURI and firstImgList.
     */
    public static ArrayList<String> foldersList = new ArrayList<>();

    /**
     * Folder paths matching foldersList by index; also used to detect folders already seen.
     */
    private static ArrayList<String> foldersListURI = new ArrayList<>();

    /**
     * For each folder, the first image met in the newest-first scan, i.e. its most recently added
     * image.
     */
    public static ArrayList<String> firstImgList = new ArrayList<>();

    /**
     * Full paths of all matching images, newest first.
     */
    public static ArrayList<String> imagesList = new ArrayList<>();

    /**
     * The parent folder of each entry in imagesList, at the same index, so a folder repeats once
     * per image.
     */
    public static ArrayList<String> imagesURIList = new ArrayList<>();

    /**
     * Maps a folder path to its number of images, rebuilt from imagesURIList on each scan.
     */
    public static Map<String, Integer> folderMap = new HashMap<>();

    /**
     * Output root read by optimizedImgPath and checkAndSetAppFolder; setApp_folder changes it for
     * every later call.
     */
    public static String app_folder = Utils.DEFAULT_APP_FOLDER;

    /**
     * Reads the DATA column of the first row for the URI. When the resolver returns no cursor, it
     * falls back to the URI's own path. Any exception, such as a missing column, gives the empty
     * string.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String res = "";
        // Try-with-resources closes the cursor on both the normal and the exception path.
        try (Cursor cursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor == null) {
                res = contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                res = cursor.getString(column_index);
            }
        } catch (Exception ex) {
            LogUtils.debug(Utils.TAG, ex.getMessage());
            res = "";
        }
        return res;
    }

    public static void getAllShownImagesPath(Context context) {
        Cursor cursor = null;
        try {
            Uri uri;
            int column_index_data, column_index_folder_name;
            String PathOfImage;
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
            // Sorting by DATE_ADDED descending makes the first image met for a folder its newest,
            // which is what firstImgList records.
            cursor = context.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // Clearing happens even when the query returns null, so a failed query leaves every
            // list empty.
            imagesList.clear();
            foldersList.clear();
            foldersListURI.clear();
            firstImgList.clear();
            imagesURIList.clear();
            if (cursor != null) {
                // On an empty cursor, isAfterLast is true after moveToFirst, so the loop never
                // runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    column_index_data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    column_index_folder_name = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    PathOfImage = cursor.getString(column_index_data);
                    // Only the lowercased copy is matched, so "IMG.JPG" counts too, as in the folder
                    // listings below.
                    String filename = PathOfImage.toLowerCase();
                    if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".bmp")) {
                        imagesList.add(PathOfImage);
                        String folderName = cursor.getString(column_index_folder_name);
                        // Cuts off the file name: "/a/b/c.jpg" becomes "/a/b".
                        PathOfImage = PathOfImage.substring(0, PathOfImage.lastIndexOf("/"));
                        imagesURIList.add(PathOfImage);
                        // Deduplicates by path, not display name, so two folders with the same
                        // name stay separate and the three folder lists stay index-aligned.
                        if (!foldersListURI.contains(PathOfImage)) {
                            foldersList.add(folderName);
                            foldersListURI.add(PathOfImage);
                            // The last element of imagesList is the image added just above.
                            firstImgList.add(imagesList.get(imagesList.size() - 1));
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            folderMap.clear();
            // Counts images per folder: imagesURIList ["/a", "/a", "/b"] gives {"/a"=2, "/b"=1}.
            for (String str : imagesURIList)
                folderMap.put(str, folderMap.get(str) == null ? 1 : folderMap.get(str) + 1);
        } catch (Exception ex) {
            // Earlier steps may already have filled the lists, so a failure can leave them partly
            // built.
            ex.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lists dirpath, sorts the entries by last-modified time (newest first when desc), and keeps
     * the non-hidden regular files with an image extension, plus .zip files when zip is true. A
     * missing or unreadable directory makes listFiles return null, which gives an empty list. An
     * exception returns whatever was collected so far.
     */
    public static ArrayList<String> getImagesByFolder(String dirpath, boolean zip, boolean desc) {
        ArrayList<String> itemList = new ArrayList<>();
        try {
            File file = new File(dirpath);
            File[] list = file.listFiles();
            // The empty default lets Arrays.sort run harmlessly when listFiles returned null.
            Pair[] sortlist = new Pair[0];
            if (list != null) {
                sortlist = new Pair[list.length];
            }
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    sortlist[i] = new Pair(list[i]);
                }
            }
            // An explicit comparator is needed because Pair.compareTo calls every pair equal. desc
            // swaps the operands: with times 5 and 9, compare(5, 9) returns 1, so 9 sorts first.
            Arrays.sort(sortlist,
                    (Pair s1, Pair s2) -> {
                        if (desc)
                            return s2.compareToDate(s1);
                        return s1.compareToDate(s2);
                    });
            // Copies the sorted files back into list so the filter below sees them in sorted
            // order.
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    list[i] = sortlist[i].f;
                }
            }
            if (list != null) {
                for (File item : list) {
                    if (item.isFile() && !item.isHidden()) {
                        String filepath = item.getAbsolutePath();
                        // Only the lowercased copy is matched, so "A.JPG" counts, while the path
                        // is added with its original case.
                        String filename = filepath.toLowerCase();
                        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".bmp")) {
                            itemList.add(filepath);
                        }
                        // This is a separate check; ".zip" cannot also match an image extension,
                        // so no path is added twice.
                        if (zip && filename.endsWith(".zip")) {
                            itemList.add(filepath);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        LogUtils.debug(TAG, "get images size " + itemList.size());
        return itemList;
    }

    /**
     * Filters like getImagesByFolder but orders by file length. Being static synchronized, it and
     * getImagesByFolderByName never run at the same time, since both lock the Utils class.
     */
    public static synchronized ArrayList<String> getImagesByFolderBySize(String dirpath, boolean zip, boolean desc) {
        ArrayList<String> itemList = new ArrayList<>();
        try {
            File file = new File(dirpath);
            File[] list = file.listFiles();
            Pair[] sortlist = new Pair[0];
            if (list != null) {
                sortlist = new Pair[list.length];
            }
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    sortlist[i] = new Pair(list[i]);
                }
            }
            Arrays.sort(sortlist,
                    (Pair s1, Pair s2) -> {
                        if (desc)
                            return s2.compareToSize(s1);
                        return s1.compareToSize(s2);
                    });
            // Walks sortlist directly instead of copying back; with a null listing, sortlist is
            // empty and nothing is added.
            for (Pair item : sortlist) {
                if (item.f.isFile() && !item.f.isHidden()) {
                    String filepath = item.f.getAbsolutePath();
                    String filename = filepath.toLowerCase();
                    if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".bmp")) {
                        itemList.add(filepath);
                    }
                    if (zip && filename.endsWith(".zip")) {
                        itemList.add(filepath);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return itemList;
    }

    public static synchronized ArrayList<String> getImagesByFolderByName(String dirpath, boolean zip, boolean desc) {
        ArrayList<String> itemList = new ArrayList<>();
        try {
            File file = new File(dirpath);
            File[] list = file.listFiles();
            Pair[] sortlist = new Pair[0];
            if (list != null) {
                sortlist = new Pair[list.length];
            }
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    sortlist[i] = new Pair(list[i]);
                }
            }
            // String.compareTo is case-sensitive, so ascending order puts "B.jpg" before "a.jpg".
            Arrays.sort(sortlist,
                    (Pair s1, Pair s2) -> {
                        if (desc)
                            return s2.compareToName(s1);
                        return s1.compareToName(s2);
                    });
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    list[i] = sortlist[i].f;
                }
            }
            if (list != null) {
                for (File item : list) {
                    if (item.isFile() && !item.isHidden()) {
                        String filepath = item.getAbsolutePath();
                        String filename = filepath.toLowerCase();
                        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".png") || filename.endsWith(".bmp")) {
                            itemList.add(filepath);
                        }
                        if (zip && filename.endsWith(".zip")) {
                            itemList.add(filepath);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return itemList;
    }

    /**
     * Cuts the external cache path at "/Android/data" to get the storage root:
     * ".../0/Android/data/pkg/cache" gives ".../0". If the path has no such segment, substring(0,
     * -1) throws and the method returns the empty string.
     */
    public static String getInternalDir(Context context) {
        String tmp = "";
        try {
            String absolute_path;
            // getExternalCacheDir is called twice, once for the null check and once for the path.
            if (context.getExternalCacheDir() != null) {
                absolute_path = context.getExternalCacheDir().getAbsolutePath(); // .../Android/data/<package>/cache
            } else {
                absolute_path = DEFAULT_APP_FOLDER;
            }
            tmp = absolute_path.substring(0, absolute_path.indexOf("/Android/data")); // get internal storage
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tmp;
    }

    public static String getApp_folder() {
        return app_folder;
    }

    /**
     * Changes the shared static folder for every caller; no directory is created here, since
     * checkAndSetAppFolder does that.
     */
    public static void setApp_folder(String app_folder) {
        Utils.app_folder = app_folder;
    }

    /**
     * Makes sure the app folder exists, creating it and its parents when missing.
     */
    public static void checkAndSetAppFolder() {
        File folder = new File(getApp_folder());
        // mkdirs runs only when the folder is missing; a failure goes only to LogUtils.debug, and
        // the method returns normally.
        if (!folder.exists() && !folder.mkdirs()) {
            LogUtils.debug(TAG, "cannot create app folder " + folder.getAbsolutePath());
        }
    }

    /**
     * Builds the destination as a folder plus the source file name. The folder is the source's own
     * directory when sameDir is set; otherwise it is app_folder plus compFolder for tasks, or
     * app_folder plus "/". jpgExt turns a .png name into .jpg, and a task writing outside the
     * source directory gets suffix before the extension. Example: "/p/a.png", app_folder "/x",
     * compFolder "out/", jpgExt, suffix "_c" gives "/x/out/a_c.jpg".
     */
    public static String optimizedImgPath(String srcFilePath, boolean isTask, boolean sameDir, boolean jpgExt, String compFolder, String suffix) {
        String rootFolder = null;
        File srcFile;
        String dstPath = null;
        // "/p/a.jpg" gives the folder "/p/".
        if (sameDir) {
            try {
                if (srcFilePath.lastIndexOf("/") > -1) {
                    rootFolder = srcFilePath.substring(0, srcFilePath.lastIndexOf("/"));
                } else {
                    rootFolder = srcFilePath;
                }
                rootFolder = rootFolder + "/";
            } catch (Exception ex) {
                ex.printStackTrace();
                return srcFilePath;
            }
        } else {
            try {
                rootFolder = getApp_folder();
                if (isTask) {
                    // compFolder is joined straight to the file name later, so it needs its own
                    // trailing separator.
                    rootFolder = rootFolder + "/" + compFolder;
                } else {
                    rootFolder = rootFolder + "/";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return rootFolder;
            }
        }
        try {
            srcFile = new File(srcFilePath);
            String ext = srcFile.getName();
            // For example, "photo.png" becomes "photo.jpg"; other extensions keep their names.
            if (jpgExt) {
                if (srcFile.getName().toLowerCase().endsWith(".png")) {
                    ext = srcFile.getName().replace(".png", ".jpg");
                    ext = ext.replace(".PNG", ".jpg");
                }
            }
            dstPath = rootFolder + ext;
        } catch (Exception ex) {
            dstPath = rootFolder;
            ex.printStackTrace();
            return dstPath;
        }
        try {
            // The suffix applies only to tasks writing into the app folder, never in place.
            if (!sameDir && isTask) {
                if (suffix != null && suffix.trim().length() > 0) {
                    // "/x/out/a.jpg" with "_c" becomes "/x/out/a_c.jpg"; a name without a dot
                    // makes substring throw, and the catch returns the path without the suffix.
                    dstPath = dstPath.substring(0, dstPath.lastIndexOf(".")) + suffix + dstPath.substring(dstPath.lastIndexOf("."));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return dstPath;
        }
        return dstPath;
    }

    /**
     * Receives a map with "quality" and whichever of "percentage" and "dimension" was enabled, or
     * null when the settings dialog is switched off.
     */
    public interface CompressCallBack {
        void doCompressImgs(Map<String, Integer> config);
    }

    /**
     * Reads the pref_key_img_popup_config flag, which defaults to true. When the flag is off, the
     * callback runs at once with null. Otherwise a dialog collects the values, and the callback
     * runs only after OK with valid input, never on Cancel.
     */
    public static void showQuickSetting(Context context, CompressCallBack cb) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Missing key means true, so the dialog shows until the setting is turned off.
            boolean show_dialog = sharedPreferences.getBoolean
                    (context.getResources().getString(R.string.pref_key_img_popup_config), true);
            if (show_dialog) {
                final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
                dialog.setContentView(R.layout.dialog_config);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(context.getResources().getString(R.string.string_config_title));
                final TextView percentageLabel = dialog.findViewById(R.id.config_percentage_label);
                final EditText percentage = dialog.findViewById(R.id.config_percentage_value);
                final TextView dimensionLabel = dialog.findViewById(R.id.config_dimension_label);
                final EditText dimension = dialog.findViewById(R.id.config_dimension_value);
                final TextView qualityLabel = dialog.findViewById(R.id.config_quality_label);
                final EditText quality = dialog.findViewById(R.id.config_quality_value);
                // Percentage and dimension exclude each other: enabling one disables the other
                dimensionLabel.setOnClickListener(pView -> {
                    if (!dimension.isEnabled()) {
                        dimension.setEnabled(true);
                        dimension.requestFocus();
                        percentage.setEnabled(false);
                    }
                });
                percentageLabel.setOnClickListener(pView -> {
                    if (!percentage.isEnabled()) {
                        percentage.setEnabled(true);
                        percentage.requestFocus();
                        dimension.setEnabled(false);
                    }
                });
                // Quality is never disabled, so its label only moves focus.
                qualityLabel.setOnClickListener(pView -> quality.requestFocus());
                final Button confirm = dialog.findViewById(R.id.dialog_config_ok);
                final Button cancel = dialog.findViewById(R.id.dialog_config_cancel);
                confirm.setOnClickListener(pView -> {
                    Map<String, Integer> config = new HashMap<>();
                    Integer qual = null, scale = null, dimen = null;
                    String qualiStr = quality.getText().toString();
                    String scalStr = percentage.getText().toString();
                    String dimenStr = dimension.getText().toString();
                    // Empty fields are caught first: quality is always required, while percentage
                    // and dimension are required only while enabled.
                    if (qualiStr.length() == 0) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(25 - 95)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    } else if (percentage.isEnabled() && scalStr.length() == 0) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(1 - 99)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    } else if (dimension.isEnabled() && dimenStr.length() == 0) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(100 - 5120)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Non-numeric text, or a number too large for an int, gets the generic error
                    // toast and leaves the dialog open.
                    try {
                        qual = Integer.valueOf(qualiStr);
                        if (percentage.isEnabled())
                            scale = Integer.valueOf(scalStr);
                        if (dimension.isEnabled())
                            dimen = Integer.valueOf(dimenStr);
                    } catch (NumberFormatException e) {
                        LogUtils.debug(TAG, e.getMessage());
                        android.widget.Toast.makeText(context, R.string.error_codec_value, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Range checks use ImageUtil's bounds; the ranges in the toast text are fixed
                    // strings.
                    if (dimen != null && (!SettingsActivity.checkValue(dimen, ImageUtil.IMG_DIMENSION_MIN, ImageUtil.IMG_DIMENSION_MAX))) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(100 - 5120)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (qual != null && (!SettingsActivity.checkValue(qual, ImageUtil.IMG_QUALITY_MIN, ImageUtil.IMG_QUALITY_MAX))) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(25 - 95)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (scale != null && (!SettingsActivity.checkValue(scale, ImageUtil.IMG_PERCENTAGE_MIN, ImageUtil.IMG_PERCENTAGE_MAX))) {
                        String str = context.getResources().getString(R.string.error_codec_value) + "(1 - 99)";
                        android.widget.Toast.makeText(context, str, android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // qual is always set by this point; scale and dimen are set only when their
                    // field was enabled.
                    if (qual != null)
                        config.put("quality", qual);
                    if (scale != null)
                        config.put("percentage", scale);
                    if (dimen != null)
                        config.put("dimension", dimen);

                    LogUtils.debug(TAG, "quality : " + qual);
                    LogUtils.debug(TAG, "percentage : " + scale);
                    LogUtils.debug(TAG, "dimension : " + dimen);
                    // The dialog closes before the callback runs, so any work the callback starts
                    // happens with the dialog gone.
                    dialog.dismiss();
                    cb.doCompressImgs(config);
                });

                cancel.setOnClickListener(pView -> dialog.dismiss());

                dialog.show();

            } else {
                // A null config tells the callback that no dialog was shown, so it must accept
                // null.
                cb.doCompressImgs(null);
            }
        } catch (Exception ex) {
            // Only errors raised while building the dialog land here; exceptions inside the click
            // listeners happen later, outside this try.
            ex.printStackTrace();
        }
    }
}
