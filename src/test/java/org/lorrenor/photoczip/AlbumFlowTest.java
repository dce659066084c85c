/*
 * Robolectric tests that use the album list and ImageGridActivity as a user would, on small
 * pictures that TestSupport writes into a temporary folder registered with MediaStoreStub. They
 * cover folder rows with counts and the newest image, pull-to-refresh, opening a folder,
 * selecting, selecting all, clearing, sorting, and compressing through to the Optimized tab. The
 * helpers read shown text, ticks and order, and poll through TestSupport.idleUntil because loads
 * finish asynchronously.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumFlowTest {

    /**
     * A fresh folder for each test, removed afterwards, so pictures never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before each test; the output folder is set up after TestSupport.reset.
        TestSupport.reset();
        TestSupport.outputFolder();
    }

    @Test
    public void albumListsFoldersWithCountsRefreshesAndOpensTheGrid() throws Exception {
        File camera = new File(tmp.getRoot(), "Camera");
        File shots = new File(tmp.getRoot(), "Shots");
        // Modification times decide what is newest: Camera's newest is new.png at 3,000,000 and
        // Shots' is one.jpg at 2,000,000, so Camera comes first, shown with new.png.
        TestSupport.picture(camera, "old.jpg", 40, 30).setLastModified(1_000_000L);
        TestSupport.picture(camera, "new.png", 40, 30).setLastModified(3_000_000L);
        TestSupport.picture(shots, "one.jpg", 40, 30).setLastModified(2_000_000L);
        MediaStoreStub.register(tmp.getRoot());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.image_list_recyclerview);
        TestSupport.idleUntil(() -> list.getChildCount() == 2);
        // Row text is folder name, count and newest image path, joined by spaces.
        assertEquals("Camera 2 " + camera + "/new.png", row(list, 0));
        assertEquals("Shots 1 " + shots + "/one.jpg", row(list, 1));

        // At 4,000,000, two.jpg becomes the newest image of all, so after the refresh Shots moves
        // to the top with a count of 2.
        TestSupport.picture(shots, "two.jpg", 40, 30).setLastModified(4_000_000L);
        pullDown(activity.findViewById(R.id.image_list_swipe_refresh_layout));
        TestSupport.idleUntil(() -> row(list, 0).startsWith("Shots"));
        assertEquals("Shots 2 " + shots + "/two.jpg", row(list, 0));
        assertEquals("Camera 2 " + camera + "/new.png", row(list, 1));

        // After the refresh, row 1 is Camera, so the grid must open with Camera's path.
        TestSupport.tap(list, list.getChildAt(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(camera.getPath(), next.getStringExtra("folderPath"));
    }

    @Test
    public void albumListsImagesWithUpperCaseExtensions() throws Exception {
        File dcim = new File(tmp.getRoot(), "DCIM");
        // An upper-case extension must still be picked up as an image.
        TestSupport.picture(dcim, "IMG_1.JPG", 40, 30);
        MediaStoreStub.register(tmp.getRoot());
        RecyclerView list = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.image_list_recyclerview);
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("DCIM 1 " + dcim + "/IMG_1.JPG", row(list, 0));
    }

    @Test
    public void gridSelectsSelectsAllClearsAndSortsBothWays() throws Exception {
        File folder = tmp.getRoot();
        // every order differs: date b<c<a, size c<a<b, name a<b<c
        TestSupport.picture(folder, "a.jpg", 80, 80).setLastModified(3_000_000L);
        TestSupport.picture(folder, "b.jpg", 160, 160).setLastModified(1_000_000L);
        TestSupport.picture(folder, "c.jpg", 40, 40).setLastModified(2_000_000L);
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent().putExtra("folderPath", folder.getPath())).setup().get();
        assertEquals(folder.getName(), activity.getTitle().toString());
        RecyclerView grid = activity.findViewById(R.id.img_grid_recycler_view);
        // The first shown order is newest first: a (3,000,000), c (2,000,000), b (1,000,000).
        awaitOrder(grid, "a.jpg", "c.jpg", "b.jpg");
        assertTrue(text(grid.findViewHolderForAdapterPosition(0).itemView, R.id.img_grid_detail).endsWith(" MB"));

        // In date order, positions 0 and 2 are a and b, so both are selected in the order tapped.
        TestSupport.tap(grid, grid.findViewHolderForAdapterPosition(0).itemView);
        TestSupport.tap(grid, grid.findViewHolderForAdapterPosition(2).itemView);
        assertEquals(Arrays.asList(path(folder, "a.jpg"), path(folder, "b.jpg")), ImageGridActivity.selectedImg);
        assertEquals(Arrays.asList(true, false, true), ticks(grid));
        // A second tap on a selected image deselects it and hides its tick.
        TestSupport.tap(grid, grid.findViewHolderForAdapterPosition(0).itemView);
        assertEquals(Arrays.asList(path(folder, "b.jpg")), ImageGridActivity.selectedImg);
        assertEquals(Arrays.asList(false, false, true), ticks(grid));

        // With only one image selected, clear-all stays hidden; it shows after select-all and
        // hides again after clearing.
        assertFalse(ImageGridActivity.mMenu.findItem(R.id.menu_clear_all).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_select_all);
        TestSupport.idle();
        assertEquals(3, ImageGridActivity.selectedImg.size());
        assertEquals(Arrays.asList(true, true, true), ticks(grid));
        assertTrue(ImageGridActivity.mMenu.findItem(R.id.menu_clear_all).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_clear_all);
        TestSupport.idle();
        assertTrue(ImageGridActivity.selectedImg.isEmpty());
        assertEquals(Arrays.asList(false, false, false), ticks(grid));
        assertFalse(ImageGridActivity.mMenu.findItem(R.id.menu_clear_all).isVisible());

        // Each sort item is clicked twice and the order flips: name gives c-b-a, then a-b-c; size
        // (b 160, a 80, c 40 pixels) gives b-a-c, then c-a-b; date, which starts newest first,
        // gives b-c-a, then a-c-b.
        sort(activity, grid, R.id.submenu_sort_by_name, "c.jpg", "b.jpg", "a.jpg");
        sort(activity, grid, R.id.submenu_sort_by_name, "a.jpg", "b.jpg", "c.jpg");
        sort(activity, grid, R.id.submenu_sort_by_size, "b.jpg", "a.jpg", "c.jpg");
        sort(activity, grid, R.id.submenu_sort_by_size, "c.jpg", "a.jpg", "b.jpg");
        sort(activity, grid, R.id.submenu_sort_by_date, "b.jpg", "c.jpg", "a.jpg");
        sort(activity, grid, R.id.submenu_sort_by_date, "a.jpg", "c.jpg", "b.jpg");

        // The config dialog is still the latest one because the grid has no selection here; cancel
        // then finishes the grid.
        Dialog config = compressWithQuality80AndDimension200(activity);
        assertSame(config, ShadowDialog.getLatestDialog());
        activity.findViewById(R.id.grid_compress_cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void compressionFromTheGridWritesPrefixedOutputAndDoneShowsTheOptimizedTab() throws Exception {
        File out = TestSupport.outputFolder();
        File folder = tmp.getRoot();
        File jpg = TestSupport.picture(folder, "big.jpg", 400, 300);
        File png = TestSupport.picture(folder, "tall.png", 300, 600);
        // MainActivity is built and paused first, so resuming it later shows which tab it switched
        // to.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause();
        ImageGridActivity activity = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent().putExtra("folderPath", folder.getPath())).setup().get();
        RecyclerView grid = activity.findViewById(R.id.img_grid_recycler_view);
        TestSupport.idleUntil(() -> grid.getChildCount() == 2);
        TestSupport.tap(grid, grid.getChildAt(0));
        TestSupport.tap(grid, grid.getChildAt(1));

        Dialog config = compressWithQuality80AndDimension200(activity);
        // After OK, the config dialog is gone and the progress dialog becomes the latest one.
        assertFalse(config.isShowing());

        Dialog progress = ShadowDialog.getLatestDialog();
        Button done = progress.findViewById(R.id.dialog_ok);
        // Done appears only when compression ends, and by then the message reports 2 of 2.
        TestSupport.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.btn_done), done.getText().toString());
        assertTrue(((TextView) progress.findViewById(R.id.dialog_msg)).getText().toString().contains("2/2"));
        // With dimension 200, both outputs come out 200 wide with their aspect kept: 400x300
        // becomes 200x150 and 300x600 becomes 200x400. The format is kept, and the name gains the
        // "0_" prefix.
        assertPicture(new File(out, "0_big.jpg"), "image/jpeg", 200, 150, jpg);
        assertPicture(new File(out, "0_tall.png"), "image/png", 200, 400, png);

        done.performClick();
        assertTrue(activity.isFinishing());
        main.resume();
        // Item 1 of the pager is the Optimized tab, which Done asks MainActivity to show.
        assertEquals(1, main.get().mViewPager.getCurrentItem());
    }

    /**
     * Opens the config dialog from the grid, types 80 and 200, and confirms; returns the dialog so
     * callers can check what it did.
     */
    private static Dialog compressWithQuality80AndDimension200(ImageGridActivity activity) {
        activity.findViewById(R.id.grid_compress_ok).performClick();
        Dialog config = ShadowDialog.getLatestDialog();
        ((EditText) config.findViewById(R.id.config_quality_value)).setText("80");
        ((EditText) config.findViewById(R.id.config_dimension_value)).setText("200");
        config.findViewById(R.id.dialog_config_ok).performClick();
        return config;
    }

    private static void assertPicture(File file, String mime, int width, int height, File original) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which is enough for the type and size without decoding any
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(file.getName(), mime + " " + width + "x" + height,
                options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
        // The file name is the failure message, so a failure names the output at fault.
        assertTrue(file.getName(), file.length() < original.length());
    }

    private static void sort(ImageGridActivity activity, RecyclerView grid, int item, String... names) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        awaitOrder(grid, names);
    }

    private static void awaitOrder(RecyclerView grid, String... names) throws Exception {
        List<String> expected = Arrays.asList(names);
        // The order counts only when every row is laid out and the names match in sequence.
        TestSupport.idleUntil(() -> grid.getChildCount() == names.length && expected.equals(shown(grid)));
    }

    private static List<String> shown(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            // A position with no bound holder adds null, so the order check keeps polling until
            // layout catches up.
            names.add(holder == null ? null : new File(text(holder.itemView, R.id.img_grid_path)).getName());
        }
        return names;
    }

    private static List<Boolean> ticks(RecyclerView grid) {
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Expects every position to have a holder; with three small pictures, every row fits
            // on screen.
            View row = grid.findViewHolderForAdapterPosition(i).itemView;
            ticks.add(row.findViewById(R.id.img_grid_tick).getVisibility() == View.VISIBLE);
        }
        return ticks;
    }

    private static String path(File folder, String name) {
        return new File(folder, name).getPath();
    }

    private static String row(RecyclerView list, int index) {
        View row = list.getChildAt(index);
        // Uses the same folder, count and path format as the expected strings in the album tests.
        return text(row, R.id.img_folder) + " " + text(row, R.id.img_num) + " " + text(row, R.id.img_path);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void pullDown(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // A drag from y 10 down to 600 in steps of 50, long enough to start a refresh, as the
        // isRefreshing check confirms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 50; y <= 600; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(layout.isRefreshing());
        // Robolectric runs the spinner's animation without the view callback that ends it with the
        // refresh, so the registered listener is called here as that callback would
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        // The listener must stop the spinner itself once the reload is started.
        assertFalse(layout.isRefreshing());
    }
}
