/*
 * Shows the images of the folder named by the "FOLDER_PATH" argument in a grid, so the user can
 * tick images, select or clear all, and send the ticked paths to MainActivity for compression.
 * Selection state lives in static fields shared by every instance: the path list, an int array of
 * View.GONE or View.VISIBLE per position, and the list of selected paths. onCreateView rebuilds
 * all three. The adapter holds the same list and array objects, so changes made here appear after
 * notifyDataSetChanged. Every selection change is also reported to MainActivity through
 * setGridFiles, the title and the menu toggles.
 */
package org.lorrenor.photoczip.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.utils.Utils;

public class ImageGridFragment extends AbsListViewBaseFragment {

    public static final int INDEX = 1;
    private static ArrayList<String> imgList = new ArrayList<>();
    private static ArrayList<String> selectedImg = new ArrayList<>();
    /**
     * Index-aligned with imgList. Each value is used directly as the tick icon's visibility, and
     * its length is fixed when the view is created.
     */
    private static int[] isSelected = null;
    private static ImageGridAdapter gridAdapter = null;
    MainActivity mainActivity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
        if (menu != null) {
            menu.findItem(R.id.menu_grid_selectAll).setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = ((MainActivity) getActivity());
        mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getActionBar().setTitle(R.string.string_title_gallery);
        // Arguments must be present and hold "FOLDER_PATH", otherwise this line throws
        // NullPointerException.
        imgList = Utils.getImagesByFolder(getArguments().getString("FOLDER_PATH"));
        isSelected = new int[imgList.size()];
        for (int i = 0; i < imgList.size(); i++) {isSelected[i] = View.GONE;}
        View rootView = inflater.inflate(R.layout.fr_image_grid, container, false);
        listView = (GridView) rootView.findViewById(R.id.grid);
        gridAdapter = new ImageGridAdapter(getActivity(), imgList, isSelected);
        ((GridView) listView).setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();
        Button grid_ok = (Button) rootView.findViewById(R.id.grid_ok);
        Button grid_cancel = (Button) rootView.findViewById(R.id.grid_cancel);
        // selectedImg is static, so picks from an earlier grid would otherwise carry over.
        selectedImg.clear();

        grid_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the selectedImg list object itself, not a copy.
                mainActivity.multi_compress(selectedImg);
            }
        });
        grid_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.home();
            }
        });
        ((GridView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tick on the tapped cell is updated directly rather than through a full
                // adapter refresh. remove(link) drops the first path equal to the tapped one.
                ImageView tick = ((ViewHolder) view.getTag()).tick;
                TextView fileSize = ((ViewHolder) view.getTag()).fileSize;
                String link = gridAdapter.getImgLink(position);
                if (isSelected[position] == View.GONE) {
                    isSelected[position] = View.VISIBLE;
                    selectedImg.add(link);
                } else {
                    isSelected[position] = View.GONE;
                    selectedImg.remove(link);
                }
                mainActivity.setGridFiles(selectedImg);
                if (selectedImg.size() > 0) {
                    mainActivity.getActionBar().setTitle(selectedImg.size() + " " + getResources().getString(R.string.string_selected));
                    mainActivity.toggleGridDelete(true);
                } else {
                    mainActivity.getActionBar().setTitle(R.string.string_title_gallery);
                    mainActivity.toggleGridDelete(false);
                }
                tick.setVisibility(isSelected[position]);
            }
        });
        return rootView;
    }

    /**
     * Removes the deleted paths and clears every selection. isSelected is not resized, so after 2
     * of 5 images are deleted the list holds 3 paths. Only indices 0 to 2 are reset, and the
     * adapter reads only those.
     */
    public void notifyDataSetChanged(ArrayList<String> updatedList) {
        imgList.removeAll(updatedList);
        selectedImg.clear();
        for (int i = 0; i < imgList.size(); i++) {isSelected[i] = View.GONE;}
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every image, rebuilds selectedImg from the full list so no path appears twice, and
     * swaps select-all for clear-all in the menu.
     */
    public void selectAll() {
        selectedImg.clear();
        for (int i = 0; i < imgList.size(); i++) {
            isSelected[i] = View.VISIBLE;
            selectedImg.add(imgList.get(i));
        }
        mainActivity.setGridFiles(selectedImg);
        mainActivity.getActionBar().setTitle(selectedImg.size() + " " + getResources().getString(R.string.string_selected));
        mainActivity.toggleGridDelete(true);
        mainActivity.toggleGridClearAll(true);
        mainActivity.toggleGridSelectAll(false);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Undoes selectAll: unticks every image, reports an empty selection and restores the default
     * title and menu actions.
     */
    public void clearAll() {
        selectedImg.clear();
        for (int i = 0; i < imgList.size(); i++) {isSelected[i] = View.GONE;}
        mainActivity.setGridFiles(selectedImg);
        mainActivity.getActionBar().setTitle(R.string.string_title_gallery);
        mainActivity.toggleGridDelete(false);
        mainActivity.toggleGridClearAll(false);
        mainActivity.toggleGridSelectAll(true);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Caches a cell's child views in the view tag. link is the path the cell was last bound to.
     */
    public static class ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        ImageView tick;
        TextView fileSize;
        String link;
    }

    /**
     * Keeps references to the fragment's list and array, not copies, so changes made by the
     * fragment appear here on the next refresh.
     */
    public class ImageGridAdapter extends BaseAdapter {
        private ArrayList<String> imgs = new ArrayList<>();
        private int[] selected = null;
        private LayoutInflater inflater;
        private DisplayImageOptions options;

        public ImageGridAdapter(Context context, ArrayList<String> imgList, int[] isSelected) {
            inflater = LayoutInflater.from(context);
            this.imgs = imgList;
            this.selected = isSelected;
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        @Override
        public int getCount() {
            return imgs.size();
        }

        /**
         * Items are not returned through this method; callers use getImgLink(position) for the
         * path.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public String getImgLink(int position) {return imgs.get(position);}

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            // Cells are inflated only when the grid has none to recycle. A recycled cell keeps its
            // holder, and it is rebound below.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_grid_image, parent, false);
                holder = new ViewHolder();
                assert view != null;
                holder.imageView = (ImageView) view.findViewById(R.id.image);
                holder.tick = (ImageView) view.findViewById(R.id.grid_tick);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                holder.fileSize = (TextView) view.findViewById(R.id.grid_img_info);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String imgLink = imgs.get(position);
            holder.link = imgLink;
            File imgFile = new File(imgLink);
            // Size in megabytes to two decimals: 3,145,728 bytes becomes 3.00 MB. String.format
            // uses the default locale, so the separator may be a comma.
            holder.fileSize.setText(String.format("%.2f", (imgFile.length() / 1024.0 / 1024.0)) + " MB");
            holder.tick.setVisibility(selected[position]);

            ImageLoader.getInstance().displayImage("file://" + imgLink, holder.imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    // Converts bytes read into a percentage. For example, 512 of 2048 gives 25.
                    holder.progressBar.setProgress(Math.round(100.0f * current / total));
                }
            });
            return view;
        }
    }
}
