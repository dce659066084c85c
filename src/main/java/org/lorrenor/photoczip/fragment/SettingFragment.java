/*
 * Binds each control of the settings screen to a key in MainActivity.preferences, committing on
 * every change instead of on a save button. onCreateView looks up the views, attaches listeners,
 * then calls updateFields, whose check and setText calls fire those same listeners, so the
 * listeners also run while the screen loads. Radio choices are stored as their view ids, and
 * several also store a derived number (COMPRESS, MAX_IMG, gifCompressRate). The storage folder
 * comes from the document tree picker on Lollipop and later, or from SimpleFileDialog before that.
 * Either way it is saved through updateSelectedFolder.
 */
package org.lorrenor.photoczip.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.activity.MainActivity;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.utils.SimpleFileDialog;
import org.lorrenor.photoczip.utils.Utils;

public class SettingFragment extends Fragment {

    /**
     * Host activity, cast and stored in onCreateView; used for the action bar, the content
     * resolver and the permission dialog.
     */
    MainActivity mainActivity;

    /**
     * The view fields are only assigned in onCreateView; the listeners and updateFields
     * dereference them, so none of them may run before onCreateView.
     */
    RadioGroup rg_quality;
    RadioGroup rg_filename;
    RadioGroup rg_dimensions;
    RadioGroup rg_gif_dimension;
    RadioGroup rg_zipPhoto;
    RadioGroup rg_overwrite;
    RadioGroup rg_retain;
    RadioGroup rg_gif_compress;
    EditText text_dimension_cs;
    EditText text_file_size;
    EditText text_gif_dimension_cs;

    EditText file_prefix;

    RadioButton rb_dimension_cs;
    RadioButton rb_overwrite_yes;

    /**
     * Holds only rb_external_0, which is added in code rather than inflated from the layout.
     */
    RadioGroup rg_external;
    RadioGroup rg_resizeBy;

    Button changeBtn, resetBtn;

    RadioButton rb_external_0;

    /**
     * Overwriting the original file forces the original name and no zip, so the prefix field and
     * every child of the filename and zip groups are locked together. Only the enabled state
     * changes; checked state and stored values are left as they are.
     */
    private void setOverwrite_visable(boolean visable) {
        file_prefix.setEnabled(visable);
        for (int x = 0; x < rg_filename.getChildCount(); x++)
            rg_filename.getChildAt(x).setEnabled(visable);
        for (int x = 0; x < rg_zipPhoto.getChildCount(); x++)
            rg_zipPhoto.getChildAt(x).setEnabled(visable);
    }

    /**
     * Resizing by dimension and by file size are exclusive. The file size field is enabled exactly
     * when the dimension choices and the quality choices are disabled; the custom dimension field
     * is enabled only with them and the custom choice.
     */
    private void setDimensions_visable(boolean visable) {
        text_file_size.setEnabled(!visable);
        // Example: resizeBy set to file size gives visable false, so this field is disabled
        // whatever is checked; in dimension mode it is enabled only while rb_dimension_cs is
        // checked.
        text_dimension_cs.setEnabled(visable && R.id.rb_dimension_cs == rg_dimensions.getCheckedRadioButtonId());
        for (int x = 0; x < rg_dimensions.getChildCount(); x++)
            rg_dimensions.getChildAt(x).setEnabled(visable);

        for (int x = 0; x < rg_quality.getChildCount(); x++)
            rg_quality.getChildAt(x).setEnabled(visable);
    }

    /**
     * Called by rg_dimension_listener, which disables the field first and re-enables it only for
     * the custom choice.
     */
    private void setCustomizeDimensions_visable(boolean visable) {
        text_dimension_cs.setEnabled(visable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fr_setting, container, false);

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = ((MainActivity) getActivity());
        mainActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        mainActivity.getActionBar().setTitle(R.string.string_title_setting);

        file_prefix = (EditText) rootView.findViewById(R.id.text_filename);
        // Attached before updateFields, so the setText there commits the saved prefix straight
        // back.
        file_prefix.addTextChangedListener(file_prefix_watcher);

        rg_quality = (RadioGroup) rootView.findViewById(R.id.rg_quality);
        rg_quality.setOnCheckedChangeListener(rg_quality_listener);

        rg_filename = (RadioGroup) rootView.findViewById(R.id.rg_filename);
        rg_filename.setOnCheckedChangeListener(rg_filename_listener);

        rg_dimensions = (RadioGroup) rootView.findViewById(R.id.rg_dimensions);
        rg_dimensions.setOnCheckedChangeListener(rg_dimension_listener);


        rg_zipPhoto = (RadioGroup) rootView.findViewById(R.id.rg_zipPhoto);
        rg_zipPhoto.setOnCheckedChangeListener(rg_zipPhoto_listener);

        rg_overwrite = (RadioGroup) rootView.findViewById(R.id.rg_overwrite);
        rg_overwrite.setOnCheckedChangeListener(rg_overwrite_listener);

        rb_overwrite_yes = (RadioButton) rootView.findViewById(R.id.rb_overwrite_yes);
        // Added on top of the group listener because a click fires only on a user tap, not on
        // rg_overwrite.check in updateFields; the permission prompt therefore appears only when
        // the user chooses overwrite.
        rb_overwrite_yes.setOnClickListener(overwriteListener);

        // Kept so the seek bar listener can relabel the custom choice with the chosen number.
        rb_dimension_cs = (RadioButton) rootView.findViewById(R.id.rb_dimension_cs);

        rg_resizeBy = (RadioGroup) rootView.findViewById(R.id.rg_resizeBy);
        rg_resizeBy.setOnCheckedChangeListener(rg_resizeBy_listener);

        text_file_size = (EditText) rootView.findViewById(R.id.text_file_size);
        text_file_size.addTextChangedListener(text_file_size_watcher);

        text_dimension_cs = (EditText) rootView.findViewById(R.id.text_dimension_cs);
        // Tapping the custom field selects the custom choice, which enables the field and stores
        // its value as MAX_IMG.
        text_dimension_cs.setOnClickListener(text_dimension_cs_listener);
        text_dimension_cs.addTextChangedListener(text_dimension_cs_watcher);

        // external storage
        linearLayout_external = (LinearLayout) rootView.findViewById(R.id.layout_external);
        rg_external = (RadioGroup) rootView.findViewById(R.id.rg_external);

        // Built in code and shown as the current storage folder; this starting label is replaced
        // in updateFields by the stored or fallback path.
        rb_external_0 = new RadioButton(rootView.getContext());
        rb_external_0.setChecked(true);
        rb_external_0.setText("/sdcard/photoczip" + this.getString(R.string.settings_external_card_internal));
        // Id 0 matches the default stored under "external", so rg_external.check(external) in
        // updateFields selects this button.
        rb_external_0.setId(0);
        rb_external_0.setOnClickListener(chooseFileListener);
        rg_external.addView(rb_external_0);

        rg_retain = (RadioGroup) rootView.findViewById(R.id.rg_retain_exif);
        rg_retain.setOnCheckedChangeListener(rg_retain_listener);

        rg_gif_dimension = (RadioGroup) rootView.findViewById(R.id.rg_gif_resize);
        rg_gif_dimension.setOnCheckedChangeListener(rg_gif_dimension_listener);
        rg_gif_compress = (RadioGroup) rootView.findViewById(R.id.rg_gif_compress);
        rg_gif_compress.setOnCheckedChangeListener(rg_gif_compress_listener);
        text_gif_dimension_cs = (EditText) rootView.findViewById(R.id.text_gif_dimension_cs);
        text_gif_dimension_cs.setOnClickListener(text_gif_dimension_cs_listener);
        text_gif_dimension_cs.addTextChangedListener(text_gif_dimension_cs_watcher);

        // Must run after every view field and listener is set, since it calls check and setText on
        // them and those calls fire the listeners.
        updateFields();

        changeBtn = (Button) rootView.findViewById(R.id.done);
        changeBtn.setOnClickListener(changeSettingListener);
        resetBtn = (Button) rootView.findViewById(R.id.reset);
        resetBtn.setOnClickListener(resetSettingListener);

        return rootView;

    }

    /**
     * Writes every default in one editor and one commit, then reloads the screen. The values equal
     * the fallbacks used in updateFields, so a reset and a first launch show the same settings.
     * The listeners fired by updateFields then commit the same values again.
     */
    public View.OnClickListener resetSettingListener = new View.OnClickListener() {

        public void onClick(View v) {
            SharedPreferences.Editor editor = MainActivity.preferences.edit();
            editor.putInt("filename", R.id.rb_filename_rename);
            editor.putString("prefix", "0_");
            editor.putInt("quality", R.id.rb_quality_normal);
            editor.putInt("MAX_IMG", 1920);
            editor.putInt("COMPRESS", 65);
            editor.putInt("dimensions", R.id.rb_dimension_1920);
            editor.putInt("zipPhoto", R.id.rb_zipPhoto_no);
            editor.putInt("overwrite", R.id.rb_overwrite_no);
            editor.putInt("retainEXIF", R.id.rb_retain_exif_yes);
            editor.putInt("external", 0);
            editor.putInt("resizeBy", R.id.rb_resizeBy_dimension);
            editor.putInt("MAX_FILE_SIZE", 1024);
            editor.putString("STORAGE_PATH_STR", "/sdcard/photoczip");
            editor.putInt("gifCompress", R.id.rb_gif_compress_off);
            editor.putInt("gifCompressRate", 0);
            editor.putInt("gifDimension", R.id.rb_gif_resize_cs);
            editor.putInt("gifDimensionVal", 512);
            // commit writes synchronously, so updateFields right after reads the new defaults.
            editor.commit();

            updateFields();

        }
    };


    /**
     * Reads every setting with the same fallbacks the reset uses, then pushes them into the
     * controls. Each check fires the group's listener, which commits the id again and may derive
     * values such as COMPRESS or MAX_IMG from it. The text fields are filled last to restore the
     * saved numbers.
     */
    public void updateFields() {
        String prefix = MainActivity.preferences.getString("prefix", "0_");
        int quality = MainActivity.preferences.getInt("quality", R.id.rb_quality_normal);
        int filename = MainActivity.preferences.getInt("filename", R.id.rb_filename_rename);
        int dimensions = MainActivity.preferences.getInt("dimensions", R.id.rb_dimension_1920);
        int zipPhoto = MainActivity.preferences.getInt("zipPhoto", R.id.rb_zipPhoto_no);
        int overwrite = MainActivity.preferences.getInt("overwrite", R.id.rb_overwrite_no);
        int dimension_cs = MainActivity.preferences.getInt("MAX_IMG", 1920);
        int external = MainActivity.preferences.getInt("external", 0);
        int resizeBy = MainActivity.preferences.getInt("resizeBy", R.id.rb_resizeBy_dimension);
        int maxFileSize = MainActivity.preferences.getInt("MAX_FILE_SIZE", 1024);
        int retain = MainActivity.preferences.getInt("retainEXIF", R.id.rb_retain_exif_yes);
        int gif_compress_rate = MainActivity.preferences.getInt("gifCompressRate", 0);
        int gif_compress_id = MainActivity.preferences.getInt("gifCompress", R.id.rb_gif_compress_off);
        int gif_dimension_id = MainActivity.preferences.getInt("gifDimension", R.id.rb_gif_resize_cs);
        int gif_dimension_val = MainActivity.preferences.getInt("gifDimensionVal", 512);
        String storagePath = MainActivity.preferences.getString("STORAGE_PATH_STR", "/sdcard/photoczip");

        rg_gif_dimension.check(gif_dimension_id);
        rg_gif_compress.check(gif_compress_id);

        rg_quality.check(quality);
        // When this selects rb_dimension_cs, rg_dimension_listener reads MAX_IMG from whatever
        // text the field holds before its own setText further down.
        rg_dimensions.check(dimensions);
        rg_filename.check(filename);
        file_prefix.setText(prefix);
        rg_zipPhoto.check(zipPhoto);
        // A saved overwrite "yes" makes rg_overwrite_listener lock the filename and zip controls
        // as the screen opens.
        rg_overwrite.check(overwrite);
        rg_retain.check(retain);
        rg_external.check(external);
        // Runs after rg_dimensions.check, so setDimensions_visable sees the current dimension
        // choice. Example: dimension mode with the custom choice saved enables the custom field;
        // file size mode disables it.
        rg_resizeBy.check(resizeBy);

        // A saved path that fails Utils.checkExternalSDCard is replaced only for display and for
        // Utils; STORAGE_PATH_STR itself is not rewritten here.
        if (!Utils.checkExternalSDCard(storagePath))
            storagePath = "/sdcard/photoczip";

        rb_external_0.setText(storagePath);
        Utils.setApp_folder(storagePath);

        // These setText calls run last so the text watchers write back the values read above,
        // replacing what the listeners just committed. For example, checking rb_gif_resize_cs
        // commits gifDimensionVal 512 while the field is still empty, and a saved 300 is then
        // written back here from gif_dimension_val.
        text_dimension_cs.setText("" + dimension_cs);
        text_file_size.setText("" + maxFileSize);
        text_gif_dimension_cs.setText("" + gif_dimension_val);
    }


    /**
     * Folder chooser used below Lollipop; SimpleFileDialog runs in "FolderChoose" mode and calls
     * back with the chosen directory.
     */
    private void openStorage() {

        SimpleFileDialog FolderChooseDialog = new SimpleFileDialog(getActivity(), "FolderChoose",
                new SimpleFileDialog.SimpleFileDialogListener() {
                    @Override
                    public void onChosenDir(String chosenDir) {
                        // The code in this function will be executed when the dialog OK button is pushed
                        String m_chosen = chosenDir + "/";

                        Log.d(TAG, m_chosen);
                        // A trailing slash is added first, so choosing "/sdcard/pics" stores
                        // "/sdcard/pics/".
                        updateSelectedFolder(m_chosen);
                    }
                });

        FolderChooseDialog.chooseFile_or_Dir();
    }

    /**
     * Shared end point of both pickers: sets Utils' app folder, commits STORAGE_PATH_STR and
     * relabels rb_external_0, so the three never disagree after a pick.
     */
    private void updateSelectedFolder(String path) {
        Utils.setApp_folder(path);
        MainActivity.preferences.edit().putString("STORAGE_PATH_STR", path).commit();
        rb_external_0.setText(path);
    }

    /**
     * Results arrive only from pickers launched by this fragment. Both cases act only on Lollipop
     * or later with non-null data, and any exception is printed and swallowed, which leaves the
     * stored folder unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Utils.SAF_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && data != null) {
                    try {
                        Uri treeSDCard = data.getData();
                        Log.d(TAG, "Uri: " + treeSDCard.toString());
                        Log.d(TAG, treeSDCard.getHost());
                        Log.d(TAG, treeSDCard.getPath());

                        String selectedFolder;
                        // A path containing "tree/primary" skips the permission grant and is
                        // mapped with a plain string replace in the else branch.
                        if (treeSDCard.getPath().indexOf("tree/primary") == -1) {
                            // Secondary storage: keep read/write access to the selected tree
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            // A persistable grant keeps write access to the tree after the app
                            // restarts, not just for this result.
                            mainActivity.getContentResolver().takePersistableUriPermission(treeSDCard, takeFlags);

                            Log.d(TAG, treeSDCard.toString() + " - grant permission done!");

                            // The document uri is built only to be logged.
                            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeSDCard,
                                    DocumentsContract.getTreeDocumentId(treeSDCard));
                            Log.d(TAG, docUri.toString());

                            // Map the "<volume>:<path>" tree id onto the matching mounted sdcard path
                            selectedFolder = treeSDCard.getPath().replaceFirst("/tree", "");

                            // Worked example: "/tree/1234-5678:DCIM" has become "/1234-5678:DCIM"
                            // here. rootID is "/1234-5678", which matches a mounted entry such as
                            // "/storage/1234-5678" and gives "/storage/1234-5678/DCIM". The card's
                            // root "/1234-5678:" keeps its empty path part and gives "/storage/1234-5678/".
                            String[] portion = selectedFolder.split(":", -1);
                            String rootID = portion[0];
                            // The first entry of ext_sdcards that contains rootID wins. If none
                            // does, selectedFolder keeps the "/1234-5678:DCIM" form.
                            for (String sdc : MainActivity.ext_sdcards) {
                                if (sdc.indexOf(rootID) > -1) {
                                    selectedFolder = sdc + "/" + portion[1];
                                    break;
                                }
                            }

                        } else {
                            // Example: "/tree/primary:DCIM/Camera" with "/storage/emulated/0" as
                            // the first ext_sdcards entry gives "/storage/emulated/0/DCIM/Camera".
                            // Unlike the other branch, this reads ext_sdcards without checking it
                            // has entries.
                            selectedFolder = treeSDCard.getPath()
                                    .replace("/tree/primary:",
                                            MainActivity.ext_sdcards.get(0) + "/");
                        }


                        Log.d(TAG, "selected Folder:" + selectedFolder);
                        updateSelectedFolder(selectedFolder);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                break;
            // Started from checkExternalPermission; it only takes a persistable grant on a
            // secondary volume and changes no stored folder.
            case Utils.SAF_ROOT_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && data != null) {
                    try {
                        Uri treeSDCard = data.getData();
                        Log.d(TAG, "Uri: " + treeSDCard.toString());
                        Log.d(TAG, treeSDCard.getHost());
                        Log.d(TAG, treeSDCard.getPath());

                        if (treeSDCard.getPath().indexOf("tree/primary") == -1) {
                            // Secondary storage: keep read/write access to the selected tree
                            final int takeFlags = data.getFlags()
                                    & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                            mainActivity.getContentResolver().takePersistableUriPermission(treeSDCard, takeFlags);

                            Log.d(TAG, treeSDCard.toString() + " - grant permission done!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    LinearLayout linearLayout_external;


    /**
     * Tapping the storage button opens a folder picker. On Lollipop and later the document tree
     * picker returns through onActivityResult with SAF_REQUEST; otherwise openStorage shows
     * SimpleFileDialog.
     */
    private View.OnClickListener chooseFileListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                default:
                    break;
            }
            int checkedID = rg_external.getCheckedRadioButtonId();
            Log.d(TAG, "checkedID " + checkedID);
            RadioButton selectedChild = (RadioButton) rg_external.getChildAt(checkedID);
            String nowExternalPath = (String) selectedChild.getText();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Let the user pick a folder through the document tree picker.
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, Utils.SAF_REQUEST);

            } else
                openStorage();

        }
    };


    /**
     * On a tap of the "yes" choice it repeats the forcing done by rg_overwrite_listener, then asks
     * for SD card write permission. The stored values are committed before the checks, and each
     * check fires its group listener, which commits the same ids again.
     */
    private View.OnClickListener overwriteListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (R.id.rb_overwrite_yes == view.getId()) {
                MainActivity.preferences.edit().putInt("overwrite", view.getId()).commit();
                MainActivity.preferences.edit().putInt("zipPhoto", R.id.rb_zipPhoto_no).commit();
                MainActivity.preferences.edit().putInt("filename", R.id.rb_filename_original).commit();
                rg_filename.check(R.id.rb_filename_original);
                rg_zipPhoto.check(R.id.rb_zipPhoto_no);
                setOverwrite_visable(false);

                checkExternalPermission();
            }

        }
    };

    /**
     * Touching the bar selects the custom dimension choice, and releasing it relabels
     * rb_dimension_cs with the last progress. It stores nothing in the preferences itself.
     */
    public SeekBar.OnSeekBarChangeListener sb_dimension_cs_listener = new SeekBar.OnSeekBarChangeListener() {
        // Last progress seen, kept between callbacks because onStopTrackingTouch is not passed a
        // progress value.
        int progressChanged = 0;

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            progressChanged = progress;
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
            rg_dimensions.check(R.id.rb_dimension_cs);
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
            rb_dimension_cs.setText(getResources().getString(R.string.string_custom_dimension) + " " + progressChanged);
        }
    };


    public View.OnClickListener text_dimension_cs_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rg_dimensions.check(R.id.rb_dimension_cs);
        }
    };
    /**
     * Tapping the GIF size field selects the custom GIF choice, so its listener stores the shown
     * number.
     */
    public View.OnClickListener text_gif_dimension_cs_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            rg_gif_dimension.check(R.id.rb_gif_resize_cs);
        }
    };

    /**
     * Commits the prefix after every edit, including an empty field.
     */
    public TextWatcher file_prefix_watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            MainActivity.preferences.edit().putString("prefix", s.toString()).commit();
        }
    };

    /**
     * Parses the whole field after each edit. Clearing "1920" gives an empty string, so the error
     * toast shows and MAX_IMG keeps its last value. Any value Integer.parseInt accepts, 0
     * included, is stored without a range check.
     */
    public TextWatcher text_dimension_cs_watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            try {
                int dimension_cs_val = Integer.parseInt(text_dimension_cs.getText().toString());
                MainActivity.preferences.edit().putInt("MAX_IMG", dimension_cs_val).commit();

            } catch (Exception e) {
                Toast.makeText(((MainActivity) getActivity()).getBaseContext(), getResources().getString(R.string.string_dimension_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * A number above 512 is warned about but still stored: typing "600" shows the GIF toast and
     * then commits 600. On a failed parse the starting 512 is not committed; only the error toast
     * shows.
     */
    public TextWatcher text_gif_dimension_cs_watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            int dimension_cs_val = 512;
            try {
                dimension_cs_val = Integer.parseInt(text_gif_dimension_cs.getText().toString());
                if (512 < dimension_cs_val) {
                    Toast.makeText(((MainActivity) getActivity()).getBaseContext(), getResources().getString(R.string.string_gif_dimension_error), Toast.LENGTH_LONG).show();
                }

                MainActivity.preferences.edit().putInt("gifDimensionVal", dimension_cs_val).commit();
            } catch (Exception e) {
                Toast.makeText(((MainActivity) getActivity()).getBaseContext(), getResources().getString(R.string.string_dimension_error), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Same pattern as the dimension field for MAX_FILE_SIZE. Clearing the field shows the file
     * size toast and keeps the last stored value.
     */
    public TextWatcher text_file_size_watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                int fileSize_val = Integer.parseInt(text_file_size.getText().toString());
                MainActivity.preferences.edit().putInt("MAX_FILE_SIZE", fileSize_val).commit();

            } catch (Exception e) {
                Toast.makeText(((MainActivity) getActivity()).getBaseContext(), getResources().getString(R.string.string_fileSize_error), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Stores the choice and maps it to a rate: off 0, large 120, medium 80, low 30. Any other id
     * stores the choice but leaves gifCompressRate untouched.
     */
    public RadioGroup.OnCheckedChangeListener rg_gif_compress_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            MainActivity.preferences.edit().putInt("gifCompress", checkedId).commit();
            if (R.id.rb_gif_compress_off == checkedId) {
                MainActivity.preferences.edit().putInt("gifCompressRate", 0).commit();
            } else if (R.id.rb_gif_compress_large == checkedId) {
                MainActivity.preferences.edit().putInt("gifCompressRate", 120).commit();
            } else if (R.id.rb_gif_compress_medium == checkedId) {
                MainActivity.preferences.edit().putInt("gifCompressRate", 80).commit();
            } else if (R.id.rb_gif_compress_low == checkedId) {
                MainActivity.preferences.edit().putInt("gifCompressRate", 30).commit();
            }

        }
    };
    public RadioGroup.OnCheckedChangeListener rg_gif_dimension_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            MainActivity.preferences.edit().putInt("gifDimension", checkedId).commit();
            // Choosing the custom GIF size stores the number the field shows, or 512 when it shows
            // none. Editing the field writes its own value again.
            if (R.id.rb_gif_resize_cs == checkedId) {
                int gif_dimension_val = 512;
                try {
                    gif_dimension_val = Integer.parseInt(text_gif_dimension_cs.getText().toString());
                } catch (Exception ignored) {}
                MainActivity.preferences.edit().putInt("gifDimensionVal", gif_dimension_val).commit();
            }

        }
    };


    public RadioGroup.OnCheckedChangeListener rg_retain_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Stores the checked id as is; the readers of retainEXIF compare it against the layout
            // ids.
            MainActivity.preferences.edit().putInt("retainEXIF", checkedId).commit();
        }
    };

    /**
     * Also fires from updateFields and from the checks in overwriteListener. "Yes" forces no zip
     * and the original filename, and checking those groups fires their listeners, which commit the
     * same ids. Any other choice unlocks the controls again.
     */
    public RadioGroup.OnCheckedChangeListener rg_overwrite_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            MainActivity.preferences.edit().putInt("overwrite", checkedId).commit();
            if (R.id.rb_overwrite_yes == checkedId) {
                MainActivity.preferences.edit().putInt("zipPhoto", R.id.rb_zipPhoto_no).commit();
                MainActivity.preferences.edit().putInt("filename", R.id.rb_filename_original).commit();
                rg_filename.check(R.id.rb_filename_original);
                rg_zipPhoto.check(R.id.rb_zipPhoto_no);
                setOverwrite_visable(false);
            } else {
                setOverwrite_visable(true);
            }

        }
    };

    /**
     * Stores the checked id only; rg_overwrite_listener overrides it with "no" whenever overwrite
     * is chosen.
     */
    public RadioGroup.OnCheckedChangeListener rg_zipPhoto_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            MainActivity.preferences.edit().putInt("zipPhoto", checkedId).commit();

        }
    };

    /**
     * Dimension mode enables the dimension and quality choices and disables the file size field;
     * any other choice does the reverse.
     */
    public RadioGroup.OnCheckedChangeListener rg_resizeBy_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            MainActivity.preferences.edit().putInt("resizeBy", checkedId).commit();
            if (R.id.rb_resizeBy_dimension == checkedId) {
                setDimensions_visable(true);
            } else {
                setDimensions_visable(false);
            }

        }
    };


    public RadioGroup.OnCheckedChangeListener rg_dimension_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // The custom field is disabled first and enabled again only for the custom choice.
            // rb_dimension_org stores 1920, the same as the 1920 preset. The custom choice stores
            // the number the field shows; with none there, MAX_IMG keeps its last value.
            MainActivity.preferences.edit().putInt("dimensions", checkedId).commit();
            setCustomizeDimensions_visable(false);
            if (R.id.rb_dimension_1920 == checkedId) {
                MainActivity.preferences.edit().putInt("MAX_IMG", 1920).commit();
            } else if (R.id.rb_dimension_1024 == checkedId) {
                MainActivity.preferences.edit().putInt("MAX_IMG", 1024).commit();
            } else if (R.id.rb_dimension_800 == checkedId) {
                MainActivity.preferences.edit().putInt("MAX_IMG", 800).commit();
            } else if (R.id.rb_dimension_640 == checkedId) {
                MainActivity.preferences.edit().putInt("MAX_IMG", 640).commit();
            } else if (R.id.rb_dimension_org == checkedId) {
                MainActivity.preferences.edit().putInt("MAX_IMG", 1920).commit();
            } else if (R.id.rb_dimension_cs == checkedId) {
                setCustomizeDimensions_visable(true);
                try {
                    MainActivity.preferences.edit().putInt("MAX_IMG", Integer.parseInt(text_dimension_cs.getText().toString())).commit();
                } catch (Exception ignored) {}
            }

        }
    };


    /**
     * Maps the choice to a COMPRESS value: best 85, normal 65, accept 40. An unknown id stores the
     * choice but leaves COMPRESS as it was.
     */
    public RadioGroup.OnCheckedChangeListener rg_quality_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            MainActivity.preferences.edit().putInt("quality", checkedId).commit();
            if (R.id.rb_quality_best == checkedId) {
                MainActivity.preferences.edit().putInt("COMPRESS", 85).commit();
            } else if (R.id.rb_quality_normal == checkedId) {
                MainActivity.preferences.edit().putInt("COMPRESS", 65).commit();
            } else if (R.id.rb_quality_accept == checkedId) {
                MainActivity.preferences.edit().putInt("COMPRESS", 40).commit();
            }

        }
    };

    /**
     * Stores the checked id only; it is forced to the original name while overwrite is on.
     */
    public RadioGroup.OnCheckedChangeListener rg_filename_listener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            MainActivity.preferences.edit().putInt("filename", checkedId).commit();
        }
    };

    /**
     * Every setting is already committed, so this button only checks the custom number fields and
     * returns to MainActivity.home(). A non-numeric custom value shows the toast and keeps the
     * user on this screen.
     */
    public View.OnClickListener changeSettingListener = new View.OnClickListener() {

        public void onClick(View v) {

            try {
                // Parsing only validates the custom values; a bad value shows the error toast.
                if (R.id.rb_dimension_cs == rg_dimensions.getCheckedRadioButtonId()) {
                    int cs_int = Integer.parseInt(text_dimension_cs.getText().toString());
                }

                if (R.id.rb_gif_resize_cs == rg_gif_dimension.getCheckedRadioButtonId()) {
                    int cs_int = Integer.parseInt(text_gif_dimension_cs.getText().toString());
                }

                ((MainActivity) getActivity()).home();
            } catch (Exception e) {
                Toast.makeText(((MainActivity) getActivity()).getBaseContext(), getResources().getString(R.string.string_dimension_error), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Tag for the Log calls in this class; it holds the fully qualified class name.
     */
    public static String TAG = SettingFragment.class.getName();

    /**
     * Prompts only when ext_sdcards has more than one entry and FileUtils reports no root
     * permission. OK launches the tree picker with SAF_ROOT_REQUEST, but only on Lollipop or
     * later; below that, OK just closes the dialog, as Cancel does. Any exception is printed and
     * the prompt is skipped.
     */
    private void checkExternalPermission() {
        try {
            if (MainActivity.ext_sdcards.size() > 1) {
                if (!FileUtils.isExternalRootPermissionGrant(mainActivity.getBaseContext())) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
                    // set dialog message
                    alertDialogBuilder
                            .setMessage("To overwrite images on external SDCard,  you need to select external SDCard folder to grant permission!")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                        startActivityForResult(intent, Utils.SAF_ROOT_REQUEST);
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
