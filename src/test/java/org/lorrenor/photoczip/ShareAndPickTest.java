/*
 * Tests how MainActivity takes images from other apps and hands them back. ACTION_SEND and
 * ACTION_SEND_MULTIPLE compress the shared images into the output folder, and a shared content
 * stream with no file path is first copied into the external cache. ACTION_GET_CONTENT makes the
 * app return its compressed files as content URIs of its own provider, in the order they were
 * picked. OtherAppProvider serves bytes from its static file and fails when that file is null,
 * which setUp sets it to. Utils.getRealPathFromURI is checked against a MediaStore URI, a file URI
 * and a provider URI.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.lorrenor.photoczip.utils.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndPickTest {

    /**
     * Authority under which otherAppUri registers OtherAppProvider.
     */
    private static final String OTHER_APP = "com.example.gallery";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.reset();
        // The static file carries over between tests, so each test starts with it unset and
        // therefore unreadable.
        OtherAppProvider.file = null;
    }

    @Test
    public void sendOneImageCompressesItIntoTheOutputFolder() throws Exception {
        File photo = TestSupport.picture(tmp.getRoot(), "beach.jpg", 300, 200);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        // The manifest must route this intent to MainActivity and to no other activity.
        assertOpensMain(send);

        Robolectric.buildActivity(MainActivity.class, send).setup();
        File out = TestSupport.outputFolder();
        // With dimension 150, the 300x200 picture comes out at 150x100: the long side shrinks to
        // 150 and the aspect ratio is kept.
        TestSupport.compress("80", "150");

        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image bounds, without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(out, "0_beach.jpg").getPath(), size);
        assertEquals(150, size.outWidth);
        assertEquals(100, size.outHeight);
        // Unlike a camera shot, a shared original is not deleted.
        assertTrue(photo.exists());
    }

    @Test
    public void sendSeveralImagesCompressesEachOne() throws Exception {
        File first = TestSupport.picture(tmp.getRoot(), "a.jpg", 200, 100);
        // The second image reaches the app only through the other app's content URI.
        OtherAppProvider.file = TestSupport.picture(tmp.newFolder("other"), "b.jpg", 200, 100);
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        Uri.fromFile(first), otherAppUri())));
        assertOpensMain(send);

        Robolectric.buildActivity(MainActivity.class, send).setup();
        File out = TestSupport.outputFolder();
        TestSupport.compress("80", "100");

        List<String> names = new ArrayList<>(Arrays.asList(out.list()));
        assertEquals(2, names.size());
        assertTrue(names.remove("0_a.jpg"));
        // The provider-served image gets "0_" plus digits and ".jpeg", not its display name 7.jpg,
        // so only the pattern is checked.
        assertTrue(names.get(0), names.get(0).matches("0_\\d+\\.jpeg"));
    }

    @Test
    public void sharedStreamWithoutDataIsCopiedToTheCacheThenCompressed() throws Exception {
        OtherAppProvider.file = TestSupport.picture(tmp.getRoot(), "shared.jpg", 200, 100);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, otherAppUri());

        File out = TestSupport.outputFolder();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        // The content URI has no _data path, so starting the activity copies it into the external
        // cache dir: exactly one file, byte for byte.
        File[] copies = activity.getExternalCacheDir().listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(Files.readAllBytes(OtherAppProvider.file.toPath()), Files.readAllBytes(copies[0].toPath()));
        TestSupport.compress("80", "100");

        // The output is named after the cache copy.
        assertTrue(new File(out, "0_" + copies[0].getName()).exists());
    }

    @Test
    public void getContentReturnsTheCompressedImagesAsContentUris() throws Exception {
        File folder = tmp.newFolder("trip");
        TestSupport.picture(folder, "a.jpg", 200, 100);
        TestSupport.picture(folder, "b.png", 200, 100);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        assertOpensMain(pick);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, pick).setup();
        File out = TestSupport.outputFolder();
        // Main is paused while the grid opens on top, as when the user browses a folder during a
        // pick.
        main.pause();
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class,
                new Intent(main.get(), ImageGridActivity.class).putExtra("folderPath", folder.getPath())).setup().get();
        RecyclerView rows = grid.findViewById(R.id.img_grid_recycler_view);
        // Waits until both rows are bound.
        TestSupport.idleUntil(() -> rows.getChildCount() == 2);
        // Row 1 is tapped before row 0, and the returned clip items must follow that tap order.
        List<String> picked = Arrays.asList(pathAt(rows, 1), pathAt(rows, 0));
        TestSupport.tap(rows, rows.getLayoutManager().findViewByPosition(1));
        TestSupport.tap(rows, rows.getLayoutManager().findViewByPosition(0));
        grid.findViewById(R.id.grid_compress_ok).performClick();
        TestSupport.compress("80", "100");
        // In pick mode, the grid finishes once the compression is done.
        assertTrue(grid.isFinishing());
        // Resuming main is what sets the result and finishes it.
        main.resume();

        assertEquals(Activity.RESULT_OK, shadowOf(main.get()).getResultCode());
        ClipData clip = shadowOf(main.get()).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        for (int i = 0; i < 2; i++) {
            Uri uri = clip.getItemAt(i).getUri();
            // Each URI uses the app's own provider authority and reads back the same bytes as its
            // output file.
            assertEquals("org.lorrenor.photoczip.provider", uri.getAuthority());
            File written = new File(out, "0_" + new File(picked.get(i)).getName());
            try (InputStream in = main.get().getContentResolver().openInputStream(uri)) {
                assertArrayEquals(Files.readAllBytes(written.toPath()), in.readAllBytes());
            }
        }
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void returnedUrisKeepThePickOrderAndTheOutputNames() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")).setup();
        TestSupport.outputFolder();
        // The suffix "_s" is stored before the next resume and then appears in every returned
        // name.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit()
                .putString(main.get().getString(R.string.pref_key_img_suffix), "_s").commit();
        // Nothing has been picked yet, so resuming does not finish the activity.
        main.pause().resume();
        assertFalse("nothing picked yet", main.get().isFinishing());

        // The static pick state is set directly, with no image files present, since only the URIs
        // are checked.
        MainActivity.getContentStatus = true;
        MainActivity.contentImgs.addAll(Arrays.asList("/d/c.jpg", "/d/a.jpg", "/d/b.png"));
        main.pause().resume();

        ClipData clip = shadowOf(main.get()).getResultIntent().getClipData();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            paths.add(clip.getItemAt(i).getUri().getPath());
        }
        // Each path becomes /external/Pictures/Photoczip/ plus "0_", the base name, the suffix and
        // the original extension, for example /d/c.jpg to 0_c_s.jpg; c stays first, so the order
        // is kept and not sorted.
        assertEquals(Arrays.asList("/external/Pictures/Photoczip/0_c_s.jpg",
                "/external/Pictures/Photoczip/0_a_s.jpg", "/external/Pictures/Photoczip/0_b_s.png"), paths);
        assertEquals("org.lorrenor.photoczip.provider", clip.getItemAt(0).getUri().getAuthority());
    }

    @Test
    public void realPathComesFromDataOrTheFileUri() throws Exception {
        File media = tmp.newFolder("DCIM");
        File photo = TestSupport.picture(media, "p.jpg", 20, 20);
        MediaStoreStub.register(media);
        OtherAppProvider.file = photo;

        // MediaStoreStub resolves row 1 to the photo's absolute path; a file URI gives its own
        // path; the provider URI, which has no _data column, gives an empty string rather than
        // null.
        Uri mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        assertEquals(photo.getAbsolutePath(), Utils.getRealPathFromURI(TestSupport.context(), mediaUri));
        assertEquals("/x/y.jpg", Utils.getRealPathFromURI(TestSupport.context(), Uri.parse("file:///x/y.jpg")));
        assertEquals("", Utils.getRealPathFromURI(TestSupport.context(), otherAppUri()));
    }

    @Test
    public void unreadableShareShowsTheErrorAndCompressesNothing() {
        // The file is left null, so openFile throws FileNotFoundException("image gone").
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, otherAppUri());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        TestSupport.idle();

        // No dialog opens, and the exception's message is shown in the activity's views.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), "image gone"));
    }

    private static void assertOpensMain(Intent intent) {
        List<ResolveInfo> found = TestSupport.context().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
    }

    private static Uri otherAppUri() {
        // Registers the provider under OTHER_APP on each call; the returned URI points at item 7.
        Robolectric.setupContentProvider(OtherAppProvider.class, OTHER_APP);
        return Uri.parse("content://" + OTHER_APP + "/images/7");
    }

    private static String pathAt(RecyclerView rows, int position) {
        View row = rows.getLayoutManager().findViewByPosition(position);
        // The img_grid_path text view holds the row's file path.
        return ((TextView) row.findViewById(R.id.img_grid_path)).getText().toString();
    }

    /** Another app's provider: it serves the image's bytes but has no _data column. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Static so that tests can set it without an instance; openFile reads it on each call.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row with DISPLAY_NAME "7.jpg" and no other column.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"7.jpg"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (file == null) {
                throw new FileNotFoundException("image gone");
            }
            // The descriptor is read-only, so a caller can read the image but cannot write to it.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update each report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
