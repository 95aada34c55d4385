/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The FROM part of a Select or Delete. where/and/or take a condition with "?" placeholders and their arguments, which
 * are bound by type: numbers as numbers, Boolean as 1/0, Date as epoch ms, enums by name, models by row id, other
 * objects as their toString(). Called again, where() joins with AND.
 */
public final class From implements Sqlable {
    private final Class<? extends Model> type;
    private final Sqlable base;
    private String alias;
    private final List<Join> joins = new ArrayList<>();
    private final List<Object> joinArguments = new ArrayList<>();
    private final StringBuilder where = new StringBuilder();
    private final List<Object> whereArguments = new ArrayList<>();
    private String groupBy;
    private String having;
    private String orderBy;
    private String limit;
    private String offset;

    From(Class<? extends Model> type, Sqlable base) {
        this.type = type;
        this.base = base;
    }

    public From as(String alias) {
        this.alias = alias;
        return this;
    }

    public Join join(Class<? extends Model> table) {
        return addJoin(table, "JOIN");
    }

    public Join leftJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT JOIN");
    }

    public Join outerJoin(Class<? extends Model> table) {
        return addJoin(table, "LEFT OUTER JOIN");
    }

    public Join innerJoin(Class<? extends Model> table) {
        return addJoin(table, "INNER JOIN");
    }

    public Join crossJoin(Class<? extends Model> table) {
        return addJoin(table, "CROSS JOIN");
    }

    private Join addJoin(Class<? extends Model> table, String kind) {
        Join join = new Join(this, table, kind);
        joins.add(join);
        return join;
    }

    void addJoinArguments(Object[] args) {
        if (args != null) joinArguments.addAll(Arrays.asList(args));
    }

    public From where(String clause, Object... args) {
        return where.length() == 0 ? append("", clause, args) : and(clause, args);
    }

    public From and(String clause, Object... args) {
        return append(where.length() == 0 ? "" : " AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(where.length() == 0 ? "" : " OR ", clause, args);
    }

    private From append(String operator, String clause, Object[] args) {
        where.append(operator).append('(').append(clause).append(')');
        if (args != null) whereArguments.addAll(Arrays.asList(args));
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From having(String having) {
        this.having = having;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        return limit(String.valueOf(limit));
    }

    public From limit(String limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        return offset(String.valueOf(offset));
    }

    public From offset(String offset) {
        this.offset = offset;
        return this;
    }

    @Override
    public String toSql() {
        return toSql(limit);
    }

    private String toSql(String limitValue) {
        String table = TableInfo.quote(TableInfo.get(type).getTableName());
        StringBuilder sql = new StringBuilder();
        if (base instanceof Select) sql.append(((Select) base).toSql(alias != null ? alias : table));
        else sql.append(base.toSql());
        sql.append("FROM ").append(table);
        if (alias != null) sql.append(" AS ").append(alias);
        for (Join join : joins) sql.append(' ').append(join.toSql());
        if (where.length() > 0) sql.append(" WHERE ").append(where);
        if (base instanceof Select) {
            if (groupBy != null) sql.append(" GROUP BY ").append(groupBy);
            if (having != null) sql.append(" HAVING ").append(having);
            if (orderBy != null) sql.append(" ORDER BY ").append(orderBy);
            if (limitValue != null) sql.append(" LIMIT ").append(limitValue);
            else if (offset != null) sql.append(" LIMIT -1");
            if (offset != null) sql.append(" OFFSET ").append(offset);
        }
        return sql.toString();
    }

    private Object[] arguments() {
        List<Object> all = new ArrayList<>(joinArguments);
        all.addAll(whereArguments);
        return all.toArray();
    }

    /** The arguments as the strings SQLite compares them with. */
    public String[] getArguments() {
        Object[] args = arguments();
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++) result[i] = String.valueOf(TableInfo.toSqlValue(args[i]));
        return result;
    }

    private SQLiteDatabase database() {
        for (Join join : joins) TableInfo.get(join.type).database();
        return TableInfo.get(type).database();
    }

    /** Select: the matching rows as model objects (never null). Delete: deletes them and returns an empty list. */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = database();
        if (base instanceof Select) {
            // The arguments are bound by type through TableInfo.rawQuery. Real ActiveAndroid
            // passes the getArguments() strings to the query instead.
            try (Cursor cursor = TableInfo.rawQuery(db, toSql(), arguments())) {
                return TableInfo.load(type, cursor);
            }
        }
        SQLiteStatement statement = db.compileStatement(toSql());
        try {
            TableInfo.bind(statement, arguments());
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
        // Real ActiveAndroid returns null here instead of an empty list, and after the delete it
        // notifies a content change for the table's URI.
        return new ArrayList<>();
    }

    /** Select: the first matching row, or null. Delete: deletes the matching rows and returns null. */
    public <T extends Model> T executeSingle() {
        if (!(base instanceof Select)) {
            execute();
            return null;
        }
        // Here the limit of 1 applies to this one query. Real ActiveAndroid calls limit(1) on the
        // From itself, so a later execute() on the same object also stops at one row.
        try (Cursor cursor = TableInfo.rawQuery(database(), toSql("1"), arguments())) {
            List<T> list = TableInfo.load(type, cursor);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** The number of rows the select would return. */
    public int count() {
        try (Cursor cursor = TableInfo.rawQuery(database(), "SELECT COUNT(*) FROM (" + toSql() + ")", arguments())) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public boolean exists() {
        try (Cursor cursor = TableInfo.rawQuery(database(), "SELECT EXISTS (" + toSql() + ")", arguments())) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }
}
