package org.lorrenor.photoczip.fragment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.asyncTask.CompressAsyncTask;

/**
 * Main Fragment class with main view.
 */
public class MainFragment extends Fragment {

    MainActivity mainActivity;

    static CompressAsyncTask compressAsyncTask;

    // Main View
    ImageView homeCamera;
    ImageView homeGallery;
    ImageView homeFavourites;
    ImageView homeSettings;

    public TextView textViewOrg;

    // Listeners
    public View.OnClickListener homeCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mainActivity.checkCameraPermission();
        }
    };

    public View.OnClickListener homeGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mainActivity.checkStoragePermission(201);
        }
    };

    public View.OnClickListener homeFavouritesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mainActivity.checkStoragePermission(202);
        }
    };

    public View.OnClickListener homeSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mainActivity.setting();
        }
    };

    /**
     * Done button of the compress dialog. A content request gets its images returned. Otherwise
     * view() opens only when overwriting originals is off.
     */
    public View.OnClickListener doneCompressListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // dismiss dialog
            mainActivity.getCompressDialog().dismiss();

            if (!mainActivity.isGetContent()) {
                // only if overwrite to original file NOT selected show view
                int overwrite = MainActivity.preferences.getInt("overwrite", R.id.rb_overwrite_no);
                if (R.id.rb_overwrite_no == overwrite)
                    mainActivity.view();
            } else {
                mainActivity.returnImages(mainActivity.getContentImgs());
            }
        }
    };

    public View.OnClickListener cancelCompressListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // While running, cancel(true) may interrupt the task's thread. The dialog is not
            // dismissed in this branch.
            if (mainActivity.isCompressRunning()) {        // when running, interrupt process
                if (compressAsyncTask != null) {
                    compressAsyncTask.cancel(true);
                    // Cleared so a second tap does not cancel again. The field is static, so a
                    // recreated fragment still reaches the running task.
                    compressAsyncTask = null;
                }
                // If Get Content intent, return to calling application
                if (mainActivity.isGetContent()) {
                    mainActivity.cancelGetContent();
                }
            } else {        // when compress finished, dismiss the dialog
                // dismiss dialog
                mainActivity.getCompressDialog().dismiss();
                // if Get Content intent, return to calling application
                if (mainActivity.isGetContent()) {
                    mainActivity.cancelGetContent();
                } else {
                    int overwrite = MainActivity.preferences.getInt("overwrite", R.id.rb_overwrite_no);
                    if (R.id.rb_overwrite_no == overwrite)
                        // only if overwrite to original file NOT selected show view
                        mainActivity.view();
                }
            }
        }
    };

    private ArrayList<String> imgPath = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fr_main, container, false);

        // Main View - Home
        homeCamera = (ImageView) rootView.findViewById(R.id.homeCamera);
        homeGallery = (ImageView) rootView.findViewById(R.id.homeGallery);
        homeFavourites = (ImageView) rootView.findViewById(R.id.homeFavourites);
        homeSettings = (ImageView) rootView.findViewById(R.id.homeSettings);

        homeCamera.setOnClickListener(homeCameraListener);
        homeGallery.setOnClickListener(homeGalleryListener);
        homeFavourites.setOnClickListener(homeFavouritesListener);
        homeSettings.setOnClickListener(homeSettingsListener);

        // Scales from 0 to full size around each icon's centre over 500 ms. fillAfter keeps the
        // final size. The one instance is shared, so all four icons animate together.
        ScaleAnimation scaleIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleIn.setDuration(500);
        scaleIn.setFillAfter(true);
        homeCamera.startAnimation(scaleIn);
        homeGallery.startAnimation(scaleIn);
        homeFavourites.startAnimation(scaleIn);
        homeSettings.startAnimation(scaleIn);

        mainActivity.getActionBar().setDisplayHomeAsUpEnabled(false);
        mainActivity.getActionBar().setTitle(R.string.app_name);

        // Check if intent started compression, without selecting image to be shown
        imgPath = mainActivity.getSelectedImgPath();
       
        if (imgPath != null && imgPath.size() > 0) {
            // reset selection
            mainActivity.selectedImgPath = null;
            TextView dialogTxt = (TextView) mainActivity.getCompressDialog().findViewById(R.id.dialog_msg);
            TextView dialogFileName = (TextView) mainActivity.getCompressDialog().findViewById(R.id.dialog_filename);
            ProgressBar dialogPb = (ProgressBar) mainActivity.getCompressDialog().findViewById(R.id.dialog_pb);
            // set button listeners and show progress dialog
            Button dialogOK = (Button) mainActivity.getCompressDialog().findViewById(R.id.dialog_ok);
            Button dialogCancel = (Button) mainActivity.getCompressDialog().findViewById(R.id.dialog_cancel);
            dialogOK.setOnClickListener(doneCompressListener);
            dialogCancel.setOnClickListener(cancelCompressListener);

            mainActivity.getCompressDialog().show();
            // If it is not running, start it; otherwise the running task keeps its flag and the
            // new selection waits for a view created after the task ends.
            if (!mainActivity.isCompressRunning()) {
                // Set before the task starts, so a later onCreateView takes the else branch
                // instead of starting a second task.
                mainActivity.setCompressRunning(true);
                compressAsyncTask = new CompressAsyncTask(mainActivity, dialogFileName, dialogOK, dialogCancel, dialogPb, dialogTxt, imgPath);
                // The thread pool runs the task in parallel with other AsyncTasks instead of
                // queueing it on the default serial executor.
                compressAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mainActivity.selectedImgPath = imgPath;
            }
        }
        return rootView;
    }
}
