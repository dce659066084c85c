/*
 * Checks the folder listings and the output-path builder of Utils against real files in a
 * temporary folder. The listing checks compare only file names, in order, and the app folder is
 * set before paths are built, since outputs not kept beside their source go there.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.utils.Utils;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void imagesByFolderListOnlyVisibleImagesAndZipsOnRequestInEachOrder() throws Exception {
        File dir = tmp.getRoot();
        // name, size, time: name order B < a < c < d, size c < a < d < B, date d < B < c < a
        file(dir, "a.jpeg", 20, 4);
        file(dir, "B.PNG", 40, 2);
        file(dir, "c.bmp", 10, 3);
        file(dir, "d.zip", 30, 1);
        file(dir, "notes.txt", 5, 5);
        // None of the text file, the dot-file or the folder named like an image is expected in any
        // listing.
        file(dir, ".hidden.jpg", 5, 5);
        new File(dir, "folder.jpg").mkdir();
        String d = dir.getPath();

        // As asserted, the second argument admits the zip and the third reverses the order; here
        // the order is ascending by time (2, 3 and 4 minutes) and d.zip is left out.
        assertNames(Utils.getImagesByFolder(d, false, false), "B.PNG", "c.bmp", "a.jpeg");
        assertNames(Utils.getImagesByFolder(d, true, true), "a.jpeg", "c.bmp", "B.PNG", "d.zip");
        assertNames(Utils.getImagesByFolderBySize(d, true, false), "c.bmp", "a.jpeg", "d.zip", "B.PNG");
        assertNames(Utils.getImagesByFolderBySize(d, false, true), "B.PNG", "a.jpeg", "c.bmp");
        // Name order is case-sensitive, so B sorts before a.
        assertNames(Utils.getImagesByFolderByName(d, true, false), "B.PNG", "a.jpeg", "c.bmp", "d.zip");
        assertNames(Utils.getImagesByFolderByName(d, false, true), "c.bmp", "a.jpeg", "B.PNG");
        String missing = new File(dir, "missing").getPath();
        // A folder that does not exist gives an empty list.
        assertTrue(Utils.getImagesByFolder(missing, true, false).isEmpty());
        assertTrue(Utils.getImagesByFolderBySize(missing, true, false).isEmpty());
        assertTrue(Utils.getImagesByFolderByName(missing, true, false).isEmpty());
    }

    @Test
    public void optimizedImgPathPlacesAndNamesTheOutput() {
        Utils.setApp_folder("/out");
        // With the second flag true, the source folder and name are kept without prefix or suffix,
        // while the extension still turns to .jpg.
        assertEquals("/a/b/c.jpg", Utils.optimizedImgPath("/a/b/c.png", true, true, true, "0_", "_s"));
        assertEquals("/a/b/c.png", Utils.optimizedImgPath("/a/b/c.png", false, true, false, "0_", ""));
        // With the first and third flags false, the given prefix and suffix are not applied and
        // the extension stays .png.
        assertEquals("/out/c.png", Utils.optimizedImgPath("/a/b/c.png", false, false, false, "0_", "_s"));
        assertEquals("/out/0_c_s.jpg", Utils.optimizedImgPath("/a/b/c.PNG", true, false, true, "0_", "_s"));
        // A blank suffix adds nothing, and .jpeg is not turned into .jpg.
        assertEquals("/out/0_c.jpeg", Utils.optimizedImgPath("/a/b/c.jpeg", true, false, true, "0_", " "));
    }

    private static void file(File dir, String name, int size, int minute) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Minutes after the epoch, so 4 gives 240000 ms; this fixes the date order whatever order
        // the files were written in.
        file.setLastModified(minute * 60_000L);
    }

    private static void assertNames(ArrayList<String> paths, String... names) {
        List<String> got = new ArrayList<>();
        for (String path : paths) {
            got.add(new File(path).getName());
        }
        assertEquals(Arrays.asList(names), got);
    }
}
