/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * new Select() reads every column of the model's table ("Table".*, so joins add none); new Select("Id", "title", ...)
 * reads only those (the other fields of the loaded objects keep their constructor values).
 */
public final class Select implements Sqlable {
    private final String[] columns;
    private boolean distinct;

    public Select() {
        columns = null;
    }

    public Select(String... columns) {
        this.columns = columns == null || columns.length == 0 ? null : columns.clone();
    }

    public Select distinct() {
        distinct = true;
        return this;
    }

    public Select all() {
        distinct = false;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, this);
    }

    /** "SELECT [DISTINCT] columns " with tableRef.* for all columns. */
    String toSql(String tableRef) {
        return "SELECT " + (distinct ? "DISTINCT " : "") + (columns == null ? tableRef + ".*" : String.join(", ", columns)) + " ";
    }

    @Override
    public String toSql() {
        return "SELECT " + (distinct ? "DISTINCT " : "") + (columns == null ? "*" : String.join(", ", columns)) + " ";
    }
}
