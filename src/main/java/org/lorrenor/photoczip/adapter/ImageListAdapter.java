/*
 * Supplies the rows of the image-folder list. The three collections are held by reference, first
 * from the constructor and later from notify. onBindViewHolder takes the folder name from folders
 * and the image path from firstImages at the same position, looks up the count in folderMap by
 * that image's parent path, and has Glide load the image file into the thumbnail. The row count
 * comes from folders alone, so firstImages must be at least as long.
 */
package org.lorrenor.photoczip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.lorrenor.photoczip.R;

/**
 * One row per image folder: its name, its newest image and the folder's image count. folders and
 * firstImages share indices; folderMap is keyed by the folder path.
 */
public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageListViewHolder> {

    public static String TAG = ImageListAdapter.class.getName();

    private Context mContext;
    private ArrayList<String> folders;
    private ArrayList<String> firstImages;
    private Map<String, Integer> folderMap;

    /**
     * The lists are kept, not copied, so changes the caller makes to them later show up on the
     * next bind.
     */
    public ImageListAdapter(Context context, ArrayList<String> folders, ArrayList<String> firstImages, Map<String, Integer> folderMap) {
        this.mContext = context;
        this.folders = folders;
        this.firstImages = firstImages;
        this.folderMap = folderMap;
    }

    @NonNull
    @Override
    public ImageListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_imagelist_item, parent, false);
        return new ImageListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageListViewHolder holder, int position) {
        String imgPath = firstImages.get(position);
        holder.folder.setText(folders.get(position));
        holder.path.setText(imgPath);
        // The key is the text before the last '/': "/sdcard/DCIM/Camera/a.jpg" gives
        // "/sdcard/DCIM/Camera". A path with no '/' makes lastIndexOf return -1, and substring
        // throws.
        Integer count = folderMap.get(imgPath.substring(0, imgPath.lastIndexOf("/")));
        // A folder missing from the map is shown with a count of 0 rather than "null".
        holder.num.setText(String.valueOf(count == null ? 0 : count));
        // Glide is tied to mContext and decodes the file into the thumbnail; a recycled holder
        // gets the new image loaded into the same view.
        Glide.with(mContext)
                .load(new File(imgPath))
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        // Only folders decides the row count, so a shorter firstImages would throw in
        // onBindViewHolder.
        return folders.size();
    }

    /**
     * Replaces the lists and redraws every row.
     */
    public void notify(ArrayList<String> folders, ArrayList<String> firstImages, Map<String, Integer> folderMap) {
        this.folders = folders;
        this.firstImages = firstImages;
        this.folderMap = folderMap;
        // There is no per-item diff, so every visible row is bound again from the new lists.
        notifyDataSetChanged();
    }

    static class ImageListViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView folder;
        TextView path;
        TextView num;

        public ImageListViewHolder(@NonNull View itemView) {
            super(itemView);
            // The four views are looked up once per inflated row and then reused on every bind.
            thumbnail = itemView.findViewById(R.id.img_thumbnail);
            folder = itemView.findViewById(R.id.img_folder);
            path = itemView.findViewById(R.id.img_path);
            num = itemView.findViewById(R.id.img_num);
        }
    }
}
