package org.lorrenor.photoczip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.Glide;

import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.fragment.ImageOptimizedListFragment;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.utils.Utils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: pictures made on the spot, the output folder of this test's storage, and
 * the app's process-wide state put back between tests (Robolectric keeps static fields).
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts the app's static state back as a new process has it. */
    public static void reset() {
        Glide.tearDown();
        MainActivity.getContent = false;
        MainActivity.getContentStatus = false;
        MainActivity.contentImgs.clear();
        MainActivity.toOptimizedTab = false;
        MainActivity.mMenu = null;
        ImageGridActivity.selectedImg.clear();
        ImageOptimizedListFragment.selectedImgs.clear();
        ImageUtil.setCameraReturn(false);
    }

    /**
     * The output folder inside this test's external storage (Utils.DEFAULT_APP_FOLDER belongs to
     * the storage of the first test of the run), stored as the app does. As on a device, the
     * public Pictures folder is made to lie inside the external storage (Robolectric keeps them
     * apart), so that the FileProvider's external-path covers the output folder.
     */
    public static File outputFolder() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // FileProvider caches its roots statically, and Robolectric keeps them from earlier tests
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File folder = new File(pictures, "Photoczip");
        Utils.setApp_folder(folder.getAbsolutePath());
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.pref_key_storage), folder.getAbsolutePath()).commit();
        return folder;
    }

    /** A w x h picture with a gradient and some detail (so that quality matters), as JPEG or PNG by name. */
    public static File picture(File dir, String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int y = 0; y < h; y += 4) {
            paint.setColor(Color.rgb(255 * y / h, (y * 7) % 256, 128));
            canvas.drawRect(0, y, w, y + 4, paint);
        }
        paint.setColor(Color.WHITE);
        for (int x = 0; x < w; x += 9) {
            canvas.drawLine(x, 0, w - x, h, paint);
        }
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    100, out);
        }
        return file;
    }

    /** Runs the main looper, letting workers (AsyncTask, Glide) go on, until done says so. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pref(int key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        String name = context().getString(key);
        if (value instanceof Boolean) {
            editor.putBoolean(name, (Boolean) value);
        } else {
            editor.putString(name, String.valueOf(value));
        }
        editor.commit();
    }

    /** Taps the row of the list as a finger does (the app's RecyclerItemClickListener sees it). */
    public static void tap(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Fills the quick settings, presses OK, waits for the compression and presses Done. */
    public static void compress(String quality, String dimension) throws Exception {
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.config_quality_value)).setText(quality);
        ((EditText) settings.findViewById(R.id.config_dimension_value)).setText(dimension);
        settings.findViewById(R.id.dialog_config_ok).performClick();
        Button done = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok);
        String doneText = context().getString(R.string.btn_done);
        idleUntil(() -> done.getVisibility() == View.VISIBLE && doneText.contentEquals(done.getText()));
        done.performClick();
        idle();
    }

    /** Whether a text view under view shows text. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
