package com.ralbelor.sync.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;

import java.util.ArrayList;

/**
 * A provider over one table of the ActiveAndroid database (ActiveAndroid.getDatabase()), for the
 * sync helpers' batches. Selections are SQL on the table's columns; the row id column is "Id".
 */
abstract class TableProvider extends ContentProvider {

    protected abstract String getTable();

    private SQLiteDatabase database() {
        return ActiveAndroid.getDatabase();
    }

    @Override
    public boolean onCreate() {
        // The database is opened by the application (ActiveAndroid.initialize), after providers
        // are created, so it is fetched at each call.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database().query(getTable(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database().insertOrThrow(getTable(), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database().update(getTable(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database().delete(getTable(), selection, selectionArgs);
    }

    /**
     * All operations or none.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = database();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
