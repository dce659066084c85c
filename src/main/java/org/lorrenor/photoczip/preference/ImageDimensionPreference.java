/*
 * A settings entry that shows an image dimension as a seek bar and a tappable number, and stores
 * the seek bar's progress rather than the shown number. The shown or typed value is always
 * progress plus ImageUtil.IMG_DIMENSION_MIN. onSetInitialValue fills mProgress, and onCreateView
 * pushes it to the seek bar, the label and storage. Dragging goes through onProgressChanged.
 * Tapping the label opens a dialog whose OK button feeds the typed value back through setProgress,
 * so both paths end in the same update.
 */
package org.lorrenor.photoczip.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.image.ImageUtil;

public class ImageDimensionPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    public static String TAG = ImageDimensionPreference.class.getCanonicalName();

    private TextView mValue;
    private SeekBar mSeekBar;
    /**
     * Holds progress, not the dimension: with the minimum of 100 this default shows as 1920.
     */
    private int mProgress = 1820;

    public ImageDimensionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageDimensionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageDimensionPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.pref_img_dimension, parent, false);
        mValue = view.findViewById(R.id.value_img_dimension);
        mSeekBar = view.findViewById(R.id.seekbar_img_dimension);
        // The progress is set before the listener is attached, so this call does not reach
        // onProgressChanged; that is why the label is filled by hand just below.
        mSeekBar.setProgress(mProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar starts at 0, the shown dimension at 100
        String width = "" + (mProgress + ImageUtil.IMG_DIMENSION_MIN);
        mValue.setText(width);
        // Writes the value on every view build, so storage holds a value even if the bar is never
        // touched.
        persistInt(mProgress);
        mValue.setOnClickListener(v -> {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View promptView = layoutInflater.inflate(R.layout.pref_prompt_dimension, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_DeviceDefault_Light_Dialog);
            alertDialogBuilder.setView(promptView);
            final EditText editText = promptView.findViewById(R.id.editText_prompt_dimension);
            // Pre-fills the prompt with the shown value, e.g. progress 700 appears as 800.
            editText.setText("" + (mProgress + ImageUtil.IMG_DIMENSION_MIN));
            // With setCancelable(false) the prompt closes only through OK or Cancel, not through
            // back or an outside tap.
            alertDialogBuilder.setCancelable(false).setPositiveButton("OK",
                    (dialog, id) -> {
                        String w = editText.getText().toString();
                        // Subtracting 100 turns the typed width back into progress; for example,
                        // 800 becomes 700. setProgress fires onProgressChanged when the value
                        // changes, and that updates the label and persists the value.
                        // An empty or non-numeric entry leaves the value as it was.
                        try {
                            int progress = Integer.parseInt(w) - ImageUtil.IMG_DIMENSION_MIN;
                            mSeekBar.setProgress(progress);
                        } catch (NumberFormatException e) {
                        }
                    }).setNegativeButton("Cancel",
                    (dialog, id) -> dialog.cancel());

            AlertDialog alertD = alertDialogBuilder.create();
            alertD.show();
        });
        return view;
    }

    /**
     * Runs for drags and for the dialog's setProgress alike; fromUser is ignored, so both update
     * the label, mProgress and storage.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String width = "" + (progress + ImageUtil.IMG_DIMENSION_MIN);
        mValue.setText(width);
        mProgress = progress;
        persistInt(mProgress);
    }

    /**
     * Required by the listener interface; all work happens in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Either restores the stored progress, falling back to the current mProgress when none is
     * stored, or takes the given default; onCreateView then shows and persists whichever value
     * results.
     */
    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        mProgress = restorePersistedValue ? getPersistedInt(mProgress) : (Integer) defaultValue;
    }
}
