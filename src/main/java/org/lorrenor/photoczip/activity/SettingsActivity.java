/*
 * Hosts the app's settings screen. onCreate places a SettingsFragment in the content area; the
 * fragment loads R.xml.pref_general and gives four numeric image preferences a listener that
 * accepts only whole numbers inside bounds from ImageUtil. A change to the storage preference is
 * passed on at once to Utils.setApp_folder. The reset preference opens a DialogPrefFragCompat that
 * reports back to this fragment; every other dialog preference takes the default path. checkValue
 * is static, so it can be called without an activity.
 */
package org.lorrenor.photoczip.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.fragment.DialogPrefFragCompat;
import org.lorrenor.photoczip.image.ImageUtil;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Log tag for the storage listener's debug line.
     */
    public static String TAG = SettingsActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_settings);
        // On recreation the fragment manager restores the fragment it already holds, so adding one
        // again here would put a second copy over the first.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /**
     * True when min <= value <= max.
     */
    public static boolean checkValue(int value, int min, int max) {
        // Both ends are inclusive: with min 1 and max 100, 1 and 100 pass, while 0 and 101 fail.
        return value >= min && value <= max;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            // Each call works on its own: a key missing from the XML is skipped without affecting
            // the other three.
            checkRange(R.string.pref_key_img_quality, ImageUtil.IMG_QUALITY_MIN, ImageUtil.IMG_QUALITY_MAX);
            checkRange(R.string.pref_key_img_dimension, ImageUtil.IMG_DIMENSION_MIN, ImageUtil.IMG_DIMENSION_MAX);
            checkRange(R.string.pref_key_img_filesize, ImageUtil.IMG_FILESIZE_MIN, ImageUtil.IMG_FILESIZE_MAX);
            checkRange(R.string.pref_key_img_percentage, ImageUtil.IMG_PERCENTAGE_MIN, ImageUtil.IMG_PERCENTAGE_MAX);

            // findPreference returns null when the key is not in the loaded XML, so the listener
            // is attached only if the preference exists.
            Preference storage = findPreference(getString(R.string.pref_key_storage));
            if (storage != null) {
                storage.setOnPreferenceChangeListener((preference, newValue) -> {
                    LogUtils.debug(TAG, "app folder: " + newValue);
                    // newValue is cast to String, so this preference must store text; returning
                    // true lets the new folder be saved as well.
                    Utils.setApp_folder((String) newValue);
                    return true;
                });
            }
        }

        // A value outside min..max, or no number at all, is refused and the old value kept.
        private void checkRange(int keyId, int min, int max) {
            Preference preference = findPreference(getString(keyId));
            if (preference == null) {
                return;
            }
            preference.setOnPreferenceChangeListener((pref, newValue) -> {
                int value;
                try {
                    // String.valueOf accepts any value type, and trim allows surrounding spaces: "
                    // 85 " parses to 85, while "8.5" or "" throws.
                    value = Integer.parseInt(String.valueOf(newValue).trim());
                } catch (NumberFormatException e) {
                    // min - 1 always lies below the range, so text that is not a number goes down
                    // the same refusal path as an out-of-range number.
                    value = min - 1;
                }
                if (checkValue(value, min, max)) {
                    return true;
                }
                // The allowed range is appended to the message, e.g. "(1 - 100)" when min is 1 and
                // max is 100.
                Toast.makeText(getContext(), getString(R.string.error_codec_value) + "(" + min + " - " + max + ")",
                        Toast.LENGTH_SHORT).show();
                // Returning false tells the preference framework not to store newValue.
                return false;
            });
        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {
            // The reset preference is recognised by comparing its key with the string resource,
            // not by its class.
            if (getString(R.string.pref_key_setting_reset).equals(preference.getKey())) {
                DialogPrefFragCompat dialog = new DialogPrefFragCompat().newInstance(getContext(), preference.getKey());
                // The target fragment gives the dialog a way to send its result back to this
                // settings fragment.
                dialog.setTargetFragment(this, 0);
                dialog.show(getParentFragmentManager(), DialogPrefFragCompat.TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }
}
