/*
 * Saves a list of MediaItem records in one SQLite table and later rebuilds the shared
 * DeviceUtils.mediaItems list from it. The constructor opens the writable database once, and every
 * method reuses that handle. A caller clears the table with prepare, stores each item with
 * addItem, and later refills the shared list with loadData. A failure to open the database reaches
 * the caller as an IOException, so there is one error path to handle.
 */
package com.sydevo.tovideo.encoder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import top.app.moviemaker.anniversaryvideomaker.models.MediaItem;
import top.app.moviemaker.anniversaryvideomaker.utils.DeviceUtils;

/**
 * Keeps the chosen media items in the device's SQLite, so the choice outlives a screen.
 */
public class VideoEncoder extends SQLiteOpenHelper {
    private static final String TABLE = "media_items";
    /**
     * Opened once in the constructor and held for the helper's lifetime; no method here closes it.
     */
    private final SQLiteDatabase db;

    public VideoEncoder(Context context) throws IOException {
        // Passes version 1 and a null cursor factory; onCreate runs only when the database file is
        // first created.
        super(context, "media_items.db", null, 1);
        try {
            db = getWritableDatabase();
        } catch (SQLiteException e) {
            // SQLiteException is unchecked; wrapping it in IOException makes callers handle a
            // database that could not be opened.
            throw new IOException(e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id gives each row a unique, growing key, which loadData uses to break ties between
        // equal selection_order values; the boolean fields are stored as INTEGER.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER,"
                + " image_id INTEGER, album_id INTEGER, path TEXT, position INTEGER, selection_order INTEGER,"
                + " edited INTEGER, cropped INTEGER, selected INTEGER, local_file INTEGER, video INTEGER)");
    }

    /**
     * Left empty: there is nothing to migrate while the constructor keeps passing version 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Starts a new choice: the items stored before are dropped.
     */
    public void prepare() {
        // A null where-clause deletes every row, so the next addItem calls start from an empty
        // table.
        db.delete(TABLE, null, null);
    }

    public void addItem(MediaItem item) {
        ContentValues values = new ContentValues();
        values.put("item_id", item.id);
        values.put("image_id", item.imageId);
        values.put("album_id", item.albumId);
        values.put("path", item.path);
        values.put("position", item.position);
        values.put("selection_order", item.selectionOrder);
        values.put("edited", item.isEdited);
        values.put("cropped", item.isCropped);
        values.put("selected", item.isSelected);
        values.put("local_file", item.isLocalFile);
        values.put("video", item.isVideo);
        // Appends one row; items that share a selection_order keep their insert order, because
        // loadData also sorts by _id.
        db.insert(TABLE, null, values);
    }

    /**
     * Refills DeviceUtils.mediaItems with the stored items, by selection order.
     */
    public void loadData() {
        // Cleared first so that afterwards the shared list holds exactly the stored rows and
        // nothing from before.
        DeviceUtils.mediaItems.clear();
        // Sorted by selection_order, then _id. Example: items with orders 3, 1, 1 inserted in that
        // order come back as the two 1s in insert order, then the 3.
        Cursor cursor = db.query(TABLE, null, null, null, null, null, "selection_order, _id");
        while (cursor.moveToNext()) {
            MediaItem item = new MediaItem();
            item.id = cursor.getInt(cursor.getColumnIndexOrThrow("item_id"));
            item.imageId = cursor.getInt(cursor.getColumnIndexOrThrow("image_id"));
            item.albumId = cursor.getInt(cursor.getColumnIndexOrThrow("album_id"));
            item.path = cursor.getString(cursor.getColumnIndexOrThrow("path"));
            item.position = cursor.getInt(cursor.getColumnIndexOrThrow("position"));
            item.selectionOrder = cursor.getInt(cursor.getColumnIndexOrThrow("selection_order"));
            // ContentValues stored the booleans as 0 or 1, so any non-zero value reads back as
            // true.
            item.isEdited = cursor.getInt(cursor.getColumnIndexOrThrow("edited")) != 0;
            item.isCropped = cursor.getInt(cursor.getColumnIndexOrThrow("cropped")) != 0;
            item.isSelected = cursor.getInt(cursor.getColumnIndexOrThrow("selected")) != 0;
            item.isLocalFile = cursor.getInt(cursor.getColumnIndexOrThrow("local_file")) != 0;
            item.isVideo = cursor.getInt(cursor.getColumnIndexOrThrow("video")) != 0;
            DeviceUtils.mediaItems.add(item);
        }
        // Closed once every row has been copied; the cursor is not used after this.
        cursor.close();
    }
}
