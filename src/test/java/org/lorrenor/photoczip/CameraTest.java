/*
 * Robolectric tests of the camera path: a FAB tap, or a home-screen widget tap carrying the camera
 * action, launches the still-image camera for a result. When the camera returns, the pictures
 * added under DCIM/Camera are compressed into the output folder and then deleted, while an older
 * picture is kept. setUp builds a DCIM folder holding one backdated picture, gives that root to
 * MediaStoreStub and registers a camera app so the camera intent resolves. cameraStarted drains
 * the activity's started-for-result queue to find the camera launch among any permission requests.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.MatrixCursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import xml.CameraWidget;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Each test gets a fresh temporary root, removed afterwards; DCIM and every picture the tests
     * write live under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File dcim;
    private File old;

    @Before
    public void setUp() throws Exception {
        // Every setUp in these test classes calls TestSupport.reset before building anything else.
        TestSupport.reset();
        app = (Application) TestSupport.context();
        dcim = tmp.newFolder("DCIM");
        // A 200x100 picture backdated by 60_000 ms, so it is older than the shots a test writes
        // after the camera starts; the tests check it survives.
        old = TestSupport.picture(dcim, "old.jpg", 200, 100);
        old.setLastModified(System.currentTimeMillis() - 60_000);
        // The stub gets the whole temporary root, which holds both old.jpg and the DCIM/Camera
        // shots added later.
        MediaStoreStub.register(tmp.getRoot());
        // A camera activity is registered for the still-image camera action so the Robolectric
        // package manager can resolve that intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA), camera);
    }

    @Test
    public void cameraReturnCompressesTheNewPicturesAndDeletesThem() throws Exception {
        // With CAMERA granted before the activity exists, the FAB tap is expected to start the
        // camera without asking for permission first.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File out = TestSupport.outputFolder();

        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult capture = cameraStarted(activity);
        // Both shots are written after the camera launch and before its result, which is what
        // makes them count as new pictures.
        File shot = TestSupport.picture(new File(dcim, "Camera"), "IMG_1.jpg", 300, 200);
        File shot2 = TestSupport.picture(new File(dcim, "Camera"), "IMG_2.jpg", 300, 200);
        // The result is RESULT_CANCELED with no data, yet the new pictures are still compressed,
        // so the return path does not depend on the result code or the intent.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        // Quality 80 and dimension 150 are typed into the quick settings dialog.
        TestSupport.compress("80", "150");

        // Output names carry a "0_" prefix; the names are sorted because File.list gives no fixed
        // order.
        assertEquals(Arrays.asList("0_IMG_1.jpg", "0_IMG_2.jpg"), sorted(out.list()));
        assertFalse(shot.exists());
        assertFalse(shot2.exists());
        assertTrue(old.exists());
    }

    @Test
    public void widgetTapStartsMainActivityWithCameraAction() throws Exception {
        // Finds this package's receivers for the widget update action, with their metadata, so the
        // provider info resource can be checked.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        assertEquals(CameraWidget.class.getName(), receivers.get(0).activityInfo.name);
        assertEquals(R.xml.camera_widget_info, receivers.get(0).activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget creates a CameraWidget instance with the camera_widget layout, and
        // getViewFor returns that instance's view.
        View widget = widgets.getViewFor(widgets.createWidget(CameraWidget.class, R.layout.camera_widget));
        assertNotNull(widget.findViewById(R.id.widget_image_icon));
        // The tap is expected to start MainActivity with CameraWidget.CAMERA_ACTION as its action.
        widget.findViewById(R.id.camera_widget_layout).performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(CameraWidget.CAMERA_ACTION, tapped.getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Building MainActivity from the tapped intent, with the permission granted, launches the
        // camera at once with request code 1.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals(1, cameraStarted(activity).requestCode);
    }

    @Test
    public void refusedCameraPermissionShowsTheSnackbarAndGrantingOpensTheCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        // Without the permission, the FAB tap asks for CAMERA with request code 101.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        String refused = activity.getString(R.string.error_camera_permission);

        // Only the first grant result decides: DENIED then GRANTED counts as refused and shows the
        // snackbar, while GRANTED then DENIED opens the camera further down.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        TestSupport.idle();
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), refused));
        assertNull(cameraStarted(activity));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empty permission and result arrays are also treated as refused.
        activity.onRequestPermissionsResult(101, new String[0], new int[0]);
        TestSupport.idle();
        assertTrue(TestSupport.shows(activity.getWindow().getDecorView(), refused));
        assertNull(cameraStarted(activity));

        // This result goes to the second activity, which has not started the camera yet, so the
        // camera launch seen next comes from this grant.
        activity.onRequestPermissionsResult(101, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, cameraStarted(activity).requestCode);
    }

    @Test
    public void imagePathsAreTheRowsFromTheCountBefore() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, "_id"});
        cursor.addRow(new Object[]{"/d/1.jpg", 1});
        cursor.addRow(new Object[]{"/d/2.jpg", 2});
        cursor.addRow(new Object[]{"/d/3.jpg", 3});

        // getImagePaths(cursor, n) returns the DATA values of the rows after the first n: n=1
        // gives rows 2 and 3, and n=0 gives all three.
        assertEquals(Arrays.asList("/d/2.jpg", "/d/3.jpg"), FileUtils.getImagePaths(cursor, 1));
        assertEquals(Arrays.asList("/d/1.jpg", "/d/2.jpg", "/d/3.jpg"), FileUtils.getImagePaths(cursor, 0));
        // When n equals the row count (3) or exceeds it (4), the result is null, not an empty
        // list.
        assertNull(FileUtils.getImagePaths(cursor, 3));
        assertNull(FileUtils.getImagePaths(cursor, 4));
    }

    @Test
    public void cameraReturnWithoutANewPictureCompressesAndDeletesNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File out = TestSupport.outputFolder();
        activity.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult capture = cameraStarted(activity);
        // No picture was added before this result, so there is nothing new to compress.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

        // Returning from the camera opens the quick settings dialog; it is filled in and confirmed
        // just as in the first test.
        Dialog settings = ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.config_quality_value)).setText("80");
        ((EditText) settings.findViewById(R.id.config_dimension_value)).setText("150");
        settings.findViewById(R.id.dialog_config_ok).performClick();
        TestSupport.idle();

        // The latest dialog is still the settings dialog, so confirming it opened no further
        // dialog.
        assertEquals(settings, ShadowDialog.getLatestDialog());
        assertTrue(old.exists());
        // The output folder is either absent or empty.
        assertFalse(out.exists() && out.list().length > 0);
    }

    /** The camera intent that activity started, skipping the permission requests. */
    private static ShadowActivity.IntentForResult cameraStarted(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Results are taken in order until one has the still-image camera action; null means the
        // queue ran out without a camera launch.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && !MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(started.intent.getAction()));
        return started;
    }

    private static List<String> sorted(String[] names) {
        // Sorts the array in place; the list returned is a view over that same array.
        Arrays.sort(names);
        return Arrays.asList(names);
    }
}
