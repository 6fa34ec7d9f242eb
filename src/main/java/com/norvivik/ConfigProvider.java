/*
 * Exposes the app's "settings" preferences read-only through a content provider. Only query()
 * returns data; insert, delete and update change nothing.
 */
package com.norvivik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ConfigProvider extends ContentProvider {
    private static final String AUTHORITY = "io.github.example.norvivik.config";
    private static final int MAX_WALLPAPER_BYTES = 24 * 1024 * 1024;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The URI's last path segment is the preference key. The result is a one-column "value"
        // cursor with exactly one row, which holds null when the key, context or preference is
        // missing. getString throws ClassCastException if the stored value is not a String.
        String key = uri.getLastPathSegment();
        String value = null;
        if (key != null && getContext() != null) {
            android.content.SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            value = prefs.getString(key, null);
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
        cursor.addRow(new Object[]{value});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
