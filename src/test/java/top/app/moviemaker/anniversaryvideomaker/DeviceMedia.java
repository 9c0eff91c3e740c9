/*
 * A ContentProvider registered under MediaStore's authority that keeps image, video and audio rows
 * in an in-memory SQLite database built in onCreate. table() picks the table from the URI path.
 * withId() narrows the selection when a URI ends with a numeric id. Together they let query,
 * update and delete accept both collection URIs and the item URIs that insert returns. addImage
 * writes a real one-colour JPEG, so openFile can open the file a row's _data column names.
 */
package top.app.moviemaker.anniversaryvideomaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The device's media store for a test: image, video and audio rows over files the test writes. */
public class DeviceMedia extends ContentProvider {
    /**
     * Exists only as long as this provider, so each install() starts with empty tables.
     */
    private SQLiteDatabase db;

    public static DeviceMedia install() {
        // A new instance is registered under MediaStore.AUTHORITY, so the app's ContentResolver
        // calls for media URIs reach these tables.
        return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // width and height are stored as text, and addImage writes them with String.valueOf to
        // match.
        db.execSQL("create table images (_id integer primary key, _data text, bucket_id text, bucket_display_name text,"
                + " width text, height text, datetaken integer, date_added integer, title text, _display_name text)");
        db.execSQL("create table video (_id integer primary key, _data text, title text, _display_name text,"
                + " duration integer, date_added integer, date_modified integer, bucket_display_name text, _size integer, datetaken integer)");
        db.execSQL("create table audio (_id integer primary key, _data text, title text, _display_name text,"
                + " duration integer, artist text, album text, is_music integer default 1)");
        return true;
    }

    /** Writes a JPEG of one colour and adds its row to the bucket. */
    public Uri addImage(File file, String bucket, int width, int height, int color, long dateTaken) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so decoded colours are near the requested one but not
            // exact; EditPhotosTest.colorOf tolerates this with a threshold of 200.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        // The bucket id is derived from the name's hashCode, so photos added with the same bucket
        // name share one id.
        values.put("bucket_id", String.valueOf(bucket.hashCode()));
        values.put("bucket_display_name", bucket);
        values.put("width", String.valueOf(width));
        values.put("height", String.valueOf(height));
        values.put("datetaken", dateTaken);
        // date_added is in seconds and datetaken in milliseconds; a dateTaken of 2500 gives 2.
        values.put("date_added", dateTaken / 1000);
        values.put("title", file.getName());
        values.put("_display_name", file.getName());
        // The returned URI ends with the new row's id, which is what withId later matches.
        return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String table(Uri uri) {
        String path = uri.getPath();
        // Any path containing neither /video/ nor /audio/ falls through to images, including the
        // Images EXTERNAL_CONTENT_URI.
        return path.contains("/video/") ? "video" : path.contains("/audio/") ? "audio" : "images";
    }

    private static String withId(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        // A collection URI ends in a non-numeric segment such as media, so its selection passes
        // through unchanged.
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        // Parentheses keep an OR in the caller's selection from escaping the id test. For example,
        // "title = ?" on .../media/7 becomes "(title = ?) and _id = 7".
        return selection == null ? byId : "(" + selection + ") and " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row cannot be written, and the returned URI
        // then ends in -1.
        long id = db.insert(table(uri), null, values);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), withId(uri, selection), selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, withId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The provider's own query is used, so an item URI selects exactly its row. A URI with no
        // matching row throws FileNotFoundException, and the file is always opened read-only
        // whatever mode is asked.
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
