/*
 * Runs CompressAsync on real pictures and checks the zip it leaves in the output folder. Each run
 * inflates the compress dialog, executes the task and runs the main looper until the task's status
 * is FINISHED, then reads the dialog's file-name line. Preferences set between runs pile up within
 * a test, so the second run of the first test zips with PNG conversion on.
 */
package org.lorrenor.photoczip.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.TestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompressAsyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File out;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Points the app folder and the storage preference at this test's external storage, where
        // the zip is expected.
        out = TestSupport.outputFolder();
    }

    private static String compress(ArrayList<String> paths) throws Exception {
        Dialog dialog = dialog();
        CompressAsync task = new CompressAsync(TestSupport.context(), dialog, paths, null);
        task.execute();
        // The status turns FINISHED only once the main thread has handled the result, so the
        // looper must be run rather than merely waited on.
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return ((TextView) dialog.findViewById(R.id.dialog_filename)).getText().toString();
    }

    private static Dialog dialog() {
        Dialog dialog = new Dialog(TestSupport.context(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setContentView(R.layout.dialog_compress);
        return dialog;
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Sorted so that the order of entries inside the archive does not matter.
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipsTheOutputsUnderZipTextOrATimestamp() throws Exception {
        File dir = tmp.newFolder();
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(
                TestSupport.picture(dir, "a.jpg", 300, 200).getAbsolutePath(),
                TestSupport.picture(dir, "b.png", 200, 100).getAbsolutePath()));
        TestSupport.pref(R.string.pref_key_img_zip, true);
        TestSupport.pref(R.string.pref_key_img_zip_text, "holiday");

        assertEquals(TestSupport.context().getString(R.string.string_zip_done), compress(paths));
        // Entries carry the default 0_ prefix, and no loose output is left beside the archive.
        assertEquals(Arrays.asList("0_a.jpg", "0_b.png"), entries(new File(out, "holiday.zip")));
        assertFalse(new File(out, "0_a.jpg").exists());

        // An empty zip text makes the name fall back to the eight-digit, underscore, six-digit
        // pattern matched below.
        TestSupport.pref(R.string.pref_key_img_zip_text, "");
        TestSupport.pref(R.string.pref_key_img_convert_png, true);
        compress(paths);
        File[] zips = out.listFiles((folder, name) -> name.matches("\\d{8}_\\d{6}\\.zip"));
        // Exactly one match also shows that holiday.zip from the first run does not fit the
        // pattern.
        assertEquals(1, zips.length);
        assertEquals(Arrays.asList("0_a.jpg", "0_b.jpg"), entries(zips[0]));
    }

    @Test
    public void zipIsWrittenByTheWorkerWhileTheMainThreadIsFree() throws Exception {
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(
                TestSupport.picture(tmp.newFolder(), "a.jpg", 300, 200).getAbsolutePath()));
        TestSupport.pref(R.string.pref_key_img_zip, true);
        TestSupport.pref(R.string.pref_key_img_zip_text, "worker");
        CompressAsync task = new CompressAsync(TestSupport.context(), dialog(), paths, null);
        task.execute();
        // the main looper does not run here, so the zip can only come from the worker
        File zip = new File(out, "worker.zip");
        // Polled with plain sleeps rather than idleUntil, for at most 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!zip.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(zip.exists());
        // The looper runs only after the zip has appeared, letting the task finish before its
        // entries are read.
        TestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(Collections.singletonList("0_a.jpg"), entries(zip));
    }
}
