/*
 * Shows an animated GIF from the "imagePath" argument and switches the window in and out of full
 * screen. Full screen is entered when the fragment is created and left when it is destroyed. A tap
 * on the image toggles between the two by reading the decor view's current system UI flags. The
 * path is also handed to MainActivity, and the image-details menu item is made visible.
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

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ImageGIFViewFragment extends Fragment {
    public static final String TAG = ImageViewFragment.class.getName();
    GifImageView gifImageView;
    MainActivity mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainActivity = ((MainActivity) getActivity());
        setHasOptionsMenu(true);
        // getActivity() is already attached when onCreate runs, so the window can be switched
        // here, before any view exists.
        setFullscreen();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        exitFullscreen(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_image_view_gif, container, false);
        Bundle bundle = getArguments();
        // Without arguments, the inflated layout is returned with no image in it.
        if (bundle != null) {
            try {
                String sourcePath = bundle.getString("imagePath");
                mainActivity.setImgToShow(sourcePath);
                mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
                mainActivity.getActionBar().setTitle(R.string.descr_image);
                // GifDrawable throws IOException when the path cannot be read or decoded. The
                // catch prints the stack trace and returns the layout without an image, but
                // setImgToShow has already run by then.
                GifDrawable gifFromPath = new GifDrawable(sourcePath);
                gifImageView = (GifImageView) rootView.findViewById(R.id.gifImageView);
                gifImageView.setImageDrawable(gifFromPath);
                gifImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullScreen(getActivity());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_img_details).setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the exact SYSTEM_UI_FLAG_VISIBLE value (zero) counts as normal mode. Any other
     * combination of flags is treated as full screen and is reset to visible.
     */
    public void toggleFullScreen(Activity activity){
        int visibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        if(visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            setFullscreen(activity);
        } else {
            exitFullscreen(activity);
        }
    }

    public void setFullscreen(){
        setFullscreen(getActivity());
    }

    public void setFullscreen(Activity activity){
        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if(isImmersiveAvailable()){
            // From KitKat on, sticky immersive mode also hides the navigation bar while keeping
            // the layout stable.
            visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public static boolean isImmersiveAvailable(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public void exitFullscreen(Activity activity){
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
