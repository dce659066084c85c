/*
 * Shows one image, whose path comes from the "imagePath" argument, in a zoomable subsampling view,
 * and hides the system bars while the fragment exists. onCreate enters fullscreen, onDestroy
 * leaves it, and tapping the image switches between the two. The zoom and pan state is saved in
 * onSaveInstanceState and given back to the view in onCreateView, so a recreated fragment reopens
 * at the same position.
 */
package org.lorrenor.photoczip.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;

/**
 * Fragment to show full image in ImageView.
 */
public class ImageViewFragment extends Fragment {

    public static final String TAG = ImageViewFragment.class.getName();
    /**
     * Bundle key for the serialized zoom and pan state; onSaveInstanceState and onCreateView must
     * use the same key.
     */
    private static final String BUNDLE_STATE = "ImageViewState";

    MainActivity mainActivity;

    SubsamplingScaleImageView imageView;
    ImageViewState imageViewState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();

        setHasOptionsMenu(true);

        // Runs in onCreate, once the fragment is attached, so getActivity() already returns the
        // host activity.
        setFullscreen();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The flags live on the activity window's decor view, so they would outlast this fragment
        // if they were not reset here.
        exitFullscreen(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fr_image_view, container, false);

        Bundle bundle = getArguments();
        // Without arguments the empty layout is returned, no image is loaded and the imageView
        // field stays unset.
        if (bundle != null) {

            String path = bundle.getString("imagePath");
            mainActivity.setImgToShow(path);

            mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            mainActivity.getActionBar().setTitle(R.string.descr_image);

            imageViewState = null;
            // The saved state is used only on recreation; on a first show null is passed instead.
            if (savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_STATE)) {
                imageViewState = (ImageViewState) savedInstanceState.getSerializable(BUNDLE_STATE);
            }
            imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFullScreen(getActivity());
                }
            });
            // Takes the image's rotation from its EXIF data.
            imageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            imageView.setImage(ImageSource.uri(path), imageViewState);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View rootView = getView();
        if (rootView != null){
            // The view is looked up again here rather than read from the field, which is set only
            // when arguments were present.
            imageView = (SubsamplingScaleImageView) rootView.findViewById(R.id.imageView);
            ImageViewState state = imageView.getState();
            // Skipped when the view reports no state, so no null value is put in the bundle.
            if (state != null) {
                outState.putSerializable(BUNDLE_STATE, imageView.getState());
            }
        }
    }
 
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Relies on the host's menu containing this item; findItem gives null otherwise.
        menu.findItem(R.id.menu_img_details).setVisible(true);

        super.onPrepareOptionsMenu(menu);
    }

    //--------------------
    // Full Screen
    //--------------------

    public void toggleFullScreen(Activity activity) {
        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Fullscreen is entered only when no UI flag is set at all; any other value, such as the
        // immersive flags set below, leads to exit.
        if (uiVisibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            setFullscreen(activity);
        } else {
            exitFullscreen(activity);
        }
    }

    public void setFullscreen() {
        setFullscreen(getActivity());
    }

    public void setFullscreen(Activity activity) {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        // From KitKat on, the navigation bar is hidden too and sticky immersive mode is used;
        // earlier versions hide only the status bar.
        if (isImmersiveAvailable()) {
            flags = flags
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(flags);
    }

    public static boolean isImmersiveAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return true;
        }
        return false;
    }

    public void exitFullscreen(Activity activity) {
        // Clears every UI flag, which the next toggle reads as the visible state.
        activity.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
