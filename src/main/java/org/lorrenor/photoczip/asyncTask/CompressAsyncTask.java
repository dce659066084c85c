package org.lorrenor.photoczip.asyncTask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.utils.Utils;

/**
 * Compresses each path off the UI thread and reports progress in the views and in notification 3.
 * It can zip the results afterwards.
 */
public class CompressAsyncTask extends AsyncTask {

	TextView debugText;
	Button cancelCompressBtn, okCompressBtn;
	ProgressBar pbCompressing;
	ArrayList<String> imgPath;
	MainActivity main;
	TextView textViewResult;

	public CompressAsyncTask(MainActivity main, TextView debugText, Button okCompressBtn,
			Button cancelCompressBtn, ProgressBar pbCompressing, TextView textViewResult,
			ArrayList<String> imgPath) {
		this.debugText = debugText;
		this.okCompressBtn = okCompressBtn;
		this.cancelCompressBtn = cancelCompressBtn;
		this.pbCompressing = pbCompressing;
		this.imgPath = imgPath;
		this.main = main;
		this.textViewResult = textViewResult;
	}

	protected Object doInBackground(Object[] arg0) {
		String msg = "";
		// Holds file name, index and total. A total of 0 marks an image as started, so only the
		// name is shown.
		Object[] progress = new Object[3];
		try {
			final int imgPath_len = imgPath.size();
			// Cancellation is checked between images; the current image always finishes.
			for (int i = 0; i < imgPath_len && !isCancelled(); i++) {
				progress[0] = imgPath.get(i).substring(
						imgPath.get(i).lastIndexOf("/") + 1);
				progress[1] = 0;
				progress[2] = 0;
				// Copies, so the worker cannot overwrite values the UI thread has not shown yet.
				this.publishProgress(progress.clone());

				/** process image **/
				// The results are joined, so an error of any image is still seen after the loop.
				msg = msg + Utils.handleImage(main, imgPath.get(i));

				/** Notification **/
				main.mBuilder.setProgress(imgPath_len, i, false);
				main.notificationManager.notify(3, main.mBuilder.build());
				/** --- **/

				progress[0] = imgPath.get(i).substring(
						imgPath.get(i).lastIndexOf("/") + 1);
				progress[1] = i;
				progress[2] = imgPath_len;
				this.publishProgress(progress.clone());
			}
			/** Display message err Image **/
			if (msg.indexOf("ERR") > -1) {
				msg = main.getResources().getString(
						R.string.string_compression_error_1);
			} else {
				msg = "";
			}
		} catch (Exception e) {
			msg = e.getLocalizedMessage();
		}
		// zip here, off the UI thread; a cancelled run zips nothing
		if (!isCancelled()) {
			zipPhoto();
		}
		return msg;
	}

	protected void onPreExecute() {
		debugText.setText(R.string.string_compression_init);
		cancelCompressBtn.setVisibility(View.VISIBLE);
		okCompressBtn.setVisibility(View.GONE);
		textViewResult.setText("");
	}

	/**
	 * zipPhoto has run on the worker thread, before the notification shows the result: completion
	 * for an empty message, else the error message.
	 */
	protected void onPostExecute(Object names) {
		/** Notification **/
		main.mBuilder.setProgress(0, 0, false);
		main.mBuilder.setSmallIcon(R.drawable.cb_checked);
		main.mBuilder.setContentText("".equals(names) ? main.getResources().getString(
				R.string.string_compression_complete) : (String) names);
		main.notificationManager.notify(3, main.mBuilder.build());
		/** --- **/
		main.setCompressRunning(false);
		cancelCompressBtn.setVisibility(View.GONE);
		okCompressBtn.setVisibility(View.VISIBLE);
		okCompressBtn.setText(R.string.string_done);
	}

	protected void onCancelled() {
		main.cancelNotification(3);
		main.setCompressRunning(false);
		cancelCompressBtn.setVisibility(View.GONE);
		okCompressBtn.setVisibility(View.VISIBLE);
		okCompressBtn.setText(R.string.string_done);
		debugText.setText(R.string.string_compression_cancel);
	}

	protected void onProgressUpdate(Object[] values) {
		if (values != null) {
			try {
				String msg = (String) values[0];
				// The count shown is 1-based. After index 2 of 5 it shows 3/5 and 60%; division
				// truncates, so 1 of 3 gives 33%.
				int current = (Integer) values[1] + 1;
				int total = (Integer) values[2];

				debugText.setText(msg);

				if (total > 0) {
					int percentage = (current * 100) / total;
					textViewResult.setText(percentage + "%          " + current
							+ "/" + total);
					pbCompressing.setMax(total);
					pbCompressing.setProgress(current);
					pbCompressing.setIndeterminate(false);
				}
			} catch (Exception e) {
				debugText.setText(R.string.string_compression_error);
			}
		}
	}

	/**
	 * Check if the option is checked, the function will zip the photo folder
	 * into zip folder after compressing process
	 */
	protected void zipPhoto() {
		// The preferences store the id of the checked radio button.
		int zipPhotoID = MainActivity.preferences.getInt("zipPhoto",
				R.id.rb_zipPhoto_no);
		if (R.id.rb_zipPhoto_yes == zipPhotoID) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			// The name has one-second resolution, so two runs in the same second use the same
			// file.
			String zipFileStr = Utils.getApp_zip_folder() + "/" + timeStamp
					+ ".zip";

			File zipFile = new File(zipFileStr);
			try {
				if (!zipFile.exists()) {
					zipFile.getParentFile().mkdirs();
					zipFile.createNewFile();
				}

				/** Get image paths to zip **/
				String imgFilePath = Utils.getApp_folder() + "/";
				int fid = MainActivity.preferences.getInt("filename",
						R.id.rb_filename_rename);
				if (R.id.rb_filename_rename == fid) {
					imgFilePath = imgFilePath
							+ MainActivity.preferences.getString("prefix",
									"0_");
				}

				// The name after the last slash is added to the folder (and prefix), so "/x/a.jpg"
				// maps to the app folder plus "/0_a.jpg" when renaming, "/a.jpg" when not.
				ArrayList<String> compressedImgPath = new ArrayList<String>(
						imgPath.size());
				for (int i = 0; i < imgPath.size(); i++) {
					compressedImgPath.add(imgFilePath
							+ imgPath.get(i).substring(
									imgPath.get(i).lastIndexOf("/") + 1));
				}

				boolean flag = FileUtils.zip(compressedImgPath, zipFileStr);
				// On success only the zip is kept and the compressed copies are deleted; on
				// failure the zip file is removed.
				if (flag) {
					main.runOnUiThread(() -> debugText.setText(R.string.string_all_done));
					FileUtils
							.deleteFiles(main.getBaseContext(), compressedImgPath);
				} else {
					main.runOnUiThread(() -> debugText.setText(R.string.string_cant_zip));
					FileUtils.deletingFile(main.getApplicationContext(), zipFileStr);
				}
			} catch (IOException e) {
				main.runOnUiThread(() -> debugText.setText(R.string.string_zip_error));
			}
		}
	}
}
