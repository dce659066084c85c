/*
 * Checks how ImageUtil.handleImage sizes, encodes, names, places and marks one picture, driven by
 * the app's preferences and an optional config map. Each call runs on a single worker thread while
 * the test runs the main looper until the call completes, and the result must be OK. Outputs are
 * read back from the output folder, named with the 0_ prefix by default. Preferences set inside a
 * test stay set for the rest of it, so later assertions build on earlier settings, and each run
 * writes its result file again under the same name.
 */
package org.lorrenor.photoczip.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One thread, so each call finishes before the next one starts; it is shut down after each
     * test so that a stuck call does not linger.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private File dir;
    private File out;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        out = TestSupport.outputFolder();
        dir = tmp.newFolder();
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private void handle(File source, Map<String, Integer> config) throws Exception {
        Future<String> result = worker.submit(() -> ImageUtil.handleImage(TestSupport.context(), source.getAbsolutePath(), config));
        // The main looper is run while waiting, so any work the call hands to the main thread is
        // carried out.
        TestSupport.idleUntil(result::isDone);
        assertEquals("OK", result.get());
    }

    private static Map<String, Integer> config(Integer percentage, Integer dimension) {
        Map<String, Integer> config = new HashMap<>();
        config.put(ImageUtil.CONFIG_PERCENTAGE, percentage);
        // Without a dimension the map holds only the percentage, which may itself be null; tests
        // that pass null instead of a map leave the settings to the preferences.
        if (dimension != null) {
            config.put(ImageUtil.CONFIG_DIMENSION, dimension);
        }
        return config;
    }

    private String sized(File source, Map<String, Integer> config) throws Exception {
        handle(source, config);
        Dimension size = Imaging.getImageSize(new File(out, "0_" + source.getName()));
        return size.width + "x" + size.height;
    }

    private static TiffField exif(File file, TagInfo tag) throws Exception {
        JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(file);
        // Null both when the file has no metadata and when the tag is absent, so a stripped file
        // and a missing tag read alike.
        return metadata == null ? null : metadata.findEXIFValueWithExactMatch(tag);
    }

    private static int changedRows(File a, File b, int from, int to) {
        Bitmap one = BitmapFactory.decodeFile(a.getAbsolutePath());
        Bitmap two = BitmapFactory.decodeFile(b.getAbsolutePath());
        int rows = 0;
        // Counts the rows from from to to-1 that have at least one differing pixel; both pictures
        // must share a width and reach row to.
        for (int y = from; y < to; y++) {
            for (int x = 0; x < one.getWidth(); x++) {
                if (one.getPixel(x, y) != two.getPixel(x, y)) {
                    rows++;
                    // One difference is enough, so each row counts at most once.
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void sizingFollowsDimensionLongSideKeepPercentageAndTheCap() throws Exception {
        File land = TestSupport.picture(dir, "land.jpg", 800, 600);
        File tall = TestSupport.picture(dir, "tall.jpg", 600, 1200);
        File wide = TestSupport.picture(dir, "wide.jpg", 6400, 100);
        TestSupport.pref(R.string.pref_key_img_dimension, 400);
        // With dimension 400 the width becomes 400 and the height follows: 800x600 gives 400x300,
        // and 600x1200 gives 400x800.
        assertEquals("400x300", sized(land, null));
        assertEquals("400x800", sized(tall, null));
        TestSupport.pref(R.string.pref_key_reduce_by_long_side, true);
        // Reduced by the long side, 1200 becomes 400, and 600 scales by a third to 200.
        assertEquals("200x400", sized(tall, null));
        TestSupport.pref(R.string.pref_key_keep_dimension, true);
        // Keeping the dimension leaves 800x600 as it is, yet 6400x100 is cut to a width of 5120, a
        // scale of 0.8 that makes the height 80.
        assertEquals("800x600", sized(land, null));
        assertEquals("5120x80", sized(wide, null));
        TestSupport.pref(R.string.pref_key_resize_by_percentage, true);
        TestSupport.pref(R.string.pref_key_img_percentage, 25);
        // A percentage of 25 wins over keeping the dimension: 800x600 becomes 200x150.
        assertEquals("200x150", sized(land, null));
        TestSupport.pref(R.string.pref_key_keep_dimension, false);
        // A config percentage of 10 replaces the stored 25, giving 80x60.
        assertEquals("80x60", sized(land, config(10, null)));
        // A config dimension of 200 wins over the percentage: 800 to 200 is a quarter, so 600
        // becomes 150.
        assertEquals("200x150", sized(land, config(10, 200)));
    }

    @Test
    public void fileSizeTargetShrinksTheFile() throws Exception {
        File photo = TestSupport.picture(dir, "big.jpg", 1600, 1200);
        File result = new File(out, "0_big.jpg");
        handle(photo, null);
        // 250 * 1024 is 256000 bytes; the first run, without a size target, must exceed it for the
        // second run to show a shrink.
        assertTrue(result.length() > 250 * 1024);
        TestSupport.pref(R.string.pref_key_resize_by_file_size, true);
        TestSupport.pref(R.string.pref_key_img_filesize, 250);
        handle(photo, null);
        assertTrue(result.length() <= 250 * 1024);
    }

    @Test
    public void pngStaysPngUnlessConvertedToJpg() throws Exception {
        File png = TestSupport.picture(dir, "p.png", 300, 200);
        handle(png, null);
        // guessFormat reads the content, so this checks the encoding and not just the extension.
        assertEquals(ImageFormats.PNG, Imaging.guessFormat(new File(out, "0_p.png")));
        TestSupport.pref(R.string.pref_key_img_convert_png, true);
        handle(png, null);
        assertEquals(ImageFormats.JPEG, Imaging.guessFormat(new File(out, "0_p.jpg")));
        TestSupport.pref(R.string.pref_key_img_overwrite, true);
        handle(png, null);
        // Overwriting puts the converted file beside the source as p.jpg, without a prefix.
        assertEquals(ImageFormats.JPEG, Imaging.guessFormat(new File(dir, "p.jpg")));
    }

    @Test
    public void renamesWithPrefixAndSuffixOrKeepsTheName() throws Exception {
        File photo = TestSupport.picture(dir, "a.jpg", 300, 200);
        TestSupport.pref(R.string.pref_key_img_prefix, "pre_");
        TestSupport.pref(R.string.pref_key_img_suffix, "_s");
        handle(photo, null);
        assertTrue(new File(out, "pre_a_s.jpg").exists());
        TestSupport.pref(R.string.pref_key_img_rename, false);
        handle(photo, null);
        // With renaming off, neither prefix nor suffix is added.
        assertTrue(new File(out, "a.jpg").exists());
    }

    @Test
    public void overwriteReplacesTheOriginalUnlessItCameFromTheCamera() throws Exception {
        File a = TestSupport.picture(dir, "a.jpg", 800, 600);
        File b = TestSupport.picture(dir, "b.jpg", 800, 600);
        TestSupport.pref(R.string.pref_key_img_dimension, 400);
        TestSupport.pref(R.string.pref_key_img_overwrite, true);
        handle(a, null);
        assertEquals(new Dimension(400, 300), Imaging.getImageSize(a));
        // Overwriting resizes the source in place and leaves no copy in the output folder.
        assertFalse(new File(out, "0_a.jpg").exists());
        // reset() sets this back to false before the next test.
        ImageUtil.setCameraReturn(true);
        handle(b, null);
        // A picture flagged as coming from the camera stays untouched, and its resized copy goes
        // to the output folder.
        assertEquals(new Dimension(800, 600), Imaging.getImageSize(b));
        assertEquals(new Dimension(400, 300), Imaging.getImageSize(new File(out, "0_b.jpg")));
    }

    @Test
    public void exifIsKeptWithoutOrientationOrDropped() throws Exception {
        File plain = TestSupport.picture(dir, "plain.jpg", 300, 300);
        File photo = new File(dir, "e.jpg");
        TiffOutputSet tags = new TiffOutputSet();
        TiffOutputDirectory root = tags.getOrCreateRootDirectory();
        root.add(TiffTagConstants.TIFF_TAG_MAKE, "TestMaker");
        // Make and a 90-degree orientation are written into a copy of plain.jpg without
        // re-encoding its pixels.
        root.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) TiffTagConstants.ORIENTATION_VALUE_ROTATE_90_CW);
        try (OutputStream os = new FileOutputStream(photo)) {
            new ExifRewriter().updateExifMetadataLossless(plain, os, tags);
        }
        File result = new File(out, "0_e.jpg");
        handle(photo, null);
        assertEquals("TestMaker", exif(result, TiffTagConstants.TIFF_TAG_MAKE).getStringValue());
        // The orientation is dropped while the Make tag survives.
        assertNull(exif(result, TiffTagConstants.TIFF_TAG_ORIENTATION));
        TestSupport.pref(R.string.pref_key_img_retain_exif, false);
        handle(photo, null);
        assertNull(exif(result, TiffTagConstants.TIFF_TAG_MAKE));
    }

    @Test
    public void watermarkAndCopyrightChangePixels() throws Exception {
        File png = TestSupport.picture(dir, "w.png", 400, 300);
        // Each run gets its own suffix, so the three outputs of w.png sit side by side instead of
        // replacing each other.
        TestSupport.pref(R.string.pref_key_img_suffix, "_plain");
        handle(png, null);
        TestSupport.pref(R.string.pref_key_img_add_watermark, true);
        TestSupport.pref(R.string.pref_key_img_watermark_text, "photoczip");
        TestSupport.pref(R.string.pref_key_img_suffix, "_wm");
        handle(png, null);
        TestSupport.pref(R.string.pref_key_img_add_watermark, false);
        TestSupport.pref(R.string.pref_key_img_add_copyright, true);
        TestSupport.pref(R.string.pref_key_img_copyright_text, "(c) tester");
        TestSupport.pref(R.string.pref_key_img_suffix, "_c");
        handle(png, null);
        File plain = new File(out, "0_w_plain.png");
        File watermarked = new File(out, "0_w_wm.png");
        File copyrighted = new File(out, "0_w_c.png");
        // The watermark changes pixels in rows 140 to 159, around the middle of the 300-row
        // picture.
        assertTrue(changedRows(plain, watermarked, 140, 160) > 0);
        assertTrue(changedRows(plain, copyrighted, 250, 300) > 0);
        assertEquals(0, changedRows(plain, copyrighted, 0, 250));
    }
}
