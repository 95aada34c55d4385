/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.query.Select;

/**
 * Base of every table class: a public no-argument constructor, @Table on the class, @Column on the fields. The row id
 * (column "Id", or @Table(id = ...)) is null until the first save.
 */
public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setRowId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row (no id yet, or its row is gone) or updates it. Returns the row id, or null when the insert
     * failed (the failure is logged, as SQLiteDatabase.insert does).
     */
    public Long save() {
        TableInfo info = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(info);
        android.content.ContentValues values = info.toContentValues(this);
        String table = TableInfo.quote(info.getTableName());
        if (mId != null) {
            int updated = db.update(table, values, TableInfo.quote(info.getIdName()) + " = ?",
                    new String[]{mId.toString()});
            if (updated > 0) return mId;
            values.put(TableInfo.quote(info.getIdName()), mId);
        }
        long id = db.insert(table, null, values);
        if (id == -1) {
            Log.e("ActiveAndroid", "insert into " + info.getTableName() + " failed");
            return null;
        }
        mId = id;
        return mId;
    }

    /** Deletes the row (the object keeps its id, so a later save() writes it back under that id). */
    public void delete() {
        if (mId == null) return;
        TableInfo info = TableInfo.get(getClass());
        ActiveAndroid.getDatabase(info).delete(TableInfo.quote(info.getTableName()),
                TableInfo.quote(info.getIdName()) + " = ?", new String[]{mId.toString()});
    }

    /** The row with this id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        TableInfo info = TableInfo.get(type);
        return new Select().from(type).where(TableInfo.quote(info.getIdName()) + " = ?", id).executeSingle();
    }

    /** Fills this object from the cursor's current row (columns missing from the cursor are left as they are). */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo.get(getClass()).loadCurrentRow(this, cursor);
    }

    /** Rows are equal when they are of one class and have the same id; unsaved objects only equal themselves. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || obj.getClass() != getClass()) return false;
        return mId != null && mId.equals(((Model) obj).mId);
    }

    /** Changes when an unsaved object is saved (as its equality does). */
    @Override
    public int hashCode() {
        return mId == null ? System.identityHashCode(this) : 31 * getClass().getName().hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        return TableInfo.get(getClass()).getTableName() + "@" + mId;
    }
}
