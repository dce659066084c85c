package org.lorrenor.photoczip.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.adapter.ImageOptimizedListAdapter;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.listener.RecyclerItemClickListener;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

/**
 * Lists the files in the app folder, zip files included, and toggles selection on tap; a non-empty
 * selection shows the MainActivity menu and prepares its share intent.
 */
public class ImageOptimizedListFragment extends Fragment {
    public static String TAG = ImageOptimizedListFragment.class.getName();
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;
    ImageOptimizedListAdapter adapter;
    /**
     * Static, so shared by every instance and kept across fragment recreation.
     */
    public static ArrayList<String> imageList = new ArrayList<>();
    /**
     * Cleared on each view creation and each refresh, so a selection never outlives the list it
     * came from.
     */
    public static ArrayList<String> selectedImgs = new ArrayList<>();
    /**
     * Selection marker visibility per row, View.VISIBLE or View.GONE, indexed by adapter position.
     * Shared with the adapter: sized in onCreateView and replaced by the adapter's on each refresh.
     */
    private static int[] isSelected;

    private Context context;  // used by selectImgs method
    /**
     * Passed to getImagesByFolder; it is never changed, so it is always true.
     */
    private boolean withZipFiles = true;  // show zipped files

    public static ImageOptimizedListFragment newInstance() {
        return new ImageOptimizedListFragment();
    }


    public ImageOptimizedListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_optimized_list, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.optimized_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // isSelected takes the adapter's new array, sized to the new list with every mark hidden.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
                // get list of imgs in folder
                ArrayList<String> optimized_imgs = Utils.getImagesByFolder(Utils.getApp_folder(),withZipFiles,true);
                isSelected = adapter.notify(optimized_imgs);
                mSwipeRefreshLayout.setRefreshing(false);
                selectedImgs.clear();
                MainActivity.clearMenu();
        });
        selectedImgs.clear();
        // Set the adapter
            context = view.getContext();
            imageList = Utils.getImagesByFolder(Utils.getApp_folder(),withZipFiles,true);
            // for each item we will have selection marker visibility
            isSelected = new int[imageList.size()];
            // All markers start hidden, matching the empty selection cleared just above.
            for (int i=0;i<imageList.size();i++) { isSelected[i] = View.GONE; }

            recyclerView = view.findViewById(R.id.optimized_recycler_view);
            adapter = new ImageOptimizedListAdapter(context,imageList,isSelected, this);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // click listener
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    String imgPath = ((TextView)view.findViewById(R.id.optimized_path)).getText().toString();
                    LogUtils.debug(TAG, imgPath);
                    // Negative positions are ignored.
                    if ( position > RecyclerView.NO_POSITION ) {
                        // first click select on / select off
                        selectImgs(view,imgPath,position);
                    }
                }
                @Override public void onItemLongClick(View view, int position) {
                    // do nothing
                }
            }));
            recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Toggles path in selectedImgs, the row highlight and isSelected[position]. Selection is
     * tracked by path, so rows with the same path share one state. Positions past the end of
     * isSelected are ignored.
     */
    public void selectImgs(View v, String path, int position) {
        if ( isSelected.length > position ) {
            // Add img to selectedImgs array if not exist, else remove it
            if (selectedImgs.contains(path)) {
                // already exists, so remove it
                selectedImgs.remove(path);
                v.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                isSelected[position] = View.GONE;
            } else {
                // not exists, so add it
                selectedImgs.add(path);
                v.setBackgroundColor(ContextCompat.getColor(context, R.color.highlight));
                isSelected[position] = View.VISIBLE;
            }
            // if any img selected show ZIP | Menu
            if (selectedImgs.size() > 0) {
                // set visibility true on the menu
                MainActivity.setMenu();
                // build intent for share menu action
                setShareIntent();
            } else {
                // set visibility false on the menu
                MainActivity.clearMenu();
            }
            LogUtils.debug(TAG, "selected imgs size: " + selectedImgs.size() );
        }
    }


    /**
     * Builds the share intent from selectedImgs and stores it in MainActivity.shareIntent. At
     * least one path must be selected; with none, uris.get(0) throws. selectImgs only calls it
     * when the selection is non-empty.
     */
    public void setShareIntent() {
        LogUtils.debug(TAG, "set share intent");
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path: selectedImgs) {
            LogUtils.debug(TAG, path);
            // using getUriForFile
            boolean isFileProvider = false;
            Uri uri = Uri.fromFile(new File(path));
            try {
                // The authority must match a provider declared in the manifest; getUriForFile
                // throws for files outside the provider's configured paths, which leads to the
                // fallback below.
                uri = FileProvider.getUriForFile(context, "org.lorrenor.photoczip.provider", new File(path));
                isFileProvider = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fall back to FileUtils when the FileProvider failed
            if (!isFileProvider ) {
                uri = FileUtils.convertFiletoUri(getContext(),path);
            }
            uris.add(uri);
        }

        Intent share_intent;
        if ( uris.size() > 1) {
            share_intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Lets the receiving app read content URIs it could not otherwise open.
            share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share_intent.setType("*/*");
            share_intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share_intent.setType(selectedImgs.get(0).toLowerCase().endsWith(".zip") ? "application/zip" : "image/*");
            share_intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        MainActivity.shareIntent = share_intent;




    }
}
