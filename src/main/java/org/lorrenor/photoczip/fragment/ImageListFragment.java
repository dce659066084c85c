/*
 * Shows one row per image folder in a pull-to-refresh list, and opens a grid of that folder's
 * images when a row is tapped. onCreateView calls Utils.getAllShownImagesPath, which fills the
 * static Utils.foldersList, Utils.firstImgList and Utils.folderMap, and builds the adapter
 * directly on those lists. It then posts a refresh that repeats the scan and hands the adapter
 * copies of the lists. A tap reads the image path shown in the row, cuts it at the last slash to
 * get the folder path, and passes both to ImageGridActivity along with the row position.
 */
package org.lorrenor.photoczip.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.adapter.ImageListAdapter;
import org.lorrenor.photoczip.listener.RecyclerItemClickListener;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class ImageListFragment extends Fragment {
    public static String TAG = ImageListFragment.class.getName();
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;
    ImageListAdapter adapter;

    public static ImageListFragment newInstance() {
        return new ImageListFragment();
    }


    public ImageListFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imagelist, container, false);
        mSwipeRefreshLayout = view.findViewById(R.id.image_list_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);

        // Posting defers the first refresh until after onCreateView returns, so adapter is already
        // assigned when swipeRefreshListener calls adapter.notify; running the listener directly
        // here would meet a null adapter.
        mSwipeRefreshLayout.post(()-> {
            mSwipeRefreshLayout.setRefreshing(true);
            swipeRefreshListener.onRefresh();
        });

        // Set the adapter
            Context context = view.getContext();
            // get foldersList and fistImgList from getAllShownImagesPath
            Utils.getAllShownImagesPath(context);
            LogUtils.debug(TAG," img size() : " + Utils.imagesList.size());

            recyclerView = view.findViewById(R.id.image_list_recyclerview);
            // At first the adapter gets the static Utils lists themselves; each later refresh
            // passes it new ArrayList copies instead.
            adapter = new ImageListAdapter(context,Utils.foldersList,Utils.firstImgList,Utils.folderMap);

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // click listener
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context,  recyclerView  , new RecyclerItemClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    // The row's own TextViews are read rather than the adapter's lists, so the
                    // values match what the row currently displays.
                    String folder = ((TextView)view.findViewById(R.id.img_folder)).getText().toString(); //will just retriving text in folder name from view.
                    String imgPath = ((TextView)view.findViewById(R.id.img_path)).getText().toString();
                    // Everything before the last slash becomes the folder path, e.g.
                    // "/storage/emulated/0/DCIM/a.jpg" gives "/storage/emulated/0/DCIM"; the path
                    // must contain a slash, or substring receives -1 and throws.
                    String folderPath = imgPath.substring(0, imgPath.lastIndexOf("/"));
                    LogUtils.debug(TAG,"folder: " + folder);
                    LogUtils.debug(TAG,"img Path: " + imgPath);
                    LogUtils.debug(TAG,"folderPath: " + folderPath);

                    Bundle bundle = new Bundle();
                    bundle.putString("imgPath",imgPath);
                    bundle.putInt("position",position);
                    bundle.putString("folderPath",folderPath);

                    //here we will use activity to show folders images all
                    Intent intent = new Intent(getActivity(), ImageGridActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override public void onItemLongClick(View view, int position) {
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

    // Swipe Refresh Listener
    public SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Runs on each swipe and once at startup through the posted call; it rescans, pushes the
        // results to the adapter, and then stops the spinner that either trigger started.
        @Override
        public void onRefresh() {
            // user swiped to refresh the page
            // get foldersList and firstImgList from utils
            Utils.getAllShownImagesPath(getContext());
            ArrayList<String> myFolders = new ArrayList<>(Utils.foldersList);
            ArrayList<String> myImages = new ArrayList<>(Utils.firstImgList);
            adapter.notify(myFolders,myImages,Utils.folderMap);

            mSwipeRefreshLayout.setRefreshing(false);

        }
    };
}
