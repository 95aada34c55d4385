/*
 * Stand-in for ActiveAndroid (com.activeandroid), written from the app's calls, because no registry serves it.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What ActiveAndroid.initialize opens: database file name (default "Application.db"; null gives an in-memory
 * database), version (default 1; only recorded, the schema follows the model classes) and the model classes whose
 * tables are made at once.
 */
public final class Configuration {
    static final String DEFAULT_DB_NAME = "Application.db";

    private final Context context;
    private final String databaseName;
    private final int databaseVersion;
    private final List<Class<? extends Model>> modelClasses;

    private Configuration(Context context, String databaseName, int databaseVersion,
                          List<Class<? extends Model>> modelClasses) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
        this.modelClasses = Collections.unmodifiableList(modelClasses);
    }

    public Context getContext() {
        return context;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public List<Class<? extends Model>> getModelClasses() {
        return modelClasses;
    }

    /**
     * Reads the application's manifest meta-data: AA_DB_NAME, AA_DB_VERSION, AA_MODELS (comma-separated fully
     * qualified class names).
     */
    static Configuration fromManifest(Context context) {
        Builder builder = new Builder(context);
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        if (meta != null) {
            String name = meta.getString("AA_DB_NAME");
            if (name != null) builder.setDatabaseName(name);
            int version = meta.getInt("AA_DB_VERSION", 1);
            builder.setDatabaseVersion(version);
            String models = meta.getString("AA_MODELS");
            if (models != null) {
                for (String className : models.split(",")) {
                    className = className.trim();
                    if (className.isEmpty()) continue;
                    try {
                        builder.addModelClass(Class.forName(className, false, context.getClassLoader())
                                .asSubclass(Model.class));
                    } catch (ClassNotFoundException | ClassCastException e) {
                        throw new IllegalArgumentException("AA_MODELS: not a model class: " + className, e);
                    }
                }
            }
        }
        return builder.create();
    }

    public static final class Builder {
        private final Context context;
        private String databaseName = DEFAULT_DB_NAME;
        private int databaseVersion = 1;
        private final Set<Class<? extends Model>> modelClasses = new LinkedHashSet<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Builder addModelClass(Class<? extends Model> modelClass) {
            modelClasses.add(modelClass);
            return this;
        }

        @SafeVarargs
        public final Builder addModelClasses(Class<? extends Model>... classes) {
            for (Class<? extends Model> c : classes) addModelClass(c);
            return this;
        }

        public Configuration create() {
            // This Builder lists only the classes added to it and keeps its own name and version
            // defaults. When none are set, real ActiveAndroid reads AA_DB_NAME, AA_DB_VERSION and
            // AA_MODELS from the manifest meta-data, and it scans the app for every Model subclass
            // when no model list is given.
            return new Configuration(context, databaseName, databaseVersion, new ArrayList<>(modelClasses));
        }
    }
}
