/*
 * Loads the image list of one folder in the background, in an order chosen by sortBy and reversed,
 * and hands it to the grid. onPreExecute shows the loading bar and doInBackground picks the
 * listing. onPostExecute hides the bar, stores the list and a matching selection array in static
 * fields of ImageGridActivity, and passes the list to the adapter.
 */
package org.lorrenor.photoczip.async;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.adapter.ImageGridAdapter;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class ImageGridAsync extends AsyncTask<Object, Object, Object> {

    public static final String TAG = ImageGridAsync.class.getName();
    private ImageGridAdapter adapter;
    private String folder;
    private ProgressBar loading;
    private int sortBy;
    private boolean reversed;

    public ImageGridAsync(ImageGridAdapter adapter, String folder, ProgressBar loading, int sortBy, boolean reversed) {
        this.folder = folder;
        this.adapter = adapter;
        this.loading = loading;
        this.sortBy = sortBy;
        this.reversed = reversed;
    }

    @Override
    protected void onPreExecute() {
        // Shows Progress Bar
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object doInBackground(Object[] param) {
        Object result = new Object();
        // 0 picks Utils.getImagesByFolder, 1 the by-size listing and 2 the by-name listing;
        // reversed is passed to each.
        switch (sortBy) {
            case 0:
                result = Utils.getImagesByFolder(folder, false, reversed);
                break;
            case 1:
                result = Utils.getImagesByFolderBySize(folder, false, reversed);
                break;
            case 2:
                result = Utils.getImagesByFolderByName(folder, false, reversed);
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Dismiss Progress Bar
        loading.setVisibility(View.GONE);
        //images list
        ImageGridActivity.imgList =  (ArrayList) result;
        //check selected photo
        ImageGridActivity.isSelected = new int[ImageGridActivity.imgList.size()];
        // One slot per image, each set to View.GONE, so a fresh load starts with nothing marked
        // selected; imgList and isSelected must stay the same length.
        Arrays.fill(ImageGridActivity.isSelected , View.GONE);
        LogUtils.debug(TAG, "imgList: " + String.valueOf(ImageGridActivity.imgList.size()));
        adapter.setNewList(ImageGridActivity.imgList);
    }

}
