package org.lorrenor.photoczip.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

/**
 * Preference dialog that, when confirmed, wipes every default shared preference, resets the app
 * folder and relaunches the hosting activity.
 */
public class DialogPrefFragCompat extends PreferenceDialogFragmentCompat {
    public static String TAG = DialogPrefFragCompat.class.getName();
    public static Context mContext;
    // Use newInstance when you need to transfer data from your Activity to PreferenceDialogFragmentCompat
    public DialogPrefFragCompat newInstance(Context context, String key) {
        final DialogPrefFragCompat dialogPrefFragCompat =  new DialogPrefFragCompat();
        final Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialogPrefFragCompat.setArguments(args);
        // mContext is static and is set by the most recent newInstance call on any instance;
        // onDialogClosed uses the hosting activity instead, which a restored dialog also has.
        mContext = context;
        return dialogPrefFragCompat;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // clear DefaultSharedPreferences
            SharedPreferences mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mSharedPrefs.edit().clear().apply();
            // reset the app folder before restarting the activity
            Utils.setApp_folder(Utils.DEFAULT_APP_FOLDER); // for app restart
            // The intent is read before finish() so the same activity is started again with the
            // intent it was launched with.
            Intent intent = getActivity().getIntent();
            getActivity().finish();
            startActivity(intent);
            LogUtils.debug(TAG,"OK action");
        }
    }


}
