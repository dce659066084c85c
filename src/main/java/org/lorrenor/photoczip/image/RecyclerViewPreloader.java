/*
 * Adapts Glide's ListPreloader to RecyclerView scrolling. Each host-specific constructor obtains a
 * RequestManager through Glide.with and delegates to the RequestManager constructor. That
 * constructor builds a ListPreloader from the model and size providers and maxPreload, and wraps
 * it in RecyclerToListViewScrollListener. onScrolled forwards every scroll event to that wrapper,
 * which drives the preloading. Nothing is preloaded until this listener is added to a
 * RecyclerView.
 */
package org.lorrenor.photoczip.image;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

import org.lorrenor.photoczip.listener.RecyclerToListViewScrollListener;

public final class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {
    private final RecyclerToListViewScrollListener recyclerScrollListener;

    public RecyclerViewPreloader(Activity activity, ListPreloader.PreloadModelProvider<T> preloadModelProvider, ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        this(Glide.with(activity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    public RecyclerViewPreloader(FragmentActivity fragmentActivity, ListPreloader.PreloadModelProvider<T> preloadModelProvider, ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        this(Glide.with(fragmentActivity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    public RecyclerViewPreloader(Fragment fragment, ListPreloader.PreloadModelProvider<T> preloadModelProvider, ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        this(Glide.with(fragment), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    /**
     * Overload for the platform android.app.Fragment; it goes through the same Glide.with path as
     * the others.
     */
    @Deprecated
    public RecyclerViewPreloader(android.app.Fragment fragment, ListPreloader.PreloadModelProvider<T> preloadModelProvider, ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        this(Glide.with(fragment), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }


    /**
     * maxPreload is the number of items ListPreloader loads ahead of the visible ones, and the two
     * providers supply each item's model and target size.
     */
    public RecyclerViewPreloader(RequestManager requestManager, ListPreloader.PreloadModelProvider<T> preloadModelProvider, ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        ListPreloader<T> preloader = new ListPreloader<>(requestManager, preloadModelProvider,preloadDimensionProvider, maxPreload);
        recyclerScrollListener = new RecyclerToListViewScrollListener(preloader);
    }

    @Override
    public void onScrolled(RecyclerView rv, int dx, int dy) {
        // dx and dy pass through unchanged; the wrapper converts the RecyclerView state into the
        // list-style callbacks ListPreloader expects.
        recyclerScrollListener.onScrolled(rv, dx, dy);
    }
}
