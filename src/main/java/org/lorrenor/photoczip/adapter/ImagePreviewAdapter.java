/*
 * Pages through image paths full screen, each page a SubsamplingScaleImageView with buttons to
 * rotate either way, flip horizontally, or toggle details. Rotating and flipping change only the
 * view and record a pending edit in fields shared by all pages: the path, the angle and the
 * horizontal scale. The done button hands those to RotateAsync on the thread pool, and reset
 * clears them and restores the view. A two-finger twist past 15 degrees, reported through
 * OnRotation, rotates like the buttons. Since there is a single pending edit, a rotate or flip on
 * any page overwrites the recorded path.
 */
package org.lorrenor.photoczip.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.async.RotateAsync;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.image.RotationGestureDetector;
import org.lorrenor.photoczip.utils.LogUtils;

public class ImagePreviewAdapter extends PagerAdapter implements RotationGestureDetector.OnRotationGestureListener {

    public static final String TAG = ImagePreviewAdapter.class.getName();
    private ArrayList<String> images;
    /**
     * One detector for all pages; each instantiateItem of a non-zip page replaces it, and the
     * touch listener stores the touched page's view and path on it for OnRotation to read back.
     */
    private RotationGestureDetector mRotationDetector;
    /**
     * Pending angle in degrees as applied to the view by rotate; 0 means no rotation is pending.
     */
    private int currentOrientation = 0;
    private String currentImgPath = null;
    /**
     * Horizontal scale of the pending flip, -1 when flipped and 1 otherwise, passed to RotateAsync
     * as its x scale.
     */
    private float sx = 1.0f;

    public ImagePreviewAdapter(ArrayList<String> images) {
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.image_fullscreen_preview_item, container, false);

        Context context = view.getContext();
        final String imgPath = images.get(position);
        LinearLayout menuLayout = view.findViewById(R.id.image_menu_layout);
        // Raised above the image so the menu stays visible and tappable over the preview.
        menuLayout.bringToFront();

        ImageView rotateLeft = view.findViewById(R.id.image_rotate_left);
        ImageView rotateRight = view.findViewById(R.id.image_rotate_right);
        ImageView flip = view.findViewById(R.id.image_flip);
        ImageView tune = view.findViewById(R.id.image_tune);

        rotateLeft.setOnClickListener(v -> {
            LogUtils.debug(TAG, imgPath);
            // rotate adds the degrees and wraps at 360, so 270 turns a quarter one way and 90 a
            // quarter the other.
            rotate(view, imgPath, 270);
        });

        rotateRight.setOnClickListener(v -> {
            LogUtils.debug(TAG, imgPath);
            rotate(view, imgPath, 90);
        });

        flip.setOnClickListener(v -> {
            LogUtils.debug(TAG, imgPath);
            flip(view, imgPath);
        });

        tune.setOnClickListener(v -> ImageUtil.toggleDetails(context, imgPath));

        // A new view of the page with the pending rotation or flip shows it undone, so that is
        // dropped; one made on another page stays for that page's done button.
        if (imgPath.equals(currentImgPath)) {
            clearValues();  // reset the current img that is rotated
        }

        // Zip entries get only the menu: no image is loaded, and neither the gesture nor the done
        // and reset buttons are wired.
        if(!imgPath.toLowerCase().endsWith(".zip")) {
            mRotationDetector = new RotationGestureDetector(this);

            Button rotatebutton = view.findViewById(R.id.image_rotate_done);
            Button rotateReset = view.findViewById(R.id.image_rotate_reset);
            rotatebutton.setOnClickListener(v -> doImgRotate(view) );
            rotateReset.setOnClickListener(v -> resetRotate(view));

            SubsamplingScaleImageView imgPreview = view.findViewById(R.id.image_preview);

            // Returning false lets the image view still handle the touch for panning and zooming;
            // detector exceptions are only printed.
            imgPreview.setOnTouchListener((v, event) -> {
                try {
                    mRotationDetector.onTouchEvent(event);
                    mRotationDetector.setView(view);
                    mRotationDetector.setImgPath(imgPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            });

            // Starts from the file's EXIF orientation, so the first rotate adds to that angle.
            imgPreview.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
            imgPreview.setImage(ImageSource.uri(imgPath));
        }

        // add inflated layout to view group and return it
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page view itself is the key object returned by instantiateItem and removed in
        // destroyItem.
        return view == object;
    }


    private void flip(View view, String imgPath) {

        currentImgPath = imgPath;   // set img path
        SubsamplingScaleImageView imgPreview = view.findViewById(R.id.image_preview);
        Button done = view.findViewById(R.id.image_rotate_done);
        Button reset = view.findViewById(R.id.image_rotate_reset);

        // horizontal flip
        if(imgPreview.getScaleX() > 0.0f) {
            imgPreview.setScaleX(-1.0f);
        } else {
            imgPreview.setScaleX(1.0f);
        }

        // show / hide the done button when image is flipped
        if(imgPreview.getScaleX() < 0.0f) {
            done.setVisibility(View.VISIBLE);
            reset.setVisibility(View.VISIBLE);
            // sx follows the view's state so doImgRotate can tell a flip is pending.
            sx = -1.0f;
        } else {
            done.setVisibility(View.GONE);
            reset.setVisibility(View.GONE);
            sx = 1.0f;
        }
    }

    private void rotate(View view, String imgPath, int degree) {

        SubsamplingScaleImageView imgPreview = view.findViewById(R.id.image_preview);
        LinearLayout menuLayout = view.findViewById(R.id.image_menu_layout);
        Button done = view.findViewById(R.id.image_rotate_done);
        Button reset = view.findViewById(R.id.image_rotate_reset);

        int angle = 0;
        // If reading the applied orientation throws, the angle counts as 0.
        try {
            angle = imgPreview.getAppliedOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: an applied 270 plus 90 gives 360 % 360 = 0, which hides done and reset as if
        // nothing were pending.
        int totalAngle = (angle + degree) % 360;
        imgPreview.setOrientation(totalAngle);
        currentOrientation = totalAngle;
        currentImgPath = imgPath;   // set img path
        LogUtils.debug(TAG, "current orientation:"+currentOrientation);

        if(currentOrientation != 0) {
            done.setVisibility(View.VISIBLE);
            reset.setVisibility(View.VISIBLE);
        } else {
            done.setVisibility(View.GONE);
            reset.setVisibility(View.GONE);
        }

        menuLayout.bringToFront();
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {

        try {
            float angle = rotationDetector.getAngle();
            String imgPath = rotationDetector.getImgPath();
            LogUtils.debug(TAG, " Rotation: " + angle);

            View view = rotationDetector.getView();

            // Twists within ±15 degrees do nothing; each callback past the threshold turns another
            // quarter.
            if (angle > 15f) {
                rotate(view, imgPath, 270); //rotate left
            }

            if (angle < -15f) {
                rotate(view, imgPath, 90);  // rotate right
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doImgRotate(View view) {

        try {
            hideButtons(view);

            // A task starts when a rotation is recorded for a path or a flip is pending;
            // clearValues then drops the pending state either way.
            if((currentImgPath != null && currentOrientation != 0) || sx < 0.0f) {
                LogUtils.debug(TAG, "doImgRotate : " + currentImgPath + " - " + currentOrientation);
                RotateAsync rotate = new RotateAsync(view.getContext(), currentImgPath, currentOrientation, sx, 1.0f);
                rotate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            clearValues();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void hideButtons(View view) {
        Button done = view.findViewById(R.id.image_rotate_done);
        Button reset = view.findViewById(R.id.image_rotate_reset);
        done.setVisibility(View.GONE);
        reset.setVisibility(View.GONE);
    }

    private void resetRotate(View view) {

        try {

            clearValues();
            hideButtons(view);
            SubsamplingScaleImageView imgPreview = view.findViewById(R.id.image_preview);
            // Returns to ORIENTATION_0, not to the EXIF orientation set when the page loaded.
            imgPreview.setOrientation(SubsamplingScaleImageView.ORIENTATION_0);
            imgPreview.setScaleX(1.0f);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back to nothing pending: no path, angle 0, no flip; the view itself is not touched here.
     */
    private void clearValues() {

        currentImgPath = null;
        currentOrientation = 0;
        sx = 1.0f;
    }
}
