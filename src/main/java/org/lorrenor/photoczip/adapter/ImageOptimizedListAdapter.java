/*
 * Lists files in a RecyclerView, each row showing a thumbnail, name, path, size in KB and
 * last-modified time, with a highlight background where the shared isSelected entry is not
 * View.GONE. Images load through Glide with an icon as fallback, and zip archives get the icon
 * directly and open nothing when tapped. Tapping any other thumbnail opens an ImagePreviewFragment
 * dialog carrying the whole list and the tapped position. notify swaps in new contents and a fresh
 * selection array, which the caller must adopt to keep marking rows.
 */
package org.lorrenor.photoczip.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.fragment.ImageOptimizedListFragment;
import org.lorrenor.photoczip.fragment.ImagePreviewFragment;
import org.lorrenor.photoczip.utils.LogUtils;

/**
 * List of optimized files. The selection array is shared by reference with the caller; notify()
 * replaces it with a new one and returns that for the caller to share.
 */
public class ImageOptimizedListAdapter extends RecyclerView.Adapter<ImageOptimizedListAdapter.ImageListViewHolder> {

    public static String TAG = ImageOptimizedListAdapter.class.getName();

    private Context mContext;
    private ArrayList<String> imgs;
    /**
     * Indexed by adapter position and must be at least as long as imgs; View.GONE means
     * unselected, anything else selected.
     */
    private int[] isSelected;
    /**
     * Used only to reach the hosting activity's fragment manager when a preview opens.
     */
    private ImageOptimizedListFragment fragment;

    public ImageOptimizedListAdapter(Context context, ArrayList<String> images, int[] isSelected, ImageOptimizedListFragment fragment) {

        this.mContext = context;
        this.imgs = images;
        this.isSelected = isSelected;
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public ImageListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_image_optimized_list_item, parent, false);

        ImageListViewHolder holder = new ImageListViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageListViewHolder holder, int position) {

        // The holder's adapter position is used instead of the position argument, and is captured
        // in the click listener below.
        int index = holder.getAdapterPosition();
        String imgPath = imgs.get(index);

        File file = new File(imgPath);
        Uri uri = Uri.fromFile(file);

        // The extension check ignores case, so .ZIP counts too.
        if(!imgPath.toLowerCase().endsWith(".zip")) {
            // If Glide fails to load the file, the nested error request shows the collections icon
            // in its place.
            Glide.with(mContext)
                    .load(uri)
                    .error(Glide.with(mContext)
                            .load(R.drawable.ic_collections))
                    .into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.ic_collections);
        }

        holder.imgPath.setText(imgPath);
        holder.imgName.setText(file.getName());

        // Integer division truncates: 1,500 bytes shows as 1 KB and anything under 1,024 bytes as
        // 0 KB.
        String fileSize = file.length() / 1024 + " KB";
        holder.imgSize.setText(fileSize);
        // Locale.US keeps the digits and separators fixed; lastModified() is 0 for a missing file,
        // which formats as the epoch in the device's time zone.
        String fileDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(file.lastModified());
        holder.imgDate.setText(fileDate);

        // check if the image is selected and change the color respectively
        if(View.GONE == isSelected[index]) {
            // default transparent background
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.transparent));
            isSelected[index] = View.GONE;
        } else {
            // change to highlight color
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.highlight));
            // Non-GONE values are normalized to View.VISIBLE.
            isSelected[index] = View.VISIBLE;
        }

        // The lambda captures index and imgPath at bind time, and each rebind replaces the
        // listener.
        holder.image.setOnClickListener(v -> showImageView(index, imgPath));

    }

    @Override
    public int getItemCount() {
        return imgs.size();
    }

    static class ImageListViewHolder extends RecyclerView.ViewHolder{
        ImageView image;
        TextView imgName;
        TextView imgPath;
        TextView imgSize;
        TextView imgDate;

        public ImageListViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.optimized_thumbnail);
            imgPath = itemView.findViewById(R.id.optimized_path);
            imgName = itemView.findViewById(R.id.optimized_filename);
            imgSize = itemView.findViewById(R.id.optimized_filesize);
            imgDate = itemView.findViewById(R.id.optimized_filedate);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the slot rather than the file after notify.
        return position;
    }

    /**
     * Clears before copying, so replaceList must not be imgs itself. The new array is no longer
     * the one passed to the constructor; it is returned so the caller marks the same one.
     */
    public int[] notify(ArrayList<String> replaceList) {

        imgs.clear();
        imgs.addAll(replaceList);
        // Java zero-fills the array and View.VISIBLE is 0, so the loop below is what starts every
        // row unselected.
        this.isSelected = new int[replaceList.size()];
        for(int i = 0; i < replaceList.size(); i++) {
            isSelected[i] = View.GONE;
        }
        notifyDataSetChanged();
        return isSelected;
    }

    private void showImageView(int index, String imgPath) {

        LogUtils.debug(TAG, "img Path: "+imgPath);

        Bundle bundle = new Bundle();
        // The whole list goes in as a Serializable so the preview can page through every entry,
        // starting at index.
        bundle.putSerializable("images", imgs);
        bundle.putString("imgPath", imgPath);
        bundle.putInt("position", index);

        if(!imgPath.toLowerCase().endsWith(".zip")) {

            // fullscreen preview
            if(fragment.getActivity() != null) {
                FragmentManager manager = fragment.getActivity().getSupportFragmentManager();
                ImagePreviewFragment preview = ImagePreviewFragment.newInstance();
                preview.setArguments(bundle);
                // Nothing opens while a fragment tagged Preview is already in the manager, so
                // repeated taps do not stack dialogs.
                if (manager.findFragmentByTag("Preview") == null) {
                    preview.show(manager, "Preview");
                }
            }
        }
    }
}
