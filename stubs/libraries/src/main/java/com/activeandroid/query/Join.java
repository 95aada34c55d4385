/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/** A JOIN of a From: on(condition[, args]) or using(columns) returns to the From. */
public final class Join implements Sqlable {
    private final From from;
    final Class<? extends Model> type;
    private final String kind;
    private String alias;
    private String on;
    private String[] using;

    Join(From from, Class<? extends Model> type, String kind) {
        this.from = from;
        this.type = type;
        this.kind = kind;
    }

    public Join as(String alias) {
        this.alias = alias;
        return this;
    }

    public From on(String on, Object... args) {
        this.on = on;
        from.addJoinArguments(args);
        return from;
    }

    public From using(String... columns) {
        this.using = columns.clone();
        return from;
    }

    @Override
    public String toSql() {
        StringBuilder sql = new StringBuilder(kind).append(' ')
                .append(TableInfo.quote(TableInfo.get(type).getTableName()));
        if (alias != null) sql.append(" AS ").append(alias);
        if (on != null) sql.append(" ON ").append(on);
        else if (using != null) sql.append(" USING (").append(String.join(", ", using)).append(')');
        return sql.toString();
    }
}
