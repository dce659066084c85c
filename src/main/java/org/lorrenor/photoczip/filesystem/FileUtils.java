/*
 * Provides file operations for the gallery images this app handles: reading image paths and IDs
 * from MediaStore, copying, renaming, deleting, writing and zipping files. Most operations first
 * try plain java.io access and, when that fails, retry through the Storage Access Framework
 * against the external storage documents provider, which can reach removable cards. Those
 * fallbacks share one scheme. The card root list comes from ExternalStorage.getSdCardPaths, where
 * index 0 is treated as primary storage. buildURIPath turns the storage folder saved in
 * preferences plus a file name into a document URI. Deletions also remove the MediaStore row, and
 * new or renamed files are sent to the media scanner so the gallery stays in step.
 */
package org.lorrenor.photoczip.filesystem;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.lorrenor.photoczip.R;
import org.lorrenor.photoczip.utils.LogUtils;
import org.lorrenor.photoczip.utils.Utils;

public class FileUtils {
    public static final String TAG = FileUtils.class.getName();

    /**
     * Size of the reusable read buffer and of the BufferedInputStream buffer used when packing
     * images into a zip, in both zip and createZipDocument.
     */
    private static final int BUFFER_SIZE = 1024 * 1024; // 1MB


    /**
     * Looks up the MediaStore _ID of the image whose DATA column equals imgPath, querying
     * fileMediaUri. Returns 0 when the cursor is null or no row matches; if several rows match,
     * the loop leaves the ID of the last one.
     */
    public static long getMediaIDFromImgPath(Context context, Uri fileMediaUri, String imgPath) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        String[] selectionArgs = new String[]{imgPath};
        String selection = MediaStore.Images.Media.DATA + "=?";
        Cursor dataCursor = cr.query(fileMediaUri, projection, selection, selectionArgs, null);
        long ID = 0;
        if (dataCursor != null) {
            while (dataCursor.moveToNext()) {
                ID = Long.parseLong(dataCursor.getString(dataCursor.getColumnIndex(MediaStore.Images.Media._ID)));
            }
            dataCursor.close();
        }
        return ID;
    }

    /**
     * Reads the DATA path of every cursor row from lastIndex to the end, moving the cursor as it
     * goes. Returns null instead of an empty list when lastIndex is at or past the row count; for
     * example, with 10 rows and lastIndex 7 it returns the paths of rows 7, 8 and 9.
     */
    public static ArrayList<String> getImagePaths(Cursor cursor, int lastIndex) {
        int count = (cursor.getCount() - lastIndex);
        if (count <= 0)
            return null;

        ArrayList<String> listOfAllImages = new ArrayList<>();
        int dataPathIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        for (int i = lastIndex; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            listOfAllImages.add(cursor.getString(dataPathIdx));
        }
        return listOfAllImages;
    }

    /**
     * Load data form gallery
     *
     * @param context -
     * @return cursor - data from gallery
     */
    public static Cursor loadCursor(Context context) {
        // Queries all external images with only their path and ID and no filter. Sorting by
        // DATE_ADDED with no direction gives ascending order, so the newest images are the last
        // rows, and a row index from getImagePaths acts as a cutoff between older and newer
        // images.
        Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //Build the list of all projections
        String PROJECTION_EXTERNAL[] = new String[]{
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID,
        };
        ContentResolver cr = context.getContentResolver();
        return cr.query(
                uriExternal,//Uri for cursor
                PROJECTION_EXTERNAL,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED //sort order
        );
    }

    /**
     * Set last modified date on file
     *
     * @param f - file for update
     * @return true - if success, else false.
     */
    private static boolean setLastModified(File f) {
        try {
            RandomAccessFile rf = new RandomAccessFile(f, "rw");
            long length = rf.length();
            // Growing the file by one byte and then truncating it back leaves the content
            // unchanged but counts as writes, so the file system records a new modification time.
            // Any failure, such as a read-only file, is logged and reported as false.
            rf.setLength(length + 1);
            rf.setLength(length);
            rf.close();
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            LogUtils.debug(TAG, exc.getLocalizedMessage());
        }
        return false;
    }


    /**
     * Copy file from newSrc to newDst
     *
     * @param newSrc - source
     * @param newDst - destination
     * @return true if copied
     */
    public static boolean copy(File newSrc, File newDst) {
        boolean result = false;
        // Opens or truncates newDst and copies newSrc into it with one channel transfer from
        // offset 0 over the source's size. Any exception, such as a missing source or an
        // unwritable destination, is printed and yields false; try-with-resources closes both
        // streams and with them their channels.
        try (FileInputStream inFile = new FileInputStream(newSrc);
             FileOutputStream outFile = new FileOutputStream(newDst)) {
            FileChannel inChannel = inFile.getChannel();
            FileChannel outChannel = outFile.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            result = true;
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Move file to other dir
     *
     * @param context -
     * @param sFile   - object of moved file
     * @param dFile   - destination file
     * @return true if success
     */
    public static boolean moveFile(Context context, File sFile, File dFile) {
        // This never deletes sFile; callers such as renameImageFile remove the source themselves
        // once the move succeeded. A plain copy is tried first, and only when it fails is the file
        // written through moveDocument onto a secondary card.
        boolean result = false;
        try {
            result = copy(sFile, dFile);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        if (!result) {
            result = moveDocument(context, sFile, dFile);
        }

        return result;
    }

    /**
     * Delete file
     *
     * @param context
     * @param path    - stringPath file
     */
    public synchronized static void deletingFile(Context context, String path) {

        //try internal deleteing....
        try {
            // The direct delete comes first, and the MediaStore row is removed only when
            // File.delete succeeds, so a failed delete leaves the gallery entry in place.
            LogUtils.debug(TAG, "try internal deleting... " + path);
            File file = new File(path);
            boolean del = file.delete();
            if (del) {
                removeMedia(context, file);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        //try external deleteing....
        try {
            // The document-provider attempt runs whether or not the direct delete succeeded. Index
            // 0 of the card list is skipped, so only paths on secondary roots are deleted this
            // way, and the method returns after the first root that contains the path.
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);
            LogUtils.debug(TAG, "try external deleting... " + path);

            for (int i = 1; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);
                if (path.contains(sdcard)) {
                    // split treats the card root as a regular expression, and the second piece is
                    // the path inside the card, starting with a slash. For root /storage/CARD and
                    // path /storage/CARD/DCIM/a.jpg it is /DCIM/a.jpg, and substring(1) below
                    // makes the document ID CARD:DCIM/a.jpg.
                    String pathInCard = path.split(sdcard)[1];
                    LogUtils.debug(TAG, pathInCard);

                    // The document ID is the card's volume ID and the path inside the card, so the
                    // file is found in its own folder.
                    String newPathURI = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents",
                            sdcard.substring(sdcard.lastIndexOf("/") + 1) + ":" + pathInCard.substring(1)).toString();

                    // No removeMedia call follows here, unlike the direct delete above.
                    documentDelete(context, Uri.parse(newPathURI));
                    return;
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Build an external storage document URI for a path relative to the storage folder.
     */
    private static String buildURIPath(Context context, String pathInput) {
        // Returned when anything below throws, so callers receive an empty string rather than
        // null.
        String newPathURI = "";
        try {
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);
            // The target folder is the storage preference, defaulting to Utils.app_folder. The
            // caller's own folder is never used, only the file name it passes in pathInput.
            String dir_path = PreferenceManager.getDefaultSharedPreferences(context).
                    getString(context.getResources().getString(R.string.pref_key_storage), Utils.app_folder);

            // Example: with roots /storage/emulated/0 and /storage/CARD and the folder
            // /storage/CARD/Photos, the second root matches and the folder becomes CARD:/Photos.
            for (String sdcard : ext_sdcards) {
                if (dir_path != null && dir_path.contains(sdcard)) {
                    int lastIndexOf = sdcard.lastIndexOf("/");
                    // Rewrites the configured folder from a filesystem path to "volume:relative"
                    // form: "primary" for the first storage root, else the root's last segment
                    // (the card's volume ID).
                    dir_path = (sdcard.equals(ext_sdcards.get(0)) ? "primary" : sdcard.substring(lastIndexOf + 1)) + ":" + dir_path.replaceFirst(sdcard, "");
                    break;
                }
            }

            // The first slash is dropped, turning CARD:/Photos into CARD:Photos. It is then
            // URL-encoded with spaces written as %20 rather than +, giving CARD%3APhotos.
            String encode = URLEncoder.encode(dir_path != null ? dir_path.replaceFirst("/", "") : null, "UTF-8").replace("+", "%20");
            LogUtils.debug(TAG, encode);
            // pathInput is expected to start with a slash, since callers pass the last path
            // segment with its separator. For example, /img 1.jpg encodes to %2Fimg%201.jpg, so
            // the document ID becomes CARD%3APhotos%2Fimg%201.jpg, naming the file inside the
            // folder.
            String documentPath = "/document/" + encode + URLEncoder.encode(pathInput, "UTF-8").replace("+", "%20");
            LogUtils.debug(TAG, documentPath);
            String dirPath = "content://com.android.externalstorage.documents" + documentPath;
            LogUtils.debug(TAG, dirPath);
            return dirPath;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return newPathURI;

    }


    /**
     * Deletes one document through its provider; any failure, such as a missing document or a
     * refused permission, is only printed.
     */
    private static void documentDelete(Context context, Uri docUri) {

        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), docUri);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * @param imgPaths -
     */
    public synchronized static void deleteFiles(Context context, ArrayList<String> imgPaths) {
        // Paths are deleted one at a time in list order; deletingFile catches its own exceptions,
        // so a failure on one path does not stop the rest.
        for (String p : imgPaths) {
            deletingFile(context, p);
        }
    }

    public static void galleryAddPic(Context context, File f) {

        try {
            // Asks the media scanner to index f so it shows in the gallery; the broadcast is sent
            // without waiting, and any exception is ignored.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception exc) {
        }
    }

    /**
     * Remove from library
     *
     * @param context
     * @param f       - file
     */
    private synchronized static void removeMedia(Context context, File f) {
        // Removes every MediaStore image row whose DATA equals the absolute path of f, so the
        // gallery drops a file already deleted from disk.
        ContentResolver cr = context.getContentResolver();
        cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{f.getAbsolutePath()});
    }

    public static boolean renameImageFile(Context context, File from, File to) {
        // Renames by copying to the destination and then deleting the source, not by
        // File.renameTo. The direct copy is tried first; on success the source is deleted, which
        // also drops its MediaStore row, and the destination is scanned. Otherwise the document
        // provider is used on secondary cards.
        boolean result = false;
        LogUtils.debug(TAG, "from: " + from.getAbsolutePath());
        LogUtils.debug(TAG, "to: " + to.getAbsolutePath());

        //try internal rename....
        try {
            LogUtils.debug(TAG, "try internal rename ");
            result = copy(from, to);
            if (result) {
                LogUtils.debug(TAG, "renameTo:  " + result);
                // The source goes only after the copy has succeeded, so a failed copy never loses
                // the image.
                deletingFile(context, from.getAbsolutePath());

                galleryAddPic(context, to);
                return result;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        //try external rename....
        try {
            LogUtils.debug(TAG, "try external rename ");
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);

            // Only secondary roots, from index 1 on, are tried, and only when the destination lies
            // on one; otherwise result stays false.
            for (int i = 1; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);

                LogUtils.debug(TAG, "sdcard: " + sdcard);
                LogUtils.debug(TAG, "from: " + from.getAbsolutePath());
                LogUtils.debug(TAG, "to: " + to.getAbsolutePath());

                if (to.getAbsolutePath().contains(sdcard)) {
                    String pathInCard = to.getAbsolutePath().split(sdcard)[1];
                    int lastIndexOf = pathInCard.lastIndexOf("/");
                    // Keeps the last segment with its leading slash, for example /b.jpg, which
                    // buildURIPath appends to the configured storage folder.
                    String subString = pathInCard.substring(lastIndexOf);
                    LogUtils.debug(TAG, subString);

                    String newPathURI = buildURIPath(context, subString);
                    LogUtils.debug(TAG, "try rename toURI =  " + newPathURI);
                    LogUtils.debug(TAG, "try rename to =  " + to.getName());
                    // the destination document is removed first, then the file is moved there
                    if (DocumentsContract.deleteDocument(context.getContentResolver(), Uri.parse(newPathURI))) {

                        // The source is deleted only when the move succeeded.
                        result = moveFile(context, from, to);
                        LogUtils.debug(TAG, "file move: " + result);
                        if (result) {
                            // moveFile first repeats the plain copy and then falls back to
                            // moveDocument, which writes the file through the provider; after a
                            // successful move the destination is scanned before the source is
                            // removed.
                            galleryAddPic(context, to);
                            deletingFile(context, from.getAbsolutePath());
                        }

                    }
                }
            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // result reflects the last secondary root that matched the destination, and stays false
        // when none matched.
        return result;
    }

    public static Uri toUri(Context context, String path) {
        // On Android N and later, a file URI handed to another app raises FileUriExposedException,
        // so a content URI from FileProvider is used. Its authority, the package name plus
        // .provider, has to match a provider the app declares. Older versions get a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getApplicationInfo().packageName + ".provider", new File(path));
        } else {

            return Uri.fromFile(new File(path));
        }
    }

    private static boolean createDocument(Context context, File destFile, byte[] binaryData) {
        // Writes binaryData as a new document named after destFile, created through the provider
        // in the folder given by the storage preference. Unlike the other fallbacks this loop
        // starts at index 0, so the primary root counts too. Every root whose path appears in
        // destFile's path gets a document, and the result reflects the last one written.
        boolean result = false;
        try {

            OutputStream outputStream = null;
            LogUtils.debug(TAG, "createDocument");
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);
            LogUtils.debug(TAG, "ext_sdcards size: " + ext_sdcards.size());
            boolean created = false;

            for (int i = 0; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);

                LogUtils.debug(TAG, "destFile: " + destFile.getAbsolutePath());
                LogUtils.debug(TAG, "sdcard: " + sdcard);
                if (destFile.getAbsolutePath().contains(sdcard)) {
                    String pathInCard = destFile.getAbsolutePath().split(sdcard)[1];
                    int lastIndexOf = pathInCard.lastIndexOf("/");
                    String subString = pathInCard.substring(lastIndexOf);
                    LogUtils.debug(TAG, "relativePath: " + subString);
                    String newPathURI = buildURIPath(context, subString);
                    String encode = java.net.URLEncoder.encode(subString, "UTF-8").replace("+", "%20");
                    // Removing the encoded file name from the full document URI leaves the
                    // folder's document URI, which createDocument needs as the parent.
                    String contentURI = newPathURI.replace(encode, "");
                    LogUtils.debug(TAG, "contentURI: " + contentURI);
                    String mimeType = MimeTypes.getMimeType(destFile);
                    Uri uriFile = DocumentsContract.createDocument(context.getContentResolver(),
                            Uri.parse(contentURI), mimeType, destFile.getName());

                    try {
                        // If the stream fails to open or write, created goes back to false; the
                        // stream is closed in every case.
                        outputStream = context.getContentResolver().openOutputStream(uriFile);
                        outputStream.write(binaryData);
                        outputStream.flush();
                        created = true;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        created = false;
                    } finally {
                        FileUtils.closeQuietly(outputStream);
                    }
                }
            }
            result = created;
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        LogUtils.debug(TAG, "createDocument result:  " + result);
        return result;
    }


    /**
     * Move File to new root
     *
     * @param context - app context
     * @param from    - source file
     * @param to      - destanation
     * @return result of move
     */
    private static boolean moveDocument(Context context, File from, File to) {
        // Copies from into a new document named after to, created through the provider in the
        // configured storage folder on the secondary card that contains to. The source is read in
        // 16 KB chunks and left in place. moved becomes true only when the output stream opened
        // and the whole source was copied.
        boolean result = false;
        try {
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);
            boolean moved = false;

            for (int i = 1; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);

                if (to.getAbsolutePath().contains(sdcard)) {
                    String pathInCard = to.getAbsolutePath().split(sdcard)[1];
                    int lastIndexOf = pathInCard.lastIndexOf("/");
                    String subString = pathInCard.substring(lastIndexOf);
                    LogUtils.debug(TAG, subString);

                    String newPathURI = buildURIPath(context, subString);
                    String encode = java.net.URLEncoder.encode(subString, "UTF-8").replace("+", "%20");
                    String contentURI = newPathURI.replace(encode, "");
                    LogUtils.debug(TAG, contentURI);

                    String mimeType = MimeTypes.getMimeType(to);
                    Uri uriFile = DocumentsContract.createDocument(context.getContentResolver(),
                            Uri.parse(contentURI), mimeType, to.getName());
                    OutputStream outputStream = null;

                    // A missing source throws here, before the output stream is opened, and
                    // reaches the outer catch, so result stays false.
                    FileInputStream inputStream = new FileInputStream(from);
                    try {
                        outputStream = context.getContentResolver().openOutputStream(uriFile);
                        if (outputStream != null) {
                            byte[] buffer = new byte[16384];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                            moved = true;
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        moved = false;
                    } finally {
                        FileUtils.closeQuietly(outputStream);
                        FileUtils.closeQuietly(inputStream);
                    }
                }
            }
            result = moved;

        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Write file to new file
     *
     * @param context     -
     * @param destFile    - new file
     * @param binaryImage - file in bytes
     * @return true if written
     */
    public static boolean writeFile(Context context, File destFile, byte[] binaryImage) {
        boolean result = false;
        try {
            // Missing parent folders and the file are created first; then the bytes replace any
            // existing content. Any failure, such as a card that refuses direct writes or a path
            // with no parent, is logged, and the same bytes are written through createDocument
            // instead.
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            }
            try (FileOutputStream outputStream = new FileOutputStream(destFile)) {
                outputStream.write(binaryImage);
                outputStream.flush();
            }
            result = true;
        } catch (Exception exc) {

            Log.e(TAG, String.valueOf(exc.getMessage()));
        }
        if (!result) {
            result = createDocument(context, destFile, binaryImage);
        }
        return result;
    }


    /**
     * Closes without reporting checked exceptions, but lets runtime exceptions through to the
     * caller; null is ignored.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (RuntimeException rethrown) {
            throw rethrown;
        } catch (Exception ignored) {
        }
    }

    private static boolean createZipDocument(Context context, ArrayList<String> imgPaths, File destFile) {
        // Builds the archive as a new document in the configured storage folder on the secondary
        // card that contains destFile, with one entry per image. result turns true after each
        // completed entry and false on any failure, and an empty imgPaths list leaves it false.
        // ZipOutputStream rejects a second entry with the same name, so two images with one file
        // name in different folders make the archive fail.
        boolean result = false;
        try {
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);


            for (int i = 1; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);

                if (destFile.getAbsolutePath().contains(sdcard)) {
                    String pathInCard = destFile.getAbsolutePath().split(sdcard)[1];
                    int lastIndexOf = pathInCard.lastIndexOf("/");
                    String subString = pathInCard.substring(lastIndexOf);
                    LogUtils.debug(TAG, subString);

                    String newPathURI = buildURIPath(context, subString);
                    String encode = java.net.URLEncoder.encode(subString, "UTF-8").replace("+", "%20");
                    String contentURI = newPathURI.replace(encode, "");
                    LogUtils.debug(TAG, contentURI);

                    String mimeType = MimeTypes.getMimeType(destFile);
                    Uri uriFile = DocumentsContract.createDocument(context.getContentResolver(),
                            Uri.parse(contentURI), mimeType, destFile.getName());
                    OutputStream outputStream = null;

                    try {
                        outputStream = context.getContentResolver().openOutputStream(uriFile);
                        // out.close finishes the zip directory and closes the document stream;
                        // closeQuietly in finally covers the path where an entry failed before
                        // out.close ran.
                        ZipOutputStream out = new ZipOutputStream(outputStream);
                        byte[] transferBuffer = new byte[BUFFER_SIZE];
                        for (int j = 0; j < imgPaths.size(); j++) {
                            LogUtils.debug(TAG, "zip" + " -- " + imgPaths.get(j));
                            FileInputStream fileIn = new FileInputStream(imgPaths.get(j));
                            try (BufferedInputStream in = new BufferedInputStream(fileIn, BUFFER_SIZE)) {
                                // The entry name is the text after the last slash; for example,
                                // /storage/CARD/DCIM/a.jpg becomes a.jpg.
                                ZipEntry zipEntry = new ZipEntry(imgPaths.get(j).substring(imgPaths.get(j).lastIndexOf("/") + 1));
                                out.putNextEntry(zipEntry);
                                while (true) {
                                    int len = in.read(transferBuffer, 0, BUFFER_SIZE);
                                    if (len == -1) {
                                        break;
                                    }
                                    out.write(transferBuffer, 0, len);

                                }
                                result = true;
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                result = false;
                                // a failed image ends the archive, so a later success cannot hide it
                                throw exc;
                            }
                        }
                        out.close();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        result = false;
                    } finally {
                        FileUtils.closeQuietly(outputStream);
                    }
                }
            }
        } catch (Exception exc) {

            exc.printStackTrace();
        }
        return result;
    }

    /**
     * Zip command
     *
     * @param context   - app context
     * @param imgPaths  - source paths
     * @param zipFolder - target
     * @return result
     */
    public static boolean zip(Context context, ArrayList<String> imgPaths, String zipFolder) {
        // Writes every image in imgPaths into a new zip at zipFolder, which is the archive's file
        // path, with each entry named by its file name. On Android O and later, CREATE_NEW makes
        // opening fail when the file already exists; older versions use FileOutputStream, which
        // truncates an existing file. An empty list yields an archive with no entries and returns
        // true.
        boolean result = false;
        ZipOutputStream out = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OutputStream outputStream = Files.newOutputStream(Paths.get(zipFolder), StandardOpenOption.CREATE_NEW);
                out = new ZipOutputStream(new BufferedOutputStream(outputStream));
            } else {

                out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFolder)));
            }
            // One buffer is reused for every image, and each read moves at most BUFFER_SIZE bytes
            // into the current entry.
            byte transferBuffer[] = new byte[BUFFER_SIZE];
            for (int i = 0; i < imgPaths.size(); i++) {
                LogUtils.debug(TAG, "zip" + " -- " + imgPaths.get(i));
                FileInputStream fileIn = new FileInputStream(imgPaths.get(i));
                BufferedInputStream in = new BufferedInputStream(fileIn, BUFFER_SIZE);
                try {
                    ZipEntry zipEntry =
                            new ZipEntry(imgPaths.get(i).substring(imgPaths.get(i).lastIndexOf("/") + 1));
                    out.putNextEntry(zipEntry);

                    while (true) {
                        int len = in.read(transferBuffer, 0, BUFFER_SIZE);
                        if (len == -1) {
                            break;
                        }
                        out.write(transferBuffer, 0, len);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                    // a failed entry fails the whole archive
                    throw exc;
                } finally {
                    // Each input is closed after its entry, even when copying it throws.
                    in.close();
                }
            }
            out.close();
            result = true;
        } catch (Exception exc) {
            exc.printStackTrace();
            // The partly written stream is closed before the fallback, so its file handle is
            // released.
            FileUtils.closeQuietly(out);
        }

        if (!result) {
            LogUtils.debug(TAG, "createzipDoc");
            // The fallback acts only on paths on secondary cards; for any other path it returns
            // false.
            return createZipDocument(context, imgPaths, new File(zipFolder));
        }

        return result;

    }

    /**
     * convert File to Uri
     * At moment only fo second sdcard
     *
     * @param context -
     * @param zipPath - path
     * @return document Uri, or null if the path is not on an external sdcard
     */
    public static Uri convertFiletoUri(Context context, String zipPath) {
        // Builds the document URI for a file with zipPath's name inside the configured storage
        // folder, not zipPath's own folder. If several secondary roots appear in the path, the
        // last matching one wins; a path on primary storage, or any exception, leaves null.
        Uri zipURI = null;
        try {
            ArrayList<String> ext_sdcards = ExternalStorage.getSdCardPaths(context);

            for (int i = 1; i < ext_sdcards.size(); i++) {
                String sdcard = ext_sdcards.get(i);

                if (zipPath.contains(sdcard)) {
                    String pathInCard = zipPath.split(sdcard)[1];
                    int lastIndexOf = pathInCard.lastIndexOf("/");
                    // Keeps the leading slash, as buildURIPath expects.
                    String relative = pathInCard.substring(lastIndexOf);

                    LogUtils.debug(TAG, "relative: " + relative);


                    String newPathURI = buildURIPath(context, relative);
                    LogUtils.debug(TAG, "contentURI : " + newPathURI);
                    zipURI = Uri.parse(newPathURI);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return zipURI;
    }

}
