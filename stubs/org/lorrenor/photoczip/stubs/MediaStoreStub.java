/*
 * Stand-in for Android's media store: the "media" content provider that Robolectric does not have.
 * The start and the tests register it; the app never ships it. It scans a real folder, recursively,
 * and answers the images queries of Utils.getAllShownImagesPath, FileUtils.loadCursor and
 * FileUtils.getMediaIDFromImgPath (columns _data, _id, bucket_display_name, date_added; the
 * selection "_data=?"; the order "date_added" or "date_added DESC"), and deletes rows by _data
 * (FileUtils.removeMedia). A uri ending in an id (content://media/external/images/media/3) names
 * that one row.
 */
package org.lorrenor.photoczip.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreStub extends ContentProvider {

    private static final String[] COLUMNS = {"_data", "_id", "bucket_display_name", "date_added"};
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp"};

    /** The scanned folder. */
    public static File root;
    /** _id of each path, given in the order the paths were first seen. */
    private static final Map<String, Long> ids = new HashMap<>();
    private static long lastId;

    /** Registers the stand-in for the "media" authority over folder. */
    public static void register(File folder) {
        root = folder;
        ids.clear();
        lastId = 0;
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> rows = scan();
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            rows.removeIf(f -> idOf(f) != Long.parseLong(last));
        }
        if (selection != null) {
            String path = dataArgument(selection, selectionArgs);
            rows.removeIf(f -> !f.getAbsolutePath().equals(path));
        }
        if (sortOrder != null && sortOrder.trim().startsWith(MediaStore.Images.Media.DATE_ADDED)) {
            Comparator<File> byDate = Comparator.comparingLong(File::lastModified);
            byDate = byDate.thenComparingLong(this::idOf);
            rows.sort(sortOrder.trim().toUpperCase(Locale.US).endsWith("DESC") ? byDate.reversed() : byDate);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File f : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_data":
                        row[i] = f.getAbsolutePath();
                        break;
                    case "_id":
                        row[i] = idOf(f);
                        break;
                    case "bucket_display_name":
                        row[i] = f.getParentFile().getName();
                        break;
                    case "date_added":
                        // date_added is the file's modification time in seconds (2,000,000 ms
                        // gives 2000). The real media store records when the row was added.
                        row[i] = f.lastModified() / 1000;
                        break;
                    default:
                        throw new IllegalArgumentException("no column " + columns[i]);
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = dataArgument(selection, selectionArgs);
        boolean known = ids.remove(path) != null;
        File file = new File(path);
        boolean deleted = file.exists() && file.delete();
        return known || deleted ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, and update below, always throw here, though the real media store supports both.
        throw new UnsupportedOperationException("insert");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    private static String dataArgument(String selection, String[] selectionArgs) {
        // Only the exact selection _data=? is understood, with spaces ignored; the real provider
        // accepts any SQL WHERE clause.
        if (!selection.replace(" ", "").equals(MediaStore.Images.Media.DATA + "=?")) {
            throw new IllegalArgumentException("unsupported selection " + selection);
        }
        return selectionArgs[0];
    }

    private long idOf(File f) {
        return ids.computeIfAbsent(f.getAbsolutePath(), p -> ++lastId);
    }

    private List<File> scan() {
        List<File> found = new ArrayList<>();
        if (root != null) {
            scan(root, found);
        }
        found.forEach(this::idOf);
        return found;
    }

    private static void scan(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName().toLowerCase(Locale.US);
            if (f.isDirectory()) {
                scan(f, found);
            } else {
                for (String extension : IMAGE_EXTENSIONS) {
                    if (name.endsWith(extension)) {
                        found.add(f);
                        break;
                    }
                }
            }
        }
    }
}
