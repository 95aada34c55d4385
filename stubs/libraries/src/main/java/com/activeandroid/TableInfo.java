/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mapping of one Model class (read from @Table/@Column by reflection) and the SQL helpers the queries share.
 * Column types: String, char, enum (by name), JSONObject/JSONArray (as text) -> TEXT; int, long, short, byte, boolean
 * (0/1), Date and Calendar (epoch ms), Model references (the row id) -> INTEGER; float, double -> REAL; byte[] -> BLOB.
 * A NULL column leaves a primitive field as the constructor set it.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();
    /** Rows loaded by the outermost query running on this thread, so that references to one row share one object. */
    private static final ThreadLocal<Map<String, Model>> LOADING = new ThreadLocal<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final String idName;
    private final List<ColumnInfo> columns;
    private final Constructor<? extends Model> constructor;

    private static final class ColumnInfo {
        final Field field;
        final String name;
        final Column column;

        ColumnInfo(Field field, String name, Column column) {
            this.field = field;
            this.name = name;
            this.column = column;
        }
    }

    public static TableInfo get(Class<?> type) {
        TableInfo info = CACHE.get(type);
        if (info == null) {
            info = new TableInfo(type.asSubclass(Model.class));
            CACHE.put(type, info);
        }
        return info;
    }

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        idName = table != null ? table.id() : Table.DEFAULT_ID_NAME;

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) hierarchy.add(c);
        Collections.reverse(hierarchy);
        List<ColumnInfo> list = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                String name = column.name().isEmpty() ? field.getName() : column.name();
                list.add(new ColumnInfo(field, name, column));
            }
        }
        columns = Collections.unmodifiableList(list);

        Constructor<? extends Model> ctor = null;
        try {
            ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
            // only a problem when rows are loaded; reported there
        }
        constructor = ctor;
    }

    public Class<? extends Model> getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getIdName() {
        return idName;
    }

    /** The open database, with this table made if this is its first use. */
    public SQLiteDatabase database() {
        // Here each table is made on its first use. Real ActiveAndroid creates the tables of all
        // its model classes when the database file is first created.
        return ActiveAndroid.getDatabase(this);
    }

    /** An SQL identifier in double quotes, so that names such as Group or order work. */
    public static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    // ---- schema ----

    List<TableInfo> getReferencedTables() {
        List<TableInfo> result = new ArrayList<>();
        for (ColumnInfo c : columns) {
            if (Model.class.isAssignableFrom(c.field.getType()) && c.field.getType() != type) {
                result.add(get(c.field.getType()));
            }
        }
        return result;
    }

    void createOrUpgrade(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                .append(" (").append(quote(idName)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (ColumnInfo c : columns) sql.append(", ").append(definition(c, false));
        db.execSQL(sql.append(')').toString());

        Set<String> existing = new HashSet<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(tableName) + ")", null)) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) existing.add(cursor.getString(nameIndex).toLowerCase(Locale.ROOT));
        }
        // Here columns missing from an existing table are added at once with ALTER TABLE. Real
        // ActiveAndroid never alters a table by itself; it only runs the SQL scripts in the app's
        // assets/migrations folder when the database version rises.
        for (ColumnInfo c : columns) {
            if (existing.contains(c.name.toLowerCase(Locale.ROOT))) continue;
            db.execSQL("ALTER TABLE " + quote(tableName) + " ADD COLUMN " + definition(c, true));
            if (c.column.unique()) {
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + quote("unique_" + tableName + "_" + c.name)
                        + " ON " + quote(tableName) + " (" + quote(c.name) + ")");
            }
        }
        for (ColumnInfo c : columns) {
            if (!c.column.index()) continue;
            db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + tableName + "_" + c.name)
                    + " ON " + quote(tableName) + " (" + quote(c.name) + ")");
        }
    }

    /** ALTER TABLE ADD COLUMN takes neither UNIQUE (an index stands in) nor NOT NULL without a default. */
    private String definition(ColumnInfo c, boolean forAlter) {
        Class<?> fieldType = c.field.getType();
        StringBuilder sb = new StringBuilder(quote(c.name)).append(' ').append(sqlType(fieldType));
        if (!forAlter && c.column.unique()) {
            sb.append(" UNIQUE ON CONFLICT ").append(c.column.onUniqueConflict().name());
        }
        if (!forAlter && c.column.notNull()) sb.append(" NOT NULL");
        if (Model.class.isAssignableFrom(fieldType)) {
            TableInfo ref = fieldType == type ? this : get(fieldType);
            sb.append(" REFERENCES ").append(quote(ref.tableName)).append(" (").append(quote(ref.idName))
                    .append(") ON DELETE ").append(c.column.onDelete().name().replace('_', ' '));
        }
        return sb.toString();
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
                || Date.class.isAssignableFrom(t) || Calendar.class.isAssignableFrom(t)
                || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        return "TEXT";
    }

    // ---- values ----

    /**
     * A Java value as SQLite stores it: Long, Double, String, byte[] or null. Booleans become 1/0, dates epoch ms, enums
     * their name, models their row id, anything else its toString().
     */
    public static Object toSqlValue(Object value) {
        if (value == null) return null;
        if (value instanceof Boolean) return ((Boolean) value) ? 1L : 0L;
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Calendar) return ((Calendar) value).getTimeInMillis();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Model) return ((Model) value).getId();
        if (value instanceof byte[]) return value;
        return value.toString();
    }

    private static void put(ContentValues values, String key, Object sqlValue) {
        if (sqlValue == null) values.putNull(key);
        else if (sqlValue instanceof Long) values.put(key, (Long) sqlValue);
        else if (sqlValue instanceof Double) values.put(key, (Double) sqlValue);
        else if (sqlValue instanceof byte[]) values.put(key, (byte[]) sqlValue);
        else values.put(key, sqlValue.toString());
    }

    ContentValues toContentValues(Model model) {
        ContentValues values = new ContentValues();
        for (ColumnInfo c : columns) {
            try {
                // quoted keys: SQLiteDatabase writes them into the statement as they are
                put(values, quote(c.name), toSqlValue(c.field.get(model)));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    // ---- loading ----

    /** Runs a query whose arguments are bound by type (see toSqlValue), not all as strings. */
    public static Cursor rawQuery(SQLiteDatabase db, String sql, Object[] args) {
        // Here arguments are bound as Long, Double, blob or text. Real ActiveAndroid turns every
        // argument into a string and calls SQLiteDatabase.rawQuery, so a Long 5 goes in there as
        // the text '5'.
        return db.rawQueryWithFactory((database, driver, editTable, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }

    public static void bind(SQLiteProgram program, Object[] args) {
        if (args == null) return;
        for (int i = 0; i < args.length; i++) {
            Object value = toSqlValue(args[i]);
            if (value == null) program.bindNull(i + 1);
            else if (value instanceof Long) program.bindLong(i + 1, (Long) value);
            else if (value instanceof Double) program.bindDouble(i + 1, (Double) value);
            else if (value instanceof byte[]) program.bindBlob(i + 1, (byte[]) value);
            else program.bindString(i + 1, value.toString());
        }
    }

    /** Every row of the cursor as a new object of the given model class; the cursor is read, not closed. */
    public static <T extends Model> List<T> load(Class<? extends Model> type, Cursor cursor) {
        TableInfo info = get(type);
        boolean outermost = LOADING.get() == null;
        if (outermost) LOADING.set(new HashMap<>());
        try {
            Map<String, Integer> indexes = columnIndexes(cursor);
            List<T> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T model = (T) info.newInstance();
                info.fill(model, cursor, indexes);
                list.add(model);
            }
            return list;
        } finally {
            if (outermost) LOADING.remove();
        }
    }

    /** Model.loadFromCursor: the cursor's current row into an existing object. */
    void loadCurrentRow(Model model, Cursor cursor) {
        boolean outermost = LOADING.get() == null;
        if (outermost) LOADING.set(new HashMap<>());
        try {
            fill(model, cursor, columnIndexes(cursor));
        } finally {
            if (outermost) LOADING.remove();
        }
    }

    private Model newInstance() {
        if (constructor == null) {
            throw new IllegalStateException(type.getName() + " needs a constructor without arguments");
        }
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /** Column name (lower case) to the first cursor column of that name, "table.col" counted as "col". */
    private static Map<String, Integer> columnIndexes(Cursor cursor) {
        Map<String, Integer> map = new HashMap<>();
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            int dot = name.lastIndexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
            map.putIfAbsent(name.toLowerCase(Locale.ROOT), i);
        }
        return map;
    }

    private void fill(Model model, Cursor cursor, Map<String, Integer> indexes) {
        Integer idIndex = indexes.get(idName.toLowerCase(Locale.ROOT));
        if (idIndex != null && !cursor.isNull(idIndex)) {
            model.setRowId(cursor.getLong(idIndex));
            Map<String, Model> loading = LOADING.get();
            if (loading != null) loading.put(type.getName() + "#" + model.getId(), model);
        }
        for (ColumnInfo c : columns) {
            Integer index = indexes.get(c.name.toLowerCase(Locale.ROOT));
            if (index == null) continue;
            Class<?> t = c.field.getType();
            try {
                if (cursor.isNull(index)) {
                    if (!t.isPrimitive()) c.field.set(model, null);
                } else {
                    c.field.set(model, read(cursor, index, t));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor cursor, int i, Class<?> t) {
        if (t == String.class || t == CharSequence.class) return cursor.getString(i);
        if (t == int.class || t == Integer.class) return cursor.getInt(i);
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == boolean.class || t == Boolean.class) return cursor.getLong(i) != 0;
        if (t == double.class || t == Double.class) return cursor.getDouble(i);
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        if (t == short.class || t == Short.class) return cursor.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) cursor.getInt(i);
        if (t == char.class || t == Character.class) {
            String s = cursor.getString(i);
            return s.isEmpty() ? '\0' : s.charAt(0);
        }
        if (t == byte[].class) return cursor.getBlob(i);
        if (t == java.sql.Date.class) return new java.sql.Date(cursor.getLong(i));
        if (Date.class.isAssignableFrom(t)) return new Date(cursor.getLong(i));
        if (Calendar.class.isAssignableFrom(t)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(cursor.getLong(i));
            return calendar;
        }
        if (t.isEnum()) {
            try {
                return Enum.valueOf((Class<? extends Enum>) t, cursor.getString(i));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        try {
            if (t == JSONObject.class) return new JSONObject(cursor.getString(i));
            if (t == JSONArray.class) return new JSONArray(cursor.getString(i));
        } catch (JSONException e) {
            return null;
        }
        if (Model.class.isAssignableFrom(t)) {
            long id = cursor.getLong(i);
            Map<String, Model> loading = LOADING.get();
            // Only rows loaded earlier in the same outermost query are reused, and this map is
            // dropped when that query ends. Real ActiveAndroid looks the id up in an entity cache
            // kept across queries before it runs a select.
            Model loaded = loading != null ? loading.get(t.getName() + "#" + id) : null;
            return loaded != null ? loaded : Model.load((Class<? extends Model>) t, id);
        }
        return cursor.getString(i);
    }
}
