/*
 * Full-screen dialog that pages through images. newInstance returns a fragment with no arguments,
 * so the caller must set a bundle holding "images" (a serializable ArrayList of paths) and
 * "position" before it is shown; without it, requireArguments throws in onCreateView. The style is
 * set in onCreate so that it applies before the dialog is built.
 */
package org.lorrenor.photoczip.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.adapter.ImagePreviewAdapter;

/**
 * Full screen pager over the "images" argument, opened at "position".
 */
public class ImagePreviewFragment extends DialogFragment {

    public static String TAG = ImagePreviewFragment.class.getName();

    public static ImagePreviewFragment newInstance() {
        return new ImagePreviewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_fullscreen_preview, container, false);
        Bundle bundle = requireArguments();
        // The cast is unchecked, so the stored value must really be an ArrayList of String paths.
        ArrayList<String> images = (ArrayList<String>) bundle.getSerializable("images");
        ViewPager viewPager = view.findViewById(R.id.preview_container);
        viewPager.setAdapter(new ImagePreviewAdapter(images));
        // getInt gives 0 when "position" is absent; false jumps straight to the page without a
        // scroll animation.
        viewPager.setCurrentItem(bundle.getInt("position"), false);
        return view;
    }
}
