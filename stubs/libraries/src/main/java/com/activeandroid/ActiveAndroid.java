/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 *
 * A small ORM on android.database.sqlite. Set it up once, in Application.onCreate, naming every model class (there is
 * no class-path scan here):
 *
 *     ActiveAndroid.initialize(new Configuration.Builder(this)
 *             .setDatabaseName("Application.db")          // optional, this is the default; null = in memory
 *             .setDatabaseVersion(1)                      // optional, recorded only
 *             .addModelClasses(User.class, Group.class, ...)
 *             .create());
 *
 * or ActiveAndroid.initialize(context), which reads <meta-data> AA_DB_NAME, AA_DB_VERSION and AA_MODELS (comma-separated
 * class names) of the manifest's <application>.
 *
 * On initialize every listed model gets its table (CREATE TABLE IF NOT EXISTS, from @Table/@Column) and columns for
 * @Column fields that the table lacks are added (ALTER TABLE ADD COLUMN); nothing is dropped. A model class not listed
 * gets its table the first time it is used (raw SQL on it before that finds no table). The id column is "Id" unless
 * @Table(id = ...) names another (e.g. "_id"). Foreign keys are enforced (Model-typed fields are REFERENCES to the
 * other table's id column, with the @Column onDelete action). Calling initialize again closes the database opened
 * before (tests); dispose() closes it.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ActiveAndroid {
    private static volatile SQLiteOpenHelper helper;
    /** Model classes whose table was checked against the open database. */
    private static final Set<Class<?>> ensured = ConcurrentHashMap.newKeySet();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(android.content.Context context) {
        initialize(Configuration.fromManifest(context));
    }

    public static synchronized void initialize(Configuration configuration) {
        dispose();
        helper = new Helper(configuration);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (Class<? extends Model> type : configuration.getModelClasses()) {
            ensureTable(db, TableInfo.get(type));
        }
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        ensured.clear();
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteOpenHelper h = helper;
        if (h == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(...) has not been called");
        }
        return h.getWritableDatabase();
    }

    /**
     * The database, with the table of the given model made if this is its first use (models listed in the
     * Configuration were made by initialize, so this only checks a set).
     */
    static SQLiteDatabase getDatabase(TableInfo info) {
        SQLiteDatabase db = getDatabase();
        if (!ensured.contains(info.getType())) {
            synchronized (ActiveAndroid.class) {
                ensureTable(db, info);
            }
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void execSQL(String sql) {
        getDatabase().execSQL(sql);
    }

    private static void ensureTable(SQLiteDatabase db, TableInfo info) {
        if (ensured.contains(info.getType())) return;
        ensured.add(info.getType()); // first, so that tables referring to each other end
        try {
            for (TableInfo referenced : info.getReferencedTables()) {
                ensureTable(db, referenced);
            }
            info.createOrUpgrade(db);
        } catch (RuntimeException e) {
            ensured.remove(info.getType());
            throw e;
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Configuration configuration) {
            super(configuration.getContext(), configuration.getDatabaseName(), null,
                    Math.max(1, configuration.getDatabaseVersion()));
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // tables are made from the model classes after opening
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // new columns are added from the model classes after opening
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // the schema follows the model classes whatever the version
        }
    }
}
