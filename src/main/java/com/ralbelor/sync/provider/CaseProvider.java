package com.ralbelor.sync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.ralbelor.db.model.Case;
import com.ralbelor.db.model.ProcedureModel;

/**
 * Read-only list of cached cases (NewCaseData) with the title of their questionnaire (column
 * "title" of Procedures, joined on questionnaire_id = procedure_id), for fragment.CaseListFragment.
 * Procedures holds a row per group of a questionnaire, so the title is taken from its most
 * recently updated row, and each case appears once. Columns of NewCaseData that Procedures also
 * has (Id, facility_id, updated_at) are named with the table: NewCaseData.updated_at.
 */
public class CaseProvider extends ContentProvider {
    private static final String AUTHORITY = "com.ralbelor.dermutopia.provider.CaseProvider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Case.TABLE_NAME);

    private static final String TABLES = Case.TABLE_NAME + " LEFT JOIN (SELECT " + ProcedureModel.ID + ", "
            + ProcedureModel.TITLE + ", MAX(updated_at) FROM " + ProcedureModel.TABLE_NAME + " GROUP BY "
            + ProcedureModel.ID + ") AS " + ProcedureModel.TABLE_NAME + " ON " + ProcedureModel.TABLE_NAME + "."
            + ProcedureModel.ID + " = " + Case.TABLE_NAME + "." + Case.QUESTIONNAIRE_ID;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLES);
        Cursor cursor = builder.query(ActiveAndroid.getDatabase(), projection, selection, selectionArgs, null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("cases are read-only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("cases are read-only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("cases are read-only here");
    }
}
