/*
 * Shows the images of one folder in a three-column grid, lets the user tick images, and compresses
 * the ticked ones. onCreate reads the folder path from the intent extras, binds an
 * ImageGridAdapter to the shared static imgList, and starts an ImageGridAsync load. The sort menu
 * items start further ImageGridAsync runs, each with a mode number and a direction. A tap toggles
 * the cell's look and the path's membership in the static selectedImg list. The OK button goes
 * through Utils.showQuickSetting to startCompressImgs, which runs CompressAsync under a dialog and
 * sets MainActivity flags before finishing.
 */
package org.lorrenor.photoczip.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Map;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.adapter.ImageGridAdapter;
import org.lorrenor.photoczip.async.CompressAsync;
import org.lorrenor.photoczip.async.ImageGridAsync;
import org.lorrenor.photoczip.listener.RecyclerItemClickListener;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class ImageGridActivity extends AppCompatActivity {

    public static String TAG = "org.lorrenor.photoczip.activity.ImageGridActivity";

    /**
     * The same list object is given to ImageGridAdapter, and selectAll copies all of its entries
     * into selectedImg.
     */
    public static ArrayList<String> imgList = new ArrayList<>();
    /**
     * Paths of ticked images in tap order. A path is removed when its cell is unticked, and it is
     * read by CompressAsync and by the dialog's OK handler.
     */
    public static ArrayList<String> selectedImg = new ArrayList<>();

    /**
     * One entry per grid position, storing the tick's visibility: View.GONE (not selected) or
     * View.VISIBLE (selected). It is not allocated here and must cover every clicked position.
     */
    public static int[] isSelected;

    /**
     * Assigned in onCreateOptionsMenu. selectAll and clearAll dereference it, so they must only
     * run after the menu has been created.
     */
    public static Menu mMenu;

    private RecyclerView recyclerView;
    private static String currentFolder; //current folder the user is in
    private static CompressAsync compressAsync; //compression task
    private ImageGridAsync imageGridAsync; //image to grid task
    private ProgressBar loading;

    /**
     * Each flag is flipped before its sort runs, so the new value is the direction passed. Date
     * starts true to match the initial load (mode 0, ascending), so the first date tap sends false
     * (descending). Size and name start false, so their first tap sends true.
     */
    private boolean fg_sortByDate = true;
    private boolean fg_sortByName = false;
    private boolean fg_sortBySize = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagegrid);
        Context context = getApplicationContext();

        Bundle bundle = getIntent().getExtras();


        // Without extras, only the layout is shown: no grid, listeners or loading task are set up.
        if(bundle!= null){
            //get current folder path
            currentFolder = bundle.getString("folderPath");
            LogUtils.debug(TAG,"folderPath: " + currentFolder);


            LogUtils.debug(TAG,"total img:  " + imgList.size());

            // Any exception while building the title is swallowed, and the activity keeps its
            // default title.
            try {
                if (currentFolder != null) {
                    // Takes the text after the last slash, e.g. "/sdcard/DCIM/Camera" gives
                    // "Camera". With no slash, lastIndexOf returns -1, so the substring starts at
                    // 0 and the whole path is used.
                    String title = currentFolder.substring(currentFolder.lastIndexOf("/")+1);
                    setTitle(title);
                }
            } catch (Exception e) {
                //do nothing
            }

            //clear from last time selection
            selectedImg.clear();

                //setup grid recyclerview
                recyclerView = findViewById(R.id.img_grid_recycler_view);
                loading = findViewById(R.id.progressBar_loading);
                recyclerView.setHasFixedSize(true);

                // Three columns, vertical.
                StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(staggeredGridLayoutManager);

                ImageGridAdapter imageGridAdapter = new ImageGridAdapter(this,imgList);
                recyclerView.setAdapter(imageGridAdapter);

                // Both callbacks receive the tapped cell view and its adapter position.
                recyclerView.addOnItemTouchListener( new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        ImageView imageView_img = view.findViewById(R.id.img_grid_thumbnail);
                        ImageView imageView_tick = view.findViewById(R.id.img_grid_tick);
                        TextView textView_img_path = view.findViewById(R.id.img_grid_path);

                        LogUtils.debug(TAG,"position: " + position);
                        LogUtils.debug(TAG, "imgList size - " + imgList.size());
                        LogUtils.debug(TAG, "isSelected length - " + isSelected.length);

                        // The path comes from the cell's path TextView, so the adapter must have
                        // written each image's path there for selection to work.
                        String img_path = textView_img_path.getText().toString();
                        // Negative positions are ignored, so taps that do not resolve to an item
                        // change nothing.
                        if(position > -1) {
                            try {
                                //check current view state
                                LogUtils.debug(TAG, "view isSelected - " + view.isSelected());
                                // The view's own selected flag decides the toggle, not
                                // isSelected[position], so the two must stay in step.
                                if (view.isSelected()) {
                                    // Multiplying by white leaves the thumbnail colours unchanged,
                                    // which undoes the grey multiply applied when the cell is
                                    // ticked.
                                    imageView_img.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                    view.setSelected(false);
                                    imageView_tick.setVisibility(View.GONE);
                                    isSelected[position] = View.GONE;
                                    // ArrayList.remove(Object) drops only the first equal string,
                                    // so each tap removes one occurrence.
                                    selectedImg.remove(img_path);
                                    LogUtils.debug(TAG, "view set Selected - false ");
                                } else {
                                    imageView_img.setColorFilter(0xFFB1B1B1, PorterDuff.Mode.MULTIPLY);
                                    view.setSelected(true);
                                    imageView_tick.setVisibility(View.VISIBLE);
                                    isSelected[position] = View.VISIBLE;
                                    selectedImg.add(img_path);
                                    LogUtils.debug(TAG, "view set Selected - true ");
                                }
                            } catch(Exception e) {
                                // Errors such as an index outside isSelected are logged here and
                                // not rethrown, so a failed tap does not close the activity.
                                LogUtils.debug(TAG, e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));


            //bottom buttons
            final Button button_ok = findViewById(R.id.grid_compress_ok);
            // Logs each selected path, then passes startCompressImgs to Utils.showQuickSetting as
            // the callback that receives the settings map.
            button_ok.setOnClickListener(view -> {
                for(int i=0; i < selectedImg.size(); i++) LogUtils.debug(TAG, selectedImg.get(i));
                Utils.showQuickSetting(this, this::startCompressImgs);
            });

            Button button_cancel = findViewById(R.id.grid_compress_cancel);
            button_cancel.setOnClickListener(view -> {
                finish();
            });


            // The first load uses mode 0 and ascending, the same arguments sortByDate(true)
            // passes.
            imageGridAsync = new ImageGridAsync(imageGridAdapter, currentFolder, loading, 0, true);
            imageGridAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_grid, menu);
        mMenu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Each handled item returns true to consume the event. Unknown items fall through to the
        // superclass.
        if (id == R.id.menu_clear_all) {
            clearAll();
            return true;
        }
        else if (id == R.id.menu_select_all) {
            selectAll();
            return true;
        }
        else if (id == R.id.submenu_sort_by_size) {
            fg_sortBySize = !fg_sortBySize;
            sortBySize(fg_sortBySize);
            return true;
        }
        else if (id == R.id.submenu_sort_by_date) {
            fg_sortByDate = !fg_sortByDate;
            sortByDate(fg_sortByDate);
            return true;
        }
        else if (id == R.id.submenu_sort_by_name) {
            fg_sortByName = !fg_sortByName;
            sortByName(fg_sortByName);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectAll() {
        LogUtils.debug(TAG, "select all");
        // The clear-all item becomes visible once anything is selected this way, and clearAll
        // hides it again.
        mMenu.findItem(R.id.menu_clear_all).setVisible(true);
        // Clearing first keeps earlier taps from leaving duplicates when every path is added.
        selectedImg.clear();
        selectedImg.addAll(imgList);
        ImageGridAdapter imageGridAdapter = (ImageGridAdapter) recyclerView.getAdapter();
        // The adapter is asked to mark every cell as selected. The null check covers a
        // RecyclerView with no adapter set.
        if(imageGridAdapter != null) imageGridAdapter.selectAll();
    }

    private void clearAll() {
        LogUtils.debug(TAG, "clear all");
        mMenu.findItem(R.id.menu_clear_all).setVisible(false);
        selectedImg.clear();
        ImageGridAdapter imageGridAdapter = (ImageGridAdapter) recyclerView.getAdapter();
        if(imageGridAdapter != null) imageGridAdapter.clearAll();
    }

    private void sortBySize(boolean isAscending) {
        LogUtils.debug(TAG, "Sort by size");
            ImageGridAdapter imageGridAdapter = (ImageGridAdapter) recyclerView.getAdapter();
            // Each sort starts a fresh ImageGridAsync with mode 1 and stores it in the field,
            // reusing the adapter, folder and loading bar from onCreate.
            imageGridAsync = new ImageGridAsync(imageGridAdapter, currentFolder, loading, 1, isAscending);
            imageGridAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void sortByDate(boolean isAscending) {
        LogUtils.debug(TAG, "Sort by date");
            ImageGridAdapter imageGridAdapter = (ImageGridAdapter) recyclerView.getAdapter();
            // Mode 0, the same mode used for the initial load.
            imageGridAsync = new ImageGridAsync(imageGridAdapter, currentFolder, loading, 0, isAscending);
            imageGridAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void sortByName(boolean isAscending) {
        LogUtils.debug(TAG, "Sort by name");
            ImageGridAdapter imageGridAdapter = (ImageGridAdapter) recyclerView.getAdapter();
            // Mode 2, used only by the name sort.
            imageGridAsync = new ImageGridAsync(imageGridAdapter, currentFolder, loading, 2, isAscending);
            imageGridAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when no image is selected. params is passed unchanged to CompressAsync.
     */
    private void startCompressImgs(Map<String, Integer> params) {
        try {
            // A null or empty selection skips everything, so no dialog appears and no task starts.
            if(selectedImg != null && selectedImg.size() > 0){

                final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
                dialog.setContentView(R.layout.dialog_compress);
                // Taps outside the dialog do not close it, so only its OK and Cancel buttons end
                // the flow, and both finish the activity.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(getResources().getString(R.string.string_compression_progress));

                Button button_ok = dialog.findViewById(R.id.dialog_ok);
                Button button_cancel = dialog.findViewById(R.id.dialog_cancel);

                button_ok.setOnClickListener(v -> {
                    dialog.dismiss();

                    //if user press ok directly -> store current changes to optimizedImgs tab + compressed only
                    if(MainActivity.getContent) {
                        MainActivity.getContentStatus = true;
                        MainActivity.contentImgs.addAll(selectedImg);
                    } else {
                        MainActivity.toOptimizedTab = true;
                    }

                    finish();

                });

                button_cancel.setOnClickListener(v -> {
                    //cancel compression if it is not finished yet
                    if(compressAsync != null) {
                        // cancel(true) lets AsyncTask interrupt the worker thread. Clearing the
                        // static field then makes a later cancel skip this step.
                        compressAsync.cancel(true);
                        compressAsync = null;
                    }

                    //if user press cancel -> don't store changes to optimizedImgs tab
                    MainActivity.toOptimizedTab = false;

                    dialog.dismiss();
                    finish();
                });

                // The dialog is shown before the task starts, and the same dialog is passed to
                // CompressAsync.
                dialog.show();

                //start compression process
                compressAsync = new CompressAsync(getApplicationContext(), dialog, selectedImg, params);
                compressAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        } catch (Exception e) {
            // Any failure while building the dialog or starting the task is only printed, and the
            // activity stays open.
            e.printStackTrace();
        }
    }
}
