/*
 * Tests Utils.showQuickSetting on a plain Activity. When OK is tapped with an enabled field that
 * is empty or out of range, the dialog shows a toast with that field's range and stays open. A
 * valid OK closes it and hands the callback a map of quality plus the one size mode whose field is
 * enabled. The callback appends to maps, so the size of maps counts hand-overs. When the
 * popup-config preference is false, no dialog opens and the callback receives null.
 */
package org.lorrenor.photoczip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorrenor.photoczip.utils.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingTest {

    /**
     * Every value the callback received, in order, null included.
     */
    private final List<Map<String, Integer>> maps = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void refusesEmptyAndOutOfRangeFieldsAndHandsOverTheMapOfTheEnabledMode() {
        Dialog dialog = show();
        EditText quality = dialog.findViewById(R.id.config_quality_value);
        EditText dimension = dialog.findViewById(R.id.config_dimension_value);
        EditText percentage = dialog.findViewById(R.id.config_percentage_value);
        // Dimension is the mode enabled at start; the percentage field stays disabled until its
        // label is tapped.
        assertTrue(dimension.isEnabled());
        assertFalse(percentage.isEnabled());
        // With every field empty, the toast shows the quality range, so quality is checked before
        // dimension.
        refused(dialog, "(25 - 95)");
        dimension.setText("1000");
        for (String q : new String[]{"24", "96"}) {
            quality.setText(q);
            refused(dialog, "(25 - 95)");
        }
        quality.setText("25");
        // An empty value, 99 and 5121 are each refused because they fall outside 100 to 5120.
        for (String d : new String[]{"", "99", "5121"}) {
            dimension.setText(d);
            refused(dialog, "(100 - 5120)");
        }

        // Tapping a label switches the mode, and only the enabled field is checked and reported.
        dialog.findViewById(R.id.config_percentage_label).performClick();
        assertTrue(percentage.isEnabled());
        assertFalse(dimension.isEnabled());
        for (String p : new String[]{"", "0", "100"}) {
            percentage.setText(p);
            refused(dialog, "(1 - 99)");
        }
        percentage.setText("99");
        dialog.findViewById(R.id.dialog_config_ok).performClick();
        assertFalse(dialog.isShowing());
        // The map has percentage and quality only; the disabled dimension value 1000 is left out.
        assertEquals(Map.of("percentage", 99, "quality", 25), maps.get(0));

        dialog = show();
        ((EditText) dialog.findViewById(R.id.config_quality_value)).setText("95");
        ((EditText) dialog.findViewById(R.id.config_dimension_value)).setText("5120");
        dialog.findViewById(R.id.config_percentage_label).performClick();
        ((EditText) dialog.findViewById(R.id.config_percentage_value)).setText("50");
        // Switching back to dimension drops the percentage value of 50 from the result.
        dialog.findViewById(R.id.config_dimension_label).performClick();
        dialog.findViewById(R.id.dialog_config_ok).performClick();
        assertEquals(Map.of("dimension", 5120, "quality", 95), maps.get(1));

        dialog = show();
        dialog.findViewById(R.id.dialog_config_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog without calling the callback.
        assertEquals(2, maps.size());

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_img_popup_config), false).commit();
        // With the preference off, the latest dialog is still the cancelled one and the callback
        // has already received null.
        Utils.showQuickSetting(activity, maps::add);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(3, maps.size());
        assertNull(maps.get(2));
    }

    private Dialog show() {
        Utils.showQuickSetting(activity, maps::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void refused(Dialog dialog, String range) {
        int before = maps.size();
        dialog.findViewById(R.id.dialog_config_ok).performClick();
        // The toast text is the error string directly followed by the range, for example "(25 -
        // 95)".
        assertEquals(activity.getString(R.string.error_codec_value) + range, ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(before, maps.size());
    }
}
