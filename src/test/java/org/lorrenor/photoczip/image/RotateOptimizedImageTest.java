/*
 * Checks ImageUtil.rotateOptimizedImage on real files with Robolectric's native graphics. A small
 * JPEG must come back turned and much smaller than a quality-95 encoding, a PNG must stay a PNG,
 * and a BMP must be refused and left untouched.
 */
package org.lorrenor.photoczip.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotateOptimizedImageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.reset();
        // Stores the image quality preference as the string "95", the level the first test
        // measures against; commit writes it synchronously, so it is set before the test body
        // runs.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
                .putString(TestSupport.context().getString(R.string.pref_key_img_quality), "95").commit();
    }

    @Test
    public void reencodeLargerThanOriginalIsRetriedAtLowerQuality() throws Exception {
        File f = TestSupport.picture(tmp.getRoot(), "a.jpg", 300, 200);
        Bitmap bitmap = BitmapFactory.decodeFile(f.getPath());
        ByteArrayOutputStream at95 = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, at95);
        try (FileOutputStream os = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, os);
        }
        assertTrue(f.length() < at95.size());

        assertTrue(rotate(f, 90, 1f));
        assertEquals(200, BitmapFactory.decodeFile(f.getPath()).getWidth());
        // The turn shows as a width of 200 (from 300x200). The file must also end up under half
        // the quality-95 size of the same picture, which is how the test tells a lower-quality
        // retry from a plain re-encode at the preferred 95.
        assertTrue(f.length() * 2 < at95.size());
    }

    @Test
    public void pngStaysPngAndOtherSuffixesAreRefused() throws Exception {
        File png = TestSupport.picture(tmp.getRoot(), "a.png", 60, 40);
        assertTrue(rotate(png, 270, -1f));
        byte[] bytes = Files.readAllBytes(png.toPath());
        // The first four bytes must be the PNG signature, and 60x40 turned by 270 decodes 40 wide.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(bytes, 4));
        assertEquals(40, BitmapFactory.decodeFile(png.getPath()).getWidth());

        File bmp = TestSupport.picture(tmp.getRoot(), "a.bmp", 60, 40);
        byte[] before = Files.readAllBytes(bmp.toPath());
        assertFalse(rotate(bmp, 90, 1f));
        assertArrayEquals(before, Files.readAllBytes(bmp.toPath()));
    }

    /**
     * Runs the rotation on its own thread while TestSupport.idleUntil drives the test thread until
     * the task is done. get then returns at once, and any failure of the call comes out as
     * ExecutionException. The fifth argument is fixed at 1f.
     */
    private static boolean rotate(File f, int orientation, float sx) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(() ->
                ImageUtil.rotateOptimizedImage(TestSupport.context(), f.getPath(), orientation, sx, 1f));
        new Thread(task).start();
        TestSupport.idleUntil(task::isDone);
        return task.get();
    }
}
