/*
 * Drives the image preview: tapping a thumbnail in the list on MainActivity's page 1 opens the
 * fragment tagged Preview, whose ViewPager holds one page per picture. Tests press its turn, flip,
 * reset and done buttons, feed a two-finger turn gesture, and open the details and edit dialogs on
 * EXIF data written with Apache Commons Imaging. corner() makes a picture whose red quarter
 * reveals any turn or mirror at a few sample pixels. rewritten() waits for the background write
 * before the result is checked.
 */
package org.lorrenor.photoczip.optimized;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.async.RotateAsync;
import org.lorrenor.photoczip.fragment.ImagePreviewFragment;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File out;

    @Before
    public void setUp() {
        TestSupport.reset();
        out = TestSupport.outputFolder();
        // Makes media store queries answer from the files under the temporary folder.
        MediaStoreStub.register(tmp.getRoot());
    }

    @Test
    public void thumbnailOpensPreviewAtThatImage() throws Exception {
        // Modification times of 3,000,000, 2,000,000 and 1,000,000 ms order the rows 0.jpg, 1.jpg,
        // 2.jpg, newest first. Tapping row 1 must open a three-page preview at page 1.
        for (int i = 0; i < 3; i++) {
            TestSupport.picture(out, i + ".jpg", 40, 30).setLastModified(1000000L * (3 - i));
        }
        ViewPager pager = pager(start(), 1);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void rotateRightThenDoneWritesTurnedImage() throws Exception {
        File f = corner("a.jpg");
        View page = page();
        // A turn must show the done button, and done writes the file and hides the button again.
        page.findViewById(R.id.image_rotate_right).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_rotate_done).getVisibility());
        page.findViewById(R.id.image_rotate_done).performClick();
        // The 60x40 picture turned right is 40 wide and 60 high, so the width change marks the
        // finished write.
        Bitmap b = rewritten(f, p -> p.getWidth() == 40);
        assertEquals(60, b.getHeight());
        assertTrue(turnedRight(b));
        assertEquals(View.GONE, page.findViewById(R.id.image_rotate_done).getVisibility());
    }

    @Test
    public void flipDoneDoesNotMirrorTheNextPagesTurn() throws Exception {
        File first = corner("a.jpg");
        File second = corner("b.jpg");
        // second is 10 s older, so first is page 0 and second is page 1.
        second.setLastModified(first.lastModified() - 10000);
        ViewPager pager = pager(start(), 0);
        pager.getChildAt(0).findViewById(R.id.image_flip).performClick();
        pager.getChildAt(0).findViewById(R.id.image_rotate_done).performClick();
        // Waits until first is mirrored, with its red gone from the top left. The turn on the
        // second page must then come out turned right only, with no mirror carried over from page
        // 0.
        rewritten(first, p -> !red(p.getPixel(10, 10)));
        pager.setCurrentItem(1);
        TestSupport.idle();
        pager.getChildAt(1).findViewById(R.id.image_rotate_right).performClick();
        pager.getChildAt(1).findViewById(R.id.image_rotate_done).performClick();
        assertTrue(turnedRight(rewritten(second, p -> p.getWidth() == 40)));
    }

    @Test
    public void turnAndFlipOutliveNeighbourPagesThenDoneWritesThem() throws Exception {
        File f = corner("a.jpg");
        // Pages run a, b, c, newest first.
        corner("b.jpg").setLastModified(f.lastModified() - 10000);
        corner("c.jpg").setLastModified(f.lastModified() - 20000);
        ViewPager pager = pager(start(), 0);
        View page = pager.getChildAt(0);
        page.findViewById(R.id.image_rotate_right).performClick();
        page.findViewById(R.id.image_flip).performClick();
        // The turn and flip set on page 0 must still apply when done is pressed on the same page
        // view after the pager went to page 1 and back.
        pager.setCurrentItem(1);
        TestSupport.idle();
        pager.setCurrentItem(0);
        TestSupport.idle();
        page.findViewById(R.id.image_rotate_done).performClick();
        Bitmap b = rewritten(f, p -> p.getWidth() == 40);
        // Turned right, the red corner lies top right; the flip mirrors it back to the top left.
        // So red at (10,10) and not at (30,10) shows both were written.
        assertTrue(red(b.getPixel(10, 10)) && !red(b.getPixel(30, 10)));
    }

    @Test
    public void resetDropsTurnAndFlipThenDoneMirrors() throws Exception {
        File f = corner("a.jpg");
        View page = page();
        page.findViewById(R.id.image_rotate_left).performClick();
        page.findViewById(R.id.image_flip).performClick();
        // Reset must drop the left turn and the flip: done is hidden and the preview's scaleX is
        // back at 1.
        page.findViewById(R.id.image_rotate_reset).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.image_rotate_done).getVisibility());
        assertEquals(1f, page.findViewById(R.id.image_preview).getScaleX(), 0f);
        page.findViewById(R.id.image_flip).performClick();
        page.findViewById(R.id.image_rotate_done).performClick();
        // Only the later flip is written. The picture stays 60 wide, and the red quarter moves to
        // the top right, where (50,10) lies.
        Bitmap b = rewritten(f, p -> !red(p.getPixel(10, 10)));
        assertEquals(60, b.getWidth());
        assertTrue(red(b.getPixel(50, 10)));
    }

    @Test
    public void failedTurnEndingAfterItsScreenIsCollectedDoesNotCrash() throws Exception {
        // Only the weak reference and the task see the wrapper. The loop ends only once the
        // wrapper is collected, which requires RotateAsync to keep its context no more than
        // weakly. a.gif is never created.
        Context screen = new ContextWrapper(TestSupport.context());
        WeakReference<Context> gone = new WeakReference<>(screen);
        RotateAsync task = new RotateAsync(screen, new File(out, "a.gif").getPath(), 90, 1f, 1f);
        screen = null;
        while (gone.get() != null) {
            System.gc();
            Thread.sleep(10);
        }
        task.execute();
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Ending after its context is gone, the failed task must finish without a crash and show
        // no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void twoFingerTurnOverFifteenDegreesRotatesPreviewOnce() throws Exception {
        corner("a.jpg");
        View page = page();
        SubsamplingScaleImageView image = page.findViewById(R.id.image_preview);
        // A 10-degree turn leaves ORIENTATION_USE_EXIF. Thirty degrees, counter-clockwise on
        // screen, sets 270 in a single step and shows done. Turning back by 30 sets 0 and hides
        // done again.
        turn(image, 10);
        assertEquals(SubsamplingScaleImageView.ORIENTATION_USE_EXIF, image.getOrientation());
        turn(image, 30);
        assertEquals(270, image.getOrientation());
        assertEquals(View.VISIBLE, page.findViewById(R.id.image_rotate_done).getVisibility());
        turn(image, -30);
        assertEquals(0, image.getOrientation());
        assertEquals(View.GONE, page.findViewById(R.id.image_rotate_done).getVisibility());
    }

    @Test
    public void detailsShowExifAndEditWritesMaker() throws Exception {
        // Exposure 10/1250 must show reduced to 1/125, FNumber 28/10 as 2.8, and the GPS pair as
        // latitude 45.5 then longitude 12.25.
        File f = exif(TestSupport.picture(out, "a.jpg", 40, 30), new RationalNumber(10, 1250));
        View page = page();
        page.findViewById(R.id.image_tune).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(line(R.string.string_image_details_maker, "Old")));
        assertTrue(text, text.contains(line(R.string.string_image_details_exposuretime, "1/125")));
        assertTrue(text, text.contains(line(R.string.string_image_details_aperture, "2.8")));
        assertTrue(text, text.contains(line(R.string.string_image_details_gps, "45.5,12.25")));
        // The details dialog's positive button opens the edit dialog. It must be prefilled with
        // the make, with HIGH and SOFT chosen in the spinners.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText maker = edit.findViewById(R.id.image_details_maker);
        assertEquals("Old", maker.getText().toString());
        assertEquals("HIGH", ((Spinner) edit.findViewById(R.id.image_details_saturation)).getSelectedItem());
        assertEquals("SOFT", ((Spinner) edit.findViewById(R.id.image_details_sharpness)).getSelectedItem());
        maker.setText("Acme");
        // Only the make is changed. Reading the file back must give Acme, while FNumber 2.8, focal
        // length 4.2 and saturation 2 (HIGH) are kept.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        JpegImageMetadata meta = (JpegImageMetadata) Imaging.getMetadata(f);
        assertEquals("Acme", meta.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_MAKE).getStringValue());
        assertEquals(2.8, meta.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_FNUMBER).getDoubleValue(), 0.001);
        assertEquals(4.2, meta.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH).getDoubleValue(), 0.001);
        assertEquals(2, meta.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_SATURATION_1).getIntValue());
    }

    @Test
    public void detailsShowAWholeSecondExposureAndTheLinesAfterIt() throws Exception {
        // An exposure of 2/1 seconds must show as 2, and the aperture line after it must still be
        // there.
        exif(TestSupport.picture(out, "a.jpg", 40, 30), new RationalNumber(2, 1));
        page().findViewById(R.id.image_tune).performClick();
        String text = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(line(R.string.string_image_details_exposuretime, "2")));
        assertTrue(text, text.contains(line(R.string.string_image_details_aperture, "2.8")));
    }

    @Test
    public void editRefusesPngAndBadAperture() throws Exception {
        File jpg = exif(TestSupport.picture(out, "a.jpg", 40, 30), new RationalNumber(10, 1250));
        File png = TestSupport.picture(out, "b.png", 40, 30);
        // The PNG is 10 s older, so rows are 0 a.jpg and 1 b.png.
        png.setLastModified(jpg.lastModified() - 10000);
        byte[] before = Files.readAllBytes(jpg.toPath());
        MainActivity activity = start();
        AlertDialog details = details(activity, 1);
        String text = ((TextView) details.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains(line(R.string.string_image_details_title, "b.png")));
        assertTrue(text, text.contains(line(R.string.string_image_details_resolution, "40x30")));
        // Pressing edit in the PNG's details must give the error_img_edit_png toast.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.error_img_edit_png), ShadowToast.getTextOfLatestToast());

        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Preview")).dismiss();
        TestSupport.idle();
        // The first preview is dismissed before a second one is opened at row 0, the JPEG.
        details(activity, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.image_details_aperture)).setText("f2");
        // The aperture "f2" must be refused with the error_codec_value toast, leaving the JPEG's
        // bytes exactly as before.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.error_codec_value), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(jpg.toPath()));
    }

    /**
     * Opens the preview at the given list row and presses the details button on the pager's first
     * child.
     */
    private static AlertDialog details(MainActivity activity, int row) {
        pager(activity, row).getChildAt(0).findViewById(R.id.image_tune).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the thumbnail of the given row and returns the ViewPager of the ImagePreviewFragment
     * found under the tag Preview.
     */
    private static ViewPager pager(MainActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.optimized_recycler_view);
        list.getChildAt(row).findViewById(R.id.optimized_thumbnail).performClick();
        TestSupport.idle();
        ImagePreviewFragment preview = (ImagePreviewFragment) activity.getSupportFragmentManager().findFragmentByTag("Preview");
        return preview.requireView().findViewById(R.id.preview_container);
    }

    /**
     * A fresh activity opened at row 0; with one picture in the folder, the pager must hold a
     * single page.
     */
    private static View page() {
        ViewPager pager = pager(start(), 0);
        assertEquals(1, pager.getChildCount());
        return pager.getChildAt(0);
    }

    /**
     * One line of the details text: label, two spaces, value and CRLF. Matching with contains()
     * therefore also checks that the value ends the line, so 2.8 would not match 2.85.
     */
    private static String line(int label, String value) {
        return TestSupport.context().getString(label) + "  " + value + "\r\n";
    }

    /**
     * Puts a first finger down at (100,200) and a second at (200,200). The second finger then
     * moves along a circle of radius 100 around the first by the given angle, counter-clockwise on
     * screen when the angle is positive; 30 degrees moves it to about (186.6,150). All events
     * share one timestamp.
     */
    private static void turn(View v, double degrees) {
        long t = SystemClock.uptimeMillis();
        double r = Math.toRadians(degrees);
        float x = 100 + (float) (100 * Math.cos(r));
        float y = 200 - (float) (100 * Math.sin(r));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_DOWN, 200, 200));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_MOVE, x, y));
        v.dispatchTouchEvent(two(t, MotionEvent.ACTION_POINTER_UP, x, y));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    private static MotionEvent two(long t, int action, float x, float y) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[0].y = 200;
        coords[1].x = x;
        coords[1].y = y;
        // POINTER_DOWN and POINTER_UP carry the changed pointer's index in the action bits, here 1
        // for the second finger; MOVE carries none.
        int masked = action == MotionEvent.ACTION_MOVE ? action : action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        return MotionEvent.obtain(t, t, masked, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * setup() brings MainActivity to resumed and visible, the pager goes to page 1, and pending
     * work runs.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.mViewPager.setCurrentItem(1);
        TestSupport.idle();
        return activity;
    }

    /**
     * Polls until the file decodes, passes changed, and the AsyncTask pool has no running task.
     * This keeps a half-written file, or one with a write still running, from being taken. The
     * file is then decoded again for the caller.
     */
    private static Bitmap rewritten(File f, Predicate<Bitmap> changed) throws Exception {
        TestSupport.idleUntil(() -> {
            Bitmap b = BitmapFactory.decodeFile(f.getPath());
            return b != null && changed.test(b) && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
        });
        return BitmapFactory.decodeFile(f.getPath());
    }

    /**
     * Loose thresholds instead of exact colours, since JPEG compression shifts pixel values. Every
     * sample point lies at least 10 pixels from the border between red and blue.
     */
    private static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    /** Turned right, the red top-left corner lies top right: a mirror would bring it back to the left. */
    private static boolean turnedRight(Bitmap b) {
        // (30,50) lies bottom right, where the red would be if the picture were also turned upside
        // down.
        return red(b.getPixel(30, 10)) && !red(b.getPixel(10, 10)) && !red(b.getPixel(30, 50));
    }

    /** A blue 60x40 JPEG whose top-left quarter is red. */
    private File corner(String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Canvas c = new Canvas(b);
        c.clipRect(0, 0, 30, 20);
        c.drawColor(Color.RED);
        // FileOutputStream does not create a missing folder.
        out.mkdirs();
        File f = new File(out, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            // Quality 100 keeps the colours close to pure red and blue.
            b.compress(Bitmap.CompressFormat.JPEG, 100, os);
        }
        return f;
    }

    private File exif(File f, RationalNumber exposure) throws Exception {
        TiffOutputSet set = new TiffOutputSet();
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "Old");
        set.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_DATE_TIME, "2020:01:02 03:04:05");
        TiffOutputDirectory exif = set.getOrCreateExifDirectory();
        exif.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, exposure);
        exif.add(ExifTagConstants.EXIF_TAG_FNUMBER, new RationalNumber(28, 10));
        exif.add(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH, new RationalNumber(42, 10));
        exif.add(ExifTagConstants.EXIF_TAG_ISO, (short) 100);
        exif.add(ExifTagConstants.EXIF_TAG_SATURATION_1, (short) ExifTagConstants.SATURATION_1_VALUE_HIGH);
        exif.add(ExifTagConstants.EXIF_TAG_SHARPNESS_1, (short) ExifTagConstants.SHARPNESS_1_VALUE_SOFT);
        // setGPSInDegrees takes longitude first, so this is longitude 12.25 and latitude 45.5.
        set.setGPSInDegrees(12.25, 45.5);
        File t = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(t)) {
            // The lossless rewrite reads f while it writes, so it writes into a temporary file
            // that is then copied over f. A stream opened on f itself would truncate f before it
            // is read.
            new ExifRewriter().updateExifMetadataLossless(f, os, set);
        }
        Files.copy(t.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }
}
