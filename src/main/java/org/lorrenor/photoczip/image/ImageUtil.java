/*
 * Reads, shows, edits and re-encodes image files on Android. Exif fields become a text dialog, a
 * JPEG's tags can be edited and written back losslessly, and images are scaled with Glide and
 * re-encoded by codec or rotateCodec. The encode paths read their settings from the default
 * SharedPreferences. In handleImage and codec, an optional config map overrides quality and the
 * choice between percentage and dimension sizing. The encoded bytes go either to a new file in the
 * storage folder or to a cache temp file that then replaces the original; for JPEG output the
 * source's Exif (without orientation) and XMP are copied in through temp files. Two static fields
 * carry state between calls: the open tag-edit dialog that saveImgTags reads its inputs from, and
 * the camera-return flag that turns overwriting off in codec.
 */
package org.lorrenor.photoczip.image;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.filesystem.FileUtils;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

/**
 * This is the helper class that handle all func about images.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "CallToPrintStackTrace"})
public class ImageUtil {

    public static final String TAG = ImageUtil.class.getCanonicalName();
    // Placed between each label and its value in the details text built by readImgMeta.
    private static final String SPACE = "  ";
    // Ends every line of the details text with a carriage return and line feed.
    private static final String RETURN = "\r\n";

    // Keys of the optional config map taken by handleImage and codec; a value present under a key
    // overrides the matching preference for that call only.
    public static final String CONFIG_QUALITY = "quality";
    public static final String CONFIG_PERCENTAGE = "percentage";
    public static final String CONFIG_DIMENSION = "dimension";

    // image default values
    public static final int IMG_QUALITY_MIN = 25;
    // Starting quality for the first encode in codec whenever file-size mode is on, whatever
    // quality was passed in.
    public static final int IMG_QUALITY_MAX = 95;
    public static final int IMG_QUALITY_DEFAULT = 65;
    public static final int IMG_PERCENTAGE_MIN = 1;
    public static final int IMG_PERCENTAGE_MAX = 99;
    public static final int IMG_DIMENSION_MIN = 100;
    public static final int IMG_DIMENSION_MAX = 5120;
    public static final int IMG_DIMENSION_DEFAULT = 1920;
    // codec reads the target file size in KB and multiplies it by 1024 before comparing it with
    // the encoded byte length.
    public static final int IMG_FILESIZE_MIN = 100;
    public static final int IMG_FILESIZE_MAX = 3072; // KB
    // Upper limit for either side of the decode size in handleImage and rotateOptimizedImage. It
    // is applied after every other sizing rule, so even keep-dimension output is held to 5120
    // pixels a side.
    private static final int IMG_KEEP_DIMENSION_MAX = 5120;
    // Allowance of 245760 bytes for metadata. codec adds it to the encoded length and subtracts it
    // from the target size when estimating a retry quality, and rotateCodec adds it to the encoded
    // length.
    private static final int MAX_META_SIZE = 1024 * 240;
    public static final String IMG_PREFIX_DEFAULT = "0_";
    public static final String IMG_SUFFIX_DEFAULT = "";
    // Fallback values for boolean preferences read in handleImage and codec when the key has never
    // been stored.
    public static final boolean IMG_RENAME_DEFAULT = true;
    public static final boolean IMG_POPUP_CONFIG_DEFAULT = true;
    public static final boolean IMG_OVERWRITE_DEFAULT = false;
    public static final boolean IMG_CONVERT_PNG_DEFAULT = false;
    private static final boolean IMG_ADD_WATERMARK_DEFAULT = false;
    private static final boolean IMG_ADD_COPYRIGHT_DEFAULT = false;
    private static final boolean IMG_RESIZEBY_FILESIZE_DEFAULT = false;
    private static final boolean IMG_RESIZEBY_PERCENTAGE_DEFAULT = false;
    private static final boolean IMG_KEEP_DIMENSION_DEFAULT = false;
    private static final boolean IMG_REDUCE_BY_LONG_SIDE_DEFAULT = false;
    private static final boolean IMG_RETAIN_DEFAULT = true;
    public static final boolean IMG_ZIP_DEFAULT = false;
    // Set through setCameraReturn and kept across calls until changed; while true, codec writes
    // its result to the storage folder even when overwriting is enabled.
    private static boolean cameraReturn;
    // The last tag-edit dialog created by toggleEditImgTag; saveImgTags looks up every input field
    // here, so saving only works while that dialog exists and has been shown.
    private static AlertDialog imgTagEditAlertDialog;

    /**
     * show image details
     *
     * @param context The context.
     * @return The return value is image details.
     */
    private static String readImgMeta(Context context, File file) {

        // default orientation
        String orientation = "270_CW";
        String contrast = "";
        // Builds the text by appending a label, two spaces and a value for each field. Most JPEG
        // sections are skipped when their tag is missing, but the maker, model and ISO lines
        // always appear, with an empty value when printTagValue finds nothing.
        String imgDetails = RETURN + context.getResources().getString(R.string.string_image_details_title) + SPACE + file.getName() + RETURN;
        try {
            // An exception anywhere in this JPEG block, such as an unreadable file, drops the
            // remaining JPEG lines but still lets the PNG resolution, path and size lines below be
            // appended.
            final ImageMetadata metadata = Imaging.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

                // Single quotes are stripped from the description, and the text is parsed in the
                // Exif pattern yyyy:MM:dd HH:mm:ss and printed again in a longer English form.
                // Text that does not match is only logged, and no date line is added.
                String strDate = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_DATE_TIME).replaceAll("'", "");
                try {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                    Date date = sdf1.parse(strDate);
                    SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
                    if (date != null) {
                        imgDetails += context.getResources().getString(R.string.string_image_details_date) + SPACE + sdf2.format(date) + RETURN;
                    }
                } catch (Exception e) {
                    LogUtils.debug(TAG, e.getMessage());
                }
                String strMaker = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_MAKE).replaceAll("'", "");
                imgDetails += context.getResources().getString(R.string.string_image_details_maker) + SPACE + strMaker + RETURN;
                String strModel = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_MODEL).replaceAll("'", "");
                imgDetails += context.getResources().getString(R.string.string_image_details_model) + SPACE + strModel + RETURN;

                // Five orientation values get their own names; any other value is shown as NORMAL,
                // and the line is left out entirely when the tag is absent.
                final TiffField orientationField = jpegMetadata.findEXIFValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
                if (orientationField != null) {
                    int value = orientationField.getIntValue();
                    switch (value) {
                        case TiffTagConstants.ORIENTATION_VALUE_HORIZONTAL_NORMAL:
                            orientation = "NORMAL";
                            LogUtils.debug(TAG, orientation);
                            break;
                        case TiffTagConstants.ORIENTATION_VALUE_MIRROR_HORIZONTAL:
                            orientation = "MIRROR_HORIZONTAL";
                            LogUtils.debug(TAG, orientation);
                            break;
                        case TiffTagConstants.ORIENTATION_VALUE_ROTATE_180:
                            orientation = "ROTATE_180";
                            LogUtils.debug(TAG, orientation);
                            break;
                        case TiffTagConstants.ORIENTATION_VALUE_ROTATE_90_CW:
                            orientation = "ROTATE_90_CW";
                            LogUtils.debug(TAG, orientation);
                            break;
                        case TiffTagConstants.ORIENTATION_VALUE_ROTATE_270_CW:
                            orientation = "270_CW";
                            LogUtils.debug(TAG, orientation);
                            break;
                        default:
                            orientation = "NORMAL";
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_orientation) + SPACE + orientation + RETURN;
                }

                // The resolution comes from the image header via Imaging.getImageInfo rather than
                // from an Exif tag, so it reflects the stored pixels.
                ImageInfo info = Imaging.getImageInfo(file);
                int width = info.getWidth();
                int height = info.getHeight();
                LogUtils.debug(TAG, "Resolution: " + width + "x" + height);
                imgDetails += context.getResources().getString(R.string.string_image_details_resolution) + SPACE + width + "x" + height + RETURN;

                String strExposuretime = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
                if (!"".equals(strExposuretime)) {
                    // Keeps the text before the first "(", so "10/1250 (0.008)" becomes "10/1250".
                    // A whole-second time such as "2" has no "(" and is kept as it is.
                    if (strExposuretime.contains("(")) {
                        strExposuretime = strExposuretime.substring(0, strExposuretime.indexOf("(")).trim();
                    }

                    // show the exposure time as 1/x
                    try {
                        // Splits at the first slash and divides, so 10/1250 gives 1250 / 10 = 125
                        // and is shown as 1/125. Text with no slash makes substring throw, which
                        // is caught, and the value is kept as it was.
                        String numeratorText = strExposuretime.substring(0, strExposuretime.indexOf("/"));
                        String denominatorText = strExposuretime.substring(strExposuretime.indexOf("/") + 1);
                        int numerator = Integer.parseInt(numeratorText);
                        int denominator = Integer.parseInt(denominatorText);
                        LogUtils.debug(TAG, numerator + "/" + denominator);
                        strExposuretime = "1/" + Math.round((1.0f * denominator) / numerator);
                    } catch (Exception e) {
                        LogUtils.debug(TAG, e.getMessage());
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_exposuretime) + SPACE + strExposuretime + RETURN;
                }

                // Only the text between the first ( and the following ) is kept, so a description
                // such as 28/10 (2.8) is shown as 2.8; a description without parentheses is shown
                // unchanged.
                String strFnumber = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_FNUMBER);
                if (!"".equals(strFnumber)) {
                    if (strFnumber.contains("(")) {
                        strFnumber = strFnumber.substring(strFnumber.indexOf("(") + 1, strFnumber.indexOf(")"));
                    }

                    imgDetails += context.getResources().getString(R.string.string_image_details_aperture) + SPACE + strFnumber + RETURN;
                }
                // The same parenthesis rule as the aperture, with mm appended, so 45/10 (4.5) is
                // shown as 4.5mm.
                String strFocallength = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);
                if (!"".equals(strFocallength)) {
                    if (strFocallength.contains("(")) {
                        strFocallength = strFocallength.substring(strFocallength.indexOf("(") + 1, strFocallength.indexOf(")"));
                    }

                    imgDetails += context.getResources().getString(R.string.string_image_details_focallength) + SPACE + strFocallength + "mm" + RETURN;
                }
                String strISO = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_ISO);
                imgDetails += context.getResources().getString(R.string.string_image_details_iso) + SPACE + strISO + RETURN;

                // Saturation, sharpness, white balance and contrast map their known values to
                // words. An unknown value leaves the word empty but the label line is still added.
                final TiffField saturationField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_SATURATION_1);
                if (saturationField != null) {
                    int value = saturationField.getIntValue();
                    String strSaturation = "";
                    switch (value) {
                        case ExifTagConstants.SATURATION_1_VALUE_NORMAL:
                            strSaturation = "NORMAL";
                            break;
                        case ExifTagConstants.SATURATION_1_VALUE_LOW:
                            strSaturation = "LOW";
                            break;
                        case ExifTagConstants.SATURATION_1_VALUE_HIGH:
                            strSaturation = "HIGH";
                            break;
                        default:
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_saturation) + SPACE + strSaturation + RETURN;
                }
                final TiffField sharpnessField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_SHARPNESS_1);
                if (sharpnessField != null) {
                    int value = sharpnessField.getIntValue();
                    String strSharpness = "";
                    switch (value) {
                        case ExifTagConstants.SHARPNESS_1_VALUE_HARD:
                            strSharpness = "HARD";
                            break;
                        case ExifTagConstants.SHARPNESS_1_VALUE_NORMAL:
                            strSharpness = "NORMAL";
                            break;
                        case ExifTagConstants.SHARPNESS_1_VALUE_SOFT:
                            strSharpness = "SOFT";
                            break;
                        default:
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_sharpness) + SPACE + strSharpness + RETURN;
                }
                final TiffField whiteBalanceField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1);
                if (whiteBalanceField != null) {
                    int value = whiteBalanceField.getIntValue();
                    String strWB = "";
                    switch (value) {
                        case ExifTagConstants.WHITE_BALANCE_1_VALUE_AUTO:
                            strWB = "AUTO";
                            break;
                        case ExifTagConstants.WHITE_BALANCE_1_VALUE_MANUAL:
                            strWB = "MANUAL";
                            break;
                        default:
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_whitebalance) + SPACE + strWB + RETURN;
                }
                // Unlike the fields above, a flash value that is not listed is shown as its number
                // rather than as an empty word.
                final TiffField flashField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_FLASH);
                if (flashField != null) {
                    int value = flashField.getIntValue();
                    String strFlash = "";
                    switch (value) {
                        case ExifTagConstants.FLASH_VALUE_NO_FLASH:
                            strFlash = "NO FLASH";
                            break;
                        case ExifTagConstants.FLASH_VALUE_FIRED:
                            strFlash = "FIRED";
                            break;
                        case ExifTagConstants.FLASH_VALUE_AUTO_DID_NOT_FIRE:
                            strFlash = "AUTO (DID_NOT_FIRE)";
                            break;
                        case ExifTagConstants.FLASH_VALUE_AUTO_FIRED:
                            strFlash = "AUTO (FIRED)";
                            break;
                        case ExifTagConstants.FLASH_VALUE_ON:
                            strFlash = "ON";
                            break;
                        case ExifTagConstants.FLASH_VALUE_OFF:
                            strFlash = "OFF";
                            break;
                        default:
                            strFlash = String.valueOf(value);
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_flash) + SPACE + strFlash + RETURN;
                }
                final TiffField contrastField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_CONTRAST_1);
                if (contrastField != null) {
                    int value = contrastField.getIntValue();
                    switch (value) {
                        case ExifTagConstants.CONTRAST_1_VALUE_NORMAL:
                            contrast = "NORMAL";
                            break;
                        case ExifTagConstants.CONTRAST_1_VALUE_LOW:
                            contrast = "LOW";
                            break;
                        case ExifTagConstants.CONTRAST_1_VALUE_HIGH:
                            contrast = "HIGH";
                            break;
                        default:
                            break;
                    }
                    imgDetails += context.getResources().getString(R.string.string_image_details_contrast) + SPACE + contrast + RETURN;
                }
                // GPS comes from the Exif directory; when no GPS block is returned the line is
                // skipped. Latitude and longitude are signed degrees north and east, printed
                // through customFormat with latitude first.
                TiffImageMetadata exifMetadata = jpegMetadata.getExif();

                if (null != exifMetadata) {
                    final TiffImageMetadata.GPSInfo gpsInfo = exifMetadata.getGPS();
                    if (null != gpsInfo) {
                        final double longitude = gpsInfo.getLongitudeAsDegreesEast();
                        final double latitude = gpsInfo.getLatitudeAsDegreesNorth();

                        LogUtils.debug(TAG, "GPS Latitude (Degrees North): " + latitude);
                        LogUtils.debug(TAG, "GPS Longitude (Degrees East): " + longitude);
                        imgDetails += context.getResources().getString(R.string.string_image_details_gps) + SPACE + customFormat(latitude) + "," + customFormat(longitude) + RETURN;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.debug(TAG, e.getLocalizedMessage());
        }

        // PNG files carry no JPEG metadata, so their resolution is added here. The test finds .png
        // anywhere in the lower-cased path, not only at the end.
        try {
            // image dimension for PNG:
            String lowerCasePath = file.toString().toLowerCase();
            if (lowerCasePath.lastIndexOf(".png") > -1) {
                ImageInfo info = Imaging.getImageInfo(file);
                String strResolution = info.getWidth() + "x" + info.getHeight();
                imgDetails += context.getResources().getString(R.string.string_image_details_resolution) + SPACE + strResolution + RETURN;
            }
        } catch (Exception e) {
            LogUtils.debug(TAG, e.getMessage());
        }
        // Path and size are added for every file, even when the metadata could not be read; size
        // is whole kilobytes by integer division, so 1536 bytes shows as 1KB.
        imgDetails += RETURN + context.getResources().getString(R.string.string_image_details_path) + SPACE + file.getAbsolutePath() + RETURN;
        imgDetails += context.getResources().getString(R.string.string_image_details_size) + SPACE + (file.length() / 1024) + "KB" + RETURN;
        return imgDetails;

    }

    // Prints at most three decimals and drops trailing zeros, so 12.34567 becomes 12.346 and 12.5
    // stays 12.5; the decimal separator follows the default locale.
    private static String customFormat(double value) {
        DecimalFormat df = new DecimalFormat("###.###");
        return df.format(value);
    }

    // Returns the tag's integer value, or 0 when the tag is missing or reading it throws, so
    // toggleEditImgTag selects spinner position 0 for absent tags.
    private static int getTagIntValue(JpegImageMetadata jpegMetadata, TagInfo tagInfo) {
        int intValue = 0;
        try {
// print out various interesting bits of info
            final TiffField tagField = jpegMetadata.findEXIFValueWithExactMatch(tagInfo);
            if (tagField == null) {
                LogUtils.debug(TAG, tagInfo.name + ": Not Found.");
            } else {
                LogUtils.debug(TAG, tagInfo.name + ": " + tagField.getIntValue());
                intValue = tagField.getIntValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intValue;
    }

    // Returns the library's text description of the tag, or an empty string when the tag is
    // missing or reading it throws; callers test for the empty string to decide whether to show a
    // line.
    private static String printTagValue(JpegImageMetadata jpegMetadata, TagInfo tagInfo) {
        String strValue = "";
        try {
// print out various interesting bits of info
            final TiffField tagField = jpegMetadata.findEXIFValueWithExactMatch(tagInfo);
            if (tagField == null) {
                LogUtils.debug(TAG, tagInfo.name + ": Not Found.");
            } else {
                LogUtils.debug(TAG, tagInfo.name + ": " + tagField.getValueDescription());
                strValue = tagField.getValueDescription();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strValue;
    }

    // Shows a time dialog and then a date dialog, both starting at the current time. The date
    // callback replaces the field with yyyy:MM:dd while the time callback appends the time to it,
    // so the date must be confirmed before the time for both to end up in the text.
    private static void showDateTimePicker(Context context, final View view) {
        final Calendar currentDate = Calendar.getInstance();
        int mYear = currentDate.get(Calendar.YEAR);
        int mMonth = currentDate.get(Calendar.MONTH);
        int mDay = currentDate.get(Calendar.DAY_OF_MONTH);

        int mHour = currentDate.get(Calendar.HOUR_OF_DAY);
        int mMinute = currentDate.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar,
                (timePicker, hourOfDay, minute) -> {
                    // view is the clicked date field itself, and findViewById on a view matches
                    // its own id, so the lookup returns that field. Hour and minute are appended
                    // without zero padding, so 9 and 5 give 9:5:00.
                    LogUtils.debug(TAG, hourOfDay + ":" + minute);
                    ((EditText) view.findViewById(R.id.image_details_date)).append(" " + hourOfDay + ":" + minute + ":00");
                }, mHour, mMinute, false);
        timePickerDialog.show();

        DatePickerDialog datePickerDialog = new DatePickerDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar,
                (datePicker, year, monthOfYear, dayOfMonth) -> {
                    // The picker's month counts from 0, so 1 is added, and single-digit month and
                    // day get a leading zero: month index 2 and day 7 give :03:07 after the year.
                    LogUtils.debug(TAG, dayOfMonth + "/" + (monthOfYear + 1) + "/" + year);
                    String month;
                    if ((monthOfYear + 1) < 10) {
                        month = "0" + (monthOfYear + 1);
                    } else {
                        month = String.valueOf((monthOfYear + 1));
                    }

                    String day;
                    if (dayOfMonth < 10) {
                        day = "0" + dayOfMonth;
                    } else {
                        day = String.valueOf(dayOfMonth);
                    }

                    ((EditText) view.findViewById(R.id.image_details_date)).setText(year + ":" + month + ":" + day);
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    // Returns the file's existing Exif as a writable set, or a new empty set when there is no
    // metadata or no Exif. It returns null only when reading throws, including when the metadata
    // is not JPEG and the cast fails.
    private static TiffOutputSet loadImgTiffOutputSet(String filePath) {
        TiffOutputSet outputSet = null;
        try {
            File file = new File(filePath);
            final ImageMetadata metadata = Imaging.getMetadata(file);
            JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

            if (null != jpegMetadata) {
                // note that exif might be null if no Exif metadata is found.
                final TiffImageMetadata exif = jpegMetadata.getExif();

                if (null != exif) {
                    // TiffImageMetadata class is immutable (read-only).
                    // TiffOutputSet class represents the Exif data to write.
                    outputSet = exif.getOutputSet();
                }
            }

            if (null == outputSet) {
                outputSet = new TiffOutputSet();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return outputSet;
    }


    /**
     * Save the edited image tags to the image file.
     *
     * @param context                  The context.
     * @param filePath                 The file path.
     * @return true if the tags were saved.
     */
    private static boolean saveImgTags(Context context, String filePath) {
        // Every input comes from the static dialog, so this must run while the dialog built by
        // toggleEditImgTag is alive. Any parse or write failure is caught at the end and yields
        // false, leaving the original file untouched.
        try {
            EditText imgModel = imgTagEditAlertDialog.findViewById(R.id.image_details_model);
            EditText imgMaker = imgTagEditAlertDialog.findViewById(R.id.image_details_maker);
            EditText imgDate = imgTagEditAlertDialog.findViewById(R.id.image_details_date);
            Spinner imgISO = imgTagEditAlertDialog.findViewById(R.id.image_details_iso);
            EditText imgAperture = imgTagEditAlertDialog.findViewById(R.id.image_details_aperture);
            EditText imgFocallength = imgTagEditAlertDialog.findViewById(R.id.image_details_focallength);
            Spinner imgSaturation = imgTagEditAlertDialog.findViewById(R.id.image_details_saturation);
            Spinner imgSharpness = imgTagEditAlertDialog.findViewById(R.id.image_details_sharpness);
            Spinner imgWhiteBalance = imgTagEditAlertDialog.findViewById(R.id.image_details_whitebalance);
            Spinner imgFlash = imgTagEditAlertDialog.findViewById(R.id.image_details_flash);
            Spinner imgContrast = imgTagEditAlertDialog.findViewById(R.id.image_details_contrast);

            // Starts at 1 so that a missing aperture field still leaves a value. Text that is not
            // a number, including an empty field, makes parseFloat throw and ends the save with
            // false.
            int fnumber = 1;
            if (null != imgAperture) {
                // The text is stored in hundredths, so "4.0" becomes 400 and is written below as
                // the rational 400/100. It is rounded to the nearest 0.01.
                fnumber = Math.round(Float.parseFloat(imgAperture.getText().toString()) * 100);
                LogUtils.debug(TAG, "fnumber: " + fnumber);
            } else {
                Toast.makeText(context, "Incorrect Aperture Value", Toast.LENGTH_LONG).show();
            }

            // Focal length uses the same hundredths scale as the aperture, so 4.5 becomes 450 and
            // is later written as the rational 450/100.
            int focalLength = 1;
            if (null != imgFocallength) {
                focalLength = Math.round(Float.parseFloat(imgFocallength.getText().toString()) * 100);
                LogUtils.debug(TAG, "focalLength: " + focalLength);
            } else {
                Toast.makeText(context, "Incorrect Focal Length Value", Toast.LENGTH_LONG).show();
            }

            // Maps the spinner's text back to the flash code; text not listed here, or a missing
            // spinner, leaves 0.
            int flash = 0;
            if (null != imgFlash) {
                switch (imgFlash.getSelectedItem().toString()) {
                    case "NO FLASH":
                        flash = ExifTagConstants.FLASH_VALUE_NO_FLASH;
                        break;
                    case "FIRED":
                        flash = ExifTagConstants.FLASH_VALUE_FIRED;
                        break;
                    case "ON":
                        flash = ExifTagConstants.FLASH_VALUE_ON;
                        break;
                    case "OFF":
                        flash = ExifTagConstants.FLASH_VALUE_OFF;
                        break;
                    case "AUTO (DID_NOT_FIRE)":
                        flash = ExifTagConstants.FLASH_VALUE_AUTO_DID_NOT_FIRE;
                        break;
                    case "AUTO (FIRED)":
                        flash = ExifTagConstants.FLASH_VALUE_AUTO_FIRED;
                        break;
                }
            }
            // Load the existing Exif data and replace the edited tags.
            TiffOutputSet outputSet = loadImgTiffOutputSet(filePath);
            // A null set means reading the original file threw, so nothing is written and the save
            // reports failure.
            if (null == outputSet) {
                return false;
            }

            // Date, make and model live in the root directory and the other tags in the Exif
            // directory; each tag is removed before it is added so the set ends up holding only
            // the new value.
            final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
            final TiffOutputDirectory rootDirectory = outputSet.getOrCreateRootDirectory();
            // Make sure to remove old value if present (this method will
            // not fail if the tag does not exist).
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_DATE_TIME);
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_MAKE);
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_MODEL);

            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_ISO);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_FNUMBER);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);

            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_SATURATION_1);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_SHARPNESS_1);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_FLASH);
            exifDirectory.removeField(ExifTagConstants.EXIF_TAG_CONTRAST_1);

            // A missing field writes an empty text value rather than leaving the tag out.
            if (null != imgDate) {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, imgDate.getText().toString());
            } else {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, "");
            }

            if (null != imgMaker) {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MAKE, imgMaker.getText().toString());
            } else {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MAKE, "");
            }
            if (null != imgModel) {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, imgModel.getText().toString());
            } else {
                rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, "");
            }

            // The selected ISO entry is parsed as a short, so every spinner entry must be numeric;
            // a missing spinner leaves the ISO tag removed.
            if (null != imgISO) {
                short isoValue = Short.parseShort(imgISO.getSelectedItem().toString());
                exifDirectory.add(ExifTagConstants.EXIF_TAG_ISO, isoValue);
            }

            // Written even when the aperture field was missing, in which case fnumber keeps its
            // start value 1 and the tag becomes 1/100; the focal length below follows the same
            // rule.
            final RationalNumber fNumberValue = new RationalNumber(fnumber, 100);

            exifDirectory.add(ExifTagConstants.EXIF_TAG_FNUMBER, fNumberValue);

            final RationalNumber focalLengthValue = new RationalNumber(focalLength, 100);

            exifDirectory.add(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH, focalLengthValue);

            // Spinner positions are written directly as tag values, so the order of each spinner's
            // entries must match the numeric codes; toggleEditImgTag selects entries by the same
            // numbers when it fills the dialog.
            if (null != imgSaturation) {
                int imgSaturationId = imgSaturation.getSelectedItemPosition();
                exifDirectory.add(ExifTagConstants.EXIF_TAG_SATURATION_1, (short) imgSaturationId);
            }
            if (null != imgSharpness) {
                int imgSharpnessId = imgSharpness.getSelectedItemPosition();
                exifDirectory.add(ExifTagConstants.EXIF_TAG_SHARPNESS_1, (short) imgSharpnessId);
            }
            if (null != imgWhiteBalance) {
                int imgWhiteBalanceId = imgWhiteBalance.getSelectedItemPosition();
                exifDirectory.add(ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1, (short) imgWhiteBalanceId);
            }

            exifDirectory.add(ExifTagConstants.EXIF_TAG_FLASH, (short) flash);

            if (null != imgContrast) {
                int imgContrastId = imgContrast.getSelectedItemPosition();
                exifDirectory.add(ExifTagConstants.EXIF_TAG_CONTRAST_1, (short) imgContrastId);
            }
            // The edited file is built in the external cache as _tmp_ plus the name.
            // try-with-resources closes the stream before the rename, so the temp file is complete
            // before it replaces the original. If the rewrite throws, the rename is never reached.
            File imageFile = new File(filePath);
            String tmpFileName = "_tmp_" + imageFile.getName();
            File destFile = new File(context.getExternalCacheDir(), tmpFileName);
            try (OutputStream os = new BufferedOutputStream(new FileOutputStream(destFile))) {
                new ExifRewriter().updateExifMetadataLossless(imageFile, os, outputSet);
            }
            LogUtils.debug(TAG, "adding to gallery");
            FileUtils.galleryAddPic(context, destFile);

            String absolutePath = imageFile.getAbsolutePath();
            File orgFile = new File(absolutePath);

            LogUtils.debug(TAG, "in final overwrite====");
            LogUtils.debug(TAG, "orgFile: " + orgFile.getAbsolutePath());
            LogUtils.debug(TAG, "destFile: " + destFile.getAbsolutePath());
            boolean checkRename = FileUtils.renameImageFile(context, destFile, orgFile);
            LogUtils.debug(TAG, "file rename: " + checkRename);
            LogUtils.debug(TAG, "after rename Image File ");

            // The result is what the rename reports; an exception anywhere above ends in false
            // instead.
            return checkRename;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Alter image tags
     *
     * @param context                  The context.
     * @param path                     The path.
     */
    private static void toggleEditImgTag(Context context, final String path) {
        // Builds and shows the dialog first and fills it afterwards, because the layout given to
        // setView is only inflated once the dialog is shown; the lookups below would find nothing
        // before show.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
            // Not cancelable by back press or outside touch, so it closes only through its
            // buttons; a failed save also shows a codec error toast.
            builder.setView(R.layout.dialog_img_tag_edit)
                    .setCancelable(false)
                    .setNegativeButton(context.getResources().getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel())
                    .setPositiveButton(context.getResources().getString(R.string.btn_done), (dialog, id) -> {
                        if (saveImgTags(context, path)) {
                            dialog.dismiss();
                        } else {
                            Toast.makeText(context, context.getString(R.string.error_codec_value), Toast.LENGTH_LONG).show();
                        }
                    });
            // Kept in the static field so that saveImgTags, called from the Done button, reads the
            // same input fields filled below.
            imgTagEditAlertDialog = builder.create();
            imgTagEditAlertDialog.show();

            File file = new File(path);

            final ImageMetadata metadata = Imaging.getMetadata(file);
            if (metadata instanceof JpegImageMetadata) {
                JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

                // Fields are pre-filled with the same quote stripping and parenthesis rule used by
                // readImgMeta, so the aperture and focal length fields hold the decimal part that
                // saveImgTags parses back with Float.parseFloat.
                String strDate = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_DATE_TIME).replaceAll("'", "");
                String strMaker = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_MAKE).replaceAll("'", "");
                String strModel = printTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_MODEL).replaceAll("'", "");

                String fnumber = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_FNUMBER);
                if (!"".equals(fnumber)) {
                    if (fnumber.contains("(")) {
                        fnumber = fnumber.substring(fnumber.indexOf("(") + 1, fnumber.indexOf(")"));
                    }
                }

                String focalLength = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);
                if (!"".equals(focalLength)) {
                    if (focalLength.contains("(")) {
                        focalLength = focalLength.substring(focalLength.indexOf("(") + 1, focalLength.indexOf(")"));
                    }
                }
                // ISO and flash are matched against spinner entries by their text, while
                // saturation, sharpness, white balance and contrast are read as numbers and used
                // directly as positions.
                String imgISO = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_ISO);

                int imgSaturation = getTagIntValue(jpegMetadata, ExifTagConstants.EXIF_TAG_SATURATION_1);
                int imgSharpness = getTagIntValue(jpegMetadata, ExifTagConstants.EXIF_TAG_SHARPNESS_1);
                int imgWhiteBalance = getTagIntValue(jpegMetadata, ExifTagConstants.EXIF_TAG_WHITE_BALANCE_1);
                String imgFlash = printTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_FLASH);
                int imgContrast = getTagIntValue(jpegMetadata, ExifTagConstants.EXIF_TAG_CONTRAST_1);

                EditText imgTitle = imgTagEditAlertDialog.findViewById(R.id.image_details_title);
                if (null != imgTitle) {
                    imgTitle.setText(file.getName());
                }
                EditText imgDate = imgTagEditAlertDialog.findViewById(R.id.image_details_date);
                if (null != imgDate) {
                    imgDate.setText(strDate);
                    imgDate.setOnClickListener(view -> {
                        LogUtils.debug(TAG, "on click");
                        ImageUtil.showDateTimePicker(context, view);
                    });
                }
                EditText imgMaker = imgTagEditAlertDialog.findViewById(R.id.image_details_maker);
                if (null != imgMaker) {
                    imgMaker.setText(strMaker);
                }
                EditText imgModel = imgTagEditAlertDialog.findViewById(R.id.image_details_model);
                if (null != imgModel) {
                    imgModel.setText(strModel);
                }
                EditText imgAperture = imgTagEditAlertDialog.findViewById(R.id.image_details_aperture);
                if (null != imgAperture) {
                    imgAperture.setText(fnumber);
                }
                EditText imgFL = imgTagEditAlertDialog.findViewById(R.id.image_details_focallength);
                if (null != imgFL) {
                    imgFL.setText(focalLength);
                }

                // getPosition gives -1 when the ISO text is not one of the spinner's entries, and
                // that index is passed to setSelection as it is.
                Spinner imgISOSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_iso);
                if (null != imgISOSpinner) {
                    @SuppressWarnings("unchecked")
                    int isoIndex = ((ArrayAdapter<String>) imgISOSpinner.getAdapter()).getPosition(imgISO);
                    LogUtils.debug(TAG, "isoindex: " + isoIndex);
                    imgISOSpinner.setSelection(isoIndex);
                }

                Spinner imgSaturationSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_saturation);
                if (null != imgSaturationSpinner) {
                    LogUtils.debug(TAG, "imgSaturation: " + imgSaturation);
                    imgSaturationSpinner.setSelection(imgSaturation);
                }
                Spinner imgSharpnessSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_sharpness);
                if (null != imgSharpnessSpinner) {
                    LogUtils.debug(TAG, "imgSharpness: " + imgSharpness);
                    imgSharpnessSpinner.setSelection(imgSharpness);
                }

                Spinner imgWhiteBalanceSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_whitebalance);
                if (null != imgWhiteBalanceSpinner) {
                    LogUtils.debug(TAG, "imgWhiteBalance: " + imgWhiteBalance);
                    imgWhiteBalanceSpinner.setSelection(imgWhiteBalance);
                }
                // The flash text is the library's description of the tag, so it selects an entry
                // only when that description equals one of the spinner's strings.
                Spinner imgFlashSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_flash);
                if (null != imgFlashSpinner) {
                    @SuppressWarnings("unchecked")
                    int imgFlashIndex = ((ArrayAdapter<String>) imgFlashSpinner.getAdapter()).getPosition(imgFlash);

                    LogUtils.debug(TAG, "imgFlash: " + imgFlash);
                    imgFlashSpinner.setSelection(imgFlashIndex);
                }
                Spinner imgContrastSpinner = imgTagEditAlertDialog.findViewById(R.id.image_details_contrast);
                if (null != imgContrastSpinner) {
                    LogUtils.debug(TAG, "imgContrast: " + imgContrast);
                    imgContrastSpinner.setSelection(imgContrast);
                }
            } else {
                // Without JPEG metadata only the file name and the current time in the Exif date
                // pattern are filled in, with the same picker opening when the date field is
                // tapped.
                EditText imgTitle = imgTagEditAlertDialog.findViewById(R.id.image_details_title);
                if (null != imgTitle) {
                    imgTitle.setText(file.getName());
                }
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);

                EditText imgDate = imgTagEditAlertDialog.findViewById(R.id.image_details_date);
                if (null != imgDate) {
                    imgDate.setText(sdf1.format(new Date()));
                    imgDate.setOnClickListener(view -> {
                        LogUtils.debug(TAG, "on click");
                        ImageUtil.showDateTimePicker(context, view);
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Alert Dialog show image details
     *
     * @param context                  The context.
     * @param imgPath                  The img path.
     */
    public static void toggleDetails(final Context context, final String imgPath) {
        // Shows the details text with Cancel and Edit buttons. Edit opens the tag editor only for
        // names ending in .jpg in any letter case; .jpeg and every other extension get a toast
        // instead.
        try {
            final File file = new File(imgPath);

            String imgDetails = readImgMeta(context, file);

            if (!"".equals(imgDetails)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
                builder.setMessage(imgDetails)
                        .setCancelable(true)
                        .setNegativeButton(context.getResources().getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel())
                        .setPositiveButton(context.getResources().getString(R.string.btn_edit), (dialog, id) -> {
                            // Image tag edit only support jpg
                            String imgExt = imgPath.substring(imgPath.lastIndexOf(".") + 1);
                            if ("jpg".equalsIgnoreCase(imgExt)) {
                                dialog.dismiss();
                                toggleEditImgTag(context, imgPath);
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.error_img_edit_png), Toast.LENGTH_LONG).show();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Starts at 1 and doubles while the target pixel count exceeds 80% of the free heap counted in
    // 4-byte pixels, where free heap is the maximum minus the amount in use. With 40 MB free the
    // budget is 0.8 × 10,485,760 ≈ 8.39 million pixels, so 1920x1440 (2.76 million) gives 1 and
    // 5120x3840 (19.7 million) gives 2.
    private static int calculateSampleSize(int targetWidth, int targetHeight) {
        int sampleSize = 1;
        Runtime rt = Runtime.getRuntime();
        double availableMemory = (rt.maxMemory() - (rt.totalMemory() - rt.freeMemory())) * 1.0 / 4;
        double pixelBudget = 0.8 * availableMemory;
        while (pixelBudget < targetWidth * targetHeight) {
            sampleSize = sampleSize * 2;
            targetHeight = targetHeight / sampleSize;
            targetWidth = targetWidth / sampleSize;
        }
        return sampleSize;
    }

    /**
     * Handle the compression before the compression
     *
     * @param context                  The context.
     * @param filePath                 The file path.
     * @param config                   The customize config map
     * @return The return value is the compression working.
     */
    public static String handleImage(Context context, String filePath, Map<String, Integer> config) {
        String returned;
        try {
            // set the dimension;
            // set the quality;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Quality, dimension and percentage are stored as strings and parsed here, so a stored
            // value that is not a number throws and its message becomes the result.
            String qualityValue = sharedPref.getString(context.getResources().getString(R.string.pref_key_img_quality), context.getResources().getString(R.string.pref_img_quality_default));
            String keepDimensionKey = context.getResources().getString(R.string.pref_key_keep_dimension);
            String reduceByLongSideKey = context.getResources().getString(R.string.pref_key_reduce_by_long_side);
            String imgDimensionKey = context.getResources().getString(R.string.pref_key_img_dimension);
            String imgDimensionValue = sharedPref.getString(imgDimensionKey, context.getResources().getString(R.string.pref_img_dimension_default));
            int quality = Integer.parseInt(qualityValue != null ? qualityValue : context.getResources().getString(R.string.pref_img_quality_default));
            boolean keepDimension = sharedPref.getBoolean(keepDimensionKey, IMG_KEEP_DIMENSION_DEFAULT);
            boolean reduceByLongSide = sharedPref.getBoolean(reduceByLongSideKey, IMG_REDUCE_BY_LONG_SIDE_DEFAULT);
            int dimension = Integer.parseInt(imgDimensionValue != null ? imgDimensionValue : context.getResources().getString(R.string.pref_img_dimension_default));
            String imgConvertPNGKey = context.getResources().getString(R.string.pref_key_img_convert_png);
            boolean convertPNGFile = sharedPref.getBoolean(imgConvertPNGKey, IMG_CONVERT_PNG_DEFAULT);
            String imgAddWatermarkKey = context.getResources().getString(R.string.pref_key_img_add_watermark);
            boolean imgAddWatermark = sharedPref.getBoolean(imgAddWatermarkKey, IMG_ADD_WATERMARK_DEFAULT);
            String imgWatermarkTextKey = context.getResources().getString(R.string.pref_key_img_watermark_text);
            String imgWatermarkText = sharedPref.getString(imgWatermarkTextKey, "");

            String imgAddCopyrightKey = context.getResources().getString(R.string.pref_key_img_add_copyright);
            boolean imgAddCopyright = sharedPref.getBoolean(imgAddCopyrightKey, IMG_ADD_COPYRIGHT_DEFAULT);
            String imgCopyrightTextKey = context.getResources().getString(R.string.pref_key_img_copyright_text);
            String imgCopyrightText = sharedPref.getString(imgCopyrightTextKey, "");
            String resizeByPercentageKey = context.getResources().getString(R.string.pref_key_resize_by_percentage);
            boolean resizeByPercentageEnabled = sharedPref.getBoolean(resizeByPercentageKey, IMG_RESIZEBY_PERCENTAGE_DEFAULT);
            String percentageValue = sharedPref.getString(context.getResources().getString(R.string.pref_key_img_percentage), context.getResources().getString(R.string.pref_img_percentage_default));
            int percentage = Integer.parseInt(percentageValue != null ? percentageValue : context.getResources().getString(R.string.pref_img_percentage_default));
            // A config quality replaces the preference. A percentage turns percentage mode on and
            // a dimension turns it off; the dimension is checked last, so it wins when both are
            // present. codec repeats the same precedence with the same map.
            if (null != config) {
                Integer configQualityValue = config.get(CONFIG_QUALITY);
                if (null != configQualityValue) {
                    quality = configQualityValue;
                }
                Integer configPercentageValue = config.get(CONFIG_PERCENTAGE);
                if (null != configPercentageValue) {
                    percentage = configPercentageValue;
                    resizeByPercentageEnabled = true;
                }
                Integer configDimensionValue = config.get(CONFIG_DIMENSION);
                if (null != configDimensionValue) {
                    dimension = configDimensionValue;
                    resizeByPercentageEnabled = false;
                }
            }
            // percentage > keep dimension
            if (resizeByPercentageEnabled) {
                // Percentage mode clears long-side and keep-dimension, so only the percentage
                // result, subject to the 5120 cap, decides the size.
                reduceByLongSide = false;
                keepDimension = false;
            }
            File imgFile;
            // With PNG conversion on, a .png is copied into the external cache under a .jpg name.
            // The bytes are unchanged, but compressImg picks JPEG from that suffix, and codec
            // deletes the copy afterwards when its path contains /cache/.
            if (convertPNGFile) {
                if (filePath.toLowerCase().endsWith(".png")) {
                    File originalFile = new File(filePath);
                    String newFileName = originalFile.getName().replace(".png", ".jpg").replace(".PNG", ".jpg");
                    File cacheFile = new File(context.getApplicationContext().getExternalCacheDir(), newFileName);
                    FileUtils.copy(originalFile, cacheFile);
                    imgFile = cacheFile;
                } else {
                    imgFile = new File(filePath);
                }
            } else {
                imgFile = new File(filePath);
            }
            LogUtils.debug(TAG, imgFile.getAbsolutePath());
            ImageInfo info = Imaging.getImageInfo(imgFile);
            int org_width = info.getWidth();
            int org_height = info.getHeight();
            LogUtils.debug(TAG, "org img dimension: " + org_width + "x" + org_height);
            LogUtils.debug(TAG, "set dimension: " + dimension);
            LogUtils.debug(TAG, "set quality: " + quality);
            int finalWidth = org_width;
            int finalHeight = org_height;
            LogUtils.debug(TAG, "reduce by long side: " + reduceByLongSide);

            // Long-side mode changes the rule only for portrait images: the height is held to
            // dimension and the width scaled by the same ratio, so 3000x4000 with 1920 becomes
            // 1440x1920. Otherwise the width is the limit, so 4000x3000 becomes 1920x1440. Images
            // already within the limit keep their size.
            if (reduceByLongSide && org_height > org_width) {
                finalWidth = org_width;
                if (org_height > dimension) {
                    finalHeight = dimension;
                    finalWidth = (int) (finalWidth * 1.0f / org_height * dimension);
                }

            } else if (org_width > dimension) {
                finalHeight = (int) (org_height * 1.0f / org_width * dimension);
                finalWidth = dimension;
            }

            LogUtils.debug(TAG, "keep_dimension: " + keepDimension);
            // Keeping dimensions undoes the scaling above, but the 5120 cap below still applies.
            if (keepDimension) {
                finalHeight = org_height;
                finalWidth = org_width;
            }

            // Uses integer arithmetic on the original size, so 4000x3000 at 50 gives 2000x1500 and
            // a side of 333 at 50 gives 166.
            if (resizeByPercentageEnabled) {
                finalWidth = org_width * percentage / 100;
                finalHeight = org_height * percentage / 100;
                LogUtils.debug(TAG, "resize by percentage: " + finalWidth + "x" + finalHeight);
            }
            // The cap is applied to the height and then to the width, each time scaling the other
            // side by the same ratio; 10240x7680 becomes 6826x5120 and then 5120x3840.
            if (IMG_KEEP_DIMENSION_MAX < finalHeight) {
                finalWidth = (int) (finalWidth * (IMG_KEEP_DIMENSION_MAX / (float) finalHeight));
                finalHeight = IMG_KEEP_DIMENSION_MAX;
            }
            if (IMG_KEEP_DIMENSION_MAX < finalWidth) {
                finalHeight = (int) (finalHeight * (IMG_KEEP_DIMENSION_MAX / (float) finalWidth));
                finalWidth = IMG_KEEP_DIMENSION_MAX;
            }

            LogUtils.debug(TAG, "final img dimension: " + finalWidth + "x" + finalHeight);

            // lower the quality when the bitmap may not fit in the available memory
            int sampleSize = calculateSampleSize(finalWidth, finalHeight);
            // Takes 10 points per unit of sample size: quality 65 with a sample size of 2 becomes
            // 45, and with 8 it becomes -15, which the next step raises to 25.
            if (sampleSize > 1) {
                quality -= sampleSize * 10;
                // As in codec's file-size retry, a value that is not positive, which Bitmap.compress
                // refuses, falls back to the lowest quality.
                quality = quality > 0 ? quality : IMG_QUALITY_MIN;
            }

            FutureTarget<Bitmap> future = Glide.with(context)
                    .asBitmap()
                    .load(imgFile)
                    .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .transform(
                                    new MultiTransformation(
                                            new WaterMarkTransformation(context, imgAddWatermark, imgWatermarkText)),
                                    new CopyrightTransformation(context, imgAddCopyright, imgCopyrightText)))
                    .submit(finalWidth, finalHeight);

            // get blocks until decoding finishes, so this method has to run off the main thread; a
            // decode failure surfaces here as an exception and its message is returned.
            Bitmap bitMap = future.get();

            LogUtils.debug(TAG, "bitmap " + bitMap.getWidth() + "x" + bitMap.getHeight());
            LogUtils.debug(TAG, "bitmap size:" + bitMap.getByteCount());
            LogUtils.debug(TAG, "final quality : " + quality);
            returned = compressImg(context, bitMap, quality, imgFile, config, filePath);
            // The target is cleared only after compressImg has finished with the bitmap, since
            // clearing lets Glide reuse it.
            Glide.with(context).clear(future);

        } catch (Exception e) {
            returned = e.getLocalizedMessage();
            e.printStackTrace();
        }
        return returned;
    }

    /**
     * Handle the compression before the compression
     *
     * @param context                  The context.
     * @param bitMap                   original image resized
     * @param imageQuality             The image quality.
     * @param imageFile                The image file.
     * @param config                   The customize config map
     * @param originalPath             The path of the original image, which imageFile copies when a PNG is converted
     * @return The return value is the compression working.
     */
    private static String compressImg(Context context, Bitmap bitMap, int imageQuality, File imageFile, Map<String, Integer> config, String originalPath) {
        // Picks the encoder from the file's extension: jpg and jpeg go to JPEG and png to PNG. Any
        // other extension, or a null bitmap, returns OK without writing anything.
        String returned = "OK";
        if (null != bitMap) {
            String filePath = imageFile.getAbsolutePath();
            String fileSuffix = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
            switch (fileSuffix) {
                case "jpg":
                case "jpeg":
                    returned = codec(context, bitMap, Bitmap.CompressFormat.JPEG, imageQuality, imageFile, config, originalPath);
                    break;
                case "png":
                    returned = codec(context, bitMap, Bitmap.CompressFormat.PNG, imageQuality, imageFile, config, originalPath);
                    break;
            }
        }
        return returned;
    }

    /**
     * Compression and save the data to the file.
     *
     * @param context                  The context.
     * @param bitMap                   The bitMap
     * @param format                   The image format.
     * @param imageQuality             The image quality.
     * @param imageFile                The image file.
     * @param config                   The customize config map
     * @param originalPath             The path of the original image, which imageFile copies when a PNG is converted
     * @return The return value is the compression to indicate is working or not.
     */
    private static String codec(Context context, Bitmap bitMap, Bitmap.CompressFormat format, int imageQuality, File imageFile, Map<String, Integer> config, String originalPath) {
        // Re-reads the preferences that control sizing, naming, overwriting and Exif, applies the
        // same config overrides as handleImage, and encodes the bitmap in memory. It then writes
        // the file, copies metadata and may move the result over the original.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String resizeByPercentageKey = context.getResources().getString(R.string.pref_key_resize_by_percentage);
        boolean resizeByPercentageEnabled = sharedPref.getBoolean(resizeByPercentageKey, IMG_RESIZEBY_PERCENTAGE_DEFAULT);

        // Set the file size.
        String fileSizeKey = context.getResources().getString(R.string.pref_key_img_filesize);
        String fileSizeValue = sharedPref.getString(fileSizeKey, context.getResources().getString(R.string.pref_img_filesize_default));
        int imageSize = Integer.parseInt(fileSizeValue != null ? fileSizeValue : context.getResources().getString(R.string.pref_img_filesize_default));
        String resizeByFileSizeKey = context.getResources().getString(R.string.pref_key_resize_by_file_size);
        boolean resizeFileSizeEnabled = sharedPref.getBoolean(resizeByFileSizeKey, IMG_RESIZEBY_FILESIZE_DEFAULT);
        String retainExifKey = context.getResources().getString(R.string.pref_key_img_retain_exif);
        boolean retainEXIFValue = sharedPref.getBoolean(retainExifKey, IMG_RETAIN_DEFAULT);
        String renameKey = context.getResources().getString(R.string.pref_key_img_rename);
        boolean renameValue = sharedPref.getBoolean(renameKey, IMG_RENAME_DEFAULT);
        String overwriteKey = context.getResources().getString(R.string.pref_key_img_overwrite);
        boolean overwriteValue = sharedPref.getBoolean(overwriteKey, IMG_OVERWRITE_DEFAULT);
        if (null != config) {
            Integer configQualityValue = config.get(CONFIG_QUALITY);
            if (null != configQualityValue) {
                imageQuality = configQualityValue;
            }
            Integer configPercentageValue = config.get(CONFIG_PERCENTAGE);
            if (null != configPercentageValue) {
                resizeByPercentageEnabled = true;
            }
            Integer configDimensionValue = config.get(CONFIG_DIMENSION);
            if (null != configDimensionValue) {
                resizeByPercentageEnabled = false;
            }
        }

        // A pending camera return turns overwriting off for this call only; the static flag itself
        // is not reset here.
        if (isCameraReturn()) {
            overwriteValue = false;
        }

        // Percentage mode and file-size mode exclude each other, and percentage wins.
        if (resizeByPercentageEnabled) {
            resizeFileSizeEnabled = false;
        }
        // Set the storage path
        String pathKey = context.getResources().getString(R.string.pref_key_storage);
        String path = sharedPref.getString(pathKey, Utils.app_folder);
        String imagePrefixKey = context.getResources().getString(R.string.pref_key_img_prefix);
        String imagePrefixValue = sharedPref.getString(imagePrefixKey, IMG_PREFIX_DEFAULT);
        String imageSuffixKey = context.getResources().getString(R.string.pref_key_img_suffix);
        String imageSuffixValue = sharedPref.getString(imageSuffixKey, IMG_SUFFIX_DEFAULT);
        byte[] imageByte;

        // File-size mode starts from quality 95 whatever was passed in, including a quality from
        // the config map.
        if (resizeFileSizeEnabled) {
            imageQuality = IMG_QUALITY_MAX;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // The bitmap is encoded fully into memory first so its size can be measured before
            // anything is written to disk; an encoding failure returns the compression error text.
            bitMap.compress(format, imageQuality, baos);
            imageByte = baos.toByteArray();
            baos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return context.getString(R.string.error_codec_compression);
        }

        LogUtils.debug(TAG, "org file size: " + imageFile.length());
        LogUtils.debug(TAG, "set file size to: " + imageSize + " KB");
        LogUtils.debug(TAG, "compressed array length: " + imageByte.length);

        // A retry happens only when the first encode exceeds the target, and the metadata
        // allowance counts on both sides of the ratio. With a target of 1024 KB and 2,000,000
        // bytes out, (2,000,000 + 245,760) / (1,048,576 − 245,760) ≈ 2.80; 95 / 2.80 truncates to
        // 33, plus 25 gives quality 58. Only one retry is made, and its size is not checked again.
        if (resizeFileSizeEnabled) {
            // estimated file meta size: 1024 * 240
            float compressRatio = ((imageByte.length + MAX_META_SIZE) * 1.0f) / ((1024 * imageSize) - MAX_META_SIZE);
            LogUtils.debug(TAG, "compress Ratio : " + compressRatio);
            if ((1024 * imageSize) < imageByte.length) {
                int estReduceQuality = (int) (imageQuality / compressRatio) + IMG_QUALITY_MIN;
                int quality = estReduceQuality > 0 ? estReduceQuality : IMG_QUALITY_MIN;
                LogUtils.debug(TAG, "quality: " + quality);

                baos = new ByteArrayOutputStream();
                try {
                    bitMap.compress(format, quality, baos);
                    imageByte = baos.toByteArray();
                    baos.flush();
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return context.getString(R.string.error_codec_compression);
                }
                LogUtils.debug(TAG, "resized by size array length: " + imageByte.length);
            }
        }

        String returned;
        File compressedImage;
        try {
            LogUtils.debug(TAG, path);
            String compressedFileNameWithoutPathName;
            // Set the image file name.
            if (renameValue) {
                // The prefix goes in front of the whole name and the suffix before the last dot,
                // so IMG_1.jpg with prefix 0_ and suffix _s becomes 0_IMG_1_s.jpg.
                compressedFileNameWithoutPathName = imagePrefixValue + imageFile.getName();
                compressedFileNameWithoutPathName = compressedFileNameWithoutPathName.substring(0, compressedFileNameWithoutPathName.lastIndexOf("."))
                        + imageSuffixValue
                        + imageFile.getName().substring(imageFile.getName().lastIndexOf("."));
            } else {
                compressedFileNameWithoutPathName = imageFile.getName();
            }

            // Overwriting writes to _tmp_ plus the name in the external cache first, and the
            // prefix and suffix name is not used. Otherwise the file goes to the storage folder
            // from preferences under the possibly renamed name.
            if (overwriteValue) {
                String tmpFileName = "_tmp_" + imageFile.getName();
                compressedImage = new File(context.getExternalCacheDir(), tmpFileName);
            } else {
                String compressedFileNameWithPathName = path + "/" + compressedFileNameWithoutPathName;
                compressedImage = new File(compressedFileNameWithPathName);
            }
            LogUtils.debug(TAG, "writing file to :" + compressedImage.getAbsolutePath());
            FileUtils.writeFile(context, compressedImage, imageByte);
            LogUtils.debug(TAG, "adding to gallery");
            FileUtils.galleryAddPic(context, compressedImage);

            // Metadata is copied only for JPEG output and only when retaining Exif is on. It is
            // read from imageFile, so this must happen before the overwrite rename below replaces
            // that file. The source's XMP is then written into the compressed file in place.
            if (Bitmap.CompressFormat.PNG != format) {
                if (retainEXIFValue) {
                    copyExifData(context, imageFile, compressedImage);

                    final String xmp = Imaging.getXmpXml(imageFile);
                    if (null != xmp) {
                        copyXMPData(context, compressedImage, compressedImage, xmp);
                    }
                }
            }
            if (overwriteValue) {
                // The result goes into the original's folder under imageFile's name, so a PNG
                // converted from its cache copy lands there as .jpg.
                String absolutePath = new File(new File(originalPath).getParentFile(), imageFile.getName()).getAbsolutePath();
                File orgFile = new File(absolutePath);

                LogUtils.debug(TAG, "in final overwrite====");
                LogUtils.debug(TAG, "orgFile: " + orgFile.getAbsolutePath());
                LogUtils.debug(TAG, "destFile: " + compressedImage.getAbsolutePath());
                FileUtils.renameImageFile(context, compressedImage, orgFile);
                LogUtils.debug(TAG, "after rename Image File ");
            }
            // A source whose path contains /cache/, such as the PNG copy made in handleImage, is
            // deleted last, after its metadata has been read and the result moved.
            if (imageFile.getAbsolutePath().contains("/cache/")) {
                // Delete temporary file
                FileUtils.deletingFile(context, imageFile.getAbsolutePath());
            }

            returned = "OK";
        } catch (Exception e) {
            // Failures that escape the steps above, such as from writeFile or getXmpXml, return
            // their message instead of OK.
            e.printStackTrace();
            returned = e.getLocalizedMessage();
        }

        LogUtils.debug(TAG, "all done.");

        return returned;
    }

    // Same as loadImgTiffOutputSet, but exceptions are passed on, including the failed cast for
    // non-JPEG metadata, and copyExifData's catch handles them.
    private static TiffOutputSet getOutputSet(final File jpegImageFile) throws Exception {
        TiffOutputSet outputSet = null;

        final ImageMetadata metadata = Imaging.getMetadata(jpegImageFile);
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;

        if (null != jpegMetadata) {
            final TiffImageMetadata exif = jpegMetadata.getExif();

            if (null != exif) {
                outputSet = exif.getOutputSet();
            }
        }

        if (null == outputSet) {
            outputSet = new TiffOutputSet();
        }

        return outputSet;
    }

    /**
     * Move a file by copying it to the target and deleting the source.
     *
     * @param context      The context.
     * @param imageFile    The source file.
     * @param tmpImageFile The target file.
     */
    public static void imgCheckAndMove(Context context, File imageFile, File tmpImageFile) {
        // Copies first and deletes the source second, so the target is written before the temp
        // file goes away.
        FileUtils.copy(imageFile, tmpImageFile);
        FileUtils.deletingFile(context, imageFile.getAbsolutePath());
    }

    /**
     * copy exif file
     *
     * @param context        The context.
     * @param jpegImageFile  jpegImageFile file.
     * @param compressedFile The file that receives the Exif data.
     */
    private static void copyExifData(final Context context, final File jpegImageFile, final File compressedFile) {
        String tmpDstFile;
        // The temp file is .tmp in the external cache, or in the default app folder when there is
        // no external cache.
        if (null != context.getExternalCacheDir()) {
            tmpDstFile = context.getExternalCacheDir().getAbsolutePath() + "/.tmp";
        } else {
            tmpDstFile = Utils.DEFAULT_APP_FOLDER + "/.tmp";
        }
        File temporaryFile = new File(tmpDstFile);
        LogUtils.debug(TAG, "exif data copy....");
        OutputStream os = null;

        try {
            // Reads the source's Exif as a writable set and drops the orientation tag, so the
            // rewritten file carries no rotation instruction from the source.
            final TiffOutputSet outputSet = getOutputSet(jpegImageFile);

            // Remove existing field
            outputSet.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
            os = new BufferedOutputStream(new FileOutputStream(temporaryFile));

            try {
                // updateExifMetadataLossless copies the compressed file's image data and writes
                // the source's tags into the temp file; if that throws, the compressed file is
                // written there with its Exif removed instead.
                new ExifRewriter().updateExifMetadataLossless(compressedFile, os, outputSet);
            } catch (Exception e) {
                // fall back to writing the image without Exif data
                LogUtils.debug(TAG, e.getLocalizedMessage());
                new ExifRewriter().removeExifMetadata(compressedFile, os);
            }

            LogUtils.debug(TAG, "temp file : " + tmpDstFile);
            LogUtils.debug(TAG, "dest file: " + compressedFile.getAbsolutePath());

            // The temp result is copied over compressedFile and then deleted; the finally block
            // closes the stream and removes any temp file left behind by a failure.
            imgCheckAndMove(context, temporaryFile, compressedFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (temporaryFile.exists()) {
                    temporaryFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * copy xmp file
     *
     * @param context        The context.
     * @param jpegImageFile  the JPEG file.
     */
    private static void copyXMPData(final Context context, final File jpegImageFile, final File destFile, String xmp) {
        // Uses .xmp.tmp, a different temp name from copyExifData's .tmp, so the two steps never
        // write the same temp file.
        String tmpDstFile;
        if (null != context.getExternalCacheDir()) {
            tmpDstFile = context.getExternalCacheDir().getAbsolutePath() + "/.xmp.tmp";
        } else {
            tmpDstFile = Utils.DEFAULT_APP_FOLDER + "/.xmp.tmp";
        }

        LogUtils.debug(TAG, "XMP data copy....");
        OutputStream os = null;
        File temporaryFile = null;

        try {
            // No XMP exists, skip the copy
            String fileXmp = Imaging.getXmpXml(jpegImageFile);
            // The passed xmp takes priority, and the file's own XMP is used only when none was
            // passed; the copy is skipped when both are null.
            if (null != fileXmp || null != xmp) {
                if (xmp == null) {
                    xmp = fileXmp;
                }

                temporaryFile = new File(tmpDstFile);

                os = new BufferedOutputStream(new FileOutputStream(temporaryFile));
                // updateXmpXml reads destFile and writes it, with the XMP replaced, into the temp
                // file, which then replaces destFile; codec and rotateCodec pass the same file as
                // source and destination.
                new JpegXmpRewriter().updateXmpXml(destFile, os, xmp);

                LogUtils.debug(TAG, "updated xmp xml to temp");
                imgCheckAndMove(context, temporaryFile, destFile);
                LogUtils.debug(TAG, "copy xmp xml to " + destFile.getName() + " done");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if ((null != temporaryFile) && temporaryFile.exists()) {
                    temporaryFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        System.gc();
    }

    /**
     * Rotate image.
     *
     * @param context     The context.
     * @param imagePath   The image path.
     * @param orientation Image orientation
     * @return true if the rotated image was saved.
     */
    public static boolean rotateOptimizedImage(Context context, String imagePath, final int orientation, float sx, float sy) {
        // Decodes the image at its own size, held to 5120 a side, with the rotate and flip
        // transforms. The bitmap goes to rotateCodec, which replaces the original file. Only jpg,
        // jpeg and png are handled, and other extensions return false. Quality comes from
        // preferences only.
        boolean returned = false;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            String qualityValue = sharedPref.getString(context.getResources().getString(R.string.pref_key_img_quality), context.getResources().getString(R.string.pref_img_quality_default));
            int quality = Integer.parseInt(qualityValue != null ? qualityValue : context.getResources().getString(R.string.pref_img_quality_default));
            LogUtils.debug(TAG, "rotate quality : " + quality);
            File imageFile = new File(imagePath);
            LogUtils.debug(TAG, "orientation : " + orientation);
            ImageInfo info = Imaging.getImageInfo(imageFile);
            int imgWidth = info.getWidth();
            int imgHeight = info.getHeight();
            // Limit the dimension to the maximum size
            int finalWidth = imgWidth;
            int finalHeight = imgHeight;
            if (IMG_KEEP_DIMENSION_MAX < finalHeight) {
                finalWidth = (int) (finalWidth * (IMG_KEEP_DIMENSION_MAX / (float) finalHeight));
                finalHeight = IMG_KEEP_DIMENSION_MAX;
            }
            if (IMG_KEEP_DIMENSION_MAX < finalWidth) {
                finalHeight = (int) (finalHeight * (IMG_KEEP_DIMENSION_MAX / (float) finalWidth));
                finalWidth = IMG_KEEP_DIMENSION_MAX;
            }
            LogUtils.debug(TAG, "final img dimension: " + finalWidth + "x" + finalHeight);

            // Glide's caches are skipped so the decode reads the file as it is now; the rotation
            // is applied before the flip built from sx and sy.
            FutureTarget<Bitmap> future = Glide.with(context)
                    .asBitmap()
                    .load(imageFile)
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_ARGB_8888)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .transform(
                                    new RotateTransformation(orientation),
                                    new FlipTransformation(sx, sy)))
                    .submit(finalWidth, finalHeight);

            Bitmap bitMap = future.get();
            LogUtils.debug(TAG, "bitmap " + bitMap.getWidth() + "x" + bitMap.getHeight());
            LogUtils.debug(TAG, "bitmap size:" + bitMap.getByteCount());

            String imageFileName = imageFile.getAbsolutePath();
            String fileSuffix = imageFileName.substring(imageFileName.lastIndexOf(".") + 1).toLowerCase();
            switch (fileSuffix) {
                case "jpg":
                case "jpeg":
                    returned = rotateCodec(context, bitMap, Bitmap.CompressFormat.JPEG, quality, imageFile);
                    break;
                case "png":
                    returned = rotateCodec(context, bitMap, Bitmap.CompressFormat.PNG, quality, imageFile);
                    break;
                default:
                    returned = false;
                    break;
            }
            // Cleared only after rotateCodec has finished with the bitmap, since clearing lets
            // Glide reuse it.
            Glide.with(context).clear(future);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returned;
    }

    /**
     * Compression and save the data to the file.
     *
     * @param context     The context.
     * @param bitMap      The bitMap
     * @param format      The image format.
     * @param imageQuality      The image quality.
     * @param imageFile   The image file.
     * @return The return value is the compression to indicate is working or not.
     */
    private static boolean rotateCodec(Context context, Bitmap bitMap, Bitmap.CompressFormat format, int imageQuality, File imageFile) {
        // Unlike codec, this ignores the rename, overwrite, file-size and retain-Exif preferences:
        // the result always replaces the original file, and JPEG output always gets its Exif and
        // XMP copied.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean returned;
        // Set the storage path
        String pathKey = context.getResources().getString(R.string.pref_key_storage);
        String path = sharedPref.getString(pathKey, Utils.app_folder);
        byte[] imageByte;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitMap.compress(format, imageQuality, baos);
        try {

            imageByte = baos.toByteArray();
            baos.flush();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        LogUtils.debug(TAG, "org file size: " + imageFile.length());
        LogUtils.debug(TAG, "compressed array length: " + imageByte.length);
        // The retry here compares against the original file's length instead of a target size. It
        // is taken only when the encoded bytes are larger, and the new quality is the passed
        // quality divided by (encoded length + 245760) / original length, truncated, plus 25.
        float compressRatio = ((imageByte.length + MAX_META_SIZE) * 1.0f) / imageFile.length();
        LogUtils.debug(TAG, "compress Ratio : " + compressRatio);
        if (imageFile.length() < imageByte.length) {
            int estReduceQuality = (int) (imageQuality / compressRatio) + IMG_QUALITY_MIN;
            int quality = estReduceQuality > 0 ? estReduceQuality : IMG_QUALITY_MIN;
            LogUtils.debug(TAG, "quality: " + quality);

            baos = new ByteArrayOutputStream();
            bitMap.compress(format, quality, baos);
            try {
                imageByte = baos.toByteArray();
                baos.flush();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            LogUtils.debug(TAG, "resized by size array length: " + imageByte.length);
        }

        File compressedImage;
        try {
            LogUtils.debug(TAG, path);
            // The new file is written and tagged as _tmp_ plus the name in the external cache,
            // then moved onto the original path, so the original stays readable as the metadata
            // source until the move.
            String tmpFileName = "_tmp_" + imageFile.getName();
            compressedImage = new File(context.getExternalCacheDir(), tmpFileName);
            LogUtils.debug(TAG, "writing file to :" + compressedImage.getAbsolutePath());
            FileUtils.writeFile(context, compressedImage, imageByte);
            LogUtils.debug(TAG, "adding to gallery");
            FileUtils.galleryAddPic(context, compressedImage);

            if (Bitmap.CompressFormat.PNG != format) {
                copyExifData(context, imageFile, compressedImage);

                final String xmp = Imaging.getXmpXml(imageFile);
                if (null != xmp) {
                    copyXMPData(context, compressedImage, compressedImage, xmp);
                }
            }
            String absolutePath = imageFile.getAbsolutePath();
            File orgFile = new File(absolutePath);
            LogUtils.debug(TAG, "in final overwrite====");
            LogUtils.debug(TAG, "orgFile: " + orgFile.getAbsolutePath());
            LogUtils.debug(TAG, "destFile: " + compressedImage.getAbsolutePath());
            FileUtils.moveFile(context, compressedImage, orgFile);

            if (imageFile.getAbsolutePath().contains("/cache/")) {
                FileUtils.deletingFile(context, imageFile.getAbsolutePath());
            }
            returned = true;
        } catch (Exception e) {
            e.printStackTrace();
            returned = false;
        }

        LogUtils.debug(TAG, "all done.");

        return returned;
    }

    private static boolean isCameraReturn() {
        return cameraReturn;
    }

    // Stores the flag in shared static state; it stays set for every later codec call until it is
    // set back to false.
    public static void setCameraReturn(boolean cameraReturn) {
        ImageUtil.cameraReturn = cameraReturn;
    }
}
