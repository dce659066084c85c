/*
 * Drives SettingsActivity through its real preference screen. click finds a preference's row in
 * the RecyclerView, lays the list out so the row has a view, and taps it, and enter builds on
 * click to type into the text dialog and press OK. The tests check that a quality set here reaches
 * the next compression, that out-of-range input keeps the old value, and that a new output folder
 * applies at once. They also check that reset clears everything and restarts, that pref_general
 * defines exactly the expected defaults, and that the first start wipes old settings. prefs is the
 * default SharedPreferences of the test context, cleared in setUp.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.activity.ImageGridActivity;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.activity.SettingsActivity;
import org.lorrenor.photoczip.fragment.DialogPrefFragCompat;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.stubs.MediaStoreStub;
import org.lorrenor.photoczip.utils.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Field initialisers run on each test instance, since JUnit creates one instance per test
     * method.
     */
    private final Context context = TestSupport.context();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() {
        TestSupport.reset();
        // commit rather than apply, so the clear is finished before the test body runs.
        prefs.edit().clear().commit();
    }

    @Test
    public void qualitySetInSettingsIsUsedByTheNextCompression() throws Exception {
        File photos = tmp.newFolder("photos");
        File picture = TestSupport.picture(photos, "a.jpg", 600, 400);
        MediaStoreStub.register(photos);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        File output = TestSupport.outputFolder();
        // The settings menu item starts SettingsActivity; the started intent is read from the
        // shadow and built by hand.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals(context.getString(R.string.title_activity_settings), settings.getTitle().toString());

        // One tap turns the popup flag off, so the compression below runs without the quick
        // settings dialog.
        click(settings, R.string.pref_key_img_popup_config);
        assertFalse(prefs.getBoolean(context.getString(R.string.pref_key_img_popup_config), true));
        enter(settings, R.string.pref_key_img_quality, "40");
        // This output comes from the quality of 40 stored in settings.
        byte[] fromSettings = compress(picture, new File(output, "0_a.jpg"), null);
        // A second tap turns the popup back on; compressing again with 40 typed into the dialog
        // must give identical bytes.
        click(settings, R.string.pref_key_img_popup_config);
        assertArrayEquals(fromSettings, compress(picture, new File(output, "0_a.jpg"), "40"));
    }

    @Test
    public void checkValueIncludesBothBounds() {
        // Both bounds are inclusive: 25 and 95 pass, 24 and 96 fail.
        assertTrue(SettingsActivity.checkValue(25, 25, 95));
        assertTrue(SettingsActivity.checkValue(95, 25, 95));
        assertFalse(SettingsActivity.checkValue(24, 25, 95));
        assertFalse(SettingsActivity.checkValue(96, 25, 95));
    }

    @Test
    public void numbersOutOfRangeAreRefusedAndTheOldValueKept() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each row holds a key id, then the minimum and maximum from ImageUtil.
        int[][] ranges = {
                {R.string.pref_key_img_quality, ImageUtil.IMG_QUALITY_MIN, ImageUtil.IMG_QUALITY_MAX},
                {R.string.pref_key_img_dimension, ImageUtil.IMG_DIMENSION_MIN, ImageUtil.IMG_DIMENSION_MAX},
                {R.string.pref_key_img_filesize, ImageUtil.IMG_FILESIZE_MIN, ImageUtil.IMG_FILESIZE_MAX},
                {R.string.pref_key_img_percentage, ImageUtil.IMG_PERCENTAGE_MIN, ImageUtil.IMG_PERCENTAGE_MAX}};
        for (int[] r : ranges) {
            String key = context.getString(r[0]);
            String error = context.getString(R.string.error_codec_value) + "(" + r[1] + " - " + r[2] + ")";
            // The maximum is stored first, so there is a known old value that bad input must not
            // replace.
            enter(settings, r[0], "" + r[2]);
            // Each key is given min-1, max+1 and the non-number "x"; each must show the range
            // toast and leave the stored string at the maximum.
            for (String bad : new String[]{"" + (r[1] - 1), "" + (r[2] + 1), "x"}) {
                // The toast is cleared first so that an earlier toast cannot satisfy the check.
                ShadowToast.reset();
                enter(settings, r[0], bad);
                assertEquals(key + "=" + bad, error, ShadowToast.getTextOfLatestToast());
                assertEquals(key, "" + r[2], prefs.getString(key, null));
            }
            // Storing the minimum succeeds, so the lower bound is accepted too.
            enter(settings, r[0], "" + r[1]);
            assertEquals(key, "" + r[1], prefs.getString(key, null));
        }
    }

    @Test
    public void newOutputFolderIsAppliedAtOnce() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String folder = tmp.newFolder("out").getAbsolutePath();
        // Utils.getApp_folder returns the new folder straight after OK, without a restart.
        enter(settings, R.string.pref_key_storage, folder);
        assertEquals(folder, Utils.getApp_folder());
        assertEquals(folder, prefs.getString(context.getString(R.string.pref_key_storage), null));
    }

    @Test
    public void resetConfirmedClearsSettingsAndRestartsWithDefaults() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        enter(settings, R.string.pref_key_img_quality, "80");
        // The folder is moved away from the default so that the reset's effect on it is visible.
        Utils.setApp_folder(tmp.getRoot().getAbsolutePath());

        // The reset row opens a DialogPrefFragCompat confirmation that has a message but no text
        // field.
        click(settings, R.string.pref_key_setting_reset);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(fragment(settings).getParentFragmentManager()
                .findFragmentByTag(DialogPrefFragCompat.TAG) instanceof DialogPrefFragCompat);
        assertEquals(context.getString(R.string.pref_dialog_setting_reset),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(dialog.findViewById(android.R.id.edit));
        // Pressing the positive button confirms, and idle runs the work that posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();

        // After confirming, every preference is gone, the folder is back at DEFAULT_APP_FOLDER,
        // and the activity finishes and starts itself again.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(Utils.DEFAULT_APP_FOLDER, Utils.getApp_folder());
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // The restarted instance shows the default quality, because the preferences are empty.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(String.valueOf(ImageUtil.IMG_QUALITY_DEFAULT),
                fragment(again).<androidx.preference.EditTextPreference>findPreference(
                        context.getString(R.string.pref_key_img_quality)).getText());
    }

    @Test
    public void prefGeneralHoldsEveryKeyWithTheCodesTypeAndDefault() {
        // With readAgain true, every default in pref_general is written into the preferences,
        // which setUp left empty.
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, true);
        Object[][] expected = {
                {R.string.pref_key_img_quality, "" + ImageUtil.IMG_QUALITY_DEFAULT},
                {R.string.pref_key_img_dimension, "" + ImageUtil.IMG_DIMENSION_DEFAULT},
                {R.string.pref_key_img_filesize, "1024"},
                {R.string.pref_key_img_percentage, "50"},
                {R.string.pref_key_img_watermark_text, ""},
                {R.string.pref_key_img_copyright_text, ""},
                {R.string.pref_key_img_prefix, ImageUtil.IMG_PREFIX_DEFAULT},
                {R.string.pref_key_img_suffix, ImageUtil.IMG_SUFFIX_DEFAULT},
                {R.string.pref_key_img_zip_text, ""},
                {R.string.pref_key_keep_dimension, false},
                {R.string.pref_key_reduce_by_long_side, false},
                {R.string.pref_key_resize_by_file_size, false},
                {R.string.pref_key_resize_by_percentage, false},
                {R.string.pref_key_img_convert_png, ImageUtil.IMG_CONVERT_PNG_DEFAULT},
                {R.string.pref_key_img_add_watermark, false},
                {R.string.pref_key_img_add_copyright, false},
                {R.string.pref_key_img_retain_exif, true},
                {R.string.pref_key_img_rename, ImageUtil.IMG_RENAME_DEFAULT},
                {R.string.pref_key_img_overwrite, ImageUtil.IMG_OVERWRITE_DEFAULT},
                {R.string.pref_key_img_zip, ImageUtil.IMG_ZIP_DEFAULT},
                {R.string.pref_key_img_popup_config, ImageUtil.IMG_POPUP_CONFIG_DEFAULT}};
        for (Object[] e : expected) {
            String key = context.getString((Integer) e[0]);
            assertTrue(key, prefs.contains(key));
            // Booleans are read with the opposite of the expected value as fallback, so only a
            // stored matching value passes; the other keys are stored as strings, numbers
            // included.
            Object value = e[1] instanceof Boolean ? (Object) prefs.getBoolean(key, !(Boolean) e[1])
                    : prefs.getString(key, null);
            assertEquals(key, e[1], value);
        }
        // The count must match exactly: pref_general defines no further default.
        assertEquals(expected.length, prefs.getAll().size());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The storage and reset entries define no stored default, but they must still appear on
        // the screen.
        assertTrue(fragment(settings).findPreference(context.getString(R.string.pref_key_storage)) != null);
        assertTrue(fragment(settings).findPreference(context.getString(R.string.pref_key_setting_reset)) != null);
    }

    @Test
    public void firstStartWipesOldSettingsAndRecordsTheVersion() {
        String quality = context.getString(R.string.pref_key_img_quality);
        // A value stored before MainActivity has ever run.
        prefs.edit().putString(quality, "80").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The first start writes Utils.APP_VERSION as a long under "lastUpdate" and removes the
        // old quality.
        assertEquals(Utils.APP_VERSION, prefs.getLong("lastUpdate", 0));
        assertFalse(prefs.contains(quality));

        // A second start with that version recorded leaves the new value in place.
        prefs.edit().putString(quality, "80").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("80", prefs.getString(quality, null));
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity settings) {
        // The preference fragment is placed in android.R.id.content.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the row of the preference with this key, as a user does. */
    private static void click(SettingsActivity settings, int keyId) {
        PreferenceFragmentCompat fragment = fragment(settings);
        Preference preference = fragment.findPreference(settings.getString(keyId));
        RecyclerView list = fragment.getListView();
        // The preference's position in the adapter is needed to scroll to and find its row.
        int position = ((PreferenceGroupAdapter) list.getAdapter()).getPreferenceAdapterPosition(preference);
        list.scrollToPosition(position);
        // An explicit 480x800 measure and layout makes the RecyclerView bind the row at that
        // position, so the view holder lookup does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    /** Opens the text preference's dialog, types text and presses OK. */
    private static void enter(SettingsActivity settings, int keyId, String text) {
        click(settings, keyId);
        // The latest dialog is the one that the row tap opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // OK hands the typed text to the preference; idle lets any posted follow-up work run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /** Compresses the picture from its folder's grid, with this quality in the quick settings unless null, and returns the output. */
    private static byte[] compress(File picture, File out, String quickQuality) throws Exception {
        // The old output is deleted first, so the bytes read at the end come from this
        // compression.
        out.delete();
        // The folderPath extra names the folder the grid shows.
        Intent intent = new Intent(TestSupport.context(), ImageGridActivity.class)
                .putExtra("folderPath", picture.getParent());
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, intent).setup().get();
        // Waits until the grid's static image list has loaded the picture, before selecting all.
        TestSupport.idleUntil(() -> ImageGridActivity.imgList.contains(picture.getAbsolutePath()));
        shadowOf(grid).clickMenuItem(R.id.menu_select_all);
        grid.findViewById(R.id.grid_compress_ok).performClick();
        if (quickQuality != null) {
            // With a quick quality given, the dialog is filled with it and the default dimension.
            TestSupport.compress(quickQuality, "" + ImageUtil.IMG_DIMENSION_DEFAULT);
        } else {
            // Without the popup, the compression has finished once the dialog's dialog_ok view
            // becomes visible.
            View done = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok);
            TestSupport.idleUntil(() -> done.getVisibility() == View.VISIBLE);
        }
        return Files.readAllBytes(out.toPath());
    }
}
