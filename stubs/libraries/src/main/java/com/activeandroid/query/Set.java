/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import android.database.sqlite.SQLiteStatement;

import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SET part of an Update; arguments are bound by type like those of From. */
public final class Set implements Sqlable {
    private final Update update;
    private final String set;
    private final List<Object> arguments = new ArrayList<>();
    private String where;

    Set(Update update, String set, Object[] args) {
        this.update = update;
        this.set = set;
        if (args != null) arguments.addAll(Arrays.asList(args));
    }

    /** Called again, the conditions are joined with AND. */
    public Set where(String where, Object... args) {
        this.where = this.where == null ? "(" + where + ")" : this.where + " AND (" + where + ")";
        if (args != null) arguments.addAll(Arrays.asList(args));
        return this;
    }

    @Override
    public String toSql() {
        return update.toSql() + "SET " + set + (where != null ? " WHERE " + where : "");
    }

    public String[] getArguments() {
        String[] result = new String[arguments.size()];
        for (int i = 0; i < result.length; i++) result[i] = String.valueOf(TableInfo.toSqlValue(arguments.get(i)));
        return result;
    }

    public void execute() {
        SQLiteStatement statement = TableInfo.get(update.type).database().compileStatement(toSql());
        try {
            TableInfo.bind(statement, arguments.toArray());
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
