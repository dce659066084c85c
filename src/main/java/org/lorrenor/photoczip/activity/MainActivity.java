/*
 * Hosts a two-tab pager of images (album list and optimized list), starts camera capture, and
 * takes images that other apps share or request, handing them to a background compression task.
 * onCreate builds the pager, applies the stored output folder, asks for storage access, empties
 * the external cache and then routes the launching intent through handleIntent. Shared images
 * become file paths, or cache copies when a URI has no path; Utils.showQuickSetting then collects
 * settings and intentToOptimize runs CompressAsync behind a progress dialog. The camera path
 * records the MediaStore row count in camera() and uses it in onActivityResult to find the new
 * photos. State lives in public static fields (the GET_CONTENT flags and paths, the menu, the
 * share intent, toOptimizedTab), so it can be reached without an instance; onResume consumes and
 * resets these flags.
 */
package org.lorrenor.photoczip.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.async.CompressAsync;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.fragment.ImageListFragment;
import org.lorrenor.photoczip.fragment.ImageOptimizedListFragment;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

import xml.CameraWidget;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by handleGetContent when the activity is launched with ACTION_GET_CONTENT. onResume
     * replies to the caller only when this and getContentStatus are both true, and it resets both
     * before replying.
     */
    public static boolean getContent = false;
    public static boolean getContentStatus = false;

    /**
     * Paths to hand back to a GET_CONTENT caller. handleGetContent clears the list, and onResume
     * maps it through handleImageFileNaming before returning it as URIs.
     */
    public static ArrayList<String> contentImgs = new ArrayList<String>();

    /**
     * The {@link androidx.viewpager.widget.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link androidx.fragment.app.FragmentStatePagerAdapter}.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    public ViewPager mViewPager;

    /**
     * Stored by onCreateOptionsMenu so the static toggleMenu can change item visibility. It is
     * null until the menu is inflated; toggleMenu absorbs the resulting NullPointerException.
     */
    public static  Menu mMenu;

    /**
     * MediaStore cursor row count recorded by camera() just before the camera app opens.
     * onActivityResult passes it to FileUtils.getImagePaths to separate photos taken since then
     * from older ones.
     */
    private static int image_count_before;
    public static ShareActionProvider shareActionProvider;
    /**
     * Target of the share chooser built in the menu_share branch; it is not assigned in this
     * class.
     */
    public static Intent shareIntent;
    /**
     * Task started by the latest intentToOptimize call. The dialog's cancel button cancels it and
     * sets the field to null.
     */
    private static CompressAsync compressAsync;

    public  static  String TAG = MainActivity.class.getCanonicalName();

    /**
     * Read by onResume to pick a tab and show a notice. onResume sets it back to false on every
     * resume, whichever branch runs.
     */
    public static boolean toOptimizedTab = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // reset preferences when the app version changed
        runUpdatesIfNecessary();

        // setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // Makes the layout toolbar the action bar, so onCreateOptionsMenu inflates its items into
        // it.
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // The tabs take their labels from SectionsPagerAdapter.getPageTitle and follow the pager's
        // position.
        tabLayout.setupWithViewPager(mViewPager);

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // No scroll flags keep the toolbar fixed while the lists scroll.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);

        FloatingActionButton fab = findViewById(R.id.fab);

        // Capture goes through the permission check. It opens the camera at once when access is
        // already held, or later from onRequestPermissionsResult case 101.
        fab.setOnClickListener(view -> {

            checkCameraPermission();

        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.debug(TAG, "ID: " + position);
                // Page 1 is the optimized list, so the capture button is shown only on the album
                // page, position 0.
                if(position > 0 ) {
                    // show optimized tab
                    fab.hide();

                }else {
                    fab.show();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Loads the output folder from preferences into Utils before the incoming intent below can
        // start any compression.
        checkDefaultAppFolder();

        checkStoragePermission();

        // Deletes the external cache folder, which holds stream copies made from earlier shares.
        // It runs before the intent is handled, so copies made for the current share are kept.
        clearCache();

        // intent call from other apps
        onNewIntent(getIntent());

    }

    /**
     * onCreate also calls this with the launching intent, so shares arriving at a new instance and
     * at a running one take the same path.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    /**
     * Dispatches on the intent action. Shares feed compression, GET_CONTENT only arms flags for
     * onResume, and the widget action opens the camera.
     */
    private void handleIntent(Intent intent) {

        String action = intent.getAction();

        // Intents without an action, such as some launcher starts, need no handling.
        if (action == null)
            return;

        // share from other apps
        if (Intent.ACTION_SEND.equals(action)) {
            handleSendImage(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            handleSendMultiImage(intent);
        } else if (Intent.ACTION_GET_CONTENT.equals(action)) {
            // Nothing is returned yet; the reply to the caller is built later in onResume once
            // getContentStatus is also true.
            handleGetContent();
        } else if (CameraWidget.CAMERA_ACTION.equals(action)) {
            checkCameraPermission();
        } else if (Intent.ACTION_VIEW.equals(action)){
            // open with photos
            intent.getData();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept statically so fragments and static helpers can toggle the selection actions through
        // toggleMenu.
        mMenu = menu;

        return true;
    }

    /**
     * Deletion goes through FileUtils.deleteFiles with the application context.
     */
    private void removeImgs(Context context, ArrayList<String> imgPaths) {
        FileUtils.deleteFiles(getApplicationContext(), imgPaths);

    }

    /**
     * From API 30 (R) on, launches the given PendingIntent's sender with request code 1; on older
     * versions it does nothing. A send failure is rethrown unchecked.
     */
    private void requestMediaStorePermission(PendingIntent intent) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                startIntentSenderForResult(intent.getIntentSender(),1, null,
                        0, 0, 0,null);
            } catch (IntentSender.SendIntentException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Opening settings ends any selection, so the selection actions are hidden.
            startActivity(new Intent(this, SettingsActivity.class));

            clearMenu();

            return true;
        }
        else if (id == R.id.menu_delete) {

            // Uses the selection held statically by ImageOptimizedListFragment.
            ArrayList<String> imgPaths = ImageOptimizedListFragment.selectedImgs;

            removeImgs(getApplicationContext(), imgPaths);

            // refresh view to add item for being selected
            refresh();

            clearMenu();

            return true;
        }
        else if (id == R.id.menu_delete_all) {


            // Lists every image in the current output folder (both flags true) so that all of them
            // are deleted.
            ArrayList<String> paths = Utils.getImagesByFolder(Utils.getApp_folder(),
                    true,true);

            removeImgs(getApplicationContext(), paths);

            // refresh view to add item for being selected
            refresh();


            clearMenu();

            return true;
        }
        else if(id == R.id.menu_rename) {

            // only can rename one image

            try {
                // Only the first selected path is renamed. With an empty selection, get(0) throws;
                // the empty catch absorbs this, and the menu is still cleared. refresh runs at
                // once without waiting for the dialog; its buttons refresh again when it closes.
                showFileRename(ImageOptimizedListFragment.selectedImgs.get(0));
            }catch (Exception e){

            }

            // refresh view to add item for being selected
            refresh();

            clearMenu();

            return true;
        }
        else if(id == R.id.menu_share) {

            // Unlike the other actions, this branch falls through to the super call instead of
            // returning true.
            LogUtils.debug(TAG, "share click");

            Intent chooser = Intent.createChooser(shareIntent, "Share Photos");
            // Lets the chosen target read the content URIs that shareIntent carries.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(chooser);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a rename dialog for one image, selects its base name and forces the soft keyboard
     * open. Confirming renames the file within its own folder; either button closes the dialog,
     * hides the keyboard, refreshes the pages and hides the selection actions. Setup errors are
     * only logged.
     */
    private void showFileRename(String path) {

        try {


            final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            dialog.setContentView(R.layout.dialog_file_rename);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitle(getResources().getString(R.string.action_rename));
            Button btnYes = dialog.findViewById(R.id.dialog_ok);
            Button btnNo = dialog.findViewById(R.id.dialog_cancel);
            EditText txtNewName = dialog.findViewById(R.id.dialog_file_rename);


            File file = new File(path);
            LogUtils.debug(TAG, file.getParent());

            txtNewName.setText(file.getName());

            // only select filename excluded extension
            try {
                // Selects up to the last dot, so "IMG_1.jpg" selects "IMG_1". Without a dot the
                // end index is -1, which falls into the catch and puts the caret at the start.
                txtNewName.setSelection(0, txtNewName.getText().toString().lastIndexOf("."));
            }catch (Exception e) {
                txtNewName.setSelection(0);
            }

            txtNewName.requestFocus();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if(imm != null) {
                // open soft keyboard
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }


            btnYes.setOnClickListener(v -> {

                try {
                    // The new file stays in the original parent folder. The typed text is used
                    // verbatim as the name, extension included.
                    File renameTo = new File(file.getParent() + "/"
                            + txtNewName.getText().toString()
                    );
                    LogUtils.debug(TAG, renameTo.getAbsolutePath());
                    // On failure a snackbar with the error_codec_value string is shown, and the
                    // dialog still closes.
                    FileUtils.renameImageFile(getApplicationContext(), file, renameTo);

                    LogUtils.debug(TAG, "rename OK!");
                } catch (Exception e) {
                    e.printStackTrace();
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            getBaseContext().getString(R.string.error_codec_value),
                            Snackbar.LENGTH_LONG).show();
                }

                // close soft keyboard
                if(imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                dialog.dismiss();

                // refresh view to add item for being selected
                refresh();

                clearMenu();
            });

            btnNo.setOnClickListener(v -> {

                // close soft keyboard
                if(imm != null)
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                dialog.dismiss();

                // refresh view to add item for being selected
                refresh();

                clearMenu();
            });
            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.debug(TAG, "req: " + requestCode + ", result: " + resultCode);

        // all-file access page for android 11 up (sdk >= 30)
        if(requestCode == 2296 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

            // Only warns when all-files access is still missing after that settings page closes;
            // nothing is retried.
            if(!Environment.isExternalStorageManager()){
                // if all-file access page closed and not be permitted, give warning message

                Snackbar.make(getWindow().getDecorView().getRootView(),
                        "Allow permission for storage access!",
                        Snackbar.LENGTH_LONG).show();


            }

        }



        // returned from the camera app
        if (resultCode == RESULT_CANCELED && requestCode == 1) {

            // The still-image camera action gives no result data, so its return arrives as
            // RESULT_CANCELED with code 1. New photos are found by comparing MediaStore contents
            // instead.
            try {

                // Marks in ImageUtil that the camera has returned; the catch resets the mark to
                // false if collecting the photos fails.
                ImageUtil.setCameraReturn(true);

                Cursor currentCursor = FileUtils.loadCursor(getApplicationContext());

                // Passes the count recorded by camera(), so only the photos added since then are
                // collected.
                ArrayList<String> newImages = FileUtils.getImagePaths(currentCursor, image_count_before);

                currentCursor.close();


                // shouldDelete is true here, so the camera originals are deleted once the progress
                // dialog is closed by either button.
                Utils.showQuickSetting(MainActivity.this, params ->
                    intentToOptimize(newImages,true, params));


                LogUtils.debug(TAG, "DONE");
                Snackbar.make(getWindow().getDecorView().getRootView(),
                        getBaseContext().getString(R.string.descr_image) + " " +
                        getBaseContext().getString(R.string.tab_optimized),
                        Snackbar.LENGTH_LONG).show();



            } catch (Exception e) {
                e.printStackTrace();
                ImageUtil.setCameraReturn(false);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // allow storage permission, refresh view
            case 100:

                // Request code 100 comes from checkStoragePermission in every API band.
                LogUtils.debug(TAG, "grant results: " + grantResults.length);

                // Only the first result is checked. On a grant, notifyDataSetChanged together with
                // POSITION_NONE rebuilds both pages, so they can load images now that access is
                // allowed.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    LogUtils.debug(TAG, "current page: " + mViewPager.getCurrentItem());
                    if(mViewPager.getAdapter() != null)
                        mViewPager.getAdapter().notifyDataSetChanged();
                }

                else{
                    // error
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            getBaseContext().getString(R.string.error_storage_permission),
                            Snackbar.LENGTH_LONG).show();
                }

                break;

            // allow camera permission, open capture view
            case 101:

                // Request code 101 comes from checkCameraPermission.
                for (int i : grantResults) {
                    LogUtils.debug(TAG, "camera request result: " + i);
                }

                // CAMERA is first in the requested array, so the first result decides whether the
                // camera opens; the read permission's result is only logged.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    for (int i : grantResults) {
                        LogUtils.debug(TAG, "" + i);
                    }
                    camera();
                }
                // error
                else{
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            getBaseContext().getString(R.string.error_camera_permission),
                            Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    // read the output folder from the preferences and apply it
    public void checkDefaultAppFolder() {


        String prefKey;
        SharedPreferences prefs;

        try {

            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            prefKey = getApplicationContext().getResources().getString(R.string.pref_key_storage);

            String keyStore = prefs.getString(prefKey, Utils.app_folder);

            LogUtils.debug(TAG, "key store: " + keyStore);

            // when key store folder is the default folder, store it in the preferences
            if (Utils.DEFAULT_APP_FOLDER.equals(keyStore)) {
                String outputPath = Utils.DEFAULT_APP_FOLDER;
                LogUtils.debug(TAG, "set default app folder: " + outputPath);

                prefs.edit().putString(prefKey, outputPath).apply();

                Utils.setApp_folder(outputPath);

            } else {
                Utils.setApp_folder(keyStore);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        LogUtils.debug(TAG, "default app folder: " + Utils.getApp_folder());

    }

    /**
     * Picks the permissions by API level and requests them all with code 100. Below API 23 there
     * are no runtime permissions, so nothing is asked.
     */
    public void checkStoragePermission() {

        try {
            // read storage permission, sdk >= 23
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

                // sdk 23 to 28
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // API 23 to 28: asks for read and write together whenever write access is
                    // missing.
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                        ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);

                    }
                }
                // sdk >= 33
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                    // API 33 and up asks for READ_MEDIA_IMAGES when it is already granted, or when
                    // no rationale is due (never asked, or blocked). It skips the request only
                    // after one plain denial. A request for a permission already held returns an
                    // immediate grant, which leads to the refresh in case 100.
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                            ||
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.READ_MEDIA_IMAGES)) {

                        LogUtils.debug(TAG, "check read media images permission. in");

                        ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.READ_MEDIA_IMAGES},
                                100);
                    }
                }
                // sdk 29 to 32
                else {
                    // API 29 to 32: when read access is missing, also asks for media location so
                    // photo metadata can be read.
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                        Manifest.permission.ACCESS_MEDIA_LOCATION,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                100);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests CAMERA plus the image-read permission that suits the API level, using code 101.
     * With the permission held, or below API 23, it opens the camera directly.
     */
    public void checkCameraPermission() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

            LogUtils.debug(TAG, "check camera in");
            if (ActivityCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                LogUtils.debug(TAG, "request camera permission in");
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CAMERA, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                        ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE},
                        101);

            } else {

                LogUtils.debug(TAG, "camera in");

                camera();

            }

        } else {

            LogUtils.debug(TAG, "camera directly");

            camera();

        }
    }

    /**
     * Records the MediaStore count first, because onActivityResult relies on it to find the new
     * photos. It then starts the still-image camera with request code 1, but only when some app
     * can handle that action.
     */
    public void camera() {

        // get image count before take photo
        Cursor currentCursor = FileUtils.loadCursor(getApplicationContext());

        image_count_before = currentCursor.getCount();

        currentCursor.close();



        Intent takePictureIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        LogUtils.debug(TAG, "before take photos");

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            try {

                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                LogUtils.debug(TAG, "take photos intent");
                // Resolves the intent a second time, through the application context's package
                // manager, before launching.
                if (takePictureIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                    LogUtils.debug(TAG, "take photos now");
                    startActivityForResult(takePictureIntent, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.debug(TAG, "resume");

        // Each resume refreshes both pages, so files changed elsewhere appear.
        refresh();

        // resume: this activity be called (onResume)
        if(getContent && getContentStatus) {
            // when resume this activity, reset all flags and do returning
            getContent = false;
            // Both flags are cleared before replying, so a later resume cannot send the reply
            // twice.
            getContentStatus = false;

            LogUtils.debug(TAG, "Get content now.");

            if(contentImgs.size()>0){
                // Input paths are first mapped to their compressed output names. Example: with
                // default preferences, the prefix "0_" and an empty suffix are passed to
                // Utils.optimizedImgPath.
                returnContentImages(handleImageFileNaming(contentImgs));
            }
        }
        // resume from other apps
        else{
            // When the overwrite preference is on, the album tab is shown, with a notice that the
            // originals were replaced; otherwise the optimized tab is shown.
            if(toOptimizedTab) {

                if((PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean(getApplicationContext().getResources()
                                .getString(R.string.pref_key_img_overwrite), false)))
                {

                    mViewPager.setCurrentItem(0);

                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            getBaseContext().getString(R.string.pref_title_img_overwrite)
                                    + " " + getBaseContext().getString(R.string.btn_done),
                            Snackbar.LENGTH_LONG).show();
                }
                else{
                    Snackbar.make(getWindow().getDecorView().getRootView(),
                            getBaseContext().getString(R.string.descr_image) + " " +
                                    getBaseContext().getString(R.string.tab_optimized),
                            Snackbar.LENGTH_LONG).show();

                    mViewPager.setCurrentItem(1);
                }


            }

        }

        toOptimizedTab = false;


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * With getItemPosition returning POSITION_NONE, notifyDataSetChanged rebuilds every page.
     * Failures are logged instead of thrown.
     */
    public void refresh(){

        try {
            if (mViewPager.getAdapter() != null)
                mViewPager.getAdapter().notifyDataSetChanged();
        }catch (Exception e) {
            LogUtils.debug("refresh error :%s", e.getLocalizedMessage());
        }

    }

    /**
     * Static, so it works without an activity instance. A null menu, or a missing item (findItem
     * returns null), raises the NullPointerException that is caught here.
     */
    public static void toggleMenu(@IdRes int itemId, boolean visible) {
        try {
            MainActivity.mMenu.findItem(itemId).setVisible(visible);
        }catch (NullPointerException ne){
            LogUtils.debug("toggleMenu error :%s", ne.getLocalizedMessage());
        }
    }

    /**
     * Hides the four actions that apply only to a selection.
     */
    public static void clearMenu(){
        toggleMenu(R.id.menu_delete, false);
        toggleMenu(R.id.menu_delete_all, false);
        toggleMenu(R.id.menu_share,false);
        toggleMenu(R.id.menu_rename, false);
    }

    /**
     * Shows the same four selection actions that clearMenu hides.
     */
    public static void setMenu(){
        toggleMenu(R.id.menu_delete, true);
        toggleMenu(R.id.menu_delete_all, true);
        toggleMenu(R.id.menu_share,true);
        toggleMenu(R.id.menu_rename, true);
    }


    /**
     * Does nothing for a null or empty list. Otherwise it shows a progress dialog, passes it to a
     * new CompressAsync, and starts the task. Both buttons then switch to the optimized tab,
     * delete the inputs if shouldDelete is set, and refresh.
     */
    private void intentToOptimize(ArrayList<String> imgPaths, boolean shouldDelete, Map<String, Integer> params) {
        try {

            if(imgPaths != null  && imgPaths.size() > 0) {

                // show in dialog
                Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog);

                dialog.setContentView(R.layout.dialog_compress);

                dialog.setCanceledOnTouchOutside(false);
                dialog.setTitle(getResources().getString(R.string.string_compression_progress));

                Button okBtn = dialog.findViewById(R.id.dialog_ok);
                okBtn.setOnClickListener(v -> {

                    dialog.dismiss();

                    mViewPager.setCurrentItem(1);

                    if(shouldDelete) {
                        // delete original image after done
                        FileUtils.deleteFiles(getApplicationContext(), imgPaths);
                    }

                    refresh();

                });



                Button cancelBtn = dialog.findViewById(R.id.dialog_cancel);
                // Cancelling interrupts the task (cancel with true) and drops the reference. The
                // rest matches the OK button, including deleting inputs when shouldDelete is set.
                cancelBtn.setOnClickListener(v -> {

                    // cancel the current process
                    if(compressAsync!= null){
                        compressAsync.cancel(true);
                        compressAsync = null;
                    }

                    // close dialog
                    dialog.dismiss();

                    // to optimized tab
                    mViewPager.setCurrentItem(1);

                    if(shouldDelete) {
                        // delete original image after done
                        FileUtils.deleteFiles(getApplicationContext(), imgPaths);
                    }

                    refresh();

                });

                // Shown before the task starts, because the task receives this dialog.
                dialog.show();


                compressAsync =new CompressAsync(getApplicationContext(), dialog, imgPaths, params);

                // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing
                // it on the default serial executor.
                compressAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }



        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles one shared image from EXTRA_STREAM. shouldDelete is false, so another app's original
     * is kept.
     */
    private void handleSendImage(Intent intent) {

        LogUtils.debug(TAG, "handleSendImage "+ intent.getAction());


        try {

            if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {

                Uri contentUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                LogUtils.debug(TAG, contentUri.getPath());

                ArrayList<String> imgs = new ArrayList<>();

                // A URI that maps to a file path is used in place. Otherwise the stream is copied
                // below.
                String absPath = Utils.getRealPathFromURI(getBaseContext(), contentUri);

                LogUtils.debug(TAG, "handleSendImage: " + absPath);
                // uri resolved to a file path
                if (absPath != null && absPath.length() > 0) {
                    imgs.add(absPath);

                    Utils.showQuickSetting(MainActivity.this, params ->
                            intentToOptimize(imgs, false, params));
                }
                // otherwise copy the shared stream into the cache folder
                else {

                    // Copies the stream into the external cache under a millisecond timestamp name
                    // with a .jpeg extension, whatever the source format. clearCache removes these
                    // copies on the next onCreate.
                    InputStream is = this.getContentResolver().openInputStream(contentUri);

                    File file = new File(getApplicationContext().getExternalCacheDir(),
                            System.currentTimeMillis() + ".jpeg");

                    try {
                        // java.nio.file.Files exists only from API 26 (O), so older devices copy
                        // with Commons IO instead.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        else
                            org.apache.commons.io.FileUtils.copyToFile(is, file);

                        LogUtils.debug(TAG, "new intent file path: "+ file.getAbsolutePath());
                    } finally {
                        // close input stream quietly, also when the copy fails
                        IOUtils.closeQuietly(is);
                    }

                    imgs.add(file.getAbsolutePath());

                    Utils.showQuickSetting(MainActivity.this, params ->
                            intentToOptimize(imgs, false, params));

                }


            }
        } catch (Exception e) {
            e.printStackTrace();

            Snackbar.make(getWindow().getDecorView().getRootView(),
                    Objects.requireNonNull(e.getMessage()),
                    Snackbar.LENGTH_LONG).show();
        }




    }

    /**
     * Resolves each URI in EXTRA_STREAM the same way as a single share, keeping list order. It
     * then asks for settings once for the whole batch. Any failure shows the exception message in
     * a snackbar.
     */
    private void handleSendMultiImage(Intent intent) {

        ArrayList<Uri> imageUris;
        ArrayList<String> imgs;

        try {
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            imgs = new ArrayList<>();

            for (int i = 0; i < imageUris.size(); i++) {

                String absPath = Utils.getRealPathFromURI(getBaseContext(), imageUris.get(i));

                // uri resolved to a file path
                if(absPath != null && absPath.length() > 0) {

                    LogUtils.debug(TAG, "handlesendmultiImage:" + absPath);

                    imgs.add(absPath);
                }
                // otherwise copy the shared stream into the cache folder
                else{
                    InputStream is = this.getContentResolver().openInputStream(imageUris.get(i));

                    // Adding the index keeps copies made in the same millisecond apart, as the
                    // numbers only grow along the list.
                    File file = new File(getApplicationContext().getExternalCacheDir(),
                            (System.currentTimeMillis() + i) + ".jpeg");

                    try {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        else
                            org.apache.commons.io.FileUtils.copyToFile(is, file);

                        LogUtils.debug(TAG, "new intent file path: "+ file.getAbsolutePath());
                    } finally {
                        // close input stream quietly, also when the copy fails
                        IOUtils.closeQuietly(is);
                    }

                    imgs.add(file.getAbsolutePath());

                }


            }

            // One settings prompt and one compression run cover all collected paths; originals are
            // not deleted.
            Utils.showQuickSetting(MainActivity.this, params ->
                    intentToOptimize(imgs, false, params));

        } catch (Exception e) {
            e.printStackTrace();
            Snackbar.make(getWindow().getDecorView().getRootView(),
                    Objects.requireNonNull(e.getLocalizedMessage()),
                    Snackbar.LENGTH_LONG).show();
        }

    }

    /**
     * Maps each path, in order, to its output path using the rename, overwrite, PNG, prefix and
     * suffix preferences. Defaults are rename on, overwrite off, PNG off, prefix "0_" and an empty
     * suffix.
     */
    private ArrayList<String> handleImageFileNaming(ArrayList<String> imgPaths){

        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean is_renamed = prefs.getBoolean(getApplicationContext().getResources().getString(R.string.pref_key_img_rename),true);
        // overwrite the image file on original path
        boolean is_overwrite = prefs.getBoolean(getApplicationContext().getResources().getString(R.string.pref_key_img_overwrite), false);
        // output as png file
        boolean convertPng = prefs.getBoolean(getApplicationContext().getResources().getString(R.string.pref_key_img_convert_png),false);

        String prefix = prefs.getString(getApplicationContext().getResources().getString(R.string.pref_key_img_prefix), "0_");
        String suffix = prefs.getString(getApplicationContext().getResources().getString(R.string.pref_key_img_suffix), "");


        ArrayList<String> newPaths = new ArrayList<>();
        for(String path: imgPaths){
            LogUtils.debug(TAG, path);

            String newPath = Utils.optimizedImgPath(path, is_renamed, is_overwrite, convertPng, prefix, suffix);
            newPaths.add(newPath);
        }

        return newPaths;
    }

    /**
     * Turns each path into a content URI, carries the URIs to the caller as ClipData with read
     * permission, and finishes the activity. On any error it finishes with RESULT_CANCELED.
     */
    private void returnContentImages(ArrayList<String> imgPaths){

        try{

            ArrayList<Uri> uriList =new ArrayList<>();


            for(String pathString: imgPaths) {

                LogUtils.debug("img file: %s", pathString);

                File imageFile = new File(pathString);

                Uri contentUri = Uri.fromFile(imageFile);

                boolean is_content_path = true;

                try {

                    // The authority must match the FileProvider declared for this app. If the file
                    // is outside its configured paths, the call throws and the fallback below is
                    // used.
                    contentUri = FileProvider.getUriForFile(getBaseContext(),
                        "org.lorrenor.photoczip.provider", imageFile);

                } catch (Exception e) {
                    e.printStackTrace();
                    is_content_path =false;
                }

                if(!is_content_path){
                    // Fallback for files the FileProvider cannot map.
                    contentUri = FileUtils.convertFiletoUri(getBaseContext(), pathString);
                }

                uriList.add(contentUri);

            }

            Intent resultIntent = new Intent("org.lorrenor.photoczip.ACTION_RETURN_FILE");

            resultIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            // Read access covers the URIs in the ClipData, so the caller can open them.
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ClipData clipData = null;

            for(Uri uri: uriList){

                if(clipData == null) {
                    // The first URI creates the ClipData with an empty MIME type list; each later
                    // URI is added as a further item. onResume calls this only with a non-empty
                    // list, so clipData is set by the time it is attached.
                    clipData = new ClipData("Paths", new String[] {},
                            new ClipData.Item(uri));
                    continue;

                }
                ClipData.Item item = new ClipData.Item(uri);

                clipData.addItem(item);
            }

            resultIntent.setClipData(clipData);

            LogUtils.debug(TAG, "return imgs OK");

            setResult(RESULT_OK, resultIntent);

            finish();
        } catch (Exception e) {
            e.printStackTrace();

            LogUtils.debug(TAG, "return imgs OK");

            setResult(RESULT_CANCELED);
            finish();

        }

    }

    /**
     * Arms the GET_CONTENT reply: getContentStatus starts false, and earlier paths are dropped.
     */
    private void handleGetContent() {
        LogUtils.debug(TAG, "handlegetcontent");
        getContent = true;
        getContentStatus = false;

        contentImgs.clear();

    }

    /**
     * Applies preference defaults, then compares the stored "lastUpdate" value with the installed
     * version code. When they differ, all preferences are cleared if the version is 76 or lower,
     * and the new code is stored. Example: stored 0, installed 80 means no clear, and 80 is
     * stored.
     */
    private void runUpdatesIfNecessary(){
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // log version
            LogUtils.debug(TAG, "version code: " + versionCode);

            // With readAgain false, defaults from pref_general are applied only the first time;
            // existing values are not overwritten.
            PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            LogUtils.debug(TAG, prefs.getBoolean(getApplicationContext().getResources().getString(R.string.pref_key_img_popup_config), true) + "");

            LogUtils.debug(TAG, "lastUpdate: " + prefs.getLong("lastUpdate", 0));

            // first-time run or new version
            if (prefs.getLong("lastUpdate", 0)!= versionCode) {


                if(versionCode <= 76) {
                    // clean preferences
                    prefs.edit().clear().apply();
                }

                prefs.edit().putLong("lastUpdate", versionCode).apply();
                LogUtils.debug(TAG, "updating preference!");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the whole external cache folder. Commons IO deleteQuietly reports failure instead of
     * throwing, and it also accepts null.
     */
    private void clearCache(){
        LogUtils.debug(TAG, "cache folder: "+ getApplicationContext().getExternalCacheDir());
        org.apache.commons.io.FileUtils.deleteQuietly(getApplicationContext().getExternalCacheDir());
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position 1 gives the optimized list; any other position gives the album list.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            if(position == 1)
                return ImageOptimizedListFragment.newInstance();
            else
                return ImageListFragment.newInstance();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.tab_album);
                case 1:
                    return getResources().getString(R.string.tab_optimized);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, so notifyDataSetChanged (via refresh) detaches and
            // re-adds each fragment and rebuilds its view.
            return POSITION_NONE;
        }
    }

}
