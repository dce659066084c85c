/*
 * Runs image compression off the main thread for a list of file paths and reports each file to a
 * progress dialog. doInBackground passes each path, with the shared config map, to
 * ImageUtil.handleImage. It then publishes a four-slot array of file name, zero-based index, total
 * and status, which onProgressUpdate turns into a toast, a percentage and a progress bar on the
 * main thread. If the loop ends without cancellation, zipPhoto runs; when the preferences ask for
 * zipping and not overwriting, it packs the processed files into one archive, deletes them and
 * hands the archive to the app folder. onPreExecute, onPostExecute and onCancelled switch the
 * dialog between its Cancel and Done buttons.
 */
package org.lorrenor.photoczip.async;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class CompressAsync extends AsyncTask<Object, Object, Object> {

    public static final String TAG = CompressAsync.class.getName();

    /**
     * Held weakly so the task does not keep the context alive; each get() can return null once the
     * context has been collected.
     */
    private WeakReference<Context> mContext;
    /**
     * Must contain the views dialog_msg, dialog_filename, dialog_ok, dialog_cancel and dialog_pb,
     * because every callback looks them up by id.
     */
    private Dialog dialog;
    private Map<String, Integer> configMap;
    /**
     * Paths to process, in order; also the source list for the zip step and the size used as the
     * progress maximum.
     */
    private ArrayList<String> imgPath;

    public CompressAsync(Context context, Dialog mDialog, ArrayList<String> imgPath, Map<String, Integer> configMap) {
        this.imgPath = imgPath;
        this.mContext = new WeakReference<>(context);
        this.dialog = mDialog;
        this.configMap = configMap;
    }

    @Override
    protected Object doInBackground(Object[] param) {
        // Starts as OK, so an empty list or a cancellation before the first file returns OK;
        // otherwise the task returns the last file's status, or the message of the exception that
        // stopped the loop.
        String ret_code = "OK";
        int i;
        Object[] pub = new Object[4];
        try {
            // Cancellation is checked once per file, so a file already being handled finishes
            // before the loop stops.
            for (i = 0; i < imgPath.size(); i++) {
                if (isCancelled()) {
                    break;
                } else {
                    synchronized (this) {
                        // file compression
                        ret_code = ImageUtil.handleImage(mContext.get(), imgPath.get(i), configMap);
                        // Keeps only the part after the last slash, so /storage/DCIM/a.jpg gives
                        // a.jpg; a path without a slash is kept whole, since lastIndexOf returns
                        // -1 and the substring starts at 0.
                        pub[0] = imgPath.get(i).substring(imgPath.get(i).lastIndexOf("/") + 1);
                        pub[1] = i;
                        pub[2] = imgPath.size();
                        pub[3] = ret_code;
                        // A copy, so the next file cannot overwrite values the main thread has
                        // not shown yet.
                        publishProgress(pub.clone());
                    }
                }
            }
        } catch (Exception e) {
            // Because the catch sits outside the loop, an exception skips all later files, yet
            // zipPhoto below still runs unless the task was cancelled.
            ret_code = e.getLocalizedMessage();
        }
        // zip all modified files here, off the main thread; a cancelled run zips nothing
        if (!isCancelled()) {
            zipPhoto();
        }
        return ret_code;
    }

    @Override
    protected void onPreExecute() {
        TextView dialog_msg = dialog.findViewById(R.id.dialog_msg);
        TextView dialog_filename = dialog.findViewById(R.id.dialog_filename);
        Button btn_dialog_ok = dialog.findViewById(R.id.dialog_ok);
        Button btn_dialog_cancel = dialog.findViewById(R.id.dialog_cancel);

        // Shows the init text, then replaces it with the first file's name when there is one, so
        // the dialog names a file before the first progress update arrives.
        dialog_filename.setText(R.string.string_compression_init);
        if (imgPath != null && imgPath.size() > 0) {
            dialog_filename.setText(imgPath.get(0).substring(imgPath.get(0).lastIndexOf("/") + 1));
        }

        // While the task runs only Cancel is visible; onPostExecute and onCancelled swap it back
        // for a Done button.
        btn_dialog_cancel.setVisibility(View.VISIBLE);
        btn_dialog_ok.setVisibility(View.GONE);
        dialog_msg.setText("");
    }

    @Override
    protected void onPostExecute(Object result) {
        // The returned status is not used here; per-file errors were already shown as toasts
        // during progress.
        Button btn_dialog_ok = dialog.findViewById(R.id.dialog_ok);
        Button btn_dialog_cancel = dialog.findViewById(R.id.dialog_cancel);

        btn_dialog_cancel.setVisibility(View.GONE);
        btn_dialog_ok.setVisibility(View.VISIBLE);
        btn_dialog_ok.setText(R.string.btn_done);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so it must restore the
        // Done button on its own.
        Button btn_dialog_ok = dialog.findViewById(R.id.dialog_ok);
        Button btn_dialog_cancel = dialog.findViewById(R.id.dialog_cancel);
        TextView tv_dialog_filename = dialog.findViewById(R.id.dialog_filename);

        btn_dialog_cancel.setVisibility(View.GONE);
        btn_dialog_ok.setVisibility(View.VISIBLE);
        btn_dialog_ok.setText(R.string.btn_done);
        tv_dialog_filename.setText(R.string.string_compression_cancel);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        TextView dialog_msg = dialog.findViewById(R.id.dialog_msg);
        TextView dialog_filename = dialog.findViewById(R.id.dialog_filename);
        ProgressBar main_progress = dialog.findViewById(R.id.dialog_pb);

        if (values != null) {
            try {
                String filename = (String) values[0];
                // The index sent is zero-based, so one is added to count the file just finished.
                int progress = (int) values[1] + 1;
                int maximum = (int) values[2];
                String complete_status = (String) values[3];

                // toast any error
                if (complete_status != null && !complete_status.contains("OK")) {
                    Toast.makeText(mContext.get(), complete_status, Toast.LENGTH_SHORT).show();
                }

                dialog_filename.setText(filename);

                if (maximum > 0) {
                    // Integer division rounds down: progress 1 of maximum 3 shows 33% and 1/3, and
                    // the last file gives progress equal to maximum, so it shows 100%.
                    int percent = (progress * 100) / maximum;
                    dialog_msg.setText(percent + "%          " + progress + "/" + maximum);
                    //progress bar
                    main_progress.setMax(maximum);
                    main_progress.setProgress(progress);
                    main_progress.setIndeterminate(false);
                }
            } catch (Exception e) {
                // A slot of the wrong type makes its cast throw, and the dialog then shows the
                // error text instead of this update.
                dialog_filename.setText(R.string.string_compression_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only when overwrite is off and zip is on; in every other case it returns without
     * touching any file.
     */
    private void zipPhoto() {
        String time = "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.get());
        boolean zip = preferences.getBoolean(mContext.get().getResources().getString(R.string.pref_key_img_zip), false);
        // The rename, convert, prefix and suffix settings are read only to rebuild each processed
        // file's path for the archive.
        boolean optimizeName = preferences.getBoolean(mContext.get().getResources().getString(R.string.pref_key_img_rename), true);
        boolean overwrite = preferences.getBoolean(mContext.get().getResources().getString(R.string.pref_key_img_overwrite), false);
        boolean convert = preferences.getBoolean(mContext.get().getResources().getString(R.string.pref_key_img_convert_png), false);
        String prefix = preferences.getString(mContext.get().getResources().getString(R.string.pref_key_img_prefix), "0_");
        String suffix = preferences.getString(mContext.get().getResources().getString(R.string.pref_key_img_suffix), "");
        String zip_text = preferences.getString(mContext.get().getResources().getString(R.string.pref_key_img_zip_text), "");
        TextView dialog_filename = dialog.findViewById(R.id.dialog_filename);
        // This runs on the worker thread: the status text is set on the main thread.
        Handler ui = new Handler(Looper.getMainLooper());

        // check if overwrite mode is enabled
        if (!overwrite) {
            // check if zip mode is enabled
            if (zip) {
                // The timestamp names the archive unless zip_text is set; Locale.US keeps the
                // digits of the pattern the same on every device locale.
                time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String zippedName = mContext.get().getExternalCacheDir() + "/" + time + ".zip";
                // A non-blank zip_text replaces the timestamp and is used as typed, untrimmed, so
                // a setting of trip gives trip.zip in the external cache dir.
                if (zip_text.trim().length() > 0) {
                    zippedName = mContext.get().getExternalCacheDir() + "/" + zip_text + ".zip";
                }
                try {
                    if (imgPath.size() > 0) {
                        ArrayList<String> zipFiles = new ArrayList<>(imgPath.size());
                        for (int i = 0; i < imgPath.size(); i++) {
                            // A null result is skipped, so a file whose processed path cannot be
                            // built is left out of the archive instead of failing the zip.
                            String optimizedName = Utils.optimizedImgPath(imgPath.get(i), optimizeName, false, convert, prefix, suffix);
                            if (optimizedName != null) {
                                LogUtils.debug(TAG, "will zip mod: " + optimizedName);
                                zipFiles.add(optimizedName);
                            }
                        }

                        boolean result = FileUtils.zip(mContext.get(), zipFiles, zippedName);
                        if (result) { // when result = true then zip success
                            ui.post(() -> dialog_filename.setText(R.string.string_zip_done));
                            // The processed files are deleted only after the archive was written,
                            // so a false result keeps them.
                            FileUtils.deleteFiles(mContext.get(), zipFiles);
                            // move to app_folder
                            String tmp_name = time + ".zip";
                            if (zip_text.trim().length() > 0) {
                                tmp_name = zip_text + ".zip";
                            }
                            // copy zip file to public folder
                            File newFile = new File(Utils.getApp_folder() + "/" + tmp_name);
                            // Hands the cached archive and its destination in the app folder to
                            // ImageUtil.imgCheckAndMove, then passes the destination to
                            // FileUtils.galleryAddPic.
                            ImageUtil.imgCheckAndMove(mContext.get(), new File(zippedName), newFile);
                            FileUtils.galleryAddPic(mContext.get(), newFile);
                        } else {
                            // On a false result the processed files are kept and only the archive
                            // path is deleted.
                            ui.post(() -> dialog_filename.setText(R.string.string_zip_error_1));
                            // delete old zipped files
                            FileUtils.deletingFile(mContext.get(), zippedName);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in this block, including one raised after a successful zip,
                    // ends with this error text.
                    ui.post(() -> dialog_filename.setText(R.string.string_zip_error_2));
                }
            }
        }
    }
}
