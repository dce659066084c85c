/*
 * Exercises FileUtils against files in a temporary folder: zipping, copying, renaming, deleting,
 * the media cursor, and the document URI built for a file on a second storage volume. The pictures
 * come from TestSupport, so their bytes are real image data. Each test compares file contents or
 * archive entries instead of relying on return values alone.
 */
package org.lorrenor.photoczip.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = TestSupport.context();
    private File dir;

    @Before
    public void setUp() {
        TestSupport.reset();
        dir = tmp.getRoot();
        // Registered with this test's root folder before each test; copyRenameAndDelete expects
        // the cursor from loadCursor to list exactly the image left there.
        MediaStoreStub.register(dir);
    }

    @Test
    public void zipPacksEachFileAndKeepsAnExistingArchive() throws Exception {
        File a = TestSupport.picture(new File(dir, "x"), "a.jpg", 40, 30);
        File b = TestSupport.picture(dir, "b.png", 40, 30);
        File zip = new File(dir, "out.zip");
        // a lies in subfolder x, yet its entry is named a.jpg: entries keep only the file name, in
        // the order given.
        assertTrue(FileUtils.zip(context, paths(a, b), zip.getPath()));
        try (ZipFile z = new ZipFile(zip)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                names.add(e.getName());
            }
            assertEquals(Arrays.asList("a.jpg", "b.png"), names);
            assertArrayEquals(Files.readAllBytes(a.toPath()), z.getInputStream(z.getEntry("a.jpg")).readAllBytes());
        }
        long size = zip.length();
        // An archive that already exists is refused and left as it was, its length unchanged.
        assertFalse(FileUtils.zip(context, paths(b), zip.getPath()));
        assertEquals(size, zip.length());
        File sameName = TestSupport.picture(new File(dir, "y"), "a.jpg", 30, 40);
        // Two inputs with the same file name, from folders x and y, would clash as entries, and
        // the call returns false.
        assertFalse(FileUtils.zip(context, paths(a, sameName), new File(dir, "two.zip").getPath()));
    }

    @Test
    public void fileOnACardGetsTheCardsDocumentUri() {
        // Robolectric's files folder lies outside its external storage: a second volume, as a card is
        File card = new File(context.getExternalFilesDirs(null)[0].getPath().split("/Android/data")[0]);
        // The part of the path before /Android/data is taken as the volume root, and its last
        // segment serves as the volume id in the expected URI.
        File folder = new File(card, "Pictures/Photoczip");
        TestSupport.pref(R.string.pref_key_storage, folder.getPath());
        // The expected document id is the volume id, a colon, then the path below the root, with :
        // as %3A, / as %2F and the space as %20; a root ending in vol would give
        // vol:Pictures/Photoczip/a b.zip.
        assertEquals("content://com.android.externalstorage.documents/document/" + card.getName() + "%3APictures%2FPhotoczip%2Fa%20b.zip",
                FileUtils.convertFiletoUri(context, new File(folder, "a b.zip").getPath()).toString());
    }

    @Test
    public void copyRenameAndDelete() throws Exception {
        File a = TestSupport.picture(dir, "a.jpg", 40, 30);
        File b = TestSupport.picture(dir, "b.png", 40, 30);
        byte[] bytes = Files.readAllBytes(a.toPath());
        File copy = new File(dir, "copy.jpg");
        assertTrue(FileUtils.copy(a, copy));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        // Copying a file that does not exist returns false.
        assertFalse(FileUtils.copy(new File(dir, "none.jpg"), new File(dir, "c.jpg")));

        File renamed = new File(dir, "r.jpg");
        assertTrue(FileUtils.renameImageFile(context, a, renamed));
        assertFalse(a.exists());
        assertArrayEquals(bytes, Files.readAllBytes(renamed.toPath()));
        // a has already been moved, so renaming it again returns false.
        assertFalse(FileUtils.renameImageFile(context, a, new File(dir, "s.jpg")));

        FileUtils.deleteFiles(context, paths(b, copy));
        assertFalse(b.exists() || copy.exists());
        try (Cursor cursor = FileUtils.loadCursor(context)) {
            // After the deletes only r.jpg remains, and the cursor yields just its path.
            assertEquals(Arrays.asList(renamed.getPath()), FileUtils.getImagePaths(cursor, 0));
        }
    }

    private static ArrayList<String> paths(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getPath());
        }
        return paths;
    }
}
