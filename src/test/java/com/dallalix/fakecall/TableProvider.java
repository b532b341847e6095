/*
 * Backs content-provider calls in tests with an in-memory SQLite database. The table method maps a
 * URI to a table name. Insert creates that table and any new columns on demand, and query reads
 * rows back, either by the caller's selection or by the row id at the URI's end. Delete and update
 * change nothing and return 0.
 */
package com.dallalix.fakecall;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper standing for the phone's providers (contacts, media store, call log): one SQLite table per
 * content URI, with a trailing numeric segment read as the row's _id.
 */
public class TableProvider extends ContentProvider {
    /**
     * A null path gives an in-memory database, so its data lives only as long as this provider
     * instance.
     */
    private final SQLiteDatabase db = SQLiteDatabase.create(null);

    @Override
    public boolean onCreate() {
        return true;
    }

    private static String table(Uri uri) {
        List<String> path = new ArrayList<>(uri.getPathSegments());
        // Drops a trailing id so a row URI and its base share one table; for example, authority
        // "media" with path external/audio/media/5 gives "media_external_audio_media".
        if (TextUtils.isDigitsOnly(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        return (uri.getAuthority() + "_" + TextUtils.join("_", path)).replaceAll("\\W", "_");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // Columns have no declared type; one is added for each key an insert brings.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(_id INTEGER PRIMARY KEY AUTOINCREMENT)");
        for (String column : values.keySet()) {
            try {
                // Adding a column that already exists throws, and the catch skips it.
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column + "\"");
            } catch (RuntimeException alreadyThere) {
                // the column was added by an earlier row
            }
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = table(uri);
        // For a table no insert has created yet, returns an empty cursor, not an SQL error.
        if (DatabaseUtils.queryNumEntries(db, "sqlite_master", "name=?", new String[]{table}) == 0) {
            return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        // A trailing numeric segment replaces any selection and arguments the caller passed.
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            selection = "_id=?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
