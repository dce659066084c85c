/*
 * Lists the files in the app's image folder and zip folder, newest first, and lets the user pick
 * any number of them to share or delete. Each tap adds or removes one entry in three parallel
 * lists held on MainActivity (paths, items and row views), which must stay index-aligned. After
 * every tap a share intent is rebuilt from the paths, and the action bar title and the share and
 * delete actions are updated. onCreate must run before onCreateView, because the view setup uses
 * the stored MainActivity. MainActivity calls notifyDataSetChanged and removeAllFiles to drop
 * deleted entries from the adapter.
 */
package org.lorrenor.photoczip.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.adapter.CompressedAdapter;
import org.lorrenor.photoczip.utils.Utils;

public class CompressedFragment extends Fragment {

    CompressedAdapter compressedAdapter;
    ListView compressedListView;
    ImageLoader imageLoader;
    /**
     * Created in onCreateView on the main thread, so anything posted to it runs there.
     */
    Handler handler;
    MainActivity mainActivity;

    /**
     * Toggles the tapped file in MainActivity's selection, then derives the share intent and
     * action state from how many paths remain selected.
     */
    AdapterView.OnItemClickListener compressedItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            compressedAdapter.changeSelection(view, position);
            String selectedFilePath = compressedAdapter.getItem(position).sdcardPath;
            final int selectionNUM;
            // A path is stored at most once. Tapping an already selected file deselects it instead
            // of adding a duplicate.
            if (!mainActivity.cfilePaths.contains(selectedFilePath)) {
                mainActivity.cfilePaths.add(selectedFilePath);
                mainActivity.cObjects.add(compressedAdapter.getItem(position));
                mainActivity.cViews.add(view);
            } else {
                // Removed by the path's index: a recycled row may be another view than the one added.
                int index = mainActivity.cfilePaths.indexOf(selectedFilePath);
                mainActivity.cfilePaths.remove(index);
                mainActivity.cObjects.remove(index);
                mainActivity.cViews.remove(index);
            }
            selectionNUM = mainActivity.cfilePaths.size();
            // Two or more files may mix images and zips, so the multi-send intent uses the
            // wildcard type.
            if (selectionNUM > 1) {
                ArrayList<Uri> files = new ArrayList<>();
                for (String filepath : mainActivity.cfilePaths) {
                    Uri uri = Uri.fromFile(new File(filepath));
                    files.add(uri);
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.setType("*/*");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                mainActivity.setShareIntent(intent);
                mainActivity.toggleShare(true);
                mainActivity.toggleDelete(true);
                mainActivity.toggleDeleteAll(true);
                mainActivity.getActionBar().setTitle(selectionNUM + " " + getResources().getString(R.string.string_selected));
            } else if (selectionNUM == 1) {
                // The one path left, which is not the tapped one when the tap deselected a row.
                String filePath = mainActivity.cfilePaths.get(0);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(filePath.toLowerCase().endsWith(".zip") ? "application/zip" : "image/*");
                Uri uri = Uri.fromFile(new File(filePath));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                mainActivity.setShareIntent(intent);
                mainActivity.toggleShare(true);
                mainActivity.toggleDelete(true);
                mainActivity.toggleDeleteAll(true);
                mainActivity.getActionBar().setTitle(selectionNUM + " " + getResources().getString(R.string.string_selected));
            } else {
                mainActivity.toggleShare(false);
                mainActivity.toggleDelete(false);
                mainActivity.toggleDeleteAll(false);
                mainActivity.getActionBar().setTitle(R.string.string_title_compressed);
                mainActivity.cfilePaths.clear();
                mainActivity.cObjects.clear();
                mainActivity.cViews.clear();
            }
        }
    };


    /**
     * ImageLoader.getInstance() is a process-wide singleton. It is destroyed first because
     * Universal Image Loader ignores init() on an instance that is already initialised, and the
     * new configuration would not apply. Bitmaps are decoded as RGB_565, two bytes per pixel, and
     * cached on disk only.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());
        ImageLoaderConfiguration config = builder.build();

        imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by MainActivity, or this cast throws ClassCastException.
        this.mainActivity = ((MainActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fr_compressed, container, false);
        mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getActionBar().setTitle(R.string.string_title_compressed);
        initImageLoader();
        handler = new Handler();
        // The adapter is given this fragment along with the loader that initImageLoader just set
        // up.
        compressedAdapter = new CompressedAdapter(getActivity().getApplicationContext(), imageLoader, this);
        compressedListView = (ListView) rootView.findViewById(R.id.compressed_listview);
        compressedListView.setAdapter(compressedAdapter);
        compressedListView.setOnItemClickListener(compressedItemClickListener);
        // handler was created on the main thread, so the posted Runnable, including the folder
        // scan, runs there rather than on this thread. Nothing is posted to this thread's own
        // looper, so it is quit before the loop starts and the thread ends.
        Thread add = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        compressedAdapter.addAll(getGalleryPhotos());
                    }
                });
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        };
        add.start();
        return rootView;
    }
    /**
     * Forwards the rows and items the caller deleted to the adapter, which removes them.
     */
    public void notifyDataSetChanged(ArrayList<View> views, ArrayList<CompressedItem> objects) {
        compressedAdapter.deleteItems(views, objects);
    }

    /**
     * Empties the list and has the adapter clear its cache.
     */
    public void removeAllFiles() {compressedAdapter.clear(); compressedAdapter.clearCache();}

    /**
     * Builds a list entry from file metadata. The size is in whole kilobytes by integer division,
     * so 1500 bytes gives 1 and anything under 1024 bytes gives 0.
     */
    private CompressedItem getItem(File f) {
        CompressedItem item = new CompressedItem();
        item.sdcardPath = f.getAbsolutePath();
        item.fileName = f.getName();
        item.fileDate = new Date(f.lastModified());
        item.fileSize = f.length() / 1024;
        return item;
    }

    /**
     * Each folder is sorted oldest first and zips are appended after images, then the whole list
     * is reversed. For example, images A(t1) and B(t2) and zip Z(t3) give [A,B,Z], which becomes
     * [Z,B,A]. The result is zips newest first, then images newest first, not one merged date
     * order.
     */
    private ArrayList<CompressedItem> getGalleryPhotos() {
        ArrayList<CompressedItem> galleryList = new ArrayList<>();
        try {
            // For image collection
            File file = new File(Utils.getApp_folder());
            File[] allFiles = file.listFiles();
            // If the image folder does not exist, listFiles returns null and sorting throws. The
            // catch below then skips the zip folder too, and an empty list is returned.
            Arrays.sort(allFiles, new Comparator<File>() {
                public int compare(File object1, File object2) {
                    return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
                }
            });

            for (File imgFile : allFiles) {
                // Subdirectories are skipped; only plain files are listed.
                if (imgFile.isFile()) {
                    galleryList.add(getItem(imgFile));
                }
            }
            // For zip collection
            file = new File(Utils.getApp_zip_folder());
            allFiles = file.listFiles();
            if (allFiles != null) {
                Arrays.sort(allFiles, new Comparator<File>() {
                    public int compare(File object1, File object2) {
                        return Long.valueOf(object1.lastModified()).compareTo(object2.lastModified());
                    }
                });
                for (File zipFile : allFiles) {
                    if (zipFile.isFile()) {
                        galleryList.add(getItem(zipFile));
                    }
                }
            }
        } catch (Exception ignored) {}
        Collections.reverse(galleryList);
        return galleryList;
    }

}
