/*
 * Backs a list of compressed-file rows: each row shows the item's name, size in KB, date and a
 * thumbnail loaded through the shared ImageLoader. The backing list holds the CompressedItem
 * objects, and their isSeleted flags are the only selection state; getView, changeSelection and
 * getSelected all read or write that flag. Tapping a thumbnail passes the item's sdcardPath,
 * stored as the view's tag, to showImageView. That method then swaps a GIF or still-image viewer
 * fragment into the host's container.
 */
package org.lorrenor.photoczip.adapter;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.fragment.CompressedFragment;
import org.lorrenor.photoczip.fragment.CompressedItem;
import org.lorrenor.photoczip.fragment.ImageGIFViewFragment;
import org.lorrenor.photoczip.fragment.ImageViewFragment;

public class CompressedAdapter extends BaseAdapter {

	public static final String TAG = CompressedAdapter.class.getName();

	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions;
	private LayoutInflater inflater;
	/**
	 * Replaced by the caller's list in the first constructor; addAll and clear then change that
	 * shared list in place.
	 */
	private ArrayList<CompressedItem> data = new ArrayList<CompressedItem>();
	private Context mContext;
	private CompressedFragment homeFragment;

	/**
	 * Uses the caller's list as the backing data. This constructor sets neither homeFragment nor
	 * defaultOptions; showImageView relies on homeFragment, so its thumbnails get no click.
	 */
	public CompressedAdapter(Context context, ImageLoader imageLoader,
			ArrayList<CompressedItem> mfiles) {
		mContext = context;
		this.imageLoader = imageLoader;
		this.data = mfiles;
		clearCache();
	}

	public CompressedAdapter(Context context, ImageLoader imageLoader,
			CompressedFragment fragment) {
		mContext = context;
		this.imageLoader = imageLoader;
		this.homeFragment = fragment;
		// Clears both the memory and disk caches, so each new adapter starts with no cached
		// images.
		clearCache();
		defaultOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(false)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public int getCount() {
		return data.size();
	}

	public CompressedItem getItem(int position) {
		return data.get(position);
	}

	/**
	 * The id is just the position, so ids shift after addAll, deleteItems or clear.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A new row is inflated only when there is no recycled view; the ViewHolder in its tag
		// saves the findViewById lookups when the row is reused.
		if (convertView == null) {
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.compressed_item, null);

			ViewHolder holder = new ViewHolder();
			holder.itemFileImage = (ImageView) vi
					.findViewById(R.id.itemFileImage);
			holder.itemFileSize = (TextView) vi.findViewById(R.id.itemFileSize);
			holder.itemFileName = (TextView) vi.findViewById(R.id.itemFileName);
			holder.itemFileDate = (TextView) vi.findViewById(R.id.itemFileDate);

			vi.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) vi.getTag();

		// Recycled rows may still show the previous item's image, so the stub is set before the
		// new image loads.
		holder.itemFileImage.setImageResource(R.drawable.no_media);
		holder.itemFileName.setText(data.get(position).fileName.toString());
		holder.itemFileSize.setText(data.get(position).fileSize + " KB");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		holder.itemFileDate.setText(sdf.format(data.get(position).fileDate));

		/** Check for zip file **/
		if (holder.itemFileName.getText().toString().indexOf(".zip") > -1) {
			holder.itemFileImage.setImageResource(R.drawable.zip_file);
			imageLoader.displayImage("drawable://" + R.drawable.zip_file,
					holder.itemFileImage);
		} else {
			imageLoader.displayImage("file://"
					+ data.get(position).sdcardPath, holder.itemFileImage,
					defaultOptions);
		}

		/** Change Color **/
		if (data.get(position).isSeleted) {
			vi.setBackgroundColor(vi.getResources().getColor(R.color.gray));
		} else {
			vi.setBackgroundColor(vi.getResources().getColor(
					R.color.light_white_));
		}

		// showImageView reads the path back from this tag.
		holder.itemFileImage.setTag(data.get(position).sdcardPath);
		holder.itemFileImage.setOnClickListener(homeFragment == null ? null : new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showImageView(v);

			}
		});

		return vi;
	}

	public void addAll(ArrayList<CompressedItem> mFiles) {
		try {
			// If copying fails, the exception is swallowed, the list stays cleared and no change
			// is notified.
			data.clear();
			data.addAll(mFiles);
			notifyDataSetChanged();
		} catch (Exception e) {
		}
	}

	/**
	 * Views and objects are paired by index, so views needs at least as many entries as objects;
	 * the first failure ends the loop, but the change is still notified.
	 */
	public void deleteItems(ArrayList<View> views, ArrayList<CompressedItem> objects) {
		try {
			for (int i = 0; i < objects.size(); i++) {
				views.get(i).setBackgroundColor(views.get(i).getResources().getColor(R.color.light_white_));
				// Removes the first entry equal to the object.
				data.remove(objects.get(i));
			}
		} catch (Exception e) {
		}
		notifyDataSetChanged();
	}

	public ArrayList<CompressedItem> getSelected() {
		// Returns a new list in display order, so callers can change it without touching the
		// adapter's data.
		ArrayList<CompressedItem> dataT = new ArrayList<CompressedItem>();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isSeleted) {
				dataT.add(data.get(i));
			}
		}
		return dataT;
	}

	/**
	 * Updates the flag and the visible row directly without notifying, using the same colours
	 * getView applies.
	 */
	public void changeSelection(View v, int position) {
		if (data.get(position).isSeleted) {
			data.get(position).isSeleted = false;
			v.setBackgroundColor(v.getResources().getColor(
					R.color.light_white_));
		} else {
			data.get(position).isSeleted = true;
			v.setBackgroundColor(v.getResources().getColor(R.color.gray));
		}
	}

	public void showImageView(View v) {
		String imgPath = v.getTag().toString();
		Log.d(TAG, imgPath);
		Fragment fr = null;
		String tag = null;
		// Takes the text after the last dot: "/x/anim.GIF" gives "GIF", which matches
		// case-insensitively. A path with no dot yields the whole path and opens the still-image
		// viewer.
		String ext = imgPath.substring(imgPath.lastIndexOf(".") + 1);
		if ("gif".equalsIgnoreCase(ext)) {
			tag = ImageGIFViewFragment.class.getSimpleName();
			fr = homeFragment.getFragmentManager().findFragmentByTag(tag);
			if (fr == null) {
				fr = new ImageGIFViewFragment();
			}
		} else {
			tag = ImageViewFragment.class.getSimpleName();
			fr = homeFragment.getFragmentManager().findFragmentByTag(tag);
			if (fr == null) {
				fr = new ImageViewFragment();
			}
		}

		/** add extras to use in new Fragment **/
		Bundle bundle = new Bundle();
		bundle.putString("imagePath", imgPath);
		// A fragment found by tag may already be added, and Android does not allow setArguments on
		// an added fragment, so its existing bundle is refilled instead.
		if (fr.getArguments() != null) {
			fr.getArguments().clear();
			fr.getArguments().putAll(bundle);
		} else {
			fr.setArguments(bundle);
		}

		/** show Fragment **/
		homeFragment
				.getFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.animator.slide_left_in,
						R.animator.slide_left_out, R.animator.slide_right_in,
						R.animator.slide_right_out)
				.replace(R.id.container, fr, tag).addToBackStack(null).commit();

		/** Display ActionBar **/
		homeFragment.getActivity().getActionBar()
				.setDisplayHomeAsUpEnabled(true);
		homeFragment.getActivity().getActionBar()
				.setTitle(R.string.descr_image);
	}

	public void clearCache() {
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views in the row's tag.
	 */
	public class ViewHolder {
		public ImageView itemFileImage;
		public TextView itemFileSize;
		public TextView itemFileName;
		public TextView itemFileDate;
	}
}
