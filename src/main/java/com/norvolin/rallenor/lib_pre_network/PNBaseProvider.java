/*
 * A ContentProvider where only insert does work: it passes the values to getOpenApiResult and
 * returns that string parsed as a Uri. This lets a caller get a string back through the insert
 * return value; delete, update, query and getType return 0 or null.
 */
package com.norvolin.rallenor.lib_pre_network;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

public abstract class PNBaseProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    public abstract String getOpenApiResult(ContentValues value);

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }


    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String result = getOpenApiResult(values);
        // Uri.parse does not validate its input, so any non-null result string can be carried; a
        // null result gives a null Uri.
        return result != null ? Uri.parse(result) : null;
    }


    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
