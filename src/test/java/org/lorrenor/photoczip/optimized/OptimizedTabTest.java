/*
 * Drives the list of optimized files on page 1 of MainActivity's pager. Each test puts pictures,
 * zips or other files into the output folder with chosen modification times, starts the activity
 * and taps rows through TestSupport. It then checks the row order, the static
 * ImageOptimizedListFragment.selectedImgs list and the visibility of the selection actions in
 * MainActivity.mMenu. It also checks what delete, delete all, rename, share and pull to refresh do
 * to the files and to the started intents.
 */
package org.lorrenor.photoczip.optimized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.fragment.ImageOptimizedListFragment;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptimizedTabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        out = TestSupport.outputFolder();
        // Makes media store queries answer from the files under the temporary folder for the whole
        // test.
        MediaStoreStub.register(tmp.getRoot());
    }

    @Test
    public void listsNewestFirstWithZipsAndTogglesSelectionMenu() throws Exception {
        // Times are seconds turned into modification times, and rows are expected newest first.
        // notes.txt, though newest at 4000, must be missing from the list, while the zip sits
        // among the pictures.
        file(TestSupport.picture(out, "old.jpg", 40, 30), 1000);
        file(zip(new File(out, "pack.zip")), 2000);
        file(TestSupport.picture(out, "new.png", 40, 30), 3000);
        file(new File(out, "notes.txt"), 4000);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        assertEquals(Arrays.asList("new.png", "pack.zip", "old.jpg"), names(list));

        // Rows are 0 new.png, 1 pack.zip, 2 old.jpg. Tapping row 1 selects the zip by its full
        // path and shows all four selection actions. A second tap on the same row empties the
        // selection and hides all of them.
        TestSupport.tap(list, list.getChildAt(1));
        assertEquals(Arrays.asList(new File(out, "pack.zip").getPath()), ImageOptimizedListFragment.selectedImgs);
        assertTrue(visible(R.id.menu_delete) && visible(R.id.menu_delete_all)
                && visible(R.id.menu_share) && visible(R.id.menu_rename));
        TestSupport.tap(list, list.getChildAt(1));
        assertTrue(ImageOptimizedListFragment.selectedImgs.isEmpty());
        assertFalse(visible(R.id.menu_delete) || visible(R.id.menu_delete_all)
                || visible(R.id.menu_share) || visible(R.id.menu_rename));
    }

    @Test
    public void deleteRemovesSelectedAndDeleteAllEmptiesFolder() throws Exception {
        File a = file(TestSupport.picture(out, "a.jpg", 40, 30), 1000);
        File b = file(TestSupport.picture(out, "b.jpg", 40, 30), 2000);
        File z = file(zip(new File(out, "c.zip")), 3000);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        // Rows are c.zip, b.jpg, a.jpg, so this selects b.jpg; delete must remove only that file
        // and hide the actions again.
        TestSupport.tap(list, list.getChildAt(1));
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        TestSupport.idle();
        assertFalse(b.exists());
        assertTrue(a.exists() && z.exists());
        assertFalse(visible(R.id.menu_delete));
        list = activity.findViewById(R.id.optimized_recycler_view);
        assertEquals(Arrays.asList("c.zip", "a.jpg"), names(list));

        // Only c.zip is selected, yet delete_all must leave the folder empty, so a.jpg goes too.
        TestSupport.tap(list, list.getChildAt(0));
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        TestSupport.idle();
        assertEquals(0, out.list().length);
    }

    @Test
    public void renameGivesFirstSelectedFileTheTypedName() throws Exception {
        File a = file(TestSupport.picture(out, "a.jpg", 40, 30), 1000);
        File b = file(TestSupport.picture(out, "b.jpg", 40, 30), 2000);
        long size = b.length();
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        // Rows are b.jpg then a.jpg, and b is tapped first. The dialog must offer b's name, so
        // rename acts on the first selection and leaves a.jpg alone.
        TestSupport.tap(list, list.getChildAt(0));
        TestSupport.tap(list, list.getChildAt(1));
        shadowOf(activity).clickMenuItem(R.id.menu_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.dialog_file_rename);
        assertEquals("b.jpg", name.getText().toString());
        name.setText("holiday.jpg");
        dialog.findViewById(R.id.dialog_ok).performClick();
        TestSupport.idle();
        assertFalse(b.exists());
        assertTrue(a.exists());
        // holiday.jpg must keep b's exact length, so the content is carried over as it was, not
        // encoded again.
        assertEquals(size, new File(out, "holiday.jpg").length());
    }

    @Test
    public void shareStartsChooserWithProviderUris() throws Exception {
        File a = file(TestSupport.picture(out, "a.jpg", 40, 30), 1000);
        File z = file(zip(new File(out, "b.zip")), 2000);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        TestSupport.tap(list, list.getChildAt(1));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent send = shared(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("org.lorrenor.photoczip.provider", uri.getAuthority());

        // Adding the zip gives two selections. ACTION_SEND_MULTIPLE lists the uris in tap order,
        // so the first equals the single-share uri. Reading each uri through the content resolver
        // must give the matching file's length.
        TestSupport.tap(list, list.getChildAt(0));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        send = shared(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertEquals(uri, uris.get(0));
        assertEquals(z.length(), size(activity, uris.get(1)));
        assertEquals(a.length(), size(activity, uri));
    }

    @Test
    public void oneZipIsSharedAsZip() throws Exception {
        // FileOutputStream does not create a missing parent folder, and here no picture is made
        // before zip() writes into out.
        out.mkdirs();
        file(zip(new File(out, "b.zip")), 2000);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        TestSupport.tap(list, list.getChildAt(0));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        assertEquals("application/zip", shared(activity).getType());
    }

    @Test
    public void pullToRefreshListsNewFileAndKeepsTapsMarked() throws Exception {
        File a = file(TestSupport.picture(out, "a.jpg", 40, 30), 1000);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        // a.jpg is selected before the refresh. b.jpg, written afterwards, must appear on top once
        // the refresh runs, and the selection must be emptied.
        TestSupport.tap(list, list.getChildAt(0));
        file(TestSupport.picture(out, "b.jpg", 40, 30), 2000);
        // SwipeRefreshLayout has no public call that fires its listener, so the test reads the
        // private mListener field and calls onRefresh directly.
        SwipeRefreshLayout layout = activity.findViewById(R.id.optimized_swipe_refresh_layout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        TestSupport.idle();
        assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(list));
        assertTrue(ImageOptimizedListFragment.selectedImgs.isEmpty());

        // Row 1 is now a.jpg. After notifyDataSetChanged rebinds the rows, its background must
        // still be the highlight colour, so the mark survives a rebind.
        TestSupport.tap(list, list.getChildAt(1));
        assertEquals(Arrays.asList(a.getPath()), ImageOptimizedListFragment.selectedImgs);
        list.getAdapter().notifyDataSetChanged();
        TestSupport.idle();
        int highlight = activity.getColor(R.color.highlight);
        assertEquals(highlight, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    /**
     * Takes the next started activity, which must be a chooser that grants read access to the
     * shared uris, and returns the send intent wrapped in it.
     */
    private static Intent shared(MainActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Counts the bytes readable through the content resolver, which shows which file a provider
     * uri resolves to.
     */
    private static long size(MainActivity activity, Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible. The pager
     * then moves to page 1, and pending work runs before rows are read.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mViewPager.setCurrentItem(1);
        TestSupport.idle();
        return activity;
    }

    /**
     * Reads the static MainActivity.mMenu, so an activity must have built its menu first.
     */
    private static boolean visible(int id) {
        return MainActivity.mMenu.findItem(id).isVisible();
    }

    /**
     * Reads only attached child views, so the result is the rows laid out, in display order.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.optimized_filename)).getText().toString());
        }
        return names;
    }

    /**
     * Creates an empty file if none exists and sets its modification time from seconds, so 2000
     * becomes 2,000,000 ms.
     */
    private static File file(File f, long time) throws Exception {
        if (!f.exists()) {
            f.createNewFile();
        }
        f.setLastModified(time * 1000);
        return f;
    }

    /**
     * Writes a one-entry archive holding x.txt with the text "x", so the zip is valid and not
     * empty.
     */
    private static File zip(File f) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("x.txt"));
            zip.write("x".getBytes());
        }
        return f;
    }
}
