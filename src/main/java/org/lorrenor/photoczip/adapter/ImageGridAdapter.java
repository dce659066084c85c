/*
 * Shows a grid of image files, each cell with a Glide-loaded thumbnail, its path and its size in
 * megabytes. Selection lives in the static int array ImageGridActivity.isSelected, indexed by list
 * position, where View.GONE means unselected. Binding reads that array to style each cell, while
 * selectAll, clearAll and setNewList rewrite it and then have RecyclerView rebind every cell. The
 * array must be at least as long as the list, and setNewList is where it is resized to match.
 */
package org.lorrenor.photoczip.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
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
import java.util.Locale;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.utils.LogUtils;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageGridViewHolder> {

    public static String TAG = ImageGridAdapter.class.getName();

    private Context mContext;
    /**
     * Held by reference from the constructor, so setNewList clears and refills the caller's own
     * list as well.
     */
    private ArrayList<String> imgs;

    public ImageGridAdapter(Context context, ArrayList<String> images) {

        this.mContext = context;
        this.imgs = images;
    }

    @NonNull
    @Override
    public ImageGridAdapter.ImageGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.activity_imagegrid_item, parent, false);

        ImageGridViewHolder holder = new ImageGridViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageGridViewHolder holder, int position) {
        String imgPath = imgs.get(position);
        LogUtils.debug(TAG, imgPath);
        // Glide gets a file Uri built from the path, and the size below is read from the same
        // path.
        Uri uri = Uri.fromFile(new File(imgPath));
        Glide.with(mContext)
                .load(uri)
                .into(holder.imageThumbnail);
        holder.imgPath.setText(imgs.get(position));
        File file = new File(imgs.get(position));
        // Bytes divided by 1024 twice gives megabytes with two decimals in the default locale,
        // e.g. 3,145,728 bytes shows as 3.00 MB. File.length() is 0 for a missing file, which
        // shows 0.00 MB.
        String fileSize = String.format(Locale.getDefault(), "%.2f", file.length()/1024.0/1024.0) + " MB";
        holder.detail.setText(fileSize);

        LogUtils.debug(TAG, "holder - " + ImageGridActivity.isSelected[position] + " on position: " + position);
        // Any value other than View.GONE counts as selected and is normalized to View.VISIBLE.
        // Both branches set every visual because holders are recycled.
        if(View.GONE == ImageGridActivity.isSelected[position]) {

            // MULTIPLY with white leaves the colours unchanged, which removes any grey tint a
            // recycled holder still carries.
            holder.imageThumbnail.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            holder.itemView.setSelected(false);
            holder.imageTick.setVisibility(View.GONE);
            ImageGridActivity.isSelected[position] = View.GONE;
        } else {
            // Multiplying by a light grey darkens the thumbnail to mark the cell as selected.
            holder.imageThumbnail.setColorFilter(0xFFB1B1B1, PorterDuff.Mode.MULTIPLY);
            holder.itemView.setSelected(true);
            holder.imageTick.setVisibility(View.VISIBLE);
            ImageGridActivity.isSelected[position] = View.VISIBLE;
        }

    }

    @Override
    public int getItemCount() {
        return imgs.size();
    }

    static class ImageGridViewHolder extends RecyclerView.ViewHolder {
        TextView detail;
        ImageView imageThumbnail;
        ImageView imageTick;
        TextView imgPath;

        public ImageGridViewHolder(@NonNull View itemView) {
            super(itemView);
            detail = itemView.findViewById(R.id.img_grid_detail);
            imageThumbnail = itemView.findViewById(R.id.img_grid_thumbnail);
            imageTick = itemView.findViewById(R.id.img_grid_tick);
            imgPath = itemView.findViewById(R.id.img_grid_path);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the slot rather than the file when the list
        // changes.
        return position;
    }

    public void selectAll() {

        // Loops to the list size, so the static array must be at least that long or this throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 0; i < imgs.size(); i++) {
            ImageGridActivity.isSelected[i] = View.VISIBLE;
        }

        notifyDataSetChanged();
    }

    public void clearAll() {

        for(int i = 0; i < imgs.size(); i++) {
            ImageGridActivity.isSelected[i] = View.GONE;
        }

        notifyDataSetChanged();
    }

    public void setNewList(ArrayList<String> newList) {
        imgs.clear();
        imgs.addAll(newList);
        // A fresh array sized to the new list replaces the static one, so any reference to the old
        // array stops tracking selection.
        ImageGridActivity.isSelected = new int[imgs.size()];
        // initialize the array
        for(int i = 0; i < imgs.size(); i++) {
            // Java zero-fills new int arrays and View.VISIBLE is 0, so without this loop every
            // image would start selected.
            ImageGridActivity.isSelected[i] = View.GONE;
        }

        notifyDataSetChanged();
    }

}
