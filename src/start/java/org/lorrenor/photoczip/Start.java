/*
 * The start (not a test): opens photoczip as a user would, under Robolectric, with the media-store
 * stand-in over the folder named by -Dpictures; prints what the Album and Optimized tabs list and
 * saves a screenshot. Run it with: mvn -q test-compile exec:exec@start -Dpictures=<folder>
 */
package org.lorrenor.photoczip;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Runs this class through JUnitCore as a plain program, prints the trace of any failure, and
     * exits with 0 on success and 1 otherwise, so the shell can check the result.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Without -Dpictures, the current directory is used; the path is made absolute so the
        // printed folder is unambiguous.
        File pictures = new File(System.getProperty("pictures", ".")).getAbsoluteFile();
        System.out.println("Pictures (media store stand-in): " + pictures);
        // Registered before the activity is built, so its first load already sees these pictures.
        MediaStoreStub.register(pictures);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // let the lists fill and Glide draw the thumbnails
        for (int i = 0; i < 30; i++) {
            // idle runs the tasks queued on the main looper, while the sleep gives background
            // loads time to post theirs; thirty rounds cap the wait at about three seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        TabLayout tabs = activity.findViewById(R.id.tabs);
        System.out.println("Tab " + tabs.getTabAt(0).getText() + ":");
        // The arguments after the list are the TextView ids whose text is joined into each printed
        // line.
        print(activity.findViewById(R.id.image_list_recyclerview), R.id.img_folder, R.id.img_num, R.id.img_path);
        System.out.println("Tab " + tabs.getTabAt(1).getText() + ":");
        print(activity.findViewById(R.id.optimized_recycler_view), R.id.optimized_filename, R.id.optimized_filesize,
                R.id.optimized_path);

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the screenshot shows the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the working directory; mkdirs creates target/start when it is missing.
        File png = new File("target/start/screenshot.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void print(RecyclerView list, int... ids) {
        // The count covers every adapter row, but the loop below visits only attached children, so
        // rows outside the screen are counted without being printed.
        System.out.println("  " + list.getAdapter().getItemCount() + " rows");
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder("  -");
            for (int id : ids) {
                row.append(" ").append(((TextView) list.getChildAt(i).findViewById(id)).getText());
            }
            System.out.println(row);
        }
    }
}
